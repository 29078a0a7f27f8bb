/*
 * Runs the game as a MIDlet. The first startApp loads the tables, builds the one GameScreen, sets
 * scene -4 and starts its loop; later starts and pauses pass through to the canvas's show and hide
 * notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start and hands it the display.
 */
public class GloftRSVE extends MIDlet {
   public static GloftRSVE instance;
   public static GameScreen canvas;

   public GloftRSVE() {
      instance = this;
   }

   /** Starts the game on the first call; a later call resumes it and shows the canvas again. */
   protected void startApp() {
      if (canvas != null) {
         if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
         }
         // showNotify is called directly, even when the canvas is already current.
         canvas.showNotify();
         return;
      }
      // The entity table and the level count are read before the settings and any sprite.
      GameScreen.loadTables();
      canvas = new GameScreen();
      GameScreen.setScene((byte) -4);
      canvas.startLoop();
   }

   /** A paused MIDlet's canvas is hidden, as on a handset, so the game pauses itself. */
   protected void pauseApp() {
      canvas.hideNotify();
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
