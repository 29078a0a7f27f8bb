// KHU VỰC NHẬP LIỆU: THAM SỐ & CẤU HÌNH

public final class LayoutConstants {

    // HEADER & MARGINS
    public static int horizontalMargin  = 100;  // Lề ngang
    public static int verticalMargin    = 100;  // Lề dọc

    public static int headerHeight      = 14;   // Chiều cao tiêu đề chữ
    public static int headerOffset      = 0;    // Độ lệch tiêu đề

    // GRID LAYOUT
    public static int SCREEN_W = 240;
    /**
     * Fixed when the class loads: 320 - 14 - 21 - 1 = 284. Later changes to headerHeight do not
     * update it.
     */
    public static int CONTENT_H = 320 - headerHeight - 21 - 1;

    /**
     * Also fixed at load: centerX = 240 >> 1 = 120, and centerY = 284 >> 1 = 142.
     */
    public static int centerX        = SCREEN_W >> 1;
    public static int centerY        = CONTENT_H >> 1;

    public static int buttonWidth       = 78;   // Chiều rộng viền chọn
    public static int buttonHeight      = 92;   // Chiều cao viền chọn
    public static int itemSpacing       = 102;  // Khoảng cách giữa các icon
    public static short iconSize        = 70;   // Kích thước icon chuẩn

    // Kích thước tile trong game
    public static short tileWidth       = 96;
    public static short tileHeight      = 96;
}
