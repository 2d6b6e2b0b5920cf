/*
 * Holds one placed object: an id, an int grid position, two offset bytes and a rotation. The copy
 * constructor copies every field, so callers can move the copy without changing the original.
 */
package unnamed;

public final class TileInfo {
    public byte id;
    public int x;
    public int y;
    public byte offset;
    public byte frame;
    public byte rotation;
    public TileInfo(final byte id, final byte x, final byte y, final byte offset, final byte frame, final byte rotation) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.offset = offset;
        this.frame = frame;
        this.rotation = rotation;
    }
    public TileInfo(final TileInfo info) {
        this.id = info.id;
        this.x = info.x;
        this.y = info.y;
        this.offset = info.offset;
        this.frame = info.frame;
        this.rotation = info.rotation;
    }
}
