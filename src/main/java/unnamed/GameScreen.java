/*
 * Runs a fixed 240x320 screen: it draws each frame into a shared off-screen image, hands it to the
 * host canvas, and turns raw key events into bit masks that game code polls. Press events set
 * latch bits and release events set matching mask bits; the consume methods return the latches and
 * then drop only the released keys, so a tap between two polls is still seen once. tick must run
 * every frame, since it refreshes the static clock now that isRepeat and text entry read, updates
 * the frame rate and paints. init must run before any drawing, because it creates the back buffer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	public GameView host;
	public long lastTick;
	/**
	 * Static, so one image serves every instance; init creates it only when it is null.
	 */
	private static Image backBuffer;
	/**
	 * Guards host.ready and the back buffer, so tick's painting and flush's copy never overlap.
	 */
	private final Object frameLock = new Object();
	public int width;
	public int height;
	/**
	 * Bits of keys pressed since the last consumePressed; heldMask holds the bits of those keys
	 * already released.
	 */
	private int pressedLatch;
	private int heldMask;
	private int typedLatch;
	private int typedMask;
	public int frameNo;
	private int lastKey;
	private int lastKeyCode;
	private long lastKeyTime;
	private boolean textInputOn;
	private boolean predictive;
	public String typedText;
	public long lastPressTime;
	private long lastRepeatTime;
	private int lastRepeatKey;
	/**
	 * Milliseconds, set only by tick, so isRepeat and typing see the time of the last tick rather
	 * than the moment of the key event.
	 */
	public static long now;
	public ResourceManager keyLabels;
	public SlotPanel menu;
	public long lastFpsTime;
	public int lastFrame;
	public int fps;
	public static ResourceManager current = null;
	public static String debugText;

	public GameScreen(GameView host) {
		this.lastTick = 0;
		this.host = host;
		this.keyLabels = new ResourceManager();
		// The static current now points to keyLabels; MovingSprite passes it to its base class.
		this.current = keyLabels;
		this.frameNo = 0;
		this.menu = null;
		this.backBuffer = null;
		this.debugText = "";
	}

	public void init() {
		((Canvas) this.host).setFullScreenMode(true);
		this.height = 320;
		this.width = 240;
		if (backBuffer == null) {
			backBuffer = Image.createImage(width, height);
		}
		this.host.game = this;
		this.menu = new SlotPanel(width, height, 0, 0x00FFFFFF, false);
	}

	/**
	 * Example: press UP, release UP, then poll: the UP bit is returned once and then cleared; a
	 * key still held stays set for later polls.
	 */
	public final int consumePressed() {
		int t = pressedLatch;
		pressedLatch &= ~heldMask;
		heldMask = 0;
		return t;
	}

	public final int consumeTyped() {
		int t = typedLatch;
		typedLatch &= ~typedMask;
		typedMask = 0;
		return t;
	}

	/**
	 * Game action n sets bit n; FIRE from any key but 5 also sets bit 13, and the soft keys set
	 * bits 14 and 15, so callers can tell these keys apart.
	 */
	private int keyMask(int keyCode) {
		int game = ((Canvas) host).getGameAction(keyCode);
		int mask = 0;
		if (game != 0)
			mask = (1 << game);
		if (game == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)
			mask |= (1 << 13);
		// left soft key
		if (keyCode == -6)
			mask |= (1 << 14);
		// right soft key
		if (keyCode == -7)
			mask |= (1 << 15);
		return mask;
	}

	private static int typeMask(int keyCode) {
		int mask = 0;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// Digit k maps to bit k+2, so 0 gives bit 2 and 9 gives bit 11, leaving bits 0 and 1
			// for pound and star.
			mask = (1 << 2) << (keyCode - Canvas.KEY_NUM0);
		} else if (keyCode == Canvas.KEY_POUND) {
			mask = (1 << 0);
		} else if (keyCode == Canvas.KEY_STAR) {
			mask = (1 << 1);
		}
		return mask;
	}

	public final void onKeyPressed(int keyCode) {
		int mask;
		if ((mask = keyMask(keyCode)) != 0) {
			pressedLatch |= mask;
			// Clearing the release bit keeps a new press latched even if the same key was released
			// before the last poll.
			heldMask &= ~mask;
		}
		int tMask;
		if ((tMask = typeMask(keyCode)) != 0) {
			typedLatch |= tMask;
			typedMask &= ~tMask;
		}
		// Runs after the latches are set, because typing reads them to find the digit or delete
		// key.
		handleTyping(keyCode);
	}

	public final void onKeyReleased(int keyCode) {
		int mask;
		if ((mask = keyMask(keyCode)) != 0) {
			heldMask |= mask;
		}
		int tMask;
		if ((tMask = typeMask(keyCode)) != 0) {
			typedMask |= tMask;
		}
	}

	/**
	 * On a repeat the stored time is not refreshed, so the 350 ms window counts from the first
	 * press of a burst: presses at 0, 200 and 400 ms give false, true, false.
	 */
	public final boolean isRepeat(int keyCode, int game) {
		long t = now;
		if (lastKey == game && lastKeyCode == keyCode && t < lastKeyTime + 350L) {
			return true;
		}
		lastKey = game;
		lastKeyCode = keyCode;
		lastKeyTime = t;
		return false;
	}

	public final void reset() {
		typedMask = 0;
		typedLatch = 0;
		heldMask = 0;
		pressedLatch = 0;
	}

	public final void setTextInput(boolean textInput, boolean predictive) {
		this.predictive = predictive;
		this.textInputOn = textInput;
		// typedText is null while text input is off; turning it on starts an empty string.
		this.typedText = textInput ? "" : null;
	}

	// Multi-tap text entry on the number keys; star or left soft key deletes.
	private void handleTyping(int keyCode) {
		long now = this.now;
		if (!textInputOn) {
			return;
		}
		// The same key again within 150 ms is ignored as a bounce.
		if (keyCode == lastRepeatKey) {
			if (now < lastRepeatTime + 150L) {

				return;
			}
		} else {
			lastRepeatKey = keyCode;
		}
		lastRepeatTime = now;
		boolean del = false;
		// Star or the left soft key deletes one character. Deleting from empty text leaves it empty.
		if ((typedLatch & (1 << 1)) != 0) {
			del = true;
		} else if ((pressedLatch & (1 << 14)) != 0) {
			del = true;
		}
		if (del) {
			if (typedText.length() > 0) {
				typedText = typedText.substring(0, typedText.length() - 1);
			} else {
				typedText = "";
			}
			// Backdating the press time makes the next digit start a new character instead of
			// cycling the last one.
			lastPressTime = now - 1000L;
			return;
		}

		String chars = null;
		// The lowest latched digit wins; predictive mode ignores key 1.
		for (int i = 0; i <= 9; i++) {
			if (predictive && i == 1) {
				continue;
			}
			if ((typedLatch & ((1 << 2) << i)) != 0) {
				chars = ResourceManager.getString(i);
				break;
			}
		}
		if (chars == null) {
			return;
		}
		int prevIndex = -1;
		long n = now;
		// Cycling happens only within one second of the last press and when the last character is
		// in this key's set. Example: with a set "abc", a last character b becomes c, and c wraps
		// back to a.
		if (lastPressTime + 1000L > n && this.typedText.length() > 0) {
			prevIndex = chars.indexOf(this.typedText.charAt(typedText.length() - 1));
		}
		lastPressTime = n;
		if (prevIndex >= 0) {
			// Past the last character the set starts again at index 0; predictive mode skips spaces.
			if (prevIndex >= chars.length() - 1) {
				prevIndex = -1;
			}
			while (predictive && chars.charAt(prevIndex + 1) == ' ') {
				prevIndex++;
				if (prevIndex >= chars.length() - 1) {
					prevIndex = -1;
				}
			}
			typedText = typedText.substring(0, typedText.length() - 1) + chars.charAt(prevIndex + 1);
		} else {
			// A new character takes the set's first entry, or its second in predictive mode when
			// the first is a space.
			if (predictive && chars.charAt(0) == ' ') {
				typedText = typedText + chars.charAt(1);
			} else {
				typedText = typedText + chars.charAt(0);
			}
		}
	}

	public static Graphics getGraphics() {
		// Null until init has created the buffer.
		if (backBuffer == null) {
			return null;
		}
		return backBuffer.getGraphics();
	}

	public final void flush(Graphics g) {
		synchronized (frameLock) {
			if (backBuffer != null) {
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Clearing ready lets the next tick paint a new frame.
				host.ready = false;
			}
		}
	}

	public void paint(Graphics g) {
		if (menu != null && g != null) {
			menu.paint(g);
		}
		// fps holds tenths of a frame per second, so 305 shows as 30.5.
		String fpsText = "FPS: " + fps / 10 + "." + fps % 10;
		g.setColor(0xFF0000);
		BitmapFont.drawString(g, fpsText, 6, 6, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFF0000);
		g.drawString(Integer.toString((int) Runtime.getRuntime().freeMemory()), 6, 19,
				Graphics.TOP | Graphics.LEFT);
		if (debugText.length() > 0) {
			g.setColor(0xFF0000);
			g.drawString(debugText, 6, 39, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void tick() {
		frameNo++;
		now = System.currentTimeMillis();
		// Checked every 10 frames and updated once over a second has passed: 30 frames in 1000 ms
		// gives 30*10000/1000 = 300, shown as 30.0.
		if (frameNo % 10 == 0) {
			long t = now;
			if (t > lastFpsTime + 1000L) {
				fps = (int) ((frameNo - lastFrame) * 10000 / (t - lastFpsTime));
				lastFpsTime = t;
				lastFrame = frameNo;
			}
		}
		try {
			synchronized (frameLock) {
				// Paints only after flush has cleared ready, so each frame drawn is shown before
				// the next one is painted.
				if (!host.ready) {
					paint(getGraphics());
					((Canvas) host).repaint();
					host.ready = true;
				}
			}
		} catch (Exception e) {
			// A failing frame writes the exception message onto the back buffer and the loop goes
			// on.
			Graphics g = getGraphics();
			g.setColor(0xFF0000);
			BitmapFont.drawString(g, String.valueOf(e.getMessage()), 5, 59, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void onEvent(byte d) {
	}

	public ActionPanel getMenu() {
		return null;
	}

	/**
	 * True if any digit bit, 2 through 11, is set; pound and star are ignored.
	 */
	public static boolean anyTyped(int mask) {
		for (int i = 0; i <= 9; i++) {
			if ((mask & ((1 << 2) << i)) != 0) {
				return true;
			}
		}
		return false;
	}

	public void onEventEnd(byte timeout) {

	}
}
