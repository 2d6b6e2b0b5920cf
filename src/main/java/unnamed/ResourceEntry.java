package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceEntry {
  public int id;
  
  public String name;
  
  public String path;
  
  public int size;
  
  /**
   * Read order: id, name, path, size. The strings use DataInputStream's length-prefixed modified
   * UTF-8.
   */
  public ResourceEntry(DataInputStream paramDataInputStream) throws IOException {
    this.id = paramDataInputStream.readInt();
    this.name = paramDataInputStream.readUTF();
    this.path = paramDataInputStream.readUTF();
    this.size = paramDataInputStream.readInt();
  }
}
