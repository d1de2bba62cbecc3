package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * List widget state. This class declares only fields and the CalraRel load hooks.
 */
public final class TileMap extends Widget
{
	public Vector entries = new Vector();	///< entry texts (char[])
	public Vector entryData = new Vector();	///< data of each entry
	
	protected int iconWidth;	///< width of an icon in pixels
	protected int iconHeight;	///< height of an icon in pixels
	
	protected int columns;	///< number of columns in tileSet (for calculating indices)
	
	public int scrollX;	///< scolling offset in X direction
	public int rowPadding;	///< row height beyond the font height
	
	protected int viewWidth;	///< view width
	protected int viewHeight;	///< view height
	
	protected BitmapFont font;	///< font
	protected boolean dirty = false;	///< dirty flag
	
	public int indent;	///< space between icon and text
	
	/**
	 * One x, y pair per icon.
	 */
	protected int[][] iconOffsets = null;	///< x and y of each icon in its image
	protected int[] entryIcons = null;			///< icon of each entry
	protected Image[] iconImages = null;		///< image of each icon
	
	protected int tileRows;			///< number of rows in tile map
	protected int tileColumns;		///< number of columns in tile map
	
	/**
	 * Separate from Widget.visible. This flag defaults to true, while Widget.visible defaults to
	 * false.
	 */
	public boolean shown = true;	///< visibility flag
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
