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
      assertTrue("the game canvas runs", Emulator.await(
            () -> Emulator.game("GloftRSVE").getField("canvas").get(null) != null, 5000));
      // The loop is held by its own pause flag, so only this test folds the key state.
      Emulator.set("debugMode", true);
      Thread.sleep(150);
      Emulator.set("effectY", 0);
      Emulator.press(-5);
      assertTrue("KEYPRESSED collected the fire key",
            Emulator.await(() -> ((Integer) Emulator.get("effectFrame") & 262144) != 0, 2000));
      Emulator.call("updateInputState", new Class<?>[0]);
      assertTrue((Boolean) Emulator.call("takeInput", MASK, 262144, true));
      assertFalse("a consumed key counts once", (Boolean) Emulator.call("takeInput", MASK, 262144, true));
      Emulator.release(-5);
      Emulator.set("debugMode", false);
      assertEquals(0, ((Integer) Emulator.get("effectY")) & 262144);
   }
}
