/*
 * Boots the game and checks that it reaches screen 16 with no key pressed, and that its texts,
 * labels, glyph sets and menu sprites are loaded with the expected sizes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

public class BootTest {
   @Test
   public void theGameStartsThroughLogosIntroAndLegalScreenToTheSoundPrompt() throws Exception {
      Emulator.start();
      assertTrue("screen 16 reached", Emulator.reachedSoundPrompt);
      int language = (Integer) Emulator.get("language");
      String[] extra = (String[]) Emulator.get("extraStrings");
      // Text 1044 sits at index 20, so extraStrings begins at text 1024; the expected prompt is
      // picked by the current language, 0 to 2.
      assertEquals(new String[]{"Enable sound?", "开启声音？", "開啟聲音？"}[language], extra[1044 - 1024]);
      assertTrue(((String[]) Emulator.get("labels")).length >= 131);
      Object glyphSets = Emulator.get("glyphSets");
      assertEquals(164, Emulator.game("Controller").getField("glyphCount").get(Array.get(glyphSets, 1)));
      assertEquals(7, Array.getLength(Emulator.get("menuSprites")));
   }
}
