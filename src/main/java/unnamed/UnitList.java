package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitList { 
	public IntMap units;
	
	/**
	 * The first int is read and discarded. Units are keyed by their level.
	 */
	public UnitList(DataInputStream dis) throws IOException {
		units = new IntMap();
		dis.readInt();
		int size = dis.readInt();
		Player monster;
		for (int i = 0; i < size; i++) {
			monster = new Player(dis);
			units.put(monster.level, monster);
		}
	}
	
	/**
	 * index is a position in the map's value array and can hold null, so callers check for it.
	 */
	public final Player getUnit(int index) {
		return (Player) units.values[index];
	}

	public final Player getMountedUnit(int unitId) {
		return (Player) units.get(unitId);
	}	
	
	public final int size() {
		return units.size;
	}	
	
	/**
	 * A unit is removed when its count would drop below 1. For example, with a count of 3, delta 3
	 * removes it and delta 2 leaves 1.
	 */
	public final void moveUnit(int unitId, int delta) {
		Player monster;
		monster = getMountedUnit(unitId);			
		if (monster != null) {
			if (monster.count - delta < 1) {
				units.remove(unitId);
			} else {
				monster.addCount(-delta);
			}
		}
	}
	
	/**
	 * For a level already present, only the count is added; the passed object is not stored.
	 */
	public final void addUnit(Player units2) {
		Player monster;
		monster = getMountedUnit(units2.level);	
		if (monster != null) {
			monster.addCount(units2.count);
		} else {
			units.put(units2.level, units2);
		}
	}

}
