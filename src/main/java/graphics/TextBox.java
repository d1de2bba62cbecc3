package graphics;

import calrarel.CalraRel;

/**
 * Text widget state: character buffer, cursor, scrolling and line layout, drawn with a BitmapFont.
 */
public class TextBox extends Widget
{
	protected int scrollOffset = 0;		///< scroll offset in textbox
	public int cursor = 0;			///< editing cursor position
	public char[] text = null;			///< actual text buffer
	/**
	 * A plain size setting of 256 characters. text starts null and is not allocated here.
	 */
	public int bufferSize = 256;		///< textbox size in characters
	protected int lineOffset = 0;		///< vertical starting offset among lines
	protected int lineCount = 0;		///< number of lines for text layout
	public int lineHeight = 0;			///< pixels to draw per line
	/**
	 * Package-private, unlike the public layout fields around it.
	 */
	int lineSpacing = 0;			///< spacing between lines in pixels
	public int textLines = 0;			///< number of lines the text takes
	public boolean wrapping = false;	///< enable word wrapping
	public boolean editable = false;	///< textbox should be editable
	public boolean log = false;	///< a log keeps its last lines in view
	protected BitmapFont font = null;	///< font for rendering textbox
	protected boolean dirty = false;	///< dirty flag for updating textbox
	public boolean focusable = false;	///< can be focussed
	public boolean pressed = false;		///< is the object being pressed
	public int textColor = 0;			///< color of caret and text marks
	
	static
	{
		// staticClinitSuperClone repeats this call and must keep the same name.
		CalraRel.classLoaded("graphics.d");
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("graphics.d");
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
	}
}
