/*
 * Animated sprite that lives for duration ms from startTime; each update checks expiry first, then
 * advances the animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TimedSprite extends AnimatedSprite {
	public int x2;
	public int y2;
	public byte state;
	public long startTime;
	public long duration;
	public TimedSprite(int n, int x2, int y2, long startTime, long duration) {
		super(GameScreen.current, n, 0, 0, 0, 0, 0, true);
		this.x2 = x2; this.y2 = y2; this.startTime = startTime; this.duration = duration; playMode = 1;
	}
	public final boolean isState(byte s) { return (state == s); }
	public final void update(long now) { checkExpired(now); super.updateAnimation(now); }
	private void checkExpired(long now) {
		// Strict comparison keeps it alive at exactly startTime + duration; afterwards state is 2
		// and active false, which isState(2) reports.
		if (now > startTime + duration) { state = 2; active = false; }
	}
	public final void paintFrame(Graphics g) { super.paintFrame(g); }
}
