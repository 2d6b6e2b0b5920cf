package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J21-J25 (CityScreen town menus, boarding and sailing) through the booted MIDlet and the stand-in.
 * A new hero: 1000 gold, at (28, 30); backpack Rum 3, Tobacco 2, Tricorn 1, Cutlass 1; troops
 * Sailors 10, Musketeers 4; level 5; no ship. Towns and prices: stubs/GameServer.java.
 */
public class TownTest {
  private Game g;

  @Before public void boot() throws Exception { g = Game.bootWithServer(); }

  @After public void close() { if (g != null) g.close(); }

  // ---- what the world screen shows
  private Object cs() { return g.screen(); }
  private int state() { return ((Number) Game.field(cs(), "state")).intValue(); }
  private Object menu() { return Game.field(cs(), "activePanel"); }
  private List<String> rows() { return Game.rows(menu()); }
  private int selected() { return (Integer) Game.field(menu(), "selected"); }
  private int value(int id) throws Exception { return (Integer) Game.field(Game.call(menu(), "findSlot", id), "value"); }
  private Object hero() { return Game.field(Game.field(cs(), "mapView"), "sprite"); }
  private int gold() { return (Integer) Game.field(hero(), "energy"); }
  private int hx() { return (Integer) Game.field(Game.field(hero(), "tile"), "x"); }
  private int hy() { return (Integer) Game.field(Game.field(hero(), "tile"), "y"); }
  /** Count of an id in one of the hero's lists (IntMap by key), 0 when absent. */
  private int count(String list, String countField, int id) throws Exception {
    Object m = Game.field(Game.field(hero(), list), list.equals("units") ? "units" : "items");
    Object e = Game.call(m, "get", id);
    return e == null ? 0 : (Integer) Game.field(e, countField);
  }
  private Object myShip(int key) throws Exception { return Game.call(Game.field(hero(), "units"), "getMountedUnit", key); }

  private Object shownPanel() { return Game.field(cs(), cs().getClass().getName().endsWith("CityScreen") ? "activePanel" : "panel"); }

  /** Presses k until the panel changes: a press of the same key within 350 ms of its last is a repeat. */
  private void key(int k) throws Exception {
    Object p = shownPanel();
    for (int i = 0; i < 3 && shownPanel() == p; i++) g.press(k);
  }

  private void waitState(int s) throws Exception { g.waitFor("menu " + s, 20000, () -> state() == s); }

  private void enterWorld() throws Exception {
    for (final int s : new int[] {9, 10, 12, 1}) {
      g.waitFor("splash " + s, 10000, () -> g.state() == s);
      key(Game.FIRE);
    }
    g.waitFor("main menu", 10000, () -> g.state() == 2);
    g.down();
    key(Game.FIRE);                             // Register
    g.waitFor("nations", 10000, () -> g.state() == 5);
    key(Game.FIRE);                             // England
    g.waitFor("register form", 10000, () -> g.state() == 4);
    g.type("adgj");
    g.down();
    g.type("ad");
    key(Game.FIRE);
    g.waitFor("world", 30000, () -> cs().getClass().getName().endsWith("CityScreen") && Game.field(cs(), "mapView") != null);
    waitState(1);
  }

  /** Holds key until c holds (the game steps one tile or row per accepted press). */
  private void hold(int key, Game.Cond c) throws Exception {
    Game.call(g.canvas(), "keyPressed", key);
    try { g.waitFor("key " + key + " held until done", 60000, c); }
    finally { Game.call(g.canvas(), "keyReleased", key); }
    Thread.sleep(800);
  }

  /** Walks with the arrow keys: along x first, then y; steps back after an overshoot. */
  private void walkTo(int x, int y) throws Exception {
    for (int i = 0; i < 6 && (hx() != x || hy() != y); i++)
      if (hx() != x) hold(hx() < x ? Game.RIGHT : Game.LEFT, () -> hx() == x);
      else hold(hy() < y ? Game.DOWN : Game.UP, () -> hy() == y);
    assertEquals(x + "," + y, hx() + "," + hy());
  }

  /** Moves the focus of a list to the row with this id. */
  private void pick(int id) throws Exception {
    if (selected() == id) return;
    Game.call(g.canvas(), "keyPressed", Game.DOWN);
    try { g.waitFor("row " + id, 6000, () -> selected() == id); }
    catch (AssertionError e) { Game.call(g.canvas(), "keyReleased", Game.DOWN); hold(Game.UP, () -> selected() == id); }
    finally { Game.call(g.canvas(), "keyReleased", Game.DOWN); }
    Thread.sleep(400);
  }

  @Test public void j21GoodsBuyOnlyWhatGoldCoversSellAtThreeQuarters() throws Exception {
    enterWorld();
    walkTo(28, 16);                              // beside Port Royal (28, 15)
    assertEquals("Действия", g.softKeys()[1]);
    key(Game.FIRE);
    waitState(18);
    assertEquals(Arrays.asList(g.str(71), g.str(72)), rows());
    key(Game.FIRE);                              // Buy
    waitState(19);
    assertTrue(rows().containsAll(Arrays.asList("< Sabre > ", "120 " + g.str(69), "< Rum > ", "10 " + g.str(69))));
    pick(17);                                    // Sabre, 120: 1000 gold covers 8
    assertEquals(1, value(17));
    hold(Game.RIGHT, () -> value(17) == 8);
    Thread.sleep(1500);                          // RIGHT goes no further than the gold covers
    assertEquals(8, value(17));
    key(Game.FIRE);
    waitState(23);
    assertEquals(Arrays.asList(g.str(73)), rows());
    assertEquals(40, gold());
    assertEquals(8, count("equipment", "points", 17));
    // the mistake: buy a Sabre with 40 gold; the amount shows 0 and the server refuses
    key(Game.SOFT_RIGHT);
    waitState(19);
    pick(17);
    assertEquals(0, value(17));
    key(Game.FIRE);
    waitState(22);
    assertEquals(Arrays.asList(g.str(70)), rows());
    assertEquals(40, gold());
    assertEquals(8, count("equipment", "points", 17));
    // sell 2 Sabres at 75 %: 90 each
    key(Game.SOFT_RIGHT);
    waitState(19);
    key(Game.SOFT_RIGHT);
    waitState(18);
    g.down();
    key(Game.FIRE);                              // Sell
    waitState(24);
    assertTrue(rows().containsAll(Arrays.asList("<Sabre> 8 " + g.str(51), "90 " + g.str(69), "<Rum> 3 " + g.str(51), "7 " + g.str(69))));
    pick(17);
    g.right();
    assertEquals(2, value(17));
    key(Game.FIRE);
    waitState(28);
    assertEquals(Arrays.asList(g.str(74)), rows());
    assertEquals(220, gold());
    assertEquals(6, count("equipment", "points", 17));
  }

  @Test public void j22TavernHiresOnlyWhatGoldCovers() throws Exception {
    enterWorld();
    walkTo(12, 27);                              // beside Westhaven (11, 27)
    key(Game.FIRE);
    waitState(29);
    assertEquals(Arrays.asList(g.str(76)), rows());
    key(Game.FIRE);
    waitState(30);
    assertTrue(rows().containsAll(Arrays.asList("<Sailors> ", "20 " + g.str(69), "<Musketeers> ", "40 " + g.str(69))));
    pick(2);                                     // Musketeers, 40: 1000 gold covers 25
    hold(Game.RIGHT, () -> value(2) == 25);
    key(Game.FIRE);
    waitState(34);
    assertEquals(Arrays.asList(g.str(77)), rows());
    assertEquals(0, gold());
    assertEquals(29, count("inventory", "count", 2));
    // the mistake: hire a Sailor with no gold left
    key(Game.SOFT_RIGHT);
    waitState(30);
    pick(1);
    assertEquals(0, value(1));
    key(Game.FIRE);
    waitState(33);
    assertEquals(Arrays.asList(g.str(78)), rows());
    assertEquals(0, gold());
    assertEquals(10, count("inventory", "count", 1));
  }

  /** At the shipyard: buy menu 47 → Buy, 47 → 51; back to 46. */
  private void buySloop() throws Exception {
    key(Game.FIRE);
    waitState(46);
    key(Game.FIRE);                              // Buy a ship
    waitState(47);
    pick(1);
    key(Game.FIRE);
    waitState(51);
  }

  @Test public void j23ShipyardBuySellAndShipDetails() throws Exception {
    enterWorld();
    walkTo(36, 40);                              // beside Bay Shipyard (35, 41), not beside (34, 41)
    key(Game.FIRE);
    waitState(46);
    assertEquals(Arrays.asList(g.str(102), g.str(103)), rows());
    key(Game.FIRE);
    waitState(47);
    assertTrue(rows().containsAll(Arrays.asList("<Sloop> ", "500 " + g.str(69), "<Frigate> ", "3000 " + g.str(69))));
    // the mistake: a Frigate (3000) with 1000 gold
    pick(3);
    assertEquals(0, value(3));
    key(Game.FIRE);
    waitState(50);
    assertEquals(Arrays.asList(g.str(104)), rows());
    assertEquals(1000, gold());
    key(Game.SOFT_RIGHT);
    waitState(47);
    pick(1);
    key(Game.SOFT_LEFT);                         // details of the Sloop
    waitState(48);
    assertTrue(rows().containsAll(Arrays.asList("<Sloop>", g.str(53) + 60, g.str(52) + 8, g.str(44) + 20, g.str(48) + 2)));
    key(Game.SOFT_RIGHT);
    waitState(47);
    pick(1);
    key(Game.FIRE);
    waitState(51);
    assertEquals(Arrays.asList(g.str(105)), rows());
    assertEquals(500, gold());
    assertEquals(1, count("units", "moves", 1));
    key(Game.SOFT_RIGHT);
    waitState(47);
    key(Game.SOFT_RIGHT);
    waitState(46);
    g.down();
    key(Game.FIRE);                              // Sell a ship
    waitState(52);
    assertTrue(rows().containsAll(Arrays.asList("<Sloop> 1 " + g.str(51), "375 " + g.str(69))));
    key(Game.SOFT_LEFT);                         // left soft: ship details (menu 53) ...
    waitState(53);
    assertTrue(rows().containsAll(Arrays.asList("<Sloop>", g.str(53) + 60)));
    key(Game.SOFT_RIGHT);                        // ... and back to the sale list
    waitState(52);
    key(Game.FIRE);
    waitState(56);
    assertEquals(Arrays.asList(g.str(106)), rows());
    assertEquals(875, gold());
    assertEquals(0, count("units", "moves", 1));
  }

  @Test public void j24BoardSailTurnThrottleAndLeave() throws Exception {
    enterWorld();
    try (Peer peer = new Peer(port()).register("peer", "pw", 2)) {
      walkTo(36, 40);
      buySloop();                                // moored at (34, 41)
      Thread.sleep(1000);                        // the new ship's tile is not the hero's
      assertFalse(peer.saw(7, (Integer) Game.call(hero(), "getId"), 34, 41));
      key(Game.SOFT_RIGHT);
      waitState(47);
      key(Game.SOFT_RIGHT);
      waitState(46);
      key(Game.SOFT_RIGHT);
      waitState(1);
      walkTo(35, 40);
      assertEquals(g.str(18), g.softKeys()[1]);  // "На борт"
      g.fire();
      Object ship = myShip(1);
      g.waitFor("aboard", 10000, () -> (Integer) Game.field(hero(), "mountedId") == 1);
      assertEquals("34,41", hx() + "," + hy());
      assertTrue((Boolean) Game.field(ship, "active2"));
      int id = (Integer) Game.call(hero(), "getId");
      g.waitFor("others told of the boarding (47)", 10000, () -> peer.saw(47, id, 1));
      // the boarded ship is a Player: its chooseStep turns (RIGHT clockwise, LEFT back) and throttles
      assertEquals(0, (int) (Byte) Game.field(ship, "facing"));
      g.right();
      g.waitFor("turned", 5000, () -> (Byte) Game.field(ship, "facing") == 1);
      g.left();
      g.waitFor("turned back", 5000, () -> (Byte) Game.field(ship, "facing") == 0);
      assertEquals("34,41", hx() + "," + hy());
      g.up();                                    // throttle 1: sails west along row 41
      g.waitFor("throttle 1", 5000, () -> (Integer) Game.field(ship, "steps") == 1);
      g.waitFor("under way", 10000, () -> (Integer) Game.field(Game.field(ship, "tile"), "x") < 34);
      g.down();                                  // throttle 0: stops on the next tile
      g.waitFor("throttle 0", 5000, () -> (Integer) Game.field(ship, "steps") == 0);
      Thread.sleep(1500);
      final int x = hx();
      Thread.sleep(1000);
      assertTrue(x > 30 && x == hx());
      g.up();                                    // on again: stops at the beach at (29, 41)
      g.waitFor("ship at the coast", 30000, () -> (Integer) Game.field(Game.field(ship, "tile"), "x") == 30
          && (Integer) Game.field(ship, "steps") == 0);
      assertEquals("30,41", hx() + "," + hy());
      g.waitFor("land key", 5000, () -> g.str(19).equals(g.softKeys()[1]));   // "На сушу"
      g.fire();
      g.waitFor("ashore", 10000, () -> (Integer) Game.field(hero(), "mountedId") == 0);
      assertEquals("29,40", hx() + "," + hy());
      assertFalse((Boolean) Game.field(ship, "active2"));
      g.waitFor("others told of the landing (48)", 10000, () -> peer.saw(48, id));
      assertEquals(g.str(18), g.softKeys()[1]);  // beside the ship again
    }
  }

  @Test public void j23j24OthersSeeShipsBoughtBoardedLeftAndSold() throws Exception {
    enterWorld();
    try (Rival peer = new Rival(port(), "peer")) {
      Object effects = Game.field(Game.field(cs(), "mapView"), "effects");
      g.waitFor("the other player on the map", 10000, () -> (Integer) Game.field(effects, "size") == 1);
      Object fleet = ((Object[]) Game.field(effects, "values"))[0];
      Object ships = Game.field(Game.field(fleet, "units"), "units");
      peer.send(5, 36, 40);
      peer.send(20, 1, 104, 1);                  // buys a Sloop: 45
      g.waitFor("peer's Sloop", 10000, () -> Game.call(ships, "get", 1) != null);
      assertEquals(500, Game.field(fleet, "load"));
      peer.send(5, 35, 40);
      peer.send(22, 1);                          // boards: 47
      g.waitFor("peer aboard", 10000, () -> (Integer) Game.field(fleet, "selectedIndex") == 1);
      assertEquals((byte) 2, Game.call(fleet, "getMode"));
      peer.send(23, 0, 0);                       // leaves: 48
      g.waitFor("peer ashore", 10000, () -> (Integer) Game.field(fleet, "selectedIndex") == 0);
      peer.send(21, 1, 104, 1);                  // sells at 375: 46
      g.waitFor("peer's Sloop sold", 10000, () -> Game.call(ships, "get", 1) == null);
      assertEquals(875, Game.field(fleet, "load"));
    }
  }

  @Test public void j25RumoursTakeOneSeeItAndCompleteItOnReturn() throws Exception {
    enterWorld();
    walkTo(43, 25);                              // round the Deserters' range, then
    walkTo(44, 25);                              // beside Eastport (45, 24)
    key(Game.FIRE);
    waitState(63);
    // level 5: "The sunken bell" (level 8) is not offered
    assertEquals(Arrays.asList(g.str(121) + ":", "Lost letter", "Smugglers"), rows());
    key(Game.FIRE);
    waitState(64);
    assertEquals(g.str(125), g.softKeys()[1]);  // "Запомнить"
    key(Game.FIRE);
    waitState(66);
    assertEquals(Arrays.asList(g.str(124)), rows());
    // the mistake: take the same rumour again
    key(Game.SOFT_RIGHT);
    waitState(63);
    pick(1);
    key(Game.FIRE);
    waitState(64);
    key(Game.FIRE);
    waitState(67);
    assertEquals(Arrays.asList(g.str(123)), rows());
    key(Game.SOFT_RIGHT);
    waitState(63);
    key(Game.SOFT_RIGHT);
    waitState(1);
    // My quests (world menu row 7) and its description
    key(Game.SOFT_RIGHT);
    waitState(2);
    pick(7);
    key(Game.FIRE);
    waitState(68);
    assertEquals(Arrays.asList("<Lost letter>"), rows());
    key(Game.SOFT_LEFT);
    waitState(69);
    assertTrue(rows().get(0).startsWith("A merchant lost a letter"));
    key(Game.SOFT_RIGHT);
    waitState(68);
    key(Game.SOFT_RIGHT);
    waitState(2);
    key(Game.SOFT_RIGHT);
    waitState(1);
    // away and back beside Eastport: msg 60 pays out and the popups tell of it
    Set<String> seen = new HashSet<>();
    walkTo(43, 25);
    walkTo(44, 25);
    List<String> want = Arrays.asList("Lost letter: done", g.str(129) + 100, g.str(128) + 50, g.str(130) + "Rum (2 " + g.str(51) + ")");
    g.waitFor("four popups", 30000, () -> {
      Object p = Game.field(cs(), "popup");
      if (p != null) seen.add((String) Game.field(p, "text"));
      for (Object o : ((Vector<?>) Game.field(cs(), "messageQueue")).toArray()) seen.add((String) o);
      return seen.containsAll(want);
    });
    assertEquals(1100, gold());
    assertEquals(50, Game.field(hero(), "experience"));
    assertEquals(5, count("equipment", "points", 1));
    assertEquals(0, (int) (Integer) Game.call(Game.field(hero(), "skills"), "size"));
  }

  private int port() { String u = g.midlet.getAppProperty("Server-URL"); return Integer.parseInt(u.substring(u.lastIndexOf(':') + 1)); }

  /** A second player that registers, then sends raw requests (SaveRecord.write layouts); replies are drained. */
  static final class Rival implements AutoCloseable {
    final Socket socket;
    final DataOutputStream out;

    Rival(int port, String name) throws Exception {
      socket = new Socket("127.0.0.1", port);
      out = new DataOutputStream(socket.getOutputStream());
      Thread t = new Thread(() -> {
        byte[] b = new byte[4096];
        try (InputStream in = socket.getInputStream()) { while (in.read(b) > 0) { } } catch (Exception e) { /* closed */ }
      });
      t.setDaemon(true);
      t.start();
      out.writeByte(2);
      out.writeUTF(name);
      out.writeUTF("pw");
      out.writeByte(2);
      out.flush();
    }

    void send(int kind, int... ints) throws Exception {
      out.writeByte(kind);
      for (int i : ints) out.writeInt(i);
      out.flush();
      Thread.sleep(300);
    }

    @Override public void close() throws Exception { socket.close(); }
  }
}
