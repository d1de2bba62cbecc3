package unnamed;

import data.SettingsStore;
import graphics.BitmapFont;
import graphics.InputField;
import graphics.ListBox;
import graphics.Panel;
import graphics.Renderer;
import graphics.Slider;
import graphics.TextBox;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import net.ConnectionManager;
import sound.PlayerSupport;
import sound.SoundPlayer;

/**
 * Screen and game loop. screenState picks the screen and subState the layer within it. Each tick
 * advances the timers by frameDelta, reads up to 8 packets and draws a frame into one of two back
 * buffers.
 */
public final class GameCanvas extends Canvas implements PublicKeys {

	public long currentTimeM;
	public long lastFrameTimeM;
	public long currentSystemTime;
	public boolean gamePaused;
	private boolean debugLogging = false;
	private static int debugLevel;
	// start and end media time of each music loop
	long[][] musicPos = {
		{0L, 120000000L},
		{130003766L, 187000000L},
	};
	/**
	 * Row of musicPos that tick loops; it must stay 0 or 1.
	 */
	int musicPosIndex = 0;
	private String serverHost = "203.0.113.10";
	private static int screenWidth;
	private static int viewHeight;
	private static int screenHeight;
	private static int barHeight;
	public boolean active = false;
	private int savedSelection = -1;
	private int savedSubSelection = -1;
	private static int startupStep;
	private int characterIndex;
	public int screenState;
	public int subState;
	public int popupType;
	private int imageX;
	private int imageY;
	private Image backBuffer;
	private Image backBuffer2;
	private Graphics backGraphics;
	private Graphics backGraphics2;
	private Graphics activeGraphics;
	private boolean initialized;
	private Image backgroundImage;
	private Image backImage1;
	private Image effectImage;
	private Image classIcons;
	private byte[][] tileFlags;
	private int mapWidth;
	private int mapHeight;
	private Entity localPlayer = null;
	private int viewX;
	private int tileClipX;
	private int tileClipW;
	private int tileClipH;
	private int viewY;
	private int tileDrawY;
	private int tileClipY;
	private int clipHeight;
	private int barX;
	private int barY;
	private int actionMode;
	private int animFrame;
	private byte[] packetBuffer;
	private int mapUpdateCount;
	private Hashtable actorsById;
	private Hashtable itemsById;
	private String userName = null;
	private String password = null;
	private long lastSendTime;
	private boolean modeChanged;
	private long lastRefresh;
	private long lastTick;
	private long frameDelta;
	private long lastCheckTime;
	private long lastStatTime;
	private int nameFilterState = -1;
	private String errorMessage = null;
	private int errorCode = -1;
	private int errorSubCode = -1;
	private boolean blinkOn = false;
	private boolean areaHint = false;
	int packetsThisFrame = 0;
	private Image itemImage;
	private Panel loginPanel2 = null;
	private Panel chatPanel = null;
	private InputField passwordField = null;
	private TextBox chatLog = null;
	private TextBox chatDialog = null;
	private TextBox warningBox = null;
	private TextBox loginPanel = null;
	private TextBox bottomMessageBox = null;
	private TextBox hintA = null;
	private TextBox closeButton = null;
	private Panel bottomPanel = null;
	private Panel optionsMenu = null;
	private TextBox deathLabel = null;
	private Panel characterNamePanel = null;
	private Panel bottomPanelA = null;
	private Panel bottomPanelB = null;
	private ListBox characterList = null;
	private Panel menuPanel;
	private BitmapFont font;
	private Item[] backpackSlots;
	private Item[] equipmentSlots;
	private static boolean connectLocked;
	private static boolean connectFailed;
	private Entity[] entityList = new Entity[16];
	int[] entityFlags = new int[16];
	private int selectedSlot3;
	private Entity currentPlayer = null;
	private Item currentNpc = null;
	private int tileRow;
	private int tileDrawX;
	private int tileCol;
	private int tileIndex;
	private int mapStartCol;
	private int mapStartRow;
	private int mapCol;
	private int mapRow;
	private boolean hasExtraLines;
	private boolean connectionOk = false;
	private boolean busy2 = false;
	private boolean hintBVisible = false;
	private boolean closeButtonVisible = true;
	private int connectWaitFrames = 0;
	private long messageTimer;
	private long pendingTime;
	private long alertTimer;
	private boolean pendingRetry = false;
	private long actionCooldown;
	private boolean hasProgress = false;
	private String pendingTopMessage = null;
	private String pendingBottomMessage = null;
	private boolean blockingOverlayA = false;
	private boolean blockingOverlayB = false;
	Panel actionMenu = null;
	Panel dialogLayer = null;
	private TextBox fadeLayerA = null;
	private TextBox fadeLayerB = null;
	private TextBox fadeLayerC = null;
	private TextBox bytesLabel = null;
	String pendingText = null;
	char[] scoreLine = "1. PLAYERNAME  000000\n\n".toCharArray();
	TextBox scoreBox = null;
	int[] statValues = new int[7];
	int statPoints;
	Item selectedItem = null;
	int itemCount;
	int itemPage;
	private Item[] itemSlots = new Item[22];
	int itemCursor = 0;
	int counter;
	int progressValue;
	private SettingsStore settingsStore;
	private long currentSoundPos = -1L;
	private Panel loadingPanel = null;
	private Slider volumeSlider;
	private int soundVolume = 30;
	private boolean musicEnabled = false;
	private boolean soundOn = true;
	private TextBox creditsLabel = null;
	private int minuteCounter = 0;
	private long minuteStart;
	private SoundPlayer soundPlayer;
	private long cooldown = 0L;
	private int effectX = 0;
	private int effectY = 0;
	private boolean deferredDraw = false;
	private boolean inventoryOpen;
	private TextBox inputBar = null;
	private Panel inputPanel = null;
	Panel backgroundSprite = null;
	ListBox itemList = null;
	private boolean connectTimedOut = false;
	private int areaType = 0;
	// duration of each step of the tile effect animation
	private long[] animDurations = {2000L, 150L, 120L, 120L, 120L, 100L};
	private long animElapsed;
	/**
	 * Index into animDurations, always 0 to 5.
	 */
	private int animStep = 0;

	public final void initGame() {
		screenWidth = this.getWidth();
		// The 20 pixels are the top bar the map is drawn below.
		viewHeight = this.getHeight() - barHeight - 20;
		screenHeight = this.getHeight();
		this.screenState = 0;
		this.subState = 0;
		// The assignment sits inside the test, so musicEnabled records whether a player is
		// available.
		if (this.musicEnabled = PlayerSupport.isPlayerAvailable()) {
			this.soundPlayer = new SoundPlayer();
			// Only sound 0 is loaded.
			for (int pos = 0; pos < 1; ++pos) {
				this.loadSound(pos, pos);
			}
			// If the first sound will not start, both flags go off, so tick never touches
			// soundPlayer.player.
			if (this.soundOn && !this.startSound(0, -1L)) {
				this.soundOn = false;
				this.musicEnabled = false;
			}
		} else {
			this.soundOn = false;
		}
		this.prepareScreen();
		this.resetLayout();
	}

	public final void paint(Graphics f) {
		// Only a paint that follows setting gamePaused runs a tick, and the flag is cleared first,
		// so one request yields one frame.
		switch (gamePaused ? 1 : 0) {
			case 1:
				gamePaused = false;
				if (deferredDraw) {
					// Deferred mode draws straight into the Graphics handed to paint, so no back
					// buffer is blitted.
					activeGraphics = f;
					tick();
				} else {
					tick();
					drawFrame(f);
				}
				break;
			default:
				break;
		}
	}

	public final synchronized void drawFrame(Graphics f)
		{
				if ((backBuffer == null) || (backBuffer2 == null))
				{
				}
				else
				{
				  // The buffer chosen here follows the flag tick() flips at the end of each frame;
				  // until both buffers exist nothing is shown.
				  if (this.initialized)
					{
						f.drawImage(backBuffer, this.imageX, this.imageY, 20);
					}
					else
					{
						f.drawImage(backBuffer2, this.imageX, this.imageY, 20);
					}
				}
		}

	public final synchronized void tick() {
		// Screen 20 only marks the canvas active and draws nothing.
		if (this.screenState == 20) {
			this.active = true;
		} else {
			// Every countdown below is reduced by this one delta, so currentTimeM and
			// lastFrameTimeM have to be set before each tick.
			this.frameDelta = this.currentTimeM - this.lastFrameTimeM;
			this.currentSystemTime = System.currentTimeMillis();
			if (this.musicEnabled && this.soundOn &&
				this.soundPlayer.player.getMediaTime() > this.musicPos[this.musicPosIndex][1]) {
				try {
					this.soundPlayer.player.stop();
					this.soundPlayer.player.setMediaTime(this.musicPos[this.musicPosIndex][0]);
					this.soundPlayer.player.start();
				} catch (Exception ex) {
					CalraRel.out.println(ex.toString());
				}
			}

			// Only one minute is counted per tick, however long the gap since minuteStart.
			if (this.currentTimeM - this.minuteStart > 60000L) {
				this.minuteStart = this.currentTimeM;
				this.minuteCounter++;
			}

			if (nameFilterState > 0) {
				// Counts down in milliseconds. -1 means idle, and reaching 0 shows the held error
				// and messages once before going back to -1.
				nameFilterState = (int) (nameFilterState - frameDelta);
				if (nameFilterState < 0) {
					nameFilterState = 0;
				}
				if (nameFilterState == 0) {
					showError(errorMessage, errorCode, errorSubCode);
					showTopMessage(pendingTopMessage);
					showBottomMessage(pendingBottomMessage);
					nameFilterState = -1;
					settingsStore.putValue("host", "203.0.113.10");
				}
			}

			if (this.soundOn && this.musicEnabled && this.currentSoundPos > -1L) {
				this.currentSoundPos -= this.frameDelta;
				if (this.currentSoundPos < 0L) {
					// In subState 30 the countdown restarts at 12 s; anywhere else it stops at -1.
					if (this.subState == 30) {
						this.currentSoundPos = 12000L;
					} else {
						this.currentSoundPos = -1L;
					}
				}
			}

			if (this.cooldown > 0L) {
				this.cooldown -= this.frameDelta;
			}

			if (this.messageTimer > 0L) {
				this.messageTimer -= this.frameDelta;
				switch (this.messageTimer <= 0L ? 1 : 0)
				{
					case 1:
						// When a timed message expires in a targeting subState, the dialog goes
						// back to the target's name and level.
						if ((this.subState == 29) || (this.subState == 30) || (this.subState == 12) || (this.subState == 80))
						{
							// selectedSlot3 is range-checked before indexing; an empty or
							// out-of-range slot clears the dialog instead.
							switch ((this.selectedSlot3 > -1) && (this.selectedSlot3 <= this.entityList.length - 1) && (this.entityList[this.selectedSlot3] != null) ? 1 : 0)
							{
								case 1:
									Renderer.setText(this.chatDialog, this.entityList[this.selectedSlot3].name + " - L." + this.entityList[this.selectedSlot3].level);
									break;
								default:
									Renderer.clearText(this.chatDialog);
									break;
							}
						}
						break;
					default:
						break;
				}

			}

			if (this.alertTimer > 0L) {
								this.alertTimer -= this.frameDelta;
							}

			if (this.pendingTime > 0L) {
								this.pendingTime -= this.frameDelta;
							}

			if (this.actionCooldown > 0L) {
								this.actionCooldown -= this.frameDelta;
							}

			// The connection check, debug output and blink all run together every 500 ms.
			if (this.currentTimeM - this.lastStatTime > 500L) {
				if (connectLocked && connectionOk && (this.screenState != 20)) {
					this.checkConnection();
				}

				if (debugLevel > 2) {
					CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");
				}

				if (debugLevel > 3 && this.localPlayer != null) {
					CalraRel.out.println("playerx: " + (this.viewX + this.barX) + "playery: " + (this.viewY + this.barY - 20) + "(" + this.localPlayer.posX + ", " + this.localPlayer.posY + ")");
				}

				this.lastStatTime = this.currentTimeM;
				// Toggling every 500 ms gives the area indicator a one second blink period.
				this.blinkOn = !this.blinkOn;
			}
			this.animElapsed += this.frameDelta;
			// Overshoot past a step is dropped, not carried over. A full cycle is
			// 2000+150+120+120+120+100 = 2610 ms.
			if (this.animElapsed > this.animDurations[this.animStep]) {
				this.animElapsed = 0L;
				this.animStep++;
				if (this.animStep > 5) {
					this.animStep = 0;
				}
			}
			// Asset loading and area changes run before packets are read in the same tick.
			switch (this.screenState) {
				case 15:
					this.loadNextAsset();
					break;
				case 16:
					this.applyAreaChange();
					break;
			}

			this.packetsThisFrame = 0;
			// Acts as an if, since the break leaves after one batch. At most 8 receive calls run
			// per frame, and the call that returns null counts too, so 3 queued packets use 4 of
			// the 8.
			while (connectLocked) {
				do {
					this.packetBuffer = ConnectionManager.receive();
					if (this.packetBuffer != null) {
						this.processMessage(this.packetBuffer);
					}
					++this.packetsThisFrame;
				} while (this.packetBuffer != null && this.packetsThisFrame < 8);
				break;
			}

			this.clearScreen();
			switch (this.screenState) {
				case 0:
					if (this.backgroundImage != null) {
						this.activeGraphics.drawImage(this.backgroundImage, screenWidth / 2 - this.backgroundImage.getWidth() / 2, screenHeight / 2 - this.backgroundImage.getHeight() / 2, 20);
					}
					switch (this.subState) {
						case 1:
							Renderer.drawWidget(this.activeGraphics, this.bottomMessageBox, true);
							break;
					}

					break;
				case 1:
					switch (this.subState) {
						case 0:
							Renderer.drawPanel(this.activeGraphics, this.menuPanel, true);
							break;
					}

					break;
				case 2:
					// The login panel is shown for 30 frames before connect() runs on the 31st;
					// the counter is reset only when the connection succeeds.
					if (this.connectWaitFrames != 30) {
						Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
					} else {
						this.connect();
						this.screenState = 3;
					}

					++this.connectWaitFrames;
					break;
				case 3:
					Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
					// Any state other than -1 or 1 keeps waiting and redraws the panel next frame.
					switch (ConnectionManager.getState()) {
						case -1:
							// A failure puts the stored host back to the default address; only a
							// successful connection stores serverHost.
							connectFailed = true;
							this.settingsStore.putValue("host", "203.0.113.10");
							this.serverHost = "203.0.113.10";
							showConnectionError();
							break;
						case 1:
							connectLocked = true;
							connectionOk = true;
							this.settingsStore.putValue("host", this.serverHost);
							this.screenState = 5;
							this.connectWaitFrames = 0;
							break;
					}

					break;
				case 4:
					Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
					switch (ConnectionManager.getState()) {
						case -1:
							connectFailed = true;
							this.settingsStore.putValue("host", "203.0.113.10");
							this.serverHost = "203.0.113.10";
							this.screenState = 24;
							this.busy2 = false;
							this.showBottomMessage("Exit");
							showError("Server connection failed.\nExit.", 20, 0);
							connectionOk = false;
							break;
						case 1:
							connectLocked = true;
							connectionOk = true;
							this.settingsStore.putValue("host", this.serverHost);
							this.screenState = 10;
							this.setCredentials(this.userName, this.password);
							break;
					}

					break;
				case 5:
					if (this.connectTimedOut) {
						Renderer.hidePanel(this.characterList);
						this.screenState = 6;
						this.showTopMessage("Connect");
						this.setServerStatus('s', 'g', 's', '\0', 60, 0, 1, "Connection failed!\nNetwork timeout.", "Select", "Exit");
						this.showConnectFailure();
					} else {
						this.showStatus("Checking version..");
						this.screenState = 8;
						this.setServerStatus('s', 'g', 'i', '\0', 60, 20, 0, "Connection failed!\nNetwork timeout.", "Select", "Exit");
						this.showVersionCheck();
					}

					break;
				case 6:
					switch (this.subState) {
						case 0:
							Renderer.drawPanel(this.activeGraphics, this.menuPanel, true);
							break;
					}

					break;
				case 8:
					switch (this.subState) {
						case 0:
							Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
							break;
					}

					break;
				case 9:
					Renderer.drawPanel(this.activeGraphics, this.loginPanel2, true);
					break;
				case 10:
					Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
					break;
				case 11:
					switch (this.subState) {
						case 0:
							Renderer.drawPanel(this.activeGraphics, this.menuPanel, true);
							break;
						case 70:
							Renderer.drawPanel(this.activeGraphics, this.menuPanel, true);
							Renderer.drawPanel(this.activeGraphics, this.actionMenu, true);
							break;
						case 71:
							Renderer.drawPanel(this.activeGraphics, this.menuPanel, true);
							break;
						case 72:
							Renderer.drawPanel(this.activeGraphics, this.characterNamePanel, true);
							break;
						case 73:
							Renderer.drawPanel(this.activeGraphics, this.characterNamePanel, true);
							break;
						case 74:
							Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
							break;
					}

					break;
				case 12:
					Renderer.drawPanel(this.activeGraphics, this.loginPanel2, true);
					if (this.passwordField.visible) {
						Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
					}

					break;
				case 13:
					Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
					break;
				case 15:
					this.drawLayers();
					break;
				case 16:
					this.drawLayers();
					break;
				case 17:
					// Movement advances at most once every 100 ms, whatever the frame rate.
					if (this.currentTimeM - this.lastRefresh > 100L) {
						this.lastRefresh = this.currentTimeM;
						this.updateMovement();
						// Keep-alives go out at most every 300 ms, only when modeChanged is set
						// and mapUpdateCount is 0. The flag is cleared even when no connection is
						// locked, so nothing is held back for later.
						if (this.modeChanged && (this.currentTimeM - this.lastSendTime > 300L) && this.mapUpdateCount == 0) {
							if (connectLocked) {
								this.sendKeepAlive();
							}
							this.lastSendTime = this.currentTimeM;
							this.modeChanged = false;
						}
					}
					// Player state is refreshed every 25 s while areaHint is set and the player is
					// alive.
					if ((this.currentTimeM - this.lastTick) > 25000L && this.areaHint && this.localPlayer.health > 0) {
						this.refreshPlayerState();
						this.lastTick = this.currentTimeM;
					}
					Renderer.beginFrame(this.activeGraphics);
					if ((this.activeGraphics != null && this.backgroundImage != null && this.classIcons != null) && this.itemImage != null && this.subState != 55) {
						// tile map, 24x24 tiles below the 20 pixel top bar
						this.tileDrawY = -(this.viewY % 24) + 20;
						this.tileRow = 0;
						// Example with viewX 50 and viewY 30: start column 2, start row 1, and the
						// first tile is drawn at x -2, y 14, with its top 6 pixels clipped away
						// under the bar.
						this.mapStartCol = this.viewX / 24;
						this.mapStartRow = this.viewY / 24;
						this.tileDrawX = -(this.viewX % 24);
						// Rows stop at the bottom of the view or the map edge, and columns at the
						// screen width or the map edge, so tileFlags is never read past mapWidth
						// or mapHeight.
						while (this.tileDrawY < viewHeight + 20 && (this.mapStartRow + this.tileRow) < this.mapHeight) {
							this.tileClipX = this.tileDrawX;
							this.tileCol = 0;
							while ((this.tileClipX < screenWidth) && ((this.mapStartCol + this.tileCol) < this.mapWidth)) {
								this.tileClipW = this.tileClipX;
								if (this.tileClipW < 0) {
									this.tileClipW = 0;
								}
								this.tileClipH = 24;
								if (screenWidth - this.tileClipX < 24) {
									this.tileClipH = screenWidth - this.tileClipX;
								}
								this.tileClipY = this.tileDrawY;
								// The clip is clamped to the top of the view so partial tiles in
								// the first row never draw over the 20 pixel bar.
								if (this.tileClipY < 20) {
									this.tileClipY = 20;
								}
								this.clipHeight = 24;
								if (viewHeight + 20 - this.tileDrawY < 24) {
									this.clipHeight = viewHeight + 20 - this.tileDrawY;
								}
								this.activeGraphics.setClip(this.tileClipW, this.tileClipY, this.tileClipH, this.clipHeight);
								this.mapCol = this.mapStartCol + this.tileCol;
								this.mapRow = this.mapStartRow + this.tileRow;
								// tileFlags is indexed [column][row]. The low 4 bits pick one of
								// 16 tiles from a sheet 4 tiles wide: index 6 is sheet column 2,
								// row 1, so the image is shifted by -48, -24.
								this.tileIndex = this.tileFlags[this.mapCol][this.mapRow] & 0xF;
								// Bit 0x80 picks the alternate tile sheet when it is loaded,
								// otherwise the default sheet.
								if (((this.tileFlags[this.mapCol][this.mapRow] & 0x80) == 128) && (this.backImage1 != null)) {
									this.activeGraphics.drawImage(this.backImage1, this.tileClipX - 24 * (this.tileIndex % 4), this.tileDrawY - 24 * (this.tileIndex / 4), 20);
								} else {
									this.activeGraphics.drawImage(this.backgroundImage, this.tileClipX - 24 * (this.tileIndex % 4), this.tileDrawY - 24 * (this.tileIndex / 4), 20);
								}
								// Bit 0x40 marks a tile that gets the animated effect, anchored 10
								// pixels into the tile. It is skipped when the anchor is past the
								// right or bottom edge of the view.
								if ((this.tileFlags[this.mapCol][this.mapRow] & 0x40) == 64) {
									this.tileClipW = this.tileClipX + 12 - 2;
									this.tileClipY = this.tileDrawY + 12 - 2;
									if (this.tileClipW < screenWidth && this.tileClipY < 20 + viewHeight) {
										// Step 0 has no case, so no effect is drawn during the 2
										// second pause.
										switch (this.animStep) {
											case 1:
												this.activeGraphics.setClip(this.tileClipW, this.tileClipY, 3, 3);
												this.activeGraphics.drawImage(this.effectImage, this.tileClipW - 42, this.tileClipY - 23, 20);
												break;
											case 2:
												this.activeGraphics.setClip(this.tileClipW - 2, this.tileClipY - 2, 5, 5);
												this.activeGraphics.drawImage(this.effectImage, this.tileClipW - 2 - 44, this.tileClipY - 2 - 25, 20);
												break;
											case 3:
												this.activeGraphics.setClip(this.tileClipW, this.tileClipY, 7, 7);
												this.activeGraphics.drawImage(this.effectImage, this.tileClipW - 42, this.tileClipY - 23, 20);
												break;
											case 4:
												this.activeGraphics.setClip(this.tileClipW, this.tileClipY - 7, 5, 5);
												this.activeGraphics.drawImage(this.effectImage, this.tileClipW - 44, this.tileClipY - 7 - 25, 20);
												this.activeGraphics.setClip(this.tileClipW, this.tileClipY, 3, 3);
												this.activeGraphics.drawImage(this.effectImage, this.tileClipW - 42, this.tileClipY - 23, 20);
												break;
											case 5:
												this.activeGraphics.setClip(this.tileClipW, this.tileClipY, 3, 3);
												this.activeGraphics.drawImage(this.effectImage, this.tileClipW - 42, this.tileClipY - 23, 20);
												break;
										}
									}
								}

								this.tileClipX += 24;
								++this.tileCol;
							}
							++this.tileRow;
							this.tileDrawY += 24;
						}
						this.updateEffects();
						Enumeration itemsEnum = this.actorsById.elements();
						itemsEnum = this.itemsById.elements();
						while (itemsEnum.hasMoreElements()) {
							this.currentNpc = (Item) itemsEnum.nextElement();
							if (this.currentNpc != null) {
								this.tileClipW = this.currentNpc.posX - this.viewX;
								this.tileClipY = this.currentNpc.posY - this.viewY + 20;
								// Items are 15x15. Only those overlapping the view are drawn, and
								// the clip is trimmed at the right and bottom edges and shortened
								// when clamped at the left.
								if ((this.tileClipW + 15) >= 0 && (this.tileClipY + 15) >= 20 && (this.tileClipW < screenWidth) && (this.tileClipY < viewHeight + 20)) {
									this.tileClipH = 15;
									if (screenWidth - this.tileClipW < 15) {
										this.tileClipH = screenWidth - this.tileClipW;
									}
									this.clipHeight = 15;
									if (viewHeight + 20 - this.tileClipY < 15) {
										this.clipHeight = viewHeight + 20 - this.tileClipY;
									}
									this.tileClipX = this.tileClipW;
									if (this.tileClipX < 0) {
										this.tileClipH += this.tileClipW;
										this.tileClipX = 0;
									}
									this.tileDrawY = this.tileClipY;
									if (this.tileDrawY < 0) {
										this.clipHeight += this.tileClipY;
										this.tileDrawY = 0;
									}
									this.activeGraphics.setClip(this.tileClipX, this.tileDrawY, this.tileClipH, this.clipHeight);
									// The sprite's sheet position is offsetX and offsetY in 5
									// pixel steps.
									this.activeGraphics.drawImage(this.itemImage, this.tileClipW - this.currentNpc.offsetX * 5, this.tileClipY - this.currentNpc.offsetY * 5, 20);
								}
							}
						}
						Enumeration actorsEnum = this.actorsById.elements();
						while (actorsEnum.hasMoreElements()) {
							this.currentPlayer = (Entity) actorsEnum.nextElement();
							// The local player is skipped here and drawn after all others, so it
							// stays on top.
							if (this.currentPlayer != null && this.currentPlayer.id != this.characterIndex) {
								this.drawEntity(this.currentPlayer);
								if (this.currentPlayer.hitTimer > 0L) {
									this.drawTargetMark(this.currentPlayer);
								}
								this.drawSpeechBubble(this.currentPlayer, this.currentPlayer.showBubble);
							}
						}
						this.currentPlayer = null;
						switch (this.localPlayer != null ? 1 : 0) {
							case 1:
								// A -1 from updateEntity hides the sprite and health bar, but the
								// speech bubble is still drawn.
								switch (this.updateEntity(this.localPlayer)) {
									case -1:
										break;
									default:
										this.activeGraphics.setClip(this.barX, this.barY, 20, 20);
										if (this.classIcons != null) {
											// Each actionMode spans two 20 pixel frames:
											// actionMode 2 with animFrame 1 reads the sheet at x
											// 100.
											this.activeGraphics.drawImage(this.classIcons, this.barX - this.localPlayer.offsetX * 5 - 40 * this.actionMode - 20 * this.animFrame, this.barY - this.localPlayer.offsetY * 5, 20);
										}
										this.drawHealthBar(this.localPlayer, this.currentTimeM);
										break;
								}

								this.drawSpeechBubble(this.localPlayer, true);
								break;
							default:
								break;
						}

						// The warning box takes the place of the area indicator while alertTimer
						// runs.
						if (this.alertTimer > 0L) {
							Renderer.drawWidget(this.activeGraphics, this.warningBox, true);
						} else if (this.areaType == 1) {
							this.activeGraphics.setClip(screenWidth - (this.font.charWidth + 5), viewHeight + 20 - (this.font.charHeight + 5), this.font.charWidth + 5, this.font.charHeight + 5);
							if (this.blinkOn) {
								this.activeGraphics.setColor(0, 102, 0);
							} else {
								this.activeGraphics.setColor(0, 144, 0);
							}
							this.activeGraphics.fillRect(screenWidth - (this.font.charWidth + 5), viewHeight + 20 - (this.font.charHeight + 5), this.font.charWidth + 5, this.font.charHeight + 5);
							this.activeGraphics.setColor(0, 0, 0);
							this.activeGraphics.drawRect(screenWidth - (this.font.charWidth + 5), viewHeight + 20 - (this.font.charHeight + 5), this.font.charWidth + 4, this.font.charHeight + 4);
							this.font.drawChar(this.activeGraphics, 'P', screenWidth - (this.font.charWidth + 5) + 3, viewHeight + 20 - (this.font.charHeight + 5) + 3);
						}
						// Without pendingRetry the chat log is drawn under the menus and dialogs;
						// with it, the log is drawn after them, on top.
						if (this.pendingTime > 0L && !this.pendingRetry) {
							Renderer.drawWidget(this.activeGraphics, this.chatLog, false);
						}

						switch (this.subState) {
							case 12:
							case 29:
							case 30:
							case 80:
								if (this.subState == 30) {
									this.currentPlayer = this.entityList[this.selectedSlot3];
									if (this.currentPlayer != null && this.hasClearPath(this.currentPlayer, this.equipmentSlots[0])) {
										this.hasProgress = true;
									} else {
										this.hasProgress = false;
									}

									if (this.selectedSlot3 >= 0 && this.isInViewRange((Sprite) this.entityList[this.selectedSlot3], 28)) {
										this.performAttack();
									} else {
										this.messageTimer = 3000L;
										Renderer.setText(this.chatDialog, "Target too far away.");
										this.cancelAttack();
									}
								}

								this.drawTargetMarker();
								Renderer.drawWidget(this.activeGraphics, this.chatDialog, true);
								break;
							default:
								if (this.messageTimer > 0L) {
									Renderer.drawWidget(this.activeGraphics, this.chatDialog, true);
								}
								break;
						}
						// progressValue > 0 avoids dividing by zero, and counter <= progressValue
						// keeps the fill inside the strip. Example: counter 5, progressValue 10
						// and screenWidth 176 give a fill 87 pixels wide.
						if (this.progressValue > 0 && this.counter <= this.progressValue) {
							this.activeGraphics.setClip(0, 16, screenWidth, 4);
							this.activeGraphics.setColor(0, 0, 0);
							this.activeGraphics.fillRect(0, 16, screenWidth, 4);
							this.activeGraphics.setColor(0x99, 0x99, 0xff);
							this.activeGraphics.fillRect(1, 17, this.counter * (screenWidth - 1) / this.progressValue, 2);
						}

						this.drawHud();
						Renderer.endFrame(this.activeGraphics);
						// These menus are drawn after endFrame, over the world layer and the HUD.
						switch (this.subState) {
							case 9:
								this.drawHotbar();
								Renderer.drawWidget(this.activeGraphics, this.chatDialog, true);
								break;
							case 10:
								this.drawItemGrid(20, this.backpackSlots, true, true);
								break;
							case 11:
								this.drawItemGrid(20, this.backpackSlots, false, true);
								Renderer.drawPanel(this.activeGraphics, this.dialogLayer, false);
								break;
							case 12:
							case 29:
							case 80:
								// Nearby entities are rescanned at most every 4 s while targeting.
								if (this.currentTimeM - this.lastCheckTime > 4000L) {
									this.collectNearbyEntities(false, 28, false);
									this.lastCheckTime = this.currentTimeM;
								}
								break;
							case 13:
								Renderer.drawPanel(this.activeGraphics, this.chatPanel, true);
								break;
							case 14:
								Renderer.drawPanel(this.activeGraphics, this.chatPanel, true);
								break;
							case 15:
								if (this.inventoryOpen) {
									this.drawHotbar();
								}

								Renderer.drawPanel(this.activeGraphics, this.bottomPanel, false);
								break;
							case 20:
								Renderer.drawPanel(this.activeGraphics, this.inputPanel, true);
								Renderer.drawWidget(this.activeGraphics, this.inputBar, true);
								this.drawProgressBar();
								break;
							case 21:
								Renderer.drawPanel(this.activeGraphics, this.inputPanel, true);
								Renderer.drawWidget(this.activeGraphics, this.inputBar, true);
								this.drawProgressBar();
								break;
							case 23:
								Renderer.drawPanel(this.activeGraphics, this.backgroundSprite, true);
								break;
							case 24:
								Renderer.drawPanel(this.activeGraphics, this.backgroundSprite, true);
								Renderer.drawPanel(this.activeGraphics, this.actionMenu, true);
								break;
							case 25:
								Renderer.drawPanel(this.activeGraphics, this.backgroundSprite, true);
								Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
								break;
							case 26:
								Renderer.drawPanel(this.activeGraphics, this.backgroundSprite, true);
								break;
							case 28:
								Renderer.drawPanel(this.activeGraphics, this.backgroundSprite, true);
								Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
								break;
							case 32:
								Renderer.drawPanel(this.activeGraphics, this.menuPanel, true);
								break;
							case 33:
								Renderer.drawPanel(this.activeGraphics, this.menuPanel, true);
								Renderer.drawPanel(this.activeGraphics, this.actionMenu, true);
								break;
							case 77:
								this.drawDetailPanel();
								break;
							case 81:
								this.drawItemGrid(20, this.itemSlots, true, false);
								break;
							case 82:
								Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
								break;
							case 90:
								this.drawItemGrid(20, this.backpackSlots, false, true);
								Renderer.drawPanel(this.activeGraphics, this.bottomPanelA, false);
								break;
							case 94:
								this.drawItemGrid(20, this.backpackSlots, false, true);
								Renderer.drawPanel(this.activeGraphics, this.bottomPanelB, false);
								break;
							default:
								break;
						}

						if (this.pendingTime > 0L && this.pendingRetry)
						{
							Renderer.drawWidget(this.activeGraphics, this.chatLog, false);
						}

						this.drawBottomBar();
						if (this.cooldown > 0L) {
							this.activeGraphics.setClip(this.effectX, this.effectY, 6, 11);
							this.activeGraphics.drawImage(this.effectImage, this.effectX - 41, this.effectY - 12, 20);
						}
					}
					break;
				case 25:
					// Revive starts once and the state moves to 26 in the same tick, so
					// beginRevive is not repeated.
					this.beginRevive();
					this.showStatus("Reviving..");
					this.screenState = 26;
					break;
				case 26:
					Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
					break;
			}

			switch (this.subState) {
				case 55:
					Renderer.drawWidget(this.activeGraphics, this.loginPanel, true);
					break;
			}

			// Messages are hidden on states 0 and 20, and behind any overlay or popup.
			switch ((this.screenState != 0 && this.screenState != 20 && !this.blockingOverlayB && !this.blockingOverlayA && this.popupType == 0) ? 1 : 0) {
				case 1:
					this.drawMessages();
					break;
			}

			// overlayB wins over overlayA when both are set, and both give way to a popup.
			switch ((this.blockingOverlayB && this.popupType == 0) ? 1 : 0) {
				case 1:
					Renderer.drawWidget(this.activeGraphics, this.deathLabel, true);
					Renderer.drawWidget(this.activeGraphics, this.fadeLayerA, true);
					break;
				default:
					switch ((this.blockingOverlayA && this.popupType == 0) ? 1 : 0) {
						case 1:
							Renderer.drawWidget(this.activeGraphics, this.deathLabel, true);
							Renderer.drawWidget(this.activeGraphics, this.fadeLayerB, true);
							Renderer.drawWidget(this.activeGraphics, this.fadeLayerC, true);
							break;
						default:
							break;
					}

					break;
			}
			if (this.popupType != 0) {
				this.hasExtraLines = false;
				switch (this.popupType) {
					case 1:
						Renderer.drawWidget(this.activeGraphics, this.deathLabel, true);
						Renderer.drawWidget(this.activeGraphics, this.fadeLayerA, true);
						break;
					case 2:
						Renderer.drawPanel(this.activeGraphics, this.optionsMenu, true);
						this.hasExtraLines = true;
						break;
					case 3:
						Renderer.drawPanel(this.activeGraphics, this.loadingPanel, true);
						Renderer.drawSlider(this.activeGraphics, this.volumeSlider, this.soundVolume, 100);
						this.hasExtraLines = true;
						break;
					case 4:
						Renderer.drawWidget(this.activeGraphics, this.creditsLabel, true);
						this.hasExtraLines = true;
						break;
					case 5:
						Renderer.drawWidget(this.activeGraphics, this.deathLabel, true);
						this.hasExtraLines = true;
						break;
				}

				// The hint and close button appear only on popup types 2 to 5.
				if (this.hasExtraLines) {
					if (this.hintBVisible) {
						Renderer.drawWidget(this.activeGraphics, this.hintA, true);
					}

					if (this.closeButtonVisible) {
						Renderer.drawWidget(this.activeGraphics, this.closeButton, true);
					}
				}
			}

			if (this.debugLogging) {
				Renderer.drawWidget(this.activeGraphics, this.bytesLabel, true);
			}

			// flip between the two back buffers
			switch (this.deferredDraw ? 1 : 0) {
				// In deferred mode the frame went straight to the paint Graphics, so there is
				// nothing to flip and activeGraphics stays on it until the next paint.
				case 1:
					break;
				default:
					// Flipped only after the whole frame is drawn. While initialized is true the
					// next frame goes to backGraphics2 and drawFrame shows backBuffer, so a blit
					// never reads the buffer being drawn, provided each Graphics belongs to the
					// matching Image.
					this.initialized = !this.initialized;
					if (this.initialized) {
						this.activeGraphics = this.backGraphics2;
					} else {
						this.activeGraphics = this.backGraphics;
					}
					break;
			}
		}
	}
}
