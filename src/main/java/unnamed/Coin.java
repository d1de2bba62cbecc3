package unnamed;

import calrarel.CalraRel;

public final class Coin extends Actor
{
	static {
		CalraRel.classLoaded("c");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("c");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
    /**
     * All fields start at zero until something assigns them.
     */
    public int coinX;
    public int coinY;
    public int value;
    public int lifetime;
    public int frames;
}
