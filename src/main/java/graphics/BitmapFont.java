package graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Draws text from a spritesheet of fixed-size glyph cells laid out row by row. charIndices turns a
 * character code into a cell index.
 */
public final class BitmapFont
{
	public Image image = null;		///< spritesheet
	public int charWidth = 5;		///< width of a character in pixels
	public int charHeight = 6;		///< height of a character in pixels
	/**
	 * Indexed directly by character code, so the draw methods only accept chars below 256.
	 */
	public int[] charIndices = new int[256];	///< index mapping from ASCII codepoint to spritesheet index
	
	private int columns;	///< number of columns in the spritesheet
	private int index;		///< current character index
	private int offset;		///< current horizontal drawing offset
	
	static
	{
		CalraRel.classLoaded("graphics.a");
	}
	
	/**
	 * Initialize font instance from spritesheet.
	 *
	 * @param image image with spritesheet
	 * @param columns number of columns in spritesheet (unused, derived from the image width)
	 * @param charWidth width of a character in pixels
	 * @param charHeight height of a character in pixels
	 * @param defaultIndex default character to use for unmapped characters
	 */
	public BitmapFont(Image image, int columns, int charWidth, int charHeight, int defaultIndex)
	{
		this.image = image;
		this.charWidth = charWidth;
		this.charHeight = charHeight;
		// The columns argument is ignored and the count is taken from the image width. A
		// 64-pixel-wide sheet with charWidth 5 gives 64 / 5 = 12 columns; the last 4 pixels are
		// never used. image must be non-null here.
		this.columns = image.getWidth() / charWidth;
		
		// Every code starts at defaultIndex, so characters left unmapped draw that glyph.
		for(int i = 0; i < 256; i++)
			this.charIndices[i] = defaultIndex;
	}
	
	/**
	 * Draw a character.
	 *
	 * @param g graphics
	 * @param c character to draw
	 * @param x X position
	 * @param y Y position
	 */
	public final void drawChar(Graphics g, char c, int x, int y)
	{
		if(g == null || image == null)
			return;
	
		// The clip is set to the glyph cell, then the whole sheet is drawn shifted so the wanted
		// cell lands at (x, y). With index 13, 12 columns and a 5x6 cell, that is cell column 1,
		// row 1, so the sheet is drawn at (x - 5, y - 6). The clip stays set on g afterwards.
		g.setClip(x, y, charWidth, charHeight);	
		g.drawImage(image, x - (charIndices[c] % columns) * charWidth, 
			y - (charIndices[c] / columns) * charHeight, 
			Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draw a character with custom clip region.
	 *
	 * @param g graphics
	 * @param c character to draw
	 * @param x X position
	 * @param y Y position
	 * @param w clip width
	 * @param h clip height
	 */
	public final void drawCharClipped(Graphics g, char c, int x, int y, int w, int h)
	{
		if(g == null || image == null)
			return;
	
		// Same shift as drawChar, but the clip size comes from the caller, so part of a glyph can
		// be hidden.
		g.setClip(x, y, w, h);	
		g.drawImage(image, x - (charIndices[c] % columns) * charWidth, 
			y - (charIndices[c] / columns) * charHeight, 
			Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw a string.
	 *
	 * @param g graphics
	 * @param s string to draw
	 * @param x X position
	 * @param y Y position
	 */
	public final void drawString(Graphics g, String s, int x, int y)
	{
		if(g == null || image == null || s == null)
			return;
	
		// Each character advances charWidth pixels with no gap. index and offset are fields, so
		// overlapping calls on one font share them.
		for(index = 0, offset = 0; index < s.length(); index++, offset += charWidth)
			drawChar(g, s.charAt(index), x + offset, y);
	}
	
	/**
	 * Draw a character array.
	 *
	 * @param g graphics
	 * @param s char array to draw
	 * @param x X position
	 * @param y Y position
	 */
	public final void drawCharArray(Graphics g, char[] s, int x, int y)
	{
		if(g == null || image == null || s == null)
			return;
		for(index = 0; index < s.length; index++)
			drawChar(g, s[index], x + (index) * charWidth, y);
	}
	
	/**
	 * Draw a char array inside a clip region.
	 * If the array exceeds the clip region, it will be cut. If vertical overflow
	 * occurs, the character height is used for drawing instead of (h).
	 *
	 * @param g graphics
	 * @param s char array to draw
	 * @param x X position
	 * @param y Y position
	 * @param w clip width
	 * @param h clip height
	 */
	public final void drawCharArrayInBox(Graphics g, char[] s, int x, int y, int w, int h)
	{
		drawCharArrayInBoxFrom(g, s, x, y, w, h, 0, 0);
	}
	
	/**
	 * Draw a char array inside a clip region starting from a character offset.
	 * Offset should be index of first character to draw. Also, space between characters can
	 * be added with padding parameter.
	 *
	 * If the array exceeds the clip region, it will be cut. If vertical overflow
	 * occurs, the character height is used for drawing instead of (h).
	 *
	 * @param g graphics
	 * @param s char array to draw
	 * @param x X position
	 * @param y Y position
	 * @param w clip width
	 * @param h clip height
	 * @param offset index of first character to draw
	 * @param padding space between characters
	 */
	public final void drawCharArrayInBoxFrom(Graphics g, char[] s, int x, int y, int w, int h, int offset, int padding)
	{
		if(g == null || image == null || s == null)
			return;
		
		// Capping h at charHeight keeps the clip from showing the glyph row below.
		if(h > charHeight)
			h = charHeight;
		
		// this.offset is the pixel advance. The parameter offset is only the starting character
		// index.
		for(index = offset, this.offset = 0; index < s.length; index++, this.offset += charWidth + padding)
		{
		
			// A glyph that crosses the right edge of the box gets its clip narrowed to w -
			// this.offset. With w 12, charWidth 5 and padding 0, glyphs at 0 and 5 are drawn in
			// full and the one at 10 gets a clip width of 2.
			if(this.offset > w)
				break;
			else if(this.offset + charWidth > w)
				drawCharClipped(g, s[index], x + this.offset, y, w - this.offset, h);
			else
				drawCharClipped(g, s[index], x + this.offset, y, charWidth, h);
		}
	}
	
	/**
	 * Map standard character set.
	 *
	 * @param punctuation add punctuation after numbers
	 */
	public final void mapStandardCharset(boolean punctuation)
	{
		// Both cases start at 0, so lower and upper case share glyphs 0..25. Digits take 27..36,
		// and this method maps nothing to 26.
		mapLowercase(0);	// 26 - 0 ... 25
		mapUppercase(0);	// 26 - 0 ... 25
		mapDigits(27);		// 10 - 27 ... 36
		
		// Punctuation fills 37..59: twenty symbols, then three umlauts.
		if(punctuation)
			mapPunctuation(37);	// 23
	}
	
	/**
	 * Map uppercase letters.
	 *
	 * @param offset index of first uppercase character (e.g. "A")
	 */
	public final void mapUppercase(int offset)
	{
		// Uses the index field as the loop counter.
		for(index = 0; index < 26; index++)
			charIndices['A' + index] = offset + index;
	}
	
	/**
	 * Map lowercase letters.
	 *
	 * @param offset index of first lowercase character (e.g. "a")
	 */
	public final void mapLowercase(int offset)
	{
		for(index = 0; index < 26; index++)
			charIndices['a' + index] = offset + index;
	}
	
	/**
	 * Map digits (0-9).
	 *
	 * @param offset index of 0
	 */
	public final void mapDigits(int offset)
	{
		for(index = 0; index < 10; index++)
			charIndices['0' + index] = offset + index;
	}
	
	/**
	 * Map punctuation characters.
	 * Maps the following:
	 * .:,;?!()+-* /='_\%[]@ and the umlauts a, o, u (lower and upper case)
	 *
	 * @param offset index of first punctuation char (.)
	 */
	public final void mapPunctuation(int offset)
	{
		int index = 0;
	
		// The order of these lines fixes each symbol's cell position. Reordering them changes
		// which glyph every later symbol draws.
		charIndices['.'] = index++ + offset;
		charIndices[':'] = index++ + offset;
		charIndices[','] = index++ + offset;
		charIndices[';'] = index++ + offset;
		charIndices['?'] = index++ + offset;
		charIndices['!'] = index++ + offset;
		charIndices['('] = index++ + offset;
		charIndices[')'] = index++ + offset;
		charIndices['+'] = index++ + offset;
		charIndices['-'] = index++ + offset;
		charIndices['*'] = index++ + offset;
		charIndices['/'] = index++ + offset;
		charIndices['='] = index++ + offset;
		charIndices['\''] = index++ + offset;
		charIndices['_'] = index++ + offset;
		charIndices['\\'] = index++ + offset;
		charIndices['%'] = index++ + offset;
		charIndices['['] = index++ + offset;
		charIndices[']'] = index++ + offset;
		charIndices['@'] = index++ + offset;
		
		// ISO 8859-1 lowercase umlauts
		charIndices[0xE4] = index++ + offset;
		charIndices[0xF6] = index++ + offset;
		charIndices[0xFC] = index++ + offset;
		
		// map uppercase variants
		charIndices[0xC4] = charIndices[0xE4];
		charIndices[0xD6] = charIndices[0xF6];
		charIndices[0xDC] = charIndices[0xFC];
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		// Must pass the same name as the static initializer.
		CalraRel.classLoaded("graphics.a");
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
	}
}
