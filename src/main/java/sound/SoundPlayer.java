package sound;

import calrarel.CalraRel;

/**
 * Set 2's player key. The game's music goes through MidiPlayer; this class keeps only its load
 * hooks for the host's restart table.
 */
public final class SoundPlayer
{
	static {
		CalraRel.classLoaded("sound.d");
	}
	
	public static void staticClinitSuperClone(){
		CalraRel.classLoaded("sound.d");
	}
	
	public static void staticSuperCleaningRoutine(){
	
	}
}
