/*
 * Wraps one MMAPI Player for MIDI playback: load replaces any current player with a realized one
 * built from the given stream and caches its volume control, then playLooped, stopPlayback and
 * setVolume act on that pair. All four methods synchronize on the instance, so calls from several
 * threads run one at a time.
 */
package sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import calrarel.CalraRel;

public final class MidiPlayer
{
	static {
		CalraRel.classLoaded("sound.a");
	}
	
	public static void staticClinitSuperClone(){
		CalraRel.classLoaded("sound.a");
	}
	
	public static void staticSuperCleaningRoutine(){
	
	}
	
    public Player player;
    public VolumeControl volume;
    
    public final synchronized void load(InputStream stream){
      try{
      	if(this.player != null){
	        this.player.stop();
	        this.player.close();
	        this.player = null;
	        System.gc();
      	}
      	// Rewinds the stream first so the same stream can be loaded again; a failure here or in
      	// creating the player is only printed and leaves player null.
      	stream.reset();
        this.player = Manager.createPlayer(stream, "audio/midi");
        this.player.realize();
        this.volume = (VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl");
      }catch (Exception e){
        CalraRel.out.println(e.toString());
      }
    }
    /**
     * loopCount goes to setLoopCount and level to setVolume. Returns false when nothing is
     * loaded or any call throws.
     */
    public final synchronized boolean playLooped(int loopCount, int level){
      if (this.player == null) {
        return false;
      }
      try{
        // MMAPI rejects setLoopCount on a started player, so a running one is stopped before the
        // loop count is changed.
        if (this.player.getState() == Player.STARTED) {
          this.player.stop();
        }
        System.gc();
        this.player.setLoopCount(loopCount);
        setVolume(level);
        this.player.start();
        return true;
      }catch (Exception e){
        CalraRel.out.println(e);
      }
      return false;
    }
    public final synchronized boolean stopPlayback(){
      try{
        // With no player loaded, the call on null throws, lands in the empty catch and the method
        // returns false.
        if (this.player.getState() == Player.STARTED) {
          this.player.stop();
        }
        return true;
      }catch (Exception e) {
      }
      return false;
    }
    public final synchronized boolean setVolume(int level)
    {
      try
      {
        // With no volume control cached, nothing is changed but true is still returned.
        if (this.volume != null) {
          // -1 mutes the output instead of setting a level
          if (level == -1)
          {
            this.volume.setMute(true);
          }
          else
          {
            // Example: level 50 on a muted control first unmutes, then sets 50; level -1 only sets
            // mute and leaves the stored level as it was.
            if (this.volume.isMuted()) {
              this.volume.setMute(false);
            }
            this.volume.setLevel(level);
          }
        }
        return true;
      }
      catch (Exception e)
      {
    	  CalraRel.out.println(e.toString());
      }
      return false;
    }
}
