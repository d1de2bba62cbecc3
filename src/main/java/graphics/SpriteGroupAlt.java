package graphics;

import calrarel.CalraRel;

/**
 * Container of WidgetAlt children. childCount records how many entries are in use.
 */
public final class SpriteGroupAlt extends WidgetAlt
{
    public WidgetAlt[] children = null; ///< child elements
    protected int childCount = 0; ///< number of child elements
    /**
     * Declared as TextBoxFont, so only TextBoxFont children can receive focus.
     */
    protected TextBoxFont focus = null; ///< currently focussed child
    public BitmapFontAlt font = null;

    static
    {
        CalraRel.classLoaded("graphics.k");
    }

    /**
     * Re-runs the static initialization (CalraRel hook).
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("graphics.k");
    }

    /**
     * Releases static state (CalraRel hook).
     */
    public static void staticSuperCleaningRoutine()
    {
    }
}
