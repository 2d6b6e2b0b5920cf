package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemList {
  public IntMap items = new IntMap();
  
  public ItemList(DataInputStream paramDataInputStream) throws IOException {
    // The first int is skipped and the second is the record count.
    paramDataInputStream.readInt();
    int j = paramDataInputStream.readInt();
    for (int i = 0; i < j; i++) {
      Record record = new Record(paramDataInputStream);
      // Records are stored under their level value.
      this.items.put(record.level, record);
    } 
  }
  
  public final Record getAt(int paramInt) {
    return (Record)this.items.values[paramInt];
  }
  
  public final Record getById(int paramInt) {
    return (Record)this.items.get(paramInt);
  }
  
  public final int size() {
    return this.items.size;
  }
  
  /**
   * An entry is removed when fewer than 1 point would remain. With 3 points, consuming 3 removes
   * it and consuming 2 leaves 1.
   */
  public final void consume(int paramInt1, int paramInt2) {
    Record record = null;
    if ((record = getById(paramInt1)) != null) {
      if (record.points - paramInt2 < 1) {
        this.items.remove(paramInt1);
      } else {
        record.addPoints(-paramInt2);
      } 
    }
  }
  
  /**
   * A matching level adds its points to the existing record; otherwise the given record itself is
   * stored.
   */
  public final void add(Record paramRecord) {
    Record record = null;
    if ((record = getById(paramRecord.level)) != null) {
      record.addPoints(paramRecord.points);
    } else {
      this.items.put(paramRecord.level, paramRecord);
    } 
  }
}
