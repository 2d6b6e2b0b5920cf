/*
 * Parses a binary table of animation entries and holds it in parallel arrays indexed by slot. read
 * builds the table through the private constructor, then fills slots with setEntry and frame cells
 * with setFrame. Both setters drop out-of-range indexes instead of throwing. findIndexByKey and
 * getStripX look entries up afterward, and readImage separately decodes a length-prefixed image
 * from a stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TileMap {
  public int count;
  
  public int frameHeight;
  
  public int frameDuration;
  
  public byte[] keys;
  
  public short[] stripXs;
  
  public short[] xOffsets;
  
  public short[] yOffsets;
  
  public short[] widths;
  
  public byte[] lengths;
  
  public byte[][] frames;
  
  private TileMap(int unused, int count, int frameHeight) {
    // With a count or frame height below 1 the fields stay zero and the arrays stay null.
    if (count < 1 || frameHeight < 1)
      return; 
    this.count = count;
    this.frameHeight = frameHeight;
    // Set to 200 whenever the arrays are built; no stream value overrides it.
    this.frameDuration = 200;
    this.keys = new byte[this.count];
    this.stripXs = new short[this.count];
    this.xOffsets = new short[this.count];
    this.yOffsets = new short[this.count];
    this.widths = new short[this.count];
    this.lengths = new byte[this.count];
    this.frames = new byte[this.count][];
    for (int i = 0; i < this.count; i++) {
      this.lengths[i] = 0;
      this.widths[i] = 0;
      this.xOffsets[i] = 0;
      this.yOffsets[i] = 0;
      this.stripXs[i] = 0;
    } 
  }
  
  private void setEntry(int key, int index, int length, int width, int stripX, int xOffset, int yOffset) {
    if (index < 0 || index > this.count - 1)
      return; 
    // A length below 1 leaves the slot unset, so its frames entry stays null and its length stays
    // 0.
    if (length < 1)
      return; 
    // Key and length are narrowed to byte and the size fields to short, so wider values wrap when
    // stored.
    this.keys[index] = (byte)key;
    this.lengths[index] = (byte)length;
    this.frames[index] = new byte[length];
    this.xOffsets[index] = (short)xOffset;
    this.yOffsets[index] = (short)yOffset;
    this.widths[index] = (short)width;
    this.stripXs[index] = (short)stripX;
    for (byte b = 0; b < length; b++)
      this.frames[index][b] = 0; 
  }
  
  private void setFrame(int index, int position, int cell) {
    if (index < 0 || index > this.count - 1)
      return; 
    // The position must fall inside the slot's frame array; an unset slot has length 0, so every
    // write to it is dropped.
    if (position < 0 || position > this.lengths[index] - 1)
      return; 
    this.frames[index][position] = (byte)cell;
  }
  
  public final byte findIndexByKey(int key) {
    // The key is narrowed to byte so it compares with the stored byte keys; a key of 261 matches a
    // stored 5.
    key = (byte)key;
    for (byte b = 0; b < this.count; b++) {
      if (this.keys[b] == key)
        return b; 
    } 
    // When no key matches, slot 0 is returned, the same result as a match in slot 0.
    return 0;
  }
  
  public final int getStripX(int index) {
    // An out-of-range index returns 0 rather than throwing.
    if (index < 0 || index > this.count - 1)
      return 0; 
    return this.stripXs[index];
  }
  
  // Header: four ints, then the entry records, then a count of frame records.
  public static TileMap read(InputStream in) {
    TileMap tileMap = null;
    DataInputStream dataInputStream = new DataInputStream(in);
    try {
      // The first header int is passed on but never stored. The second becomes frameHeight and
      // the third becomes count.
      int unused = dataInputStream.readInt();
      int frameHeight = dataInputStream.readInt();
      int count = dataInputStream.readInt();
      // The fourth header int is read only to advance the stream.
      dataInputStream.readInt();
      TileMap table = new TileMap(unused, count, frameHeight);
      for (int e = 0; e < count; e++) {
        // Record layout: key, length, x offset, y offset, width, strip x, then the target index.
        // The entry goes in at that index, not in loop order.
        byte key = dataInputStream.readByte();
        byte length = dataInputStream.readByte();
        short xOffset = dataInputStream.readShort();
        short yOffset = dataInputStream.readShort();
        short width = dataInputStream.readShort();
        short stripX = dataInputStream.readShort();
        byte index = dataInputStream.readByte();
        table.setEntry(key, index, length, width, stripX, xOffset, yOffset);
      } 
      // Each frame record is three bytes: slot index, position within that slot's frame array, and
      // the cell value.
      int frameCount = dataInputStream.readInt();
      for (int f = 0; f < frameCount; f++) {
        byte index = dataInputStream.readByte();
        byte position = dataInputStream.readByte();
        byte cell = dataInputStream.readByte();
        table.setFrame(index, position, cell);
      } 
      tileMap = table;
    } catch (IOException e) {
      // Any read failure, including a truncated stream, yields null rather than a partly filled
      // table.
      tileMap = null;
    } 
    return tileMap;
  }
  
  public static Image readImage(DataInputStream in) {
    Image image = null;
    try {
      int length = in.readInt();
      // The image bytes follow an int length; readFully throws EOFException on a short stream,
      // which this method turns into null.
      byte[] bytes = new byte[length];
      in.readFully(bytes, 0, length);
      image = Image.createImage(new ByteArrayInputStream(bytes, 0, length));
    } catch (IOException e) {
      image = null;
    } 
    return image;
  }
}
