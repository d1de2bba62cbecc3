/*
 * Five public int fields on an Effect subclass, all starting at zero; class loading passes "e" to
 * CalraRel.classLoaded.
 */
package unnamed;

import calrarel.CalraRel;

public final class Powerup extends Effect
{
	static {
		CalraRel.classLoaded("e");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("e");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
    public int direction;
    public int level;
    public int gold;
    public int experience;
    public int attributePoints;
}
