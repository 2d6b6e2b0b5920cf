/*
 * Runs the MIDlet lifecycle. startApp creates and starts a single GameThread and keeps it, while
 * destroyApp and quit clear it. quit also tells the platform the MIDlet is destroyed.
 */
package game;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameThread;

public class Pirates extends MIDlet {
  public static Pirates instance;
  
  public GameThread gameThread;
  
  public Pirates() {
    instance = this;
  }
  
  public void startApp() throws MIDletStateChangeException {
    // A resume after pauseApp calls startApp again, and this check keeps a second thread from
    // being started.
    if (gameThread == null) {
      gameThread = new GameThread();
      gameThread.start();
    } 
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    gameThread = null;
  }
  
  public static void quit() {
    instance.gameThread = null;
    instance.notifyDestroyed();
  }
}
