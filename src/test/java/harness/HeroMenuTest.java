package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J11-J20: the world's main menu (right soft key on the map, CityScreen menu 2) against the
 * stand-in. A second player, where needed, is a plain socket speaking the wire protocol (Other).
 */
public class HeroMenuTest {
  private Game g;
  private int port;

  @Before public void boot() throws Exception {
    port = Game.freePort();
    Process p = Game.startServer(port);
    g = Game.boot(port);
    g.server = p;
  }

  @After public void close() { if (g != null) g.close(); }

  // ---- the world screen (CityScreen: activePanel, byte state = menu id)
  private int menu() { return ((Number) Game.field(g.screen(), "state")).intValue(); }
  private Object panel() { return Game.field(g.screen(), "activePanel"); }
  private List<String> rows() { return Game.rows(panel()); }
  private Object hero() { return Game.field(Game.field(g.screen(), "mapView"), "sprite"); }
  private Object slot(int id) throws Exception { return Game.call(panel(), "findSlot", id); }
  private void waitMenu(int id) throws Exception { waitMenu(id, 15000); }
  /** A reply menu must come sooner than the 10 s fallback that opens the same menu. */
  private void reply(int id) throws Exception { waitMenu(id, 8000); }
  /** Then a pause: a panel takes no event within 200 ms of the last one (ActionPanel.onKey). */
  private void waitMenu(final int id, long ms) throws Exception {
    g.waitFor("menu " + id, ms, () -> menu() == id);
    Thread.sleep(250);
  }
  private void login(String what, final int state) throws Exception {
    g.waitFor(what, 10000, () -> g.state() == state);
    Thread.sleep(250);
  }
  private void back(int id) throws Exception { g.softRight(); waitMenu(id); }

  /** Moves the selection of the current menu to row `id` with UP/DOWN. */
  private void pick(int id) throws Exception {
    for (int i = 0; i < 12 && (Integer) Game.field(panel(), "selected") != id; i++)
      if ((Integer) Game.field(panel(), "selected") < id) g.down(); else g.up();
    assertEquals(id, Game.field(panel(), "selected"));
  }

  /** Map → right soft key (main menu) → FIRE on row (1 where am I, 2 hero, ... 8 chat). */
  private void open(int row, int id) throws Exception {
    g.softRight();
    waitMenu(2);
    pick(row);
    g.fire();
    waitMenu(id);
  }

  /** Splash, then Register (England) or Play, name and password by multi-tap; waits for the map. */
  private void enterWorld(boolean register, String name, String pass) throws Exception {
    for (int state : new int[] {9, 10, 12, 1}) {
      login("splash state " + state, state);
      g.fire();
    }
    login("login main menu", 2);
    if (register) {
      g.down();
      g.fire();
      login("nations", 5);
    }
    g.fire();
    login("name and password form", register ? 4 : 3);
    g.type(name);
    g.down();
    g.type(pass);
    g.fire();
    g.waitFor("the world", 30000, () -> g.screen().getClass().getSimpleName().equals("CityScreen")
        && Game.field(g.screen(), "mapView") != null && menu() == 1);
  }

  private void register() throws Exception { enterWorld(true, "ADGJMP", "ADG"); }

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
    assertEquals(Arrays.asList("<Heartland>", g.str(109), "13о30'", g.str(112), "59о28'", g.str(113)), rows());
    back(2);
    back(1);
    for (final int y : new int[] {31, 32}) {
      g.down();
      g.waitFor("hero on (28, " + y + ")", 10000, () -> (Integer) Game.field(Game.field(hero(), "tile"), "y") == y);
    }
    open(1, 58);
    assertEquals(Arrays.asList("<South Bay>", "13о32'", "59о28'"), Arrays.asList(rows().get(0), rows().get(2), rows().get(4)));
  }

  /** J12 hero panel; J20 msg 52 / 53 from the stand-in after a won player fight change it. */
  @Test public void j12HeroShowsNameNationGoldLevelExperienceAndJ20UpdatesThem() throws Exception {
    register();
    open(2, 3);
    assertEquals(Arrays.asList("Имя: ADGJMP", "Братство: Англия", "Деньги: 1000", "Уровень: 5", "Опыт: 0"), rows());
    back(2);
    back(1);
    // a Dutch player with no troops left attacks and loses at once: 100 experience, level 6
    int heroId = (Integer) Game.call(hero(), "getId");
    try (Other o = new Other(port, "Rival", 2)) {
      o.send(12, 1, 10);
      o.send(12, 2, 4);
      o.send(17, heroId, 0, 28, 30);
      g.waitFor("popup Level 6!", 15000, () -> notices().contains("Level 6!"));
    }
    g.waitFor("fight over", 10000, () -> menu() == 1 && Game.field(g.screen(), "buildingPanel") == null);
    open(2, 3);
    assertEquals(Arrays.asList("Уровень: 6", "Опыт: 100"), rows().subList(3, 5));
    back(2);
    pick(3);
    g.fire();
    waitMenu(59);
    // one more level, one more free point (3 at level 5)
    assertEquals("У вас есть 4 нераспределенных единиц", rows().get(0));
  }

  @Test public void j13CharacteristicsRaiseFreePointsThenShowEquipmentBonus() throws Exception {
    register();
    open(3, 59);
    assertEquals(Arrays.asList("У вас есть 3 нераспределенных единиц", "Атака: 1", "Защита: 1", "Навигация: 0", "Артиллерия: 0"), rows());
    // mistake: Raise with an amount of 0; the stand-in refuses (msg 56)
    g.down();
    assertEquals("Увеличить", g.softKeys()[1]);
    g.fire();
    reply(61);
    assertEquals(Arrays.asList(g.str(118)), rows());
    back(59);
    // four RIGHTs stop at the 3 free points; SR25 → msg 55
    pick(2);
    for (int i = 0; i < 4; i++) g.right();
    assertEquals(3, Game.field(slot(2), "value"));
    g.fire();
    reply(62);
    assertEquals(Arrays.asList(g.str(119)), rows());
    back(59);
    // no free points left: plain rows with the worn coat's defence bonus
    assertEquals(Arrays.asList("Атака: 4(+0)", "Защита: 1(+2)", "Навигация: 0(+0)", "Артиллерия: 0(+0)", "", g.str(120)), rows());
  }

  @Test public void j14WarriorsListDetailsAndDismiss() throws Exception {
    register();
    open(4, 4);
    assertEquals(Arrays.asList("<Sailors> 10 шт. ", "<Musketeers> 4 шт. "), rows());
    assertEquals(Arrays.asList("Инфо", "Уволить", "Закрыть"), Arrays.asList(g.softKeys()));
    g.softLeft();
    waitMenu(5);
    assertEquals(Arrays.asList("<Sailors>", "", "Жизнь: 10", "Урон: 2", "Уровень: 0", "Атака: 1 (+1)", "Защита: 1 (+1)"), rows());
    back(4);
    // dismiss 3 of 10 sailors: SR12 → msg 23
    g.fire();
    waitMenu(35);
    assertEquals(Arrays.asList("Уволить", "<Sailors>", "Количество"), rows());
    g.right();
    g.right();
    g.fire();
    reply(38);
    assertEquals(Arrays.asList(g.str(81)), rows());
    back(4);
    assertEquals(Arrays.asList("<Sailors> 7 шт. ", "<Musketeers> 4 шт. "), rows());
    // more than you have (RIGHT stops at 7; as from a stale list): the stand-in refuses (msg 21)
    g.fire();
    waitMenu(35);
    Game.set(slot(1), "value", 8);
    g.fire();
    reply(37);
    assertEquals(Arrays.asList(g.str(82)), rows());
    back(4);
    assertEquals("<Sailors> 7 шт. ", rows().get(0));
  }

  /** J15 backpack and J16 equipment: equipping and taking off move items between them. */
  @Test public void j15BackpackAndJ16EquipmentEquipTakeOffAndDetails() throws Exception {
    register();
    open(5, 6);
    assertEquals(Arrays.asList("<Rum> 3 шт. ", "<Tobacco> 2 шт. ", "<Tricorn> 1 шт. ", "<Cutlass> 1 шт. "), rows());
    g.softLeft();
    waitMenu(7);
    assertEquals(Arrays.asList("<Rum>", "A barrel of rum"), rows());
    back(6);
    back(2);
    pick(6);
    g.fire();
    waitMenu(8);
    List<String> slots = rows();
    assertEquals(Arrays.asList(g.str(54), "<" + g.str(60) + ">", g.str(55), "<Leather coat>"), Arrays.asList(slots.get(0), slots.get(1), slots.get(3), slots.get(4)));
    assertEquals(g.str(59), slots.get(15));
    // worn item's details
    pick(2);
    g.softLeft();
    waitMenu(13);
    assertEquals(Arrays.asList("<Leather coat> ", "Coat, defence +2"), rows());
    back(8);
    // slot 2: take it off (SR7 → msg 14); nothing else fits the slot
    pick(2);
    g.fire();
    waitMenu(9);
    assertEquals(Arrays.asList("<Снять>", g.str(61)), rows());
    g.fire();
    reply(15);
    assertEquals(Arrays.asList(g.str(65)), rows());
    back(8);
    assertEquals("<" + g.str(60) + ">", rows().get(4));
    // slot 1 (head): only the tricorn fits; the client believes it holds two (a stale count)
    Game.set(Game.call(Game.field(hero(), "equipment"), "getById", 11), "points", 2);
    pick(1);
    g.fire();
    waitMenu(9);
    assertEquals(Arrays.asList("Tricorn"), rows());
    g.fire();
    reply(11);
    assertEquals(Arrays.asList(g.str(64)), rows());
    back(8);
    assertEquals("<Tricorn>", rows().get(1));
    // the second tricorn is not in the stand-in's backpack: msg 13
    g.fire();
    waitMenu(9);
    assertEquals(Arrays.asList("<Снять>", "Tricorn"), rows());
    pick(11);
    g.fire();
    reply(12);
    assertEquals(Arrays.asList(g.str(63)), rows());
    back(8);
    back(2);
    pick(5);
    g.fire();
    waitMenu(6);
    assertEquals(Arrays.asList("<Rum> 3 шт. ", "<Tobacco> 2 шт. ", "<Tricorn> 1 шт. ", "<Leather coat> 1 шт. ", "<Cutlass> 1 шт. "), rows());
  }

  /** The quest is taken by the account's earlier session (a plain socket next to Eastport). */
  @Test public void j17MyQuestsListAndDetailsThenEmptyTextWhenDone() throws Exception {
    try (Other o = new Other(port, "DAD", 1)) {
      o.send(5, 44, 24);
      o.send(29, 105, 1);
      o.waitFor(58, 4, "Lost letter");
    }
    Thread.sleep(500);
    enterWorld(false, "DAD", "ADG");
    open(7, 68);
    assertEquals(Arrays.asList("<Lost letter>"), rows());
    g.softLeft();
    waitMenu(69);
    assertEquals(Arrays.asList("A merchant lost a letter on the road. Walk the island and come back..."), rows());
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
    assertEquals(Arrays.asList(g.str(126)), rows());
  }

  @Test public void j18ChatSendsToEveryoneAndLeavesMultiTapOff() throws Exception {
    register();
    try (Other o = new Other(port, "Rival", 2)) {
      open(8, 71);
      assertEquals(Arrays.asList("<C", "Послать", "Закрыть"), Arrays.asList(g.softKeys()));
      // mistake: sending an empty line sends nothing
      g.fire();
      g.type("MAP");   // one press each: a slow machine cannot turn them into others
      assertEquals("MAP", Game.call(panel(), "getText"));
      g.fire();
      g.waitFor("own line back", 8000, () -> rows().equals(Arrays.asList("ADGJMP: MAP")));
      o.waitFor(61, 0, "ADGJMP: MAP");
      o.say("YO");
      g.waitFor("other's line", 8000, () -> rows().equals(Arrays.asList("ADGJMP: MAP", "Rival: YO")));
      assertEquals(0, o.count(61, 0, "ADGJMP: "));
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
    List<Other> others = new ArrayList<>();
    try {
      for (int i = 1; i <= 25; i++) others.add(new Other(port, String.format("P%02d", i), 1));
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
      for (Other o : others) o.close();
    }
  }

  /** A second player on a plain socket (registered when built); keeps every byte it is sent. */
  static final class Other implements AutoCloseable {
    final Socket s;
    final DataOutputStream out;
    final ByteArrayOutputStream got = new ByteArrayOutputStream();

    Other(int port, String name, int nation) throws Exception {
      s = new Socket("127.0.0.1", port);
      out = new DataOutputStream(s.getOutputStream());
      Thread t = new Thread(() -> {
        try {
          InputStream in = s.getInputStream();
          byte[] b = new byte[4096];
          for (int n; (n = in.read(b)) > 0; ) synchronized (got) { got.write(b, 0, n); }
        } catch (IOException e) { /* closed */ }
      });
      t.setDaemon(true);
      t.start();
      out.writeByte(2);
      out.writeUTF(name);
      out.writeUTF("ADG");
      out.writeByte(nation);
      out.flush();
      waitFor(4, -1, null);   // in the world
    }

    void send(int kind, int... fields) throws IOException {
      out.writeByte(kind);
      for (int f : fields) out.writeInt(f);
      out.flush();
    }

    void say(String text) throws IOException {
      out.writeByte(30);
      out.writeUTF(text);
      out.flush();
    }

    /**
     * How often message `type` came with the UTF string `text` `skip` bytes after its type byte;
     * skip -1: whether the first message is of that type.
     */
    int count(int type, int skip, String text) {
      byte[] b;
      synchronized (got) { b = got.toByteArray(); }
      if (skip < 0) return b.length > 0 && b[0] == type ? 1 : 0;
      byte[] t = text.getBytes(StandardCharsets.UTF_8);
      int n = 0;
      for (int i = 0, j; (j = i + 1 + skip) + 2 + t.length <= b.length; i++)
        if (b[i] == type && ((b[j] & 255) << 8 | b[j + 1] & 255) == t.length
            && Arrays.equals(Arrays.copyOfRange(b, j + 2, j + 2 + t.length), t)) n++;
      return n;
    }

    void waitFor(int type, int skip, String text) throws Exception {
      Game.waitFor("message " + type + " " + text + " to the other player", 10000, () -> count(type, skip, text) > 0);
    }

    public void close() throws IOException { s.close(); }
  }
}
