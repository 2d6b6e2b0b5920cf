package harness;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A second player for tests: a raw socket that speaks the client side of the wire protocol
 * (shared/protocol.md) to the stand-in server. It sends requests and keeps every byte the server
 * sends; saw(...) looks for a message by its exact bytes (type byte, then big-endian ints).
 */
public final class Peer implements AutoCloseable {
  private final Socket socket;
  private final DataOutputStream out;
  private final ByteArrayOutputStream got = new ByteArrayOutputStream();

  public Peer(int port) throws IOException {
    socket = new Socket("127.0.0.1", port);
    out = new DataOutputStream(socket.getOutputStream());
    Thread t = new Thread(() -> {
      byte[] b = new byte[4096];
      try (InputStream in = socket.getInputStream()) {
        for (int n; (n = in.read(b)) > 0; ) synchronized (got) { got.write(b, 0, n); }
      } catch (IOException e) { /* closed */ }
    });
    t.setDaemon(true);
    t.start();
  }

  /** SR2: registers and enters the world (the server answers msg 4). */
  public Peer register(String name, String pass, int nation) throws IOException {
    out.writeByte(2); out.writeUTF(name); out.writeUTF(pass); out.writeByte(nation); out.flush();
    return this;
  }

  /** SR5: this player's hero entered tile (x, y). */
  public void move(int x, int y) throws IOException {
    out.writeByte(5); out.writeInt(x); out.writeInt(y); out.flush();
  }

  public boolean saw(int type, int... ints) {
    ByteBuffer p = ByteBuffer.allocate(1 + 4 * ints.length).put((byte) type);
    for (int i : ints) p.putInt(i);
    byte[] pat = p.array(), all;
    synchronized (got) { all = got.toByteArray(); }
    outer:
    for (int i = 0; i + pat.length <= all.length; i++) {
      for (int j = 0; j < pat.length; j++) if (all[i + j] != pat[j]) continue outer;
      return true;
    }
    return false;
  }

  public int received() { synchronized (got) { return got.size(); } }

  @Override public void close() throws IOException { socket.close(); }
}
