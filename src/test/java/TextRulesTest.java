/*
 * Tests three readers of the game's text and image data. Controller.load reads the font file
 * MakeData writes, and loadImage is fed a paletted image through a stream that returns one byte at
 * a time. measureLines counts the lines a label wraps to at a given width. Reflective calls pass
 * the parameter types in MEASURE and types, and each test puts back in finally the game state it
 * replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TextRulesTest {
   private static final Class<?>[] MEASURE = {int.class, int.class, int.class, int.class};

   @Test
   public void aSheetReadLeavesTheStreamAtTheNextRecord() throws Exception {
      // This file holds the two font sheets that MakeData.writeFonts writes back to back, so the
      // second load starts where the first stops.
      try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/f"))) {
         Controller first = new Controller();
         first.load(in);
         Controller second = new Controller();
         second.load(in);
         assertEquals(164, first.glyphCount);
         assertEquals(164, second.glyphCount);
         // End of stream shows that the two loads together read every byte of the file and no
         // more.
         assertEquals("both font sets are consumed exactly", -1, in.read());
         assertEquals("an unmapped glyph is a gap", 3, first.charWidth(-1, -1));
      }
   }

   @Test
   public void aPalettedImageReadInPiecesUsesItsUpperEntries() throws Exception {
      Emulator.start();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Header bytes, then 200 palette entries as ARGB ints; entry i is 0xFF000000 | i, so a
      // pixel's low 24 bits tell which entry it used.
      out.write(new byte[]{0, 5, 0, 0, 0, 2, 0, 1, (byte) 200});
      for (int i = 0; i < 200; i++) {
         out.writeInt(0xFF000000 | i);
      }
      // Pixel indices 150 and 199, then 255, which the second loadImage call below meets as the
      // end marker.
      out.write(new byte[]{(byte) 150, (byte) 199, (byte) 255});
      // A stream that hands over one byte at each read, as a resource stream may.
      DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
         public int read(byte[] b, int off, int len) throws IOException {
            // Any read that asks for a block gets at most one byte, so loadImage must keep reading
            // until its buffers are full.
            return super.read(b, off, Math.min(len, 1));
         }
      });
      Class<?>[] types = {long.class, DataInputStream.class, boolean.class};
      Image[] images = (Image[]) Emulator.get("images");
      Image kept = images[0];
      try {
         assertTrue(Boolean.TRUE.equals(Emulator.call("loadImage", types, 1L, in, false)));
         int[] rgb = new int[2];
         images[0].getRGB(rgb, 0, 2, 0, 0, 2, 1);
         // Index 150 picks entry 150, whose low 24 bits are 150; index 199 picks the highest entry
         // in the same way.
         assertEquals(150, rgb[0] & 0xFFFFFF);
         assertEquals(199, rgb[1] & 0xFFFFFF);
         assertEquals("the end marker follows", false, Emulator.call("loadImage", types, 1L, in, false));
      } finally {
         images[0] = kept;
      }
   }

   @Test(timeout = 60000)
   public void textWrapsAtWordsOverGlyphsAndAnywhereOverWideCharacters() throws Exception {
      Emulator.start();
      Object labels = Emulator.get("labels");
      Object language = Emulator.get("language");
      Emulator.pause();
      try {
         // Test labels: three short words, a # break, six wide characters, and a long word after a
         // short one.
         Emulator.set("labels", new String[]{"aaaa aaaa aaaa", "one#two", "\u6c49\u6c49\u6c49\u6c49\u6c49\u6c49",
               "aa aaaaaaaaaaaaaaaaaaaaaaaa"});
         Emulator.set("language", 0);
         // At width 1000 all three words fit on one line.
         int word = (Integer) Emulator.call("measureLines", MEASURE, 0, 0, 1000, -1);
         assertEquals(1, word);
         int wide = (Integer) Emulator.call("measureLines", MEASURE, 0, 0, 30, -1);
         assertEquals("each word goes on a line of its own", 3, wide);
         assertEquals("# breaks the line", 2, Emulator.call("measureLines", MEASURE, 1, 0, 1000, -1));
         // At width 30 the long word is cut inside itself; together with the short word this comes
         // to 6 lines.
         assertEquals("a word wider than the line breaks inside it", 6, Emulator.call("measureLines", MEASURE, 3, 0, 30, -1));
         // In language 1 the wide characters may break at any point rather than only at spaces.
         Emulator.set("language", 1);
         int charWidth = (Integer) Emulator.call("measureLines", MEASURE, 2, 0, 1000, -1);
         assertEquals(1, charWidth);
         int narrow = (Integer) Emulator.call("measureLines", MEASURE, 2, 0, 25, -1);
         assertTrue("wide characters break anywhere", narrow > 1);
      } finally {
         Emulator.set("labels", labels);
         Emulator.set("language", language);
         Emulator.resume();
      }
   }
}
