/*
 * Moves a sprite in equal straight steps from a start point toward a target, then marks itself
 * finished. The constructor derives a fixed per-frame step from the distance and the maximum step
 * length. Each update first checks for arrival, then steps, then picks an animation frame that
 * rises and falls over the move. Positions are relative to the owner map and drawn at its offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MovingSprite extends AnimatedSprite {
	public GameMap owner;
	public int currentX;
	public int currentY;
	public int maxDistance;

	public byte phase;

	public int targetX;
	public int targetY;

	public int stepX;
	public int stepY;
	public int totalFrames;
	public int frame2;

	public MovingSprite(GameMap owner, int eventId, int x, int y, int targetX, int targetY, int maxDist) {
		super(GameScreen.current, eventId, 0, 0, 0, 0, 0, true);
		this.owner = owner;
		this.currentX = x;
		this.currentY = y;
		this.targetX = targetX;
		this.targetY = targetY;
		this.maxDistance = maxDist > 0 ? maxDist : 0;
		this.phase = 1;
		this.stepX = 0;
		this.stepY = 0;
		this.totalFrames = 0;
		this.frame2 = 0;
		int dx = this.targetX - this.currentX;
		int dy = this.targetY - this.currentY;
		// Example: (0,0) to (30,40) with maxDist 10 gives d 50, totalFrames 5 and steps of 6 and
		// 8. A zero maxDist or distance leaves both steps at zero, so the first update ends the
		// move.
		int d = RandomUtil.squareRoot(dx * dx + dy * dy);
		if (maxDistance != 0 && d > 0) {
			totalFrames = d / maxDist;
			int step = maxDist > d ? d : maxDist;
			stepX = step * (this.targetX - this.currentX) / d;
			stepY = step * (this.targetY - this.currentY) / d;
		}
	}

	public final boolean isPhase(byte n) {
		if (phase == n) {
			return true;
		}
		return false;
	}

	public final void update(long m) {
		checkDone();
		step();
		// Frames run 0, 1, 2, 1, 0 over fifths of the move; with totalFrames 5 the bounds are 2,
		// 3, 2 and 5, so frame 2 never shows on so short a move.
		if (frame2 < totalFrames * 1 / 5 + 1) {
			super.setFrame(0, m);
		} else if (frame2 >= totalFrames * 1 / 5 + 1 && frame2 < totalFrames * 2 / 5 + 1) {
			super.setFrame(1, m);
		} else if (frame2 >= totalFrames * 2 / 5 + 1 && frame2 < totalFrames * 3 / 5 - 1) {
			super.setFrame(2, m);
		} else if (frame2 >= totalFrames * 3 / 5 - 1 && frame2 < totalFrames * 4 / 5 + 1) {
			super.setFrame(1, m);
		} else if (frame2 >= totalFrames * 4 / 5 + 1) {
			super.setFrame(0, m);
		}
		super.updateAnimation(m);
	}

	private void step() {
		currentX += stepX;
		currentY += stepY;
		// Clamped per axis, so a step never passes the target.
		if (stepX > 0 && currentX > targetX) {
			currentX = targetX;
		}
		if (stepX < 0 && currentX < targetX) {
			currentX = targetX;
		}
		if (stepY > 0 && currentY > targetY) {
			currentY = targetY;
		}
		if (stepY < 0 && currentY < targetY) {
			currentY = targetY;
		}
		frame2++;
	}

	private void checkDone() {
		if ((stepX == 0 && stepY == 0) || (currentX == targetX && currentY == targetY) || frame2 > totalFrames) {
			// Truncated steps can stop short of the target, so the move ends on it.
			currentX = targetX;
			currentY = targetY;
			// Phase 1 means moving and 2 finished; isPhase tests it.
			phase = 2;
			active = false;
		}
	}

	public final void paintFrame(Graphics g) {
		super.setPosition(owner.getOffsetX() + currentX, owner.getOffsetY() + currentY);
		super.paintFrame(g);
	}
}
