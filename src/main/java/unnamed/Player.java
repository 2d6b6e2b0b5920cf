/*
 * Player actor read from a data stream, moving over tiles in eight directions, with steps as its
 * current speed. facing runs 0 to 7: left, up-left, up, up-right, right, down-right, down,
 * down-left. chooseStep stores a key press as a pending phase with its time, and update applies it
 * once startTime ms have passed. Phase 7 turns one notch anticlockwise, 8 clockwise, 10 raises
 * steps and 11 lowers it. Queued tasks in runTask do the same turns and speed changes plus
 * single-tile moves. When active, computeNextStep keeps walking toward facing while steps is above
 * 0 and sets steps to 0 once blocked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.GameCanvas;

public final class Player extends MovingActor {
	public int level;
	public String title;
	public int price;
	public int count;
	public StageData stats;
	public int steps;
	public PathFinder pathFinder;

	/**
	 * Read order must match the stream: actor fields, level, title, price, count, then StageData.
	 */
	public Player(DataInputStream in) throws IOException {
		super(in);
		level = in.readInt();
		title = in.readUTF();
		price = in.readInt();
		count = in.readInt();
		stats = new StageData(in);
		mode = 2;
		steps = 0;
		// Delay in ms between a key press and its effect in update.
		startTime = 500L;
		pathFinder = null;
	}

	/**
	 * Sets current speed to its maximum.
	 */
	public final void reset() { steps = speed; }

	public final int getId() { return level; }

	public final String getText() { return title; }

	public final int addCount(int delta) { count += delta; return count; }

	/**
	 * This acts only on a press with a valid map, while active2, visible and state 0. The first
	 * matching key wins, in the order down, up, left, right.
	 */
	public final void chooseStep(long now, int keys, boolean first) {
		if (map == null || !map.enabled || !active2 || !visible || state != 0) return;
		if (first) {
			// Down lowers speed (phase 11), up raises it (10), left and right turn (7, 8); timer
			// stores the press time for update.
			if ((keys & GameCanvas.DOWN_PRESSED) != 0) { super.timer = now; phase = 11; return; }
			if ((keys & GameCanvas.UP_PRESSED) != 0) { super.timer = now; phase = 10; return; }
			if ((keys & GameCanvas.LEFT_PRESSED) != 0) { super.timer = now; phase = 7; return; }
			if ((keys & GameCanvas.RIGHT_PRESSED) != 0) { super.timer = now; phase = 8; return; }
		}
	}

	public final void runTask(long now) {
		if (tasks.size() == 0) return;
		Unit task;
		// Kinds 1-4 and 13-16 face one way and queue one step: 1 left, 2 right, 3 up, 4 down, 13
		// up-left, 14 up-right, 15 down-left, 16 down-right. The path is replaced only when that
		// tile is walkable; otherwise steps drops to 0.
		switch ((task = (Unit)tasks.firstElement()).kind) {
			case 1: task.finish(); if (canStepTo(tile.x - 1, tile.y)) { clearPath(); path.addElement(new Point(tile.x - 1, tile.y)); } else steps = 0; facing = 0; removeTask(task); break;
			case 2: task.finish(); if (canStepTo(tile.x + 1, tile.y)) { clearPath(); path.addElement(new Point(tile.x + 1, tile.y)); } else steps = 0; facing = 4; removeTask(task); break;
			case 3: task.finish(); if (canStepTo(tile.x, tile.y - 1)) { clearPath(); path.addElement(new Point(tile.x, tile.y - 1)); } else steps = 0; facing = 2; removeTask(task); break;
			case 4: task.finish(); if (canStepTo(tile.x, tile.y + 1)) { clearPath(); path.addElement(new Point(tile.x, tile.y + 1)); } else steps = 0; facing = 6; removeTask(task); break;
			// Turns anticlockwise with wrap, 0 becoming 7; a facing outside 0 to 7 is left as is.
			// Kinds 7, 8, 10 and 11 are removed without finish().
			case 7:
				if (facing == 3) facing = 2;
				else if (facing == 4) facing = 3;
				else if (facing == 5) facing = 4;
				else if (facing == 6) facing = 5;
				else if (facing == 7) facing = 6;
				else if (facing == 0) facing = 7;
				else if (facing == 1) facing = 0;
				else if (facing == 2) facing = 1;
				removeTask(task); break;
			case 8:
				if (facing == 3) facing = 4;
				else if (facing == 4) facing = 5;
				else if (facing == 5) facing = 6;
				else if (facing == 6) facing = 7;
				else if (facing == 7) facing = 0;
				else if (facing == 0) facing = 1;
				else if (facing == 1) facing = 2;
				else if (facing == 2) facing = 3;
				removeTask(task); break;
			// Kinds 10 and 11 keep steps within 0 to speed.
			case 10: steps++; if (steps > speed) steps = speed; removeTask(task); break;
			case 11: steps--; if (steps < 0) steps = 0; removeTask(task); break;
			case 13: task.finish(); if (canStepTo(tile.x - 1, tile.y - 1)) { clearPath(); path.addElement(new Point(tile.x - 1, tile.y - 1)); } else steps = 0; facing = 1; removeTask(task); break;
			case 14: task.finish(); if (canStepTo(tile.x + 1, tile.y - 1)) { clearPath(); path.addElement(new Point(tile.x + 1, tile.y - 1)); } else steps = 0; facing = 3; removeTask(task); break;
			case 15: task.finish(); if (canStepTo(tile.x - 1, tile.y + 1)) { clearPath(); path.addElement(new Point(tile.x - 1, tile.y + 1)); } else steps = 0; facing = 7; removeTask(task); break;
			case 16: task.finish(); if (canStepTo(tile.x + 1, tile.y + 1)) { clearPath(); path.addElement(new Point(tile.x + 1, tile.y + 1)); } else steps = 0; facing = 5; removeTask(task); break;
			// Unknown kinds fall back to MovingActor.
			default: super.runTask(now); break;
		}
	}

	public final void update(long now, int keys, int typed, boolean first) {
		// Strict comparison: a press at 1000 with startTime 500 applies on the first update where
		// now is 1501 or more.
		if (phase > 0 && timer + startTime < now) {
			switch (phase) {
				case 7:
					if (facing == 3) facing = 2;
					else if (facing == 4) facing = 3;
					else if (facing == 5) facing = 4;
					else if (facing == 6) facing = 5;
					else if (facing == 7) facing = 6;
					else if (facing == 0) facing = 7;
					else if (facing == 1) facing = 0;
					else if (facing == 2) facing = 1;
					break;
				case 8:
					if (facing == 3) facing = 4;
					else if (facing == 4) facing = 5;
					else if (facing == 5) facing = 6;
					else if (facing == 6) facing = 7;
					else if (facing == 7) facing = 0;
					else if (facing == 0) facing = 1;
					else if (facing == 1) facing = 2;
					else if (facing == 2) facing = 3;
					break;
				case 10: steps++; if (steps > speed) steps = speed; break;
				case 11: steps--; if (steps < 0) steps = 0; break;
				default: break;
			}
			// Cleared for any value, so an unknown phase is dropped without effect.
			phase = 0;
		}
		super.update(now, keys, typed, first);
	}

	public final int getSpeed() { return steps; }

	public final void computeNextStep() {
		if (isActive()) {
			// target starts as a copy of tile; a new one is picked only after it is reached and
			// while steps is above 0. Example: facing 3 aims at (x+1, y-1).
			if (target == null) target = new Point(tile);
			if (target.equalsPoint(tile) && steps > 0) {
				switch (facing) {
					case 0:
						if (canStepTo(tile.x - 1, tile.y)) target = new Point(tile.x - 1, tile.y);
						else steps = 0;
						break;
					case 1:
						if (canStepTo(tile.x - 1, tile.y - 1)) target = new Point(tile.x - 1, tile.y - 1);
						else steps = 0;
						break;
					case 2:
						if (canStepTo(tile.x, tile.y - 1)) target = new Point(tile.x, tile.y - 1);
						else steps = 0;
						break;
					case 3:
						if (canStepTo(tile.x + 1, tile.y - 1)) target = new Point(tile.x + 1, tile.y - 1);
						else steps = 0;
						break;
					case 4:
						if (canStepTo(tile.x + 1, tile.y)) target = new Point(tile.x + 1, tile.y);
						else steps = 0;
						break;
					case 5:
						if (canStepTo(tile.x + 1, tile.y + 1)) target = new Point(tile.x + 1, tile.y + 1);
						else steps = 0;
						break;
					case 6:
						if (canStepTo(tile.x, tile.y + 1)) target = new Point(tile.x, tile.y + 1);
						else steps = 0;
						break;
					case 7:
						if (canStepTo(tile.x - 1, tile.y + 1)) target = new Point(tile.x - 1, tile.y + 1);
						else steps = 0;
						break;
				}
			}
		} else super.computeNextStep();
	}

	public final void notifyMoved(int x, int y) {
		// Keeps the path finder's position in step and drops its old route before MovingActor
		// handles the move.
		if (isActive() && pathFinder != null) { pathFinder.setTilePos(x, y); pathFinder.clearPath(); }
		super.notifyMoved(x, y);
	}
}
