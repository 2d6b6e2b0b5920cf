/*
 * Centred 128 by 144 menu panel that stacks widgets in one column: each add method places its
 * widget at getNextY, starting from minY, and appends it as a slot. The first summary, entry or
 * note added gets selected, while icon and text slots never take that first selection. onSelect
 * keeps the selected slot inside the minY to maxY band by shifting all slots together, which also
 * moves where getNextY puts the next item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu extends ActionPanel
{
	public int textColor;
	public int borderColor;
	/**
	 * Column left edge and width for every added slot; minY and maxY bound the band the selected
	 * slot is scrolled into.
	 */
	public int itemWidth = 88;
	public int itemX = 20;
	public int minY = 16;
	public int maxY = 128;
	/**
	 * Set by the first selectable add, so only that add calls select.
	 */
	public boolean firstAdded = false;

	public ScrollMenu( GameScreen game, int id, int screenWidth, int screenHeight, int fontIndex, int textColor, int color, int borderColor, boolean enabled )
	{
		// For a 240 by 320 screen, the panel sits at (120 - 64, 160 - 72) = (56, 88).
		super( game, id, screenWidth / 2 - 64, screenHeight / 2 - 72, 128, 144, true, fontIndex, color, enabled );
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.setIcon( 99 );
	}

	public final void onKey( int keys, int typed, boolean first )
	{
		super.onKey( keys, typed, first );
	}

	public final void paint( Graphics g )
	{
		super.paint( g );
	}

	// y just below the last slot, or the top of the list when empty
	private int getNextY()
	{
		int size;
		// height serves as the slot height here, as LabelItem stores its image height there.
		return ( size = this.slots.size() ) == 0 ? this.minY : ( (Widget)this.slots.lastElement() ).y + ( (Widget)this.slots.lastElement() ).height;
	}

	public final void addSummary( int id, String text, byte leftLabel, byte leftEvent, byte midLabel, byte fireEvent, byte rightLabel, byte rightEvent )
	{
		WrappedText summary = new WrappedText( this.game, this.font, id, this.itemX, this.getNextY(), this.itemWidth, 0, text, this.textColor, this.background, this.borderColor, true, false, true, true );
		summary.setWrapEnabled( true );
		summary.setModes( leftLabel, leftEvent, midLabel, fireEvent, rightLabel, rightEvent );
		this.addSlot( summary );
		if( !this.firstAdded )
		{
			this.firstAdded = true;
			this.select( id );
		}
	}

	public final void addHighlightedEntry( int id, String text, int value, int minValue, int maxValue, byte leftLabel, byte leftEvent, byte midLabel, byte fireEvent, byte rightLabel, byte rightEvent )
	{
		ChoiceItem entry;
		( entry = new ChoiceItem( this.game, this.font, id, this.itemX, this.getNextY(), this.itemWidth, 0, text, value, minValue, maxValue, this.textColor, this.background, this.borderColor, true, false, true, true ) ).displayMode = 1;
		entry.setWrapEnabled( true );
		entry.setModes( leftLabel, leftEvent, midLabel, fireEvent, rightLabel, rightEvent );
		this.addSlot( entry );
		if( !this.firstAdded )
		{
			this.firstAdded = true;
			this.select( id );
		}
	}

	public final void addEntry( int id, String text, int value, int minValue, int maxValue, byte leftLabel, byte leftEvent, byte midLabel, byte fireEvent, byte rightLabel, byte rightEvent )
	{
		ChoiceItem entry;
		( entry = new ChoiceItem( this.game, this.font, id, this.itemX, this.getNextY(), this.itemWidth, 0, text, value, minValue, maxValue, this.textColor, this.background, this.borderColor, true, false, true, true ) ).setWrapEnabled( true );
		entry.setModes( leftLabel, leftEvent, midLabel, fireEvent, rightLabel, rightEvent );
		this.addSlot( entry );
		if( !this.firstAdded )
		{
			this.firstAdded = true;
			this.select( id );
		}
	}

	public final void addIcon( int id, int imageId, int orientation )
	{
		// Centred on the item column; with the defaults the icon sits at 20 + 88 / 2 - 8 =
		// 56.
		LabelItem icon = new LabelItem( this.game, this.font, imageId, orientation, id, this.itemX + this.itemWidth / 2 - 8, this.getNextY(), this.itemWidth, 0, "", this.textColor, this.background, this.borderColor, true, false, false );
		this.addSlot( icon );
	}

	public final void addText( int id, String text )
	{
		WrappedText label;
		( label = new WrappedText( this.game, this.font, id, this.itemX, this.getNextY(), this.itemWidth, 0, text, this.textColor, this.background, this.borderColor, true, false, false, true ) ).setWrapEnabled( true );
		this.addSlot( label );
	}

	public final void addNote( int id, String text, int maxLength, byte leftLabel, byte leftEvent, byte midLabel, byte fireEvent, byte rightLabel, byte rightEvent )
	{
		// The note alone is given a fixed height, lineHeight; every other add passes 0.
		Widget note = new EditField( this.game, this.font, id, this.itemX, this.getNextY(), this.itemWidth, this.lineHeight, text, maxLength, this.textColor, this.background, -1, this.borderColor, true, false, true );
		this.addSlot( note );
		note.setModes( leftLabel, leftEvent, midLabel, fireEvent, rightLabel, rightEvent );
		note.setBackgroundImage( 85 );
		if( !this.firstAdded )
		{
			this.firstAdded = true;
			this.select( id );
		}
	}

	// scrolls all slots so the selected one lies between minY and maxY
	public final void onSelect( int id )
	{
		Actor selected;
		if( ( selected = this.findSlot( id ) ) != null )
		{
			int edge;
			// With the defaults, a slot at y 120 with height 20 has its bottom edge at 140 > 128,
			// so the shift is 12 and every slot gets adjustY(-12).
			if( ( edge = selected.y + selected.height ) > this.maxY )
			{
				int shift = edge - this.maxY;

				for( int i = 0; i < this.slots.size(); ++i )
				{
					Widget widget;
					if( ( widget = (Widget)this.slots.elementAt( i ) ) != null )
					{
						widget.adjustY( -shift );
					}
				}
			}

			// A slot above minY, such as y 4, gives a shift of 4 - 16 = -12, so every slot gets
			// adjustY(12) and moves down; both checks run, with this one last.
			if( ( edge = selected.y ) < this.minY )
			{
				int shift = edge - this.minY;

				for( int i = 0; i < this.slots.size(); ++i )
				{
					Widget widget;
					if( ( widget = (Widget)this.slots.elementAt( i ) ) != null )
					{
						widget.adjustY( -shift );
					}
				}
			}
		}

	}
}
