/*
 * Drives the game's key combos two ways: once as real key presses on the main menu, and once by
 * calling processCombos directly while the loop is held. It checks their effect on the unlocked
 * level and on action bit 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComboTest {
   private static final Class<?>[] KEYS = {int.class};
   private static final Class<?>[] BIT = {int.class};
   // Combo 0 is 4, 6, 3, 6, 6, 3 on the keypad.
   private static final int[] FIRST = {256, 1024, 128, 1024, 1024, 128};

   @Test
   public void theLevelComboOnTheMainMenuMakesEveryLevelSelectable() throws Exception {
      MenuTest.unlock(0);
      Emulator.toMainMenu();
      // Up, up, down, down and key -3 on the main menu make up the level combo.
      for (int key : new int[]{-1, -1, -2, -2, -3}) {
         Emulator.key(key);
      }
      // The combo unlocks the last level, levelCount - 1, cast to byte because unlockedLevel is
      // stored that way.
      assertEquals((byte) ((Integer) Emulator.get("levelCount") - 1), Emulator.get("unlockedLevel"));
      MenuTest.moveTo(1);
      Emulator.key(-5);
      assertEquals(18, Emulator.screen());
      Emulator.key(-2);
      assertEquals("the last level", 1, Emulator.get("menuCursor"));
      Emulator.key(-7);
      MenuTest.moveTo(0);
      Emulator.key(-1);
      assertEquals("no row for a screen the game lacks", 6, Emulator.get("menuCursor"));
      // Going back to level 0 leaves the first-run menu for the tests that follow.
      MenuTest.unlock(0);
   }

   @Test
   public void aBrokenComboStartsOverAndARepeatedOneTogglesBack() throws Exception {
      Emulator.start();
      Emulator.pause();
      try {
         boolean before = (Boolean) Emulator.call("isActionSet", BIT, 0);
         // 512 takes the place of the 3 in combo 0. The keys fed after it are combo 0 from its
         // second key on, which is not a combo start, so the bit must not change.
         for (int key : new int[]{256, 1024, 512}) {
            Emulator.call("processCombos", KEYS, key);
         }
         for (int i = 1; i < FIRST.length; i++) {
            Emulator.call("processCombos", KEYS, FIRST[i]);
         }
         assertEquals("the wrong key started it over", before, Emulator.call("isActionSet", BIT, 0));
         for (int key : FIRST) {
            Emulator.call("processCombos", KEYS, key);
         }
         assertEquals(!before, Emulator.call("isActionSet", BIT, 0));
         for (int key : FIRST) {
            Emulator.call("processCombos", KEYS, key);
         }
         assertEquals("toggled back", before, Emulator.call("isActionSet", BIT, 0));
      } finally {
         // Resuming in finally keeps a failed assertion from leaving the game loop held for later
         // tests.
         Emulator.resume();
      }
   }
}
