/*
 * Draws a rectangular border out of sprite pieces and keeps them animated. The constructor builds
 * each piece once. drawFrame then moves the shared sprites to each edge or corner and paints them,
 * using one sprite for each left/right pair, so position and mirrored flag have to be set right
 * before every paint. Header and footer are painted last, over the edges and corners, and animate
 * passes the same time to every sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Frame extends Actor {

	public AnimatedSprite sideBar = null, topCorner = null, bottomCorner = null
		, bottomLeft = null, bottomRight = null, topLeft = null, topRight = null, header = null, footer = null;
	
	public Frame(int x, int y, int width, int height) {
		super(0, x, y, width, height, true);
		
		// Built with the constructor's height, but drawFrame resizes it to the space between the
		// corners before each paint.
		this.sideBar	  = new AnimatedSprite(GameScreen.current, 92, 1, 0, 0, 12, height, true);
		this.topCorner	  = new AnimatedSprite(GameScreen.current, 91, 1, 0, 0, 24, 39, true);
		this.bottomCorner = new AnimatedSprite(GameScreen.current, 93, 1, 0, 0, 14, 24, true);		
		this.bottomLeft   = new AnimatedSprite(GameScreen.current, 94, 1, 0, 0, 120, 14, true);
		this.bottomRight  = new AnimatedSprite(GameScreen.current, 94, 1, 0, 0, 120, 14, true);
		this.topLeft	  = new AnimatedSprite(GameScreen.current, 95, 1, 0, 0, 120, 10, true);
		this.topRight	  = new AnimatedSprite(GameScreen.current, 95, 1, 0, 0, 120, 10, true);
		this.header		  = new AnimatedSprite(GameScreen.current, 97, 1, 0, 0, 0, 0, true);
		this.footer 	  = new AnimatedSprite(GameScreen.current, 96, 1, 0, 0, 0, 0, true);
	}
	
	public final void drawFrame(Graphics graphics) {
		// The side bar starts below the 39-pixel top corner. setSize gets 12 and the gap above
		// the 24-pixel bottom corner, so height 200 gives 137.
		this.sideBar.setPosition(this.x, this.y + 39);
		this.sideBar.setSize(12, this.height - 39 - 24);
		this.sideBar.mirrored = false;
		this.sideBar.clipped  = true;
		
		this.sideBar.paintFrame(graphics);		
		
		// Right copy: x + width - 12 puts the 12-pixel bar flush with the right edge, and it is
		// painted with mirrored set.
		this.sideBar.setPosition(this.x + this.width - 12, this.y + 39);
		this.sideBar.setSize(12, this.height - 39 - 24);
		this.sideBar.mirrored = true;
		this.sideBar.clipped = true;
		
		this.sideBar.paintFrame(graphics);
		
		this.bottomLeft.setPosition(this.x, this.y + this.height - 14);
		this.bottomLeft.mirrored = false;
		
		this.bottomLeft.paintFrame(graphics);
		
		// The bottom edge is two fixed 120-pixel pieces at x and x + 120, covering 240 pixels
		// whatever the frame width is.
		this.bottomRight.setPosition(this.x + 120, this.y + this.height - 14);
		this.bottomRight.mirrored = false;
		
		this.bottomRight.paintFrame(graphics);
		
		this.topLeft.setPosition(this.x, this.y);
		this.topLeft.mirrored = false;
		
		this.topLeft.paintFrame(graphics);
		
		// the top edge is drawn twice with the same sprite
		this.topLeft.setPosition(this.x + 120, this.y);
		this.topLeft.mirrored = false;
		
		this.topLeft.paintFrame(graphics);		
		
		this.topCorner.setPosition(this.x, this.y);
		this.topCorner.mirrored = false;
		
		this.topCorner.paintFrame(graphics);
		
		// x + width - 24 aligns the 24-pixel corner with the right edge; this copy is painted with
		// mirrored set.
		this.topCorner.setPosition(this.x + this.width - 24, this.y);
		this.topCorner.mirrored = true;
		
		this.topCorner.paintFrame(graphics);
		
		this.bottomCorner.setPosition(this.x, this.y + this.height - 24);
		this.bottomCorner.mirrored = false;
		
		this.bottomCorner.paintFrame(graphics);	
		
		// The bottom corner is 14 pixels wide, so x + width - 14 puts it flush right, 24 pixels
		// above the bottom.
		this.bottomCorner.setPosition(this.x + this.width - 14, this.y + this.height - 24);
		this.bottomCorner.mirrored = true;
		
		this.bottomCorner.paintFrame(graphics);
		
		// The header sits 50 pixels in from the left on the top edge; the footer is placed 50 from
		// the right and 16 above the bottom.
		this.header.setPosition(this.x + 50, this.y);
		this.header.paintFrame(graphics);
		
		this.footer.setPosition(this.x + this.width - 50, this.y + this.height - 16);
		this.footer.paintFrame(graphics);
	}
	
	public final void animate(long time) {
		this.sideBar.updateAnimation(time);
		this.topCorner.updateAnimation(time);
		this.bottomCorner.updateAnimation(time);
		this.bottomLeft.updateAnimation(time);
		this.bottomRight.updateAnimation(time);
		this.topLeft.updateAnimation(time);
		this.topRight.updateAnimation(time);
		this.header.updateAnimation(time);
		this.footer.updateAnimation(time);
	}
}
