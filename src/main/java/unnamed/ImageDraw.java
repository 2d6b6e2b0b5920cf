/*
 * Static Graphics helpers for drawing part of an image. Each one catches any Throwable, stores a
 * prefixed message in GameScreen.debugText and prints the stack trace, so a drawing failure never
 * propagates to the caller. All of them use anchor 20, which in MIDP is TOP | LEFT, so x and y
 * give the top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDraw
{
	public static void drawRegionSafe( Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y )
	{
		// Empty or negative regions return before drawRegion is called.
		if( width <= 0 || height <= 0 )
		{
			return;
		}
		try
		{
			g.drawRegion( image, srcX, srcY, width, height, transform, x, y, 20 );
		}
		catch( Throwable e )
		{
			GameScreen.debugText = new StringBuffer().append( "DT" ).append( e.getMessage() ).toString();
			e.printStackTrace();
		}
	}

	// draws the srcX/srcY part of the image at x/y, limited to the current clip
	public static void drawImageClipped( Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y )
	{
		try
		{
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipHeight = g.getClipHeight();
			int clipWidth = g.getClipWidth();
			int drawX = x;
			int drawY = y;
			int drawHeight = height;
			int drawWidth = width;
			// Skips images lying wholly outside the clip, then trims the target rectangle to it;
			// for example, clip (0, 0, 100, 100) with x = -10 and width 30 gives drawX 0 and
			// drawWidth 20.
			if( drawX > clipX + clipWidth || drawY > clipY + clipHeight || drawX + drawWidth < clipX || drawY + drawHeight < clipY )
			{
				return;
			}
			if( drawX < clipX )
			{
				drawWidth -= clipX - drawX;
				drawX = clipX;
			}
			if( drawY < clipY )
			{
				drawHeight -= clipY - drawY;
				drawY = clipY;
			}
			if( drawX + drawWidth > clipX + clipWidth )
			{
				drawWidth = clipX + clipWidth - drawX;
			}
			if( drawY + drawHeight > clipY + clipHeight )
			{
				drawHeight = clipY + clipHeight - drawY;
			}
			// The whole image is drawn shifted by (srcX, srcY) under a clip of the trimmed
			// rectangle, then the caller's clip is restored.
			g.setClip( drawX, drawY, drawWidth, drawHeight );
			g.drawImage( image, x - srcX, y - srcY, 20 );
			g.setClip( clipX, clipY, clipWidth, clipHeight );
		}
		catch( Throwable e )
		{
			GameScreen.debugText = new StringBuffer().append( "DI1" ).append( e.getMessage() ).toString();
			e.printStackTrace();
		}
	}

	public static void drawFlipped( Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, boolean flip )
	{
		try
		{
			// Transform 2 is MIDP's TRANS_MIRROR, a horizontal flip, while 0 draws the region
			// unchanged.
			g.drawRegion( image, srcX, srcY, width, height, flip ? 2 : 0, x, y, 20 );
		}
		catch( Throwable e )
		{
			GameScreen.debugText = new StringBuffer().append( "DT" ).append( e.getMessage() ).toString();
			e.printStackTrace();
		}
	}
}
