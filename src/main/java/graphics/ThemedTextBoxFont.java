package graphics;

import calrarel.CalraRel;

/**
 * TextBoxFont with theme settings for padding, border, caret and highlight.
 */
public final class ThemedTextBoxFont extends TextBoxFont
{
	int paddingLeft = 0;			///< horizontal text padding
	int paddingTop = 0;				///< vertical text padding
	int borderColor = 0xA0A0A0;     ///< surround border
	int selectedIndex = -1;         ///< focussed word (in word wrap mode)
	int caretPosition = 0;          ///< caret position in edit mode
	boolean caretVisible = false;   ///< caret activity flag
	boolean blinking = true;        ///< blink caret
	/**
	 * 153 out of 255, about 60 percent opacity.
	 */
	int alpha = 153;
	int highlightColor = 0xCC9900;
	int highlightWidth = 4;			///< vertical marker width for non blinking cursor
	int highlightStep = 1;			///< movement per tick
	/**
	 * Both timestamps are static, so every instance shares one update time and one draw time.
	 */
	protected static long lastUpdateTime;	///< time of last update
	protected static long lastDrawTime;		///< time of last draw
	protected boolean editing = true;
	protected boolean scrolling = false;
	protected boolean wrapText = true;
	public boolean numeric = false;
	
	static
	{
		CalraRel.classLoaded("graphics.i");
		// Both times return to 0 on class load and on each run of either hook.
		lastUpdateTime = 0L;
		lastDrawTime = 0L;
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("graphics.i");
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
