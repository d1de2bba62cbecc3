package graphics;

import calrarel.CalraRel;

/**
 * Text widget state on WidgetAlt: a character buffer, cursor, scrolling and line layout, rendered
 * with BitmapFontAlt.
 */
public class TextBoxFont extends WidgetAlt
{
    protected int scrollOffset = 0; ///< scroll offset in textbox
    protected int cursor = 0; ///< editing cursor position
    public char[] text = null; ///< actual text buffer
    /**
     * A size setting of 256 characters only. text is null at first and is not allocated here.
     */
    public int bufferSize = 256; ///< textbox size in characters
    protected int lineOffset = 0; ///< vertical starting offset among lines
    protected int lineCount = 0; ///< number of lines for text layout
    public int lineHeight = 0; ///< pixels to draw per line
    /**
     * Package-private, unlike the surrounding public layout fields.
     */
    int lineSpacing = 0; ///< spacing between lines in pixels
    public int textLines = 0; ///< number of lines the text takes
    public boolean wrapping = false; ///< enable word wrapping
    public boolean editable = false; ///< textbox should be editable
    public boolean log = false; ///< a log keeps its last lines in view
    protected BitmapFontAlt font = null; ///< font for rendering textbox
    protected boolean dirty = false; ///< dirty flag for updating textbox
    public boolean focusable = false; ///< can be focussed
    public boolean pressed = false; ///< is the object being pressed

    static
    {
        // The hook below repeats this call and must keep the same name.
        CalraRel.classLoaded("graphics.l");
    }

    /**
     * Re-runs the static initialization (CalraRel hook).
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("graphics.l");
    }

    /**
     * Releases static state (CalraRel hook).
     */
    public static void staticSuperCleaningRoutine()
    {
    }
}
