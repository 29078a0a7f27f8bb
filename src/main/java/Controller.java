import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * A sheet of frames: a sprite sheet, a glyph set of a font or a tileset.
 */
public class Controller {
   public int glyphCount;

   public Controller() {
   }

   public static void setStageFlags(int group, int value) {
   }

   public static void clearStage(int group) {
   }

   public void load(DataInputStream stream) throws IOException {
   }

   public void setGroup(int group) {
   }

   public void setResource(String name) {
   }

   public void setFrame(int index) {
   }

   public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
   }

   public int charWidth(int glyph, int scale) {
      return 0;
   }

   public void setPalette(int palette) {
   }
}
