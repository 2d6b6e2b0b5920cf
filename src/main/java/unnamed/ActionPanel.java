/*
 * Keeps a grid of widget slots drawn inside a clipped, bordered area, and turns key presses into
 * focus moves, per-slot key handling and panel-level events sent to the game. Key handling runs in
 * a fixed order: arrow navigation first, then every slot's own onKey, then at most one global
 * event, throttled through game.lastTick. select and deselect move widget focus and push soft-key
 * labels to game.menu, with a slot's nonzero labels laid over the panel's own. Slots sit in the
 * slots Vector and are found by a linear id search, so with duplicate ids the first match wins.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class ActionPanel extends Actor
{	
	/**
	 * The owning screen: its menu shows the label states, its onEvent receives fired events, and
	 * its lastTick throttles them.
	 */
	public GameScreen game;

	public int lineHeight;
	public int background;
	public BitmapFont font;
	public boolean enabled;
	/**
	 * Only value 1 lets chooseSlot move focus with the arrow keys; any other value turns
	 * navigation off.
	 */
	public byte mode;
	public Vector slots;
	/**
	 * Holds a slot id, not a Vector index, and is -1 when nothing is focused.
	 */
	public int selected;
	//modes
	public byte rightLabel;
	public byte midLabel;
	public byte leftLabel;
	public byte rightEvent;
	public byte fireEvent;
	public byte leftEvent;
	//
	public Image icon;
	public int scrollX;
	public int scrollY;
	public int borderWidth;
	/**
	 * setModes, setMidModes and setLeftModes copy this into game.menu.flashing, but only while the
	 * panel is enabled.
	 */
	public boolean autoSelect;

	public ActionPanel(final GameScreen game, final int id, final int x, final int y, final int width, final int height, final boolean active, 
						final int fontIndex, final int color, final boolean enabled)
	{
		super(id, x, y, width, height, active);

		this.icon = null;
		this.borderWidth = 0;
		
		this.game = game;
		
		this.font = BitmapFont.load(fontIndex);
		// Adds two pixels to the glyph height. For example, an 8-pixel font gives 10.
		this.lineHeight = this.font.glyphHeight + 2;
		this.background = color;
		this.enabled = enabled;
    	this.mode = 1; //1: navigable grid
    	this.slots = new Vector();
    	this.selected = -1;
		//modes
    	this.rightLabel = 0;
    	this.leftLabel = 0;
    	this.midLabel = 0;
    	this.rightEvent = 0;
    	this.fireEvent = 0;
    	this.leftEvent = 0;
    	this.scrollX = 0;
    	// Replaces the 0 set above. paint trims this many rows from both the top and the bottom of
    	// the clip.
    	this.borderWidth = 5;
    	this.autoSelect = true;
	}
	
	public final void setIcon(final int id)
	{
		this.icon = ResourceManager.getImage(id);
	}

	public final void setModes(final byte leftLabel, final byte leftEvent, final byte midLabel, final byte fireEvent, final byte rightLabel, final byte rightEvent)
	{
		this.leftLabel = leftLabel;
		this.leftEvent = leftEvent;
		this.midLabel = midLabel;
		this.fireEvent = fireEvent;
		this.rightLabel = rightLabel;
		this.rightEvent = rightEvent;
		// The fields are always stored, but the menu only changes while enabled. A disabled
		// panel's labels appear later, when setEnabled pushes them.
		if (this.enabled)
		{ 
			this.game.menu.setStates(this.leftLabel, this.midLabel, this.rightLabel);
			this.game.menu.flashing = this.autoSelect;
		}
	}

	public final void setMidModes(final byte label, final byte event)
	{
		this.midLabel = label;
		this.fireEvent = event;
		if (this.enabled)
		{ 
			this.game.menu.setMidState(this.midLabel);
			this.game.menu.flashing = this.autoSelect;
		}
	}

	public final void setLeftModes(final byte label, final byte event)
	{
		this.leftLabel = label;
		this.leftEvent = event;
		if (this.enabled)
		{ 
			this.game.menu.setLeftState(this.leftLabel);
			this.game.menu.flashing = this.autoSelect;
		}
	}

	public final void setEnabled(final boolean value)
	{
		this.enabled = value;
		// Re-enabling pushes the stored labels and re-selects the last slot, so its focus and
		// label overrides come back. If selected is -1 and no slot has that id, select returns at
		// once.
		if (this.enabled)
		{ 
			this.game.menu.setStates(this.leftLabel, this.midLabel, this.rightLabel);
			this.select(this.selected);
		}
	}

	public void onKey(int keys, int typed, final boolean first)
	{
		if (!this.enabled) return;

		//process navigation
		this.chooseSlot(keys, typed, first);

		//process widget events first, before menu global keys
		final int count = this.slots.size();
		for (int i = 0; i < count; i++)
		{
			final Widget widget = (Widget)this.slots.elementAt(i);
			if (widget != null) widget.onKey(keys, typed, first);
		}

		//process menu global keys
		if (first == true && this.game.lastTick + 200 < GameScreen.now && this.enabled)
		{
			// A global event needs a fresh press and a GameScreen.now more than 200 past the
			// shared game.lastTick. Firing one resets lastTick, which blocks the next until the
			// gap passes again.
			byte leftEvent = this.leftEvent;
			byte fireEvent = this.fireEvent;
			byte rightEvent = this.rightEvent;
			//the selected slot's own events
			final Widget select = this.findSlot(this.selected);
			if (select != null)
			{
				// Slot bytes act as per-slot overrides. Only values above 1 replace the panel
				// default, and an event fires only when its value is above 1.
				if (select.leftEvent > (byte)1) leftEvent = select.leftEvent;
				if (select.rightEvent > (byte)1) rightEvent = select.rightEvent;
				if (select.fireEvent > (byte)1) fireEvent = select.fireEvent;
			}
			// Priority is the left soft key, then the right soft key, then FIRE. The early returns
			// allow at most one event per press.
			if (((keys & 0x4000) != 0 || (typed & 2) == 2) && leftEvent > (byte)1) 
			{
				this.game.onEvent(leftEvent);
				this.game.lastTick = GameScreen.now;
				return;
			}
			if (((keys & 0x8000) != 0 || (typed & 1) == 1) && rightEvent > (byte)1)
			{
				this.game.onEvent(rightEvent);
				this.game.lastTick = GameScreen.now;
				return;
			}
			if ((keys & 0x2000) != 0 && fireEvent > (byte)1)
			{
				this.game.onEvent(fireEvent);
				this.game.lastTick = GameScreen.now;
			}
		}
	}

	/**
	 * Returns the id found by selectNearest, or the selection unchanged when nothing moves. onKey
	 * ignores the result.
	 */
	private int chooseSlot(int keys, int typed, final boolean first)
	{
		int prev = this.selected;
		// Navigation is skipped when GameScreen.anyTyped(typed) is true. Only one direction is
		// taken per press, with down checked first.
		if (first && this.mode == (byte)1 && !GameScreen.anyTyped(typed)) //navigable grid
		{
			//up/down/left/right
			if ((keys & GameCanvas.DOWN_PRESSED) != 0) prev = this.selectNearest(this.selected, 1);
			else if ((keys & GameCanvas.UP_PRESSED) != 0) prev = this.selectNearest(this.selected, 2);
			else if ((keys & GameCanvas.LEFT_PRESSED) != 0) prev = this.selectNearest(this.selected, 4);
			else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) prev = this.selectNearest(this.selected, 3);
		}

		return prev;
	}

	/**
	 * If no slot has this id, nothing changes, including selected. Otherwise every other focused
	 * slot loses focus and the panel labels are restored before the new slot's overrides are
	 * merged in. onSelect runs before selected is updated, so inside it this.selected still holds
	 * the previous id.
	 */
	public final void select(int id)
	{
		final Widget select = this.findSlot(id);
		if (select == null) return;
		//clear previous
		final int count = this.slots.size();
		for (int i = 0; i < count; i++)
		{
			final Widget prev = (Widget)this.slots.elementAt(i);
			if (prev != null && prev.id != id && prev.focused)
			{
				prev.setFocused(false);
				if (this.enabled) this.game.menu.setStates(this.leftLabel, this.midLabel, this.rightLabel);
			}
		}
		//set selected
		select.setFocused(true);
		this.onSelect(select.id);
		// Here a nonzero leftLabel, midLabel or rightLabel of the slot replaces the panel's own. A
		// value of 0 keeps the panel's label.
		if (this.enabled) this.game.menu.setStates(select.leftLabel == 0 ? this.leftLabel : select.leftLabel, 
				select.midLabel == 0 ? this.midLabel : select.midLabel, select.rightLabel == 0 ? this.rightLabel : select.rightLabel);
		this.selected = id;
	}

	public final void deselect(int id)
	{
		final Widget select = this.findSlot(id);
		if (select == null) return;
		select.setFocused(false);
		if (this.enabled) this.game.menu.setStates(this.leftLabel, this.midLabel, this.rightLabel);
		this.selected = -1;
	}

	/**
	 * With nothing selected, the search starts from the panel origin (0,0). If no slot lies in the
	 * given direction it returns -1 and leaves focus where it was; otherwise the old slot is
	 * deselected and the new one selected.
	 */
	private int selectNearest(int exclude, final int d/*1:down, 2:up, 3:right, 4:left*/)
	{
		int x = 0, y = 0, range = 0;
		if (exclude != -1)
		{
			final Widget current = findSlot(exclude);
			x = current.x;
			y = current.y;
		}
		final int selected = findNearest(exclude, x, y, d);
		if (selected != -1)
		{
			this.deselect(exclude);
			this.select(selected);
		}
		return selected;
	}

	/**
	 * Walks the slots from last to first, and only a strictly smaller distance replaces the pick,
	 * so on equal distances the slot later in the Vector wins. The direction test uses one axis
	 * only. Example: from (10,10) going down, slots at (10,40) and (50,20) give 900 and 1700, so
	 * (10,40) is chosen.
	 */
	private int findNearest(int exclude, int x, int y, final int d)
	{
		// The search radius starts at the squared panel diagonal, using width by height as
		// the size, so any slot inside the panel can qualify. Each hit shrinks it to keep the
		// nearest. Example: 100 by 60 gives 13600.
		int count = this.slots.size(), selected = -1, range = this.height * this.height + this.width * this.width;
		for (int i = 0, sx = 0, sy = 0, distance = 0; --count >= 0; )
		{
			final Widget joint = (Widget)this.slots.elementAt(count);
			if (joint != null && joint.focusable && joint.id != exclude)
			{
				sx = joint.x;
				sy = joint.y;
				distance = (x - sx) * (x - sx) + (y - sy) * (y - sy);
				if (distance < range && (d == 1 && sy > y || d == 2 && sy < y || d == 3 && sx > x || d == 4 && sx < x))
				{
					selected = joint.id;
					range = distance;
				}
			}
		}
		return selected;
	}
	
	/**
	 * Hook for subclasses. It runs after the new slot gains focus and before selected changes.
	 */
	public void onSelect(int id)
	{
	}

	public void paint(final Graphics g)
	{
		// Paint order is the icon at the panel origin, then the background, then the slots in
		// panel-relative coordinates.
		if (!this.active) return;
		{
    		// The caller's clip is saved so it can be restored at the end. The panel's clip
    		// replaces it rather than intersecting it: y 20, height 100 and border 5 give clip y
    		// 25 and height 90, covering rows 25 to 114.
    		final int clipX = g.getClipX();
    		final int clipY = g.getClipY();
    		final int clipW = g.getClipWidth();
    		final int clipH = g.getClipHeight();
			//draw icon if set
			if (this.icon != null) ImageDraw.drawImageClipped(g, this.icon, 0, 0, this.icon.getWidth(), this.icon.getHeight(), this.x, this.y);
			//adjust viewport
			g.setClip(this.x, this.y + this.borderWidth, this.width, this.height - this.borderWidth * 2);
			//fill bound color
			if (this.background > -1)
			{
    			// Runs only for a colour of 0 or above. It fills the full height, but the clip
    			// leaves the border rows unpainted.
    			g.setColor(this.background);
    			g.fillRect(this.x, this.y, this.width, this.height);
			}
			//offset by panel position
			g.translate(this.x, this.y);
			{
				final int count = this.slots.size();
				for (int i = 0; i < count; i ++)
				{
					final Widget widget = (Widget)this.slots.elementAt(i);
					if (widget != null) widget.paint(g);
				}
			}
			// The translation is undone before the caller's clip is restored, so later drawing
			// uses screen coordinates again.
			g.translate(-this.x, -this.y);
			//reset viewport
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	/**
	 * Duplicate ids are not checked, and findSlot returns the first match.
	 */
	public final void addSlot(final Widget slot)
	{
		this.slots.addElement(slot);
	}

	/**
	 * The new LabelItem shares the panel's game and font and goes to the end of the Vector. It
	 * therefore paints last and wins equal-distance ties in findNearest.
	 */
	public final void createSlot(final int id, final String text, final int imageId, final int orientation, final int x, final int y, final int width, 
									final int height, final int textColor, final int backColor, final int borderColor, final boolean active, 
									final boolean outlined, final boolean focusable)
	{
		final LabelItem item = new LabelItem(this.game, this.font, imageId, orientation, id, x, y, width, height, text, 
											textColor, backColor, borderColor, active, outlined, focusable);
		this.addSlot(item);
	}

	public final Widget findSlot(final int id)
	{
		final int count = this.slots.size();
		for (int i = 0; i < count; i++)
		{
			final Widget item = (Widget)this.slots.elementAt(i);
			if (item != null && item.id == id)
				return item;
		}
		return null;
	}
}
