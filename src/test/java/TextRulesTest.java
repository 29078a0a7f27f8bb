import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import org.junit.Test;

public class TextRulesTest {
   private static final Class<?>[] MEASURE = {int.class, int.class, int.class, int.class};

   @Test
   public void aSheetReadLeavesTheStreamAtTheNextRecord() throws Exception {
      try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/f"))) {
         Controller first = new Controller();
         first.load(in);
         Controller second = new Controller();
         second.load(in);
         assertEquals(164, first.glyphCount);
         assertEquals(164, second.glyphCount);
         assertEquals("both font sets are consumed exactly", -1, in.read());
         assertEquals("an unmapped glyph is a gap", 3, first.charWidth(-1, -1));
      }
   }

   @Test
   public void textWrapsAtWordsOverGlyphsAndAnywhereOverWideCharacters() throws Exception {
      Emulator.start();
      Object labels = Emulator.get("labels");
      Object language = Emulator.get("gameMode3");
      Emulator.pause();
      try {
         Emulator.set("labels", new String[]{"aaaa aaaa aaaa", "one#two", "\u6c49\u6c49\u6c49\u6c49\u6c49\u6c49"});
         Emulator.set("gameMode3", 0);
         int word = (Integer) Emulator.call("measureLines", MEASURE, 0, 0, 1000, -1);
         assertEquals(1, word);
         int wide = (Integer) Emulator.call("measureLines", MEASURE, 0, 0, 30, -1);
         assertEquals("each word goes on a line of its own", 3, wide);
         assertEquals("# breaks the line", 2, Emulator.call("measureLines", MEASURE, 1, 0, 1000, -1));
         Emulator.set("gameMode3", 1);
         int charWidth = (Integer) Emulator.call("measureLines", MEASURE, 2, 0, 1000, -1);
         assertEquals(1, charWidth);
         int narrow = (Integer) Emulator.call("measureLines", MEASURE, 2, 0, 25, -1);
         assertTrue("wide characters break anywhere", narrow > 1);
      } finally {
         Emulator.set("labels", labels);
         Emulator.set("gameMode3", language);
         Emulator.resume();
      }
   }
}
