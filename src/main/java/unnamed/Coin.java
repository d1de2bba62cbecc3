/*
 * Public int fields on a Dialog subclass, all starting at zero; the only code passes "c" to
 * CalraRel.classLoaded, at class load and whenever staticClinitSuperClone is called.
 */
package unnamed;

import calrarel.CalraRel;

public final class Coin extends Dialog
{
	static {
		CalraRel.classLoaded("c");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("c");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
    public int direction;
    public int frame;
    public int currentMana;
    public int maxMana;
    public int healthRegen;
    public int manaRegen;
    public int attack;
    public int defense;
    public int skill;
    public int magic;
    public int damage;
    public int gold;
    public int level;
    public int attributePoints;
    public int experience;
}
