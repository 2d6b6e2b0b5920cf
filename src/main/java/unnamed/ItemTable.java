/*
 * Loads ResourceEntry records from a stream into an IntMap keyed by each entry's id, after
 * skipping a leading int and reading a count. A repeated id in the stream overwrites the earlier
 * entry, whereas add keeps the existing one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemTable {

	public ItemTable(DataInputStream dis) throws IOException {
		dis.readInt();
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			ResourceEntry entry = new ResourceEntry(dis);
			items.put(entry.id, entry);
		}
	}

	/**
	 * The index follows ascending id order, not stream order.
	 */
	public final ResourceEntry getAt(int index) {
		return (ResourceEntry) items.values[index];
	}

	public final ResourceEntry getByKey(int key) {
		return (ResourceEntry) items.get(key);
	}

	private boolean hasKey(int key) {
		return items.containsKey(key);
	}

	public final int size() {
		return items.size;
	}

	public final void removeKey(int key) {
		ResourceEntry entry;
		if ((entry = getByKey(key)) != null) {
			items.remove(key);
		}
	}

	public final void add(ResourceEntry entry) {
		if (!hasKey(entry.id)) {
			items.put(entry.id, entry);
		}
	}

	public IntMap items = new IntMap();

}
