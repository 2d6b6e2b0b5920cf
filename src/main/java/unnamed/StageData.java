/*
 * Holds one set of unit stats read from a stream as eleven ints in field order. The copy
 * constructor duplicates every field, and the add methods change only attack, defense, navigation
 * or artillery on the instance they are called on, leaving any source copy untouched.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StageData {
  public int id;
  
  public int life;
  
  public int level;
  
  public int damage;
  
  public int cooldown;
  
  public int attack;
  
  public int defense;
  
  public int navigation;
  
  public int artillery;
  
  public int range;
  
  public int active;
  
  /**
   * These eleven reads must stay in this order to match the stream layout; moving one shifts every
   * later value into the wrong field.
   */
  public StageData(DataInputStream in) throws IOException {
    this.id = in.readInt();
    this.life = in.readInt();
    this.level = in.readInt();
    this.damage = in.readInt();
    this.cooldown = in.readInt();
    this.attack = in.readInt();
    this.defense = in.readInt();
    this.navigation = in.readInt();
    this.artillery = in.readInt();
    this.range = in.readInt();
    this.active = in.readInt();
  }
  
  public StageData(StageData other) {
    this.id = other.id;
    this.life = other.life;
    this.level = other.level;
    this.damage = other.damage;
    this.cooldown = other.cooldown;
    this.attack = other.attack;
    this.defense = other.defense;
    this.navigation = other.navigation;
    this.artillery = other.artillery;
    this.range = other.range;
    this.active = other.active;
  }
  
  public final boolean isActive() {
    // Only the exact value 1 counts as active; 0, 2 or -1 all read as inactive.
    if (this.active == 1)
      return true; 
    return false;
  }
  
  public final void addAttack(int delta) {
    this.attack += delta;
  }
  
  public final void addDefense(int delta) {
    this.defense += delta;
  }
  
  public final void addNavigation(int delta) {
    this.navigation += delta;
  }
  
  public final void addArtillery(int delta) {
    this.artillery += delta;
  }
}
