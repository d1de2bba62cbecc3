/*
 * Runs the game as a MIDlet. The constructor builds and initializes the GameScreen, shows it, and
 * starts a minimum-priority thread. That thread's run loop passes the screen its accumulated game
 * time and repaints it about every 100 ms. The loop ends when the screen reports paused. Both that
 * path and destroyApp lead to shutdown, guarded by the destroyed flag.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class FantasyWorlds extends FakeMIDlet
  implements Runnable
{
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("FantasyWorlds");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
static
{
  CalraRel.classLoaded("FantasyWorlds");
}

  private GameScreen gameScreen;
  private FakeDisplay display;
  private boolean destroyed;
  private Thread gameThread;
  private long lastTime;
  private long currentTime;
  /**
   * Sum of the wall-clock gaps between frames since the loop began. previousElapsed keeps the
   * value from the frame before, so the screen gets the times at both ends of each step.
   */
  private long elapsedTime;
  private long previousElapsed;
  private long frameTime;

  public FantasyWorlds()
  {
    this.destroyed = false;
    this.gameScreen = new GameScreen();
    this.gameScreen.initGame();
    this.display = FakeDisplay.getDisplay(this);
    this.display.setCurrent(this.gameScreen);
    this.gameThread = new Thread(this);
    this.gameThread.setPriority(Thread.MIN_PRIORITY);
    this.gameThread.start();
  }
    protected final void startApp(){}
    protected final void pauseApp(){}
    public final void destroyApp(boolean unconditional)
    {
      if (!this.destroyed)
      {
        shutdown();
        this.destroyed = true;
      }
      this.gameThread = null;
      this.display.setCurrent(null);
    }
    public final void run()
    {
      this.currentTime = System.currentTimeMillis();
      // The screen sets paused when the player leaves the game (game state 20).
      while (!this.gameScreen.paused)
      {
        this.lastTime = this.currentTime;
        this.currentTime = System.currentTimeMillis();
        this.previousElapsed = this.elapsedTime;
        this.elapsedTime += this.currentTime - this.lastTime;
        this.gameScreen.lastUpdateTime = this.elapsedTime;
        this.gameScreen.prevTime = this.previousElapsed;
        this.gameScreen.needsRedraw = true;
        this.gameScreen.repaint();
        try
        {
          // Keep each frame at about 100 ms
          this.frameTime = (System.currentTimeMillis() - this.currentTime);
          if ((this.frameTime >= 0L) && (this.frameTime < 100L))
          {
            Thread.sleep(100L - this.frameTime);
          }
          else if (this.frameTime < 0L)
          {
            Thread.sleep(25L);
          }
        }
        catch (Exception e) {}
      }
      if (!this.destroyed) {
        shutdown();
      }
    }
    /**
     * Logs out, closes the connection, stops the music and saves the settings, then ends the
     * MIDlet.
     */
    private void shutdown()
    {
      this.gameScreen.shutdown();
      // destroyed is set before destroyApp is called, so destroyApp skips calling shutdown again.
      this.destroyed = true;
      this.display.setCurrent(null);
      destroyApp(false);
      notifyDestroyed();
    }
  }
