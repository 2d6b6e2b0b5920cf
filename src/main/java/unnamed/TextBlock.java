/*
 * Word-wraps a string to the block's width with a bitmap font, renders each line once to an image
 * and draws the lines stacked lineHeight apart, cut to the block and centred by default. The
 * constructor runs setText, which wraps and then renders. The block's height is replaced by line
 * count times line height, so the height passed in is overwritten.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBlock extends Actor {
	
	public BitmapFont font;
	public Image[] lineImages;
	public Image tileImage;
	public String text;
	public String[] lines;	
	/**
	 * A backgroundColor below 0 turns the fill off.
	 */
	public int textColor, backgroundColor, lineHeight;
	public boolean outlined, centered;	
	public int lineCount;
	
	public TextBlock(int id, int x, int y, int width, int height, String text, int textColor, int backgroundColor, boolean outlined) {
		super(id, x, y, width, height, true);
		
		this.font = null;
		this.lines = null;
		this.lineImages = null;
		this.tileImage = null;
		
		this.font = BitmapFont.load(0);

		this.text = text;		
		this.textColor = textColor;	
		this.backgroundColor = backgroundColor;
		this.outlined = outlined;
		
		this.lineHeight = font.glyphHeight;
		this.centered = true;
		
		this.setText(this.text);
	}
	
	public final void setTileImage(int id) {
		this.tileImage = ResourceManager.getImage(id);
	}
	
	public final void drawContent(Graphics graphics) {
		if (this.backgroundColor > -1) {
			graphics.setColor(this.backgroundColor);
			
			graphics.fillRect(this.x, this.y, this.width, this.height);
		}
		
		if (this.tileImage != null) {
			// The tile image is drawn once at the top of each line.
			for (int i = 0; i < this.lineCount; i++)
				ImageDraw.drawImageClipped(graphics, this.tileImage, 0, 0, this.tileImage.getWidth(), this.tileImage.getHeight(), this.x, this.y + (i * this.lineHeight));
		}
				
		for (int i = 0; i < this.lineCount; i++) {
			// Lines wider than the block are cut at its width; centring uses the cut width, so a
			// 60-pixel line in a 100-pixel block starts at x + 20.
			int imageWidth = this.lineImages[i].getWidth() > this.width? this.width: this.lineImages[i].getWidth();
			int drawX  = this.centered? this.x + ((this.width / 2) - (imageWidth / 2)): this.x;
			int drawY  = this.y + (i * this.lineHeight);
			// Height left below this line's top, capped at lineHeight; when the block is shorter
			// than the text, the lower lines get 0 and draw nothing.
			int height = (height = this.height - (i * this.lineHeight)) > this.lineHeight? this.lineHeight: height;
			
			if (height < 0)
				height = 0;
			
			ImageDraw.drawImageClipped(graphics, this.lineImages[i], 0, 0, imageWidth, height, drawX, drawY);
		}
	}
	
	private void setText(String text) {
		this.text = text;

		this.lines = null;
		this.lineCount = 0;
		
		this.wrapText(this.text);
		this.createLineImages();
	}
	
	/**
	 * Breaks at spaces: each word joins the current line unless the measured joined text is wider
	 * than width, in which case the line is flushed first. A word wider than width still gets a
	 * line of its own. Text of one character is one line; empty text gives none and a height of 0.
	 * For "ab cd" with room only for "ab", the last word takes the last-character branch and
	 * yields "ab" and "cd".
	 */
	private void wrapText(String text) {
		int wordStart = 0, wordEnd = 0, length = text.length();
		
		Vector pieces = new Vector();		
		String current = "", word;
		
		if (length > 1) {
			while (wordEnd < length) {	
				// A space at index 0 is not a break, so it stays part of the first word.
				if ((text.charAt(wordEnd) == ' ') && (wordEnd > 0)) {					
					word = text.substring(wordStart, wordEnd);
					
					if (current.length() > 0 && font.measure(current + " " + word) > this.width) {
						pieces.addElement(current + "");
						
						current = word + "";
					} else {
						current += (current.length() > 0? " ": "") + word;
					}
					
					// Text ending in a space flushes the line here, since the last-character
					// branch is not reached.
					if (wordEnd == length - 1)
						pieces.addElement(current + "");
					
					wordStart = wordEnd + 1;
				} else if (wordEnd == length - 1) {
					word = text.substring(wordStart, wordEnd + 1);
					
					if (current.length() > 0 && font.measure(current + " " + word) > this.width) {
						pieces.addElement(current + "");
						
						pieces.addElement(word);
					} else
						pieces.addElement(current + (current.length() > 0? " ": "") + word);
				}
				
				wordEnd++;
			}
		} else if (length == 1)
			pieces.addElement(text);
		
		this.lineCount = pieces.size();
		
		if (this.lineCount > 0) {
			this.lines = new String[this.lineCount];
			
			for (int i = 0; i < this.lineCount; i++)
				this.lines[i] = (String)pieces.elementAt(i);
		}
		
		this.height = this.lineCount * this.lineHeight;
		
		pieces.removeAllElements();
	}
	
	private void createLineImages() {
		this.lineImages = null;
		
		if (this.lineCount < 1)
			return;
		
		this.lineImages = new Image[this.lineCount];
		
		// Uses glyphHeight, the same value the constructor gave lineHeight.
		if (this.lineCount > 1)
			this.height = this.lineCount * this.font.glyphHeight;
		
		for (int i = 0; i < this.lineCount; i++)
			this.lineImages[i] = this.font.renderShaded(this.lines[i], this.textColor, 0, this.outlined);
	}	
}
