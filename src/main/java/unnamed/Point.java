/*
 * Holds an integer tile coordinate and answers proximity tests against other points or raw
 * coordinates. The pixel helpers treat each tile as 16 pixels, with its center 8 pixels in.
 */
package unnamed;

public final class Point {
  public int x;
  
  public int y;
  
  public Point() {
    set(0, 0);
  }
  
  public Point(int x, int y) {
    set(x, y);
  }
  
  public Point(Point other) {
    set(other.x, other.y);
  }
  
  private void set(int x, int y) {
    this.x = x;
    this.y = y;
  }
  
  public final boolean equalsPoint(Point other) {
    if (this.x == other.x && this.y == other.y)
      return true; 
    return false;
  }
  
  public final boolean isNear(Point other) {
    int dx = this.x - other.x;
    int dy = this.y - other.y;
    // A squared distance below 3 allows only 0, 1 or 2, so this accepts the same tile and its
    // eight neighbours; (1,1) gives 2 and passes, while (2,0) gives 4 and fails.
    if (dx * dx + dy * dy < 3)
      return true; 
    return false;
  }
  
  public final int getCenterX() {
    // Tile 3 gives 3*16+8 = 56, the pixel center of that tile.
    return this.x * 16 + 8;
  }
  
  public final int getPixelX() {
    return this.x * 16;
  }
  
  public final int getPixelY() {
    return this.y * 16;
  }
  
  public final boolean isWithinRadius(Point other, int radiusSquared) {
    // The comparison is on squared distance, so callers pass the radius already squared; a radius
    // of 2 means 4, and the bound is inclusive.
    if ((other.x - this.x) * (other.x - this.x) + (other.y - this.y) * (other.y - this.y) <= radiusSquared)
      return true; 
    return false;
  }
  
  public final boolean isWithinBox(Point other, int halfSize) {
    // A square test that is inclusive on every edge; halfSize 1 around (5,5) covers 4 to 6 on each
    // axis.
    if (other.x >= this.x - halfSize && other.x <= this.x + halfSize && other.y >= this.y - halfSize && other.y <= this.y + halfSize)
      return true; 
    return false;
  }
  
  public final boolean isWithinBoxAt(int x, int y, int halfSize) {
    if (x >= this.x - halfSize && x <= this.x + halfSize && y >= this.y - halfSize && y <= this.y + halfSize)
      return true; 
    return false;
  }
  
  public final boolean isWithinRadiusAt(int x, int y, int radiusSquared) {
    if ((x - this.x) * (x - this.x) + (y - this.y) * (y - this.y) <= radiusSquared)
      return true; 
    return false;
  }
  
  public static int tileToCenterX(int tileX) {
    return tileX * 16 + 8;
  }
  
  public final int getCenterY() {
    return this.y * 16 + 8;
  }
  
  public static int tileToCenterY(int tileY) {
    return tileY * 16 + 8;
  }
  
  /**
   * Here this point is tested against another point's box, with a separate half size per axis
   * taken from halfSize.x and halfSize.y.
   */
  public final boolean isWithinExtent(Point center, Point halfSize) {
    if (this.x >= center.x - halfSize.x && this.x <= center.x + halfSize.x && this.y >= center.y - halfSize.y && this.y <= center.y + halfSize.y)
      return true; 
    return false;
  }
}
