package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import data.KeyValueStore;
import graphics.BitmapFont;
import graphics.GraphicsUtil;
import graphics.SpriteGroup;
import graphics.TextBox;
import graphics.ThemedTextBox;
import graphics.TileMap;
import graphics.Widget;
import net.RelayConnector;
import sound.MidiPlayer;
import sound.MidiSupport;

public final class GameScreen extends Canvas implements PublicKeys {
    public long lastUpdateTime;
    public long prevTime;
    public long clockOffset;
    public boolean needsRedraw;
    private boolean busy = false;
    private static int debugLevel;
    /**
     * Rows of {loop start, loop end} in the player's media-time units. musicLoopIndex picks the
     * row.
     */
    long[][] phaseTimes = {
            {
                0,
                120000000
            },
            {
                130003766,
                187000000
            }
    };
    int musicLoopIndex = 0;
    private String serverHost = "203.0.113.10";
    private static int screenWidth;
    private static int screenHeight;
    private static int screenHeight2;
    private static int bottomMargin;

    public boolean paused = false;
    private int errorX = -1;
    private static int menuDepth;
    private int characterId;
    public int gameState;
    public int screenState;
    public int deathStage;
    private int gridX;
    private int gridY;
    private Image backBuffer;
    private Image bufferImageAlt;
    private Graphics backGraphics;
    private Graphics frontGraphics;
    private Graphics screenGraphics;
    private boolean imagesLoaded;
    private Image backImage;
    private Image backImage2;
    private Image cursorImage;
    private Image classIcons;
    /**
     * Indexed [column][row]. The bits are described where the map is drawn.
     */
    private byte[][] collisionMap;
    private int mapWidth;
    private int mapHeight;
    private GameSprite player = null;
    private int viewX;
    private int drawX;
    private int clipX;
    private int clipW;
    private int viewY;
    private int drawY;
    private int clipY;
    private int clipH;
    private int playerOffsetX;
    private int playerOffsetY;
    private int lastDir;
    private int animFrame;
    private byte[] netPacket;
    private int areaIndex;
    private Hashtable characterTable;
    private Hashtable floatingTextTable;
    private String userName = null;
    private String password = null;
    private long lastSendTime;

    private boolean canMove;
    private long lastRedrawTime;
    private long lastRepairTime;
    private long frameDelta;
    private long lastActionTime;
    private long lastSlowTick;
    private int delayTimer = -1;
    private String delayedMessageA = null;
    private int errorCode = -1;
    private int errorSubcode = -1;
    private boolean blinkPhase = false;
    private boolean active = false;
    int frameCounter = 0;
    private Image iconImage;
    private SpriteGroup loginMenu = null;
    private SpriteGroup chatInput = null;
    private ThemedTextBox passwordField = null;

    private TextBox messageList = null;
    private TextBox statusLabel = null;
    private TextBox areaBannerSprite = null;
    private TextBox messageLabel = null;

    private TextBox gameButton = null;
    private TextBox selectLabelButton = null;
    private TextBox closeButton = null;
    private SpriteGroup characterPanel = null;
    private SpriteGroup mainMenu = null;
    private TextBox deathPanel = null;
    private SpriteGroup characterNamePanel = null;
    private SpriteGroup saleMenu = null;
    private SpriteGroup dropPanel = null;
    private TileMap charList;
    private SpriteGroup dialogPanel;
    private BitmapFont font;
    private CharacterInfo[] inventory;
    private CharacterInfo[] equipment;
    private static boolean connectedFlag;
    private static boolean connecting;
    private GameSprite[] actorSlots = new GameSprite[16];
    int[] distances = new int[16];
    private int selectedIndex;
    private GameSprite targetPlayer = null;
    private CharacterInfo currentItem = null;
    private int iconOffsetY;
    private int iconOffsetX;
    private int col;
    private int prevPlayerX;
    private int mapCol;
    private int mapRow;
    private int tileCol;
    private int tileRow;
    private boolean hasExtraLines;
    private boolean connected = false;
    private boolean permissionGranted = false;
    private boolean dialogOpen = false;
    private boolean canRevive = true;
    private int loginRetries = 0;
    private long actionTimer;
    private long statusTime;
    private long areaBannerTimer;
    private boolean altDrawFlag = false;
    private long cooldownTimer;
    private boolean online = false;
    private String delayedMessageB = null;
    private String delayedMessageC = null;
    private boolean confirmDialogActive = false;
    private boolean errorRefresh = false;
    SpriteGroup sideMenu = null;
    SpriteGroup dialogB = null;
    private TextBox okButton = null;
    private TextBox yesButton = null;
    private TextBox noButton = null;
    private TextBox bytesLabel = null;
    String lastMessage = null;
    TextBox headerLabel = null;
    int[] recentStats = new int[7];
    int equipPage;
    CharacterInfo activeWindow = null;

    int detailHeight;
    int scrollOffset2;

    private CharacterInfo[] buyList = new CharacterInfo[22];
    int buyCount = 0;
    int progress;
    int progressTotal;
    private KeyValueStore settings;
    private long musicTimer = -1;
    private SpriteGroup settingsMenu = null;
    private Widget volumeSlider;
    private int soundVolume = 30;
    private boolean soundAvailable = false;
    private boolean musicEnabled = true;
    private TextBox creditsLabel = null;
    private int minuteCount = 0;
    private long lastMinuteMark;
    private MidiPlayer soundPlayer;
    private long cooldown = 0;
    private int damageX = 0;
    private int damageY = 0;
    private boolean doubleBuffered = false;
    private boolean fromBattle;
    private TextBox bottomBar = null;
    private SpriteGroup bottomPanel = null;
    SpriteGroup questBookPanel = null;
    TileMap questList = null;
    private boolean connectFailed = false;
    private int areaType = 0;
    /**
     * Milliseconds per marker animation frame. Six entries, to match the wrap after index 5.
     */
    private long[] animFrameDurations = {
            2000,
            150,
            120,
            120,
            120,
            100
    };
    private long animAccumulator;
    private int animFrameIndex = 0;

    public final void initGame() {
        screenWidth = getWidth();
        // The play area runs from y=20 to screenHeight+20. The top 20 px and bottomMargin are
        // reserved outside it.
        screenHeight = getHeight() - bottomMargin - 20;
        screenHeight2 = getHeight();
        gameState = 0;
        screenState = 0;
        soundAvailable = MidiSupport.isPlayerAvailable();
        if (soundAvailable) {
            soundPlayer = new MidiPlayer();
            // Only sound 0 is loaded.
            for (int index = 0; index < 1; index++) {
                loadSound(index, index);
            }
            // If music fails to start, sound is switched off entirely, so the music checks in
            // updateGame never touch the player.
            if (musicEnabled && !startSound(0, -1)) {
                musicEnabled = false;
                soundAvailable = false;
            }
        } else {
            musicEnabled = false;
        }
        loadScreenImages();
        layoutScreen();
    }

    public final void paint(Graphics screen) {
        // Cleared before drawing, so a redraw requested while updateGame runs triggers another
        // paint.
        if (needsRedraw) {
            needsRedraw = false;
            // In double-buffered mode the frame is drawn straight onto the screen Graphics and no
            // blit or buffer swap happens.
            if (doubleBuffered) {
                this.screenGraphics = screen;
                updateGame();
                return;
            } else {
                this.updateGame();
                this.drawBuffer(screen);
            }
        }
    }

    public final synchronized void drawBuffer(Graphics target) {
        if (backBuffer == null || bufferImageAlt == null) {
            return;
        }
        // The flag is flipped at the end of every non-double-buffered updateGame. Both methods
        // lock this object, so a blit never overlaps a frame being drawn.
        if (imagesLoaded) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), the same anchor used for every
            // drawImage here.
            target.drawImage(backBuffer, gridX, gridY, 20);
        } else {
            target.drawImage(bufferImageAlt, gridX, gridY, 20);
        }
    }

    public final synchronized void updateGame() {
        // State 20 freezes everything: no timers advance, nothing is drawn and the buffers are not
        // swapped.
        if (gameState == 20) {
            paused = true;
            return;
        }
        // Both times are set from outside. Every countdown below is reduced by this one delta, so
        // a long stall drops several timers in a single frame.
        frameDelta = lastUpdateTime - prevTime;
        clockOffset = System.currentTimeMillis();
        // Loops music inside a window: once the player's media time passes the end value of the
        // current phaseTimes row, it seeks back to that row's start. soundPlayer is only created
        // when soundAvailable is true, which this check relies on. A failed seek is only logged
        // and is tried again next frame.
        if (soundAvailable && musicEnabled && soundPlayer.player.getMediaTime() > phaseTimes[musicLoopIndex][1]) {
            try {
                soundPlayer.player.stop();
                soundPlayer.player.setMediaTime(phaseTimes[musicLoopIndex][0]);
                soundPlayer.player.start();
            } catch (Exception e) {
                CalraRel.out.println(e.toString());
            }
        }
        if (lastUpdateTime - lastMinuteMark > 60000) {
            // Resets to the current time rather than adding 60000, so overshoot is lost and at
            // most one minute is counted per frame.
            lastMinuteMark = lastUpdateTime;
            minuteCount++;
        }
        if (delayTimer > 0) {
            // -1 means idle. Only a positive value counts down, clamps at 0 and fires exactly once
            // before returning to -1. A 0 set from elsewhere therefore never fires.
            delayTimer = (int) (delayTimer - frameDelta);
            if (delayTimer < 0) {
                delayTimer = 0;
            }
            if (delayTimer == 0) {
                showError(delayedMessageA, errorCode, errorSubcode);
                showTopMessage(delayedMessageB);
                showBottomMessage(delayedMessageC);
                delayTimer = -1;
                settings.putValue("host", "203.0.113.10");
            }
        }
        if (musicEnabled && soundAvailable && musicTimer > -1) {
            musicTimer -= frameDelta;
            // In screenState 30 the music timer reloads to 12000 ms. In any other state it stops
            // at -1 once it runs out.
            if (musicTimer < 0) {
                if (screenState == 30) {
                    musicTimer = 12000;
                } else {
                    musicTimer = -1;
                }
            }
        }
        // These countdowns only run while positive and may end slightly below zero, so readers
        // must test > 0 rather than == 0.
        if (cooldown > 0) {
            cooldown -= frameDelta;
        }
        if (actionTimer > 0) {
            actionTimer -= frameDelta;
            if (actionTimer <= 0) {
                // When the action message expires in a targeting state, the label returns to the
                // selected actor, e.g. "Name - L.5". The bounds check keeps selectedIndex within
                // the 16 actor slots.
                if (screenState == 29 || screenState == 30 || screenState == 12 || screenState == 80) {
                    if (selectedIndex >= 0 && selectedIndex <= actorSlots.length - 1 && actorSlots[selectedIndex] != null) {
                        GraphicsUtil.setText(statusLabel, new StringBuffer().append(actorSlots[selectedIndex].name).append(" - L.").append(actorSlots[selectedIndex].level).toString());
                    } else {
                        GraphicsUtil.clearText(statusLabel);
                    }
                }
            }
        }
        if (areaBannerTimer > 0) {
            areaBannerTimer -= frameDelta;
        }
        if (statusTime > 0) {
            statusTime -= frameDelta;
        }
        if (cooldownTimer > 0) {
            cooldownTimer -= frameDelta;
        }
        // Runs every 500 ms or more. blinkPhase therefore toggles at that rate, giving roughly a
        // one-second blink cycle.
        if (lastUpdateTime - lastSlowTick > 500) {
            if (connectedFlag && connected && gameState != 20) {
                pollConnection();
            }
            if (debugLevel > 2) {
                CalraRel.out.println(new StringBuffer().append("Memory: ").append(Runtime.getRuntime().freeMemory()).append(" bytes").toString());
            }
            if (debugLevel > 3 && player != null) {
                CalraRel.out.println(new StringBuffer().append("playerx: ").append(viewX + playerOffsetX).append("playery: ").append(viewY + playerOffsetY - 20).append("(").append(player.x).append(", ").append(player.y).append(")").toString());
            }
            lastSlowTick = lastUpdateTime;
            blinkPhase = !blinkPhase;
        }
        // The remainder is dropped when the frame advances, so each frame lasts at least its
        // duration plus part of a frame. Frame 0 holds for 2000 ms, and the six durations sum to
        // 2610 ms per cycle.
        animAccumulator += frameDelta;
        if (animAccumulator > animFrameDurations[animFrameIndex]) {
            animAccumulator = 0;
            animFrameIndex++;
            if (animFrameIndex > 5) {
                animFrameIndex = 0;
            }
        }
        if (gameState == 15) {
            loadNextGfx();
        } else if (gameState == 16) {
            checkAreaEntry();
        }
        frameCounter = 0;
        // At most 8 receive calls, and so at most 8 packets, are made per frame, so a burst of
        // packets cannot stall drawing. The loop also stops at the first null.
        if (connectedFlag) {
            do {
                netPacket = RelayConnector.receive();
                if (netPacket != null) {
                    handlePacket(netPacket);
                }
                frameCounter++;
            } while (netPacket != null && frameCounter < 8);
        }
        clearScreen();
        switch (gameState) {
            case 0: {
                if (backImage != null) {
                    screenGraphics.drawImage(backImage, screenWidth / 2 - backImage.getWidth() / 2, screenHeight2 / 2 - backImage.getHeight() / 2, 20);
                }
                if (screenState == 1) {
                    GraphicsUtil.drawWidget(screenGraphics, gameButton, true);
                }
                break;
            }
            case 1: {
                if (screenState == 0) {
                    GraphicsUtil.drawWidget(screenGraphics, dialogPanel, true);
                }
                break;
            }
            case 2: {
                // Shows the message for 30 frames before connecting. The counter is still
                // incremented after the connect, and state 5 relies on state 3 resetting it.
                if (loginRetries == 30) {
                    connect();
                    gameState = 3;
                } else {
                    GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                }
                loginRetries++;
                break;
            }
            case 3: {
                GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                // -1 is a failure, which falls back to the default host. 1 is success and saves
                // the host that worked. Any other value keeps waiting with the message shown.
                switch (RelayConnector.getConnectState()) {
                    case -1: {
                        connecting = true;
                        settings.putValue("host", "203.0.113.10");
                        serverHost = "203.0.113.10";
                        reportConnectionFailure();
                        break;
                    }
                    case 1: {
                        connectedFlag = true;
                        connected = true;
                        settings.putValue("host", serverHost);
                        gameState = 5;
                        loginRetries = 0;
                        break;
                    }
                }
                break;
            }
            case 10: {
                GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                break;
            }
            case 4: {
                GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                switch (RelayConnector.getConnectState()) {
                    case -1: {
                        connecting = true;
                        settings.putValue("host", "203.0.113.10");
                        serverHost = "203.0.113.10";
                        // Unlike state 3, a failure here goes straight to the exit error in state
                        // 24.
                        gameState = 24;
                        permissionGranted = false;
                        showBottomMessage("Exit");
                        showError("Server connection failed.\nExit.", 20, 0);
                        connected = false;
                        break;
                    }
                    case 1: {
                        connectedFlag = true;
                        connected = true;
                        settings.putValue("host", serverHost);
                        gameState = 10;
                        setCredentials(userName, password);
                        break;
                    }
                }
                break;
            }
            case 5: {
                // State 5 lasts one frame and always moves on to state 6 or state 8.
                if (connectFailed) {
                    GraphicsUtil.hideTileMap(charList);
                    gameState = 6;
                    showTopMessage("Connect");
                    setStatus('s', 'g', 's', '\0', 60, 0, 1, "Connection failed!\nNetwork timeout.", "Select", "Exit");
                    sendPing();
                    break;
                }
                showMessage("Checking version..");
                gameState = 8;
                setStatus('s', 'g', 'i', '\0', 60, 20, 0, "Connection failed!\nNetwork timeout.", "Select", "Exit");
                sendWorldSelect();
                break;
            }
            case 6: {
                if (screenState == 0) {
                    GraphicsUtil.drawWidget(screenGraphics, dialogPanel, true);
                }
                break;
            }
            case 8: {
                if (screenState == 0) {
                    GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                    break;
                }
                break;
            }
            case 9: {
                GraphicsUtil.drawWidget(screenGraphics, loginMenu, true);
                break;
            }
            case 11: {
                switch (screenState) {
                    case 0: {
                        GraphicsUtil.drawWidget(screenGraphics, dialogPanel, true);
                        break;
                    }
                    case 70: {
                        GraphicsUtil.drawWidget(screenGraphics, dialogPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, sideMenu, true);
                        break;
                    }
                    case 71: {
                        GraphicsUtil.drawWidget(screenGraphics, dialogPanel, true);
                        break;
                    }
                    case 72: {
                        GraphicsUtil.drawWidget(screenGraphics, characterNamePanel, true);
                        break;
                    }
                    case 73: {
                        GraphicsUtil.drawWidget(screenGraphics, characterNamePanel, true);
                        break;
                    }
                    case 74: {
                        GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                        break;
                    }
                }
                break;
            }
            case 12: {
                GraphicsUtil.drawWidget(screenGraphics, loginMenu, true);
                if (passwordField.visible) {
                    GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                    break;
                }
                break;
            }
            case 13: {
                GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                break;
            }
            case 15: {
                drawOverlays();
                break;
            }
            case 16: {
                drawOverlays();
                break;
            }
            case 17: {
                if (lastUpdateTime - lastRedrawTime > 100) {
                    lastRedrawTime = lastUpdateTime;
                    updateMovement();
                    // Movement is stepped every 100 ms or more and sent at most every 300 ms, only
                    // in area 0. The send time and canMove are updated even when offline.
                    if (canMove && lastUpdateTime - lastSendTime > 300 && areaIndex == 0) {
                        if (connectedFlag) {
                            sendKeepAlive();
                        }
                        lastSendTime = lastUpdateTime;
                        canMove = false;
                    }
                }
                // active must only be true while player is set, because its health is read here.
                if (lastUpdateTime - lastRepairTime > 25000 && active && player.health > 0) {
                    sendPeriodicStatus();
                    lastRepairTime = lastUpdateTime;
                }
                GraphicsUtil.fillBackground(screenGraphics);
                // Without these images or in screenState 55, the rest of the game view and HUD are
                // skipped, but the overlays after the switch still draw.
                if (screenGraphics == null || backImage == null || classIcons == null || iconImage == null || screenState == 55) {
                    break;
                }
                // Draws the background area:
                int toolH = 24;
                int toolW = 24;
                // The view is cut into 24 px tiles below the 20 px top strip. For viewX=50,
                // viewY=30: mapCol=2 and iconOffsetX=-2, and mapRow=1 and drawY=14. The first row
                // is partly hidden by the clip starting at y=20.
                drawY = -(viewY % toolH) + 20;
                iconOffsetY = 0;
                mapCol = viewX / toolW;
                mapRow = viewY / toolH;
                iconOffsetX = -(viewX % toolW);
                do {
                    // Stops at the bottom of the play area (screenHeight+20) or at the last map
                    // row, whichever comes first.
                    if (drawY >= screenHeight + 20 || mapRow + iconOffsetY >= mapHeight) {
                        break;
                    }
                    drawX = iconOffsetX;
                    col = 0;
                    do {
                        if (drawX >= screenWidth || mapCol + col >= mapWidth) {
                            break;
                        }
                        clipX = drawX;
                        if (clipX < 0) {
                            clipX = 0;
                        }
                        clipW = 24;
                        // The clip is narrowed on the right edge so the tile sheet does not spill
                        // past the screen width.
                        if (screenWidth - drawX < 24) {
                            clipW = screenWidth - drawX;
                        }
                        clipY = drawY;
                        if (clipY < 20) {
                            clipY = 20;
                        }
                        clipH = toolH;
                        if (screenHeight + 20 - drawY < toolH) {
                            clipH = screenHeight + 20 - drawY;
                        }

                        screenGraphics.setClip(clipX, clipY, clipW, clipH);
                        tileCol = mapCol + col;
                        tileRow = mapRow + iconOffsetY;
                        // The low four bits of a map byte pick a 24x24 cell in a sheet four cells
                        // wide. Index 6 gives column 2, row 1, so the sheet is drawn at (drawX-48,
                        // drawY-24) and only that cell shows through the clip. Bit 0x80 selects
                        // backImage2 when it is loaded, and bit 0x40 adds the marker below. The
                        // map is indexed [column][row].
                        prevPlayerX = collisionMap[tileCol][tileRow] & 0xf;
                        if ((collisionMap[tileCol][tileRow] & 0x80) == 128 && backImage2 != null) {
                            screenGraphics.drawImage(backImage2, drawX - 24 * (prevPlayerX % 4), drawY - 24 * (prevPlayerX / 4), 20);
                        } else {
                            screenGraphics.drawImage(backImage, drawX - 24 * (prevPlayerX % 4), drawY - 24 * (prevPlayerX / 4), 20);
                        }
                        // Animated marker on flagged tiles:
                        if ((collisionMap[tileCol][tileRow] & 0x40) == 64) {
                            // The marker sits at the tile centre less 2 px. Frame 0 draws nothing,
                            // which makes up the 2000 ms pause between pulses.
                            clipX = drawX + 12 - 2;
                            clipY = drawY + 12 - 2;
                            if (clipX < screenWidth && clipY < 20 + screenHeight) {
                                switch (animFrameIndex) {
                                    case 1:
                                        screenGraphics.setClip(clipX, clipY, 3, 3);
                                        screenGraphics.drawImage(cursorImage, clipX - 42, clipY - 23, 20);
                                        break;
                                    case 2:
                                        screenGraphics.setClip(clipX - 2, clipY - 2, 5, 5);
                                        screenGraphics.drawImage(cursorImage, clipX - 2 - 44, clipY - 2 - 25, 20);
                                        break;
                                    case 3:
                                        screenGraphics.setClip(clipX, clipY, 7, 7);
                                        screenGraphics.drawImage(cursorImage, clipX - 42, clipY - 23, 20);
                                        break;
                                    case 4:
                                        screenGraphics.setClip(clipX, clipY - 7, 5, 5);
                                        screenGraphics.drawImage(cursorImage, clipX - 44, clipY - 7 - 25, 20);
                                        screenGraphics.setClip(clipX, clipY, 3, 3);
                                        screenGraphics.drawImage(cursorImage, clipX - 42, clipY - 23, 20);
                                        break;
                                    case 5:
                                        screenGraphics.setClip(clipX, clipY, 3, 3);
                                        screenGraphics.drawImage(cursorImage, clipX - 42, clipY - 23, 20);
                                        break;
                                }
                            }
                        }
                        drawX += 24;
                        col++;
                    } while (true);
                    iconOffsetY++;
                    drawY += toolH;
                } while (true);
                drawEffects();

                characterTable.elements();
                // Draws the infos-bubbles:
                Enumeration entries = floatingTextTable.elements();
                do {
                    if (!entries.hasMoreElements()) {
                        break;
                    }
                    currentItem = (CharacterInfo) entries.nextElement();
                    if (currentItem != null) {
                        // Bubbles are 15x15 cells taken from iconImage in 5 px steps, and are
                        // culled only when wholly outside the play area. Hashtable order is
                        // unspecified, so overlapping bubbles have no stable stacking.
                        clipX = currentItem.x - viewX;
                        clipY = currentItem.y - viewY + 20;
                        if (clipX + 15 >= 0 && clipY + 15 >= 20 && clipX < screenWidth && clipY < screenHeight + 20) {
                            clipW = 15;
                            if (screenWidth - clipX < 15) {
                                clipW = screenWidth - clipX;
                            }
                            clipH = 15;
                            if (screenHeight + 20 - clipY < 15) {
                                clipH = screenHeight + 20 - clipY;
                            }
                            drawX = clipX;
                            if (drawX < 0) {
                                clipW += clipX;
                                drawX = 0;
                            }
                            drawY = clipY;
                            if (drawY < 0) {
                                clipH += clipY;
                                drawY = 0;
                            }
                            screenGraphics.setClip(drawX, drawY, clipW, clipH);
                            screenGraphics.drawImage(iconImage, clipX - currentItem.spriteCol * 5, clipY - currentItem.spriteRow * 5, 20);
                        }
                    }
                } while (true);

                // Draws the characters:
                entries = characterTable.elements();
                do {
                    if (!entries.hasMoreElements()) {
                        break;
                    }
                    targetPlayer = (GameSprite) entries.nextElement();
                    // The local player is skipped here and drawn afterwards, so it always stays on
                    // top of other characters.
                    if (targetPlayer != null && targetPlayer.id != characterId) {
                        drawEntity(targetPlayer);
                        if (targetPlayer.infoTimer > 0) {
                            drawEntityInfo(targetPlayer);
                        }
                        drawActorLabel(targetPlayer, targetPlayer.labelVisible);
                    }
                } while (true);

                targetPlayer = null;
                if (player != null) {
                    if (checkEntityVisibility(player) != -1) {
                        screenGraphics.setClip(playerOffsetX, playerOffsetY, 20, 20);
                        if (classIcons != null) {
                            // Each direction takes 40 px of the sheet, two 20 px animation frames.
                            // For lastDir=2, animFrame=1 and spriteCol=0 the sheet is drawn at
                            // playerOffsetX-100.
                            screenGraphics.drawImage(classIcons, playerOffsetX -
                                    player.spriteCol * 5 - 40 * lastDir - 20 * animFrame, playerOffsetY
                                    - player.spriteRow * 5, 20);
                        }
                        drawHealthBar(player, lastUpdateTime);
                    }
                    // The name label is drawn even when the visibility check fails.
                    drawActorLabel(player, true);
                }
                // The area banner hides the blinking 'P' box while it is counting down.
                if (areaBannerTimer > 0) {
                    GraphicsUtil.drawWidget(screenGraphics, areaBannerSprite, true);
                } else if (areaType == 1) {
                    screenGraphics.setClip(screenWidth - (font.charWidth + 5)
                            , screenHeight + 20 - (font.charHeight + 5)
                            , font.charWidth + 5, font.charHeight + 5);
                    if (blinkPhase) {
                        screenGraphics.setColor(0, 102, 0);
                    } else {
                        screenGraphics.setColor(0, 144, 0);
                    }
                    screenGraphics.fillRect(screenWidth - (font.charWidth + 5)
                            , screenHeight + 20 - (font.charHeight + 5)
                            , font.charWidth + 5, font.charHeight + 5);
                    screenGraphics.setColor(0, 0, 0);
                    // drawRect covers width+1 by height+1 pixels, hence +4 against the +5 fill.
                    screenGraphics.drawRect(screenWidth - (font.charWidth + 5)
                            , screenHeight + 20 - (font.charHeight + 5)
                            , font.charWidth + 4, font.charHeight + 4);
                    font.drawChar(screenGraphics, 'P', screenWidth - (font.charWidth + 5) + 3
                            , screenHeight + 20 - (font.charHeight + 5) + 3);
                }
                // Without altDrawFlag, messages draw under the panels and dialogs; with it they
                // draw over them at the end of this state.
                if (statusTime > 0 && !altDrawFlag) {
                    GraphicsUtil.drawWidget(screenGraphics, messageList, false);
                }
                if (screenState == 12 || screenState == 80 || screenState == 29 || screenState == 30) {
                    if (screenState == 30) {
                        // In state 30, selectedIndex must already be a valid slot, because it is
                        // read before the range check below.
                        targetPlayer = actorSlots[selectedIndex];
                        if (targetPlayer != null && isTargetInRange(targetPlayer, equipment[0])) {
                            online = true;
                        } else {
                            online = false;
                        }
                        // When the target leaves the screen by more than the 28 px margin, the
                        // warning shows for 3000 ms. The action-timer expiry above then restores
                        // the target's name.
                        if (selectedIndex >= 0 && isOnScreen((Actor) actorSlots[selectedIndex], 28)) {
                            drawCastBar();
                        } else {
                            actionTimer = 3000;
                            GraphicsUtil.setText(statusLabel, "Target too far away.");
                            resetToAction();
                        }
                    }
                    drawTarget();
                    GraphicsUtil.drawWidget(screenGraphics, statusLabel, true);
                } else if (actionTimer > 0) {
                    GraphicsUtil.drawWidget(screenGraphics, statusLabel, true);
                }
                // A 4 px bar just above the play area. The multiplication comes first so the
                // integer division keeps precision: width 176, progress 50 of 100 gives 87 px. It
                // is hidden once progress exceeds the total.
                if (progressTotal > 0 && progress <= progressTotal) {
                    screenGraphics.setClip(0, 16, screenWidth, 4);
                    screenGraphics.setColor(0, 0, 0);
                    screenGraphics.fillRect(0, 16, screenWidth, 4);
                    screenGraphics.setColor(0x99, 0x99, 0xff);
                    screenGraphics.fillRect(1, 17, progress * (screenWidth - 1) / progressTotal, 2);
                }
                drawPanels();
                // Dialogs below draw without the leftover clip from tiles and sprites.
                GraphicsUtil.resetClip(screenGraphics);
                switch (screenState) {
                    case 9: {
                        drawDialogs();
                        GraphicsUtil.drawWidget(screenGraphics, statusLabel, true);
                        break;
                    }
                    case 29: {
                        // The list of nearby characters is refreshed at most every 4000 ms while
                        // choosing a target.
                        if (lastUpdateTime - lastActionTime > 4000) {
                            collectNearbyCharacters(false, 28, false);
                            lastActionTime = lastUpdateTime;
                        }
                        break;
                    }
                    case 80: {
                        if (lastUpdateTime - lastActionTime > 4000) {
                            collectNearbyCharacters(false, 28, false);
                            lastActionTime = lastUpdateTime;
                        }
                        break;
                    }
                    case 13: {
                        GraphicsUtil.drawWidget(screenGraphics, chatInput, true);
                        break;
                    }
                    case 14: {
                        GraphicsUtil.drawWidget(screenGraphics, chatInput, true);
                        break;
                    }
                    case 10: {
                        paintItemGrid(20, inventory, true, true);
                        break;
                    }

                    case 11: {
                        paintItemGrid(20, inventory, false, true);
                        GraphicsUtil.drawWidget(screenGraphics, dialogB, false);
                        break;
                    }
                    case 94: {
                        paintItemGrid(20, inventory, false, true);
                        GraphicsUtil.drawWidget(screenGraphics, dropPanel, false);
                        break;
                    }

                    case 12: {
                        if (lastUpdateTime - lastActionTime > 4000) {
                            collectNearbyCharacters(false, 28, false);
                            lastActionTime = lastUpdateTime;
                        }
                        break;
                    }
                    case 23: {
                        GraphicsUtil.drawWidget(screenGraphics, questBookPanel, true);
                        break;
                    }
                    case 24: {
                        GraphicsUtil.drawWidget(screenGraphics, questBookPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, sideMenu, true);
                        break;
                    }
                    case 25: {
                        GraphicsUtil.drawWidget(screenGraphics, questBookPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                        break;
                    }
                    case 28: {
                        GraphicsUtil.drawWidget(screenGraphics, questBookPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                        break;
                    }
                    case 26: {
                        GraphicsUtil.drawWidget(screenGraphics, questBookPanel, true);
                        break;
                    }
                    case 15: {
                        if (fromBattle) {
                            drawDialogs();
                        }
                        GraphicsUtil.drawWidget(screenGraphics, characterPanel, false);
                        break;
                    }
                    case 90: {
                        paintItemGrid(20, inventory, false, true);
                        GraphicsUtil.drawWidget(screenGraphics, saleMenu, false);
                        break;
                    }
                    case 82: {
                        GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                        break;
                    }
                    case 77: {
                        paintCharacterInfo();
                        break;
                    }
                    case 20: {
                        GraphicsUtil.drawWidget(screenGraphics, bottomPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, bottomBar, true);
                        drawProgressBar();
                        break;
                    }
                    case 21: {
                        GraphicsUtil.drawWidget(screenGraphics, bottomPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, bottomBar, true);
                        drawProgressBar();
                        break;
                    }
                    case 33: {
                        GraphicsUtil.drawWidget(screenGraphics, dialogPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, sideMenu, true);
                        break;
                    }
                    case 32: {
                        GraphicsUtil.drawWidget(screenGraphics, dialogPanel, true);
                        break;
                    }
                    case 81: {
                        paintItemGrid(20, buyList, true, false);
                        break;
                    }
                }
                if (statusTime > 0 && altDrawFlag) {
                    GraphicsUtil.drawWidget(screenGraphics, messageList, false);
                }
                drawHud();
                if (cooldown > 0) {
                    screenGraphics.setClip(damageX, damageY, 6, 11);
                    screenGraphics.drawImage(cursorImage, damageX - 41, damageY - 12, 20);
                }
                break;
            }
            case 25: {
                // Runs for one frame only, then waits in state 26.
                prepareRevive();
                showMessage("Reviving..");
                gameState = 26;
                break;
            }
            case 26: {
                GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
                break;
            }
        }
        // The screenState 55 message draws on top in every game state.
        if (screenState == 55) {
            GraphicsUtil.drawWidget(screenGraphics, messageLabel, true);
        }
        // The status overlay is left out while an error, a confirmation or a death-stage panel is
        // shown.
        if (gameState != 0 && gameState != 20 && !errorRefresh && !confirmDialogActive && deathStage == 0) {
            drawStatusOverlay();
        }
        // The error panel takes precedence over the confirmation; both are hidden while a death
        // stage is active.
        if (errorRefresh && deathStage == 0) {
            GraphicsUtil.drawWidget(screenGraphics, deathPanel, true);
            GraphicsUtil.drawWidget(screenGraphics, okButton, true);
        } else if (confirmDialogActive && deathStage == 0) {
            GraphicsUtil.drawWidget(screenGraphics, deathPanel, true);
            GraphicsUtil.drawWidget(screenGraphics, yesButton, true);
            GraphicsUtil.drawWidget(screenGraphics, noButton, true);
        }

        if (deathStage != 0) {
            hasExtraLines = false;
            switch (deathStage) {
                // Stage 1 offers only OK. Stages 2-5 may add the select and close buttons.
                case 1: {
                    GraphicsUtil.drawWidget(screenGraphics, deathPanel, true);
                    GraphicsUtil.drawWidget(screenGraphics, okButton, true);
                    break;
                }
                case 5: {
                    GraphicsUtil.drawWidget(screenGraphics, deathPanel, true);
                    hasExtraLines = true;
                    break;
                }
                case 2: {
                    GraphicsUtil.drawWidget(screenGraphics, mainMenu, true);
                    hasExtraLines = true;
                    break;
                }
                case 3: {
                    GraphicsUtil.drawWidget(screenGraphics, settingsMenu, true);
                    GraphicsUtil.drawSlider(screenGraphics, volumeSlider, soundVolume, 100);
                    hasExtraLines = true;
                    break;
                }
                case 4: {
                    GraphicsUtil.drawWidget(screenGraphics, creditsLabel, true);
                    hasExtraLines = true;
                    break;
                }
            }
            if (hasExtraLines) {
                if (dialogOpen) {
                    GraphicsUtil.drawWidget(screenGraphics, selectLabelButton, true);
                }
                if (canRevive) {
                    GraphicsUtil.drawWidget(screenGraphics, closeButton, true);
                }
            }
        }
        // Drawn last so it stays above every panel.
        if (busy) {
            GraphicsUtil.drawWidget(screenGraphics, bytesLabel, true);
        }
        // Swap the back buffer used for the next frame
        if (!doubleBuffered) {
            // Flips which buffer the next frame draws into. drawBuffer picks its image from this
            // same flag, so the Graphics chosen here and the image chosen there must stay paired.
            // Otherwise the screen would show the buffer about to be redrawn instead of the
            // finished one.
            imagesLoaded = !imagesLoaded;
            if (imagesLoaded) {
                screenGraphics = frontGraphics;
            } else {
                screenGraphics = backGraphics;
            }
        }
    }

}
