package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
  private int value(int id) throws Exception { return (Integer) Game.field(Game.call(g.panel(), "findSlot", id), "value"); }
  private Object hero() { return Game.field(Game.field(cs(), "mapView"), "sprite"); }
  private int gold() { return (Integer) Game.field(hero(), "gold"); }
  private int hx() { return (Integer) Game.field(Game.field(hero(), "tile"), "x"); }
  private int hy() { return (Integer) Game.field(Game.field(hero(), "tile"), "y"); }
  /** Count of an id in one of the hero's lists (IntMap by key), 0 when absent. */
  private int count(String list, String countField, int id) throws Exception {
    Object m = Game.field(Game.field(hero(), list), list.equals("units") ? "units" : "items");
    Object e = Game.call(m, "get", id);
    return e == null ? 0 : (Integer) Game.field(e, countField);
  }
  private Object myShip(int key) throws Exception { return Game.call(Game.field(hero(), "units"), "getMountedUnit", key); }

  private void enterWorld() throws Exception { g.enterWorld(0, "adgj", "ad"); }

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

  @Test public void j21GoodsBuyOnlyWhatGoldCoversSellAtThreeQuarters() throws Exception {
    enterWorld();
    walkTo(28, 16);                              // beside Port Royal (28, 15)
    assertEquals("Действия", g.softKeys()[1]);
    g.press(Game.FIRE, 18);
    assertEquals(Arrays.asList(g.str(71), g.str(72)), g.rows());
    g.press(Game.FIRE, 19);                      // Buy
    assertTrue(g.rows().containsAll(Arrays.asList("< Sabre > ", "120 " + g.str(69), "< Rum > ", "10 " + g.str(69))));
    g.pick(17);                                  // Sabre, 120: 1000 gold covers 8
    assertEquals(1, value(17));
    hold(Game.RIGHT, () -> value(17) == 8);
    Thread.sleep(1500);                          // RIGHT goes no further than the gold covers
    assertEquals(8, value(17));
    g.press(Game.FIRE, 23);
    assertEquals(Arrays.asList(g.str(73)), g.rows());
    assertEquals(40, gold());
    assertEquals(8, count("backpack", "quantity", 17));
    // the mistake: buy a Sabre with 40 gold; the amount shows 0 and the server refuses
    g.press(Game.SOFT_RIGHT, 19);
    g.pick(17);
    assertEquals(0, value(17));
    g.press(Game.FIRE, 22);
    assertEquals(Arrays.asList(g.str(70)), g.rows());
    assertEquals(40, gold());
    assertEquals(8, count("backpack", "quantity", 17));
    // sell 2 Sabres at 75 %: 90 each
    g.press(Game.SOFT_RIGHT, 19);
    g.press(Game.SOFT_RIGHT, 18);
    g.down();
    g.press(Game.FIRE, 24);                      // Sell
    assertTrue(g.rows().containsAll(Arrays.asList("<Sabre> 8 " + g.str(51), "90 " + g.str(69), "<Rum> 3 " + g.str(51), "7 " + g.str(69))));
    g.pick(17);
    g.right();
    assertEquals(2, value(17));
    g.press(Game.FIRE, 28);
    assertEquals(Arrays.asList(g.str(74)), g.rows());
    assertEquals(220, gold());
    assertEquals(6, count("backpack", "quantity", 17));
  }

  @Test public void j22TavernHiresOnlyWhatGoldCovers() throws Exception {
    enterWorld();
    walkTo(12, 27);                              // beside Westhaven (11, 27)
    g.press(Game.FIRE, 29);
    assertEquals(Arrays.asList(g.str(76)), g.rows());
    g.press(Game.FIRE, 30);
    assertTrue(g.rows().containsAll(Arrays.asList("<Sailors> ", "20 " + g.str(69), "<Musketeers> ", "40 " + g.str(69))));
    g.pick(2);                                   // Musketeers, 40: 1000 gold covers 25
    hold(Game.RIGHT, () -> value(2) == 25);
    g.press(Game.FIRE, 34);
    assertEquals(Arrays.asList(g.str(77)), g.rows());
    assertEquals(0, gold());
    assertEquals(29, count("troops", "count", 2));
    // the mistake: hire a Sailor with no gold left
    g.press(Game.SOFT_RIGHT, 30);
    g.pick(1);
    assertEquals(0, value(1));
    g.press(Game.FIRE, 33);
    assertEquals(Arrays.asList(g.str(78)), g.rows());
    assertEquals(0, gold());
    assertEquals(10, count("troops", "count", 1));
  }

  /** At the shipyard: buy menu 47 → Buy, 47 → 51; back to 46. */
  private void buySloop() throws Exception {
    g.press(Game.FIRE, 46);
    g.press(Game.FIRE, 47);                      // Buy a ship
    g.pick(1);
    g.press(Game.FIRE, 51);
  }

  @Test public void j23ShipyardBuySellAndShipDetails() throws Exception {
    enterWorld();
    walkTo(36, 40);                              // beside Bay Shipyard (35, 41), not beside (34, 41)
    g.press(Game.FIRE, 46);
    assertEquals(Arrays.asList(g.str(102), g.str(103)), g.rows());
    g.press(Game.FIRE, 47);
    assertTrue(g.rows().containsAll(Arrays.asList("<Sloop> ", "500 " + g.str(69), "<Frigate> ", "3000 " + g.str(69))));
    // the mistake: a Frigate (3000) with 1000 gold
    g.pick(3);
    assertEquals(0, value(3));
    g.press(Game.FIRE, 50);
    assertEquals(Arrays.asList(g.str(104)), g.rows());
    assertEquals(1000, gold());
    g.press(Game.SOFT_RIGHT, 47);
    g.pick(1);
    g.press(Game.SOFT_LEFT, 48);                 // details of the Sloop
    assertTrue(g.rows().containsAll(Arrays.asList("<Sloop>", g.str(53) + 60, g.str(52) + 8, g.str(44) + 20, g.str(48) + 2)));
    g.press(Game.SOFT_RIGHT, 47);
    g.pick(1);
    g.press(Game.FIRE, 51);
    assertEquals(Arrays.asList(g.str(105)), g.rows());
    assertEquals(500, gold());
    assertEquals(1, count("units", "count", 1));
    g.press(Game.SOFT_RIGHT, 47);
    g.press(Game.SOFT_RIGHT, 46);
    g.down();
    g.press(Game.FIRE, 52);                      // Sell a ship
    assertTrue(g.rows().containsAll(Arrays.asList("<Sloop> 1 " + g.str(51), "375 " + g.str(69))));
    g.press(Game.SOFT_LEFT, 53);                 // left soft: ship details (menu 53) ...
    assertTrue(g.rows().containsAll(Arrays.asList("<Sloop>", g.str(53) + 60)));
    g.press(Game.SOFT_RIGHT, 52);                // ... and back to the sale list
    g.press(Game.FIRE, 56);
    assertEquals(Arrays.asList(g.str(106)), g.rows());
    assertEquals(875, gold());
    assertEquals(0, count("units", "count", 1));
  }

  @Test public void j24BoardSailTurnThrottleAndLeave() throws Exception {
    enterWorld();
    try (Peer peer = new Peer(g.port).register("peer", "pw", 2)) {
      walkTo(36, 40);
      buySloop();                                // moored at (34, 41)
      Thread.sleep(1000);                        // the new ship's tile is not the hero's
      assertFalse(peer.saw(7, (Integer) Game.call(hero(), "getId"), 34, 41));
      g.press(Game.SOFT_RIGHT, 47);
      g.press(Game.SOFT_RIGHT, 46);
      g.press(Game.SOFT_RIGHT, 1);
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
    try (Peer peer = new Peer(g.port).register("peer", "pw", 2)) {
      Object players = Game.field(Game.field(cs(), "mapView"), "players");
      g.waitFor("the other player on the map", 10000, () -> (Integer) Game.field(players, "size") == 1);
      Object fleet = ((Object[]) Game.field(players, "values"))[0];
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
    g.press(Game.FIRE, 63);
    // level 5: "The sunken bell" (level 8) is not offered
    assertEquals(Arrays.asList(g.str(121) + ":", "Lost letter", "Smugglers"), g.rows());
    g.press(Game.FIRE, 64);
    assertEquals(g.str(125), g.softKeys()[1]);  // "Запомнить"
    g.press(Game.FIRE, 66);
    assertEquals(Arrays.asList(g.str(124)), g.rows());
    // the mistake: take the same rumour again
    g.press(Game.SOFT_RIGHT, 63);
    g.pick(1);
    g.press(Game.FIRE, 64);
    g.press(Game.FIRE, 67);
    assertEquals(Arrays.asList(g.str(123)), g.rows());
    g.press(Game.SOFT_RIGHT, 63);
    g.press(Game.SOFT_RIGHT, 1);
    // My quests (world menu row 7) and its description
    g.press(Game.SOFT_RIGHT, 2);
    g.pick(7);
    g.press(Game.FIRE, 68);
    assertEquals(Arrays.asList("<Lost letter>"), g.rows());
    g.press(Game.SOFT_LEFT, 69);
    assertTrue(g.rows().get(0).startsWith("A merchant lost a letter"));
    g.press(Game.SOFT_RIGHT, 68);
    g.press(Game.SOFT_RIGHT, 2);
    g.press(Game.SOFT_RIGHT, 1);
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
    assertEquals(5, count("backpack", "quantity", 1));
    assertEquals(0, (int) (Integer) Game.call(Game.field(hero(), "quests"), "size"));
  }
}
