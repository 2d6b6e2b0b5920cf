/*
 * GameServer: a plain STAND-IN for the game server, which this project cannot have.
 * It is not the real server. Every town, NPC, item, price and quest in it is invented
 * placeholder data; the world layout (map ids, tiles) follows the map data in src/main/resources (MAPS.txt).
 * It speaks the client's wire protocol byte for byte as the client's code defines it:
 * server -> client as unnamed.Message.read, client -> server as unnamed.SaveRecord.write.
 * Listens on the loopback address only; the port is the first argument (default 5001).
 * One thread per connection; all state is kept in memory (lost on exit); every answer is
 * computed from what the client sent and what the server holds.
 * Run: java stubs/GameServer.java [port]
 */
import java.io.*;
import java.net.*;
import java.util.*;

public class GameServer {
    static final Object LOCK = new Object();              // one lock over all game state
    static final int WORLD = 1, LAND_MAP = 8, SEA_MAP = 9; // map ids (src/main/resources/MAPS.txt)
    static final int START_X = 28, START_Y = 30;          // a new hero's tile, and where one who lost or fled is put
    static final Map<String, Hero> accounts = new HashMap<>();
    static final List<Session> online = new ArrayList<>(); // sessions whose hero is in the world
    static final Timer timer = new Timer(true);
    static int nextHeroId = 1001; // apart from town (101..), NPC (201..) and troop ids

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5001;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { // stopped (Ctrl-C, a kill): msg 3 tells each player, then the link closes
            synchronized (LOCK) {
                for (Session s : online) { s.send(new Out(3).bytes()); try { s.socket.close(); } catch (IOException e) { } }
            }
        }));
        System.out.println("GameServer stand-in on " + server.getInetAddress().getHostAddress() + ":" + port);
        while (true) {
            Socket socket = server.accept();
            try { new Session(socket).start(); } catch (IOException e) { socket.close(); }
        }
    }

    // ---- catalogue (placeholder data) ----
    static final class Item { // kind 0 = trade goods, 1..6 = equipment slot: head, neck, left hand, right hand, body, legs (3 and 4 fit each other)
        final int id, kind, price, atk, def, nav, art; final String name, desc;
        Item(int id, String name, String desc, int kind, int price, int atk, int def, int nav, int art) {
            this.id = id; this.name = name; this.desc = desc; this.kind = kind; this.price = price;
            this.atk = atk; this.def = def; this.nav = nav; this.art = art;
        }
    }
    static final class Troop { // a kind of soldier; as Unit2 its id is the troop id
        final int id, price, hp, dmg, cooldown, atk, def, range; final String name;
        Troop(int id, String name, int price, int hp, int dmg, int cooldown, int atk, int def, int range) {
            this.id = id; this.name = name; this.price = price; this.hp = hp; this.dmg = dmg;
            this.cooldown = cooldown; this.atk = atk; this.def = def; this.range = range;
        }
        int sheet() { return 340 + id; }
    }
    static final class ShipType { // Player key; in a sea battle a Unit2 with id 100 + key
        final int key, price, speed, hull, crew, dmg, reload, atk, def, nav, art, range; final String title;
        ShipType(int key, String title, int price, int speed, int hull, int crew, int dmg, int reload,
                 int atk, int def, int nav, int art, int range) {
            this.key = key; this.title = title; this.price = price; this.speed = speed; this.hull = hull;
            this.crew = crew; this.dmg = dmg; this.reload = reload; this.atk = atk; this.def = def;
            this.nav = nav; this.art = art; this.range = range;
        }
        int sheet() { return 330 + key; }
    }
    static final class Quest {
        final int id, minLevel, gold, exp; final int[] items; final String name, desc; // items: id, amount, ...
        Quest(int id, String name, String desc, int minLevel, int gold, int exp, int... items) {
            this.id = id; this.name = name; this.desc = desc; this.minLevel = minLevel;
            this.gold = gold; this.exp = exp; this.items = items;
        }
    }
    static final class Town {
        final int id, stage, x, y; final String name; final int[] offers; // offers: items, troops, ships or quests by stage
        Town(int id, String name, int stage, int x, int y, int... offers) {
            this.id = id; this.name = name; this.stage = stage; this.x = x; this.y = y; this.offers = offers;
        }
        boolean offers(int stage, int id) {
            if (this.stage != stage) return false;
            for (int o : offers) if (o == id) return true;
            return false;
        }
    }
    static final class Npc {
        final int id, x, y, range, kind, level, atk, def, ship; final int[] crew; final String name; // crew: troop, count, ...
        boolean alive = true, busy;
        Npc(int id, String name, int x, int y, int range, int kind, int level, int atk, int def, int ship, int... crew) {
            this.id = id; this.name = name; this.x = x; this.y = y; this.range = range; this.kind = kind;
            this.level = level; this.atk = atk; this.def = def; this.ship = ship; this.crew = crew;
        }
    }

    static final Map<Integer, Item> ITEMS = new LinkedHashMap<>();
    static final Map<Integer, Troop> TROOPS = new LinkedHashMap<>();
    static final Map<Integer, ShipType> SHIPS = new LinkedHashMap<>();
    static final Map<Integer, Quest> QUESTS = new LinkedHashMap<>();
    static final Map<Integer, Town> TOWNS = new LinkedHashMap<>();
    static final Map<Integer, Npc> NPCS = new LinkedHashMap<>();
    static {
        for (Item i : new Item[] {
                new Item(1, "Rum", "A barrel of rum", 0, 10, 0, 0, 0, 0),
                new Item(2, "Sugar", "A sack of sugar", 0, 8, 0, 0, 0, 0),
                new Item(3, "Tobacco", "A bale of tobacco", 0, 15, 0, 0, 0, 0),
                new Item(4, "Spices", "A chest of spices", 0, 30, 0, 0, 0, 0),
                new Item(11, "Tricorn", "Hat, defence +1", 1, 40, 0, 1, 0, 0),
                new Item(12, "Leather coat", "Coat, defence +2", 5, 80, 0, 2, 0, 0),
                new Item(13, "Cutlass", "Blade, attack +2", 3, 60, 2, 0, 0, 0),
                new Item(14, "Pistol", "Pistol, attack +1, artillery +1", 4, 90, 1, 0, 0, 1),
                new Item(15, "Boots", "Boots, navigation +1", 6, 50, 0, 0, 1, 0),
                new Item(16, "Spyglass", "Spyglass, navigation +2, artillery +1", 2, 70, 0, 0, 2, 1),
                new Item(17, "Sabre", "Blade, attack +3, defence +1", 3, 120, 3, 1, 0, 0) })
            ITEMS.put(i.id, i);
        for (Troop t : new Troop[] {
                new Troop(1, "Sailors", 20, 10, 2, 1000, 1, 1, 1),
                new Troop(2, "Musketeers", 40, 8, 4, 1500, 2, 0, 3),
                new Troop(3, "Boarders", 35, 14, 3, 1000, 2, 2, 1),
                new Troop(4, "Pirates", 25, 10, 3, 1200, 1, 1, 1),
                new Troop(5, "Buccaneers", 45, 12, 4, 1500, 2, 1, 2) })
            TROOPS.put(t.id, t);
        for (ShipType s : new ShipType[] {
                new ShipType(1, "Sloop", 500, 3, 60, 20, 8, 2000, 1, 1, 2, 1, 4),
                new ShipType(2, "Brig", 1200, 2, 120, 40, 12, 2500, 2, 2, 1, 2, 5),
                new ShipType(3, "Frigate", 3000, 2, 200, 80, 18, 3000, 3, 3, 1, 3, 6) })
            SHIPS.put(s.key, s);
        for (Quest q : new Quest[] {
                new Quest(1, "Lost letter", "A merchant lost a letter on the road. Walk the island and come back", 1, 100, 50, 1, 2),
                new Quest(2, "Smugglers", "Smugglers hide along the coast. Scout them and report back", 5, 250, 120, 16, 1),
                new Quest(3, "The sunken bell", "A bell lies in the shallows. Find it and bring news", 8, 600, 300, 17, 1) })
            QUESTS.put(q.id, q);
        for (Town t : new Town[] {
                new Town(101, "Port Royal", 1, 28, 15, 1, 2, 3, 4, 11, 12, 13, 14, 15, 16, 17),
                new Town(102, "Westhaven", 2, 11, 27, 1, 2, 3),
                new Town(104, "Bay Shipyard", 4, 35, 41, 1, 2, 3),
                new Town(105, "Eastport", 5, 45, 24, 1, 2, 3) })
            TOWNS.put(t.id, t);
        for (Npc n : new Npc[] {
                new Npc(201, "Bandits", 21, 35, 3, 1, 3, 1, 0, 0, 4, 6),
                new Npc(202, "Deserters", 38, 22, 3, 1, 5, 2, 1, 0, 4, 5, 2, 3),
                new Npc(203, "Marooned pirates", 54, 22, 2, 1, 8, 3, 2, 0, 4, 8, 5, 4),
                new Npc(204, "Privateer", 33, 49, 4, 2, 6, 2, 1, 1, 4, 6),
                new Npc(205, "Pirate frigate", 8, 8, 4, 2, 10, 3, 2, 3, 4, 10, 5, 6) })
            NPCS.put(n.id, n);
    }

    // ---- state ----
    static final class Hero {
        int id, nation, gold, exp, x, y, atk, def, nav, art, mounted; String name, pass;
        final Map<Integer, Integer> troops = new LinkedHashMap<>();  // troop id -> count
        final Map<Integer, Integer> pack = new LinkedHashMap<>();    // item id -> amount (backpack)
        final Map<Integer, Integer> worn = new TreeMap<>();          // slot -> item id
        final Map<Integer, int[]> ships = new LinkedHashMap<>();     // ship key -> {count, x, y}
        final Map<Integer, Integer> quests = new LinkedHashMap<>();  // quest id -> town id
        final Set<Integer> questsArmed = new HashSet<>();            // has been away from the town since
        Session session; Fight fight;
        int level() { return 5 + exp / 100; }
        int free() { return level() - atk - def - nav - art; }
        int sheet() { return 300 + nation; }
        int bonus(int which) {
            int sum = 0;
            for (int id : worn.values()) { Item i = ITEMS.get(id); sum += which == 0 ? i.atk : which == 1 ? i.def : which == 2 ? i.nav : i.art; }
            return sum;
        }
    }
    static final class Fight { // a: the hero; b: the other hero (player fight) or null; npc: the NPC fought
        final Hero a, b; final Npc npc; final int x, y; boolean sea;
        final Map<Integer, Integer> hpA = new LinkedHashMap<>(), hpB = new LinkedHashMap<>(); // troop id -> hit points left
        Fight(Hero a, Hero b, Npc npc, int x, int y, boolean sea) {
            this.a = a; this.b = b; this.npc = npc; this.x = x; this.y = y; this.sea = sea;
            fillHp(hpA, a); if (b != null) fillHp(hpB, b);
        }
        static void fillHp(Map<Integer, Integer> hp, Hero h) {
            for (Map.Entry<Integer, Integer> e : h.troops.entrySet()) hp.put(e.getKey(), e.getValue() * TROOPS.get(e.getKey()).hp);
        }
        Map<Integer, Integer> hpOf(Hero h) { return h == a ? hpA : hpB; }
        Hero other(Hero h) { return h == a ? b : a; }
    }

    // ---- message building (big-endian, writeUTF strings, as DataInputStream reads them) ----
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);
        Out(int type) { b(type); }
        Out b(int v) { try { d.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Out i(int... vs) { try { for (int v : vs) d.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Out s(String v) { try { d.writeUTF(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        byte[] bytes() { return buf.toByteArray(); }
    }
    // Record: level, name, description, price, kind, quantity, StageData (bonuses in attack/defence/navigation/artillery)
    static void record(Out o, Item it, int points, int kind) {
        o.i(it.id).s(it.name).s(it.desc).i(it.price, kind, points);
        o.i(it.id, 0, 0, 0, 0, it.atk, it.def, it.nav, it.art, 0, 1);
    }
    // Unit2: header, id, name, cost, count, mode, StageData (life = HP each, damage, cooldown, attack, defence, range)
    static void troop(Out o, Troop t, int count, int x, int y) {
        o.i(t.id, WORLD, x, y, t.sheet(), 2).i(t.id).s(t.name).i(t.price, count, 1);
        o.i(t.id, t.hp, 0, t.dmg, t.cooldown, t.atk, t.def, 0, 0, t.range, 1);
    }
    static void shipUnit(Out o, ShipType s, int count, int x, int y) {
        o.i(100 + s.key, WORLD, x, y, s.sheet(), 1).i(100 + s.key).s(s.title).i(s.price, count, 2);
        shipStage(o, s);
    }
    static void shipStage(Out o, ShipType s) { o.i(s.key, s.hull, s.crew, s.dmg, s.reload, s.atk, s.def, s.nav, s.art, s.range, 1); }
    // Player (a ship): header (id = key, never the owner's: the client takes every move of an actor with its
    // hero's id, a ship's attach too, for its hero's; aboard, the hero reports the moves), key, title, price, count, StageData
    static void ship(Out o, int owner, ShipType s, int count, int x, int y) {
        o.i(s.key, WORLD, x, y, s.sheet(), s.speed).i(s.key).s(s.title).i(s.price, count);
        shipStage(o, s);
    }
    static void quest(Out o, Quest q) { o.i(q.id).s(q.name).s(q.desc).i(q.minLevel); }
    static void heroStage(Out o, Hero h) { o.i(0, 0, h.level(), 0, 0, h.atk, h.def, h.nav, h.art, 0, 1); }
    static void troopList(Out o, Map<Integer, Integer> troops, int x, int y) {
        o.i(0, troops.size());
        for (Map.Entry<Integer, Integer> e : troops.entrySet()) troop(o, TROOPS.get(e.getKey()), e.getValue(), x, y);
    }
    static void shipList(Out o, Hero h) {
        o.i(0, h.ships.size());
        for (Map.Entry<Integer, int[]> e : h.ships.entrySet()) { int[] s = e.getValue(); ship(o, h.id, SHIPS.get(e.getKey()), s[0], s[1], s[2]); }
    }
    static byte[] pathFinder(Hero h) { // msg 4
        Out o = new Out(4);
        o.i(h.id, WORLD, h.x, h.y, h.sheet(), 2).i(h.id).s(h.name).i(h.nation, h.gold, h.exp, h.mounted);
        heroStage(o, h);
        troopList(o, h.troops, h.x, h.y);
        o.i(0, h.pack.size());
        for (Map.Entry<Integer, Integer> e : h.pack.entrySet()) { Item it = ITEMS.get(e.getKey()); record(o, it, e.getValue(), it.kind); }
        o.i(0, h.worn.size()); // StatsTable keys records by kind: write the slot as the kind
        for (Map.Entry<Integer, Integer> e : h.worn.entrySet()) record(o, ITEMS.get(e.getValue()), 1, e.getKey());
        shipList(o, h);
        o.i(0, h.quests.size());
        for (int q : h.quests.keySet()) quest(o, QUESTS.get(q));
        return o.bytes();
    }
    static byte[] fleet(Hero h) { // msg 5
        Out o = new Out(5);
        o.i(h.id, WORLD, h.x, h.y, h.sheet(), 2).i(h.id).s(h.name).i(h.nation, h.gold, h.exp, h.mounted);
        o.i(h.bonus(0), h.bonus(1), h.bonus(2), h.bonus(3));
        heroStage(o, h);
        shipList(o, h);
        return o.bytes();
    }
    static byte[] stats(Hero h) { // msg 57: another player's stats
        Out o = new Out(57).i(h.id, h.gold, h.exp, h.bonus(0), h.bonus(1), h.bonus(2), h.bonus(3));
        heroStage(o, h);
        return o.bytes();
    }
    static byte[] town(Town t) { // msg 8: Level
        Out o = new Out(8);
        o.i(t.id, WORLD, t.x, t.y, 310 + t.stage, 0).i(t.id).s(t.name).i(t.stage);
        int[] none = {};
        int[] items = t.stage == 1 ? t.offers : none, troops = t.stage == 2 ? t.offers : none;
        int[] ships = t.stage == 4 ? t.offers : none, quests = t.stage == 5 ? t.offers : none;
        o.i(0, items.length);
        for (int id : items) record(o, ITEMS.get(id), 1, ITEMS.get(id).kind);
        o.i(0, troops.length);
        for (int id : troops) troop(o, TROOPS.get(id), 1, t.x, t.y);
        o.i(0, ships.length);
        for (int id : ships) ship(o, t.id, SHIPS.get(id), 1, t.x, t.y);
        o.i(0, quests.length);
        for (int id : quests) quest(o, QUESTS.get(id));
        return o.bytes();
    }
    static byte[] npc(Npc n) { // msg 10: WanderingActor
        Out o = new Out(10);
        o.i(n.id, WORLD, n.x, n.y, n.kind == 2 ? 322 : 321, 1).i(n.id).s(n.name).i(n.range, n.level, n.kind);
        o.i(0, 0, n.level, 0, 0, n.atk, n.def, 0, 0, 0, 1);
        o.i(0, 0); // no goods
        o.i(0, n.crew.length / 2);
        for (int k = 0; k < n.crew.length; k += 2) troop(o, TROOPS.get(n.crew[k]), n.crew[k + 1], n.x, n.y);
        return o.bytes();
    }
    static byte[] notice(String text) { return new Out(51).s(text).bytes(); }

    // battle placement: own side on the left, the enemy on the right (m8 16x16, m9 32x32); ships start
    // 11 tiles apart, since a troop's chase (GameMap.findPath, cost limit 20) finds no path 20 tiles off
    static int bx(boolean sea, boolean own, int i) { int k = sea ? i / 6 : i / 5; return own ? (sea ? 5 : 3) - k : (sea ? 16 : 12) + k; }
    static int by(boolean sea, int i) { return sea ? 10 + 2 * (i % 6) : 3 + 2 * (i % 5); }
    static void sendTroops(Session s, int type, Map<Integer, Integer> troops, boolean own) {
        int i = 0;
        for (Map.Entry<Integer, Integer> e : troops.entrySet()) {
            Out o = new Out(type); troop(o, TROOPS.get(e.getKey()), e.getValue(), bx(false, own, i), by(false, i)); i++;
            s.send(o.bytes());
        }
    }
    static Map<Integer, Integer> crewOf(Npc n) {
        Map<Integer, Integer> m = new LinkedHashMap<>();
        for (int k = 0; k < n.crew.length; k += 2) m.put(n.crew[k], n.crew[k + 1]);
        return m;
    }
    static Map<Integer, Integer> survivors(Map<Integer, Integer> hp) {
        Map<Integer, Integer> m = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : hp.entrySet()) {
            int per = TROOPS.get(e.getKey()).hp;
            if (e.getValue() > 0) m.put(e.getKey(), (e.getValue() + per - 1) / per);
        }
        return m;
    }
    static boolean allDead(Map<Integer, Integer> hp) { for (int v : hp.values()) if (v > 0) return false; return true; }
    static boolean near(Hero h, int x, int y) { int dx = h.x - x, dy = h.y - y; return dx * dx + dy * dy < 3; }

    static void toOthers(Session except, byte[] m) { for (Session s : online) if (s != except) s.send(m); }
    static void toAll(byte[] m) { for (Session s : online) s.send(m); }

    // ---- one connection ----
    static final class Session extends Thread {
        final Socket socket; final DataInputStream in; final DataOutputStream out; Hero hero;
        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            setDaemon(true);
        }
        void send(byte[] m) {
            synchronized (out) { try { out.write(m); out.flush(); } catch (IOException e) { /* the reader sees the close */ } }
        }
        public void run() {
            try {
                while (true) request(in.readByte());
            } catch (IOException e) {
                // closed link: log the player out
            } finally {
                synchronized (LOCK) { leave(); }
                try { socket.close(); } catch (IOException e) { }
            }
        }

        // reads the fields of one request exactly as SaveRecord.write writes them, then acts on it
        void request(int kind) throws IOException {
            int[] f = new int[4];
            int n = kind == 5 || kind == 6 || kind == 12 || kind == 13 || kind == 19 || kind == 23 || kind == 29 ? 2
                  : kind == 7 || kind == 22 || (kind >= 25 && kind <= 28) ? 1
                  : kind == 8 || kind == 17 ? 4 : kind == 9 || kind == 10 || kind == 11 || kind == 18 || kind == 20 || kind == 21 ? 3 : 0;
            String name = kind == 1 || kind == 2 ? in.readUTF() : null, text = kind == 1 || kind == 2 || kind == 30 ? in.readUTF() : null;
            int nation = kind == 2 ? in.readByte() : 0;
            for (int k = 0; k < n; k++) f[k] = in.readInt();
            synchronized (LOCK) { act(kind, f, name, text, nation); }
        }
        void act(int kind, int[] f, String name, String text, int nation) {
            if (kind == 1) login(name, text);
            else if (kind == 2) register(name, text, nation);
            else if (kind == 3) send(new Out(22).bytes()); // keep-alive: a no-op message feeds the Watchdog
            Hero h = hero;
            if (h == null || kind < 4) return; // not in the world yet
            switch (kind) { // kind 13 (same layout as 12) is sent by nothing in the client
                case 5: move(h, f[0], f[1]); break;
                case 6: equip(h, f[0], f[1]); break;
                case 7: unequip(h, f[0]); break;
                case 8: touchNpc(h, f[0], f[2], f[3]); break;
                case 9: buy(h, f[0], f[1], f[2]); break;
                case 10: sell(h, f[0], f[1], f[2]); break;
                case 11: hire(h, f[0], f[1], f[2]); break;
                case 12: dismiss(h, f[0], f[1]); break;
                case 14: case 15: case 16: fightOver(h, kind); break;
                case 17: attack(h, f[0], f[2], f[3]); break;
                case 18: hit(h, f[0], f[1], f[2]); break;
                case 19: chase(h, f[0], f[1]); break;
                case 20: buyShip(h, f[0], f[1], f[2]); break;
                case 21: sellShip(h, f[0], f[1], f[2]); break;
                case 22: board(h, f[0]); break;
                case 23: unboard(h); break;
                case 24: boarding(h); break;
                case 25: case 26: case 27: case 28: raise(h, kind, f[0]); break;
                case 29: takeQuest(h, f[1], f[0]); break;
                case 30: toAll(new Out(61).s(h.name + ": " + text).bytes()); break;
            }
        }

        // ---- accounts ----
        void register(String name, String pass, int nation) {
            if (hero != null) leave();
            if (name.isEmpty() || pass.isEmpty() || nation < 1 || nation > 4) { send(new Out(2).b(-3).bytes()); return; }
            if (accounts.containsKey(name)) { send(new Out(2).b(-2).bytes()); return; }
            Hero h = new Hero();
            h.id = nextHeroId++; h.name = name; h.pass = pass; h.nation = nation;
            h.gold = 1000; h.x = START_X; h.y = START_Y; h.atk = 1; h.def = 1; // level 5: 3 free points
            h.troops.put(1, 10); h.troops.put(2, 4);
            h.pack.put(1, 3); h.pack.put(3, 2); h.pack.put(11, 1); h.pack.put(13, 1);
            h.worn.put(5, 12);
            accounts.put(name, h);
            enter(h);
        }
        void login(String name, String pass) {
            if (hero != null) leave();
            Hero h = accounts.get(name);
            if (h == null) send(new Out(1).b(-5).bytes());
            else if (h.session != null) send(new Out(1).b(-1).bytes());
            else if (!h.pass.equals(pass)) send(new Out(1).b(-3).bytes());
            else enter(h);
        }
        void enter(Hero h) {
            hero = h; h.session = this;
            send(pathFinder(h));
            for (Town t : TOWNS.values()) send(town(t));
            for (Npc n : NPCS.values()) if (n.alive) send(npc(n));
            for (Session s : online) send(fleet(s.hero));
            toAll(fleet(h));
            toAll(notice(h.name + " has entered the world"));
            online.add(this);
        }
        void leave() { // closed link or a new login on this link
            Hero h = hero;
            if (h == null) return;
            if (h.fight != null) {
                Fight f = h.fight;
                if (f.b != null) endPlayerFight(f, f.other(h), h);
                else endNpcFight(f, 29, f.sea ? new LinkedHashMap<>(h.troops) : survivors(f.hpA), 31);
            }
            online.remove(this);
            h.session = null; hero = null;
            toAll(new Out(6).i(h.id).bytes());
        }
    }

    // ---- the hero ----
    static void move(Hero h, int x, int y) {
        h.x = x; h.y = y;
        if (h.mounted > 0 && h.ships.containsKey(h.mounted)) { int[] s = h.ships.get(h.mounted); s[1] = x; s[2] = y; }
        toOthers(h.session, new Out(7).i(h.id, x, y).bytes());
        for (Integer q : new ArrayList<>(h.quests.keySet())) {
            Town t = TOWNS.get(h.quests.get(q));
            if (!near(h, t.x, t.y)) h.questsArmed.add(q);
            else if (h.questsArmed.contains(q)) completeQuest(h, QUESTS.get(q));
        }
    }
    static void completeQuest(Hero h, Quest q) {
        int level = h.level();
        h.quests.remove(q.id); h.questsArmed.remove(q.id);
        h.gold += q.gold; h.exp += q.exp;
        Out o = new Out(60).i(q.id).s(q.name + ": done").i(q.gold, q.exp, q.id);
        o.i(0, q.items.length / 2);
        for (int k = 0; k < q.items.length; k += 2) {
            Item it = ITEMS.get(q.items[k]);
            h.pack.merge(it.id, q.items[k + 1], Integer::sum);
            record(o, it, q.items[k + 1], it.kind);
        }
        h.session.send(o.bytes());
        if (h.level() != level) h.session.send(new Out(53).i(h.level()).bytes());
        toOthers(h.session, stats(h));
    }
    static void gainExp(Hero h, int exp) {
        int level = h.level();
        h.exp += exp;
        h.session.send(new Out(52).i(h.exp).bytes());
        if (h.level() != level) {
            h.session.send(new Out(53).i(h.level()).bytes());
            h.session.send(notice("Level " + h.level() + "!"));
        }
        toOthers(h.session, stats(h));
    }
    static void raise(Hero h, int kind, int amount) { // 25..28: attack, defence, navigation, artillery
        if (amount < 1 || amount > h.free()) { h.session.send(new Out(56).bytes()); return; }
        if (kind == 25) h.atk += amount; else if (kind == 26) h.def += amount; else if (kind == 27) h.nav += amount; else h.art += amount;
        h.session.send(new Out(55).i(kind - 23, amount).bytes());
        toOthers(h.session, stats(h));
    }
    static boolean fits(int kind, int slot) { return kind == slot || ((kind == 3 || kind == 4) && (slot == 3 || slot == 4)); }
    static void equip(Hero h, int itemId, int slot) {
        Item it = ITEMS.get(itemId);
        if (it == null || h.pack.getOrDefault(itemId, 0) < 1 || !fits(it.kind, slot)) { h.session.send(new Out(13).i(itemId, slot).bytes()); return; }
        take(h.pack, itemId, 1);
        Integer old = h.worn.put(slot, itemId);
        if (old != null) h.pack.merge(old, 1, Integer::sum);
        h.session.send(new Out(12).i(itemId, slot).bytes());
        toOthers(h.session, stats(h));
    }
    static void unequip(Hero h, int slot) {
        Integer old = h.worn.remove(slot);
        if (old != null) h.pack.merge(old, 1, Integer::sum);
        h.session.send(new Out(14).i(old == null ? 0 : old, slot).bytes());
        if (old != null) toOthers(h.session, stats(h));
    }
    static void take(Map<Integer, Integer> m, int key, int amount) {
        int left = m.get(key) - amount;
        if (left < 1) m.remove(key); else m.put(key, left);
    }
    static void dismiss(Hero h, int troopId, int amount) {
        if (h.fight != null || amount < 1 || h.troops.getOrDefault(troopId, 0) < amount) { h.session.send(new Out(21).i(troopId, amount).bytes()); return; }
        take(h.troops, troopId, amount);
        h.session.send(new Out(23).i(troopId, amount).bytes());
    }

    // ---- towns ----
    static Town townNear(Hero h, int id, int stage) {
        Town t = TOWNS.get(id);
        return t != null && t.stage == stage && h.mounted == 0 && near(h, t.x, t.y) ? t : null;
    }
    static void buy(Hero h, int itemId, int townId, int amount) {
        Town t = townNear(h, townId, 1);
        Item it = ITEMS.get(itemId);
        if (t == null || !t.offers(1, itemId) || amount < 1 || it.price * amount > h.gold) { h.session.send(new Out(15).i(itemId, h.gold).bytes()); return; }
        int price = it.price * amount;
        h.gold -= price;
        h.pack.merge(itemId, amount, Integer::sum);
        Out o = new Out(16); record(o, it, amount, it.kind); h.session.send(o.i(price).bytes());
    }
    static void sell(Hero h, int itemId, int townId, int amount) {
        Town t = townNear(h, townId, 1);
        if (t == null || !t.offers(1, itemId) || amount < 1 || h.pack.getOrDefault(itemId, 0) < amount) { h.session.send(new Out(17).i(itemId, h.gold).bytes()); return; }
        Item it = ITEMS.get(itemId);
        int price = it.price * 75 / 100 * amount; // the client shows price * 75 / 100 per piece
        h.gold += price;
        take(h.pack, itemId, amount);
        Out o = new Out(18); record(o, it, amount, it.kind); h.session.send(o.i(price).bytes());
    }
    static void hire(Hero h, int troopId, int townId, int amount) {
        Town t = townNear(h, townId, 2);
        Troop tr = TROOPS.get(troopId);
        if (t == null || !t.offers(2, troopId) || amount < 1 || tr.price * amount > h.gold || h.fight != null) { h.session.send(new Out(19).i(troopId, h.gold).bytes()); return; }
        int price = tr.price * amount;
        h.gold -= price;
        h.troops.merge(troopId, amount, Integer::sum);
        Out o = new Out(20); troop(o, tr, amount, h.x, h.y); h.session.send(o.i(price).bytes());
    }
    static void buyShip(Hero h, int key, int townId, int amount) {
        Town t = townNear(h, townId, 4);
        ShipType s = SHIPS.get(key);
        if (t == null || !t.offers(4, key) || amount < 1 || s.price * amount > h.gold) { h.session.send(new Out(41).i(key, h.gold).bytes()); return; }
        int price = s.price * amount;
        h.gold -= price;
        int[] own = h.ships.get(key);
        if (own == null) h.ships.put(key, own = new int[] {0, t.x - 1, t.y}); // moored on the sea tile beside the shipyard
        own[0] += amount;
        Out o = new Out(42); ship(o, h.id, s, amount, own[1], own[2]); h.session.send(o.i(price).bytes());
        o = new Out(45).i(h.id); ship(o, h.id, s, amount, own[1], own[2]); toOthers(h.session, o.i(price).bytes());
    }
    static void sellShip(Hero h, int key, int townId, int amount) {
        Town t = townNear(h, townId, 4);
        int[] own = h.ships.get(key);
        if (t == null || !t.offers(4, key) || own == null || amount < 1 || own[0] < amount) { h.session.send(new Out(43).i(key, h.gold).bytes()); return; }
        ShipType s = SHIPS.get(key);
        int price = s.price * 75 / 100 * amount;
        h.gold += price;
        if ((own[0] -= amount) < 1) h.ships.remove(key);
        Out o = new Out(44); ship(o, h.id, s, amount, own[1], own[2]); h.session.send(o.i(price).bytes());
        o = new Out(46).i(h.id); ship(o, h.id, s, amount, own[1], own[2]); toOthers(h.session, o.i(price).bytes());
    }
    static void board(Hero h, int key) { // the client has already boarded; others see it
        int[] own = h.ships.get(key);
        if (own == null || h.mounted > 0 || h.fight != null || !near(h, own[1], own[2])) return;
        h.mounted = key; h.x = own[1]; h.y = own[2];
        toOthers(h.session, new Out(47).i(h.id, key).bytes());
    }
    static void unboard(Hero h) { // the ship stays where it is; the client's next SR5 gives the hero's tile
        if (h.mounted == 0) return;
        h.mounted = 0;
        toOthers(h.session, new Out(48).i(h.id).bytes());
    }
    static void takeQuest(Hero h, int questId, int townId) {
        Town t = townNear(h, townId, 5);
        Quest q = QUESTS.get(questId);
        if (t == null || !t.offers(5, questId) || h.level() < q.minLevel || h.quests.containsKey(questId)) { h.session.send(new Out(59).bytes()); return; }
        h.quests.put(questId, townId); // done when the hero next comes back beside this town
        Out o = new Out(58); quest(o, q); h.session.send(o.bytes());
    }

    // ---- fights with NPCs ----
    static void touchNpc(Hero h, int npcId, int x, int y) {
        Npc n = NPCS.get(npcId);
        if (n == null || !n.alive || n.busy || h.fight != null) return;
        boolean sea = n.kind == 2 && h.mounted > 0 && h.ships.containsKey(h.mounted);
        Fight f = new Fight(h, null, n, x, y, sea);
        h.fight = f; n.busy = true;
        startNpcRound(f);
        toOthers(h.session, new Out(25).i(h.id, n.id, x, y).bytes());
    }
    static void startNpcRound(Fight f) { // 24, then 26 (own side) and 27 (the NPC's side)
        Session s = f.a.session; Npc n = f.npc;
        s.send(new Out(24).i(n.id, f.x, f.y, f.sea ? SEA_MAP : LAND_MAP).bytes());
        if (f.sea) {
            Out o = new Out(26); shipUnit(o, SHIPS.get(f.a.mounted), f.a.ships.get(f.a.mounted)[0], bx(true, true, 0), by(true, 0)); s.send(o.bytes());
            o = new Out(27); shipUnit(o, SHIPS.get(n.ship), 1, bx(true, false, 0), by(true, 0)); s.send(o.bytes());
        } else {
            sendTroops(s, 26, survivors(f.hpA), true);
            sendTroops(s, 27, crewOf(n), false);
        }
    }
    static void boarding(Hero h) { // at sea the ships touched: the crews fight on land
        Fight f = h.fight;
        if (f == null || f.npc == null || !f.sea) return;
        f.sea = false;
        startNpcRound(f);
    }
    static void fightOver(Hero h, int kind) { // 14 enemy side empty, 15 own side empty, 16 retreat
        Fight f = h.fight;
        if (f == null) return;
        if (f.b != null) { if (kind == 16) endPlayerFight(f, f.other(h), h); return; }
        Map<Integer, Integer> left = f.sea ? new LinkedHashMap<>(h.troops) : kind == 15 ? new LinkedHashMap<>() : survivors(f.hpA);
        if (kind == 14) {
            Npc n = f.npc;
            endNpcFight(f, 28, left, 30);
            n.alive = false;
            int exp = n.level * 10;
            for (int k = 0; k < n.crew.length; k += 2) exp += n.crew[k + 1] * TROOPS.get(n.crew[k]).hp / 2;
            gainExp(h, exp);
            timer.schedule(new TimerTask() { public void run() { synchronized (LOCK) { n.alive = true; toAll(npc(n)); } } }, 60000);
        } else endNpcFight(f, 29, left, 31);
    }
    static void endNpcFight(Fight f, int type, Map<Integer, Integer> left, int watchType) {
        Hero h = f.a;
        h.troops.clear(); h.troops.putAll(left);
        Out o = new Out(type).i(f.npc.id);
        if (type == 29) o.i(h.x, h.y);
        troopList(o, left, h.x, h.y);
        h.session.send(o.bytes());
        toOthers(h.session, new Out(watchType).i(h.id, f.npc.id, f.x, f.y).bytes());
        h.fight = null; f.npc.busy = false;
        if (type == 29) relocate(h);
    }
    // after a lost or fled fight: the hero ashore at his start tile, his ship (all his ships when on foot, as the
    // client moves them) at the shipyard's mooring; 49 to him, 50 to the others
    static void relocate(Hero h) {
        Town yard = TOWNS.get(104);
        int sx = yard.x - 1, sy = yard.y; // the mooring, as buyShip places a new ship
        for (Map.Entry<Integer, int[]> e : h.ships.entrySet())
            if (h.mounted == 0 || e.getKey() == h.mounted) { e.getValue()[1] = sx; e.getValue()[2] = sy; }
        h.mounted = 0; h.x = START_X; h.y = START_Y;
        if (h.session != null) h.session.send(new Out(49).i(h.x, h.y, sx, sy).bytes());
        toOthers(h.session, new Out(50).i(h.id, h.x, h.y, sx, sy).bytes());
    }

    // ---- fights between players ----
    static Hero heroById(int id) { for (Session s : online) if (s.hero.id == id) return s.hero; return null; }
    static void attack(Hero h, int otherId, int x, int y) {
        Hero o = heroById(otherId);
        if (o == null || o == h || h.fight != null || o.fight != null) return;
        if (o.nation == h.nation) { h.session.send(notice(o.name + " sails under your own flag")); return; }
        if (!near(h, o.x, o.y)) { h.session.send(notice(o.name + " is too far away")); return; }
        Fight f = new Fight(h, o, null, x, y, false);
        h.fight = f; o.fight = f;
        for (Hero me : new Hero[] {h, o}) {
            Hero them = f.other(me);
            me.session.send(new Out(38).i(them.id, x, y, LAND_MAP).bytes());
            sendTroops(me.session, 32, me.troops, true);
            sendTroops(me.session, 33, them.troops, false);
        }
        for (Session s : online) if (s.hero != h && s.hero != o) s.send(new Out(36).i(h.id, o.id, x, y).bytes());
        if (allDead(f.hpB)) endPlayerFight(f, h, o);
        else if (allDead(f.hpA)) endPlayerFight(f, o, h);
    }
    static void hit(Hero h, int unit, int target, int damage) { // NPC fight: an NPC troop hit ours; player fight: ours hit theirs
        Fight f = h.fight;
        if (f == null) return;
        if (f.b == null) { if (f.hpA.containsKey(target)) f.hpA.put(target, Math.max(0, f.hpA.get(target) - damage)); return; }
        Hero o = f.other(h);
        Map<Integer, Integer> hp = f.hpOf(o);
        o.session.send(new Out(39).i(unit, target, damage).bytes());
        Integer before = hp.get(target);
        if (before == null || before <= 0) return;
        hp.put(target, Math.max(0, before - damage));
        if (before - damage <= 0) {
            byte[] dead = new Out(34).i(o.id, target).bytes();
            h.session.send(dead); o.session.send(dead);
            if (allDead(hp)) endPlayerFight(f, h, o);
        }
    }
    static void chase(Hero h, int unit, int target) {
        Fight f = h.fight;
        if (f != null && f.b != null) f.other(h).session.send(new Out(40).i(unit, target).bytes());
    }
    static void endPlayerFight(Fight f, Hero winner, Hero loser) { // winner gets 35, loser (or who retreats) 54
        boolean won = allDead(f.hpOf(loser));
        for (Hero me : new Hero[] {winner, loser}) {
            Map<Integer, Integer> left = survivors(f.hpOf(me));
            me.troops.clear(); me.troops.putAll(left);
            Out o = new Out(me == winner ? 35 : 54); troopList(o, left, me.x, me.y);
            if (me.session != null) me.session.send(o.bytes());
            me.fight = null;
        }
        for (Session s : online) if (s.hero != f.a && s.hero != f.b) s.send(new Out(37).i(f.a.id, f.b.id, f.x, f.y).bytes());
        relocate(loser);
        if (won && winner.session != null) gainExp(winner, 50 + 10 * loser.level());
    }
}
