/*
 * Draws one animated frame from a sprite sheet image, using a per-orientation frame table for the
 * source position, size and draw offsets. loadSheet takes the image and the frame table from
 * ResourceManager under one lock, and drawing does nothing until that succeeds. Callers drive time
 * through updateAnimation or setFrame. Both wrap the frame index back to 0 past the current
 * orientation's last frame. paintFrame draws the whole frame, while paintEdge draws one strip of
 * it so a caller can paint parts of the sprite separately.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Actor
{
    public Image image;
    public TileMap frames;
    public int sheetId;
    public boolean ready;
    /**
     * Key passed to frames.findIndexByKey to pick the row of the per-orientation arrays (lengths,
     * widths, offsets, frames).
     */
    public byte orientation;
    /**
     * Position within the current orientation's frame sequence, not a column of the sheet;
     * frames.frames maps it to a column.
     */
    public int frame;
    /**
     * Time of the last frame change; 0 means not started, and updateAnimation then stamps the next
     * time it is given.
     */
    public long frameTime;
    public boolean mirrored;
    /**
     * Only 1 advances frames in updateAnimation; 0, set by the constructor, keeps the current
     * frame.
     */
    public byte playMode;
    public ResourceManager sheet;
    public boolean clipped;
    public boolean anchorEnd;

    public AnimatedSprite( ResourceManager sheet , int resId , int id , int x , int y , int width , int height , boolean active )
    {
        super( id , x , y , width , height , active );

        this.sheet = sheet;

        // Runs before the field resets below, so the frame and frameTime set by a successful load
        // are reset again to the same zeros.
        loadSheet( resId );

        playMode = 0;
        orientation = 0;
        mirrored = false;
        frame = 0;
        clipped = false;
        frameTime = 0;
    }

    public final void setOrientation( int state )
    {
        orientation = ( byte ) state;
    }

    public final boolean loadSheet( int resId )
    {
        // Everything is cleared first, so a rejected id or a missing image leaves no stale image
        // or frame table, and ready stays false.
        ready = false;
        sheetId = 0;
        image = null;
        frames = null;

        if ( resId < 1 )
        {
            return false;
        }
        ready = false;
        // Image and frames from one cache: the network reader builds sprites while the game thread
        // may clear the caches between two lookups.
        synchronized ( ResourceManager.class )
        {
        image = ResourceManager.getImage( resId );
        if ( image != null )
        {
            ready = true;
            sheetId = resId;
            // The frame table is looked up by the same id as the image, and frame and frameTime
            // restart only when the image was found.
            frames = ResourceManager.getSprite( sheetId );
            frame = 0;
            frameTime = 0;
        }
        }
        return ready;
    }

    public final int getImageHeight()
    {
        if ( image == null )
        {
            return 0;
        }
        return image.getHeight();
    }

    public final int getImageWidth()
    {
        if ( image == null )
        {
            return 0;
        }
        return image.getWidth();
    }

    public final int getOffsetY()
    {
        // Vertical draw offset for the current orientation, or 0 before a frame table is loaded.
        int offset = frames != null ? frames.yOffsets[frames.findIndexByKey( orientation )] : 0;
        return offset;
    }

    // edge 1: part of the frame above the anchor row, 2: part below it, 3: part left of the anchor column
    public void paintEdge( byte edge , Graphics g ) {
        if ( !ready || !active || image == null ) {
            return;
        } else {
            // Edge 4 never draws. Values other than 1 to 3 leave width and height at 0 and so skip
            // drawing as well.
            if ( edge == 4 ) {
                return;
            } else {
                byte index = frames.findIndexByKey( orientation );

                // Resets a frame that is past the end for this orientation, for example after
                // switching to an orientation with fewer frames.
                if ( frame > ( frames.lengths[ frames.findIndexByKey( orientation ) ] - 1 ) ) {
                    frame = 0;
                }
                int width = 0;
                int height = 0;

                int xSrc = 0;
                int ySrc = 0;

                int xDest = 0;
                int yDest = 0;

                // начинаем отсчет с левого верхнего угла
                xSrc = this.frames.getStripX( index ) + this.frames.frames[index][frame] * this.frames.widths[index];
                ySrc = 0;
                xDest = this.x + this.frames.xOffsets[index];
                yDest = this.y + this.frames.yOffsets[index];
                if ( this.orientation == 3 ) {

                    if ( edge == 1 && !this.mirrored ) {

                        // Edge 1 is the rows above the anchor: a yOffset of -10 gives 10 rows, and
                        // a yOffset of 0 or more gives none.
                        height = this.frames.yOffsets[index] < 0 ? -this.frames.yOffsets[index] : 0;
                        width = this.frames.widths[index]; // всегда ширина спрайта
                        ySrc = 0;

                    } else if( edge == 2 && !this.mirrored ) {

                        // With a negative y offset, edge 2 draws the rest of the frame below edge
                        // 1's strip. For example, frame height 40 and yOffset -10 give edge 1 rows 0 to 9
                        // and edge 2 30 rows from source row 10, drawn 10 pixels lower, so
                        // together they cover the whole frame.
                        height = this.frames.yOffsets[index] < 0 ? this.frames.frameHeight + this.frames.yOffsets[index] : this.frames.frameHeight;
                        width = this.frames.widths[index];
                        ySrc = this.frames.yOffsets[index] < 0 ? -this.frames.yOffsets[index] : 0;
                        yDest = this.frames.yOffsets[index] < 0 ? yDest - this.frames.yOffsets[index] : yDest;

                    } else if ( edge == 1 && this.mirrored ) {

                        height = this.frames.yOffsets[index] < 0 ? -this.frames.yOffsets[index] : 0;
                        width = this.frames.widths[index];
                        ySrc = 0;
                        // When mirrored and anchorEnd is false, the x offset is taken back out, so
                        // the strip starts at this.x.
                        xDest = this.anchorEnd ? xDest : xDest - this.frames.xOffsets[index];

                    } else if ( edge == 2 && this.mirrored ) {

                        height = this.frames.yOffsets[index] < 0 ? this.frames.frameHeight + this.frames.yOffsets[index] : this.frames.frameHeight;
                        width = this.frames.widths[index];
                        ySrc = this.frames.yOffsets[index] < 0 ? -this.frames.yOffsets[index] : 0;
                        xDest = this.anchorEnd ? xDest : xDest - this.frames.xOffsets[index];
                        yDest = this.frames.yOffsets[index] < 0 ? yDest - this.frames.yOffsets[index] : yDest;

                    } else if ( edge == 3 && !this.mirrored ) {

                        height = this.frames.frameHeight;
                        // Edge 3 is as wide as the negative x offset, so it is empty when xOffset
                        // is 0 or positive. Only orientation 3 handles edge 3.
                        width = this.frames.xOffsets[index] < 0 ? -this.frames.xOffsets[index] : 0;
                        ySrc = 0;

                    } else if ( edge == 3 && this.mirrored ) {

                        height = this.frames.frameHeight;
                        width = this.frames.xOffsets[index] < 0 ? -this.frames.xOffsets[index] : 0;
                        ySrc = 0;
                        // Puts the edge 3 strip at the frame's right side. For example, width 32
                        // and xOffset -8 give width 8, and with anchorEnd false xDest is x + 24.
                        xDest = ( this.anchorEnd ? xDest : xDest - this.frames.xOffsets[index] ) + this.frames.widths[index] - width;

                    }

                } else {
                    if ( edge == 1 ) {

                        height = this.frames.yOffsets[index] < 0 ? -this.frames.yOffsets[index] : 0;
                        width = this.frames.widths[index];
                        ySrc = 0;
                    } else if ( edge == 2 ) {

                        height = this.frames.yOffsets[index] < 0 ? this.frames.frameHeight + this.frames.yOffsets[index] : this.frames.frameHeight;
                        width = this.frames.widths[index] ;
                        ySrc = this.frames.yOffsets[index] < 0 ? -this.frames.yOffsets[index] : 0;
                        yDest = this.frames.yOffsets[index] < 0 ? yDest - this.frames.yOffsets[index] : yDest;
                    }

                }
				// Zero-sized strips are skipped, so the draw call is never made with an empty
				// area.
				if(width > 0 && height > 0){
					ImageDraw.drawFlipped( g, this.image, xSrc , ySrc , width  , height , xDest  , yDest , this.mirrored );
				}
                
            }
        }
    }

    public void paintFrame( Graphics g ) {
        if ( ready && active && image != null ) {

            byte index = frames.findIndexByKey( orientation );
            if ( frame > ( frames.lengths[ frames.findIndexByKey( orientation ) ] - 1 ) ) {
                frame = 0;
            }
            // When clipped, the drawn width and height are capped at width and height.
            ImageDraw.drawFlipped( g, image, this.frames.getStripX( index ) + this.frames.frames[index][frame] * this.frames.widths[index],
                    0, this.clipped ? ( this.frames.widths[index] > this.width ? this.width : ( int ) this.frames.widths[index] ) : ( int ) this.frames.widths[index],
                    this.clipped ? ( this.frames.frameHeight > this.height ? this.height : this.frames.frameHeight ) : this.frames.frameHeight,
                    this.x + this.frames.xOffsets[index], this.y + this.frames.yOffsets[index], this.mirrored );
        }
    }

    public final void updateAnimation( long e ) {
        // The first call only records the time, so the first advance comes a full frameDuration
        // later.
        if ( frameTime == 0 ) {
            frameTime = e;
        }

        if ( playMode == 1 ) {

            // Advances one frame once frameDuration time units have passed, and setFrame wraps to 0
            // after the last frame. This needs a loaded frame table.
            if ( e >= ( frameTime + frames.frameDuration ) ) {

                setFrame( frame + 1, e );
            }
        }
    }

    public final void setFrame( int _frame, long e ) {
        frame = _frame;
        // The timestamp is set even when the frame is then clamped, so the next interval counts
        // from this call.
        frameTime = e;

        // Negative requests go to 0, and requests past the last frame wrap to 0 rather than
        // clamping to the last one.
        if ( frame < 0 ) {
            frame = 0;
        }
        if ( frame > ( frames.lengths[ frames.findIndexByKey( orientation ) ] - 1 ) ) {
            frame = 0;
        }
    }

    public static int invertOrientation( int o ) {
        // Swaps 2 and 3 and keeps 5. It maps 6 to 7, 7 to 4, 8 to 6 and 4 to 1, and any other
        // value gives 0.
        switch ( o ) {
            case 2:
                return 3;

            case 3:
                return 2;

            case 4:
                return 1;

            case 5:
                return 5;

            case 6:
                return 7;

            case 7:
                return 4;

            case 8:
                return 6;

            default:
                return 0;
        }
    }
}
