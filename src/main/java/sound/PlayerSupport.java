/*
 * Same probe as MidiSupport: Class.forName on the MMAPI Player class gives true when it resolves
 * and false when loading it throws.
 */
package sound;

import calrarel.CalraRel;

public final class PlayerSupport
{
	static {
		CalraRel.classLoaded("sound.c");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("sound.c");
	}
	
	public static void staticSuperCleaningRoutine(){
		
	}
	
    public static final boolean isPlayerAvailable()
    {
      try
      {
        Class.forName("javax.microedition.media.Player");
        System.gc();
        return true;
      }
      catch (Exception e) {}
      return false;
    }
}
