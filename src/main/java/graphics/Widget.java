package graphics;

import calrarel.CalraRel;

/**
 * Base widget state shared by TileMap, SpriteGroup and TextBox: position, size, colors, parent,
 * anchors and focus links.
 */
public class Widget
{
	public int x;					///< X position
	public int y;					///< Y position
	public int selection;				///< selected index of a panel, menu or list
	public int scaleX = 1;			///< horizontal scale from original size
	public int scaleY = 1;			///< vertical scale from original size
	public int width;				///< width in pixels
	public int height;				///< height in pixels
	public int minWidth, minHeight;	///< minimum dimensions (may exceed border)
	public int backgroundColor = 0xcccccc;	///< background color
	public int foregroundColor = 0xffffff;	///< foreground color
	public int focusBackgroundColor = 0xcccccc;	///< background color while focussed
	public int focusForegroundColor = 0xffffff;	///< foreground color while focussed
	public boolean drawBorder = true;		///< draw border line along edge of widget
	public boolean drawBackground = true;	///< draw background gradient
	public boolean drawShadow = true;		///< draw simple shadow below widget
	/**
	 * Widgets start hidden and disabled until they are explicitly turned on.
	 */
	public boolean visible = false;			///< only draw when visible
	public boolean enabled = false;			///< enabled for input events
	public int paddingX;			///< distance from left/right side
	public int paddingY;			///< distance from top/bottom side
	public int alignment;			///< alignment for content
	public Widget parent = null;	///< parent widget
	
	/**
	 * The -200 anchor defaults equal unsetValue and mark an anchor as unset.
	 */
	public int anchorLeft = -200;	///< left value used to anchor a widget towards its parent
	public int anchorTop = -200;	///< top value used to anchor a widget towards its parent
	public int anchorRight = -200;	///< right value used to anchor a widget towards its parent
	public int anchorBottom = -200;	///< bottom value used to anchor a widget towards its parent
	/**
	 * Static, and set by the initializer and by staticClinitSuperClone.
	 */
	public static int unsetValue;	///< marker value for unset dimensions
	public static int softKeyCode;	///< key code of the select soft key
	
	/**
	 * Neighbor links used to move between widgets in four directions. null means no neighbor that
	 * way.
	 */
	public Widget linkLeft = null;	///< directly linked widget left of current widget
	public Widget linkRight = null;	///< directly linked widget right of current widget
	public Widget linkUp = null;	///< directly linked widget above current widget
	public Widget linkDown = null;	///< directly linked widget under current widget
	
	static
	{
		CalraRel.classLoaded("graphics.f");
		unsetValue = -200;
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("graphics.f");
		unsetValue = -200;
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
		// From here until staticClinitSuperClone runs, unsetValue is 0 and no longer matches the
		// -200 anchor defaults.
		unsetValue = 0;
		softKeyCode = 0;
	}
}
