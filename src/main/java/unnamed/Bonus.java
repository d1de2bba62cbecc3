package unnamed;

import calrarel.CalraRel;

public final class Bonus extends Sprite
{
	static {
		CalraRel.classLoaded("i");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("i");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
    public int bonusX;
    public int bonusY;
    /**
     * speed starts at 6. The remaining fields start at zero until set.
     */
    public int speed = 6;
    public int timer;
    public int value;
    public int radius;
    public int count;
}
