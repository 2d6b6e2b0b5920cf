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
  public Actor(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean) {
    this.active = paramBoolean;
    this.x = paramInt2;
    this.y = paramInt3;
    this.id = paramInt1;
    this.width = paramInt4;
    this.height = paramInt5;
  }
  
  public final void setPosition(int paramInt1, int paramInt2) {
    this.x = paramInt1;
    this.y = paramInt2;
  }
  
  /**
   * Moves by a relative offset.
   */
  public final void move(int paramInt1, int paramInt2) {
    setPosition(this.x + paramInt1, this.y + paramInt2);
  }
  
  public final void setVelocity(int paramInt1, int paramInt2) {
    this.width = paramInt1;
    this.height = paramInt2;
  }
  
  public final void adjustY(int paramInt) {
    this.y += paramInt;
  }
}
