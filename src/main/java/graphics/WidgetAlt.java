package graphics;

import calrarel.CalraRel;

/**
 * Base widget state for TileMapFont, SpriteGroupAlt and TextBoxFont. Position is held in x and
 * y.
 */
public class WidgetAlt
{
    public int x; ///< X position
    public int y; ///< Y position
    public int selection; ///< selected index of a panel, menu or list
    public int scaleX = 1; ///< horizontal scale from original size
    public int scaleY = 1; ///< vertical scale from original size
    public int width; ///< width in pixels
    public int height; ///< height in pixels
    public int minWidth, minHeight; ///< minimum dimensions (may exceed border)
    public int backgroundColor = 0xcccccc; ///< background color
    public int foregroundColor = 0xffffff; ///< foreground color
    public boolean drawBorder = true; ///< draw border line along edge of widget
    public boolean drawBackground = true; ///< draw background gradient
    public boolean drawShadow = true; ///< draw simple shadow below widget
    /**
     * Widgets start hidden and ignore input until these flags are set.
     */
    public boolean visible = false; ///< only draw when visible
    protected boolean enabled = false; ///< enabled for input events
    public int paddingX; ///< distance from left/right side
    public int paddingY; ///< distance from top/bottom side
    public int alignment; ///< alignment for content
    public WidgetAlt parent = null; ///< parent widget
    /**
     * Each anchor defaults to -200, equal to unsetValue, which marks it as unset.
     */
    public int anchorLeft = -200; ///< left value used to anchor a widget towards its parent
    public int anchorTop = -200; ///< top value used to anchor a widget towards its parent
    public int anchorRight = -200; ///< right value used to anchor a widget towards its parent
    public int anchorBottom = -200; ///< bottom value used to anchor a widget towards its parent
    /**
     * Static: the initializer and staticClinitSuperClone set it, and the cleaning routine clears
     * it.
     */
    public static int unsetValue; ///< marker value for unset dimensions
    /**
     * Neighbor links for moving between widgets in four directions. null means no neighbor on that
     * side.
     */
    public WidgetAlt linkLeft = null; ///< directly linked widget left of current widget
    public WidgetAlt linkRight = null; ///< directly linked widget right of current widget
    public WidgetAlt linkUp = null; ///< directly linked widget above current widget
    public WidgetAlt linkDown = null; ///< directly linked widget under current widget

    static
    {
        CalraRel.classLoaded("graphics.n");
        unsetValue = -200;
    }

    /**
     * Re-runs the static initialization (CalraRel hook).
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("graphics.n");
        unsetValue = -200;
    }

    /**
     * Releases static state (CalraRel hook).
     */
    public static void staticSuperCleaningRoutine()
    {
        // Until staticClinitSuperClone runs again, unsetValue is 0 and no longer equals the -200
        // anchor defaults.
        unsetValue = 0;
    }
}
