package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceEntry {
  public int id;
  
  public String name;
  
  public String description;
  
  public int minLevel;
  
  /**
   * Read order: id, name, description, minLevel. The strings use DataInputStream's length-prefixed modified
   * UTF-8.
   */
  public ResourceEntry(DataInputStream in) throws IOException {
    this.id = in.readInt();
    this.name = in.readUTF();
    this.description = in.readUTF();
    this.minLevel = in.readInt();
  }
}
