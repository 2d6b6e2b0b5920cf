/*
 * Holds a table read from a binary stream that maps an identifier to a slot index and a rotation
 * value, each bounded by mapHeight. In mode 2 it also holds two 128-entry byte arrays indexed by
 * slot. readFrom builds the table in one pass and returns null if any read fails. The lookup
 * methods fall back to 0 for absent or out-of-range entries, so 0 is also the answer for a missing
 * key.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class LookupTable {
	public int mapWidth;
	public int mapHeight;
	public byte mode;
	public Hashtable slotMap; // Integer -> Integer
	public Hashtable rotMap; // Integer -> Integer

	public byte[] firstBytes;
	public byte[] secondBytes;

	public LookupTable() {
		mapWidth = 0;
		mapHeight = 0;
		mode = 0;
		slotMap = null;
		rotMap = null;
		firstBytes = null;
		secondBytes = null;
	}

	/**
	 * The range check uses mapHeight. For example, with mapHeight 4 a stored 3 is returned but a 4
	 * becomes 0.
	 */
	public final int lookupSlot(int key) {
		Integer value = (Integer) slotMap.get(new Integer(key));
		if (value == null) {
			return 0;
		}
		int idx = value.intValue();
		if ((idx < 0) || (idx > this.mapHeight - 1)) {
			return 0;
		}
		return idx;
	}

	public final int lookupRotation(int rot) {
		Integer value = (Integer) rotMap.get(new Integer(rot));
		if (value == null) {
			return 0;
		}
		int rotation = value.intValue();
		if ((rotation < 0) || (rotation > this.mapHeight - 1)) {
			return 0;
		}
		return rotation;
	}

	/**
	 * An entry is stored only when both slot and rotation lie in 0..mapHeight-1, so a pair is
	 * dropped whole rather than half-stored. A repeated identifier replaces the earlier pair in
	 * both maps.
	 */
	private void putEntry(int identifier, int rotation, int slot) {
		if ((slot < 0) || (slot > this.mapHeight - 1)) {
			return;
		}
		if ((rotation < 0) || (rotation > this.mapHeight - 1)) {
			return;
		}
		rotMap.put(new Integer(identifier), new Integer(rotation));
		slotMap.put(new Integer(identifier), new Integer(slot));
	}

	public final byte getFirstByte(int slot) {
		if (mode != 2) {
			return 0;
		}
		return firstBytes[slot];
	}

	public final byte getSecondByte(int slot) {
		if (mode != 2) {
			return 0;
		}
		return secondBytes[slot];
	}

	public static LookupTable readFrom(DataInputStream dis) {
		try {
			LookupTable table = new LookupTable();
			// Integers that are read and discarded here and below keep the stream positioned on
			// the next field.
			dis.readInt();
			table.mapWidth = dis.readInt();
			table.mapHeight = dis.readInt();
			
			dis.readInt();
			dis.readInt();
			table.mode = dis.readByte();
			int size = dis.readInt();
			table.slotMap = new Hashtable();
			table.rotMap = new Hashtable();

			for (int i = 0; i < size; i++) {
				// Arguments follow stream order: identifier, rotation, then slot. Each byte is
				// sign-extended, so slot or rotation bytes of 128 and above arrive negative and
				// putEntry rejects them.
				table.putEntry(dis.readByte(), dis.readByte(), dis.readByte());
			}

			if (table.mode == 2) { // extended bytes in use.
				table.firstBytes = new byte[128];
				table.secondBytes = new byte[128];
				// reset Bytes
				for (int i = 0; i < 128; i++) {
					table.firstBytes[i] = 0;
					table.secondBytes[i] = 0;
				}
				size = dis.readInt();
				for (int i = 0; i < size; i++) {
					byte slot = dis.readByte();
					byte first = dis.readByte();
					byte second = dis.readByte();
					// Records whose slot falls outside 0..127 are still fully read and then
					// skipped, which keeps the stream in step.
					if ((slot < 0) || (slot >= table.firstBytes.length)) {
						continue;
					}
					table.firstBytes[slot] = first;
					table.secondBytes[slot] = second;
				}
			}
			return table;
		} catch (IOException e) {
		}
		// Any read error yields null, so callers must check the result.
		return null;
	}
}
