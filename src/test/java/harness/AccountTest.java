package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * J2 log in, J3 register, J6 log out, J7 link loss (LoginScreen, GameThread, NetConnection),
 * against the stand-in server or with no server listening. A Peer is a second player on a raw socket.
 */
public class AccountTest {
  private Game g;

  @After public void close() { if (g != null) g.close(); }

  private boolean inWorld() {
    return g.screen().getClass().getName().equals("unnamed.CityScreen") && Game.field(g.screen(), "mapView") != null;
  }

  private void toMainMenu() throws Exception {
    for (final int state : new int[] {9, 10, 12, 1}) {
      g.waitFor("splash state " + state, 5000, () -> g.state() == state);
      g.fire();
    }
    g.waitFor("main menu (state 2)", 5000, () -> g.state() == 2);
  }

  /** Main menu → Play → name, password → FIRE: the game sends SR1. */
  private void logIn(String name, String pass) throws Exception {
    g.fire();
    g.waitFor("login form (state 3)", 5000, () -> g.state() == 3);
    g.type(name);
    g.down();
    g.type(pass);
    g.fire();
  }

  /** Main menu → Register → nation (0 England, 1 France, 2 Holland, 3 Portugal) → name, password → FIRE: SR2. */
  private void register(int nationRow, String name, String pass) throws Exception {
    g.down();
    g.fire();
    g.waitFor("nation menu (state 5)", 5000, () -> g.state() == 5);
    for (int i = 0; i < nationRow; i++) g.down();
    g.fire();
    g.waitFor("register form (state 4)", 5000, () -> g.state() == 4);
    g.type(name);
    g.down();
    g.type(pass);
    g.fire();
  }

  /** The answer panel (state 8) shows text; its right soft key leads back to the main menu. */
  private void expectAnswer(String text) throws Exception {
    g.waitFor("answer " + text, 10000, () -> !inWorld() && g.state() == 8 && g.rows().equals(Collections.singletonList(text)));
    g.softRight();
    g.waitFor("main menu again", 5000, () -> g.state() == 2);
  }

  @Test public void j2LogInAnswersThenEntersWorld() throws Exception {
    g = Game.bootWithServer();
    Peer other = new Peer(portOf(g)).register("ad", "g", 1);   // the account, online elsewhere
    Thread.sleep(500);
    toMainMenu();
    g.fire();
    g.waitFor("login form", 5000, () -> g.state() == 3);
    assertEquals(Arrays.asList(g.str(32), "", g.str(33), ""), g.rows());
    g.type("adw");
    g.softLeft();                                   // left soft deletes the last letter
    assertEquals("ad", g.rows().get(1));
    g.down();
    g.softLeft();                                   // deleting in an empty field keeps it empty
    g.type("g");
    assertEquals(Arrays.asList(g.str(32), "ad", g.str(33), "g"), g.rows());
    g.fire();
    expectAnswer(g.str(27));                        // -1: already logged in
    other.close();
    logIn("ad", "w");
    expectAnswer(g.str(29));                        // -3 (any other): authorisation error
    logIn("ta", "g");
    expectAnswer(g.str(28));                        // -5: no such user
    logIn("ad", "g");
    g.waitFor("world", 10000, this::inWorld);
    assertEquals("ad", Game.field(Game.field(Game.field(g.screen(), "mapView"), "sprite"), "text"));
  }

  private static int portOf(Game g) throws Exception {
    String url = (String) Game.field(Game.field(g.thread(), "connection"), "url");
    return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
  }

  @Test public void j3RegisterWithNationAnswersThenEntersWorld() throws Exception {
    g = Game.bootWithServer();
    new Peer(portOf(g)).register("pm", "t", 1).close();
    toMainMenu();
    g.down();
    g.fire();
    g.waitFor("nation menu", 5000, () -> g.state() == 5);
    assertEquals(Arrays.asList(g.str(34), g.str(35), g.str(38), g.str(36), g.str(37)), g.rows());
    g.softRight();
    g.waitFor("main menu again", 5000, () -> g.state() == 2);
    register(1, "pm", "t");
    expectAnswer(g.str(25));                        // -2: name taken
    register(0, "pm", "");
    expectAnswer(g.str(26));                        // other: registration error (empty password)
    register(1, "tw", "t");                         // France
    g.waitFor("world", 10000, this::inWorld);
    Object hero = Game.field(Game.field(g.screen(), "mapView"), "sprite");
    assertEquals("tw", Game.field(hero, "text"));
    assertEquals(4, Game.field(hero, "kind"));      // sent as SR2's nation, back in msg 4
    assertEquals(g.str(38), Game.call(hero, "getTypeName"));
  }

  /** Moves the login screen's request time back 60 s, as if no answer came for a minute. */
  private void minuteLater() throws Exception {
    Game.set(g.screen(), "stateStartTime", (Long) Game.field(g.screen(), "stateStartTime") - 60000L);
  }

  @Test public void j2j3NoServerTimeOut() throws Exception {
    g = Game.boot(Game.freePort());                 // nothing listens there
    toMainMenu();
    logIn("ad", "g");
    g.waitFor("wait panel (state 6)", 5000, () -> g.state() == 6);
    for (final String text : new String[] {"", g.str(22), "", g.str(22)})   // "please wait" blinks
      g.waitFor("wait text '" + text + "'", 5000, () -> g.rows().equals(Collections.singletonList(text)));
    Thread.sleep(1000);
    assertEquals(6, g.state());
    minuteLater();
    expectAnswer(g.str(23));                        // authorisation time-out
    register(0, "ad", "g");
    g.waitFor("wait panel (state 7)", 5000, () -> g.state() == 7);
    minuteLater();
    expectAnswer(g.str(24));                        // registration time-out
  }

  /** World menu (right soft) → "Exit" (last row) → "Exit?" → FIRE (ev40). */
  private void logOut() throws Exception {
    g.softRight();
    g.waitFor("world menu", 5000, () -> (Byte) Game.field(g.screen(), "state") == 2);
    for (int i = 0; i < 8; i++) g.down();
    assertEquals(9, Game.field(Game.field(g.screen(), "activePanel"), "selected"));
    g.fire();
    g.waitFor("exit question", 5000, () -> (Byte) Game.field(g.screen(), "state") == 45);
    assertEquals(Collections.singletonList(g.str(101)), Game.rows(Game.field(g.screen(), "activePanel")));
    g.fire();
  }

  @Test public void j6LogOutClosesLinkThenLogsInAgain() throws Exception {
    g = Game.bootWithServer();
    new Peer(portOf(g)).register("lo", "g", 1).close();
    toMainMenu();
    logIn("lo", "g");
    g.waitFor("world", 10000, this::inWorld);
    logOut();
    g.waitFor("main menu", 5000, () -> !inWorld() && g.state() == 2);
    assertNull(Game.field(Game.field(g.thread(), "connection"), "connection"));
    logIn("lo", "g");                               // the server saw the link close: not "already logged in"
    g.waitFor("world again", 10000, this::inWorld);
  }

  @Test public void j7LinkLossReturnsToLogin() throws Exception {
    g = Game.bootWithServer();
    new Peer(portOf(g)).register("ll", "g", 1).close();
    toMainMenu();
    logIn("ll", "g");
    g.waitFor("world", 10000, this::inWorld);
    g.server.destroy();
    g.server.waitFor();
    Thread.sleep(2000);
    assertTrue(inWorld());                          // nothing tells the game but the Watchdog's silence
    Object reader = Game.field(Game.field(g.thread(), "connection"), "reader");
    Game.set(reader, "pending", 20);                // 100 s without a message, less one 5 s look
    g.waitFor("back to login", 15000, () -> !inWorld());
    g.waitFor("splash again", 5000, () -> g.state() == 9);
    g.waitFor("link closed", 5000, () -> Game.field(Game.field(g.thread(), "connection"), "connection") == null);
  }
}
