// Stand-in for the handset maker's full-screen canvas, which no registry serves. It only hands
// the Canvas key events on to the upper-case methods that the game overrides, with the raw code.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

   protected void keyPressed(int keyCode) {
      KEYPRESSED(keyCode);
   }

   protected void keyRepeated(int keyCode) {
      KEYREPEATED(keyCode);
   }

   protected void keyReleased(int keyCode) {
      KEYRELEASED(keyCode);
   }

   public void KEYPRESSED(int keyCode) {
   }

   public void KEYREPEATED(int keyCode) {
   }

   public void KEYRELEASED(int keyCode) {
   }
}
