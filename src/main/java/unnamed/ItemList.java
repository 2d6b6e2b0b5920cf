package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemList {
  public IntMap items = new IntMap();
  
  public ItemList(DataInputStream in) throws IOException {
    // The first int is skipped and the second is the record count.
    in.readInt();
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      Record record = new Record(in);
      // Records are stored under their level value.
      this.items.put(record.level, record);
    } 
  }
  
  public final Record getAt(int index) {
    return (Record)this.items.values[index];
  }
  
  public final Record getById(int level) {
    return (Record)this.items.get(level);
  }
  
  public final int size() {
    return this.items.size;
  }
  
  /**
   * An entry is removed when less than 1 would remain. With a quantity of 3, consuming 3 removes
   * it and consuming 2 leaves 1.
   */
  public final void consume(int level, int amount) {
    Record record = null;
    if ((record = getById(level)) != null) {
      if (record.quantity - amount < 1) {
        this.items.remove(level);
      } else {
        record.addQuantity(-amount);
      } 
    }
  }
  
  /**
   * A matching level adds its quantity to the existing record; otherwise the given record itself is
   * stored.
   */
  public final void add(Record added) {
    Record record = null;
    if ((record = getById(added.level)) != null) {
      record.addQuantity(added.quantity);
    } else {
      this.items.put(added.level, added);
    } 
  }
}
