package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Eleven ints read in a fixed order; the stream layout must match the field order.
 */
public final class StageData {
  public int id;
  
  public int type;
  
  public int x;
  
  public int y;
  
  public int width;
  
  public int health;
  
  public int speed;
  
  public int damage;
  
  public int reward;
  
  public int cost;
  
  public int active;
  
  public StageData(DataInputStream paramDataInputStream) throws IOException {
    this.id = paramDataInputStream.readInt();
    this.type = paramDataInputStream.readInt();
    this.x = paramDataInputStream.readInt();
    this.y = paramDataInputStream.readInt();
    this.width = paramDataInputStream.readInt();
    this.health = paramDataInputStream.readInt();
    this.speed = paramDataInputStream.readInt();
    this.damage = paramDataInputStream.readInt();
    this.reward = paramDataInputStream.readInt();
    this.cost = paramDataInputStream.readInt();
    this.active = paramDataInputStream.readInt();
  }
  
  public StageData(StageData paramStageData) {
    this.id = paramStageData.id;
    this.type = paramStageData.type;
    this.x = paramStageData.x;
    this.y = paramStageData.y;
    this.width = paramStageData.width;
    this.health = paramStageData.health;
    this.speed = paramStageData.speed;
    this.damage = paramStageData.damage;
    this.reward = paramStageData.reward;
    this.cost = paramStageData.cost;
    this.active = paramStageData.active;
  }
  
  /**
   * Only the exact value 1 counts as active; any other value is inactive.
   */
  public final boolean isActive() {
    if (this.active == 1)
      return true; 
    return false;
  }
  
  /**
   * These add a delta to the field; a negative value lowers it.
   */
  public final void addHealth(int paramInt) {
    this.health += paramInt;
  }
  
  public final void addSpeed(int paramInt) {
    this.speed += paramInt;
  }
  
  public final void addDamage(int paramInt) {
    this.damage += paramInt;
  }
  
  public final void addReward(int paramInt) {
    this.reward += paramInt;
  }
}
