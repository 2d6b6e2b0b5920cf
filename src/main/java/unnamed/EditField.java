/*
 * A single-line text entry widget that draws its text image left-aligned and clipped inside its
 * box and, while focused, mirrors the screen's shared typedText buffer. onFocus seeds that buffer
 * from the field. After that, onKey and paint both copy the buffer back in, cut to maxLength,
 * through setText. setText re-renders the cached text image only when the string reference
 * changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EditField extends Widget {
	public int cursorColor; 
	public int maxLength; 

	/**
	 * A negative maxLength is clamped to 0, and the initial text is truncated to fit.
	 */
	public EditField(GameScreen screen, BitmapFont font, int id, int x, int y, int width, int height, String text,
	    int maxLength, int textColor, int backColor, int cursorColor, int borderColor, boolean active, boolean outlined, boolean focusable) {
		super(screen, font, id, x, y, width, height, text, textColor, backColor, borderColor, active, outlined, focusable);
		this.cursorColor = cursorColor;
		this.maxLength = maxLength;
		if (maxLength < 0) {
			maxLength = 0;
		}
		if (this.text.length() > maxLength) {
			this.text = this.text.substring(0, maxLength);
		}
	}

	public final void paint(Graphics g) {
		if (!active) {
			return;
		}
		// The image is built lazily on first paint, and setText rebuilds it after that.
		if (super.textImage == null) {
			super.textImage = font.renderShaded(super.text, textColor, 0, outlined);
		}
		super.paint(g);
		int drawWidth = super.textImage.getWidth();
		int drawHeight = super.textImage.getHeight();
		// The text is drawn at x + 1, clipped to width - 1 by height.
		if (drawWidth > this.width - 1) {
			drawWidth = this.width - 1;
		}
		if (drawHeight > this.height) {
			drawHeight = this.height;
		}
		ImageDraw.drawImageClipped(g, super.textImage, 0, 0, drawWidth, drawHeight, x + 1, y );
		if (focused) {
			// Cutting the shared buffer as well as the field keeps it at no more than maxLength
			// characters while the user goes on typing.
			if (screen.typedText.length() > maxLength) {
				screen.typedText = screen.typedText.substring(0, maxLength);
			}
			setText(screen.typedText);
			// blinking cursor, toggles every 500 ms
			if ((GameScreen.now / 500L) % 2L == 1L) {
				g.setColor(cursorColor);
				// The text starts at x + 1, so the cursor sits one pixel past the right end of the
				// measured text.
				int cursorX = x + 2 + font.measure(super.text);
				g.drawLine(x + 2 + font.measure(super.text), y + 2, cursorX, y + this.height - 2);
			}
		}
	}

	private void setText(String newText) {
		// This is a reference comparison: an equal but distinct string still re-renders, and only
		// the same object skips the render.
		if (super.text != newText) {
			super.text = newText;
			if (super.text.length() > maxLength) {
				super.text = super.text.substring(0, maxLength);
			}
			super.textImage = font.renderShaded(super.text, textColor, 0, outlined);
		}
	}

	public final String getText() {
		return super.text;
	}

	public final void onKey(int keys, int typed, boolean first) {
		super.onKey(keys, typed, first);
		if (focused) {
			if (this.screen.typedText.length() > this.maxLength) {
				this.screen.typedText = this.screen.typedText.substring(0, this.maxLength);
			}
			setText(this.screen.typedText);
		}
	}

	public final void onFocus() {
		screen.typedText = getText();
	}
}
