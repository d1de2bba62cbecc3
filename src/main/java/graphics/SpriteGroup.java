package graphics;

import calrarel.CalraRel;

/**
 * Widget container. childCount holds the number of child entries in use.
 */
public final class SpriteGroup extends Widget
{
	public Widget[] children = null;	///< child elements
	protected int childCount = 0;		///< number of child elements
	/**
	 * Typed as TextBox, so only TextBox children can hold focus.
	 */
	protected TextBox focus = null;		///< currently focussed child
	public BitmapFont font = null;
	public char[] title = null;		///< title text
	
	static
	{
		CalraRel.classLoaded("graphics.c");
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("graphics.c");
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
	}
}
