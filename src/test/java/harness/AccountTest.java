package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

  /** The answer panel (state 8) shows text; its right soft key leads back to the main menu. */
  private void expectAnswer(String text) throws Exception {
    g.waitFor("answer " + text, 10000, () -> !g.inWorld() && g.state() == 8 && g.rows().equals(Collections.singletonList(text)));
    g.press(Game.SOFT_RIGHT, 2);   // main menu again
  }

  @Test public void j2LogInAnswersThenEntersWorld() throws Exception {
    g = Game.bootWithServer();
    Peer other = new Peer(g.port).register("ad", "g", 1);   // the account, online elsewhere
    g.toMainMenu();
    g.press(Game.FIRE, 3);   // login form
    assertEquals(Arrays.asList(g.str(32), "", g.str(33), ""), g.rows());
    g.type("adw");
    g.softLeft();                                   // left soft deletes the last letter
    assertEquals("ad", g.rows().get(1));
    for (int i = 0; i < 18; i++) g.press(Game.num(9));   // one press past the set's last letter
    assertEquals("adW", g.rows().get(1));           // starts the set again
    g.softLeft();
    g.down();
    g.softLeft();                                   // deleting in an empty field keeps it empty
    g.type("g");
    assertEquals(Arrays.asList(g.str(32), "ad", g.str(33), "g"), g.rows());
    g.fire();
    expectAnswer(g.str(27));                        // -1: already logged in
    other.close();
    g.logIn("ad", "w");
    expectAnswer(g.str(29));                        // -3 (any other): authorisation error
    g.logIn("ta", "g");
    expectAnswer(g.str(28));                        // -5: no such user
    g.logIn("ad", "g");
    g.waitFor("world", 10000, g::inWorld);
    assertEquals("ad", Game.field(Game.field(Game.field(g.screen(), "mapView"), "sprite"), "text"));
  }

  @Test public void j3RegisterWithNationAnswersThenEntersWorld() throws Exception {
    g = Game.bootWithServer();
    new Peer(g.port).register("pm", "t", 1).close();
    g.toMainMenu();
    g.down();
    g.press(Game.FIRE, 5);   // nation menu
    assertEquals(Arrays.asList(g.str(34), g.str(35), g.str(38), g.str(36), g.str(37)), g.rows());
    g.press(Game.SOFT_RIGHT, 2);   // main menu again
    g.register(1, "pm", "t");
    expectAnswer(g.str(25));                        // -2: name taken
    g.register(0, "pm", "");
    expectAnswer(g.str(26));                        // other: registration error (empty password)
    g.register(1, "tw", "t");                       // France
    g.waitFor("world", 10000, g::inWorld);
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
    g.toMainMenu();
    g.logIn("ad", "g");
    g.waitFor("wait panel (state 6)", 5000, () -> g.state() == 6);
    for (final String text : new String[] {"", g.str(22), "", g.str(22)})   // "please wait" blinks
      g.waitFor("wait text '" + text + "'", 5000, () -> g.rows().equals(Collections.singletonList(text)));
    Thread.sleep(1000);
    assertEquals(6, g.state());
    minuteLater();
    expectAnswer(g.str(23));                        // authorisation time-out
    g.register(0, "ad", "g");
    g.waitFor("wait panel (state 7)", 5000, () -> g.state() == 7);
    minuteLater();
    expectAnswer(g.str(24));                        // registration time-out
  }

  /** World menu (right soft) → "Exit" (last row) → "Exit?" → FIRE (ev40). */
  private void logOut() throws Exception {
    g.press(Game.SOFT_RIGHT, 2);   // world menu
    for (int i = 0; i < 8; i++) g.down();
    assertEquals(9, g.selected());
    g.press(Game.FIRE, 45);   // exit question
    assertEquals(Collections.singletonList(g.str(101)), g.rows());
    g.fire();
  }

  /** Boots with a server that knows the account (a Peer registered it and left); logs in to the world. */
  private void logInTo(String name) throws Exception {
    g = Game.bootWithServer();
    new Peer(g.port).register(name, "g", 1).close();
    g.toMainMenu();
    g.logIn(name, "g");
    g.waitFor("world", 10000, g::inWorld);
  }

  @Test public void j6LogOutClosesLinkThenLogsInAgain() throws Exception {
    logInTo("lo");
    logOut();
    g.waitFor("main menu", 5000, () -> !g.inWorld() && g.state() == 2);
    assertNull(Game.field(Game.field(g.thread(), "connection"), "connection"));
    g.logIn("lo", "g");                             // the server saw the link close: not "already logged in"
    g.waitFor("world again", 10000, g::inWorld);
  }

  @Test public void j7ServerStopSendsTheGameBackToLogin() throws Exception {
    logInTo("ss");
    g.server.destroy();                             // its shutdown hook sends msg 3
    g.waitFor("back to login", 10000, () -> !g.inWorld());
    g.waitFor("splash again", 5000, () -> g.state() == 9);
    g.waitFor("link closed", 5000, () -> Game.field(Game.field(g.thread(), "connection"), "connection") == null);
  }

  @Test public void j7LinkLossReturnsToLogin() throws Exception {
    logInTo("ll");
    g.server.destroyForcibly();                     // no hook runs: no msg 3
    g.server.waitFor();
    Thread.sleep(2000);
    assertTrue(g.inWorld());                        // nothing tells the game but the Watchdog's silence
    Object reader = Game.field(Game.field(g.thread(), "connection"), "reader");
    assertFalse("the reader stops at the dead link", ((Thread) reader).isAlive());
    Game.set(reader, "pending", 20);                // 100 s without a message, less one 5 s look
    g.waitFor("back to login", 15000, () -> !g.inWorld());
    g.waitFor("splash again", 5000, () -> g.state() == 9);
    g.waitFor("link closed", 5000, () -> Game.field(Game.field(g.thread(), "connection"), "connection") == null);
  }
}
