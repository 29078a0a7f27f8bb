/*
 * Checks computeScore's score and rank by writing chosen numbers into the game's resultData array
 * and level state through Emulator, calling the method by reflection and reading stats[6] and
 * itemCount back. The test first reads difficulty and a copy of resultData and pauses the game
 * before score() writes anything. A finally block puts those values back and resumes, so later
 * tests see the game as it was.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreRulesTest {
   private static final Class<?>[] NONE = new Class<?>[0];

   /** Scores stats 1..5 = time, kills, objectives, 0 time left, found, at a difficulty; returns score and rank. */
   private static int[] score(int difficulty, boolean doubleMode, int time, int kills, int retries) throws Exception {
      // The array is changed in place, so computeScore sees these stats, and entry 6 is where the
      // score is read back.
      int[] stats = (int[]) Emulator.get("resultData");
      stats[1] = time;
      stats[2] = kills;
      stats[3] = 2;
      stats[4] = 0;
      // One of one collected, so everything counts as found, which the rank-5 case below relies
      // on.
      Emulator.game("GameState").getField("collected").set(null, 1);
      Emulator.game("GameState").getField("required").set(null, 1);
      Emulator.set("difficulty", (byte) difficulty);
      Emulator.set("doubleMode", doubleMode);
      Emulator.set("retryCount", retries);
      Emulator.set("animFrame", 0);
      Emulator.call("computeScore", NONE);
      return new int[]{stats[6], (Integer) Emulator.get("itemCount")};
   }

   @Test
   public void scoreAndRankFollowDifficultyModeAndRetries() throws Exception {
      Emulator.start();
      Object speed = Emulator.get("difficulty");
      int[] saved = ((int[]) Emulator.get("resultData")).clone();
      Emulator.pause();
      try {
         // Worked: 1000 for the find + 2 × 100 for the objectives + 3 × 50 for the kills − 10 for
         // the time gives 1340.
         assertEquals("normal: -time + 50 a kill + 100 an objective + 1000 a find", 1340, score(4, false, 10, 3, 0)[0]);
         assertEquals("easy halves", 665, score(8, false, 10, 3, 0)[0]);
         assertEquals("hard doubles", 2690, score(2, false, 10, 3, 0)[0]);
         assertEquals("double mode: time and kills count up, a find costs", 2100, score(4, true, 10, 3, 0)[0]);
         assertEquals("never below 0", 0, score(4, false, 5000, 0, 0)[0]);
         assertEquals("rank 4 for a clean run", 4, score(4, false, 10, 3, 0)[1]);
         assertEquals("rank 5 with all found and six kills", 5, score(4, false, 10, 6, 0)[1]);
         assertEquals("rank 3 when slow", 3, score(4, false, 201, 3, 0)[1]);
         assertEquals("rank 2 after a retry", 2, score(4, false, 10, 3, 1)[1]);
         assertEquals("rank 1 after four", 1, score(4, false, 10, 3, 4)[1]);
      } finally {
         Emulator.set("difficulty", speed);
         Emulator.set("doubleMode", false);
         Emulator.set("retryCount", 0);
         // Copied into the same array the game was given, which undoes the writes score() made
         // through it.
         System.arraycopy(saved, 0, Emulator.get("resultData"), 0, saved.length);
         Emulator.resume();
      }
   }
}
