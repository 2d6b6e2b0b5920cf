/*
 * Loads a bitmap font from two resources, a glyph sheet image and a data stream of (char, packed
 * long) entries, caches it per index, and renders strings into images. load sorts the entries by
 * char and records where 'A', 'a', U+0410 and U+0430 begin, so lookup can index those runs
 * directly and binary-search everything else. renderText copies each glyph's region of the sheet
 * onto a black image at a running x advance. renderShaded then turns that image's levels into
 * coloured ARGB pixels with applyShade. Fonts must come from load, since the constructor fills no
 * fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * One slot per font index, so load accepts 0 to 2; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static BitmapFont[] cache = { null, null, null };
	public Image glyphImage = null;
	public char[] chars;
	/**
	 * Parallel to chars. Each long packs unsigned bytes: bits 48-55 source x, 40-47 source y,
	 * 32-39 width, 24-31 height, 8-15 draw y and 0-7 advance; bits 16-23 and 56-63 are not read
	 * here.
	 */
	public long[] glyphData;
	public byte glyphHeight = 0;
	/**
	 * Indexes into the sorted chars where 'A', 'a', U+0410 and U+0430 sit; lookup assumes 26 or 32
	 * consecutive letters follow each, and they stay 0 when that letter is absent.
	 */
	private int latinUpperStart, latinLowerStart, cyrillicUpperStart, cyrillicLowerStart;

	/**
	 * Returns the packed glyph or 0L when ch is absent; 0L unpacks to an empty region with zero
	 * advance, so unknown characters add no width.
	 */
	private final long lookup(char ch) {
		// Worked example: U+0432 (1074) maps to glyphData[1074 - 1072 + cyrillicLowerStart], the
		// third entry of that run.
		if (ch >= 1072 && ch <= 1103) return glyphData[ch - 1072 + cyrillicLowerStart];
		if (ch >= 1040 && ch <= 1071) return glyphData[ch - 1040 + cyrillicUpperStart];
		if (ch >= 65 && ch <= 90) return glyphData[ch - 65 + latinUpperStart];
		if (ch >= 97 && ch <= 122) return glyphData[ch - 97 + latinLowerStart];
		// Binary search over the ascending chars; lo and hi move to mid, or one past it when
		// already equal, so the range shrinks until a match or lo passes hi.
		int lo = 0;
		int hi = chars.length - 1;
		int mid = (chars.length - 1) / 2;
		char midChar;
		for (midChar = chars[mid]; midChar != ch; midChar = chars[mid]) {
			if (midChar < ch) { if (lo != mid) lo = mid; else lo = mid + 1; }
			else if (midChar > ch) { if (hi != mid) hi = mid; else hi = mid - 1; }
			else break;
			if (lo > hi) break; mid = (lo + hi) / 2;
		}
		// mid holds the last probe, so only an exact match returns data.
		if (midChar != ch) return 0L;
		return glyphData[mid];
	}

	/**
	 * Each getter shifts its byte down and masks with 255, giving 0 to 255.
	 */
	private static short getRegionX(long glyph) { return (short)(int)((glyph >> 48) & 255L); }

	private static short getRegionY(long glyph) { return (short)(int)((glyph >> 40) & 255L); }

	private static short getRegionWidth(long glyph) { return (short)(int)((glyph >> 32) & 255L); }

	private static short getRegionHeight(long glyph) { return (short)(int)((glyph >> 24) & 255L); }

	private static short getDrawY(long glyph) { return (short)(int)((glyph >> 8) & 255L); }

	private static short getAdvance(long glyph) { return (short)(int)(glyph & 255L); }

	/**
	 * On a miss, reads image "f"+i and data "fd"+i through ResourceManager; if either fails to
	 * open or the header can't be read it returns null without caching, so a later call tries
	 * again.
	 */
	public static BitmapFont load(int i) {
		if (cache[i] == null) {
			BitmapFont font = new BitmapFont();
			DataInputStream in = null;
			try {
				InputStream image = ResourceManager.openResource(new StringBuffer().append("f").append(i).toString());
				font.glyphImage = Image.createImage(image); image.close();
				in = new DataInputStream(ResourceManager.openResource(new StringBuffer().append("fd").append(i).toString()));
				// Header is two bytes: the glyph height, then one byte that is read and discarded.
				font.glyphHeight = in.readByte(); in.readByte();
			} catch (IOException e) { try { if (in != null) in.close(); } catch (IOException e2) { } return null; }
			Vector charList = new Vector();
			Vector glyphList = new Vector();
			// glyph entries are read until the stream runs out
			try { while (true) { Character ch = new Character(in.readChar()); Long glyph = new Long(in.readLong()); charList.addElement(ch); glyphList.addElement(glyph); } }
			catch (IOException eof) {
				// End of stream ends the loop through this handler, as does any other read error,
				// keeping the entries read so far; an entry whose char was read but whose long was
				// not is dropped, as both are added only after both reads.
				try { in.close(); } catch (IOException e) { }
				font.chars = new char[charList.size()]; font.glyphData = new long[charList.size()];
				for (int k = 0; k < charList.size(); k++) { Character ch = (Character)charList.elementAt(k); font.chars[k] = ch.charValue(); font.glyphData[k] = ((Long)glyphList.elementAt(k)).longValue(); }
				// Bubble sort by char, swapping glyphData in step so pairs stay aligned; lookup's
				// binary search and run offsets need ascending order.
				for (int pass = 0; pass < font.chars.length - 1; pass++)
					for (int k = 0; k < (font.chars.length - pass) - 1; k++)
						if (font.chars[k] > font.chars[k + 1]) {
							char tmpChar = font.chars[k]; font.chars[k] = font.chars[k + 1]; font.chars[k + 1] = tmpChar;
							long tmpGlyph = font.glyphData[k]; font.glyphData[k] = font.glyphData[k + 1]; font.glyphData[k + 1] = tmpGlyph;
						}
				for (int k = 0; k < font.chars.length - 1; k++)
					if (font.chars[k] == 65) font.latinUpperStart = k;
					else if (font.chars[k] == 97) font.latinLowerStart = k;
					else if (font.chars[k] == 1040) font.cyrillicUpperStart = k;
					else if (font.chars[k] == 1072) font.cyrillicLowerStart = k;
				cache[i] = font; return font;
			}
		}
		return cache[i];
	}

	private int measureRange(String text, int start, int length) { int width = 0; for (int k = 0; k < length; k++) { long glyph = lookup(text.charAt(start + k)); width += getAdvance(glyph); } return width; }
	public final int measure(String s) { return measureRange(s, 0, s.length()); }
	private Image renderText(String s) {
		// One pixel wider than the summed advances; height is glyphHeight whatever the individual
		// glyph heights.
		int length = s.length(); int width = measureRange(s, 0, length) + 1; int height = glyphHeight;
		// Filled black because applyShade turns pixels with RGB 0 into 0, which is fully
		// transparent.
		Image image; (image = Image.createImage(width, height)).getGraphics().setColor(0);
		image.getGraphics().fillRect(0, 0, width, height); int x = 0;
		for (int k = 0; k < length; k++) {
			short srcX;
			long glyph = lookup(s.charAt(k)); srcX = getRegionX(glyph); short srcY = getRegionY(glyph); short srcWidth = getRegionWidth(glyph); short srcHeight = getRegionHeight(glyph); short drawY = getDrawY(glyph);
			// Anchor 20 is TOP|LEFT. A region outside the sheet makes drawRegion throw
			// IllegalArgumentException; that glyph is skipped but x still advances.
			try { image.getGraphics().drawRegion(glyphImage, srcX, srcY, srcWidth, srcHeight, 0, x, drawY, 20); }
			catch (IllegalArgumentException ex) { }
			x += getAdvance(glyph);
		}
		return image;
	}
	/**
	 * OR with 0xFF000000 gives both colours full alpha.
	 */
	public final Image renderShaded(String s, int color, int outlineColor, boolean outlined) { return applyShade(renderText(s), color | -16777216, outlineColor | -16777216, outlined); }

	private static Image applyShade(Image image, int color, int outlineColor, boolean outlined) {
		// Each lit pixel's 24-bit RGB is spread to 32 bits (rgb | rgb << 8), multiplied by the
		// colour and negated; the low 32 bits are kept. Example: white gives 0xFFFFFFFF, and with
		// colour 0xFFFF0000 the result is 0xFFFF0000, the colour itself.
		int width = image.getWidth(); int height = image.getHeight(); int[] pixels = new int[width * height]; image.getRGB(pixels, 0, width, 0, 0, width, height);
		if (outlined) {
			// Scanning from the last row and column backwards means the upper-left, left and upper
			// neighbours read for a black pixel have not been rewritten yet.
			int y = height;
			while (y > 0) {
				y--; int row = y * width; int x = width;
				while (x > 0) {
					x--; int pos;
					long rgb; if ((rgb = pixels[pos = row + x] & 16777215L) == 0L) {
						// A black pixel takes outlineColor shaded by the OR of its three
						// neighbours' RGB; with all-black neighbours it stays 0, and the top row
						// and left column have no such neighbours so they become 0.
						if (y == 0 || x == 0) pixels[pos] = 0;
						else { long neighbours = pixels[(pos - width) - 1] | pixels[pos - 1] | pixels[pos - width]; neighbours &= 16777215L; neighbours |= neighbours << 8; pixels[pos] = (int)((neighbours * outlineColor) / -1L); }
					} else pixels[pos] = (int)(((rgb |= rgb << 8) * color) / -1L);
				}
			}
		} else { int pos = width * height; while (pos > 0) {
			pos--; long rgb; rgb = ((pixels[pos]) & 16777215L); rgb |= rgb << 8; pixels[pos] = (int)((rgb * color) / -1L); } }
		// processAlpha true keeps the computed alpha, so black background stays transparent.
		return Image.createRGBImage(pixels, width, height, true);
	}
	/**
	 * Draws through Graphics.drawSubstring with g's current font; the glyph sheet isn't used.
	 */
	public static void drawString(Graphics g, String text, int x, int y, int anchor) { drawRange(g, text, 0, text.length(), x, y, anchor); }
	private static void drawRange(Graphics g, String text, int start, int length, int x, int y, int anchor) { g.drawSubstring(text, start, length, x, y, anchor); }
    public BitmapFont() { super(); }
}
