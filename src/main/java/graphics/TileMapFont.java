package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Tile-map state built on WidgetAlt and drawn with BitmapFontAlt. Only fields and the CalraRel
 * hooks are declared here.
 */
public final class TileMapFont extends WidgetAlt
{
    public Vector sprites = new Vector(); ///< sprite vector
    public Vector objects = new Vector(); ///< object vector
    protected int tileWidth; ///< width of a tile in pixels
    protected int tileHeight; ///< height of a tile in pixels
    protected int columns; ///< number of columns in tileSet (for calculating indices)
    public int scrollX; ///< scolling offset in X direction
    public int scrollY; ///< scolling offset in Y direction
    protected int viewWidth; ///< view width
    protected int viewHeight; ///< view height
    protected BitmapFontAlt font; ///< font
    protected boolean dirty = false; ///< dirty flag
    public int frameCount; ///< frame counter
    /**
     * Per-tile values; the tileRows and tileColumns fields give its size.
     */
    protected int[][] tileMap = null; ///< tile map
    protected int[] tileIndices = null; ///< tile index mapping
    protected Image[] tileImages = null; ///< sprite map
    protected int tileRows; ///< number of rows in tile map
    protected int tileColumns; ///< number of columns in tile map
    /**
     * Kept apart from WidgetAlt.visible: this flag starts true, while the inherited one starts
     * false.
     */
    public boolean visible3 = true; ///< visibility flag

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
