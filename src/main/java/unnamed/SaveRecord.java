/*
 * Record tagged by kind, serialised by write as the kind byte followed by the fields that kind
 * uses. Kinds with no case, such as the default 3, write only that byte. Whatever reads these
 * records must consume the same layout.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveRecord {
	public byte kind = 3;
	public String title;
	public String text;
	public int minValue, maxValue, count, width, sourceId, targetId, slot;
	public byte flags;
	public int level, posX, posY, groupId, extra, index, sub;
	public String label;
	public SaveRecord() {}
	public SaveRecord(byte kind) { this.kind = kind; }

	/**
	 * Example: kind 9 writes 13 bytes: byte 9, then sourceId, posX and posY as 4-byte big-endian
	 * ints. Kinds 1, 2 and 30 need non-null strings, as writeUTF throws NullPointerException on
	 * null.
	 */
	public static void write(DataOutputStream out, SaveRecord rec) throws IOException {
		out.writeByte(rec.kind);
		switch (rec.kind) {
			case 1: out.writeUTF(rec.title); out.writeUTF(rec.text); break;
			case 2: out.writeUTF(rec.title); out.writeUTF(rec.text); out.writeByte(rec.flags); break;
			case 5: out.writeInt(rec.minValue); out.writeInt(rec.maxValue); break;
			case 6: out.writeInt(rec.sourceId); out.writeInt(rec.slot); break;
			case 7: out.writeInt(rec.slot); break;
			case 8: out.writeInt(rec.level); out.writeInt(rec.width); out.writeInt(rec.minValue); out.writeInt(rec.maxValue); break;
			case 9: case 10: out.writeInt(rec.sourceId); out.writeInt(rec.posX); out.writeInt(rec.posY); break;
			case 11: out.writeInt(rec.groupId); out.writeInt(rec.posX); out.writeInt(rec.posY); break;
			case 12: case 13: out.writeInt(rec.groupId); out.writeInt(rec.posY); break;
			case 17: out.writeInt(rec.extra); out.writeInt(rec.width); out.writeInt(rec.minValue); out.writeInt(rec.maxValue); break;
			case 18: out.writeInt(rec.groupId); out.writeInt(rec.count); out.writeInt(rec.index); break;
			case 19: out.writeInt(rec.groupId); out.writeInt(rec.count); break;
			case 20: case 21: out.writeInt(rec.targetId); out.writeInt(rec.posX); out.writeInt(rec.posY); break;
			case 22: out.writeInt(rec.targetId); break;
			case 23: out.writeInt(rec.minValue); out.writeInt(rec.maxValue); break;
			case 25: case 26: case 27: case 28: out.writeInt(rec.posY); break;
			case 29: out.writeInt(rec.posX); out.writeInt(rec.sub); break;
			case 30: out.writeUTF(rec.label); break;
		}
		// Each record is flushed on its own.
		out.flush();
	}
}
