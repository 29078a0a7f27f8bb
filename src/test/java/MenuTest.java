/*
 * Walks the main menu and its option screens with real key presses. unlock first sets the menu to
 * its first-run or later-run row layout. Most tests end by backing out or resetting the level, so
 * they do not depend on one another's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
   private static final int UP = -1;
   private static final int DOWN = -2;
   private static final int FIRE = -5;
   private static final int BACK = -7;

   /** Moves the main-menu cursor to a row and confirms it. */
   private static void open(int row) throws Exception {
      moveTo(row);
      Emulator.key(FIRE);
   }

   /**
    * Steps one row at a time toward row from wherever toMainMenu leaves the cursor, so it never
    * relies on wrapping.
    */
   static void moveTo(int row) throws Exception {
      Emulator.toMainMenu();
      while ((Integer) Emulator.get("menuCursor") < row) {
         Emulator.key(DOWN);
      }
      while ((Integer) Emulator.get("menuCursor") > row) {
         Emulator.key(UP);
      }
      assertEquals(row, Emulator.get("menuCursor"));
   }

   @Test
   public void eachMainMenuRowOpensItsScreenAndBackReturns() throws Exception {
      unlock(0);
      // Rows 1 to 5 are opened in turn; row 0 starts a game and is left out, so the loop begins at
      // 1.
      int[] screens = {-1, 34, 19, 20, 21, 23};
      for (int row = 1; row < screens.length; row++) {
         open(row);
         assertEquals("row " + row, screens[row], Emulator.screen());
         Emulator.key(BACK);
         assertEquals(2, Emulator.screen());
      }
   }

   @Test
   public void theLanguageOptionReloadsTheTexts() throws Exception {
      unlock(0);
      open(1);
      assertEquals(34, Emulator.screen());
      String[] names = {"Language: English", "语言：简体中文", "語言：繁體中文"};
      int start = (Integer) Emulator.get("language");
      for (int i = 1; i <= 3; i++) {
         Emulator.key(FIRE);
         // Each fire moves to the next of three languages, for example from 2 to 0, so three
         // presses bring back the starting one for later tests.
         int language = (start + i) % 3;
         assertEquals(language, Emulator.get("language"));
         // The name in extraStrings[11] is awaited for up to 2 s after the index changes.
         assertTrue(Emulator.await(() -> names[language].equals(((String[]) Emulator.get("extraStrings"))[11]), 2000));
      }
      Emulator.key(BACK);
   }

   /** Sets the unlocked level as a finished level would, and derives the menu rows from it. */
   static void unlock(int level) throws Exception {
      // The loop is held so it sees the new level and the new rows change together.
      Emulator.pause();
      Emulator.set("unlockedLevel", (byte) level);
      Emulator.call("updateMenuRows", new Class<?>[0]);
      Emulator.resume();
   }

   @Test
   public void resetProgressAsksAndClearsLevelsAndScores() throws Exception {
      unlock(1);
      ((int[]) Emulator.get("levelScores"))[0] = 500;
      // With a level unlocked the rows shift by one, so the options screen, 34, is row 2 here
      // rather than row 1.
      open(2);
      assertEquals(34, Emulator.screen());
      while ((Integer) Emulator.get("menuCursor") != 3) {
         Emulator.key(DOWN);
      }
      Emulator.key(FIRE);
      assertEquals(22, Emulator.screen());
      Emulator.key(FIRE);
      assertEquals(34, Emulator.screen());
      assertEquals((byte) 0, Emulator.get("unlockedLevel"));
      assertEquals(0, ((int[]) Emulator.get("levelScores"))[0]);
      Emulator.key(BACK);
   }

   @Test
   public void menuRowsWrapAndDependOnTheUnlockedLevel() throws Exception {
      unlock(0);
      moveTo(0);
      Emulator.key(UP);
      assertEquals("six rows on a first run", 5, Emulator.get("menuCursor"));
      Emulator.key(DOWN);
      assertEquals(0, Emulator.get("menuCursor"));
      unlock(1);
      // The cursor stays at 0 after unlock, so UP wraps to the new last row, 6.
      Emulator.key(UP);
      assertEquals("Continue and Select level replace New game", 6, Emulator.get("menuCursor"));
      open(1);
      assertEquals("level select", 18, Emulator.screen());
      Emulator.key(DOWN);
      assertEquals(1, Emulator.get("menuCursor"));
      Emulator.key(DOWN);
      // Level select lists only the levels up to unlockedLevel 1, so DOWN from 1 wraps to 0.
      assertEquals("the levels wrap at the unlocked one", 0, Emulator.get("menuCursor"));
      Emulator.key(BACK);
      assertEquals(2, Emulator.screen());
      assertEquals("the menu cursor is restored", 1, Emulator.get("menuCursor"));
      unlock(0);
   }
}
