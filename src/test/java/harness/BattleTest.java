package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

/**
 * J26-J29 battles (CityScreen, Arena, Battlefield, Unit2) against the stand-in server. A Tap between
 * game and server records the game's requests; a Peer on a raw socket plays the other players.
 */
public class BattleTest {
  private Game g;
  private Tap tap;
  private int port;

  @After public void close() { if (g != null) g.close(); }

  /** Passes both streams on and records each request (kind, int fields); can hold one back or lose one. */
  static final class Tap extends Thread {
    static final String INTS = "0000022143332200043233120111120";   // int fields of request kind 0..30 (SaveRecord.write)
    final ServerSocket in = new ServerSocket(0);
    final int port;
    final List<int[]> sent = new CopyOnWriteArrayList<>();
    final List<Long> at = new CopyOnWriteArrayList<>();
    final Semaphore go = new Semaphore(0);
    volatile int hold, lose;   // a request of kind hold waits for let(); one of kind lose never arrives
    Tap(int port) throws IOException { this.port = port; setDaemon(true); start(); }
    public void run() {
      try (Socket c = in.accept(); Socket s = new Socket("127.0.0.1", port)) {
        Thread back = new Thread(() -> {
          try { byte[] b = new byte[4096]; for (int n; (n = s.getInputStream().read(b)) > 0;) c.getOutputStream().write(b, 0, n); }
          catch (IOException e) { }
        });
        back.setDaemon(true);
        back.start();
        DataInputStream r = new DataInputStream(c.getInputStream());
        while (true) {
          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          DataOutputStream w = new DataOutputStream(buf);
          int kind = r.readByte();
          w.writeByte(kind);
          if (kind == 1 || kind == 2 || kind == 30) for (int k = kind == 30 ? 1 : 2; k > 0; k--) w.writeUTF(r.readUTF());
          if (kind == 2) w.writeByte(r.readByte());
          int[] f = new int[INTS.charAt(kind) - '0' + 1];
          f[0] = kind;
          for (int k = 1; k < f.length; k++) w.writeInt(f[k] = r.readInt());
          sent.add(f);
          at.add(System.currentTimeMillis());
          if (kind == lose) { lose = 0; continue; }
          if (kind == hold) { hold = 0; go.acquire(); }
          s.getOutputStream().write(buf.toByteArray());
        }
      } catch (IOException | InterruptedException e) { }
    }
    void let() { go.release(); }
    int count(int kind) { int n = 0; for (int[] f : sent) if (f[0] == kind) n++; return n; }
    int[] last(int kind) { int[] r = null; for (int[] f : sent) if (f[0] == kind) r = f; return r; }
    long time(int kind, int nth) { for (int i = 0; i < sent.size(); i++) if (sent.get(i)[0] == kind && --nth == 0) return at.get(i); return -1; }
  }

  private void boot() throws Exception {
    port = Game.freePort();
    Process p = Game.startServer(port);
    tap = new Tap(port);
    g = Game.boot(tap.in.getLocalPort());
    g.server = p;
  }

  private Object map() { return Game.field(g.screen(), "mapView"); }
  private Object hero() { return Game.field(map(), "sprite"); }
  private Object arena() { return Game.field(g.screen(), "unitPanel"); }
  private Object field() { return Game.field(g.screen(), "buildingPanel"); }
  private static int tx(Object actor) { return (Integer) Game.field(Game.field(actor, "tile"), "x"); }
  private static int ty(Object actor) { return (Integer) Game.field(Game.field(actor, "tile"), "y"); }
  /** The units of an IntMap (lane, team, troop list). */
  private static List<Object> units(Object intMap) {
    List<Object> r = new ArrayList<>();
    Object[] v = (Object[]) Game.field(intMap, "values");
    for (int i = 0; i < (Integer) Game.field(intMap, "size"); i++) if (v[i] != null) r.add(v[i]);
    return r;
  }
  private List<Object> troops() { return units(Game.field(Game.field(hero(), "troops"), "items")); }
  private Object npc(int id) throws Exception { return Game.call(map(), "getNpc", id); }
  /** A troop's hit points: full stacks of maxStack, the top one of profile.type. */
  private static int hp(Object troop) {
    int count = (Integer) Game.field(troop, "count");
    return count == 0 ? 0 : (count - 1) * (Integer) Game.field(troop, "maxStack") + (Integer) Game.field(Game.field(troop, "profile"), "life");
  }
  private Object fleet(int id) throws Exception { return Game.call(map(), "getPlayer", id); }

  /** Walks the hero tile by tile with the arrow keys, each step confirmed by its SR5. */
  private void walk(int dx, int dy) throws Exception {
    for (int i = 0; i < Math.abs(dx) + Math.abs(dy); i++) {
      final int n = tap.count(5);
      g.press(i < Math.abs(dx) ? (dx < 0 ? Game.LEFT : Game.RIGHT) : (dy < 0 ? Game.UP : Game.DOWN));
      g.waitFor("step " + i, 10000, () -> tap.count(5) > n);
    }
  }

  @Test public void j26NpcLandBattleWonReplacesTroopsAndGivesExperience() throws Exception {
    boot();
    g.enterWorld(0, "ann", "pw");
    int exp = (Integer) Game.field(hero(), "experience");
    Object before = Game.field(hero(), "troops");
    tap.hold = 8;
    // (37, 25): within 3 tiles of the Deserters' home (38, 22), who come for the hero; their path (findPath) is
    // under 10 steps from each tile they roam, else they stand still
    walk(9, -5);
    g.waitFor("SR8", 30000, () -> tap.count(8) == 1);
    assertEquals(Arrays.asList(202, 1), Arrays.asList(tap.last(8)[1], tap.last(8)[2]));   // NPC id, team
    g.waitFor("you are attacked", 5000, () -> g.state() == 70);
    assertEquals(Arrays.asList(g.str(131)), g.rows());
    tap.lose = 14;
    tap.let();
    g.waitFor("arena (msg 24, 2 x 26, 2 x 27)", 20000, () -> g.state() == 39 && arena() != null
        && units(Game.field(arena(), "leftLane")).size() == 2 && units(Game.field(arena(), "rightLane")).size() == 2);
    assertFalse((Boolean) Game.field(map(), "enabled"));
    assertEquals(8, Game.field(arena(), "mapId"));
    assertArrayEquals(new String[] {"", g.str(17), g.str(15)}, g.softKeys());   // Orders, Menu
    List<Object> own = units(Game.field(arena(), "leftLane")), foe = units(Game.field(arena(), "rightLane"));
    // 9 / 7 move the target mark through the enemy lane, 3 / 1 the active unit through our own
    int t = (Boolean) Game.field(foe.get(0), "selected") ? 0 : 1, a = (Boolean) Game.call(own.get(0), "isActive") ? 0 : 1;
    assertTrue((Boolean) Game.field(foe.get(t), "selected"));
    g.press(Game.num(9));
    assertTrue((Boolean) Game.field(foe.get(1 - t), "selected") && !(Boolean) Game.field(foe.get(t), "selected"));
    g.press(Game.num(3));
    assertTrue((Boolean) Game.call(own.get(1 - a), "isActive") && !(Boolean) Game.call(own.get(a), "isActive"));
    g.press(Game.num(1));
    assertTrue((Boolean) Game.call(own.get(a), "isActive"));
    // FIRE: orders; "all attack the selected one" gives every own unit target policy 1
    g.press(Game.FIRE, 41);   // orders
    assertEquals(Arrays.asList("<" + g.str(84) + ">", "<" + g.str(85) + ">", "<" + g.str(86) + ">", "<" + g.str(87) + ">"), g.rows());
    g.down();
    g.down();
    g.press(Game.FIRE, 39);   // back in the fight
    for (Object u : own) assertEquals((byte) 1, Game.field(u, "targetPolicy"));
    // the enemy's hits on our troops go to the server (SR18 attacker, target, damage)
    g.waitFor("SR18", 30000, () -> tap.count(18) > 0);
    int[] hit = tap.last(18);
    assertTrue((hit[1] == 2 || hit[1] == 4) && (hit[2] == 1 || hit[2] == 2) && hit[3] > 0);
    // the enemy lane is empty: SR14, asked again only after 5 s while no answer comes
    g.waitFor("SR14", 30000, () -> tap.count(14) == 1);
    g.waitFor("SR14 again", 15000, () -> tap.count(14) == 2);
    assertTrue(tap.time(14, 2) - tap.time(14, 1) > 4500);
    g.waitFor("msg 28 closes the fight", 10000, () -> g.state() == 1);
    assertEquals(Arrays.asList(2, 0), Arrays.asList(tap.count(14), tap.count(15)));
    assertNull(arena());
    assertTrue((Boolean) Game.field(map(), "enabled"));
    assertNull(npc(202));
    assertTrue(Game.field(hero(), "troops") != before);   // survivors from msg 28 replace the troops
    assertFalse(troops().isEmpty());
    g.waitFor("experience (msg 52)", 10000, () -> (Integer) Game.field(hero(), "experience") > exp);
  }

  @Test public void j26RetreatEndsTheFightAndKeepsTheNpc() throws Exception {
    boot();
    g.enterWorld(1, "bob", "pw");
    Object before = Game.field(hero(), "troops");
    walk(-5, 3);   // (23, 33): within 3 tiles of the Bandits' home (21, 35)
    g.waitFor("arena", 40000, () -> g.state() == 39 && arena() != null && !units(Game.field(arena(), "rightLane")).isEmpty());
    // a ball that lands on an enemy troop, still far from ours, hits it hardest: 100, or all it has
    Object foe = units(Game.field(arena(), "rightLane")).get(0);
    int x = (Integer) Game.field(foe, "offsetX"), y = (Integer) Game.field(foe, "offsetY"), hp = hp(foe);
    Game.call(arena(), "onMessage", g.cls("unnamed.MovingSprite").getConstructors()[0].newInstance(arena(), 81, x, y, x, y, 8));
    g.waitFor("the ball lands", 5000, () -> ((Vector<?>) Game.field(arena(), "projectiles")).isEmpty());
    assertEquals(Math.min(100, hp), hp - hp(foe));
    g.press(Game.SOFT_RIGHT, 40);   // retreat menu
    assertEquals(Arrays.asList(g.str(83)), g.rows());
    g.press(Game.FIRE, 1);   // msg 29
    assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(tap.count(14), tap.count(15), tap.count(16)));
    assertNull(arena());
    assertNotNull(npc(201));
    assertTrue(Game.field(hero(), "troops") != before);
    // msg 49 puts the hero back at his start tile, away from the Bandits; he tells the server (SR5)
    g.waitFor("relocated", 5000, () -> tx(hero()) == 28 && ty(hero()) == 30);
    g.waitFor("SR5 of the new tile", 5000, () -> Arrays.equals(tap.last(5), new int[] {5, 28, 30}));
    Thread.sleep(5000);
    assertEquals(Arrays.asList(1, 1), Arrays.asList(tap.count(8), g.state()));   // no new fight
  }

  @Test public void j27SeaBattleFiresBroadsidesThenBoards() throws Exception {
    boot();
    g.enterWorld(0, "cat", "pw");
    walk(7, 10);   // (35, 40), beside the shipyard (35, 41)
    g.press(Game.FIRE, 46);   // Actions: the shipyard
    g.press(Game.FIRE, 47);   // Buy a ship
    g.press(Game.FIRE, 51);   // the Sloop, 1
    for (int m : new int[] {47, 46, 1}) g.press(Game.SOFT_RIGHT, m);
    walk(1, 0);
    walk(-1, 0);   // the moored ship at (34, 41) is beside the hero again: FIRE boards it
    assertEquals(g.str(18), g.softKeys()[1]);
    g.fire();
    g.waitFor("SR22", 10000, () -> tap.count(22) == 1);
    Object ship = Game.call(Game.field(hero(), "units"), "getMountedUnit", 1);
    // sail south out of the bay (LEFT turns, UP / DOWN throttle) into the Privateer's waters at (33, 49)
    for (int i = 0; i < 60 && tap.count(8) == 0; i++) {
      int facing = (Byte) Game.field(ship, "facing"), steps = (Integer) Game.field(ship, "steps");
      if (facing != 6) g.press(Game.LEFT);
      else if (steps == 0 && ty(hero()) < 46) g.press(Game.UP);
      else if (steps > 0 && ty(hero()) >= 46) g.press(Game.DOWN);
      Thread.sleep(600);   // a turn or throttle step applies 500 ms after its key
    }
    g.waitFor("SR8", 30000, () -> tap.count(8) == 1);
    assertEquals(204, tap.last(8)[1]);
    g.waitFor("sea battle (msg 24 on map 9)", 20000, () -> g.state() == 57 && arena() != null);
    Object arena = arena();
    assertEquals(9, Game.field(arena, "mapId"));
    Object own = units(Game.field(arena, "leftLane")).get(0), foe = units(Game.field(arena, "rightLane")).get(0);
    assertEquals((byte) 2, Game.field(own, "mode"));
    // steer our ship at theirs; they close in and fire broadsides; when the bows touch, FIRE boards
    int[][] dirs = {{-1, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}};
    AtomicBoolean shot = new AtomicBoolean();   // a ball flies for a few frames only: watch all the time
    Thread watch = new Thread(() -> {
      try { while (!shot.get()) { shot.set(!((Vector<?>) Game.field(arena, "projectiles")).isEmpty()); Thread.sleep(5); } }
      catch (InterruptedException e) { }
    });
    watch.setDaemon(true);
    watch.start();
    for (int i = 0; i < 120 && g.softKeys()[1].isEmpty(); i++) {
      int facing = (Byte) Game.field(own, "facing"), want = 0;
      for (int d = 0; d < 8; d++)
        if (dirs[d][0] == Integer.signum(tx(foe) - tx(own)) && dirs[d][1] == Integer.signum(ty(foe) - ty(own))) want = d;
      if (Math.abs(tx(foe) - tx(own)) <= 1 && Math.abs(ty(foe) - ty(own)) <= 1) { Thread.sleep(200); continue; }
      if (facing != want) g.press((want - facing + 8) % 8 <= 4 ? Game.RIGHT : Game.LEFT);
      else if ((Integer) Game.field(own, "pendingCount") == 0) g.press(Game.UP);
      Thread.sleep(600);
    }
    watch.interrupt();
    assertTrue("a broadside was fired", shot.get());
    assertEquals(g.str(20), g.softKeys()[1]);   // Board
    g.fire();
    g.waitFor("SR24", 10000, () -> tap.count(24) == 1);
    g.waitFor("land fight after boarding", 20000, () -> g.state() == 39 && arena() != arena && arena() != null
        && units(Game.field(arena(), "leftLane")).size() == 2);
    assertEquals(8, Game.field(arena(), "mapId"));
    g.waitFor("won (SR14, msg 28)", 30000, () -> g.state() == 1);
    assertEquals(1, tap.count(14));
    assertNull(npc(204));
  }

  @Test public void j28PlayerBattleLostLeavesNoTroopsForTheNextFight() throws Exception {
    boot();
    g.enterWorld(0, "dan", "pw");
    int me = (Integer) Game.call(hero(), "getId");
    // a player aboard his ship beside the hero is no PvP target, also once another player has left (msg 6)
    Peer sam = new Peer(port, g).register("sam", "pw", 2);
    sam.send(5, 36, 40);
    sam.send(20, 1, 104, 1);
    sam.send(5, 35, 40);
    sam.send(22, 1);
    sam.send(5, 29, 31);
    g.waitFor("sam's ship beside the hero", 20000, () -> (Integer) Game.field(fleet(sam.id), "selectedIndex") == 1 && tx(fleet(sam.id)) == 29);
    Peer kim = new Peer(port, g).register("kim", "pw", 3);
    g.waitFor("kim beside the hero: PvP", 10000, () -> fleet(kim.id) != null && g.softKeys()[0].equals(g.str(88)));
    kim.close();
    // read at once: the next move of any actor on the map sets playerNearby anew
    for (long end = System.currentTimeMillis() + 10000; fleet(kim.id) != null && System.currentTimeMillis() < end; ) Thread.sleep(1);
    assertFalse((Boolean) Game.field(map(), "playerNearby"));
    Thread.sleep(300);   // a few frames
    assertEquals("", g.softKeys()[0]);
    sam.close();
    Peer bob = new Peer(port, g).register("bob", "pw", 2), ted = new Peer(port, g).register("ted", "pw", 1);
    bob.send(5, 29, 30);
    ted.send(5, 28, 31);
    g.waitFor("two players beside the hero", 10000, () -> fleet(bob.id) != null && tx(fleet(bob.id)) == 29 && fleet(ted.id) != null && ty(fleet(ted.id)) == 31);
    g.waitFor("PvP", 5000, () -> g.softKeys()[0].equals(g.str(88)));
    g.press(Game.SOFT_LEFT, 42);   // players near
    assertEquals(Arrays.asList(g.str(89), "<bob>", "<ted>"), g.rows());
    // a player of the hero's own nation cannot be attacked: no SR17
    g.down();
    assertEquals(ted.id, g.selected());
    assertArrayEquals(new String[] {g.str(21), g.str(90), g.str(16)}, g.softKeys());   // Info, Attack, Close
    g.press(Game.FIRE, 44);   // not possible
    assertEquals(Arrays.asList(g.str(91)), g.rows());
    g.press(Game.SOFT_RIGHT, 42);   // players near again
    g.up();
    assertEquals(bob.id, g.selected());
    g.fire();
    g.waitFor("SR17", 10000, () -> tap.count(17) == 1);
    assertEquals(Arrays.asList(bob.id, 28, 30), Arrays.asList(tap.last(17)[1], tap.last(17)[3], tap.last(17)[4]));
    g.waitFor("battlefield (msg 38, 2 x 32, 2 x 33)", 20000, () -> g.state() == 39 && field() != null
        && units(Game.field(field(), "team1")).size() == 2 && units(Game.field(field(), "team2")).size() == 2);
    List<Object> mine = units(Game.field(field(), "team1")), theirs = units(Game.field(field(), "team2"));
    assertEquals(me, Game.field(bob.await(38, 1), "extra"));
    bob.await(32, 2);
    bob.await(33, 2);
    // our troops' chases and hits reach the opponent as 40 and 39
    bob.await(40, 1);
    Object hit = bob.await(39, 1);
    assertTrue((Integer) Game.field(hit, "data") > 0);
    // the opponent's chase and hit move his troop on our field (msg 40 / 39)
    bob.send(19, 1, 2);
    bob.send(18, 1, 2, 5);
    g.waitFor("their troop goes for ours", 10000, () -> Game.field(theirs.get(0), "target2") == mine.get(1));
    // his blows kill our troops: msg 34 each, then our side is empty: 54 for us, 35 for him; 49 puts us at the start tile
    final int steps = tap.count(5);
    bob.send(18, 1, 1, 1000);
    bob.send(18, 1, 2, 1000);
    g.waitFor("msg 54 closes the fight", 20000, () -> g.state() == 1);
    g.waitFor("msg 49, SR5 of the start tile", 5000, () -> tap.count(5) > steps && Arrays.equals(tap.last(5), new int[] {5, 28, 30}));
    assertNull(field());
    int ours = 0;
    for (Object m : bob.of(34)) if ((Integer) Game.field(m, "playerId") == me) ours++;
    assertEquals(2, ours);
    bob.await(35, 1);
    assertEquals(0, bob.of(54).size());
    assertEquals(0, troops().size());
    // with no troops left, the next NPC fight is lost at once: empty own lane, SR15, msg 29
    walk(-5, 2);   // (23, 32): within 3 tiles of the Bandits' home (21, 35), their path under 10 steps (see j26)
    g.waitFor("arena", 40000, () -> g.state() == 39 && arena() != null);
    assertEquals(0, units(Game.field(arena(), "leftLane")).size());
    g.waitFor("SR15, msg 29", 20000, () -> g.state() == 1);
    assertEquals(Arrays.asList(0, 1), Arrays.asList(tap.count(14), tap.count(15)));
    assertNotNull(npc(201));
  }

  @Test public void j29OtherPlayersFightsFreezeAndReleaseThem() throws Exception {
    boot();
    g.enterWorld(0, "eve", "pw");
    Peer amy = new Peer(port, g).register("amy", "pw", 2), bea = new Peer(port, g).register("bea", "pw", 3);
    g.waitFor("both on the map", 10000, () -> fleet(amy.id) != null && fleet(bea.id) != null);
    // amy fights the Bandits (msg 25): both stand frozen side by side on the NPC's tile; her win (30) removes the NPC
    amy.send(8, 201, 1, 21, 35);
    g.waitFor("msg 25", 10000, () -> (Byte) Game.field(fleet(amy.id), "state") == 3);
    assertEquals((byte) 3, Game.field(npc(201), "state"));
    assertEquals(Arrays.asList(21 * 16, 35 * 16 + 8, 22 * 16, 35 * 16 + 8), Arrays.asList(Game.field(npc(201), "offsetX"),
        Game.field(npc(201), "offsetY"), Game.field(fleet(amy.id), "offsetX"), Game.field(fleet(amy.id), "offsetY")));
    amy.send(14);
    g.waitFor("msg 30", 10000, () -> npc(201) == null);
    assertEquals((byte) 0, Game.field(fleet(amy.id), "state"));
    // bea retreats from the Deserters (31): both are free again, the NPC stays; msg 50 puts her at her start tile
    bea.send(5, 29, 31);
    g.waitFor("bea steps to (29, 31)", 10000, () -> tx(fleet(bea.id)) == 29 && ty(fleet(bea.id)) == 31);
    bea.send(8, 202, 1, 38, 22);
    g.waitFor("msg 25 for bea", 10000, () -> (Byte) Game.field(fleet(bea.id), "state") == 3);
    assertEquals((byte) 3, Game.field(npc(202), "state"));
    bea.send(16);
    g.waitFor("msg 31", 10000, () -> (Byte) Game.field(fleet(bea.id), "state") == 0);
    assertEquals((byte) 0, Game.field(npc(202), "state"));
    g.waitFor("msg 50", 10000, () -> tx(fleet(bea.id)) == 28 && ty(fleet(bea.id)) == 30);
    // amy attacks bea (msg 36 freezes both); bea retreats (37 frees both)
    amy.send(17, bea.id, 1, 28, 30);
    g.waitFor("msg 36", 10000, () -> (Byte) Game.field(fleet(amy.id), "state") == 3 && (Byte) Game.field(fleet(bea.id), "state") == 3);
    bea.send(16);
    g.waitFor("msg 37", 10000, () -> (Byte) Game.field(fleet(amy.id), "state") == 0 && (Byte) Game.field(fleet(bea.id), "state") == 0);
    assertEquals(1, g.state());   // the hero was never part of it
  }
}
