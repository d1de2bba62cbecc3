/*
 * Data holder extending Dialog whose public int fields all start at zero except speed, which
 * starts at 6; its static block and staticClinitSuperClone both pass "b" to CalraRel.classLoaded,
 * and staticSuperCleaningRoutine does nothing.
 */
package unnamed;

import calrarel.CalraRel;

public final class Enemy extends Dialog
{
	 static {
			CalraRel.classLoaded("b");
	    }
	
	 public static void staticClinitSuperClone() {
			CalraRel.classLoaded("b");
	    }
		
		 public static void staticSuperCleaningRoutine(){
			
			}
    public int slotType;
    public int subType;
    public int price;
    public int healthRestore;
    public int healthBonus;
    public int healthRegenBonus;
    public int manaRestore;
    public int manaBonus;
    public int manaRegenBonus;
    public int attackBonus;
    public int defenseBonus;
    public int skillBonus;
    public int magicBonus;
    public int damageBonus;
    public int onSale;
    public int amount;
    public int saleAmount;
    public int speed = 6;
    public int requiredSkill;
    public int requiredMagic;
    public int range;
    public int equipped;
    public int actionCode;
}
