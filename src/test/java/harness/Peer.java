package harness;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second player for tests: a raw socket that speaks the client side of the wire protocol
 * (shared/protocol.md) to the stand-in server. Requests go out in SaveRecord.write's layout. Every
 * byte the server sends is kept (saw / count / waitFor look for a message by its bytes); built with
 * a Game, each message is also read by the game's own Message.read (of / await).
 */
public final class Peer implements AutoCloseable {
  private final Socket socket;
  private final DataOutputStream out;
  private final ByteArrayOutputStream got = new ByteArrayOutputStream();
  private final List<Object> msgs = new CopyOnWriteArrayList<>();
  private final boolean parsed;
  /** The player's id (from msg 4, when built with a Game). */
  public int id;

  public Peer(int port) throws IOException { this(port, null); }

  public Peer(int port, Game g) throws IOException {
    parsed = g != null;
    socket = new Socket("127.0.0.1", port);
    out = new DataOutputStream(socket.getOutputStream());
    DataInputStream in = new DataInputStream(new FilterInputStream(socket.getInputStream()) {
      @Override public int read() throws IOException {
        int b = super.read();
        if (b >= 0) synchronized (got) { got.write(b); }
        return b;
      }
      @Override public int read(byte[] b, int o, int n) throws IOException {
        n = super.read(b, o, n);
        if (n > 0) synchronized (got) { got.write(b, o, n); }
        return n;
      }
    });
    Thread t = new Thread(() -> {
      try { while (g != null) msgs.add(Game.call(g.cls("unnamed.Message"), "read", in)); }
      catch (Exception e) { /* closed, or a message the game cannot read: the bytes are still kept */ }
      try { for (byte[] b = new byte[4096]; in.read(b) > 0; ) { } } catch (IOException e) { /* closed */ }
    });
    t.setDaemon(true);
    t.start();
  }

  /** SR2: registers and waits until in the world (the first message is msg 4). */
  public Peer register(String name, String pass, int nation) throws Exception {
    out.writeByte(2); out.writeUTF(name); out.writeUTF(pass); out.writeByte(nation); out.flush();
    Game.waitFor(name + " in the world (msg 4)", 20000, () -> { synchronized (got) { return got.size() > 0 && got.toByteArray()[0] == 4; } });
    if (parsed) id = (Integer) Game.call(Game.field(await(4, 1), "hero"), "getId");
    return this;
  }

  /** A request: kind, then big-endian ints. */
  public void send(int kind, int... ints) throws IOException {
    out.writeByte(kind);
    for (int i : ints) out.writeInt(i);
    out.flush();
  }

  /** SR30: a chat line. */
  public void say(String text) throws IOException {
    out.writeByte(30); out.writeUTF(text); out.flush();
  }

  /** How often a message came with these bytes: type, then each Integer as 4 bytes, each String as UTF. */
  public int count(int type, Object... fields) throws IOException {
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(p);
    d.writeByte(type);
    for (Object f : fields) if (f instanceof String) d.writeUTF((String) f); else d.writeInt((Integer) f);
    byte[] pat = p.toByteArray(), all;
    synchronized (got) { all = got.toByteArray(); }
    int n = 0;
    outer:
    for (int i = 0; i + pat.length <= all.length; i++) {
      for (int j = 0; j < pat.length; j++) if (all[i + j] != pat[j]) continue outer;
      n++;
    }
    return n;
  }

  public boolean saw(int type, Object... fields) throws IOException { return count(type, fields) > 0; }

  public void waitFor(int type, Object... fields) throws Exception {
    Game.waitFor("message " + type + " " + Arrays.toString(fields) + " to a peer", 15000, () -> saw(type, fields));
  }

  /** The messages of that type so far, as Message.read made them. */
  public List<Object> of(int type) {
    List<Object> r = new ArrayList<>();
    for (Object m : msgs) if ((Byte) Game.field(m, "type") == type) r.add(m);
    return r;
  }

  /** The n-th message of that type, once it came. */
  public Object await(int type, int n) throws Exception {
    Game.waitFor(id + " gets msg " + type, 20000, () -> of(type).size() >= n);
    return of(type).get(n - 1);
  }

  @Override public void close() throws IOException { socket.close(); }
}
