package graphics;

import calrarel.CalraRel;

/**
 * Holds only the CalraRel hooks of the set-2 widget helper; its drawing and key work is done by
 * GraphicsUtil.
 */
public final class Renderer
{
	static
	{
		CalraRel.classLoaded("graphics.m");
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("graphics.m");
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
	}
}
