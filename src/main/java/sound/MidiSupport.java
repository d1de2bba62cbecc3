/*
 * Reports whether the MMAPI Player class can be loaded, so sound can be skipped on devices without
 * it; a ClassNotFoundException yields false.
 */
package sound;

import calrarel.CalraRel;

public final class MidiSupport
{
	static {
		CalraRel.classLoaded("sound.b");
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("sound.b");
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
