package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * List state built on WidgetAlt and drawn with BitmapFontAlt. Only fields and the CalraRel
 * hooks are declared here.
 */
public final class TileMapFont extends WidgetAlt
{
    public Vector entries = new Vector(); ///< entry texts (char[])
    public Vector entryData = new Vector(); ///< data of each entry
    protected int iconWidth; ///< width of an icon in pixels
    protected int iconHeight; ///< height of an icon in pixels
    protected int columns; ///< number of columns in tileSet (for calculating indices)
    public int scrollX; ///< scolling offset in X direction
    public int rowPadding; ///< row height beyond the font height
    protected int viewWidth; ///< view width
    protected int viewHeight; ///< view height
    protected BitmapFontAlt font; ///< font
    protected boolean dirty = false; ///< dirty flag
    public int indent; ///< space between icon and text
    /**
     * One x, y pair per icon.
     */
    protected int[][] iconOffsets = null; ///< x and y of each icon in its image
    protected int[] entryIcons = null; ///< icon of each entry
    protected Image[] iconImages = null; ///< image of each icon
    protected int tileRows; ///< number of rows in tile map
    protected int tileColumns; ///< number of columns in tile map
    /**
     * Kept apart from WidgetAlt.visible: this flag starts true, while the inherited one starts
     * false.
     */
    public boolean shown = true; ///< visibility flag

    static
    {
        // staticClinitSuperClone makes the same call and needs the same name.
        CalraRel.classLoaded("graphics.j");
    }

    /**
     * Re-runs the static initialization (CalraRel hook).
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("graphics.j");
    }

    /**
     * Releases static state (CalraRel hook).
     */
    public static void staticSuperCleaningRoutine()
    {
    }
}
