/**
 * An enemy (object types 0 and 1), and the shared enemy and effect-slot state.
 */
public class FrameFlags extends Sprite {
   public static Sprite[] frameSlots = new Sprite[10];
   public static Sprite[] frameMasks2 = new Sprite[10];
   public static int[] slotIds = new int[3];
   public static int[] slotKeys = new int[3];
   public static int pendingCount;
   public static int pendingTotal;
   public static int scrollX;
   public static int scrollY;
   public static int updates;
   public static int evenFrame;
   public static int oddFrame;
   public static Sprite marker;

   public int mode;

   public FrameFlags() {
   }
}
