package unnamed;

import calrarel.CalraRel;

public final class Enemy extends Actor
{
	 static {
			CalraRel.classLoaded("b");
	    }
	
	 public static void staticClinitSuperClone() {
			CalraRel.classLoaded("b");
	    }
		
		 public static void staticSuperCleaningRoutine(){
			
			}
    public int posX;
    public int posY;
    /**
     * speed starts at 6. The other fields start at zero until set.
     */
    public int speed = 6;
    public int health;
    public int ammo;
    public int score;
    public int level;
}
