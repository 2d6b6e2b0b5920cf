/*
 * An actor read from a stream that carries gold, experience, several inventories, and a list of
 * units it can board. While mountedId is positive, this actor is inactive, and the unit with that
 * id is active with its pathFinder pointing back here. The constructor, mount, dismount and
 * relocate switch both sides together. update, paintEdge and attachTo handle this actor first,
 * then pass the same call to every non-null unit. Units are matched by their level value, which
 * the unit list uses as its key.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PathFinder extends MovingActor {
	public int kind;
	public int gold;
	public int experience;
	public StageData data;
	public EntityList troops;
	public ItemList backpack;
	public UnitList units;
	public StatsTable worn;
	public ItemTable quests;

	public NetConnection listener;
	
	public int mountedId;

	public PathFinder(DataInputStream dis) throws IOException {
		super(dis);
		id2 = dis.readInt();
		setText(dis.readUTF());
		kind = dis.readInt();
		gold = dis.readInt();
		experience = dis.readInt();		
		mountedId = dis.readInt();
		// The stream holds the lists in this order: stage data, troops, backpack, worn,
		// units, then quests.
		data = new StageData(dis); 
		troops = new EntityList(dis);
		backpack = new ItemList(dis);
		worn = new StatsTable(dis);
		units = new UnitList(dis);
		quests = new ItemTable(dis);

		listener = null;
		setActive(true);
		Player monster;
		// A saved mountedId restores the mounted state. If no unit has that id, the actor stays
		// active but mountedId stays set, so getMode still reports 2.
		if (mountedId > 0) {
			monster = units.getMountedUnit(mountedId);
			if (monster != null) {
				setActive(false);
				active = false;
				monster.setActive(true);
				monster.pathFinder = this;
			}
		}
	}

	/**
	 * listener is null until attachTo runs, so calling this earlier throws NullPointerException.
	 */
	public final void send(SaveRecord record) {
		listener.send(record);
	}

	public final void setTroops(EntityList newTroops) {
		this.troops = null;
		this.troops = newTroops;
	}

	public final String getTypeName() {
		// Kind values 1 to 4 map to resource strings 35 to 38, and any other kind gives an empty
		// name.
		switch (kind) {
			case 1:  
				return ResourceManager.getString(35);
			case 2:
				return ResourceManager.getString(36);
			case 3:	
				return ResourceManager.getString(37);
			case 4:
				return ResourceManager.getString(38);				
			default: 
				return "";
		}
	}

	public final void addGold(int gain) {
		this.gold += gain;
	}

	public final void addExperience(int delta) {
		this.experience += delta;
	}

	public final void update(long now, int keys, int typed, boolean first) {
		super.update(now, keys, typed, first);
		int size = units.size();
		for (int i = 0; i < size; i++) {
			Player monster = units.getUnit(i);
			if (monster != null) {
				monster.update(now, keys, typed, first);
			}
		}
	}

	/**
	 * Places this actor at (monsterX, monsterY). If mounted, the ridden unit is left at (pathX,
	 * pathY), detached and inactive, and this actor becomes active again. Otherwise every unit is
	 * moved to (pathX, pathY).
	 */
	public final void relocate(int monsterX, int monsterY, int pathX, int pathY) {
		setTilePos(monsterX, monsterY);
		clearPath();
		if (mountedId > 0) {
			Player monster;
			monster = units.getMountedUnit(mountedId);			
			if (monster != null) {
				monster.setActive(false);
				monster.pathFinder = null;
				monster.steps = 0;
				monster.setTilePos(pathX, pathY);
				monster.clearPath();
			}			
			setActive(true);
			this.active = true;
			mountedId = 0;
		} else {
			int size = units.size();
			for (int i = 0; i < size; i++) {
				MovingActor monster = units.getUnit(i);
				if (monster != null) {
					monster.setTilePos(pathX, pathY);
					monster.clearPath();
				}
			}
		}
	}
	
	public final void paintEdge(byte view, Graphics g) {
		super.paintEdge(view, g);
		int size = units.size();
		for (int i = 0; i < size; i++) {
			MovingActor actor = units.getUnit(i);
			if (actor != null) {
				actor.paintEdge(view, g);
			}
		}
	}

	/**
	 * Returns 2 while riding a unit and 1 on foot.
	 */
	public final byte getMode() {
		if (mountedId > 0) {
			return 2;
		}
		return 1;
	}

	public final void attachTo(BoardView view, NetConnection con) {
		attachToMap(view);
		this.listener = con;
		int size = units.size();
		for (int i = 0; i < size; i++) {
			MovingActor monster = units.getUnit(i);
			if (monster != null) {
				monster.attachToMap(view);
			}
		}
	}
	
	/**
	 * True when any unit's tile is near this actor's tile. It is false while mounted, whatever the
	 * units' positions.
	 */
	public final boolean isNextToShip() {		
		if (mountedId > 0) {
			return false;
		} else {
			Player monster;
			for (int i = 0, size = units.size(); i < size; i++) {
				monster = units.getUnit(i);
				if (monster != null) {
					if (monster.tile.isNear(this.tile)) {	
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks the eight neighbours in the same order as findAdjacentTile, so it is true exactly
	 * when that method would return a point. It is false whenever the actor is not mounted.
	 */
	public final boolean canLand() {
		int x, y;
		if (mountedId > 0) {
			x = tile.x;
			y = tile.y;
			if (isFree(x - 1, y - 1)) {
				return true;
			}
			if (isFree(x - 1, y)) {
				return true;
			}
			if (isFree(x - 1, y + 1)) {
				return true;
			}
			if (isFree(x, y - 1)) {
				return true;
			}
			if (isFree(x, y + 1)) {
				return true;
			}
			if (isFree(x + 1, y - 1)) {
				return true;
			}
			if (isFree(x + 1, y)) {
				return true;
			}
			if (isFree(x + 1, y + 1)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scan order is column x-1 from top to bottom, then (x, y-1) and (x, y+1), then column x+1,
	 * and the first free tile wins. Example: at (5,5) with only (6,4) and (4,6) free, (4,6) is
	 * returned.
	 */
	private Point findAdjacentTile() {
		int x, y;
		if (mountedId > 0) {
			x = tile.x;
			y = tile.y;
			if (isFree(x - 1, y - 1)) {
				return new Point(x - 1, y - 1);
			}
			if (isFree(x - 1, y)) {
				return new Point(x - 1, y);
			}
			if (isFree(x - 1, y + 1)) {
				return new Point(x - 1, y + 1);
			}
			if (isFree(x, y - 1)) {
				return new Point(x, y - 1);
			}
			if (isFree(x, y + 1)) {
				return new Point(x, y + 1);
			}
			if (isFree(x + 1, y - 1)) {
				return new Point(x + 1, y - 1);
			}
			if (isFree(x + 1, y)) {
				return new Point(x + 1, y);
			}
			if (isFree(x + 1, y + 1)) {
				return new Point(x + 1, y + 1);
			}
		}
		return null;
	}	
		
	/**
	 * Returns the level, which is the unit-list key, of the first unit near this actor, or 0 if
	 * none is near. mount applies the same nearness test.
	 */
	public final int getAdjacentShipId() {
		Player monster;
		for (int i = 0, size = units.size(); i < size; i++) {
			monster = units.getUnit(i);
			if (monster != null) {
				if (monster.tile.isNear(this.tile)) {	
					return monster.level;
				}
			}
		}
		return 0;
	}

	/**
	 * A unit with an existing level merges its moves into that entry. Gold is reduced without a
	 * lower bound.
	 */
	public final void addShip(BoardView view, Player monster, int price) {
		monster.attachToMap(view);
		units.addUnit(monster);
		gold -= price;
	}	
	
	/**
	 * price is added to gold, not subtracted. The move can remove the unit entirely.
	 */
	public final void removeShips(int unitId, int delta, int price) {
		units.moveUnit(unitId, delta);
		gold += price;		
	}
	
	public final void setVisible(boolean visible) {	
		MovingActor monster;
		if (mountedId > 0) {
			monster = units.getMountedUnit(mountedId);
			if (monster != null) {
				monster.setVisible(visible);
			}
		} 
		super.setVisible(visible);
	}
	
	/**
	 * The first nearby unit is boarded: this actor moves onto that unit's tile and hands control
	 * to it. With no unit near, nothing changes.
	 */
	public final void mount() {
		Player monster;
		for (int i = 0, size = units.size(); i < size; i++) {
			monster = units.getUnit(i);
			if (monster != null) {
				if (monster.tile.isNear(this.tile)) {	
					setActive(false);
					active = false;
					monster.setActive(true);
					monster.pathFinder = this;
					mountedId = monster.level;
					setTilePos(monster.tile.x, monster.tile.y);
					clearPath();
					return;
				}
			}
		}
	}
	
	public final Point dismount() {
		Player monster;
		// The free tile must be found before mountedId is cleared, because findAdjacentTile only
		// searches while mounted.
		Point spot = findAdjacentTile();
		monster = units.getMountedUnit(mountedId);			
		if (monster != null) {
			monster.setActive(false);
			monster.pathFinder = null;
			monster.steps = 0;
		}			
		setActive(true);
		this.active = true;
		mountedId = 0;
		setTilePos(spot.x, spot.y);
		clearPath();
		return spot;
	}
	
	/**
	 * All four stat getters read their totals from the worn table.
	 */
	public final int getAttack() {
		return worn.totalAttack();
	}
	
	public final int getDefense() {
		return worn.totalDefense();
	}
	
	public final int getNavigation() {
		return worn.totalNavigation();
	}
	
	public final int getArtillery() {
		return worn.totalArtillery();
	}
	

	public final void addQuest(ResourceEntry quest) {
		quests.add(quest);
	}

	public final void removeQuest(int index) {
		quests.removeKey(index);
	}
	
}
