/*
 * Starts the game from the constructor: it builds and initializes the canvas, shows it, and
 * launches a minimum-priority thread whose run loop feeds timing to the canvas and requests a
 * repaint about every 100 ms until the canvas sets active. Shutdown then saves settings and clears
 * the display; the destroyed flag keeps that from running twice, whether the loop or the platform
 * ends first.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class GameMIDlet extends FakeMIDlet
  implements Runnable
{
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("f");
	}
	
	public static void staticSuperCleaningRoutine(){
		
		}
static
{
  CalraRel.classLoaded("f");
}

  private GameCanvas gameCanvas;
  private FakeDisplay display;
  private boolean destroyed;
  private Thread gameThread;
  private long lastTime;
  private long currentTime;
  private long elapsedTime;
  private long previousElapsed;
  private long frameTime;

  public GameMIDlet()
  {
    this.destroyed = false;
    this.gameThread = null;
    this.gameCanvas = new GameCanvas();
    this.gameCanvas.initGame();
    this.display = FakeDisplay.getDisplay(this);
    this.display.setCurrent(this.gameCanvas);
    startThread();
  }
    protected final void startApp(){}
    protected final void pauseApp(){}
    public final void destroyApp(boolean unconditional)
    {
      // The guard keeps shutdown from running twice; shutdown sets destroyed itself before calling
      // back in here.
      if (!this.destroyed)
      {
        shutdown();
        this.destroyed = true;
      }
      this.gameThread = null;
      this.display.setCurrent(null);
    }
    public final void startThread()
    {
      if (this.gameThread == null)
      {
        this.gameThread = new Thread(this);
        this.gameThread.setPriority(Thread.MIN_PRIORITY);
      }
      this.gameThread.start();
    }
    public final void run()
    {
      // Starting both stamps at the same moment makes the first delta close to zero.
      this.currentTime = System.currentTimeMillis();
      this.lastTime = this.currentTime;
      
      // Loops until the canvas reports active. Each pass adds the wall-clock delta to elapsedTime
      // and hands the previous total to previousGameTime.
      // A destroyApp from the platform, which has already shut down, ends the loop too.
      while (!this.gameCanvas.active && !this.destroyed)
      {
        this.lastTime = this.currentTime;
        this.currentTime = System.currentTimeMillis();
        this.previousElapsed = this.elapsedTime;
        this.elapsedTime += this.currentTime - this.lastTime;
        this.gameCanvas.gameTime = this.elapsedTime;
        this.gameCanvas.previousGameTime = this.previousElapsed;
        this.gameCanvas.frameRequested = true;
        this.gameCanvas.repaint();
        try
        {
          // Keep each frame at about 100 ms
          this.frameTime = (System.currentTimeMillis() - this.currentTime);
          // Example: a frame that took 30 ms sleeps 70 ms; one of 100 ms or more does not sleep; a
          // negative value, from the clock moving backwards, sleeps a fixed 25 ms.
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
     
      // Only true when the canvas ended the loop; if destroyed ended it, shutdown has already run.
      if (this.gameCanvas.active) {
        shutdown();
      }
    }
    private void shutdown()
    {
      this.gameCanvas.saveSettings();
      // Set before destroyApp so that its guard skips calling shutdown again and the call only
      // clears the thread and display.
      this.destroyed = true;
      this.display.setCurrent(null);
      destroyApp(false);
      notifyDestroyed();
    }
  }
