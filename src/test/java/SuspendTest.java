/*
 * Pauses and restarts the MIDlet through microemulator's MIDletBridge, using the object that
 * Emulator.start() returns, and checks what comes back. In play, the tick count freezes and the
 * game returns to the pause menu with the squad where it was. In a menu, the music stops and
 * starts again and the menu still takes keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SuspendTest {
   @Test
   public void pausedInPlayTheGameFreezesAndComesBackToThePauseMenu() throws Exception {
      MenuTest.unlock(0);
      LevelFlowTest.startLevel(0);
      int x = PlayTest.field(PlayTest.leader, "posX");
      MIDletBridge.getMIDletAccess(Emulator.start()).pauseApp();
      Object tick = Emulator.get("tickCount");
      Thread.sleep(400);
      // Compared with equals, because the value read back is a boxed object.
      assertEquals("the loop does not tick while hidden", tick, Emulator.get("tickCount"));
      // Screen 30, the pause menu, is already showing while the game is paused.
      assertEquals(30, Emulator.screen());
      MIDletBridge.getMIDletAccess(Emulator.start()).startApp();
      assertTrue(Emulator.await(() -> !tick.equals(Emulator.get("tickCount")), 2000));
      assertEquals("the pause menu", 30, Emulator.screen());
      assertEquals("the squad where it was", x, PlayTest.field(PlayTest.leader, "posX"));
      // Keys are ignored until hideDelay falls to 0 or below, so the key press waits for that.
      assertTrue("keys count again after three frames", Emulator.await(() -> (Integer) Emulator.get("hideDelay") <= 0, 2000));
      Emulator.key(-5);
      assertEquals(0, Emulator.screen());
   }

   @Test
   public void pausedInAMenuTheMusicStopsAndTheMenuGoesOn() throws Exception {
      MenuTest.unlock(0);
      Emulator.toMainMenu();
      Emulator.set("soundOn", true);
      Emulator.set("pendingSound", 15);
      assertTrue(Emulator.await(() -> (Integer) Emulator.get("currentMusicTrack") == 15, 3000));
      MIDletBridge.getMIDletAccess(Emulator.start()).pauseApp();
      javax.microedition.media.Player player = (javax.microedition.media.Player) Emulator.get("musicPlayer");
      assertTrue("stopped", player == null || player.getState() != javax.microedition.media.Player.STARTED);
      MIDletBridge.getMIDletAccess(Emulator.start()).startApp();
      assertTrue("the menu music again", Emulator.await(() -> (Integer) Emulator.get("currentMusicTrack") == 15, 3000));
      assertTrue(Emulator.await(() -> (Integer) Emulator.get("hideDelay") <= 0, 2000));
      int row = (Integer) Emulator.get("menuCursor");
      Emulator.key(-2);
      // There are six menu rows, so the cursor wraps from the last row back to 0.
      assertEquals("the menu goes on", (row + 1) % 6, Emulator.get("menuCursor"));
   }
}
