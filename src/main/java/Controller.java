/*
 * Reads frame sheets from a byte stream and draws their frames with MIDP Graphics. load fills the
 * width and offset tables and keeps each palette's PNG bytes undecoded. drawFrame decodes the
 * current palette's strip on first use and copies one frame's column out of it with drawRegion.
 * setGroup registers a sheet in one of three static cache groups, and clearStage nulls the decoded
 * images of a group's sheets so that the next draw decodes them again.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames: the glyphs of a font, the frames of a sprite sheet or the tiles of a tileset.
 * A sheet is stored as one strip of frames side by side, all of one height, once per palette:
 *
 * <pre>
 * u8  palette count
 * u16 frame count
 * u8  height
 * u8  width of each frame, frame count times
 * per palette: u16 length, then a PNG of the whole strip
 * </pre>
 *
 * The strips are decoded when first drawn. Each sheet belongs to a cache group (0 sprites and
 * intro, 1 tiles, 2 fonts); clearing a group drops the decoded strips of its sheets, which are
 * decoded again when next drawn.
 */
public class Controller {
   /**
    * Three groups, indexed 0 to 2; a group number outside that range throws in setGroup and
    * clearStage.
    */
   private static final Vector[] groups = new Vector[]{new Vector(), new Vector(), new Vector()};

   public int glyphCount;
   private int height;
   private short[] widths;
   /**
    * offsets[i] is the x of frame i within the strip, the sum of the widths before it.
    */
   private short[] offsets;
   private byte[][] strips;
   private Image[] decoded;
   private int palette;

   public Controller() {
   }

   /** Sets a cache group's budget. The strips here are small, so no group needs one. */
   public static void setStageFlags(int group, int value) {
   }

   /** Drops the decoded strips of every sheet in the group. */
   public static void clearStage(int group) {
      Vector sheets = groups[group];
      for (int i = 0; i < sheets.size(); i++) {
         Controller sheet = (Controller) sheets.elementAt(i);
         for (int p = 0; p < sheet.decoded.length; p++) {
            sheet.decoded[p] = null;
         }
      }
      // The group list is emptied too, so a sheet must call setGroup again before a later clear
      // can drop it.
      sheets.removeAllElements();
   }

   /** Reads one sheet, and only its bytes, so another record may follow in the stream. */
   public void load(DataInputStream stream) throws IOException {
      int palettes = stream.readUnsignedByte();
      glyphCount = stream.readUnsignedShort();
      height = stream.readUnsignedByte();
      widths = new short[glyphCount];
      offsets = new short[glyphCount];
      // Widths 5, 7 and 3 give offsets 0, 5 and 12, for a strip 15 px wide.
      int x = 0;
      for (int i = 0; i < glyphCount; i++) {
         offsets[i] = (short) x;
         widths[i] = (short) stream.readUnsignedByte();
         x += widths[i];
      }
      strips = new byte[palettes][];
      decoded = new Image[palettes];
      for (int p = 0; p < palettes; p++) {
         // Each palette's PNG bytes are read whole and kept as they are; decoded starts all null
         // and is filled by drawFrame.
         strips[p] = new byte[stream.readUnsignedShort()];
         stream.readFully(strips[p]);
      }
   }

   public void setGroup(int group) {
      if (!groups[group].contains(this)) {
         groups[group].addElement(this);
      }
   }

   /** Loads the sheet from a resource, such as a tileset named by a level. */
   public void setResource(String name) {
      try {
         DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
         load(stream);
         stream.close();
      } catch (Exception e) {
         throw new RuntimeException(name);
      }
   }

   /** Chooses the variant of the sheet to draw, as setPalette does. */
   public void setFrame(int index) {
      setPalette(index);
   }

   /**
    * Draws a frame with its top left corner at (x, y). Transform bit 1 mirrors it left to right
    * and bit 2 top to bottom. A frame the sheet does not hold draws nothing.
    */
   public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
      if (frame < 0 || frame >= glyphCount || widths[frame] == 0) {
         return;
      }
      // Only the current palette is decoded, and later draws reuse that image until clearStage
      // nulls it.
      if (decoded[palette] == null) {
         decoded[palette] = Image.createImage(strips[palette], 0, strips[palette].length);
      }
      // The low two bits choose the transform: 1 is MIRROR, 2 is MIRROR_ROT180, which flips top to
      // bottom, and 3 is ROT180, which is both flips together.
      int mode = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
      if ((transform & 3) == 1) {
         mode = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
      } else if ((transform & 3) == 2) {
         mode = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
      } else if ((transform & 3) == 3) {
         mode = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
      }
      // The source region is the frame's column of the strip: x from offsets, width from widths
      // and the full sheet height.
      g.drawRegion(decoded[palette], offsets[frame], 0, widths[frame], height, mode, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** The width of a frame; a glyph the sheet does not hold counts as a 3 px gap. */
   public int charWidth(int glyph, int scale) {
      if (glyph < 0 || glyph >= glyphCount) {
         // Any glyph outside 0 to glyphCount - 1 measures 3 px; scale does not enter the result.
         return 3;
      }
      return widths[glyph];
   }

   /** Palettes the sheet does not hold draw with its first one. */
   public void setPalette(int palette) {
      // On a two-palette sheet, setPalette(3) and setPalette(-1) both leave palette 0.
      this.palette = palette >= 0 && palette < strips.length ? palette : 0;
   }
}
