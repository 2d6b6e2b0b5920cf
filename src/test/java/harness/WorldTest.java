package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * J8 enter the world, J9 walk, J10 others, towns and NPCs (CityScreen, BoardView, GameMap) on the
 * stand-in's world map 1 (hero start (28,30), towns 101 (28,15), 102 (11,27),
 * 104 (35,41), 105 (45,24), NPCs 201-205). A Peer is a second player on a raw socket.
 */
public class WorldTest {
  private Game g;
  private Object view, hero;

  @After public void close() { if (g != null) g.close(); }

  /** Splash → Register → England → name, password → FIRE; waits for the map (msg 4). */
  private void enterWorld(String name) throws Exception {
    g = Game.bootWithServer();
    g.enterWorld(0, name, "g");
    view = Game.field(g.screen(), "mapView");
    hero = Game.field(view, "sprite");
  }

  private static int x(Object actor) { return (Integer) Game.field(Game.field(actor, "tile"), "x"); }
  private static int y(Object actor) { return (Integer) Game.field(Game.field(actor, "tile"), "y"); }
  private static Object get(Object view, String map, int id) throws Exception { return Game.call(Game.field(view, map), "get", id); }

  /** One arrow press; true when the hero moved a tile. */
  private boolean step(int key) throws Exception {
    final int x0 = x(hero), y0 = y(hero);
    g.press(key);
    try {
      g.waitFor("a step", 2000, () -> x(hero) != x0 || y(hero) != y0);
      g.waitFor("at the tile's centre", 2000, () -> (Boolean) Game.call(hero, "atTarget"));
      return true;
    } catch (AssertionError stopped) { return false; }
  }

  /** Presses key until the hero stops on a tile; returns the number of steps. */
  private int walk(int key) throws Exception {
    int steps = 0;
    while (step(key)) steps++;
    return steps;
  }

  /** The 240x320 picture the game last drew, as RGB. */
  private int pixel(int px, int py) throws Exception {
    Object img = Game.field(g.cls("unnamed.GameScreen"), "backBuffer");
    int[] rgb = new int[1];
    Game.call(img, "getRGB", rgb, 0, 1, px, py, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  private int imagePixel(int id, int px, int py) throws Exception {
    Object img = Game.call(g.cls("unnamed.ResourceManager"), "getImage", id);
    int[] rgb = new int[1];
    Game.call(img, "getRGB", rgb, 0, 1, px, py, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  @Test public void j8EnterWorldShowsMapAroundHero() throws Exception {
    enterWorld("ad");
    assertEquals((byte) 1, Game.field(g.screen(), "state"));          // the map, no menu
    assertEquals(1, Game.field(view, "mapId"));                       // msg 4's H.team: world map m1
    assertEquals("Heartland", Game.call(view, "describeTile", 28, 30));
    assertEquals(28, x(hero));
    assertEquals(30, y(hero));
    assertEquals(true, Game.field(hero, "visible"));
    assertEquals(28 * 16 + 8, Game.field(view, "focusX"));            // the view is centred on the hero
    assertEquals(30 * 16 + 8, Game.field(view, "focusY"));
    g.waitFor("frames counted", 5000, () -> (Integer) Game.field(g.screen(), "fps") > 0);
    // viewport 196x196 at (22, 46): the hero's sprite (sheet 301) in its centre, grass (i200 column 3) beside it
    final int heroColour = imagePixel(301, 8, 8), grass = imagePixel(200, 3 * 16 + 8, 8);
    g.waitFor("hero drawn", 5000, () -> pixel(120, 144) == heroColour);
    g.waitFor("terrain drawn", 5000, () -> pixel(120 + 16, 144) == grass);
    g.waitFor("FPS line drawn in red", 5000, () -> {
      for (int px = 6; px < 60; px++)
        for (int py = 6; py < 16; py++)
          if (pixel(px, py) == 0xFF0000) return true;
      return false;
    });
    // the tile sheet from a stream that gives at most 100 bytes a read, as a packed resource may: whole
    try (DataInputStream in = new DataInputStream(new FilterInputStream(new FileInputStream(new File(Game.BASE, "src/main/resources/i200"))) {
      @Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 100)); }
    })) {
      Game.call(g.cls("unnamed.TileMap"), "read", in);
      int[] rgb = new int[1];
      Game.call(Game.call(g.cls("unnamed.TileMap"), "readImage", in), "getRGB", rgb, 0, 1, 127, 15, 1, 1);
      assertEquals(imagePixel(200, 127, 15), rgb[0] & 0xFFFFFF);
    }
  }

  @Test public void j9WalkSendsEachTileScrollsAndIsBlocked() throws Exception {
    enterWorld("ad");
    Peer watcher = new Peer(g.port).register("wa", "g", 2);            // sees the hero's SR5 as msg 7
    int id = (Integer) Game.field(hero, "id2");
    g.waitFor("watcher online", 5000, () -> watcher.saw(5, id));
    assertTrue(step(Game.RIGHT));
    assertEquals(29, x(hero));
    g.waitFor("SR5 (29,30) reached the server", 5000, () -> watcher.saw(7, id, 29, 30));
    assertTrue(step(Game.LEFT));
    assertEquals(14, walk(Game.UP));                                 // through the forest to Port Royal
    assertEquals(16, y(hero));                                       // the town at (28,15) blocks
    assertEquals(16 * 16 + 8, Game.field(view, "focusY"));           // the map scrolled along
    g.waitFor("SR5 (28,16)", 5000, () -> watcher.saw(7, id, 28, 16));
    assertTrue(step(Game.LEFT));
    assertEquals(1, walk(Game.UP));                                  // sea at (27,14)
    assertEquals(27, x(hero));
    assertEquals(15, y(hero));
    watcher.close();
  }

  @Test public void j10OtherPlayersTownsAndNpcsAppear() throws Exception {
    enterWorld("ad");
    int[][] towns = {{101, 28, 15}, {102, 11, 27}, {104, 35, 41}, {105, 45, 24}};
    for (int[] t : towns) {
      Object town = get(view, "towns", t[0]);
      assertEquals(t[1], x(town));
      assertEquals(t[2], y(town));
    }
    assertEquals("Port Royal", Game.field(get(view, "towns", 101), "text"));
    for (int npc = 201; npc <= 205; npc++) assertTrue("NPC " + npc, (Boolean) Game.call(Game.field(view, "npcs"), "containsKey", npc));
    assertEquals("Bandits", Game.field(get(view, "npcs", 201), "text"));
    assertEquals(0, Game.field(Game.field(view, "players"), "size"));
    Peer other = new Peer(g.port).register("pe", "g", 2);
    g.waitFor("msg 5: the other player appears", 5000, () -> (Boolean) Game.call(Game.field(view, "players"), "containsKey", 1002));
    Object fleet = get(view, "players", 1002);
    assertEquals("pe", Game.field(fleet, "text"));
    assertEquals(g.str(36), Game.call(fleet, "getKindName"));        // nation 2
    assertEquals(28, x(fleet));
    other.send(5, 30, 32);                                           // SR5
    g.waitFor("msg 7: it walks to (30,32)", 10000, () -> x(fleet) == 30 && y(fleet) == 32);
    other.close();
    g.waitFor("msg 6: it leaves", 5000, () -> !(Boolean) Game.call(Game.field(view, "players"), "containsKey", 1002));
  }

  @Test public void j10NpcsWanderNearHomeAndChaseAHeroNearby() throws Exception {
    enterWorld("ad");
    Peer watcher = new Peer(g.port).register("wa", "g", 2);            // sees the NPC touch as msg 25
    int id = (Integer) Game.field(hero, "id2");
    final Object deserters = get(view, "npcs", 202);                  // home (38,22), range 3
    Set<String> seen = new HashSet<>();
    long end = System.currentTimeMillis() + 8000;
    while (System.currentTimeMillis() < end) {
      assertTrue("within 3 of home", Math.abs(x(deserters) - 38) <= 3 && Math.abs(y(deserters) - 22) <= 3);
      seen.add(x(deserters) + "," + y(deserters));
      Thread.sleep(100);
    }
    assertTrue("wanders: " + seen, seen.size() > 1);
    Object bandits = get(view, "npcs", 201);                          // home (21,35), range 3
    for (int i = 0; i < 4; i++) assertTrue(step(Game.LEFT));
    for (int i = 0; i < 2; i++) assertTrue(step(Game.DOWN));
    assertEquals(24, x(hero));
    assertEquals(32, y(hero));
    assertSame(hero, Game.field(bandits, "targetActor"));
    g.waitFor("the NPC reaches the hero: SR8, others get msg 25", 20000, () -> watcher.saw(25, id, 201));
    assertFalse((Byte) Game.field(g.screen(), "state") == 1);          // the map gave way to the fight
    watcher.close();
  }
}
