package unnamed;

/**
 * Actors start active at the origin with zero size unless given explicit values.
 */
public abstract class Actor {
  public boolean active;
  
  public int x;
  
  public int y;
  
  public int id;
  
  public int width;
  
  public int height;
  
  public Actor() {
    this.active = true;
    this.x = 0;
    this.y = 0;
    this.id = 0;
    this.width = 0;
    this.height = 0;
  }
  
  /**
   * Argument order: id first, then position, size and the active flag.
   */
  public Actor(int id, int x, int y, int width, int height, boolean active) {
    this.active = active;
    this.x = x;
    this.y = y;
    this.id = id;
    this.width = width;
    this.height = height;
  }
  
  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }
  
  /**
   * Moves by a relative offset.
   */
  public final void move(int dx, int dy) {
    setPosition(this.x + dx, this.y + dy);
  }
  
  public final void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
  public final void adjustY(int dy) {
    this.y += dy;
  }
}
