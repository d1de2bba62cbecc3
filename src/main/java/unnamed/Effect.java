package unnamed;

import calrarel.CalraRel;

/**
 * Base of everything placed in the world: characters (Powerup) and items (Bonus). Fields only.
 */
public class Effect
{
	static {
		CalraRel.classLoaded("h");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("h");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
    public int id;
    /**
     * Object kind from 'fao' (below 2 a character, 1 an NPC one can talk to); for an item its type.
     */
    public int type;
    public int iconId;
    public int stateFlags;
    public int frame;
    /**
     * Column and row of the image cell, in 5-pixel units.
     */
    public int imageColumn;
    public int imageRow;
    public int size;
    public int posX;
    public int posY;
    public String name;
    public String info;
    public int health;
    public int maxHealth;
    public int healthFill;
    public int mana;
    public int maxMana;
    public int manaFill;
    public int attack;
    public int defense;
    public int skill;
    public int magic;
    public int damage;
    public char[] text;
    public long textTime;
    public boolean showName;
    public long travelTime;
    public long effectTime;
    public long effectBlinkTime;
    public boolean effectBlinkOn;
    public int effectType;
    public long skillTime;
    public long skillBlinkTime;
    public boolean skillBlinkOn;
    public int skillType;
}
