/*
 * Every helper goes through start, so whichever test runs first launches the game and all later
 * tests share that one copy. get, set and call reach the static members of GameScreen by
 * reflection, press, release and key drive the current canvas, and pixel reads the painted screen.
 * pause and resume bracket direct changes to game state, while key, toMainMenu and await give the
 * running loop real time to react.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the game once in MicroEmulator's headless host, as the README starts it, and reaches the
 * game's classes through the loader that loaded the MIDlet.
 */
public final class Emulator {
   /**
    * Null until a launch finds a MIDlet, and start launches again whenever it is null.
    */
   private static MIDlet midlet;
   /** Whether the game reached the sound prompt on its own after the start. */
   public static boolean reachedSoundPrompt;

   private Emulator() {
   }

   public static synchronized MIDlet start() throws Exception {
      if (midlet == null) {
         launch(null);
      }
      return midlet;
   }

   /** Starts the game again once it has ended, as a user starts it again. */
   public static synchronized void restart() throws Exception {
      // Passing the old MIDlet keeps the saved records and makes launch wait for a new instance
      // instead of taking the old one.
      launch(midlet);
   }

   private static void launch(MIDlet previous) throws Exception {
      System.setProperty("java.awt.headless", "true");
      // Records go to files under target/, as on a handset, so that they outlive a restart; the
      // first start of a run begins with none.
      File home = new File("target/home");
      if (previous == null) {
         delete(home);
      }
      System.setProperty("user.home", home.getAbsolutePath());
      // Runs the MIDlet GloftRSVE on a resizable 240 by 320 device with file-based record stores.
      Headless.main(new String[]{"--rms", "file", "--resizableDevice", "240", "320", "GloftRSVE"});
      midlet = null;
      // Polls up to 200 times, 50 ms apart, so about 10 s, for a MIDlet other than the previous
      // one.
      for (int i = 0; i < 200; i++) {
         MIDlet current = MIDletBridge.getCurrentMIDlet();
         if (current != null && current != previous) {
            midlet = current;
            break;
         }
         Thread.sleep(50);
      }
      // The game gets 30 s to reach screen 16 with no keys; the flag is false if it does not.
      reachedSoundPrompt = await(() -> ((Byte) get("screenMode")) == 16, 30000);
   }

   public static Class<?> game(String name) throws Exception {
      // Loading through the MIDlet's own loader gives the classes whose statics the running game
      // uses.
      return start().getClass().getClassLoader().loadClass(name);
   }

   public static Object get(String field) throws Exception {
      Field f = game("GameScreen").getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
   }

   public static void set(String field, Object value) throws Exception {
      Field f = game("GameScreen").getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
   }

   public static Object call(String method, Class<?>[] types, Object... args) throws Exception {
      Method m = game("GameScreen").getDeclaredMethod(method, types);
      m.setAccessible(true);
      return m.invoke(null, args);
   }

   /** Holds the game loop by its own pause flag, so that only the caller changes the game. */
   public static void pause() throws Exception {
      set("hidden", true);
      // The sleep leaves time for a frame already under way to finish before the caller changes
      // state.
      Thread.sleep(200);
   }

   public static void resume() throws Exception {
      set("hidden", false);
   }

   /** Presses and holds a key on the current canvas, as the emulator's keypad does. */
   public static void press(int keyCode) throws Exception {
      MIDletBridge.getMIDletAccess(start()).getDisplayAccess().keyPressed(keyCode);
   }

   public static void release(int keyCode) throws Exception {
      MIDletBridge.getMIDletAccess(start()).getDisplayAccess().keyReleased(keyCode);
   }

   private static void delete(File file) {
      // listFiles returns null for a plain file or a missing path, which ends the recursion;
      // children go first because a directory is deleted only once it is empty.
      File[] children = file.listFiles();
      for (int i = 0; children != null && i < children.length; i++) {
         delete(children[i]);
      }
      file.delete();
   }

   /** A key pressed and let go, then a few frames for the game to take it. */
   public static void key(int keyCode) throws Exception {
      press(keyCode);
      Thread.sleep(120);
      release(keyCode);
      Thread.sleep(200);
   }

   /** The colour of a pixel of the handset's screen as last painted. */
   public static int pixel(int x, int y) throws Exception {
      Object display = DeviceFactory.getDevice().getDeviceDisplay();
      Image screen = (Image) display.getClass().getMethod("getDisplayImage").invoke(display);
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops the alpha byte, so results compare with 24-bit colour constants.
      return rgb[0] & 0xFFFFFF;
   }

   public static int screen() throws Exception {
      return (Byte) get("screenMode");
   }

   /** Goes on from the sound prompt and the title, or back from a menu screen, to the main menu. */
   public static void toMainMenu() throws Exception {
      start();
      // At most 12 steps, each one key chosen for the current screen, until screen 2 shows.
      for (int i = 0; i < 12 && screen() != 2; i++) {
         int screen = screen();
         if (screen == 0) {
            key(-6);
         } else if (screen == 30) {
            // Screen 30 is left through its row 2, screen 0 opens it with -6, and any screen not
            // listed is backed out of with -7.
            while ((Integer) get("menuCursor") != 2) {
               key(-2);
            }
            key(-5);
         } else if (screen == 16 || screen == 17 || screen == 25 || screen == 31) {
            key(-5);
         } else {
            key(-7);
         }
         // Screen 5 is waited out, up to 5 s, before the next step reads the screen.
         await(() -> screen() != 5, 5000);
      }
   }

   /** Waits until the condition holds, at most the given milliseconds. */
   public static boolean await(Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      // The condition is tried before the clock, so one that already holds returns true even with
      // 0 ms; an exception it throws reaches the caller.
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(20);
      }
      return true;
   }

   public interface Condition {
      boolean holds() throws Exception;
   }
}
