/*
 * Checks that settings persist through the RMS record store named RECORD. Changes made in the
 * options menu survive an exit and a restart, and a deleted store gives a fresh install with one
 * difficulty. saveSettings and loadSettings round-trip each field. The first two tests use menu
 * keys and exitFromRow; the third calls the two methods directly with the game paused, then
 * shortens the stored record to see how loadSettings copes with missing bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SettingsTest {
   private static final Class<?>[] NONE = new Class<?>[0];

   /** Exit on that main-menu row, confirmed, and the game ends. */
   static void exitFromRow(int row) throws Exception {
      MenuTest.moveTo(row);
      Emulator.key(-5);
      // Screen 23 is the confirmation that the first key opens; the second key confirms it.
      assertEquals(23, Emulator.screen());
      Emulator.key(-5);
      // Waits for the running flag to fall before the caller goes on to restart the game.
      assertTrue("the game ends", Emulator.await(() -> !(Boolean) Emulator.get("running"), 2000));
      Thread.sleep(300);
   }

   @Test
   public void exitSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
      MenuTest.unlock(1);
      Emulator.toMainMenu();
      // Options: difficulty, then language.
      MenuTest.moveTo(2);
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-2);
      int speed = (Byte) Emulator.get("difficulty");
      Emulator.key(-5);
      // XOR with 12 swaps 4 and 8 (4 ^ 12 = 8, 8 ^ 12 = 4), the values that ScoreRulesTest uses
      // for normal and easy.
      assertEquals("easy and normal swap once a level is unlocked", speed ^ 12, (byte) Emulator.get("difficulty"));
      Emulator.key(-1);
      Emulator.key(-1);
      Emulator.key(-5);
      int language = (Integer) Emulator.get("language");
      Emulator.key(-7);
      // With level 1 unlocked, Exit is row 6; in the fresh-install test below, with nothing
      // unlocked, it is row 5.
      exitFromRow(6);

      // The new start reads the saved record, so each value must match what was chosen before the
      // exit.
      Emulator.restart();
      assertEquals(language, Emulator.get("language"));
      assertEquals((byte) (speed ^ 12), Emulator.get("difficulty"));
      assertEquals((byte) 1, Emulator.get("unlockedLevel"));
   }

   @Test
   public void aFreshInstallOffersOnlyTheNormalDifficulty() throws Exception {
      MenuTest.unlock(0);
      exitFromRow(5);
      // With the store deleted, the next start has no saved record to read.
      RecordStore.deleteRecordStore("RECORD");
      Emulator.restart();
      MenuTest.moveTo(1);
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-2);
      // Each press would step to another difficulty if one were offered; here every press leaves
      // it at 4.
      for (int i = 0; i < 3; i++) {
         Emulator.key(-5);
         assertEquals((byte) 4, Emulator.get("difficulty"));
      }
      Emulator.key(-7);
   }

   @Test
   public void theSettingsRecordIsReadBackFieldForFieldAndAShortOneStopsEarly() throws Exception {
      Emulator.start();
      Emulator.pause();
      try {
         Emulator.set("unlockedLevel", (byte) 1);
         Emulator.set("continueLevel", (byte) 1);
         Emulator.set("difficulty", (byte) 2);
         Emulator.set("savedLanguage", 2);
         int[] scores = (int[]) Emulator.get("levelScores");
         scores[0] = 1200;
         scores[1] = 300;
         Emulator.call("saveSettings", NONE);
         Emulator.set("unlockedLevel", (byte) 0);
         Emulator.set("continueLevel", (byte) 0);
         Emulator.set("difficulty", (byte) 4);
         // Expects 2, the value given to savedLanguage before the save, while the fields reset
         // above come back from the record.
         assertEquals(2, Emulator.call("loadSettings", NONE));
         assertEquals((byte) 1, Emulator.get("unlockedLevel"));
         assertEquals((byte) 1, Emulator.get("continueLevel"));
         assertEquals((byte) 2, Emulator.get("difficulty"));
         assertArrayEquals(new int[]{1200, 300}, (int[]) Emulator.get("levelScores"));
         assertEquals(false, Emulator.get("firstRun"));

         // A record with one score for two levels: the second stays 0 and firstRun is kept.
         RecordStore store = RecordStore.openRecordStore("RECORD", false);
         byte[] record = store.getRecord(1);
         // Keeps all but the last 4 bytes, which drops the int holding the second level's score.
         store.setRecord(1, record, 0, record.length - 4);
         store.closeRecordStore();
         Emulator.set("firstRun", true);
         Emulator.call("loadSettings", NONE);
         // The second score reads 0 rather than the 300 it held, and firstRun keeps the true set
         // above because the record ended early.
         assertArrayEquals(new int[]{1200, 0}, (int[]) Emulator.get("levelScores"));
         assertEquals(true, Emulator.get("firstRun"));
      } finally {
         // Sets firstRun back to false, the value the full read gave.
         Emulator.set("firstRun", false);
         Emulator.resume();
      }
   }
}
