package graphics;

import calrarel.CalraRel;

/**
 * TextBox with theme settings for padding, border, caret and highlight.
 */
public final class ThemedTextBox extends TextBox
{
	int paddingLeft = 0;			///< horizontal text padding
	int paddingTop = 0;				///< vertical text padding
	int borderColor = 0xA0A0A0;     ///< surround border
	int selectedIndex = -1;         ///< focussed word (in word wrap mode)
	int caretPosition = 0;          ///< caret position in edit mode
	boolean caretVisible = false;   ///< caret activity flag
	boolean blinking = true;        ///< blink caret
	/**
	 * Default alpha of 153 on a 0..255 scale, about 60 percent.
	 */
	int alpha = 153;
	int highlightColor = 0xCC9900;
	int highlightWidth = 4;			///< vertical marker width for non blinking cursor
	int highlightStep = 1;			///< movement per tick
	/**
	 * Both times are static, so all instances share one update time and one draw time.
	 */
	protected static long lastUpdateTime;	///< time of last update
	protected static long lastDrawTime;		///< time of last draw
	protected boolean editing = true;
	protected boolean scrolling = false;
	protected boolean wrapText = true;
	public boolean numeric = false;
	public boolean masked = false;	///< show each typed character as *
	
	static
	{
		CalraRel.classLoaded("graphics.g");
		// Both times restart at 0 on load and whenever the hooks run.
		lastUpdateTime = 0L;
		lastDrawTime = 0L;
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("graphics.g");
		lastUpdateTime = 0L;
		lastDrawTime = 0L;
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
		lastUpdateTime = 0L;
		lastDrawTime = 0L;
	}
}
