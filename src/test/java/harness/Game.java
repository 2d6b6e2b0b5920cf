package harness;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: boots the real MIDlet game.Pirates headless (MicroEmulator 2.0.4) in the test's
 * JVM and drives it as a player would. The game lives in MicroEmulator's MIDlet class loader:
 * reach its classes by reflection only, never import them.
 * <pre>
 * Game g = Game.boot();            // Pirates.jad as it is (Server-URL socket://127.0.0.1:5001)
 * Game g = Game.boot(port);        // a copy of the JAD in target/ with Server-URL on that port
 * Game g = Game.bootWithServer();  // free port, stubs/GameServer.java subprocess, boot(port); g.port
 * g.fire() up() down() left() right() softLeft() softRight() press(Game.num(7)) hold(key, ms)
 * g.press(Game.FIRE, 18)           // presses, then waits for state (menu) 18
 * g.type("abc")                    // multi-tap with the game's key character sets
 * g.pick(id)                       // UP / DOWN until the panel's row id is selected
 * g.toMainMenu() logIn(name, pass) register(nation, name, pass) enterWorld(nation, name, pass) inWorld()
 * g.waitFor("what", ms, () -> condition)   // polls; AssertionError naming "what" on time-out
 * g.midlet, g.thread() (Pirates.gameThread), g.canvas() (its GameView), g.shown() (what the
 * emulator shows), g.screen() (GameView.game), g.state() (screen's "state"), g.panel() (its
 * "panel", in the world CityScreen's "activePanel"), g.selected() (its selected row id),
 * g.rows() (texts of the panel's slots), g.modes() ([left label, left-soft ev, mid label, FIRE
 * ev, right label, right-soft ev]), g.softKeys() (the 3 labels at the bottom),
 * g.str(id) (ResourceManager.getString), g.cls("unnamed.X"), g.gameThreads(), g.ended()
 * Game.field(obj or Class, "name"), Game.set(...), Game.call(obj or Class, "method", args...)
 * g.close()                        // destroys the MIDlet, stops the server started with it
 * </pre>
 * A game thread never ends (it survives destroy and interrupt), so surefire gives each test class
 * a fresh JVM. A second boot in one JVM works (new class loader, fresh statics) after close(); the
 * old thread then idles in the background.
 */
public final class Game {
  /** Key codes of MicroEmulator's device; Canvas.getGameAction maps -1..-5 to UP..FIRE. */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
      SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
  /** Pause after each key: the game's panels take one event per 200 ms. */
  public static long pause = 300;
  public static final File BASE = new File(System.getProperty("basedir", "."));

  public final MIDlet midlet;
  public Process server;
  /** The stand-in's port (bootWithServer). */
  public int port;

  public interface Cond { boolean ok() throws Exception; }

  private Game(MIDlet midlet) { this.midlet = midlet; }

  public static int num(int digit) { return 48 + digit; }

  public static Game boot() throws Exception { return boot(new File(BASE, "Pirates.jad")); }

  public static Game boot(int port) throws Exception {
    File jad = new File(BASE, "target/test-" + port + ".jad");
    List<String> lines = new ArrayList<>();
    for (String l : Files.readAllLines(new File(BASE, "Pirates.jad").toPath()))
      lines.add(l.startsWith("Server-URL:") ? "Server-URL: socket://127.0.0.1:" + port : l);
    jad.getParentFile().mkdirs();
    Files.write(jad.toPath(), lines);
    return boot(jad);
  }

  public static Game bootWithServer() throws Exception {
    int port = freePort();
    Process p = startServer(port);
    Game g = boot(port);
    g.server = p;
    g.port = port;
    return g;
  }

  private static Game boot(File jad) throws Exception {
    System.setProperty("java.awt.headless", "true");
    org.microemu.log.Logger.setLocationEnabled(false);
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "game.Pirates"});
    MIDlet[] m = new MIDlet[1];
    waitFor("MIDlet game.Pirates started", 30000, () -> (m[0] = MIDletBridge.getCurrentMIDlet()) != before
        && m[0] != null && m[0].getClass().getName().equals("game.Pirates"));
    Game g = new Game(m[0]);
    g.waitFor("first panel", 30000, () -> g.panel() != null);
    // only now: a Display.getDisplay before the game's own would race it and hide its canvas
    g.waitFor("canvas shown", 30000, () -> g.shown() == g.canvas());
    return g;
  }

  public static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /** Starts `java stubs/GameServer.java port` (log: target/server-PORT.log); waits until it listens. */
  public static Process startServer(int port) throws Exception {
    File log = new File(BASE, "target/server-" + port + ".log");
    log.getParentFile().mkdirs();
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "stubs/GameServer.java", "" + port).directory(BASE).redirectErrorStream(true).redirectOutput(log).start();
    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    waitFor("stand-in server on port " + port, 60000, () -> {
      if (!p.isAlive()) throw new AssertionError("stand-in server exited, see " + log);
      try (Socket s = new Socket()) {
        s.connect(new InetSocketAddress("127.0.0.1", port), 200);
        return true;
      } catch (IOException e) { return false; }
    });
    return p;
  }

  public void close() {
    if (!ended()) midlet.notifyDestroyed();
    if (server != null) server.destroy();
  }

  // ---- what the game holds
  public boolean ended() { return MIDletBridge.getCurrentMIDlet() != midlet; }
  public Object thread() { return field(midlet, "gameThread"); }
  public Object canvas() { return field(thread(), "canvas"); }
  public Object shown() { return Display.getDisplay(midlet).getCurrent(); }
  public Object screen() { return field(canvas(), "game"); }
  public Object panel() { Object s = screen(); return field(s, s.getClass().getName().endsWith("CityScreen") ? "activePanel" : "panel"); }
  public int state() { return ((Number) field(screen(), "state")).intValue(); }
  public int selected() { return (Integer) field(panel(), "selected"); }
  public Class<?> cls(String name) throws Exception { return Class.forName(name, false, midlet.getClass().getClassLoader()); }
  public String str(int id) throws Exception { return (String) call(cls("unnamed.ResourceManager"), "getString", id); }

  public List<Thread> gameThreads() throws Exception {
    List<Thread> r = new ArrayList<>();
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.isAlive() && t.getClass() == cls("unnamed.GameThread")) r.add(t);
    return r;
  }

  public List<String> rows() { return rows(panel()); }
  /** Texts of a panel's slots in order ("" for none). */
  public static List<String> rows(Object panel) {
    List<String> r = new ArrayList<>();
    for (Object w : (Vector<?>) field(panel, "slots")) r.add(w == null || field(w, "text") == null ? "" : (String) field(w, "text"));
    return r;
  }

  public byte[] modes() { return modes(panel()); }
  public static byte[] modes(Object p) {
    String[] n = {"leftLabel", "leftEvent", "midLabel", "fireEvent", "rightLabel", "rightEvent"};
    byte[] r = new byte[6];
    for (int i = 0; i < 6; i++) r[i] = (Byte) field(p, n[i]);
    return r;
  }

  /** Left, middle and right soft key labels of the screen's bottom bar; "" where unlit. */
  public String[] softKeys() throws Exception {
    Object bar = field(screen(), "menu");
    String[] r = {"left", "mid", "right"};
    for (int i = 0; i < 3; i++)
      r[i] = (Boolean) field(bar, r[i] + "Lit") ? (String) call(bar.getClass(), "slotImageName", (int) (Byte) field(bar, r[i] + "Slot")) : "";
    return r;
  }

  // ---- keys, into the GameView as the device delivers them
  public void press(int key) throws Exception { hold(key, 30); }
  /** Presses key, then waits up to 20 s for the screen's state (in the world: the menu id). */
  public void press(int key, int state) throws Exception {
    press(key);
    waitFor("state " + state, 20000, () -> state() == state);
  }

  /**
   * Waits until the game takes a press (a panel takes no event within 200 ms of its last, and the
   * key of the last tick within 350 ms counts as a repeat: both by the game's clock), presses key,
   * releases it after ms, lets the game's ticks take it (up to 3 s), then pauses.
   */
  public void hold(int key, long ms) throws Exception {
    Object c = canvas(), s = screen();
    Class<?> gs = cls("unnamed.GameScreen");
    waitFor("the game ready for a key", 10000, () -> {
      long now = (Long) field(gs, "now");
      return now > (Long) field(s, "lastTick") + 200 && ((Integer) field(s, "lastKey") == 0
          && (Integer) field(s, "lastKeyCode") == 0 || now >= (Long) field(s, "lastKeyTime") + 350);
    });
    int f = (Integer) field(s, "frameNo");
    call(c, "keyPressed", key);
    Thread.sleep(ms);
    call(c, "keyReleased", key);
    long end = System.currentTimeMillis() + 3000;
    try {
      while (screen() == s && (Integer) field(s, "frameNo") < f + 2 && System.currentTimeMillis() < end) Thread.sleep(10);
    } catch (RuntimeException e) { /* the game quit: no screen any more */ }
    Thread.sleep(pause);
  }
  public void fire() throws Exception { press(FIRE); }
  public void up() throws Exception { press(UP); }
  public void down() throws Exception { press(DOWN); }
  public void left() throws Exception { press(LEFT); }
  public void right() throws Exception { press(RIGHT); }
  public void softLeft() throws Exception { press(SOFT_LEFT); }
  public void softRight() throws Exception { press(SOFT_RIGHT); }

  /** Moves the panel's selection to the row with this id with UP / DOWN (turning back at an end). */
  public void pick(int id) throws Exception {
    for (int i = 0, key = selected() < id ? DOWN : UP; i < 30 && selected() != id; i++) {
      int was = selected();
      press(key);
      if (selected() == was) key = key == DOWN ? UP : DOWN;
    }
    if (selected() != id) throw new AssertionError("row " + id + " not selected but " + selected());
  }

  // ---- the login screens (LoginScreen states), as a player goes through them
  /** FIRE on the four splash panels (states 9, 10, 12, 1); waits for the main menu (state 2). */
  public void toMainMenu() throws Exception {
    for (int s : new int[] {9, 10, 12, 1}) {
      waitFor("splash state " + s, 10000, () -> state() == s);
      fire();
    }
    waitFor("main menu (state 2)", 10000, () -> state() == 2);
  }

  /** Main menu → Play → name, password → FIRE: the game sends SR1. */
  public void logIn(String name, String pass) throws Exception {
    fire();
    waitFor("login form (state 3)", 10000, () -> state() == 3);
    form(name, pass);
  }

  /** Main menu → Register → nation row (0 England, 1 France, 2 Holland, 3 Portugal) → name, password → FIRE: SR2. */
  public void register(int nation, String name, String pass) throws Exception {
    down();
    fire();
    waitFor("nation menu (state 5)", 10000, () -> state() == 5);
    for (int i = 0; i < nation; i++) down();
    fire();
    waitFor("register form (state 4)", 10000, () -> state() == 4);
    form(name, pass);
  }

  private void form(String name, String pass) throws Exception {
    type(name);
    down();
    type(pass);
    fire();
  }

  public boolean inWorld() { return screen().getClass().getName().equals("unnamed.CityScreen") && field(screen(), "mapView") != null; }

  /** From the first splash: registers a fresh hero (nation row as in register) and waits for the map (state 1). */
  public void enterWorld(int nation, String name, String pass) throws Exception {
    toMainMenu();
    register(nation, name, pass);
    waitFor("the world", 30000, () -> inWorld() && state() == 1);
  }

  /** Types text by multi-tap on the digit keys, with the game's own key character sets. */
  public void type(String text) throws Exception {
    boolean predictive = (Boolean) field(screen(), "predictive");   // then key 1 types nothing
    String last = null;
    for (char ch : text.toCharArray()) {
      int key = -1, presses = 0;
      for (int d = 0; d <= 9 && key < 0; d++) {
        String set = str(d);
        int i = set.indexOf(ch);
        if (i < 0 || (predictive && d == 1)) continue;
        key = d;
        presses = predictive && set.charAt(0) == ' ' ? i : i + 1;
      }
      if (key < 0) throw new IllegalArgumentException("no key types '" + ch + "'");
      if (last != null && str(key).contains(last)) Thread.sleep(1100);   // else it cycles the last one
      for (int i = 0; i < presses; i++) press(num(key));
      last = "" + ch;
    }
  }

  // ---- waiting and reflection
  public static void waitFor(String what, long ms, Cond c) throws Exception {
    long end = System.currentTimeMillis() + ms;
    Exception last = null;
    while (true) {
      try {
        if (c.ok()) return;
      } catch (Exception e) { last = e; }
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms waiting for: " + what, last);
      Thread.sleep(20);
    }
  }

  /** A field of an object, or a static one when o is a Class; superclasses too. */
  public static Object field(Object o, String name) {
    try { return find(o, name).get(o instanceof Class ? null : o); }
    catch (IllegalAccessException e) { throw new IllegalStateException(e); }
  }

  public static void set(Object o, String name, Object value) throws Exception {
    find(o, name).set(o instanceof Class ? null : o, value);
  }

  private static Field find(Object o, String name) {
    for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass(); k != null; k = k.getSuperclass())
      for (Field f : k.getDeclaredFields())
        if (f.getName().equals(name)) { f.setAccessible(true); return f; }
    throw new IllegalArgumentException("no field " + name + " in " + o);
  }

  /** Calls a method by name and argument count (static when o is a Class); superclasses too. */
  public static Object call(Object o, String name, Object... args) throws Exception {
    for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass(); k != null; k = k.getSuperclass())
      for (Method m : k.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          // not Method.invoke: after 15 calls it generates an accessor class in the MIDlet class
          // loader, which then fails with IllegalAccessError
          MethodHandle h = MethodHandles.lookup().unreflect(m);
          if (!Modifier.isStatic(m.getModifiers())) h = h.bindTo(o);
          try { return h.invokeWithArguments(args); }
          catch (Exception | Error e) { throw e; }
          catch (Throwable t) { throw new RuntimeException(t); }
        }
    throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + o);
  }
}
