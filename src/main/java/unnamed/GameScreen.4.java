package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;
import graphics.GraphicsUtil;
import graphics.MessageLog;
import graphics.Panel;
import graphics.ProgressBar;
import graphics.TextBox;
import net.RelayConnector;

/**
 * Main game canvas: resource loading, HUD drawing, player movement,
 * target marking and inventory/shop handling.
 */
public final class GameScreen extends Canvas implements PublicKeys {
	public long lastUpdateTime;
	public long lastFrameTime;
	public boolean needsRedraw;

	/** Screen Dimensions */
	private static int screenWidth;
	private static int screenHeight;

	/** false while paused, true while running. */
	public boolean paused = false;
	private static int buttonHeight;

	/** Local character id. */
	private int characterId;

	/** Game States */
	public int gameState;
	public int screenState;

	private Graphics displayGraphics;
	/** Graphics buffer */
	private Graphics screenGraphics;

	/** Game level graphics */
	private Image backImage;
	private Image backImage2;
	private Image cursorImage;
	private Image[] enemyImages = new Image[128];

	/** Tile flags: 0x10 safe zone, 0x20 blocked, 0x40 trigger. */
	private byte[][] collisionMap;
	private String loadingName = null;
	private int mapWidth;
	private int mapHeight;
	private boolean areaChanged = false;
	private Coin player = null;

	/** Virtual viewport scroll offsets. */
	private int viewX;
	private int viewY;
	/**
	 * playerOffsetY is a screen coordinate that includes the 20-pixel top bar. World y is viewY +
	 * playerOffsetY - 20, and world x is viewX + playerOffsetX.
	 */
	private int playerOffsetX;
	private int playerOffsetY;
	private int moveDirection;
	private boolean canMove;
	private int moveStep;
	private int walkFrame;
	private int areaIndex;
	private Hashtable floatingTextTable;
	private boolean positionChanged;
	private boolean blinkPhase = false;
	private boolean active = false;
	int menuIndex = 0;
	private int activeSlot = -1;
	private ProgressBar healthBar = null;
	private ProgressBar hudBottomSprite = null;
	private TextBox statusLabel = null;
	private TextBox areaBannerSprite = null;
	private TextBox hpBarFrame = null;
	private TextBox statsLabel = null;
	private TextBox goldIconSprite = null;
	private TextBox loadingLabel = null;
	private TextBox borderSprite = null;
	private MessageLog messageLog = null;
	private int bankSelected;
	private int itemCount;
	private int goldItemCount;
	private Enemy[] inventory;
	private Enemy[] equip;
	private byte selTileX;
	private byte selTileY;
	private static boolean connectedFlag;
	private static boolean connecting;
	private Coin[] targets = new Coin[16];
	private int targetIndex;
	private Coin currentTarget = null;

	/** Reference for pickup operations. */
	private Enemy pickupItem = null;
	private int prevX;
	private int prevY;
	private int drawX;
	private int drawY;
	private int hpFill;
	private int drawSpan;
	private int clipWidth;
	private int centerX;
	private int centerY;
	private int markerSize;
	private int arrowDirection;
	private boolean cannotAttack;
	private boolean connected = false;
	private long currentTime;
	private long lastPingSent;
	private boolean networkActive = false;
	private int loginRetries = 0;
	private long actionTimer;
	private long areaBannerTimer;
	private int maxHp;
	private int maxMana;
	private boolean finished;
	TextBox headerLabel = null;
	int[] statValues = new int[7];
	int statCursor;
	Enemy activeWindow = null;
	int menuCursor;
	int panelWidth = 89;
	int panelHeight;
	private Enemy[] buyList = new Enemy[22];
	int buyCount = 0;
	int listTop;
	int listScroll;
	boolean listVisible;
	private TextBox loadingBanner = null;
	private long cooldown = 0L;
	private byte[] clearedTiles = null;
	private int clearCount;
	private int clearIndex;
	private int backgroundLoadStep = 10;
	private byte[] backgroundIds = new byte[2];
	private Panel messagePanel = null;
	private int pageCount;
	private int pageIndex;
	Panel dialogPanel = null;
	private boolean startServerSelected = false;
	private int areaType = 0;// 0-none

	/**
	 * Loads one background or enemy image per call and updates the loading banner.
	 */
	private void loadNextGfx() {
		// backgroundLoadStep starts at 10, so backgrounds are skipped until it is reset to 0. Each
		// call loads one image, so the banner can redraw between loads.
		if (backgroundLoadStep < 2) {
			if (backgroundLoadStep == 0 && this.backgroundIds[0] >= 0) {
				this.backImage = loadImage("back" + this.backgroundIds[0] + ".png", true);
			} else if (this.backgroundIds[1] >= 0) {
				this.backImage2 = loadImage("back" + this.backgroundIds[1] + ".png", true);
			}
			backgroundLoadStep++;
			if (backgroundLoadStep < 2) {
				GraphicsUtil.setText(loadingBanner, "Loading background gfx 1", false);
				GraphicsUtil.centerText(loadingBanner, 0, screenWidth);
				return;
			}
			GraphicsUtil.setText(loadingBanner, "Loading enemy gfx 0", false);
			GraphicsUtil.centerText(loadingBanner, 0, screenWidth);
			return;
		}
		if (clearIndex < clearCount) {
			// Negative ids are skipped, and an enemy image already cached from an earlier area is
			// not loaded again.
			if (this.clearedTiles[this.clearIndex] >= 0 && this.enemyImages[this.clearedTiles[clearIndex]] == null) {
				this.enemyImages[this.clearedTiles[clearIndex]] = loadImage("enemy" + this.clearedTiles[clearIndex] + ".png", true);
			}
			clearIndex++;
			if (clearIndex < clearCount) {
				GraphicsUtil.setText(loadingBanner, "Loading enemy gfx " + clearIndex, false);
				GraphicsUtil.centerText(loadingBanner, 0, screenWidth);
				return;
			}
			GraphicsUtil.setText(loadingBanner, "All gfx loaded", false);
			GraphicsUtil.centerText(loadingBanner, 0, screenWidth);
			return;
		}
		// Loading is complete. The pending name is sent only when it is non-null and non-empty.
		gameState = 16;
		screenState = 0;
		if (loadingName != null && !loadingName.equals("")) {
			sendTextRecord(loadingName);
		}
	}

	private void checkAreaEntry() {
		// Runs only after the area data is fully received, when areaIndex has reached mapHeight.
		// areaIndex is reset so the entry logic runs once per area.
		if (this.areaChanged && areaIndex == mapHeight) {
			active = false;
			gameState = 17;
			loadScreenImages();
			layoutScreen();
			sendFameUpdate();
			if (isSafeZone(viewX + playerOffsetX + 10, viewY + playerOffsetY - 20 + 10)) {
				areaType = 1;
				GraphicsUtil.setMessage(areaBannerSprite, "Peaceful Area");
				GraphicsUtil.setColors(areaBannerSprite, 0, 0, 0x6600, 0x6600);
				areaBannerTimer = 10000L;
			} else {
				areaType = 2;
				GraphicsUtil.setMessage(areaBannerSprite, "Fighting Area");
				GraphicsUtil.setColors(areaBannerSprite, 0, 0, 0x660000, 0x660000);
				areaBannerTimer = 10000L;
			}
			areaIndex = 0;
			this.areaChanged = false;
		}
	}

	private void handleConnectionFailure() {
		if (startServerSelected) {
			showError("Connection to start server failed!\nNetworking could not be started.\n\nPlease try again.", 0, 1);
		} else {
			showError("Connection to selected server failed!\nNetworking could not be started.\n\nPlease try again.", 0, 1);
		}
		setLeftSoftkey("Select");
		disconnect();
		connecting = false;
		// The screen returns to state 7 with retries cleared, so the next attempt starts fresh.
		gameState = 7;
		loginRetries = 0;
	}

	private void drawPanels() {
		if (screenGraphics != null) {
			GraphicsUtil.drawTextBox(screenGraphics, loadingLabel, true);
			GraphicsUtil.drawProgressBar(screenGraphics, healthBar, areaIndex, mapHeight);
			// Progress counts the two background steps plus every enemy entry. For example, with
			// clearCount 5, both backgrounds and 3 enemies give 5 of 7.
			GraphicsUtil.drawProgressBar(screenGraphics, hudBottomSprite, clearIndex + backgroundLoadStep, clearCount + 2);
			GraphicsUtil.drawTextBox(screenGraphics, borderSprite, true);
			GraphicsUtil.drawTextBox(screenGraphics, loadingBanner, true);
			GraphicsUtil.drawTextBox(screenGraphics, headerLabel, true);
		}
	}

	/**
	 * Detects lost server connections and sends keep-alive pings.
	 *
	 * <p>If no data has been received for 60 seconds the connection is
	 * considered lost. Pings are sent every 5 seconds once 35 seconds have
	 * elapsed without data in either direction.</p>
	 */
	private void checkServerTimeout() {
		if (!RelayConnector.isHealthy()) {
			gameState = 24;
			networkActive = false;
			setRightSoftkey("Exit");
			showError("Server connection failed.\nExit.", 20, 0);
			connected = false;
			return;
		}
		currentTime = System.currentTimeMillis();
		if (currentTime - RelayConnector.getLastReceiveTime() > 60000L) {
			gameState = 24;
			setRightSoftkey("Exit");
			showError("Server connection timed out.\nExit.", 20, 0);
			connected = false;
			loginRetries = 0;
			connecting = false;
			return;
		}
		// A ping goes out when either direction has been idle for more than 35 s, at most once
		// every 5 s. This runs only after the 60 s receive timeout check has passed.
		if ((currentTime - RelayConnector.getLastReceiveTime() > 35000L || currentTime - RelayConnector.getLastSendTime() > 35000L) && currentTime - lastPingSent > 5000L) {
			sendSpecialInput();
			lastPingSent = currentTime;
		}
	}

	private void drawMessageIcon() {
		if (cursorImage == null) {
			return;
		}
		screenGraphics.setClip(0, 0, 16, 16);
		screenGraphics.drawImage(cursorImage, 0, -16, 20);
	}

	/**
	 * Draws the marker around the current target, or an arrow at the screen
	 * edge pointing towards it when it is off screen.
	 */
	private void drawTargetMarker() {
		if (targetIndex < 0) {
			return;
		}
		currentTarget = targets[targetIndex];
		if (currentTarget != null) {
			GraphicsUtil.saveClip(screenGraphics);
			drawX = currentTarget.worldX - viewX;
			drawY = currentTarget.worldY - viewY + 20;
			// The target counts as off screen when its box is outside the visible area. Screen y
			// is world y minus viewY plus the 20-pixel bar, and the box is size * 5 pixels wide.
			if (drawY >= screenHeight + 20 - 2 || drawY + currentTarget.size * 5 <= 27 || drawX >= screenWidth - 2 || drawX + currentTarget.size * 5 <= 2) {
				drawX += currentTarget.size * 5 / 2;
				drawY += currentTarget.size * 5 / 2;
				if (screenWidth - drawX < 9) {
					drawX = screenWidth - 9;
					arrowDirection = 1;
				} else if (drawX < 9) {
					drawX = 9;
					arrowDirection = 3;
				}
				// The vertical clamp runs after the horizontal one, so a target off a corner gets
				// an up or down arrow. Arrows stay 9 pixels inside the edges and below the status
				// label.
				if (screenHeight + 20 - drawY < 9) {
					drawY = screenHeight + 20 - 9;
					arrowDirection = 2;
				} else if (drawY < 33 + statusLabel.height) {
					drawY = 33 + statusLabel.height;
					arrowDirection = 0;
				}
				if (blinkPhase) {
					GraphicsUtil.drawArrow(screenGraphics, arrowDirection, drawX, drawY, 5, 0xFFCC00);
					return;
				}
				GraphicsUtil.drawArrow(screenGraphics, arrowDirection, drawX, drawY, 5, 0xFFFFFF);
				return;
			}
			// The clip is clamped at 0 on the left and at screenWidth on the right, so the 3-pixel
			// marker border never extends past the screen.
			drawSpan = drawX - 3;
			if (drawSpan < 0) {
				drawSpan = 0;
			}
			clipWidth = currentTarget.size * 5 + 6;
			if (drawX - 3 + clipWidth > screenWidth) {
				clipWidth = screenWidth - drawX + 3;
			}
			screenGraphics.setClip(drawSpan, drawY - 3, clipWidth, currentTarget.size * 5 + 6);
			if (screenState == 29) {
				markerSize = currentTarget.size * 5;
				centerX = drawX + markerSize / 2;
				centerY = drawY + markerSize / 2;
				screenGraphics.setColor(255, 255, 255);
				screenGraphics.drawLine(centerX - 6, drawY - 3, centerX + 5, drawY - 3);
				screenGraphics.drawLine(drawX - 3, centerY - 6, drawX - 3, centerY + 5);
				screenGraphics.drawLine(drawX + markerSize + 2, centerY - 6, drawX + markerSize + 2, centerY + 5);
				screenGraphics.drawLine(centerX - 6, drawY + markerSize + 2, centerX + 5, drawY + markerSize + 2);
				screenGraphics.drawRect(drawX - 2, drawY - 2, currentTarget.size * 5 + 3, currentTarget.size * 5 + 3);
			} else if (screenState == 30) {
				// Green brackets mean the equipped item in equip[0] can attack the target, and
				// amber means it cannot. cannotAttack is left set for the rest of the frame.
				if (canAttack(currentTarget, equip[0])) {
					screenGraphics.setColor(0, 255, 128);
					cannotAttack = false;
				} else {
					screenGraphics.setColor(255, 192, 0);
					cannotAttack = true;
				}
				screenGraphics.drawLine(drawX - 3, drawY - 3, drawX + 3, drawY - 3);
				screenGraphics.drawLine(drawX - 3, drawY - 2, drawX + 3, drawY - 2);
				screenGraphics.drawLine(drawX + currentTarget.size * 5 - 4, drawY - 3, drawX + currentTarget.size * 5 + 2, drawY - 3);
				screenGraphics.drawLine(drawX + currentTarget.size * 5 - 4, drawY - 2, drawX + currentTarget.size * 5 + 2, drawY - 2);
				screenGraphics.drawLine(drawX - 3, drawY - 3, drawX - 3, drawY + 3);
				screenGraphics.drawLine(drawX - 2, drawY - 3, drawX - 2, drawY + 3);
				screenGraphics.drawLine(drawX + currentTarget.size * 5 + 2, drawY - 3, drawX + currentTarget.size * 5 + 2, drawY + 3);
				screenGraphics.drawLine(drawX + currentTarget.size * 5 + 1, drawY - 3, drawX + currentTarget.size * 5 + 1, drawY + 3);
				screenGraphics.drawLine(drawX - 3, drawY + currentTarget.size * 5 + 2, drawX + 3, drawY + currentTarget.size * 5 + 2);
				screenGraphics.drawLine(drawX - 3, drawY + currentTarget.size * 5 + 1, drawX + 3, drawY + currentTarget.size * 5 + 1);
				screenGraphics.drawLine(drawX + currentTarget.size * 5 - 4, drawY + currentTarget.size * 5 + 2, drawX + currentTarget.size * 5 + 2, drawY + currentTarget.size * 5 + 2);
				screenGraphics.drawLine(drawX + currentTarget.size * 5 - 4, drawY + currentTarget.size * 5 + 1, drawX + currentTarget.size * 5 + 2, drawY + currentTarget.size * 5 + 1);
				screenGraphics.drawLine(drawX - 3, drawY + currentTarget.size * 5 - 4, drawX - 3, drawY + currentTarget.size * 5 + 2);
				screenGraphics.drawLine(drawX - 2, drawY + currentTarget.size * 5 - 4, drawX - 2, drawY + currentTarget.size * 5 + 2);
				screenGraphics.drawLine(drawX + currentTarget.size * 5 + 2, drawY + currentTarget.size * 5 - 4, drawX + currentTarget.size * 5 + 2, drawY + currentTarget.size * 5 + 2);
				screenGraphics.drawLine(drawX + currentTarget.size * 5 + 1, drawY + currentTarget.size * 5 - 4, drawX + currentTarget.size * 5 + 1, drawY + currentTarget.size * 5 + 2);
				// target standing in a safe zone: show the peace icon above it
				if (cannotAttack && isSafeZone(currentTarget.worldX + currentTarget.size * 5 / 2, currentTarget.worldY + currentTarget.size * 5 / 2)) {
					centerX = currentTarget.size * 5 / 2;
					drawX = currentTarget.worldX + centerX - viewX - 5;
					drawY = currentTarget.worldY - viewY - 8 + 20;
					screenGraphics.setClip(drawX, drawY, 10, 6);
					screenGraphics.drawImage(cursorImage, drawX - 32, drawY - 23, 20);
				}
			} else {
				screenGraphics.setColor(255, 255, 255);
				screenGraphics.drawRect(drawX - 2, drawY - 2, currentTarget.size * 5 + 3, currentTarget.size * 5 + 3);
				screenGraphics.drawRect(drawX - 3, drawY - 3, currentTarget.size * 5 + 5, currentTarget.size * 5 + 5);
			}
			GraphicsUtil.restoreClip(screenGraphics);
		} else {
			// An empty target slot restarts the selection from slot 0.
			targetIndex = 0;
			selectNextTarget();
		}
		currentTarget = null;
	}

	/**
	 * Draws the top bar with the HP and mana gauges.
	 */
	private void drawStatusBar() {
		refreshStats();
		if (player == null) {
			return;
		}
		screenGraphics.setClip(0, 0, screenWidth, 16);
		GraphicsUtil.drawTextBox(screenGraphics, hpBarFrame, true);
		GraphicsUtil.drawTextBox(screenGraphics, statsLabel, true);
		GraphicsUtil.drawTextBox(screenGraphics, goldIconSprite, true);
		drawX = 19;
		// The gauge width is the space left of statsLabel minus 22 pixels, capped at 50 and hidden
		// at 11 or less. For example, with a width of 50, hp 30 of maxHp 120 fills 12 pixels.
		// maxHp and maxMana must be nonzero.
		drawY = statsLabel.left - drawX - 3;
		if (drawY > 11) {
			if (drawY > 50) {
				drawY = 50;
			}
			hpFill = player.hp * drawY / maxHp;
			if (hpFill > drawY) {
				hpFill = drawY;
			}
			drawSpan = player.mana * drawY / maxMana;
			if (drawSpan > drawY) {
				drawSpan = drawY;
			}
			screenGraphics.setColor(64, 0, 0);
			screenGraphics.fillRect(drawX, 2, drawY, 5);
			screenGraphics.setColor(255, 0, 0);
			screenGraphics.fillRect(drawX, 2, hpFill, 5);
			screenGraphics.setColor(0, 0, 64);
			screenGraphics.fillRect(drawX, 9, drawY, 5);
			screenGraphics.setColor(0, 0, 255);
			screenGraphics.fillRect(drawX, 9, drawSpan, 5);
		}
		screenGraphics.setColor(0, 0, 96);
		screenGraphics.fillRect(0, 0, 17, 15);
		screenGraphics.setColor(128, 128, 128);
		// The message icon blinks only while the log holds entries.
		if (messageLog.entries.size() > 0 && blinkPhase) {
			drawMessageIcon();
		}
		screenGraphics.setClip(0, 0, 16, 15);
		screenGraphics.drawRect(0, 0, 15, 14);
	}

	private void drawMessageBar() {
		GraphicsUtil.drawTextBox(screenGraphics, statusLabel, true);
		drawY = messagePanel.top - 4;
		if (pageIndex < pageCount && pageCount > 0) {
			drawSpan = (pageIndex + 1) * screenWidth / pageCount;
		} else {
			drawSpan = 0;
		}
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.setClip(0, drawY, screenWidth, 4);
		screenGraphics.fillRect(0, drawY, screenWidth, 4);
		screenGraphics.setColor(64, 64, 64);
		screenGraphics.fillRect(1, drawY + 1, screenWidth - 2, 2);
	}

	/**
	 * Moves the player one step in the current direction, scrolling the
	 * viewport near the screen edges, and announces safe zone changes.
	 */
	private void updateMovement() {
		if (cooldown <= 0L && canMove && player != null) {
			// The walk frame toggles between 0 and 1 on every step attempt, even when canMoveTo
			// refuses the move.
			walkFrame = (walkFrame + 1) % 2;
			prevX = viewX + playerOffsetX;
			prevY = viewY + playerOffsetY;
			if (moveDirection == 0) {
				if (canMoveTo(viewX + playerOffsetX, viewY + playerOffsetY - 20 - moveStep)) {
					// Moving up keeps the player at least 70 pixels from the screen top by
					// scrolling the view instead. It scrolls only by whole steps. Once the view
					// reaches 0 the player may walk up to y 20, the top of the play area.
					if (playerOffsetY - moveStep >= 70) {
						playerOffsetY -= moveStep;
					} else if (viewY >= moveStep) {
						viewY -= moveStep;
					} else if (playerOffsetY - moveStep >= 20) {
						playerOffsetY -= moveStep;
					} else {
						playerOffsetY = 20;
					}
				}
			} else if (moveDirection == 2) {
				if (canMoveTo(viewX + playerOffsetX, viewY + playerOffsetY - 20 + moveStep)) {
					// Moving down mirrors moving up: a 70-pixel margin while the map can scroll,
					// then the player walks to the bottom edge. A partial step is clamped to
					// screenHeight - 1.
					if (playerOffsetY + moveStep <= screenHeight + 20 - 70) {
						playerOffsetY += moveStep;
					} else if (viewY + screenHeight + moveStep < mapHeight * 24) {
						viewY += moveStep;
					} else if (playerOffsetY + moveStep < screenHeight + 20 - 20) {
						playerOffsetY += moveStep;
					} else {
						playerOffsetY = screenHeight + 20 - 20 - 1;
					}
				}
			} else if (moveDirection == 3) {
				if (canMoveTo(viewX + playerOffsetX - moveStep, viewY + playerOffsetY - 20)) {
					// Moving left uses a 50-pixel margin and moving right a 70-pixel margin.
					// Direction codes are 0 up, 1 right, 2 down, 3 left.
					if (playerOffsetX - moveStep >= 50) {
						playerOffsetX -= moveStep;
					} else if (viewX >= moveStep) {
						viewX -= moveStep;
					} else if (playerOffsetX - moveStep >= 0) {
						playerOffsetX -= moveStep;
					} else {
						playerOffsetX = 0;
					}
				}
			} else if (moveDirection == 1 && canMoveTo(viewX + playerOffsetX + moveStep, viewY + playerOffsetY - 20)) {
				if (playerOffsetX + moveStep < screenWidth - 70) {
					playerOffsetX += moveStep;
				} else if (viewX + screenWidth + moveStep < mapWidth * 24) {
					viewX += moveStep;
				} else if (playerOffsetX + moveStep < screenWidth - 20) {
					playerOffsetX += moveStep;
				} else {
					playerOffsetX = screenWidth - 20 - 1;
				}
			}
			// The area banner is shown only when crossing into or out of a safe zone, not on every
			// step inside one. The +10 offsets test the centre of the 20-pixel player box.
			if (viewX + playerOffsetX != prevX || viewY + playerOffsetY != prevY) {
				positionChanged = true;
				if (isSafeZone(viewX + playerOffsetX + 10, viewY + playerOffsetY - 20 + 10)) {
					areaType = 1;
					if (!isSafeZone(prevX + 10, prevY - 20 + 10)) {
						areaBannerTimer = 10000L;
						GraphicsUtil.setMessage(areaBannerSprite, "Peaceful Area");
						GraphicsUtil.setColors(areaBannerSprite, 0, 0, 0x6600, 0x6600);
					}
				} else if (isSafeZone(prevX + 10, prevY - 20 + 10)) {
					areaType = 2;
					areaBannerTimer = 10000L;
					GraphicsUtil.setMessage(areaBannerSprite, "Fighting Area");
					GraphicsUtil.setColors(areaBannerSprite, 0, 0, 0x660000, 0x660000);
				}
			}
		}
		// The player's world position and direction are written on every call, even when no step
		// was taken.
		if (player != null) {
			player.direction = moveDirection;
			player.worldX = viewX + playerOffsetX;
			player.worldY = viewY + playerOffsetY - 20;
		}
	}

	/**
	 * Callers must pass a point inside the map. The coordinates are not range-checked before
	 * indexing collisionMap.
	 */
	public final boolean isSafeZone(int pixelX, int pixelY) {
		if (collisionMap == null)
			return false;
		if ((collisionMap[pixelX / 24][pixelY / 24] & 0x10) == 16)
			return true;
		else
			return false;
	}

	public final boolean canMoveTo(int pixelX, int pixelY) {
		int mp = 0;
		if (collisionMap == null)
			return false;
		if (pixelX < 0 || pixelX + 20 > mapWidth * 24 || pixelY < 0 || pixelY + 20 > mapHeight * 24)
			return false;

		// Samples the 20x20 box one pixel inside each edge, so a box may overlap a neighbouring
		// tile by one pixel. For example, pixelX 5 covers pixels 5..24, but the right sample is
		// pixel 23, still in tile 0.
		int indX1 = (pixelX + 1) / 24;
		int indY1 = (pixelY + 1) / 24;
		int indX2 = (pixelX - 1 + 20 - 1) / 24;
		int indY2 = (pixelY - 1 + 20 - 1) / 24;
		// Masking with 0x70 keeps only the safe (0x10), blocked (0x20) and trigger (0x40) flags.
		byte currentState1 = (byte) (collisionMap[indX1][indY1] & 0x70);
		byte currentState2 = (byte) (collisionMap[indX2][indY1] & 0x70);
		byte currentState3 = (byte) (collisionMap[indX1][indY2] & 0x70);
		byte currentState4 = (byte) (collisionMap[indX2][indY2] & 0x70);

		if ((currentState1 & 0x20) == 0x20 || (currentState2 & 0x20) == 0x20 || (currentState3 & 0x20) == 0x20 || (currentState4 & 0x20) == 0x20) mp = 1;

		// Trigger tiles fire even when the move is blocked. When several corners fall in the same
		// trigger tile, handleStatusFlags runs once per corner. selTileX/selTileY always hold the
		// tile of the call in progress.
		if (connectedFlag && !finished) {
			if ((currentState1 & 0x40) == 0x40) {
				this.selTileX = (byte) indX1;
				this.selTileY = (byte) indY1;
				handleStatusFlags(currentState1);
			}
			if ((currentState2 & 0x40) == 0x40) {
				this.selTileX = (byte) indX2;
				this.selTileY = (byte) indY1;
				handleStatusFlags(currentState2);
			}
			if ((currentState3 & 0x40) == 0x40) {
				this.selTileX = (byte) indX1;
				this.selTileY = (byte) indY2;
				handleStatusFlags(currentState3);
			}
			if ((currentState4 & 0x40) == 0x40) {
				this.selTileX = (byte) indX2;
				this.selTileY = (byte) indY2;
				handleStatusFlags(currentState4);
			}
		}

		if (mp == 0)
			return true;
		else
			return false;
	}

	private void interactWithNearest() {
		if (player == null) {
			return;
		}
		int p;
		// A result of 0 means no item is in reach. Ground items are looked up by their id as a
		// decimal string.
		if ((p = findNearestEntityId()) != 0) {
			pickupItem = (Enemy) floatingTextTable.get("" + p);
			if (pickupItem != null) {
				pickUpItem(pickupItem);
				pickupItem = null;
			}
		}
	}

	/**
	 * Returns the id of the closest ground item within 32 pixels of the player, or 0.
	 */
	private int findNearestEntityId() {
		int dist = -1;
		Dialog nearest = null;
		Enumeration e = floatingTextTable.elements();
		while (e.hasMoreElements()) {
			Dialog obj;
			// Compares centres: the item is offset by 7 and the player box by 10. Within 32 pixels
			// means a squared distance under 1024, so dx 20, dy 20 (800) counts and dx 24, dy 24
			// (1152) does not. On ties the first item found is kept.
			int dx = (obj = (Enemy) e.nextElement()).worldX + 7 - (player.worldX + 10);
			int dy = obj.worldY + 7 - (player.worldY + 10);
			if (dx * dx + dy * dy < 1024 && (dx * dx + dy * dy < dist || dist == -1)) {
				nearest = obj;
				dist = dx * dx + dy * dy;
			}
		}
		if (nearest != null) {
			return nearest.id;
		}
		return 0;
	}

	private void useItemSlot(int slot, int btn) {
		if (inventory[slot] != null) {
			sendDialogItem(inventory[slot].id, viewX + playerOffsetX, viewY + playerOffsetY - 20, btn);
			removeItemAmount(slot, btn, false, false);
			activeWindow = null;
		}
	}

	private void equipInventoryItem(int slot) {
		// Only items with a positive or -1 count and an actionCode in 1..1023 are sent. A count of
		// -1 is never decremented.
		if (inventory[slot] != null && (inventory[slot].posX > 0 || inventory[slot].posX == -1) && inventory[slot].actionCode > 0 && inventory[slot].actionCode < 1024) {
			sendTradeOffer(inventory[slot].actionCode, inventory[slot].id, 0);
			if (inventory[slot].posX != -1) {
				removeItemAmount(slot, 1, false, false);
			}
			activeWindow = null;
		}
	}

	private boolean removeItemAmount(int slot, int amount, boolean dropToGround, boolean remove) {
		boolean removed = false;
		if (amount > 0) {
			// posX serves as the stack count here. It is reduced by amount and floored at 0, so 5
			// minus 7 gives 0 and the item is removed. A negative count is set to 0 by any
			// positive amount.
			if (inventory[slot].posX > 0) {
				inventory[slot].posX -= amount;
				if (inventory[slot].posX < 0) {
					inventory[slot].posX = 0;
				}
			} else if (inventory[slot].posX < 0) {
				inventory[slot].posX = 0;
			}
		}
		// An amount of -1 removes the item whatever its count.
		if (inventory[slot].posX == 0 || amount == -1) {
			if (inventory[slot].equipSlot > 0)
				unequipItem(inventory[slot], dropToGround, true);
			inventory[slot] = null;
			removed = true;
		} else if (inventory[slot].posX > 0
				&& inventory[slot].posY > inventory[slot].posX) {
			clearInventorySlot(slot, remove);
		}
		if (removed) {
			// Later slots shift down so the inventory stays packed in order. bankSelected then
			// moves back so it stays on the same item, or on the new last slot.
			for (int i = slot; i < itemCount - 1; i++) {
				inventory[i] = inventory[i + 1];
			}
			if (itemCount != 0) {
				inventory[itemCount - 1] = null;
			}
			itemCount--;
			if (slot < bankSelected || bankSelected == itemCount) {
				if (bankSelected > 0) {
					bankSelected--;
				}
			}
		}
		activeWindow = null;
		return removed;
	}

	/**
	 * Both lists hold at most 22 entries. Returns the new index, or -1 when the list is full.
	 */
	private int addItemToList(Enemy item, boolean isPlayerItem) {
		if (isPlayerItem) {
			if (itemCount < 22) {
				inventory[itemCount] = item;
				itemCount++;
				return itemCount - 1;
			}
		} else if (goldItemCount < 22) {
			buyList[goldItemCount] = item;
			goldItemCount++;
			return goldItemCount - 1;
		}
		return -1;
	}

	private void pickUpItem(Enemy obj) {
		// Items of type 14 are taken even with a full inventory. Any other item is sent with the
		// true flag instead, and no status message is shown.
		if (obj.type != 14 && itemCount >= 22) {
			sendToggle(obj.id, true);
			return;
		}
		sendToggle(obj.id, false);
		actionTimer = 1000L;
		GraphicsUtil.setMessage(statusLabel, "Taking item...");
	}

	/**
	 * Returns the inventory slot holding a stack identical to the given item, or -1.
	 */
	private int findMatchingItem(Enemy item) {
		// Only stacks with a positive count can merge. Every stat, the name and the description
		// must be equal, and the inventory item's description and name must be non-null.
		if (item.posX <= 0) {
			return -1;
		}
		for (int i = 0; i < itemCount; i++) {
			if (inventory[i] == null || inventory[i].posX <= 0) {
				continue;
			}
			if (inventory[i].actionCode != item.actionCode || inventory[i].type != item.type
					|| inventory[i].subType != item.subType
					|| inventory[i].damage != item.damage
					|| inventory[i].armor != item.armor
					|| inventory[i].hpBonus != item.hpBonus
					|| inventory[i].strengthBonus != item.strengthBonus
					|| inventory[i].agilityBonus != item.agilityBonus
					|| inventory[i].manaBonus != item.manaBonus
					|| inventory[i].magicPower != item.magicPower
					|| inventory[i].fireResist != item.fireResist
					|| inventory[i].coldResist != item.coldResist
					|| inventory[i].poisonResist != item.poisonResist
					|| inventory[i].lightningResist != item.lightningResist
					|| inventory[i].durability != item.durability
					|| inventory[i].maxDurability != item.maxDurability
					|| inventory[i].speed != item.speed
					|| inventory[i].health != item.health
					|| inventory[i].ammo != item.ammo
					|| inventory[i].level != item.level) {
				continue;
			}
			if (!inventory[i].description.equals(item.description) || !inventory[i].name.equals(item.name)) {
				continue;
			}
			return i;
		}
		return -1;
	}

	private void buyShopItem(int slot) {
		if (slot < 0 || slot >= buyList.length) {
			return;
		}
		if (buyList[slot] == null) {
			return;
		}
		if (player.gold < buyList[slot].price) {
			showStatusMessage("You don't have enough\ngold!");
			return;
		}
		int match;
		// With a full inventory, a purchase is allowed only if it merges into an existing stack.
		if (itemCount == 22 && (match = findMatchingItem(buyList[slot])) == -1) {
			showStatusMessage("Inventory full!");
			return;
		}
		sendFourInts(buyList[slot].id, activeSlot,
				buyList[slot].price, buyList[slot].posY);
		// Gold is deducted locally right after the request is sent.
		player.gold -= buyList[slot].price;
		setNumberText(goldIconSprite.text, player.gold, 2, 7);
		buyList[slot] = null;
		for (int i = slot; i < goldItemCount - 1; i++) {
			buyList[i] = buyList[i + 1];
		}
		if (goldItemCount != 0) {
			buyList[goldItemCount - 1] = null;
		}
		goldItemCount--;
		// buyCount moves back when the list gets short or the cursor was on the removed last
		// entry.
		if (goldItemCount < 3 || buyCount == goldItemCount) {
			if (buyCount > 0) {
				buyCount--;
			}
		}
	}

}
