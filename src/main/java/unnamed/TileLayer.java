/*
 * Holds one grid layer built by read, in one of two forms. A plain layer keeps per-position byte
 * arrays indexed [x][y], with x below cols and y below rows. A packed layer keeps, for each 16x16
 * cell, a reference resolved through ResourceManager.getRoom, a rotation and a name. Its getters
 * split a position into a cell index and a local point, rotate that point by the cell's rotation,
 * and ask the referenced layer. On a plain layer, setTables must follow read to attach the lookup
 * tables and move sprite entries with nonzero size bytes out of the grid into items.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TileLayer {

    /**
     * In a packed layer cols and rows count 16x16 cells, not positions.
     */
    private byte     cols                 = 0;
    private byte     rows                 = 0;
    public byte     originX              = 0;
    public byte     originY              = 0;
    private byte[][] tiles                = null;
    private byte[][] tileAttrs            = null;
    private byte[][] spriteIds            = null;
    private byte[][] spriteFrames         = null;
    private byte[][] flags                = null;
    private int      itemCount            = 0;
    private TileInfo[] items                = null;
    private LookupTable   cellTable            = null;
    private LookupTable   tileSet              = null;
    // packed layers are built from 16x16 cells that refer to other layers
    private boolean  packed               = false;
    /**
     * Each cell's reference is passed to ResourceManager.getRoom to obtain the layer that supplies
     * its content.
     */
    private int[][]  cellRefs             = null;
    private String[][] cellNames          = null;
    private byte[][] cellRotations        = null;
    private static final int CELL_SIZE = 16;
   
    
    
    /**
     * A packed layer with cols 3 is 48 positions wide.
     */
    public final int getWidth() {
        return packed ? cols * CELL_SIZE : cols;
    }
    public final int getHeight() {
        return packed ? rows * CELL_SIZE : rows;
    }
    public final int getTileSetWidth() {
        return tileSet.mapWidth;
    }
    public final int getCellTableWidth() {
        return cellTable.mapWidth;
    }
    /**
     * In a packed layer, a cell whose reference resolves to null reads as 0. Every packed getter
     * below follows the same rule.
     */
    public final byte getTile(final int px, final int py) {
        if (packed) {
            TileLayer layer = getLayerAt(px, py);
            if (layer == null) {
                return 0;
            }
            Point local = toLocalCoords(px, py);
            return layer.getTile(local.x, local.y);
        }
        return tiles[px][py];
    }
    /**
     * A plain layer reads spriteIds here, so entries that setTables moved into items read as 0.
     */
    public final byte getTileAttr(final int px, final int py) {
        if (packed) {
            TileLayer layer = getLayerAt(px, py);
            if (layer == null) {
                return 0;
            }
            Point local = toLocalCoords(px, py);
            return layer.getTileAttr(local.x, local.y);
        }
        return spriteIds[px][py];
    }
    /**
     * A plain layer has no cell names and returns an empty string.
     */
    public final String getCellName(final int px, final int py) {
        if (packed) {
            return cellNames[toCellX(px)][toCellY(py)];
        }
        return "";
    }

    /**
     * The tile value at the position is the key into cellTable. The height variant uses the same
     * key with lookupRotation.
     */
    public final int getCellWidthAt(final int px, final int py) {
        return cellTable.lookupSlot(getTile(px, py));
    }
    public final int getCellHeightAt(final int px, final int py) {
        return cellTable.lookupRotation(getTile(px, py));
    }
    public final int getFrameWidth(final int tileId) {
        return tileSet.lookupSlot(tileId);
    }
    public final int getFrameHeight(final int tileId) {
        return tileSet.lookupRotation(tileId);
    }
    
    /**
     * A packed layer visits every cell touched by the inclusive range. It maps each item of the
     * referenced layer through the cell's rotation, shifts it by the cell origin, and adds a copy
     * when the result lies inside the range.
     */
    public final void collectItems(final Vector to, final int fromX, final int fromY, final int toX, final int toY) {
        if (packed) {
            int i;
            int cellStartX = toCellX(fromX);
            int cellStartY = toCellY(fromY);
            int cellEndX = toCellX(toX);
            int cellEndY = toCellY(toY);
            for (i = cellStartX; i <= cellEndX; i++) {
                for (int j = cellStartY; j <= cellEndY; j++) {
                    TileLayer layer = ResourceManager.getRoom(cellRefs[i][j]);
                    if (layer != null) {
                        int k = 0;
                        while (k < layer.itemCount) {
                            TileInfo info = layer.items[k];
                            // Items with rotation 3 mirror about the negated offset. frame is the
                            // other centre coordinate.
                            int centerX = (info.rotation == 3) ? -info.offset : info.offset;
                            int centerY = info.frame;
                            Point pt = RandomUtil.mirrorPoint(new Point(info.x, info.y), cellRotations[i][j], CELL_SIZE - 1, new Point(centerX, centerY));
                            // For cell (1,2), a mirrored point (4,5) becomes (20,37).
                            centerX = pt.x + i * CELL_SIZE;
                            centerY = pt.y + j * CELL_SIZE;
                            if (centerX >= fromX && centerX <= toX && centerY >= fromY && centerY <= toY) {
                                // Copying keeps the shared referenced layer's own items unchanged.
                                TileInfo copy = new TileInfo(info);
                                copy.x = centerX;
                                copy.y = centerY;
                                to.addElement(copy);
                            }
                            k++;
                        }
                    }
                }
            }
            return;
        }
        // A plain layer adds all of its items, unfiltered by range, as the same objects.
        for (int l = 0; l < itemCount; l++) {
            to.addElement(items[l]);
        }
    }

    public final byte getSpriteId(final int px, final int py) {
        if (packed) {
            TileLayer layer = getLayerAt(px, py);
            if (layer == null) {
                return 0;
            }
            Point local = toLocalCoords(px, py);
            return layer.getSpriteId(local.x, local.y);
        }
        return spriteFrames[px][py];
    }

    public final byte getSpriteFrame(final int px, final int py) {
        if (packed) {
            TileLayer layer = getLayerAt(px, py);
            if (layer == null) {
                return 0;
            }
            Point local = toLocalCoords(px, py);
            int cx = toCellX(px);
            int cy = toCellY(py);
            // The referenced layer's value is turned by this cell's rotation, so it follows the
            // way the cell is rotated.
            return (byte)RandomUtil.rotateDirection(layer.getSpriteFrame(local.x, local.y), cellRotations[cx][cy]);
        }
        return tileAttrs[px][py];
    }
    public final byte getFlags(final int px, final int py) {
        if (packed) {
            TileLayer layer = getLayerAt(px, py);
            if (layer == null) {
                return 0;
            }
            Point local = toLocalCoords(px, py);
            return layer.getFlags(local.x, local.y);
        }
        return flags[px][py];
    }
    
    /**
     * Runs only on plain layers, because packed layers leave spriteIds null. Each nonzero
     * spriteIds entry whose two tileSet bytes are not both zero becomes a TileInfo, with its
     * spriteFrames value as rotation, and both grid entries are zeroed. A second call therefore
     * rebuilds items without the entries moved by the first.
     */
    public final void setTables(final LookupTable cellTable, final LookupTable tileSet) {
        byte x;
        byte y;
        byte val;
        
        this.cellTable = cellTable;
        this.tileSet  = tileSet;
        if (spriteIds != null) {
            Vector o = new Vector();
            for (x = 0; x < cols; x++) {
                for (y = 0; y < rows; y++) {
                    val = spriteIds[x][y];
                    if (val > 0) {
                        byte w = tileSet.getFirstByte(val);
                        byte h = tileSet.getSecondByte(val);
                        
                        if (w != 0 || h != 0) {
                            o.addElement(new TileInfo(val, x, y, w, h, spriteFrames[x][y]));
                            spriteIds[x][y] = 0;
                            spriteFrames[x][y] = 0;
                        }
                    }
                }
            }
            itemCount = o.size();
            items = new TileInfo[itemCount];
            for (int i = 0; i < itemCount; i++) {
                items[i] = (TileInfo)o.elementAt(i);
            }
        }
    }
    /**
     * Reads a skipped int, then cols, rows, originX, originY and a packed flag byte. A packed
     * layer then has an int reference, a rotation byte and a UTF name per cell. A plain layer has
     * tile, attribute and flag bytes per cell, then a sparse sprite list. Both read cells x-major.
     * Any IOException yields null rather than a partial layer.
     */
    public static TileLayer read(final DataInputStream in) {
        TileLayer ret = null;
        try {
            ret = new TileLayer();
            in.readInt();
            ret.cols = in.readByte();
            ret.rows = in.readByte();
            ret.originX = in.readByte();
            ret.originY = in.readByte();
            // Any positive flag byte means packed; zero or negative means plain.
            if (in.readByte() > 0) {
                ret.packed = true;
            } else {
                ret.packed = false;
            }
            if (ret.packed) {
                ret.cellRefs = new int[ret.cols][ret.rows];
                ret.cellRotations = new byte[ret.cols][ret.rows];
                ret.cellNames = new String[ret.cols][ret.rows];
                for (int x = 0; x < ret.cols; x++) {
                    for (int y = 0; y < ret.rows; y++) {
                        ret.cellRefs[x][y] = in.readInt();
                        ret.cellRotations[x][y] = in.readByte();
                        ret.cellNames[x][y] = in.readUTF();
                    }
                }
            } else {
                ret.tiles      = new byte[ret.cols][ret.rows];
                ret.tileAttrs  = new byte[ret.cols][ret.rows];
                ret.spriteIds  = new byte[ret.cols][ret.rows];
                ret.spriteFrames = new byte[ret.cols][ret.rows];
                ret.flags = new byte[ret.cols][ret.rows];
                for (int x = 0; x < ret.cols; x++) {
                    for (int y = 0; y < ret.rows; y++) {
                        ret.tiles[x][y] = in.readByte();
                        ret.tileAttrs[x][y] = in.readByte();
                        ret.flags[x][y] = in.readByte();
                        ret.spriteIds[x][y] = 0;
                        ret.spriteFrames[x][y] = 0;
                    }
                }
                // Each list entry is x, y, id and frame. Positions not listed keep 0, and a
                // repeated position takes the later entry.
                int count = in.readInt();
                for (int j = 0; j < count; j++) {
                    int x2 =  in.readByte();
                    int y2 =  in.readByte();
                    byte spriteId = in.readByte();
                    byte spriteFrame = in.readByte();
                    ret.spriteIds[x2][y2] = spriteId;
                    ret.spriteFrames[x2][y2] = spriteFrame;
                }
            }
        } catch (IOException e) {
            ret = null;
        }
        return ret;
    }
    private TileLayer getLayerAt(final int px, final int py) {
        return ResourceManager.getRoom(cellRefs[toCellX(px)][toCellY(py)]);
    }
    
    /**
     * Integer division by the cell size, so 37 gives cell 2.
     */
    private static int toCellX(final int n) {
        return n / CELL_SIZE;
    }
    
    private static int toCellY(final int n) {
        return n / CELL_SIZE;
    }
    
    /**
     * px 37 and py 20 fall in cell (2,1) at local (5,4). That point is then rotated within 0..15
     * by the cell's rotation.
     */
    private Point toLocalCoords(final int px, final int py) {
        int cx = toCellX(px);
        int cy = toCellY(py);
        Point p = new Point(px - cx * CELL_SIZE, py - cy * CELL_SIZE);
        return RandomUtil.rotatePoint(p, cellRotations[cx][cy], CELL_SIZE - 1);
    }
    public TileLayer() {
        itemCount     = 0;
        flags         = null;
        cellTable     = null;
        tileSet       = null;
        packed        = false;
        cellRefs      = null;
        cellRotations = null;
    }
}
