package unnamed;

import calrarel.CalraRel;

/**
 * Base of everything on the map: characters (Coin) and items (Enemy).
 */
public class Dialog
{
	static {
		CalraRel.classLoaded("a");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("a");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
    public int id;
    public String name;
    public String description;
    public int posX;
    public int posY;
    /**
     * Sprite box of size * 5 px; iconColumn and iconRow are its place in the sheet in 5 px units.
     */
    public int size;
    public int iconColumn;
    public int iconRow;
    /**
     * Index into enemyImages, or -1 for the player sheet.
     */
    public int spriteId;
    public int objectType;
    public int animState;
    public int param;
    public char[] speech;
    public long speechTimer;
    public boolean speechShowsName;
    public long statusTimer;
    public long statusBlinkTimer;
    public boolean statusBlinkOn;
    public int statusType;
    public long markerTimer;
    public long markerBlinkTimer;
    public boolean markerBlinkOn;
    public int markerType;
    public long projectileTimer;
    public int health;
    public int maxHealth;
}
