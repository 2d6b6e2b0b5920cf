/*
 * Widget that also paints an AnimatedSprite image from game.keyLabels and takes its size from that
 * image rather than from the width and height passed in. The widget paints first, with the image
 * frame over it, and each key event advances the image's animation to GameScreen.now.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Widget
{
	public AnimatedSprite textBox;

	public LabelItem( GameScreen game, BitmapFont font, int imageId, int orientation, int id, int x, int y, int width, int height, String text, int textColor, int backColor, int borderColor, boolean active, boolean outlined, boolean focusable )
	{
		super( game, font, id, x, y, width, height, text, textColor, backColor, borderColor, active, outlined, focusable );
		this.textBox = new AnimatedSprite( game.keyLabels, imageId, id, x, y, width, height, active );
		this.textBox.setOrientation( orientation );
		// Image size goes into height and width, which ScrollMenu reads as the slot height
		// when stacking.
		this.height = this.textBox.getImageHeight();
		this.width = this.textBox.getImageWidth();
		// Moves the image by minus its vertical offset, cancelling that offset.
		this.textBox.move( 0, -this.textBox.getOffsetY() );
		this.textBox.playMode = 1;
	}

	public final void onFocus()
	{
	}

	public final void paint( Graphics g )
	{
		if( !this.active )
		{
			return;
		}
		else
		{
			super.paint( g );
			this.textBox.paintFrame( g );
		}
	}

	public final void onKey( int keys, int typed, boolean first )
	{
		super.onKey( keys, typed, first );
		this.textBox.updateAnimation( GameScreen.now );
	}
}
