package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Arrays are indexed by entry index; keys map to indexes through findIndexByKey.
 */
public final class TileMap {
  public int count;
  
  public int depth;
  
  public int capacity;
  
  public byte[] keys;
  
  public short[] heights;
  
  public short[] xOffsets;
  
  public short[] yOffsets;
  
  public short[] widths;
  
  public byte[] lengths;
  
  public byte[][] frames;
  
  private TileMap(int paramInt1, int paramInt2, int paramInt3) {
    // With a count or depth below 1 the fields stay zero and the arrays stay null.
    if (paramInt2 < 1 || paramInt3 < 1)
      return; 
    this.count = paramInt2;
    this.depth = paramInt3;
    this.capacity = 200;
    this.keys = new byte[this.count];
    this.heights = new short[this.count];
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
      this.heights[i] = 0;
    } 
  }
  
  private void setEntry(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7) {
    // Out-of-range indexes and lengths below 1 are dropped without error, and the frames start at
    // zero.
    if (paramInt2 < 0 || paramInt2 > this.count - 1)
      return; 
    if (paramInt3 < 1)
      return; 
    this.keys[paramInt2] = (byte)paramInt1;
    this.lengths[paramInt2] = (byte)paramInt3;
    this.frames[paramInt2] = new byte[paramInt3];
    this.xOffsets[paramInt2] = (short)paramInt6;
    this.yOffsets[paramInt2] = (short)paramInt7;
    this.widths[paramInt2] = (short)paramInt4;
    this.heights[paramInt2] = (short)paramInt5;
    for (byte b = 0; b < paramInt3; b++)
      this.frames[paramInt2][b] = 0; 
  }
  
  private void setFrame(int paramInt1, int paramInt2, int paramInt3) {
    if (paramInt1 < 0 || paramInt1 > this.count - 1)
      return; 
    // A frame position past the entry's length is ignored.
    if (paramInt2 < 0 || paramInt2 > this.lengths[paramInt1] - 1)
      return; 
    this.frames[paramInt1][paramInt2] = (byte)paramInt3;
  }
  
  public final byte findIndexByKey(int paramInt) {
    // Narrowed to a signed byte so it compares the same way as the stored keys.
    paramInt = (byte)paramInt;
    for (byte b = 0; b < this.count; b++) {
      if (this.keys[b] == paramInt)
        return b; 
    } 
    // A missing key also gives 0, the same result as a key found at index 0.
    return 0;
  }
  
  public final int getHeight(int paramInt) {
    if (paramInt < 0 || paramInt > this.count - 1)
      return 0; 
    return this.heights[paramInt];
  }
  
  // Header: four ints, then the entry records, then a count of frame records.
  public static TileMap read(InputStream paramInputStream) {
    TileMap tileMap = null;
    DataInputStream dataInputStream = new DataInputStream(paramInputStream);
    try {
      // The first header int is passed on but never stored. The second becomes depth and the third
      // becomes count.
      int i = dataInputStream.readInt();
      int j = dataInputStream.readInt();
      int k = dataInputStream.readInt();
      dataInputStream.readInt();
      TileMap tileMap1 = new TileMap(i, k, j);
      for (int e = 0; e < k; e++) {
        // Record layout: key, length, x offset, y offset, width, height, then the target index.
        // The entry goes in at that index, not in loop order.
        byte b2 = dataInputStream.readByte();
        byte b3 = dataInputStream.readByte();
        short s1 = dataInputStream.readShort();
        short s2 = dataInputStream.readShort();
        short s3 = dataInputStream.readShort();
        short s4 = dataInputStream.readShort();
        byte b4 = dataInputStream.readByte();
        int n = b2;
        int i1 = b3;
        int i2 = s3;
        int i3 = s4;
        int i4 = s1;
        int i5 = s2;
        tileMap1.setEntry(n, b4, i1, i2, i3, i4, i5);
      } 
      int frameCount = dataInputStream.readInt();
      for (int f = 0; f < frameCount; f++) {
        byte b7 = dataInputStream.readByte();
        byte b8 = dataInputStream.readByte();
        byte b9 = dataInputStream.readByte();
        int n = b7;
        int i1 = b8;
        int i2 = b9;
        tileMap1.setFrame(n, i1, i2);
      } 
      tileMap = tileMap1;
    } catch (IOException iOException) {
      tileMap = null;
    } 
    return tileMap;
  }
  
  /**
   * Length-prefixed image bytes; returns null if reading fails.
   */
  public static Image readImage(DataInputStream paramDataInputStream) {
    Image image = null;
    try {
      int i = paramDataInputStream.readInt();
      byte[] arrayOfByte = new byte[i];
      paramDataInputStream.readFully(arrayOfByte, 0, i);
      image = Image.createImage(new ByteArrayInputStream(arrayOfByte, 0, i));
    } catch (IOException iOException) {
      image = null;
    } 
    return image;
  }
}
