/*
 * Scrolling list of wrapped-text items with one text input placed at bottomBound. addItem stacks
 * each new WrappedText below the previous slot, gives it the next id from counter and selects it.
 * onSelect shifts every slot so the selected item lies between topMargin and bottomBound. setText
 * must run before onKey or paint, as both use textField directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends ActionPanel {
	/**
	 * Set in the constructor: margins 5, bottomBound 40 above the panel bottom, rightBound 10
	 * inside its width.
	 */
	public int textColor, borderColor, rightBound, leftMargin, topMargin, bottomBound;
	public TextInput textField;
	/**
	 * Last issued item id; starts at 1, the id given to textField, so the first addItem returns 2.
	 */
	public int counter;

	public MenuPanel(GameScreen screen, int id, int width, int height, int fontIndex, int textColor, int color, int borderColor, boolean enabled) {
		super(screen, id, 0, 0, width, height, true, fontIndex, color, enabled);
		this.textColor = textColor; this.borderColor = borderColor;
		leftMargin = 5; topMargin = 5; bottomBound = height - 40; rightBound = width - 10; counter = 1;
	}

	/**
	 * The text field sees each key before the panel's own handling.
	 */
	public final void onKey(int keys, int typed, boolean first) { textField.onKey(keys, typed, first); super.onKey(keys, typed, first); }

	public final void paint(Graphics g) { super.paint(g); textField.paint(g); }

	/**
	 * This is the bottom edge (y + height) of the last slot, or topMargin when there are no
	 * slots. The next item is placed there.
	 */
	private int contentHeight() {
		int size;
		if ((size = slots.size()) == 0) return topMargin;
		Actor last;
		return (last = (Widget)slots.lastElement()).y + last.height;
	}

	public final void setText(String text, int maxLength, byte leftLabel, byte leftEvent, byte midLabel, byte fireEvent, byte rightLabel, byte rightEvent) {
		textField = new TextInput(game, font, 1, leftMargin, bottomBound, rightBound, lineHeight, text, maxLength, textColor, background, -1, borderColor, true, false, true);
		textField.setModes(leftLabel, leftEvent, midLabel, fireEvent, rightLabel, rightEvent);
		textField.setFocused(true);
	}

	public final int addItem(String itemText, byte leftLabel, byte leftEvent, byte midLabel, byte fireEvent, byte rightLabel, byte rightEvent) {
		counter++;
		WrappedText text = new WrappedText(game, font, counter, leftMargin, contentHeight(), rightBound, 0, itemText, textColor, background, borderColor, true, false, true, false);
		text.setWrapEnabled(true); text.setModes(leftLabel, leftEvent, midLabel, fireEvent, rightLabel, rightEvent); text.resetArrowIcon();
		addSlot(text); select(counter); return counter;
	}

	/**
	 * Example: with height 200 bottomBound is 160; an item ending at y 190 moves every slot up by
	 * 30. An item at y 0 then gives overflow -5, moving all slots down by 5.
	 */
	public final void onSelect(int i) {
		Actor found;
		if ((found = findSlot(i)) == null) return;
		int bottom;
		if ((bottom = found.y + found.height) > bottomBound) {
			int overflow = bottom - bottomBound;
			for (int index = 0; index < slots.size(); index++) {
				Actor other;
				if ((other = (Widget)slots.elementAt(index)) != null) other.adjustY(-overflow);
			}
		}
		int top;
		if ((top = found.y) < topMargin) {
			int overflow = top - topMargin;
			for (int index = 0; index < slots.size(); index++) {
				Actor other;
				if ((other = (Widget)slots.elementAt(index)) != null) other.adjustY(-overflow);
			}
		}
	}

	public final String getText() { return textField.getText(); }
}
