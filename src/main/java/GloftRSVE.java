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

   protected void startApp() {
      if (canvas != null) {
         Display.getDisplay(this).setCurrent(canvas);
         return;
      }
      // The entity table and the level count are read before the settings and any sprite.
      GameScreen.loadTables();
      canvas = new GameScreen();
      GameScreen.setScene((byte) -4);
      canvas.startLoop();
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
