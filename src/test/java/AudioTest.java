/*
 * Plays the game through Emulator key presses to check the sound option. With sound off, no Player
 * runs, even after leaving and reopening Options (screen 34). Switching sound on starts the menu
 * music, track 15, through a started media Player, and switching it off again stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

public class AudioTest {
   private static boolean playing() throws Exception {
      Player player = (Player) Emulator.get("musicPlayer");
      return player != null && player.getState() == Player.STARTED;
   }

   static void toggleSound() throws Exception {
      // Presses the same key until menuCursor reads 1, then fire toggles that entry.
      while ((Integer) Emulator.get("menuCursor") != 1) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
   }

   @Test
   public void soundOnPlaysMidiThroughTheMediaApiAndSoundOffNothing() throws Exception {
      MenuTest.unlock(0);
      MenuTest.moveTo(1);
      Emulator.key(-5);
      assertEquals(34, Emulator.screen());
      if ((Boolean) Emulator.get("soundOn")) {
         toggleSound();
      }
      assertEquals(false, Emulator.get("soundOn"));
      assertTrue("sound off: nothing plays", Emulator.await(() -> !playing(), 2000));
      Emulator.key(-7);
      Emulator.key(-5);
      Thread.sleep(500);
      assertTrue("no click, no music", !playing());
      assertEquals("Options again", 34, Emulator.screen());
      toggleSound();
      assertTrue("sound on: the menu music starts again", Emulator.await(() -> playing() && (Integer) Emulator.get("currentMusicTrack") == 15, 3000));
      toggleSound();
      assertTrue("and stops with sound off", Emulator.await(() -> !playing(), 2000));
      toggleSound();
      // The fourth toggle leaves sound on before the test leaves the menu.
      Emulator.key(-7);
   }
}
