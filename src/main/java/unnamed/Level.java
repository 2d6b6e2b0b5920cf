/*
 * Builds a level from one stream: the MovingActor constructor reads first, then an extra id, text,
 * a stage index and four lists in fixed order, so the reads must match the stream layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Level extends MovingActor {
  public int stageIndex;
  
  public ItemList items;
  
  public EntityList warriors;
  
  public UnitList ships;
  
  public ItemTable quests;
  
  public Level(DataInputStream in) throws IOException {
    super(in);
    this.id2 = in.readInt();
    super.setText(in.readUTF());
    this.reportMoves = false;
    this.stageIndex = in.readInt();
    this.items = new ItemList(in);
    this.warriors = new EntityList(in);
    this.ships = new UnitList(in);
    this.quests = new ItemTable(in);
  }
}
