package unnamed;

import calrarel.CalraRel;

public final class Powerup extends Sprite
{
	static {
		CalraRel.classLoaded("e");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("e");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
    /**
     * All fields start at zero until something assigns them.
     */
    public int gridX;
    public int gridY;
    public int width;
    public int height;
    public int duration;
}
