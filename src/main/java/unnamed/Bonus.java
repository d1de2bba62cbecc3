/*
 * Data record extending Effect: public int fields, all zero except speed which starts at 6, plus a
 * description string; its only code passes "i" to CalraRel.classLoaded.
 */
package unnamed;

import calrarel.CalraRel;

public final class Bonus extends Effect
{
	static {
		CalraRel.classLoaded("i");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("i");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
    public int tradeLevel;
    public int speed = 6;
    public int subtype;
    public int price;
    public int saleAmount;
    public int weight;
    public int count;
    public int quality;
    public int requiredSkill;
    public int requiredMagic;
    public int flags;
    public int equipped;
    public int forSale;
    public int range;
    public int useId;
    public String description;
}
