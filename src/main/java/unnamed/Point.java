package unnamed;

/**
 * Tile coordinates on a 16-pixel grid; the pixel helpers scale by 16.
 */
public final class Point {
  public int x;
  
  public int y;
  
  public Point() {
    Point(0, 0);
  }
  
  public Point(int paramInt1, int paramInt2) {
    Point(paramInt1, paramInt2);
  }
  
  public Point(Point paramPoint) {
    Point(paramPoint.x, paramPoint.y);
  }
  
  /**
   * Shared by all three constructors to set both coordinates.
   */
  private void Point(int paramInt1, int paramInt2) {
    this.x = paramInt1;
    this.y = paramInt2;
  }
  
  public final boolean equalsPoint(Point paramPoint) {
    if (this.x == paramPoint.x && this.y == paramPoint.y)
      return true; 
    return false;
  }
  
  /**
   * Squared distance below 3 accepts the eight neighbours (diagonal gives 2) but not two tiles
   * away (gives 4).
   */
  public final boolean isNear(Point paramPoint) {
    int i = this.x - paramPoint.x;
    int j = this.y - paramPoint.y;
    if (i * i + j * j < 3)
      return true; 
    return false;
  }
  
  public final int getCenterX() {
    // Tile 3 gives 3 * 16 + 8 = 56, the middle of its 16-pixel tile.
    return this.x * 16 + 8;
  }
  
  public final int getPixelX() {
    return this.x * 16;
  }
  
  public final int getPixelY() {
    return this.y * 16;
  }
  
  /**
   * The limit is compared against the squared distance, so a radius of 3 needs 9.
   */
  public final boolean isWithinRadius(Point paramPoint, int paramInt) {
    if ((paramPoint.x - this.x) * (paramPoint.x - this.x) + (paramPoint.y - this.y) * (paramPoint.y - this.y) <= paramInt)
      return true; 
    return false;
  }
  
  /**
   * Inclusive square: 1 covers the 3x3 block around this point.
   */
  public final boolean isWithinBox(Point paramPoint, int paramInt) {
    if (paramPoint.x >= this.x - paramInt && paramPoint.x <= this.x + paramInt && paramPoint.y >= this.y - paramInt && paramPoint.y <= this.y + paramInt)
      return true; 
    return false;
  }
  
  public final boolean isWithinBoxAt(int paramInt1, int paramInt2, int paramInt3) {
    if (paramInt1 >= this.x - paramInt3 && paramInt1 <= this.x + paramInt3 && paramInt2 >= this.y - paramInt3 && paramInt2 <= this.y + paramInt3)
      return true; 
    return false;
  }
  
  public final boolean isWithinRadiusAt(int paramInt1, int paramInt2, int paramInt3) {
    if ((paramInt1 - this.x) * (paramInt1 - this.x) + (paramInt2 - this.y) * (paramInt2 - this.y) <= paramInt3)
      return true; 
    return false;
  }
  
  public static int tileToCenterX(int paramInt) {
    return paramInt * 16 + 8;
  }
  
  public final int getCenterY() {
    return this.y * 16 + 8;
  }
  
  public static int tileToCenterY(int paramInt) {
    return paramInt * 16 + 8;
  }
  
  /**
   * True when this point lies inside the box centred on the first point, with half-widths taken
   * from the second.
   */
  public final boolean isWithinExtent(Point paramPoint1, Point paramPoint2) {
    if (this.x >= paramPoint1.x - paramPoint2.x && this.x <= paramPoint1.x + paramPoint2.x && this.y >= paramPoint1.y - paramPoint2.y && this.y <= paramPoint1.y + paramPoint2.y)
      return true; 
    return false;
  }
}
