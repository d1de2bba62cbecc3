package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Tile-map widget state. This class declares only fields and the CalraRel load hooks.
 */
public final class TileMap extends Widget
{
	public Vector sprites = new Vector();	///< sprite vector
	public Vector objects = new Vector();	///< object vector
	
	protected int tileWidth;	///< width of a tile in pixels
	protected int tileHeight;	///< height of a tile in pixels
	
	protected int columns;	///< number of columns in tileSet (for calculating indices)
	
	public int scrollX;	///< scolling offset in X direction
	public int scrollY;	///< scolling offset in Y direction
	
	protected int viewWidth;	///< view width
	protected int viewHeight;	///< view height
	
	protected BitmapFont font;	///< font
	protected boolean dirty = false;	///< dirty flag
	
	public int frameCount;	///< frame counter
	
	/**
	 * Per-tile values; tileRows and tileColumns hold its dimensions.
	 */
	protected int[][] tileMap = null;	///< tile map
	protected int[] tileIndices = null;			///< tile index mapping
	protected Image[] tileImages = null;		///< sprite map
	
	protected int tileRows;			///< number of rows in tile map
	protected int tileColumns;		///< number of columns in tile map
	
	/**
	 * Separate from Widget.visible. This flag defaults to true, while Widget.visible defaults to
	 * false.
	 */
	public boolean visible2 = true;	///< visibility flag
	public int selectionColor = 0;	///< background of the selected entry
	
	static
	{
		// staticClinitSuperClone repeats this call and must pass the same name.
		CalraRel.classLoaded("graphics.b");
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("graphics.b");
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
	}
}
