package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Battle map holding two groups of units keyed by id: team1 for player1 and team2 for player2.
 * Each unit's roster is set to the opposing group.
 */
public final class Battlefield
	extends GameMap {
	public Battlefield(GameScreen game, NetConnection net_connection, int mapId, PathFinder player1, Fleet player2, int id, int x, int y, int width, int height) {
		super(mapId, id, x, y, width, height);

		// main reference
		this.game = game;

		// player's squad
		this.player1 = player1;

		// enemy's squad
		this.player2 = player2;

		// initialize groups
		team1 = new IntMap();
		team2 = new IntMap();

		// Squad cycling starts off. onKey cycles team1 only while navigable is true; enemy
		// cycling does not depend on it.
		navigable = false;
	}

	// this is the collision detection
	public final boolean canMoveOn(MovingActor who, int tx1, int ty1) {
		// A dead unit skips the occupancy checks, so only the terrain test decides for it.
		if (who.alive) {
			// a unit cannot move on the tile of another unit of player1 group
			Object[] units = team1.values;
			MovingActor unit;
			for (int i = 0; i < team1.size; i++) {
				// Null slots and the moving unit itself are skipped, so a unit never blocks its
				// own tile.
				if ((unit = (MovingActor) units[i]) != null && unit != who && unit.getTileX() == tx1 && unit.getTileY() == ty1) {
					return false;
				}
			}

			// a unit cannot move on the tile of another unit of player2 group
			units = team2.values;
			for (int i = 0; i < team2.size; i++) {
				if ((unit = (MovingActor) units[i]) != null && unit != who && unit.getTileX() == tx1 && unit.getTileY() == ty1) {
					return false;
				}
			}

		}

		// otherwise the map decides
		return super.canPass(who.getMode(), tx1, ty1);
	}

	// make every unit forget the removed one
	private void broadcast(Unit2 dead) {
		// iterate through the groups
		Object[] units = team1.values;

		Unit2 unit;
		for (int i = 0; i < team1.size; i++) {
			if ((unit = (Unit2) units[i]) != null) {
				unit.forgetTarget(dead);
			}
		}

		units = team2.values;
		for (int i = 0; i < team2.size; i++) {
			if ((unit = (Unit2) units[i]) != null) {
				unit.forgetTarget(dead);
			}
		}

	}

	public final void paint(Graphics g) {
		if (!enabled) {
			return;
		}
		// begin clipping
		beginClip(g);

		// terrain
		super.paintTerrain(g);

		// units of both teams, one layer at a time
		paintLayer(g, team1, (byte) 4);
		// Each layer is painted for team1 and then team2, so on the same layer team2 draws over
		// team1. The layer order 4, 2, 1, 3 decides what lies beneath what, and changing it
		// changes the overlap.
		paintLayer(g, team2, (byte) 4);

		paintLayer(g, team1, (byte) 2);
		paintLayer(g, team2, (byte) 2);

		paintLayer(g, team1, (byte) 1);
		paintLayer(g, team2, (byte) 1);

		paintLayer(g, team1, (byte) 3);
		paintLayer(g, team2, (byte) 3);

		// Objects and map units are painted after both teams, so they appear on top of them.
		super.paintObjects(g);

		super.paintUnits(g);

		// draw player's squad
		int offset = 15;
		// Player detail rows start 15 pixels below the top and step 12 down. Three units land at
		// y+15, y+27 and y+39.
		Object[] units = team1.values;
		Unit2 unit;
		for (int i = 0; i < team1.size; i++) {
			if ((unit = (Unit2) units[i]) != null) {
				unit.paintDetail(g, x + 20, y + offset);
				offset += 12;
			}
		}

		// draw enemy's group
		offset = height - 28;
		// Enemy rows start at height-28 and step 12 up, so the two lists grow toward each other
		// from opposite edges.
		units = team2.values;
		for (int i = 0; i < team2.size; i++) {
			if ((unit = (Unit2) units[i]) != null) {
				unit.paintDetail(g, x + 20, y + offset);
				offset -= 12;
			}
		}

		// end clipping
		endClip(g);
	}

	public final void update(long now, int keys, int typed, boolean first) {
		// local copy of the players army arrays
		Object[] units1 = team1.values;
		Object[] units2 = team2.values;

		// (update) player soldiers
		Unit2 unit;
		// Every unit is updated before the map's own update runs.
		for (int i = 0; i < team1.size; i++) {
			if ((unit = (Unit2) units1[i]) != null) {
				unit.update(now, keys, typed, first);
			}
		}

		// (update) enemy soldiers
		for (int i = 0; i < team2.size; i++) {
			if ((unit = (Unit2) units2[i]) != null) {
				unit.update(now, keys, typed, first);
			}
		}

		super.update(now, keys, typed, first);
	}

	public final void onKey(int keys, int typed, boolean first) {
		super.onKey(keys, typed, first);

		// Cycling needs at least two units; with one there is nothing to switch to.
		if (navigable && first && team1.size > 1) {
			/* toggle active unit forwards */
			if ((typed & 32) != 0) {
				Object[] units = team1.values;
				MovingActor unit;
				for (int i = 0; i < team1.size; i++) {
					// The loop breaks after handing the active flag on. Without the break it would
					// find the next unit active and advance again. The last index wraps to index
					// 0.
					if ((unit = (MovingActor) units[i]) != null && unit.isActive()) {
						unit.setActive(false);
						/* select next unit */
						if (i == team1.size - 1) {
							((MovingActor) units[0]).setActive(true);
							break;
						}

						((MovingActor) units[i + 1]).setActive(true);
						break;
					}
				}

			}
			/* toggle active unit backwards */
			if ((typed & 8) != 0) {
				Object[] units = team1.values;
				MovingActor unit;
				// The same search runs from the end, and index 0 wraps to the last unit.
				for (int i = team1.size - 1; i >= 0; i--) {
					if ((unit = (MovingActor) units[i]) != null && unit.isActive()) {
						unit.setActive(false);
						/* select previous unit */
						if (i == 0) {
							((MovingActor) units[team1.size - 1]).setActive(true);
							break;
						}

						((MovingActor) units[i - 1]).setActive(true);
						break;
					}
				}

			}
		}

		/* option to switch between enemy units */
		if (first && team2.size > 1) {
			/* selects the next enemy unit */
			if ((typed & 2048) != 0) {
				// Enemy cycling moves the selected flag, using bits 2048 and 512, whether or not
				// navigable is set.
				Object[] units = team2.values;
				Unit2 unit;
				for (int i = 0; i < team2.size; i++) {
					if ((unit = (Unit2) units[i]) != null && unit.selected) {
						unit.setSelected(false);
						/* select next unit */
						if (i == team2.size - 1) {
							((Unit2) units[0]).setSelected(true);
							break;
						}

						((Unit2) units[i + 1]).setSelected(true);
						break;
					}
				}

			}
			/* selects the previous enemy unit */
			if ((typed & 512) != 0) {
				Object[] units = team2.values;
				Unit2 unit;
				for (int i = team2.size - 1; i >= 0; i--) {
					if ((unit = (Unit2) units[i]) != null && unit.selected) {
						unit.setSelected(false);
						/* select previous unit */
						if (i == 0) {
							((Unit2) units[team2.size - 1]).setSelected(true);
							break;
						}

						((Unit2) units[i - 1]).setSelected(true);
						break;
					}
				}

			}
		}
	}

	/* set target policy 1 on the selected unit */
	public final void orderAttackSelected() {
		Object[] units = team1.values;
		Unit2 unit;
		for (int i = 0; i < team1.size; i++) {
			// Only the first selected team1 unit is changed, and its special target is cleared
			// before the policy is set.
			if ((unit = (Unit2) units[i]) != null && unit.selected) {
				/* clear special target */
				unit.clearTarget();
				unit.targetPolicy = 1;
				break;
			}

		}

	}

	/* set target policy 2 on the selected unit */
	public final void orderAttackNearest() {
		Object[] units = team1.values;
		Unit2 unit;
		for (int i = 0; i < team1.size; i++) {
			if ((unit = (Unit2) units[i]) != null && unit.selected) {
				/* clear special target */
				unit.clearTarget();
				unit.targetPolicy = 2;
				break;
			}

		}

	}

	/* set target policy 1 on all warriors */
	public final void orderAllAttackSelected() {
		Object[] units = team1.values;
		Unit2 unit;
		for (int i = 0; i < team1.size; i++) {
			// Applies to every team1 unit, clearing each special target first.
			if ((unit = (Unit2) units[i]) != null) {
				/* clear special target */
				unit.clearTarget();
				unit.targetPolicy = 1;
			}

		}

	}

	/* set target policy 2 on all warriors */
	public final void orderAllAttackNearest() {
		Object[] units = team1.values;
		Unit2 unit;
		for (int i = 0; i < team1.size; i++) {
			if ((unit = (Unit2) units[i]) != null) {
				/* clear special target */
				unit.clearTarget();
				unit.targetPolicy = 2;
			}

		}

	}

	private void addToTeam1(Unit2 unit) {
		// Null units and ids already present are ignored, so a repeated add leaves the existing
		// unit untouched.
		if (unit != null && !team1.containsKey(unit.getId())) {
			boolean first = false;

			/* empty squad mean that new unit is selectable */
			if (team1.size == 0) {
				first = true;
			}

			/* add to warriors list */
			team1.put(unit.getId(), unit);

			/* the first warrior is selected to move */
			if (first) {
				// The first unit placed into an empty squad becomes the active one.
				unit.setActive(true);
			}

			unit.attachToMap(this);
			// A unit's roster is the opposing group. team1 units get team2 here, and addToTeam2
			// does the reverse.
			unit.roster = team2;
			unit.listener = player1.listener;

			/* set the stat bonuses for this soldier */
			unit.setOwner(player1.data, player1.getAttack(), player1.getDefense(), player1.getNavigation(), player1.getArtillery());

			unit.refreshLabel();
		}
	}

	private void removeFromTeam1(int id) {
		/* removes unit with given ID from squad */
		Unit2 w;
		// Ids not in the squad are ignored.
		if ((w = (Unit2) team1.get(id)) != null) {
			// The unit is removed from the map before broadcast, so only the remaining units are
			// told to forget it.
			team1.remove(id);

			/* visual effects */
			broadcast(w);
			addObject(new TimedSprite(121, w.tile.getPixelX(), w.tile.getPixelY(), GameScreen.now, 600L));

			/* reselect a new warrior if it was the selected one */
			if (w.selected) {
				// The first remaining unit takes over. If the squad is now empty, none is chosen.
				Object[] units = team1.values;
				Unit2 w1;
				for (int i = 0; i < team1.size; i++) {
					if ((w1 = (Unit2) units[i]) != null) {
						w1.setActive(true);
						break;
					}

				}

			}
		}
	}

	private void addToTeam2(Unit2 unit) {
		if (unit != null && !team2.containsKey(unit.getId())) {
			team2.put(unit.getId(), unit);
			unit.attachToMap(this);
			unit.roster = team1;

			/* hostile unit */
			unit.setFriendly(false);

			unit.phase2 = 2;

			/* apply some statistical bonuses over unit */
			unit.setOwner(player2.stats, player2.areaX, player2.areaY, player2.areaWidth, player2.areaHeight);

			unit.refreshLabel();

			/* make this enemy selected by default if it's the only hostile in band */
			if (team2.size == 1) {
				// After put, a size of 1 means this is the only enemy, so it becomes selected by
				// default.
				unit.setSelected(true);
			}
		}
	}

	private void removeFromTeam2(int id) {
		Unit2 w;
		if ((w = (Unit2) team2.get(id)) != null) {
			team2.remove(id);

			/* visual effects */
			broadcast(w);
			addObject(new TimedSprite(121, w.tile.getPixelX(), w.tile.getPixelY(), GameScreen.now, 600L));

			/* reselect a new warrior if the removed one was selected */
			if (w.selected) {
				Object[] units = team2.values;
				Unit2 w1;
				for (int i = 0; i < team2.size; i++) {
					if ((w1 = (Unit2) units[i]) != null) {
						w1.setSelected(true);
						break;
					}

				}

			}
		}
	}

	private Unit2 findTeam1Unit(int objectID) {
		if (team1.containsKey(objectID)) {
			return (Unit2) team1.get(objectID);
		}
		return null;
	}

	private Unit2 findTeam2Unit(int objectID) {
		if (team2.containsKey(objectID)) {
			return (Unit2) team2.get(objectID);
		}
		return null;
	}

	public final void handleMessage(Message msg) {
		switch (msg.type) {
			/* add a new warrior to the player's army */
			case 32: {
				addToTeam1(msg.warrior);
				break;
			}

			/* adds an enemy warrior */
			case 33: {
				addToTeam2(msg.warrior);
				break;
			}

			/* removes a warrior */
			case 34: {
				System.out.println("msg._playerID=" + msg.playerId + " msg._warriorID=" + msg.warriorId);
				/* see which player has to lose the unit */
				if (msg.playerId == player1.getId()) {
					// Player ids matching neither side are ignored.
					removeFromTeam1(msg.warriorId);
				} else if (msg.playerId == player2.getId()) {
					removeFromTeam2(msg.warriorId);
				}

				break;
			}

			case 39: {
				/* get aggressor unit */
				Unit2 attacker;
				/* find target */
				Unit2 target;
				// Both lookups must succeed: the target in team1 and the attacker in team2.
				// Otherwise the message has no effect.
				if ((target = findTeam1Unit(msg.targetId)) != null && (attacker = findTeam2Unit(msg.warriorId)) != null) {
					/* clear all current orders */
					attacker.clearOrders();
					/* set target */
					attacker.target2 = target;
					// The attacker's earlier orders are cleared before two tasks are queued. The
					// second task takes its timer from msg.data.
					attacker.addTask(new Unit((byte) 17, (byte) 1, (byte) 3, null));
					Unit break_wall = new Unit((byte) 18, (byte) 1, (byte) 3, null);
					break_wall.timer = msg.data;
					attacker.addTask(break_wall);
				}

				break;
			}

			case 40: {
				/* get aggressor unit */
				Unit2 attacker;
				/* find target */
				Unit2 target;
				if ((target = findTeam1Unit(msg.targetId)) != null && (attacker = findTeam2Unit(msg.warriorId)) != null) {
					attacker.clearOrders();
					/* set target */
					attacker.target2 = target;
					// Same as type 39, but with a single task and no timer.
					attacker.addTask(new Unit((byte) 17, (byte) 2, (byte) 3, null));
				}

				break;
			}

		}
	}

	public boolean navigable;

	public GameScreen game;
	public IntMap team1;
	public IntMap team2;

	public PathFinder player1;
	public Fleet player2;

}
