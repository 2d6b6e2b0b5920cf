/*
 * Runs the client's main loop on its own thread. It shows the canvas, opens the server connection
 * and starts on the login screen. Each frame then ticks whichever screen exists and drains
 * incoming messages. screenMode (1 login, 2 world) decides which screen is live; the show methods
 * swap screens under the static lock and do nothing when that mode is already shown. The static
 * logoutRequested flag, checked at the top of each frame, closes the connection and returns to the
 * login main menu.
 */
package unnamed;

import game.Pirates;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameThread extends Thread
{
  public NetConnection connection         = null;
  public LoginScreen   loginScreen      = null;
  public CityScreen    worldScreen      = null;

  private GameView canvas           = null;

  public byte                  screenMode;
  public static Object         lock = new Object();
  public static boolean        logoutRequested = false;

  public final void run()
  {
    canvas = new GameView();
    Display.getDisplay(Pirates.instance).setCurrent(canvas);
    // The Server-URL application property, when present, replaces the built-in default address.
    String url = Pirates.instance.getAppProperty("Server-URL");
    connection = new NetConnection(url != null ? url : "socket://203.0.113.10:5001");

    showLogin();
    do {
      try {
        long frameStart = System.currentTimeMillis();

        if (logoutRequested)
        {
          connection.close();
          showLoginResume();
        }

        updateScreens();

        processMessages();

        // keep a frame at 50 ms at least
        long frameEnd = System.currentTimeMillis();
        if (frameEnd < frameStart + 50L)
          sleep(frameStart + 50L - frameEnd);
        else {
          yield();
        }



        // This extra sleep comes after the frame pacing, so one loop iteration lasts at least
        // about 60 ms.
        sleep(10L);
      }
      catch(Throwable t) {
        // Catching Throwable keeps the loop running after any error; the message is kept in
        // GameScreen.debugText.
        GameScreen.debugText = new StringBuffer().append("GT").append(t.getMessage()).toString();
        t.printStackTrace();
      }
    }
    while (true);
  }



  private void processMessages()
  {
    // Drains the queue until receive returns null. Type 3 returns to login and closes the
    // connection, type 4 opens the world for msg.hero, and other types go to the current screens.
    for (Message msg = connection.receive(); msg != null; msg = connection.receive())
    {
      System.out.println(new StringBuffer().append("Message in msg._type=").append(msg.type).toString());
      switch (msg.type) {
      case 3:
        if (screenMode != 1)
          showLogin();
        connection.close();

        break;
      case 4:
        showWorld(msg.hero);

        break;
      default:
        dispatchMessage(msg);
      }
    }
  }



  private boolean showWorld(PathFinder map)
  {
    if (screenMode != 2)
    {
      clearCanvas();
      ResourceManager.clearCaches();
      synchronized (lock) {
        // Both references are cleared before the new screen is built, so the old screen is no
        // longer referenced while the new one loads.
        loginScreen = null;
        worldScreen = null;
        worldScreen = new CityScreen(canvas, connection);
        worldScreen.initLayout(map);
      }
      screenMode = 2;
      return true;
    }
    return false;
  }



  private boolean showLogin()
  {
    if (screenMode != 1)
    {
      logoutRequested = false;
      clearCanvas();
      ResourceManager.clearCaches();
      synchronized (lock) {
        loginScreen = null;
        worldScreen = null;
        loginScreen = new LoginScreen(canvas, connection);
        loginScreen.enter();
      }
      screenMode = 1;
      return true;
    }
    return false;
  }



  private boolean showLoginResume()
  {
    if (screenMode != 1)
    {
      logoutRequested = false;
      clearCanvas();
      ResourceManager.clearCaches();
      synchronized (lock) {
        loginScreen = null;
        worldScreen = null;
        loginScreen = new LoginScreen(canvas, connection);
        // Unlike showLogin, which starts the splash sequence through enter, resume opens the main
        // menu directly.
        loginScreen.resume();
      }
      screenMode = 1;
      return true;
    }
    return false;
  }



  private void updateScreens()
  {
    if (loginScreen != null)
      loginScreen.tick();
    if (worldScreen != null)
      worldScreen.tick();
  }



  private void dispatchMessage(Message msg)
  {
    // Only one of the two screens is non-null after any show method, so in practice one screen
    // receives the message.
    if (loginScreen != null) {
      loginScreen.onMessage(msg);
    }
    if (worldScreen != null)
      worldScreen.handleEvent(msg);
  }

  private void clearCanvas() {
    Graphics g = null;
    if (canvas == null) {
      return;
    }
    g = canvas.getGraphics();
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
  }
}
