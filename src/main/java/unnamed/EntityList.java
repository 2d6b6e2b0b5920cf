/*
 * Keeps Unit2 records in an IntMap keyed by getId(), loads them from a stream, and merges or
 * reduces stock counts as units are added or used up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EntityList {
    
    public IntMap items = new IntMap();
    
    public EntityList(final DataInputStream in) throws IOException {
        // Skips a leading int, then reads a count followed by that many Unit2 records; a record
        // whose id repeats is put under the same key.
        in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Unit2 unit = new Unit2(in);
            items.put(unit.getId(), unit);
        }
    }
    /**
     * n indexes the map's values array by position, not by id.
     */
    public final Unit2 getAt(final int n) {
        return (Unit2)items.values[n];
    }
    public final Unit2 findById(final int id) {
        return (Unit2)items.get(id);
    }
    public final int size() {
        return items.size;
    }
    public final void reduceCount(final int id, final int delta) {
        
        Unit2 unit = findById(id);
        if (unit != null) {
            // Removes the entry once the count would drop below 1: count 3 with delta 3 leaves 0
            // and removes it, while delta 2 keeps it with addStock(-2).
            if (unit.count - delta < 1) {
                items.remove(id);
            } else {
                unit.addStock(-delta);
            }
        }
    }
    /**
     * An existing id only gains the new count; a new unit takes maxStack from profile.life before
     * it is stored.
     */
    public final void addItem(final Unit2 unit) {        
        Unit2 found = findById(unit.getId());
        if (found != null) {
            found.addStock(unit.count);
        } else {
            unit.maxStack = unit.profile.life;
            items.put(unit.getId(), unit);
        }
    }
}
