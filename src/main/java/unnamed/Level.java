package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Level extends MovingActor {
  public int stageIndex;
  
  public ItemList items;
  
  public EntityList layers;
  
  public UnitList triggers;
  
  public ItemTable scripts;
  
  /**
   * The read order must follow the stream: the superclass fields, then id2, the text, the stage
   * index, and then the four sections.
   */
  public Level(DataInputStream paramDataInputStream) throws IOException {
    super(paramDataInputStream);
    this.id2 = paramDataInputStream.readInt();
    super.setText(paramDataInputStream.readUTF());
    this.reportMoves = false;
    this.stageIndex = paramDataInputStream.readInt();
    this.items = new ItemList(paramDataInputStream);
    this.layers = new EntityList(paramDataInputStream);
    this.triggers = new UnitList(paramDataInputStream);
    this.scripts = new ItemTable(paramDataInputStream);
  }
}
