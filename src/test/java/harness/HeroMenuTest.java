package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J11-J20: the world's main menu (right soft key on the map, CityScreen menu 2) against the
 * stand-in. A second player, where needed, is a Peer.
 */
public class HeroMenuTest {
  private Game g;

  @Before public void boot() throws Exception { g = Game.bootWithServer(); }

  @After public void close() { if (g != null) g.close(); }

  // ---- the world screen (CityScreen: activePanel, byte state = menu id)
  private Object hero() { return Game.field(Game.field(g.screen(), "mapView"), "sprite"); }
  private Object slot(int id) throws Exception { return Game.call(g.panel(), "findSlot", id); }
  /** A reply menu must come sooner than the 10 s fallback that opens the same menu. */
  private void reply(int id) throws Exception { g.waitFor("menu " + id, 8000, () -> g.state() == id); }
  private void back(int id) throws Exception { g.press(Game.SOFT_RIGHT, id); }

  /** Map → right soft key (main menu) → FIRE on row (1 where am I, 2 hero, ... 8 chat). */
  private void open(int row, int id) throws Exception {
    g.press(Game.SOFT_RIGHT, 2);
    g.pick(row);
    g.press(Game.FIRE, id);
  }

  private void register() throws Exception { g.enterWorld(0, "ADGJMP", "ADG"); }

  /** Popup texts: the one shown, then the queue. */
  @SuppressWarnings("unchecked")
  private List<String> notices() {
    List<String> r = new ArrayList<>();
    Object popup = Game.field(g.screen(), "popup");
    if (popup != null) r.add((String) Game.field(popup, "text"));
    r.addAll((Vector<String>) Game.field(g.screen(), "messageQueue"));
    return r;
  }

  @Test public void j11WhereAmIShowsTheCellNameAndTheHerosCoordinates() throws Exception {
    register();
    open(1, 58);
    // hero at tile (28, 30), cell (1, 1) of m1; latitude 13 deg + y, longitude 59 deg + x
    assertEquals(Arrays.asList("<Heartland>", g.str(109), "13о30'", g.str(112), "59о28'", g.str(113)), g.rows());
    back(2);
    back(1);
    for (final int y : new int[] {31, 32}) {
      g.down();
      g.waitFor("hero on (28, " + y + ")", 10000, () -> (Integer) Game.field(Game.field(hero(), "tile"), "y") == y);
    }
    open(1, 58);
    assertEquals(Arrays.asList("<South Bay>", "13о32'", "59о28'"), Arrays.asList(g.rows().get(0), g.rows().get(2), g.rows().get(4)));
  }

  /** J12 hero panel; J20 msg 52 / 53 from the stand-in after a won player fight change it. */
  @Test public void j12HeroShowsNameNationGoldLevelExperienceAndJ20UpdatesThem() throws Exception {
    register();
    open(2, 3);
    assertEquals(Arrays.asList("Имя: ADGJMP", "Братство: Англия", "Деньги: 1000", "Уровень: 5", "Опыт: 0"), g.rows());
    back(2);
    back(1);
    // a Dutch player with no troops left attacks and loses at once: 100 experience, level 6
    int heroId = (Integer) Game.call(hero(), "getId");
    try (Peer o = new Peer(g.port).register("Rival", "ADG", 2)) {
      o.send(12, 1, 10);
      o.send(12, 2, 4);
      o.send(17, heroId, 0, 28, 30);
      g.waitFor("popup Level 6!", 15000, () -> notices().contains("Level 6!"));
    }
    g.waitFor("fight over", 10000, () -> g.state() == 1 && Game.field(g.screen(), "buildingPanel") == null);
    open(2, 3);
    assertEquals(Arrays.asList("Уровень: 6", "Опыт: 100"), g.rows().subList(3, 5));
    back(2);
    g.pick(3);
    g.press(Game.FIRE, 59);
    // one more level, one more free point (3 at level 5)
    assertEquals("У вас есть 4 нераспределенных единиц", g.rows().get(0));
  }

  @Test public void j13CharacteristicsRaiseFreePointsThenShowEquipmentBonus() throws Exception {
    register();
    open(3, 59);
    assertEquals(Arrays.asList("У вас есть 3 нераспределенных единиц", "Атака: 1", "Защита: 1", "Навигация: 0", "Артиллерия: 0"), g.rows());
    // mistake: Raise with an amount of 0; the stand-in refuses (msg 56)
    g.down();
    assertEquals("Увеличить", g.softKeys()[1]);
    g.fire();
    reply(61);
    assertEquals(Arrays.asList(g.str(118)), g.rows());
    back(59);
    // four RIGHTs stop at the 3 free points; SR25 → msg 55
    g.pick(2);
    for (int i = 0; i < 4; i++) g.right();
    assertEquals(3, Game.field(slot(2), "value"));
    g.fire();
    reply(62);
    assertEquals(Arrays.asList(g.str(119)), g.rows());
    back(59);
    // no free points left: plain rows with the worn coat's defence bonus
    assertEquals(Arrays.asList("Атака: 4(+0)", "Защита: 1(+2)", "Навигация: 0(+0)", "Артиллерия: 0(+0)", "", g.str(120)), g.rows());
  }

  @Test public void j14WarriorsListDetailsAndDismiss() throws Exception {
    register();
    open(4, 4);
    assertEquals(Arrays.asList("<Sailors> 10 шт. ", "<Musketeers> 4 шт. "), g.rows());
    assertEquals(Arrays.asList("Инфо", "Уволить", "Закрыть"), Arrays.asList(g.softKeys()));
    g.press(Game.SOFT_LEFT, 5);
    assertEquals(Arrays.asList("<Sailors>", "", "Жизнь: 10", "Урон: 2", "Уровень: 0", "Атака: 1 (+1)", "Защита: 1 (+1)"), g.rows());
    back(4);
    // dismiss 3 of 10 sailors: SR12 → msg 23
    g.press(Game.FIRE, 35);
    assertEquals(Arrays.asList("Уволить", "<Sailors>", "Количество"), g.rows());
    g.right();
    g.right();
    g.fire();
    reply(38);
    assertEquals(Arrays.asList(g.str(81)), g.rows());
    back(4);
    assertEquals(Arrays.asList("<Sailors> 7 шт. ", "<Musketeers> 4 шт. "), g.rows());
    // more than you have (RIGHT stops at 7; as from a stale list): the stand-in refuses (msg 21)
    g.press(Game.FIRE, 35);
    Game.set(slot(1), "value", 8);
    g.fire();
    reply(37);
    assertEquals(Arrays.asList(g.str(82)), g.rows());
    back(4);
    assertEquals("<Sailors> 7 шт. ", g.rows().get(0));
  }

  /** J15 backpack and J16 equipment: equipping and taking off move items between them. */
  @Test public void j15BackpackAndJ16EquipmentEquipTakeOffAndDetails() throws Exception {
    register();
    open(5, 6);
    assertEquals(Arrays.asList("<Rum> 3 шт. ", "<Tobacco> 2 шт. ", "<Tricorn> 1 шт. ", "<Cutlass> 1 шт. "), g.rows());
    g.press(Game.SOFT_LEFT, 7);
    assertEquals(Arrays.asList("<Rum>", "A barrel of rum"), g.rows());
    back(6);
    back(2);
    g.pick(6);
    g.press(Game.FIRE, 8);
    List<String> slots = g.rows();
    assertEquals(Arrays.asList(g.str(54), "<" + g.str(60) + ">", g.str(58), "<Leather coat>"), Arrays.asList(slots.get(0), slots.get(1), slots.get(12), slots.get(13)));
    assertEquals(g.str(59), slots.get(15));
    // worn item's details
    g.pick(5);
    g.press(Game.SOFT_LEFT, 13);
    assertEquals(Arrays.asList("<Leather coat> ", "Coat, defence +2"), g.rows());
    back(8);
    // slot 5 (body): take it off (SR7 → msg 14); nothing else fits the slot
    g.pick(5);
    g.press(Game.FIRE, 9);
    assertEquals(Arrays.asList("<Снять>", g.str(61)), g.rows());
    g.fire();
    reply(15);
    assertEquals(Arrays.asList(g.str(65)), g.rows());
    back(8);
    assertEquals("<" + g.str(60) + ">", g.rows().get(13));
    // slot 1 (head): only the tricorn fits; the client believes it holds two (a stale count)
    Game.set(Game.call(Game.field(hero(), "backpack"), "getById", 11), "quantity", 2);
    g.pick(1);
    g.press(Game.FIRE, 9);
    assertEquals(Arrays.asList("Tricorn"), g.rows());
    g.fire();
    reply(11);
    assertEquals(Arrays.asList(g.str(64)), g.rows());
    back(8);
    assertEquals("<Tricorn>", g.rows().get(1));
    // the second tricorn is not in the stand-in's backpack: msg 13
    g.press(Game.FIRE, 9);
    assertEquals(Arrays.asList("<Снять>", "Tricorn"), g.rows());
    g.pick(11);
    g.fire();
    reply(12);
    assertEquals(Arrays.asList(g.str(63)), g.rows());
    back(8);
    back(2);
    g.pick(5);
    g.press(Game.FIRE, 6);
    assertEquals(Arrays.asList("<Rum> 3 шт. ", "<Tobacco> 2 шт. ", "<Tricorn> 1 шт. ", "<Leather coat> 1 шт. ", "<Cutlass> 1 шт. "), g.rows());
  }

  /** The quest is taken by the account's earlier session (a plain socket next to Eastport). */
  @Test public void j17MyQuestsListAndDetailsThenEmptyTextWhenDone() throws Exception {
    try (Peer o = new Peer(g.port).register("DAD", "ADG", 1)) {
      o.send(5, 44, 24);
      o.send(29, 105, 1);
      o.waitFor(58, 1, "Lost letter");
    }
    Thread.sleep(500);
    g.toMainMenu();
    g.logIn("DAD", "ADG");
    g.waitFor("the world", 30000, () -> g.inWorld() && g.state() == 1);
    open(7, 68);
    assertEquals(Arrays.asList("<Lost letter>"), g.rows());
    g.press(Game.SOFT_LEFT, 69);
    assertEquals(Arrays.asList("A merchant lost a letter on the road. Walk the island and come back..."), g.rows());
    back(68);
    back(2);
    back(1);
    // away from Eastport and back: msg 60 completes it, its rewards pop up
    g.left();
    g.left();
    g.right();
    g.right();
    g.waitFor("reward popups", 15000, () -> notices().containsAll(Arrays.asList("Lost letter: done", g.str(129) + 100, g.str(128) + 50)));
    open(7, 68);
    assertEquals(Arrays.asList(g.str(126)), g.rows());
  }

  @Test public void j18ChatSendsToEveryoneAndLeavesMultiTapOff() throws Exception {
    register();
    try (Peer o = new Peer(g.port).register("Rival", "ADG", 2)) {
      open(8, 71);
      assertEquals(Arrays.asList("<C", "Послать", "Закрыть"), Arrays.asList(g.softKeys()));
      // mistake: sending an empty line sends nothing
      g.fire();
      g.type("MAP");   // one press each: a slow machine cannot turn them into others
      assertEquals("MAP", Game.call(g.panel(), "getText"));
      g.fire();
      g.waitFor("own line back", 8000, () -> g.rows().equals(Arrays.asList("ADGJMP: MAP")));
      o.waitFor(61, "ADGJMP: MAP");
      o.say("YO");
      g.waitFor("other's line", 8000, () -> g.rows().equals(Arrays.asList("ADGJMP: MAP", "Rival: YO")));
      assertEquals(0, o.count(61, "ADGJMP: "));
      // a line that ends in a space, its last word too wide for the row it would end: a row of its own
      o.say("YO WWWWWWWWWWWWWWWWWWWWWWWWWW ");
      g.waitFor("third line", 8000, () -> g.rows().size() == 3);
      assertEquals(Arrays.asList("Rival: YO", "WWWWWWWWWWWWWWWWWWWWWWWWWW"), Arrays.asList((String[]) Game.field(slot(4), "lines")));
    }
    back(1);
    assertNull(Game.field(g.screen(), "typedText"));
    assertFalse((Boolean) Game.field(g.screen(), "textInputOn"));
    assertEquals("", Game.field(g.cls("unnamed.GameScreen"), "debugText"));
    g.press(Game.num(2));
    assertNull(Game.field(g.screen(), "typedText"));
  }

  /** 25 players enter at once: 25 notices into a queue of 20, shown one after another. */
  @Test public void j19NoticesQueueOfTwentyShownOneAfterAnother() throws Exception {
    register();
    // a msg 51 that ends in a space, its last word too wide for the line it would end: a line of its own
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(51);
    out.writeUTF("Gold WWWWWWWWWW ");
    Object notice = Game.call(g.cls("unnamed.Message"), "read", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    Game.call(Game.field(Game.field(g.thread(), "connection"), "reader"), "enqueue", notice);
    Object[] popup = {null};
    g.waitFor("popup of that notice", 15000, () -> (popup[0] = Game.field(g.screen(), "popup")) != null && "Gold WWWWWWWWWW ".equals(Game.field(popup[0], "text")));
    assertEquals(Arrays.asList("Gold", "WWWWWWWWWW"), Arrays.asList((String[]) Game.field(popup[0], "lines")));
    List<Peer> others = new ArrayList<>();
    try {
      for (int i = 1; i <= 25; i++) others.add(new Peer(g.port).register(String.format("P%02d", i), "ADG", 1));
      g.waitFor("last notice queued", 15000, () -> notices().contains("P25 has entered the world"));
      @SuppressWarnings("unchecked")
      List<String> queue = new ArrayList<>((Vector<String>) Game.field(g.screen(), "messageQueue"));
      // the oldest were dropped (at most one shown meanwhile)
      assertTrue("" + queue, queue.size() == 20 || queue.size() == 19);
      assertTrue("" + queue, queue.get(0).equals("P06 has entered the world") || queue.get(0).equals("P07 has entered the world"));
      assertEquals("P25 has entered the world", queue.get(queue.size() - 1));
      for (final String next : queue.subList(0, 2))
        g.waitFor("popup " + next, 8000, () -> Game.field(g.screen(), "popup") != null && next.equals(notices().get(0)));
    } finally {
      for (Peer o : others) o.close();
    }
  }
}
