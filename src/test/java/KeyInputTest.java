/*
 * Follows one press of the fire key, -5, from the emulator's canvas into the game's key state. The
 * loop is held throughout, so the test steps the input update itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyInputTest {
   private static final Class<?>[] MASK = {int.class, boolean.class};

   @Test
   public void aPressedKeyReachesTheGameKeyState() throws Exception {
      assertNotNull(Emulator.start());
      assertNotNull("the game canvas runs", Emulator.game("GloftRSVE").getField("canvas").get(null));
      Emulator.pause();
      Emulator.set("keyState", 0);
      Emulator.press(-5);
      assertTrue("KEYPRESSED collected the fire key",
            Emulator.await(() -> ((Integer) Emulator.get("keysPressed") & 262144) != 0, 2000));
      // With the loop held, updateInputState is called by hand; takeInput then reports bit 262144
      // once and consumes it.
      Emulator.call("updateInputState", new Class<?>[0]);
      assertTrue((Boolean) Emulator.call("takeInput", MASK, 262144, true));
      assertFalse("a consumed key counts once", (Boolean) Emulator.call("takeInput", MASK, 262144, true));
      Emulator.release(-5);
      Emulator.resume();
      // This is checked right after resume, so the bit must already be clear by then.
      assertEquals(0, ((Integer) Emulator.get("keyState")) & 262144);
   }
}
