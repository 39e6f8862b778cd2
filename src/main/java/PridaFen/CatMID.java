/*
 * Shows a ChessCanvas when the app starts, creating it if absent, and exposes a static exit that
 * destroys the MIDlet through the instance recorded at construction.
 */
package PridaFen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
  private static CatMID instance;
  private ChessCanvas mainScreen = new ChessCanvas();
  
  public CatMID() {
    instance = this;
  }
  
  public void startApp() {
    if (mainScreen == null) {
      mainScreen = new ChessCanvas();
    }
    Display.getDisplay(this).setCurrent(mainScreen);
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional) {}
  
  public static void exitGame() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
