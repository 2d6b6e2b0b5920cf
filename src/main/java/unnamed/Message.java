/*
 * Decodes one message from a DataInputStream: the leading byte becomes type, and the switch on it
 * chooses which fields are read next and in what order, leaving every other field at zero or null.
 * The same field carries different data per type (posX, posY, value, warriorId, delay), so a
 * consumer must branch on type before reading fields. Battlefield.handleMessage acts on types 32,
 * 33, 34, 39 and 40. Types without a case, such as 3, 22, 56 and 59, read nothing after the type
 * byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Message exchanged during an online multiplayer session.
 */
public final class Message {

    /**
     * Leaves every payload field at its default; read fills them afterwards according to the type.
     */
    public Message(byte msg_type) {
        type = msg_type;
    }

    /**
     * Each readInt consumes four big-endian bytes, so the field order in a case must match the
     * byte order the sender wrote; swapping two lines in a case would shift every later value.
     * Reaching the end of the stream mid-message throws, and the exception propagates to the
     * caller.
     */
    public static Message read(DataInputStream dis) throws IOException {
        Message msg = new Message(dis.readByte());
        switch (msg.type) {
            // Types 1 and 2 share one layout: a single signed byte, so subtype stays within -128
            // to 127.
            case 1:
                msg.subtype = dis.readByte();
                break;
            case 2:
                msg.subtype = dis.readByte();
                break;
            // Types 4, 5, 8 and 10 hand the stream to the payload's constructor, which consumes
            // that payload's bytes from the same stream before read returns.
            case 4:
                msg.hero = new PathFinder(dis);
                break;
            case 5:
                msg.player = new Fleet(dis);
                break;
            case 6:
                msg.playerId = dis.readInt();
                break;
            case 7:
                msg.playerId = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                break;
            case 8:
                msg.town = new Level(dis);
                break;
            case 9:
                msg.value = dis.readInt();
                break;
            case 10:
                msg.npc = new WanderingActor(dis);
                break;
            case 11:
                msg.index = dis.readInt();
                break;
            case 12:
                // Types 12, 13 and 14 share the same two-int layout into paramA and paramB; only
                // type tells them apart.
                msg.paramA = dis.readInt();
                msg.paramB = dis.readInt();
                break;
            case 13:
                msg.paramA = dis.readInt();
                msg.paramB = dis.readInt();
                break;
            case 14:
                msg.paramA = dis.readInt();
                msg.paramB = dis.readInt();
                break;
            case 15:
                msg.paramA = dis.readInt();
                msg.value = dis.readInt();
                break;
            case 16:
                // A Record payload followed by a delay int; type 18 has the same layout.
                msg.item = new Record(dis);
                msg.delay = dis.readInt();
                break;
            case 17:
                msg.paramA = dis.readInt();
                msg.value = dis.readInt();
                break;
            case 18:
                msg.item = new Record(dis);
                msg.delay = dis.readInt();
                break;
            case 19:
                msg.warriorId = dis.readInt();
                msg.value = dis.readInt();
                break;
            case 20:
                // A Unit2 payload followed by a delay int.
                msg.warrior = new Unit2(dis);
                msg.delay = dis.readInt();
                break;
            case 21:
                // Types 21 and 23 share the layout warriorId then count.
                msg.warriorId = dis.readInt();
                msg.count = dis.readInt();
                break;
            case 23:
                msg.warriorId = dis.readInt();
                msg.count = dis.readInt();
                break;
            case 24:
                // Four ints, sixteen bytes: index, position, then damage.
                msg.index = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                msg.damage = dis.readInt();
                break;
            case 25:
                msg.playerId = dis.readInt();
                msg.index = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                break;
            case 26:
                msg.warrior = new Unit2(dis);
                break;
            case 27:
                msg.warrior = new Unit2(dis);
                break;
            case 28:
                // An EntityList follows the index; type 29 inserts a position between them.
                msg.index = dis.readInt();
                msg.troops = new EntityList(dis);
                break;
            case 29:
                msg.index = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                msg.troops = new EntityList(dis);
                break;
            case 30:
                msg.playerId = dis.readInt();
                msg.index = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                break;
            case 31:
                msg.playerId = dis.readInt();
                msg.index = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                break;
            case 32:
                // Types 32 and 33 each carry one Unit2; Battlefield adds it to the player's squad
                // for 32 and to the enemy group for 33.
                msg.warrior = new Unit2(dis);
                break;
            case 33:
                msg.warrior = new Unit2(dis);
                break;
            case 34:
                // Battlefield compares playerId with both players' ids to choose the team, then
                // removes the unit keyed by warriorId.
                msg.playerId = dis.readInt();
                msg.warriorId = dis.readInt();
                break;
            case 35:
                msg.troops = new EntityList(dis);
                break;
            case 36:
                msg.playerId = dis.readInt();
                msg.extra = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                break;
            case 37:
                msg.playerId = dis.readInt();
                msg.extra = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                break;
            case 38:
                msg.extra = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                msg.damage = dis.readInt();
                break;
            case 39:
                // warriorId names the attacking enemy unit and targetId the player's unit;
                // Battlefield copies data into the timer of the second task it queues.
                msg.warriorId = dis.readInt();
                msg.targetId = dis.readInt();
                msg.data = dis.readInt();
                break;
            case 40:
                // Same as 39 without the data int, so Battlefield queues only one task.
                msg.warriorId = dis.readInt();
                msg.targetId = dis.readInt();
                break;
            case 41:
                msg.duration = dis.readInt();
                msg.value = dis.readInt();
                break;
            case 42:
                // Types 42 and 44 carry a Player followed by a delay; types 45 and 46 put a
                // playerId in front.
                msg.ship = new Player(dis);
                msg.delay = dis.readInt();
                break;
            case 43:
                msg.duration = dis.readInt();
                msg.value = dis.readInt();
                break;
            case 44:
                msg.ship = new Player(dis);
                msg.delay = dis.readInt();
                break;
            case 45:
                msg.playerId = dis.readInt();
                msg.ship = new Player(dis);
                msg.delay = dis.readInt();
                break;
            case 46:
                msg.playerId = dis.readInt();
                msg.ship = new Player(dis);
                msg.delay = dis.readInt();
                break;
            case 47:
                msg.playerId = dis.readInt();
                msg.duration = dis.readInt();
                break;
            case 48:
                msg.playerId = dis.readInt();
                break;
            case 49:
                // Two points, start then end; type 50 prefixes the same layout with playerId.
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                msg.endX = dis.readInt();
                msg.endY = dis.readInt();
                break;
            case 50:
                msg.playerId = dis.readInt();
                msg.posX = dis.readInt();
                msg.posY = dis.readInt();
                msg.endX = dis.readInt();
                msg.endY = dis.readInt();
                break;
            case 51:
                // readUTF reads a two-byte length and then that many bytes of modified UTF-8; type
                // 61 uses the same layout.
                msg.text = dis.readUTF();
                break;
            case 52:
                msg.maxHp = dis.readInt();
                break;
            case 53:
                msg.mode = dis.readInt();
                break;
            case 54:
                msg.troops = new EntityList(dis);
                break;
            case 55:
                msg.tileX = dis.readInt();
                msg.count = dis.readInt();
                break;
            case 57:
                // Seven ints (twenty-eight bytes) in fixed order, then a StageData read from the
                // rest of the stream.
                msg.extra = dis.readInt();
                msg.delay = dis.readInt();
                msg.maxHp = dis.readInt();
                msg.speedA = dis.readInt();
                msg.speedB = dis.readInt();
                msg.rangeA = dis.readInt();
                msg.rangeB = dis.readInt();
                msg.stats = new StageData(dis);
                break;
            case 58:
                msg.quest = new ResourceEntry(dis);
                break;
            case 60:
                // An index, a string, three ints, then an ItemList.
                msg.index = dis.readInt();
                msg.text = dis.readUTF();
                msg.delay = dis.readInt();
                msg.maxHp = dis.readInt();
                msg.hpCur = dis.readInt();
                msg.items = new ItemList(dis);
                break;
            case 61:
                msg.text = dis.readUTF();
                break;
            default:
                // No payload bytes are read here, so only type is set.
                break;
        }
        return msg;
    }
    public byte type;
    public byte subtype;
    public int index;
    public int playerId;
    public int warriorId;
    public int paramA;
    public int paramB;
    public int damage;
    public int delay;
    public int value;
    public int duration;
    public int maxHp;
    public int hpCur;
    public int count;
    public int mode;
    /**
     * Set only by type 39.
     */
    public int data;
    /**
     * Set only by types 39 and 40.
     */
    public int targetId;
    /**
     * Set only by type 55.
     */
    public int tileX;
    public int posX;
    public int posY;
    public int endX;
    public int endY;
    public int extra;
    public int speedA;
    public int speedB;
    public int rangeA;
    public int rangeB;
    public String text;
    public StageData stats;
    public Level town;

    public PathFinder hero;
    public Fleet player;

    public ResourceEntry quest;
    public ItemList items;

    public WanderingActor npc;
    public Unit2 warrior;
    public EntityList troops;
    public Record item;
    public Player ship;
}
