package graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Draws text from a grid of fixed-size glyph cells in one spritesheet, read row by row.
 * charIndices converts a character code into a cell index.
 */
public final class BitmapFontAlt
{
    public Image image = null; ///< spritesheet
    public int charWidth = 5; ///< width of a character in pixels
    public int charHeight = 6; ///< height of a character in pixels
    /**
     * Looked up directly by char value, so every draw method needs characters below 256.
     */
    public int[] charIndices = new int[256]; ///< index mapping from ASCII codepoint to spritesheet index

    /**
     * index and offset are fields, not locals, so overlapping calls on one font share them.
     */
    private int columns; ///< number of columns in the spritesheet
    private int index; ///< current character index
    private int offset; ///< current horizontal drawing offset

    static
    {
        CalraRel.classLoaded("graphics.h");
    }

    /**
     * Initialize font instance from spritesheet.
     *
     * @param image image with spritesheet
     * @param columns number of columns in spritesheet (unused, derived from
     * the image width)
     * @param charWidth width of a character in pixels
     * @param charHeight height of a character in pixels
     * @param defaultIndex default character to use for unmapped characters
     */
    public BitmapFontAlt(Image image, int columns, int charWidth, int charHeight, int defaultIndex)
    {
        this.image = image;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        // The columns argument is not used; the count comes from the image width. A 64-pixel-wide
        // sheet at charWidth 5 gives 64 / 5 = 12 columns, and the last 4 pixels are never shown.
        // image must be non-null here.
        this.columns = this.image.getWidth() / charWidth;

        // Each code starts at defaultIndex, so any character not mapped later draws that glyph.
        for (int i = 0; i < 256; i++)
        {
            this.charIndices[i] = defaultIndex;
        }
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
        if (g == null || this.image == null)
        {
            return;
        }

        // The clip covers one glyph cell, and the full sheet is drawn offset so the chosen cell
        // falls at (x, y). For index 13 with 12 columns and 5x6 cells, the cell is column 1, row
        // 1, and the sheet is drawn at (x - 5, y - 6). The clip is left set on g.
        g.setClip(x, y, charWidth, charHeight);
        g.drawImage(this.image, x - (charIndices[c] % columns) * charWidth,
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
        if (g == null || this.image == null)
        {
            return;
        }

        // Same offset calculation as drawChar, but the caller sets the clip size, which may hide
        // part of the glyph.
        g.setClip(x, y, w, h);
        g.drawImage(this.image, x - (charIndices[c] % columns) * charWidth,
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
        if (g == null || this.image == null || s == null)
        {
            return;
        }

        // Characters advance by charWidth with no extra spacing.
        for (this.index = 0, this.offset = 0; this.index < s.length(); this.index++, this.offset += charWidth)
        {
            drawChar(g, s.charAt(this.index), x + this.offset, y);
        }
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
        if (g == null || this.image == null || s == null)
        {
            return;
        }

        // The position comes from the index each time, so this.offset is left untouched.
        for (this.index = 0; this.index < s.length; this.index++)
        {
            drawChar(g, s[this.index], x + (this.index) * charWidth, y);
        }
    }

    /**
     * Draw a char array inside a clip region.
     * If the array exceeds the clip region, it will be cut. If vertical
     * overflow occurs, the character height is used for drawing instead of (h).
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
     * Offset should be index of first character to draw. Also, space between
     * characters can be added with padding parameter.
     *
     * If the array exceeds the clip region, it will be cut. If vertical
     * overflow occurs, the character height is used for drawing instead of (h).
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
        if (g == null || this.image == null || s == null)
        {
            return;
        }

        // The clip height is capped at charHeight so the row of glyphs below never shows through.
        if (h > charHeight)
        {
            h = charHeight;
        }

        // this.offset is the running pixel advance. The offset parameter only picks the first
        // character to draw.
        for (this.index = offset, this.offset = 0; this.index < s.length; this.index++, this.offset += charWidth + padding)
        {

            // A glyph that crosses the right edge of the box gets its clip narrowed to w -
            // this.offset. With w 12, charWidth 5 and padding 0, glyphs at 0 and 5 are drawn in
            // full and the glyph at 10 gets a clip width of 2.
            if (this.offset > w)
            {
                break;
            }
            else if (this.offset + charWidth > w)
            {
                drawCharClipped(g, s[this.index], x + this.offset, y, w - this.offset, h);
            }
            else
            {
                drawCharClipped(g, s[this.index], x + this.offset, y, charWidth, h);
            }
        }
    }

    /**
     * Map standard character set.
     *
     * @param punctuation add punctuation after numbers
     */
    public final void mapStandardCharset(boolean punctuation)
    {
        // Both cases are mapped from 0, so they share cells 0..25 and the font shows a single
        // case. Digits use 27..36, and cell 26 is left out by these mappings.
        mapLowercase(0); // 26 - 0 ... 25
        mapUppercase(0); // 26 - 0 ... 25
        mapDigits(27); // 10 - 27 ... 36

        if (punctuation)
        {
            // The 23 punctuation cells run from 37 to 59: twenty symbols followed by three
            // umlauts.
            mapPunctuation(37); // 23
        }
    }

    /**
     * Map uppercase letters.
     *
     * @param offset index of first uppercase character (e.g. "A")
     */
    public final void mapUppercase(int offset)
    {
        // The loop counter is the index field.
        for (index = 0; index < 26; index++)
        {
            charIndices['A' + this.index] = offset + this.index;
        }
    }

    /**
     * Map lowercase letters.
     *
     * @param offset index of first lowercase character (e.g. "a")
     */
    public final void mapLowercase(int offset)
    {
        for (index = 0; index < 26; index++)
        {
            charIndices['a' + this.index] = offset + this.index;
        }
    }

    /**
     * Map digits (0-9).
     *
     * @param offset index of 0
     */
    public final void mapDigits(int offset)
    {
        for (index = 0; index < 10; index++)
        {
            charIndices['0' + this.index] = offset + this.index;
        }
    }

    /**
     * Map punctuation characters.
     * Maps the following: .:,;?!()+-* /='_\%[]@ and the umlauts a, o, u
     * (lower and upper case)
     *
     * @param offset index of first punctuation char (.)
     */
    public final void mapPunctuation(int offset)
    {
        // This local shadows the index field. The order of the lines below fixes the cell order,
        // so moving one line shifts every later symbol onto a different glyph.
        int index = 0;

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
        // The uppercase umlauts copy the lowercase entries rather than taking cells of their own.
        charIndices[0xD6] = charIndices[0xF6];
        charIndices[0xDC] = charIndices[0xFC];
    }

    /**
     * Re-runs the static initialization (CalraRel hook).
     */
    public static void staticClinitSuperClone()
    {
        // Uses the same name as the static initializer.
        CalraRel.classLoaded("graphics.h");
    }

    /**
     * Releases static state (CalraRel hook).
     */
    public static void staticSuperCleaningRoutine()
    {
    }
}
