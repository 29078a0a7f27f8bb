/*
 * Plays both levels of the game in one ordered run, sharing leader and cursor with PlayTest. Each
 * test keeps the game state the previous one left, so the t-prefixed names fix the order. Movement
 * is driven by placing the cursor and menus by keys, and fights are cut short by calling onHit
 * directly while the loop is held. t4 ends on the results table, which t5 leaves for level 2, and
 * t6 ends back on the main menu, screen 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 from New game to its results, then level 2 to the end of the game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {
   private static final Class<?>[] NONE = new Class<?>[0];

   /**
    * Calls the guard's onHit five times, with the leader as the hitter and 0, all between two
    * frames because the loop is held; the tests expect that to bring the guard down.
    */
   static void defeatGuard() throws Exception {
      Object guard = PlayTest.sprite(1);
      Emulator.pause();
      for (int i = 0; i < 5; i++) {
         guard.getClass().getMethod("onHit", Emulator.game("Sprite"), int.class).invoke(guard, PlayTest.leader, 0);
      }
      Emulator.resume();
   }

   /**
    * row is a main-menu row. The level loads to screen 25 within 20 s, fire starts play, and
    * leader and cursor are read again from GameState so the helpers act on this level's sprites.
    */
   static void startLevel(int row) throws Exception {
      MenuTest.moveTo(row);
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 25, 20000));
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 2000));
      PlayTest.leader = PlayTest.state("leader");
      PlayTest.cursor = PlayTest.state("cursor");
      PlayTest.toPlay();
   }

   @Test
   public void t0_theExitStaysShutUntilTheObjectiveThatLeadsThroughItBegins() throws Exception {
      MenuTest.unlock(0);
      startLevel(0);
      // 400, 430 is the exit spot that PlayTest t9 uses; before the objective that leads through
      // it begins, the leader can stand there and the area stays 0.
      PlayTest.cursorTo(400, 430);
      assertTrue(PlayTest.leaderNear(400, 430, 30000));
      Thread.sleep(500);
      assertEquals("still in the first area", (byte) 0, Emulator.get("currentStage"));
      assertEquals(0, Emulator.screen());
      // Moving back to 420, 300 and waiting until the squad is still leaves it where t0b expects
      // the guard to have seen it.
      PlayTest.cursorTo(420, 300);
      assertTrue(PlayTest.leaderNear(420, 300, 10000));
      PlayTest.awaitStill();
   }

   @Test
   public void t0b_aRestartBringsTheGuardBackOnWatchAsAtTheCheckpoint() throws Exception {
      assertEquals("the squad went by in its sight", 1, PlayTest.field(PlayTest.sprite(1), "mode"));
      // Row 1 of the pause menu is restart; the fire that follows confirms it, on screen 32 as t3
      // shows.
      pauseRow(1);
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 3000));
      assertEquals(0, PlayTest.field(PlayTest.sprite(1), "mode"));
      PlayTest.toPlay();
   }

   @Test
   public void t1_aMetObjectiveMovesOnToTheNextWithItsTimer() throws Exception {
      // Sprite 7 is the current objective node at the start, and defeating the guard moves it on
      // to sprite 8.
      assertEquals(PlayTest.sprite(7), Emulator.get("currentNode"));
      defeatGuard();
      assertTrue(Emulator.await(() -> Emulator.get("currentNode") == PlayTest.sprite(8), 3000));
      assertEquals("its text in the objective box", 1031, ((int[]) Emulator.get("counters"))[5]);
      assertEquals("its time limit", 150, Emulator.get("levelTimeLimit"));
      assertEquals(true, Emulator.get("showClock"));
      PlayTest.toPlay();
   }

   @Test
   public void t2_pauseAndResume() throws Exception {
      int x = PlayTest.field(PlayTest.leader, "posX");
      Emulator.key(-6);
      assertEquals(30, Emulator.screen());
      Emulator.key(-5);
      assertEquals("resume is the first row", 0, Emulator.screen());
      assertEquals(x, PlayTest.field(PlayTest.leader, "posX"));
   }

   /** Opens the pause menu and confirms a row of it. */
   static void pauseRow(int row) throws Exception {
      Emulator.key(-6);
      assertEquals(30, Emulator.screen());
      while ((Integer) Emulator.get("menuCursor") != row) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
   }

   @Test
   public void t2b_thePauseMenuHelpSoundAndExitRows() throws Exception {
      pauseRow(3);
      assertEquals("help", 20, Emulator.screen());
      Emulator.key(-7);
      assertEquals("back to the pause menu", 30, Emulator.screen());
      boolean sound = (Boolean) Emulator.get("soundOn");
      // Row 4 flips soundOn on each fire, so two presses restore it; row 5 asks before exiting,
      // and -7 returns to the pause menu.
      while ((Integer) Emulator.get("menuCursor") != 4) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
      assertEquals("sound flips", !sound, Emulator.get("soundOn"));
      Emulator.key(-5);
      assertEquals(sound, Emulator.get("soundOn"));
      while ((Integer) Emulator.get("menuCursor") != 5) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
      assertEquals("exit asks", 23, Emulator.screen());
      Emulator.key(-7);
      assertEquals(30, Emulator.screen());
      while ((Integer) Emulator.get("menuCursor") != 0) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
      assertEquals(0, Emulator.screen());
   }

   @Test
   public void t3_restartGoesBackToTheCheckpoint() throws Exception {
      // The test expects the leader to stand at the checkpoint as it begins, since a restart must
      // put it back at exactly these coordinates.
      int x = PlayTest.field(PlayTest.leader, "posX");
      int y = PlayTest.field(PlayTest.leader, "posY");
      PlayTest.cursorTo(200, 200);
      // Waiting for a move of more than 40 pixels north makes sure the restart has something to
      // undo.
      assertTrue(Emulator.await(() -> PlayTest.field(PlayTest.leader, "posY") < y - 40, 10000));
      int retries = (Integer) Emulator.get("retryCount");
      pauseRow(1);
      assertEquals(32, Emulator.screen());
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 3000));
      assertEquals(x, PlayTest.field(PlayTest.leader, "posX"));
      assertEquals(y, PlayTest.field(PlayTest.leader, "posY"));
      assertEquals(retries + 1, Emulator.get("retryCount"));
      PlayTest.toPlay();
   }

   @Test
   public void t4_aWonLevelShowsItsResultsUnlocksTheNextAndKeepsTheScore() throws Exception {
      PlayTest.cursorTo(400, 430);
      // Screen 9 is the letterbox of the move between areas; play returns on screen 0 after it.
      assertTrue(Emulator.await(() -> Emulator.screen() == 9, 30000));
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 5000));
      // 880, 160 in the second area is where the level is won, and gameMode 5 is the complete
      // panel.
      PlayTest.cursorTo(880, 160);
      assertTrue("the complete panel", Emulator.await(() -> (Byte) Emulator.get("gameMode") == 5, 20000));
      assertEquals((byte) 1, Emulator.get("unlockedLevel"));
      assertEquals((byte) 1, Emulator.get("continueLevel"));
      int[] stats = (int[]) Emulator.get("resultData");
      assertEquals(stats[6], ((int[]) Emulator.get("levelScores"))[0]);
      // resultData is read as index 3 for objectives met, 4 for time left of the 150 limit set in
      // t1, and 6 for the score stored in levelScores[0].
      assertEquals("both objectives met", 2, stats[3]);
      assertTrue("the time left of the timed objective", stats[4] > 0 && stats[4] < 150);
      boolean notice = false;
      // Up to 20 presses, 300 ms apart, go through the panels to screen 26. counters[15] is
      // sampled before each press, so a notice of 11 shown between presses is not missed.
      for (int i = 0; i < 20 && Emulator.screen() != 26; i++) {
         notice |= ((int[]) Emulator.get("counters"))[15] == 11;
         Emulator.key(-5);
         Thread.sleep(300);
      }
      assertTrue("easy difficulty is in the options after the first win", notice);
      assertEquals("the results table", 26, Emulator.screen());
   }

   @Test
   public void t5_aLostLevelRetriesFromTheCheckpoint() throws Exception {
      Emulator.key(-5);
      Emulator.key(-5);
      assertTrue("the next level loads", Emulator.await(() -> Emulator.screen() == 25, 20000));
      assertEquals((byte) 1, Emulator.get("levelIndex"));
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 2000));
      assertEquals("its script runs as play begins", PlayTest.sprite(6), Emulator.get("cameraTarget"));
      PlayTest.leader = PlayTest.state("leader");
      PlayTest.toPlay();
      Emulator.pause();
      // Each unit, linked by next from the leader, is set to 20 hp and hit by the guard, sprite 1;
      // the test expects the whole squad to fall and the level to be lost.
      for (Object unit = PlayTest.leader; unit != null; unit = unit.getClass().getField("next").get(unit)) {
         PlayTest.put(unit, "hp", 20);
         unit.getClass().getMethod("onHit", Emulator.game("Sprite"), int.class).invoke(unit, PlayTest.sprite(1), 0);
      }
      Emulator.resume();
      assertTrue("the failed screen", Emulator.await(() -> Emulator.screen() == 29, 10000));
      Emulator.key(-5);
      assertEquals("retry?", 33, Emulator.screen());
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 3000));
      // The leader is read again from GameState after the retry and must be back at 200 hp.
      assertEquals(200, PlayTest.field(PlayTest.state("leader"), "hp"));
      assertEquals(2, PlayTest.state("inputMode"));
      PlayTest.toPlay();
   }

   @Test
   public void t6_theLastLevelWonReachesTheEnding() throws Exception {
      // Read again because t5 checked a leader it did not store.
      PlayTest.leader = PlayTest.state("leader");
      defeatGuard();
      assertTrue(Emulator.await(() -> (Byte) Emulator.get("gameMode") == 5, 10000));
      for (int i = 0; i < 30 && Emulator.screen() != 27; i++) {
         Emulator.key(-5);
         Thread.sleep(300);
      }
      assertEquals("the ending notice", 27, Emulator.screen());
      Emulator.key(-5);
      assertEquals("the credits", 21, Emulator.screen());
      Emulator.key(-7);
      assertEquals(2, Emulator.screen());
   }
}
