/*
 * Drives level 1's opening script with key presses in the emulator and checks the state that
 * results: the mode, the camera target, the script sprite's state, the guard's track and the
 * music. closeTheFirstBox is the shared path from the menu to a running script. It returns the
 * script sprite, which both tests then watch until the script ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** Level 1's script, played with keys from New game. */
public class ScriptTest {
   static byte mode() throws Exception {
      return (Byte) Emulator.get("gameMode");
   }

   static boolean music(int track) throws Exception {
      Player player = (Player) Emulator.get("musicPlayer");
      // The track number is tested together with the player state, so a track that is selected but
      // not playing does not count.
      return (Integer) Emulator.get("currentMusicTrack") == track && player.getState() == Player.STARTED;
   }

   /** New game, OK on the briefing and the first objective box closed with the left soft key. */
   static Object closeTheFirstBox() throws Exception {
      MenuTest.unlock(0);
      MenuTest.moveTo(0);
      Emulator.key(-5);
      // Allows up to 20 seconds for the level to load to screen 25, the briefing that the next key
      // dismisses.
      assertTrue(Emulator.await(() -> Emulator.screen() == 25, 20000));
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 2000));
      assertEquals("the objective box", (byte) 3, mode());
      Emulator.key(-6);
      // Entity 12 of level 1 is the script sprite that MakeData.level1 writes at 90,400.
      Object script = PlayTest.sprite(12);
      assertTrue("the script starts", Emulator.await(() -> mode() == 4 && Emulator.get("cameraTarget") == script, 2000));
      return script;
   }

   @Test
   public void theScriptRunsAfterTheFirstObjectiveBoxEndsAndTheLevelMusicPlays() throws Exception {
      MenuTest.moveTo(1);
      Emulator.key(-5);
      if (!(Boolean) Emulator.get("soundOn")) {
         AudioTest.toggleSound();
      }
      Object script = closeTheFirstBox();
      Object guard = PlayTest.sprite(1);
      // The guard's track runs from y 200 to 260 between its key frames at times 25 and 37, and is
      // back by 49, so passing 220 shows it moving.
      assertTrue("the guard walks its track", Emulator.await(() -> PlayTest.field(guard, "posY") > 220, 5000));
      assertTrue("the level music", Emulator.await(() -> music(17), 2000));
      assertTrue("it ends", Emulator.await(() -> mode() == 0 && Emulator.get("scriptTracks") == null, 15000));
      assertEquals(3, PlayTest.field(script, "state"));
      // Back at the y of 200 of its first key frame once its track is done.
      assertEquals(200, PlayTest.field(guard, "posY"));
      assertNull(Emulator.get("cameraTarget"));
      assertTrue("the music plays on", music(17));
      Object cursor = PlayTest.state("cursor");
      int x = PlayTest.field(cursor, "posX");
      // The key -4 must move the cursor to a larger x, which only happens once play has control
      // again.
      Emulator.key(-4);
      assertTrue("play goes on", PlayTest.field(cursor, "posX") > x);
   }

   @Test
   public void fiveSkipsOnlyPastStepTwelveAndARestartDuringTheScriptDoesNotRunItAgain() throws Exception {
      Object script = closeTheFirstBox();
      Emulator.key(-5);
      assertEquals("too early to skip", (byte) 4, mode());
      // A skip is accepted only once scriptPos passes 12, so the first press above left the mode
      // at 4.
      assertTrue(Emulator.await(() -> (Integer) Emulator.get("scriptPos") > 12, 3000));
      Emulator.key(-5);
      assertTrue("skipped to its end", Emulator.await(() -> mode() == 0 && PlayTest.field(script, "state") == 3, 500));

      // Second run to the same point, then Restart from row 1 of the pause menu.
      closeTheFirstBox();
      LevelFlowTest.pauseRow(1);
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 3000));
      assertNull(Emulator.get("scriptTracks"));
      assertEquals(3, PlayTest.field(script, "state"));
      PlayTest.toPlay();
      Thread.sleep(500);
      // After the restart the script stays at state 3 and does not start again, so the mode stays
      // 0.
      assertEquals("not again", (byte) 0, mode());
   }
}
