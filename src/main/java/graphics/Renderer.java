package graphics;

import calrarel.CalraRel;

/**
 * The set-2 widget helper: the same helper as GraphicsUtil, whose operations it inherits. It holds
 * only its own CalraRel hooks.
 */
public final class Renderer extends GraphicsUtil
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
