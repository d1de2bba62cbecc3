package unnamed;

import graphics.BitmapFont;
import graphics.Renderer;
import graphics.SpriteGroup;
import graphics.TextBox;
import graphics.ThemedTextBox;
import graphics.TileMap;
import graphics.Widget;
import data.KeyValueStoreAlt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import net.ConnectionManager;
import sound.PlayerSupport;

/**
 * Main game canvas. It holds the screen state machine, the world view and the player's bars,
 * items, target marker and connection checks. Positions are world pixels on a 24 px tile grid, and
 * screen y carries a 20 px HUD band on top.
 * It runs the game loop: screenState picks the screen and subState the layer within it. Each tick
 * advances the timers by frameDelta, reads up to 8 packets and draws a frame into one of two back
 * buffers.
 * It also keeps the client's session, equipment and map state, builds every outgoing packet
 * in the shared byte array buffer, and builds and holds the UI widgets.
 */
public final class GameCanvas extends Canvas implements PublicKeys {
    /**
     * Offset of the content area from the top of the screen.
     */
    private static final int TOP_EDGE = 20;

    public long gameTime;
    public long previousGameTime;
    public long currentSystemTime;
    public boolean frameRequested;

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

    /**
     * Screen and sub-state to return to after the error box; -1 means none.
     */
    private int errorReturnScreen = -1;
    private int errorReturnSubState = -1;

    private static int hotbarWidth;
    private static int sayMaxChars;
    private static int tellMaxChars;
    private int accountId;

    private int characterId;

    public int screenState;
    public int subState;
    public int subState2;
    private int imageX;
    private int imageY;

    private Image backBuffer;
    private Image backBuffer2;
    private Graphics backGraphics;
    private Graphics backGraphics2;
    private Graphics activeGraphics;

    private boolean showFirstBuffer;
    private Image backgroundImage;
    private Image backImage1;
    private Image effectImage;
    private Image iconSheet;
    private Image questIcons;
    private Image classIcons;

    private byte backImageId = -1;
    private byte backImage1Id = -1;
    private Image imageSwap;
    private Image[] enemyImages = new Image[128];
    private byte[][] tileFlags;

    private String worldName = null;
    private String worldHost = null;

    private int worldId;
    private int areaBackId;
    private int areaBackupId;
    private int mapWidth;
    private int mapHeight;
    private boolean travelPending = false;

    private boolean areaChanged = false;
    private Powerup localPlayer = null;

    private int viewX;
    private int tileDrawX;
    private int tileClipX;
    private int tileClipW;
    private int viewY;
    private int tileDrawY;
    private int tileClipY;
    private int tileClipH;

    private int playerScreenX;
    private int playerScreenY;
    private int moveDirection;
    private boolean moving;
    private int moveStep;
    private int animFrame;
    private byte[] packetBuffer;
    private int mapUpdateCount;
    private Hashtable actorsById;
    private Hashtable itemsById;

    private String userName = null;
    private String password = null;

    private int classId;

    private long lastSendTime;
    private boolean moveChanged;
    private long lastRefreshTime;
    private long lastMoveTime;
    private long frameDelta;
    private long lastCheckTime;
    private long lastBlinkTime;
    private int replyTimeout = -1;
    private String timeoutMessage = null;
    private int timeoutScreen = -1;
    private int timeoutSubState = -1;
    private static char[] expectedReply;
    private boolean blinkOn = false;
    private boolean inWorld = false;

    /**
     * All packets are built in this one array, so each must be sent before the next is built;
     * bytes past a packet's length byte keep whatever an earlier packet left there.
     */
    private byte[] buffer;
    int packetsThisFrame = 0;
    private String joinedGame = null;

    private Image itemImage;
    private char[] chatTargetName;
    private int chatTargetId = -1;
    private int sellerId = -1;

    private Widget mapProgressBar = null;
    private Widget gfxProgressBar = null;
    private SpriteGroup loginForm = null;
    private SpriteGroup chatPanel = null;
    private TextBox chatHistory = null;
    private ThemedTextBox chatInput = null;

    private ThemedTextBox usernameField = null;
    private ThemedTextBox passwordField = null;

    private TextBox noticeBox = null;
    private TextBox targetLabel = null;
    private TextBox areaLabel = null;
    private TextBox levelBox = null;
    private TextBox experienceBox = null;
    private TextBox goldLabel = null;

    private TextBox statusLabel = null;
    private TextBox usernameLabel = null;
    private TextBox passwordLabel = null;

    private TextBox leftSoftKey = null;
    private TextBox rightSoftKey = null;
    private TextBox popupLeftKey = null;

    private TextBox popupRightKey = null;

    private SpriteGroup talkMenu = null;
    private SpriteGroup optionsMenu = null;

    private TextBox messageBox = null;
    private SpriteGroup characterNamePanel = null;
    private ThemedTextBox characterNameField = null;
    private SpriteGroup salePanel = null;
    private SpriteGroup dropPanel = null;
    private ThemedTextBox saleUnitsField = null;
    private TextBox saleUnitsLabel = null;
    private ThemedTextBox dropUnitsField = null;
    private TextBox dropUnitsLabel = null;
    private Widget dropItemIcon = null;
    private TileMap characterList = null;

    private SpriteGroup menuPanel;

    private BitmapFont font;
    private Image chatFontImage = null;

    private int backpackCursor;
    private int actionBarSlot;
    private int inventoryCount;

    private int shopCount;
    private Bonus[] backpackSlots;
    private Bonus[] equipSlots;

    private boolean firstEnter = true;
    private boolean scrollEnabled = false;
    private int scrollX = 0;
    private long lastScrollTime = 0L;
    private boolean scrollRight = true;
    private int scrollPos = 0;

    private byte playerTileX;
    private byte playerTileY;
    private ByteArrayOutputStream soundBuffer = new ByteArrayOutputStream();
    private char inputChars[] = null;
    private char passwordChars[] = null;

    private char[] chatLine = null;
    private char[] chatPrefix = null;
    private String settingValue = null;
    private String selectedServer = null;

    private static boolean loginDisabled;
    private static boolean connected;
    private static boolean connectFailed;

    /**
     * Up to 16 nearby entities; targetIndex indexes this array.
     */
    private Powerup entityList[] = new Powerup[16];

    int[] distances = new int[16];

    private int targetIndex;

    private Powerup currentPlayer = null;
    private Bonus drawnItem = null;
    private Powerup currentCharacter = null;
    private Bonus currentItem = null;

    private Powerup pendingActor = null;
    private Bonus pendingItem = null;

    private Effect pendingEffect = null;
    private int[] chatSenderIds = new int[16];

    private static boolean acceptCharacters;

    private static boolean pendingGameLoad;
    private boolean listPopulated = false;
    private int iconOffsetX;
    private int iconOffsetY;
    private int col;
    private int prevX;
    private int mapStartCol;
    private int mapStartRow;
    private int mapCol;
    private int mapRow;
    private int resultCode;
    private int tileRow;
    private int tileCol;
    private int tileIndex;
    private int clipHeight;
    private int charIndex;
    private int tempIndex;
    private int pendingDraw;
    private int lineIndex;
    private int sortValue;
    private int textLength;
    private int drawX;
    private int drawY;
    private int hpBarWidth;
    private int barTop;
    private int clipWidth;
    private int centerX;
    private int centerY;
    private int maxMana;
    private int arrowDir;
    private int selectedIdx;
    private int visibleCount;
    private int selX;
    private int scratchA;
    private int scratchB;
    private int scratchC;
    private int scratchD;
    private int scratchE;
    private int scratchF;

    private boolean hasExtraLines;

    private boolean isBackpack;

    private boolean matchFound;

    private boolean closeRequested;

    private boolean connectionOk = false;

    private long now;

    private long lastPingTime;
    private boolean leftSoftKeyShown = false;
    private boolean rightSoftKeyShown = true;
    private boolean popupLeftKeyShown = false;
    private boolean popupRightKeyShown = true;

    private int connectFrames = 0;
    private boolean quitRequested = false;
    private long messageTimer;
    private long noticeTime;

    private long alertTimer;
    private boolean noticeOnTop = false;
    private int gameAction;
    private long actionCooldown;
    /**
     * Wait between attacks when unarmed; a weapon replaces it with 3800 - speed * 400.
     */
    private long actionDelay = 1400L;

    private boolean targetInRange = false;
    private int currentMaxHealth;
    private int currentMaxMana;
    private int currentAttack;
    private int currentDefense;
    private int currentSkill;
    private int currentMagic;
    private int currentDamage;
    private int currentHealthFill;
    private int currentManaFill;

    private int activeEffectCount;
    private Powerup[] activeEffects = new Powerup[5];

    private String timeoutLeftKey = null;
    private String timeoutRightKey = null;
    private boolean gameKeyShown = true;

    private boolean questionShown = false;
    private boolean errorShown = false;

    SpriteGroup actionMenu = null;

    SpriteGroup itemMenu = null;

    private TextBox okButton = null;
    private TextBox yesButton = null;
    private TextBox noButton = null;

    private long bytesDone;
    private long bytesTotal;
    private TextBox bytesLabel = null;
    private boolean connectionAlive = true;
    String errorText = null;
    private boolean triggerPending;

    /**
     * The zeros in these templates are placeholders that are overwritten in place; updateStatText
     * writes at fixed indices, so the digits must stay at the same positions.
     */
    private char[] unitsLabel = "units 000".toCharArray();
    private char[] priceLabel = "price 000000".toCharArray();
    private char[] reqSkillLabel = "req. skill  000".toCharArray();
    private char[] reqMagicLabel = "req. magic  000".toCharArray();
    private char[] unitsLeftLabel = "units left  000".toCharArray();
    private char[] attackRateLabel = "attackrate  000".toCharArray();
    private char[] rangeLabel = "range       000".toCharArray();
    /**
     * Fixed-width labels edited in place: writeNumber fills positions 12–16, the '000.0' field
     * after the '+'.
     */
    private char[] healthLabel = "health     +000.0".toCharArray();
    private char[] manaLabel = "mana       +000.0".toCharArray();
    private char[] damageLabel = "damage     +000.0".toCharArray();
    private char[] attackLabel = "attack     +000.0".toCharArray();
    private char[] defenseLabel = "defense    +000.0".toCharArray();
    private char[] skillLabel = "skill      +000.0".toCharArray();
    private char[] magicLabel = "magic      +000.0".toCharArray();
    private char[] healthFillLabel = "healthfill +000".toCharArray();
    private char[] manaFillLabel = "manafill   +000".toCharArray();
    private char[] levelLabel = "Level  00".toCharArray();
    /**
     * Digits at positions 18–20 are rewritten as points are spent.
     */
    private char[] attributePointsLabel = "Attribute points  000".toCharArray();

    private char[][] classNames = {"Human".toCharArray(),
            "Elf".toCharArray(),
            "Dwarf".toCharArray(),
            "Orc".toCharArray(),
            "Wizard".toCharArray()};

    private char[] classPrefix = "Class ".toCharArray();
    char[] topFiveLine = "1. PLAYERNAME  000000\n\n".toCharArray();

    TextBox topFiveBox = null;

    int[] statGains = new int[7];

    int statRow;
    private char[] digitBuffer = new char[16];
    private char[] blanks = new char[16];
    private char[][] lines = null;

    Bonus detailItem = null;
    int statListHeight;
    int statListWidth = 89;
    int tooltipHeight;

    private TextBox descriptionBox = null;

    /**
     * Shop stock, cleared before each shop request.
     */
    private Bonus[] shopSlots = new Bonus[22];
    int shopCursor = 0;

    int experienceProgress;
    int levelExperience;
    boolean reconnecting;

    private data.KeyValueStoreAlt settingsStore;

    private int currentSound = 0;
    private long currentSoundPos = -1L;
    private SpriteGroup soundPanel = null;
    private TextBox musicToggle = null;
    private TextBox volumeLabel = null;
    private Widget volumeSlider;

    /**
     * Starts at 30 and moves in steps of 10 within 0–100.
     */
    private int soundVolume = 30;

    private boolean soundAvailable = false;

    private boolean musicEnabled = true;
    private TextBox creditsLabel = null;
    private byte creditsPage = 0;
    private TextBox loadingLabel = null;

    private int minuteCounter = 0;
    private long minuteStart;

    private ByteArrayInputStream soundStreams[] = new ByteArrayInputStream[3];
    private sound.MidiPlayer soundPlayer;
    /**
     * Its length, 3, bounds the currentSound values for which the volume can change.
     */
    private int[] slotSounds = {0, 1, 2};
    private long cooldown = 0L;

    private int effectX = 0;
    private int effectY = 0;
    private byte[] enemyGfxIds = null;
    private int enemyGfxCount;
    private int enemyGfxIndex;
    private int backgroundLoadStep = 10;
    /**
     * Graphics ids still waiting to be loaded for the current and backup backgrounds; -1 means
     * nothing is pending.
     */
    private byte[] backGfxIds = new byte[2];
    private boolean deferredDraw = false;
    private boolean talkFromActionBar;
    private boolean firstLogin = true;
    private TextBox npcText = null;
    private TextBox[] answerLines = new TextBox[3];
    /**
     * One quest id per row of answerPanel; -1 means none.
     */
    private int[] questIds = new int[3];
    private SpriteGroup answerPanel = null;
    private int answerCount;
    private int answerIndex;

    SpriteGroup questBook = null;
    TileMap questList = null;
    TileMap questIcon = null;

    TextBox questText = null;
    TextBox questFooter = null;

    private int expectedSize;
    private byte[] imageBytes;
    private int imageOffset;
    private boolean startServerConnect = false;

    private int areaType = 0;

	// duration of each step of the tile effect animation
	private long[] animDurations = {2000L, 150L, 120L, 120L, 120L, 100L};
	private long animElapsed;
	/**
	 * Index into animDurations, always 0 to 5.
	 */
	private int animStep = 0;

    private Hashtable imageCache = new Hashtable();
    private Vector imageCacheOrder = new Vector();
    private int xorKey;
    private Image barImage = null;

    static {
        CalraRel.classLoaded("g");
        debugLevel = 0;
        screenWidth = 96;
        viewHeight = 96;
        barHeight = 16;
        hotbarWidth = 150;
        sayMaxChars = 24;
        tellMaxChars = 32;
        expectedReply = new char[4];
        loginDisabled = false;
        connected = false;
        connectFailed = false;
        acceptCharacters = false;
        pendingGameLoad = true;
    }

    private synchronized void loadSound(int slot, int soundNo) {

        // Only slots below slotSounds.length (3) are used, and nothing happens without a sound
        // player.
        if (sound.PlayerSupport.isPlayerAvailable() && slot < slotSounds.length) {
            if (soundPlayer == null) {
                soundPlayer = new sound.MidiPlayer();
            }

            // Reloads when the slot holds a different sound number or has no stream yet.
            if (slotSounds[slot] != soundNo || soundStreams[slot] == null) {

                InputStream defaultStream = null;
                slotSounds[slot] = soundNo;
                // The number is recorded even when no file is loaded for it, so the slot keeps no
                // stream. Only sound0 to sound2 exist as resources.
                if (soundNo > 2) {
                    return;
                }

                try {
                    try {
                        // Example: sound number 1 reads the resource "sound1.mid".
                        defaultStream = CalraRel.getResourceAsStream(getClass(), new StringBuffer().append("sound").append(soundNo).append(".mid").toString(), "g");
                        // The old stream and buffer are dropped and memory is reclaimed before the
                        // new file is read.
                        soundStreams[slot] = null;
                        soundBuffer = new ByteArrayOutputStream();
                        System.gc();
                        int singleByte;
                        while ((singleByte = defaultStream.read()) != -1) {
                            soundBuffer.write(singleByte);
                        }
                        soundStreams[slot] = new ByteArrayInputStream(soundBuffer.toByteArray());
                        soundPlayer.load(soundStreams[slot]);
                    } catch (Exception e) {
                        // a missing or unreadable sound file leaves the slot empty
                    } finally {
                        if (defaultStream != null) {
                            defaultStream.close();
                        }
                    }
                } catch (IOException e) {
                    // closing the stream failed; nothing more to do
                }
            }
        }
    }

    private synchronized boolean startSound(int soundIndex, long startPos) {
        if (sound.PlayerSupport.isPlayerAvailable() && soundIndex < slotSounds.length && soundPlayer.playLooped(-1, soundVolume)) {
            currentSound = soundIndex;
            currentSoundPos = startPos;
            return true;
        }
        // Without a sound player, or with a sound that does not start, music and the extra options
        // are switched off.
        soundAvailable = false;
        musicEnabled = false;
        return false;
    }

    private void setLeftSoftKey(String string) {
        if (string != null) {
            Renderer.setText(leftSoftKey, string, false);
            leftSoftKeyShown = true;
        } else {
            leftSoftKeyShown = false;
        }
    }

    private void setRightSoftKey(String string) {
        if (string != null) {
            Renderer.setText(rightSoftKey, string, true);
            // Only the exact text "Game" marks the bottom message as the game title.
            if (string.equals("Game")) {
                gameKeyShown = true;
            } else {
                gameKeyShown = false;
            }
            rightSoftKeyShown = true;
        } else {
            rightSoftKeyShown = false;
            gameKeyShown = false;
        }
    }

    private void setPopupLeftKey(String string) {
        if (string != null) {
            Renderer.setText(popupLeftKey, string, false);
            popupLeftKeyShown = true;
        } else {
            popupLeftKeyShown = false;
        }
    }

    private void setPopupRightKey(String string) {
        if (string != null) {
            Renderer.setText(popupRightKey, string, true);
            popupRightKeyShown = true;
        } else {
            popupRightKeyShown = false;
        }
    }

    private void drawSoftKeys() {
        if (leftSoftKeyShown) {
            Renderer.drawWidget(activeGraphics, leftSoftKey, true);
        }
        if (rightSoftKeyShown) {
            Renderer.drawWidget(activeGraphics, rightSoftKey, true);
        }
    }

    private void drawBottomBar() {
        if (itemImage == null) {
            return;
        }
        Renderer.saveClip(activeGraphics);
        activeGraphics.setClip(0, 20 + viewHeight, screenWidth, barHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The bottom bar starts right under the game
        // view.
        activeGraphics.drawImage(barImage, 0, 20 + viewHeight, 20);
        Renderer.restoreClip(activeGraphics);
    }

    /**
     * Reduces a running timer by the frame time and returns the fallback value once it drops below 0.
     * A timer of -1 runs forever and is left unchanged.
     */
    private long adjustTimer(long timer, long fallback) {
        if (timer == -1) {
            return timer;
        }
        // Only positive timers count down; 0 and other negative values are returned unchanged.
        // Example: timer 50 with frameDelta 80 gives -30, so the fallback is returned.
        if (timer > 0) {
            timer -= frameDelta;
            if (timer < 0) {
                timer = fallback;
            }
        }
        return timer;
    }

    /**
     * Advances the timers of an entity and draws its skill and effect markers.
     *
     * @param entity entity to be updated
     * @return -1 if the entity should not be drawn, otherwise 1
     */
    private int updateEntity(Powerup entity) {
        entity.effectTime = adjustTimer(entity.effectTime, 0);
        entity.travelTime = adjustTimer(entity.travelTime, 0);
        entity.skillTime = adjustTimer(entity.skillTime, 0);
        // Skill activity indicator blinks while the skill is active
        if (entity.skillTime > 0 || entity.skillTime == -1) {
            entity.skillBlinkTime = adjustTimer(entity.skillBlinkTime, 0);
            // adjustTimer returns 0 on expiry, and a blink time that starts at 0 stays 0, so the
            // indicator toggles at once and then every 100 units of frameDelta.
            if (entity.skillBlinkTime == 0) {
                entity.skillBlinkTime = 100;
                entity.skillBlinkOn = !entity.skillBlinkOn;
            }
            if (entity.skillBlinkOn) {
                switch (entity.skillType) {
                    case 5:
                        // size is in 5-pixel units; this centres a 9-pixel-wide marker 12 pixels
                        // above the entity. Example: size 2 is 10 px wide, so the marker starts 1
                        // px right of entity.x.
                        centerX = entity.size * 5 / 2;
                        drawX = entity.posX + centerX - viewX - 4;
                        // The game view starts 20 pixels below the top of the screen, so every
                        // world y is shifted by 20.
                        drawY = entity.posY - viewY - 12 + 20;
                        activeGraphics.setClip(drawX, drawY, 9, 7);
                        activeGraphics.drawImage(effectImage, drawX - 32, drawY - 16, 20);
                        break;
                    default:
                        break;
                }
            }
        }
        // An expired type 3 effect hides the entity and ends its travel time.
        if (entity.effectTime <= 0 && entity.effectTime != -1) {
            if (entity.effectType == 3) {
                entity.travelTime = 0;
                return -1;
            }
        } else {
            entity.effectBlinkTime = adjustTimer(entity.effectBlinkTime, 0);
            if (entity.effectBlinkTime == 0) {
                entity.effectBlinkTime = 100;
                entity.effectBlinkOn = !entity.effectBlinkOn;
            }
            if (entity.effectBlinkOn) {
                switch (entity.effectType) {
                    case 0:
                        // red frame around the entity
                        drawX = entity.posX - viewX - 1;
                        drawY = entity.posY - viewY - 1 + 20;
                        centerX = entity.size * 5 + 1;
                        activeGraphics.setClip(drawX, drawY, centerX + 1, centerX + 1);
                        activeGraphics.setColor(255, 0, 0);
                        activeGraphics.drawRect(drawX, drawY, centerX, centerX);
                        break;
                    case 1:
                        drawHealthBar(entity, gameTime);
                        break;
                    case 2:
                        if (entity.skillTime > 0 && entity.skillType == 5) {
                            // the skill indicator is already drawn at this place
                            break;
                        }
                        centerX = entity.size * 5 / 2;
                        drawX = entity.posX + centerX - viewX - 4;
                        drawY = entity.posY - viewY - 12 + 20;
                        activeGraphics.setClip(drawX, drawY, 9, 7);
                        activeGraphics.drawImage(effectImage, drawX - 32, drawY, 20);
                        break;
                    case 3:
                        centerX = entity.size * 5 / 2;
                        drawX = entity.posX + centerX - viewX - 6;
                        drawY = entity.posY + centerX - viewY - 6 + 20;
                        activeGraphics.setClip(drawX, drawY, 12, 12);
                        activeGraphics.drawImage(effectImage, drawX - 40, drawY, 20);
                        // A type 3 effect draws its marker instead of the entity itself.
                        entity.travelTime = 0;
                        return -1;
                    default:
                        break;
                }
            } else if (entity.effectType == 1) {
                return -1;
            }
        }
        return 1;
    }

    private void drawShot(Powerup entity) {
        activeGraphics.setColor(255, 32, 0);
        drawX = entity.posX - viewX + entity.size * 5 / 2;
        drawY = entity.posY - viewY + 20 + entity.size * 5 / 2;
        hpBarWidth = localPlayer.posX - viewX + localPlayer.size * 5 / 2;
        barTop = localPlayer.posY - viewY + 20 + localPlayer.size * 5 / 2;
        activeGraphics.setClip(0, 0, screenWidth, viewHeight + 20);
        arrowDir = drawX - hpBarWidth;
        selectedIdx = drawY - barTop;
        // This equals travelTime. The dot sits travelTime/450 of the way from the entity back
        // towards the local player. Example: a horizontal gap of 90 px and travelTime 225 puts it
        // 45 px from each. localPlayer must not be null here.
        long shotTime = entity.travelTime * 450L / 450L;

        // position on the line between the entity and the local player
        visibleCount = (int) (shotTime * arrowDir / 450L);
        selX = (int) (shotTime * selectedIdx / 450L);

        visibleCount = (drawX - visibleCount);
        selX = (drawY - selX);
        activeGraphics.fillRect(visibleCount - 1, selX - 1, 3, 3);
        activeGraphics.setColor(255, 255, 255);
        activeGraphics.fillRect(visibleCount, selX, 1, 1);
    }

    /**
     * Replaces a space with a line break so that no line is longer than 16 characters
     */
    private void wrapText(Effect sprite) {
        if (sprite == null || sprite.text == null) {
            return;
        }
        col = 0;
        mapStartCol = -1;
        mapStartRow = 0;

        while (mapStartRow < sprite.text.length) {
            col++;
            if (sprite.text[mapStartRow] == ' ') {
                mapStartCol = col;
            }
            if (col == 16 || sprite.text[mapStartRow] == '\n') {
                // A break is inserted only when the 16th character falls inside a word and an
                // earlier space exists. If the limit lands on a space, a newline, the end of the
                // text or just before a space, the count simply restarts.
                if (sprite.text[mapStartRow] == ' ' || sprite.text[mapStartRow] == '\n' || sprite.text.length <= mapStartRow + 1 || sprite.text[mapStartRow + 1] == ' ' || sprite.text[mapStartRow + 1] == '\n' || mapStartCol <= 0) {
                    col = 0;
                } else {
                    // col becomes the number of characters after the last space, so mapStartRow -
                    // col is that space's index. Example: a space at index 5 gives mapStartCol 6;
                    // at index 15 col is 16, drops to 10, and text[5] becomes '\n'.
                    col -= mapStartCol;
                    sprite.text[mapStartRow - col] = '\n';
                }
                mapStartCol = -1;
            }
            mapStartRow++;
        }
    }

    /**
     * Draws the speech bubble text above a sprite, optionally headed by its name
     *
     * @param sprite   speaking sprite
     * @param showName whether the name is drawn above the text
     */
    private void drawSpeechBubble(Effect sprite, boolean showName) {
        if (sprite == null) {
            return;
        }
        // The text is cleared once its time is up or the text is missing. The countdown runs only
        // while the bubble is being drawn.
        if (sprite.textTime <= 0 || sprite.text == null) {
            sprite.text = null;
            return;
        }

        sprite.textTime = sprite.textTime - frameDelta;
        textLength = sprite.text.length;
        // The bubble width follows at most 16 characters, the line length that wrapText keeps to.
        if (textLength > 16) {
            textLength = 16;
        }
        drawX = sprite.posX - viewX + 10;
        drawY = sprite.posY - viewY + 10 + 20;

        // top of the text, two lines above the sprite
        clipWidth = sprite.posY - 2 * font.charHeight;

        // Nothing is drawn when the sprite is off screen or the text would start less than 8 world
        // pixels from the top.
        if (drawX < 0 || drawY < 20 || drawX > screenWidth || drawY > screenHeight || clipWidth < 8) {
            return;
        }
        hpBarWidth = textLength * font.charWidth / 2;
        // center the text above the sprite and keep it inside the screen
        barTop = sprite.posX + sprite.size * 5 / 2 - hpBarWidth;
        centerY = drawX + hpBarWidth;
        // Shifts the text left by the amount it would pass screenWidth, or right when it would
        // pass the left edge.
        if (centerY > screenWidth) {
            barTop -= (centerY - screenWidth);
        } else if (centerY < 2 * hpBarWidth) {
            barTop += (2 * hpBarWidth - centerY);
        }

        centerX = clipWidth - viewY + 20;
        centerY = barTop - viewX;

        if (showName) {
            font.drawString(activeGraphics, new StringBuffer().append(sprite.name).append(":").toString(), centerY, centerX - font.charHeight - 3);
        }
        selectedIdx = 0;
        for (textLength = 0; textLength < sprite.text.length; textLength++) {
            selectedIdx++;
            // A new line starts after 16 characters, or after the character that follows a '\n'.
            if (textLength > 0 && (selectedIdx == 17 || sprite.text[textLength - 1] == '\n')) {
                centerX += font.charHeight;
                centerY = barTop - viewX;
                selectedIdx = 0;
            }
            // only characters inside the game view are drawn
            if (centerX > 20 - font.charHeight && centerX < 20 + viewHeight + font.charHeight && centerY > -font.charWidth && centerY < screenWidth + font.charWidth) {
                font.drawChar(activeGraphics, sprite.text[textLength], centerY, centerX);
            }
            centerY += font.charWidth;
        }
    }

    /**
     * Draws a player or NPC clipped to the game view
     *
     * @param entity player / NPC to be drawn
     */
    private void drawEntity(Powerup entity) {
        // skip entities whose image is not loaded yet
        if (entity.iconId > -1 && enemyImages[entity.iconId] == null) {
            return;
        }

        // The entity whose id equals characterId is never drawn here. updateEntity runs before
        // the visibility test, so timers of off-screen entities keep advancing.
        if (entity == null || entity.id == characterId || updateEntity(entity) == -1) {
            return;
        }
        tileClipX = entity.posX - viewX;
        tileClipY = entity.posY - viewY + 20;

        // Draw the entity only when it is not completely outside the window
        if (tileClipX + 5 * entity.size < 0 || tileClipY + 5 * entity.size < 20 || tileClipX >= screenWidth || tileClipY >= viewHeight + 20) {
            return;
        }

        // The clip is cut to the right edge of the screen and the bottom of the game view at 20 +
        // viewHeight.
        tileClipW = 5 * entity.size;
        if (screenWidth - tileClipX < 5 * entity.size) {
            tileClipW = screenWidth - tileClipX;
        }
        tileClipH = 5 * entity.size;
        if (viewHeight + 20 - tileClipY < 5 * entity.size) {
            tileClipH = viewHeight + 20 - tileClipY;
        }

        tileDrawX = tileClipX;
        if (tileDrawX < 0) {
            tileClipW += tileClipX;
            tileDrawX = 0;
        }
        tileDrawY = tileClipY;
        if (tileDrawY < 0) {
            tileClipH += tileClipY;
            tileDrawY = 0;
        }
        activeGraphics.setClip(tileDrawX, tileDrawY, tileClipW, tileClipH);
        // Draw the current animation frame
        if (entity.iconId > -1) {
            // Each direction takes two frames of 5 * size pixels in the sheet, and imageColumn/imageRow
            // are in 5-pixel units. Example: size 2, direction 1, frame 1 shifts the sheet 30
            // px left.
            activeGraphics.drawImage(
                    enemyImages[entity.iconId], tileClipX - entity.imageColumn * 5 - 2 * (5 * entity.size) * entity.direction - 5 * entity.size * entity.frame,
                    tileClipY - entity.imageRow * 5, 20);
            return;
        }
        activeGraphics.drawImage(classIcons, tileClipX - entity.imageColumn * 5 - 2 * (5 * entity.size) * entity.direction - 5 * entity.size * entity.frame, tileClipY - entity.imageRow * 5, 20);
    }

    /**
     * Draws the active effects and removes them again when their lifespan is over
     */
    private void updateEffects() {
        // visibleCount and selX are shared fields used as loop counters, so the methods called
        // here must leave them unchanged. drawEntity also counts effectTime down through
        // updateEntity.
        for (visibleCount = 0; visibleCount < activeEffectCount; visibleCount++) {
            currentPlayer = activeEffects[visibleCount];
            drawEntity(currentPlayer);
            if (currentPlayer.effectTime <= 0 && currentPlayer.effectTime != -1) {
                if (currentPlayer.effectType == 1) {
                    // turn into an effect of type 3 that stays for 10 seconds
                    currentPlayer.effectTime = 10000;
                    currentPlayer.effectType = 3;
                    currentPlayer.effectBlinkTime = -1;
                    currentPlayer.effectBlinkOn = true;
                } else {
                    // Later effects shift one place left; visibleCount is decremented so the
                    // element moved into this index is handled in the same pass.
                    for (selX = visibleCount; selX < activeEffectCount - 1; selX++) {
                        activeEffects[selX] = activeEffects[selX + 1];
                    }
                    activeEffects[activeEffectCount - 1] = null;
                    activeEffectCount--;
                    visibleCount--;
                }
            }
        }
        // Drops the reference to the last effect so the shared field does not keep it.
        currentPlayer = null;
    }

    private void createBarImage() {
        if (barImage != null) {
            return;
        }
        // Built once and reused; the null check above keeps it from being rebuilt.
        barImage = Image.createImage(screenWidth, barHeight);
        Graphics bgGraphics = barImage.getGraphics();

        // tile the bar with 16x16 pieces of the effect image
        for (barTop = 0; barTop < barHeight; barTop += 16) {
            if (barHeight - barTop >= 16) {
                drawX = 16;
            } else {
                drawX = barHeight - barTop;
            }
            for (clipWidth = 0; clipWidth < screenWidth; clipWidth += 16) {
                if (screenWidth - clipWidth >= 16) {
                    drawY = 16;
                } else {
                    drawY = screenWidth - clipWidth;
                }
                // drawY is the piece width and drawX its height here.
                bgGraphics.setClip(clipWidth, barTop, drawY, drawX);
                // The -16 offset copies the second 16-pixel column of the effect image.
                bgGraphics.drawImage(effectImage, clipWidth - 16, barTop, 20);
            }
        }
    }

    private void drawTopBar() {
        if (itemImage == null) {
            return;
        }
        Renderer.saveClip(activeGraphics);
        activeGraphics.setClip(0, 0, screenWidth, barHeight);
        activeGraphics.drawImage(barImage, 0, 0, 20);
        Renderer.restoreClip(activeGraphics);
    }

    private void drawHotbar() {
        if (iconSheet == null || effectImage == null) {
            return;
        }
        // The bar is 26 pixels high and sits at the bottom of the game view. Each of the six slots
        // is 25 pixels wide.
        selectedIdx = 20 + viewHeight - 26;
        visibleCount = 0;
        // scroll the bar so that the selected slot is visible
        if ((actionBarSlot + 1) * 25 > screenWidth) {
            // Scrolls by whole slots until the selected one fits. Example: screenWidth 96 and slot
            // 4 give a right edge of 125 and a shift of 50, so slot 4 is drawn at 50..75.
            selX = (((actionBarSlot + 1) * 25 - screenWidth) / 25 + 1) * 25;
            visibleCount -= selX;
        }
        for (arrowDir = 0; arrowDir < 6; arrowDir++) {
            maxMana = 25 * arrowDir + visibleCount;
            activeGraphics.setClip(maxMana, selectedIdx, 25, 26);
            // The selected slot takes its frame 25 px further into the effect image, and its icon
            // is inset 4 px instead of 3.
            if (arrowDir == actionBarSlot) {
                activeGraphics.drawImage(effectImage, maxMana - 25, selectedIdx - 32, 20);
                maxMana += 4;
                centerY = selectedIdx + 4;
            } else {
                activeGraphics.drawImage(effectImage, maxMana, selectedIdx - 32, 20);
                maxMana += 3;
                centerY = selectedIdx + 3;
            }
            activeGraphics.setClip(maxMana, centerY, 19, 19);
            // Icons are 19x19 in the sheet, one per slot index.
            activeGraphics.drawImage(iconSheet, maxMana - arrowDir * 19, centerY, 20);
        }
        // blinking scroll arrows
        selX = selectedIdx + 10;
        if (visibleCount != 0 && blinkOn) {
            activeGraphics.setClip(0, selX, 5, 7);
            activeGraphics.drawImage(effectImage, -51, selX, 20);
        }
        // hotbarWidth starts at 150, the width of all six slots, so the right arrow shows while slots
        // remain off screen.
        if (hotbarWidth + visibleCount > screenWidth && blinkOn) {
            activeGraphics.setClip(screenWidth - 5, selX, 5, 7);
            activeGraphics.drawImage(effectImage, screenWidth - 60, selX, 20);
        }
    }

    private void updateStatText() {
        if (localPlayer == null) {
            return;
        }
        writeNumber(levelLabel, localPlayer.level, 7, 8, false);
        writeNumber(attributePointsLabel, localPlayer.attributePoints, 18, 20, false);
        // Positions 12 to 16 cover the "000.0" part of the template, decimal point included.
        writeNumber(healthLabel, currentMaxHealth, 12, 16, true);
        // Index 11 holds the '+' of the template; it is set back to a blank after every write, so
        // no sign is shown.
        healthLabel[11] = ' ';
        writeNumber(manaLabel, currentMaxMana, 12, 16, true);
        manaLabel[11] = ' ';
        writeNumber(damageLabel, currentDamage, 12, 16, true);
        damageLabel[11] = ' ';
        writeNumber(attackLabel, currentAttack, 12, 16, true);
        attackLabel[11] = ' ';
        writeNumber(defenseLabel, currentDefense, 12, 16, true);
        defenseLabel[11] = ' ';
        writeNumber(skillLabel, currentSkill, 12, 16, true);
        skillLabel[11] = ' ';
        writeNumber(magicLabel, currentMagic, 12, 16, true);
        magicLabel[11] = ' ';
    }


    private synchronized void drawStatsPanel() {
        // Nothing is drawn until a local player exists.
        if (localPlayer == null) {
            return;
        }
        barTop = 20;
        activeGraphics.setClip(0, barTop, 128, 124);
        activeGraphics.setColor(0, 0, 80);
        activeGraphics.fillRect(0, barTop, 128, 124);
        activeGraphics.setColor(255, 204, 0);
        activeGraphics.drawRect(0, barTop, 127, 123);
        barTop += 5;
        font.drawString(activeGraphics, localPlayer.name, 3, barTop);
        barTop += 12;
        activeGraphics.setClip(7, barTop, 20, 20);
        // The clip exposes a 20x20 window, and the sheet is shifted so the class icon falls inside
        // it.
        activeGraphics.drawImage(classIcons, 7 - localPlayer.imageColumn * 5 - 80, barTop - localPlayer.imageRow * 5, 20);
        font.drawCharArray(activeGraphics, classPrefix, 33, barTop);
        font.drawCharArray(activeGraphics, classNames[localPlayer.iconId], 66, barTop);
        barTop += 10;
        font.drawCharArray(activeGraphics, levelLabel, 33, barTop);
        barTop += 18;
        font.drawCharArray(activeGraphics, attributePointsLabel, 3, barTop);
        barTop += 15;
        activeGraphics.setColor(80, 80, 80);
        activeGraphics.setClip(3, barTop - 5, 122, 1);
        activeGraphics.drawLine(2, barTop - 5, 126, barTop - 5);
        // This is the highlight row for the stat at index statRow, at 9 pixels per row; statRow
        // must be 0 to 6 to index statGains.
        clipWidth = barTop + 9 * statRow - 2;
        activeGraphics.setColor(0, 80, 160);
        activeGraphics.setClip(3, clipWidth, 122, 9);
        activeGraphics.fillRect(3, clipWidth, 122, 9);
        if (localPlayer.attributePoints > 0) {
            activeGraphics.setClip(92, clipWidth, 9, 9);
            activeGraphics.setColor(0, 160, 0);
            activeGraphics.fillRect(92, clipWidth, 9, 9);
            activeGraphics.setColor(208, 208, 208);
            activeGraphics.drawRect(92, clipWidth, 8, 8);
            font.drawChar(activeGraphics, '+', 95, clipWidth + 2);
            // The pending gain is shown in tenths with one digit on each side of the point; 48 is
            // '0', so 15 draws "1.5". Only values 0 to 99 come out as plain digits.
            font.drawChar(activeGraphics, (char) (statGains[statRow] / 10 + 48), 105, clipWidth + 2);
            font.drawChar(activeGraphics, '.', 110, clipWidth + 2);
            font.drawChar(activeGraphics, (char) (statGains[statRow] % 10 + 48), 115, clipWidth + 2);
        }
        font.drawCharArray(activeGraphics, healthLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, manaLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, damageLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, attackLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, defenseLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, skillLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, magicLabel, 3, barTop);
    }

    private void showItemDetails(Bonus item, boolean compact) {
        if (item == null) {
            return;
        }
        statListHeight = 0;
        hasExtraLines = false;
        lineIndex = 0;
        // Clears every row so rows from the previous item cannot survive into this one.
        while (lineIndex < lines.length) {
            lines[lineIndex] = null;
            lineIndex++;
        }
        Renderer.setText(descriptionBox, item.description);
        // The tooltip panel is 30 pixels high when the description needs more than one line, else
        // 24.
        if (descriptionBox.textLines > 1) {
            tooltipHeight = 30;
        } else {
            tooltipHeight = 24;
        }
        // Rows 0 to 6 have fixed slots: units, price, units left, req. skill, req. magic, attack
        // rate and range. Stat rows follow from 7 upward. statListHeight accumulates the list height
        // at 8 pixels per row.
        if (item.requiredSkill > 0) {
            writeNumber(reqSkillLabel, item.requiredSkill, 12, 14, false);
            lines[3] = reqSkillLabel;
            statListHeight += 8;
            hasExtraLines = true;
        }
        if (item.requiredMagic > 0) {
            writeNumber(reqMagicLabel, item.requiredMagic, 12, 14, false);
            lines[4] = reqMagicLabel;
            statListHeight += 8;
            hasExtraLines = true;
        }
        if (item.speed > 0) {
            writeNumber(attackRateLabel, item.speed, 12, 14, false);
            lines[5] = attackRateLabel;
            statListHeight += 8;
            hasExtraLines = true;
        }
        // Range is shown only for categories 2 and 3.
        if (item.range > 0 && item.type > 1 && item.type < 4) {
            writeNumber(rangeLabel, item.range, 12, 14, false);
            lines[6] = rangeLabel;
            statListHeight += 8;
            hasExtraLines = true;
        }
        lineIndex = 7;
        // Items with uses == -2 list their stat bonuses and fills; items with uses > 0 or -1 list
        // their restore amounts instead.
        if (item.count == -2) {
            if (item.maxHealth != 0) {
                formatSignedStat(item.maxHealth, healthLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
            if (item.maxMana != 0) {
                formatSignedStat(item.maxMana, manaLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
            if (item.damage != 0) {
                formatSignedStat(item.damage, damageLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
            if (item.attack != 0) {
                formatSignedStat(item.attack, attackLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
            if (item.defense != 0) {
                formatSignedStat(item.defense, defenseLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
            if (item.skill != 0) {
                formatSignedStat(item.skill, skillLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
            if (item.magic != 0) {
                formatSignedStat(item.magic, magicLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
            if (item.healthFill != 0) {
                // Index 11 is the sign column of the label, and digits occupy indices 12 to 14.
                if (item.healthFill > 0) {
                    healthFillLabel[11] = '+';
                } else {
                    healthFillLabel[11] = '-';
                }
                writeNumber(healthFillLabel, item.healthFill, 12, 14, false);
                lines[lineIndex++] = healthFillLabel;
                statListHeight += 8;
            }
            if (item.manaFill != 0) {
                if (item.manaFill > 0) {
                    manaFillLabel[11] = '+';
                } else {
                    manaFillLabel[11] = '-';
                }
                writeNumber(manaFillLabel, item.manaFill, 12, 14, false);
                lines[lineIndex++] = manaFillLabel;
                statListHeight += 8;
            }
        } else if (item.count > 0 || item.count == -1) {
            if (compact && item.count > 0) {
                writeNumber(unitsLeftLabel, item.count, 12, 14, false);
                lines[2] = unitsLeftLabel;
                statListHeight += 8;
                hasExtraLines = true;
            }
            if (item.health != 0) {
                formatSignedStat(item.health, healthLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
            if (item.mana != 0) {
                formatSignedStat(item.mana, manaLabel, lineIndex);
                lineIndex++;
                statListHeight += 8;
            }
        }
        if (!compact) {
            writeNumber(unitsLabel, item.saleAmount, 6, 8, false);
            lines[0] = unitsLabel;
            writeNumber(priceLabel, item.price, 6, 11, false);
            lines[1] = priceLabel;
            // The units and price header row takes 10 pixels.
            statListHeight += 10;
        }
        // Adds 4 pixels of padding, plus 5 for the gap between fixed rows and bonus rows when both
        // are present. For example, a non-compact item with a skill requirement and two bonuses
        // gives 10 + 8 + 16 + 4 + 5 = 43, which is then raised to 48.
        if (statListHeight > 0) {
            statListHeight += 4;
            if (lineIndex > 7 && hasExtraLines) {
                statListHeight += 5;
            }
        }
        // Any non-empty list is at least 48 pixels tall; zero means no list is drawn.
        if (statListHeight > 0 && statListHeight < 48) {
            statListHeight = 48;
        }
        // Recorded so drawItemGrid can skip rebuilding until the selection changes.
        this.detailItem = item;
    }

    private void formatSignedStat(int value, char[] chars, int row) {
        if (value >= 0) {
            chars[11] = '+';
        } else {
            chars[11] = '-';
            // The value is made positive so only its magnitude goes into digit columns 12 to 16;
            // the sign already sits at index 11.
            value *= -1;
        }
        writeNumber(chars, value, 12, 16, true);
        lines[row] = chars;
    }

    private void drawItemGrid(int offsetY, Bonus[] items, boolean showTooltip, boolean refreshEquipment) {
        if (itemImage == null) {
            return;
        }
        // This is an identity test. Only the backpackSlots array itself uses the backpack cursor
        // and count; any other array uses shopCursor and shopCount.
        if (items == backpackSlots) {
            isBackpack = true;
        } else {
            isBackpack = false;
        }
        if (isBackpack) {
            selectedIdx = backpackCursor;
            visibleCount = inventoryCount;
        } else {
            selectedIdx = shopCursor;
            visibleCount = shopCount;
        }
        Renderer.saveClip(activeGraphics);
        col = 176;
        mapStartRow = 100 - col;
        mapStartCol = 0;
        if (scrollEnabled) {
            // selX is the right edge of the selected column, at 16 pixels per slot, and scrollX
            // moves just enough to keep that slot on screen. At a width of 128, selecting column 9
            // gives selX 160 and scrollX 32. At the width of 176 set in the constructor, all 11
            // columns fit and scrollX stays 0.
            selX = (selectedIdx % 11 + 1) * 16;
            if (selX > screenWidth + scrollX) {
                scrollX = selX - screenWidth;
            } else if (selX - 16 - scrollX < 0) {
                scrollX = selX - 16;
            }
        }
        iconOffsetX = 0;
        // The grid is 2 rows of 11 slots, so items needs at least 22 entries; a slot's index is
        // row * 11 + column.
        while (iconOffsetX < 2) {
            iconOffsetY = 0;
            while (iconOffsetY < 11) {
                mapStartCol = iconOffsetX * 11 + iconOffsetY;
                activeGraphics.setClip(iconOffsetY * 16 - scrollX, iconOffsetX * 16 + offsetY, 16, 16);
                // Must be assigned before drawSlotBackground runs, since that method reads this
                // field.
                drawnItem = items[mapStartCol];
                drawSlotBackground(drawnItem, iconOffsetX, iconOffsetY, offsetY, mapStartCol == selectedIdx, isBackpack);
                // Slots at or beyond visibleCount show only their background, even if an item is
                // stored there.
                if (drawnItem != null && mapStartCol < visibleCount) {
                    activeGraphics.setClip(iconOffsetY * 16 + 1 - scrollX, iconOffsetX * 16 + 1 + offsetY, 15, 15);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. The sheet is shifted so the
                    // wanted icon lands in the clipped 15x15 window.
                    activeGraphics.drawImage(itemImage, iconOffsetY * 16 + 1 - drawnItem.imageColumn * 5 - scrollX, iconOffsetX * 16 + 1 + offsetY - drawnItem.imageRow * 5, 20);
                    // On the selected slot the on-sale marker is hidden while blinkOn is set, so it
                    // flashes.
                    if (isBackpack && drawnItem.forSale > 0 && (mapStartCol != selectedIdx || !blinkOn)) {
                        activeGraphics.setClip(iconOffsetY * 16 - scrollX, iconOffsetX * 16 + offsetY, 8, 8);
                        activeGraphics.drawImage(effectImage, iconOffsetY * 16 - 32 - scrollX, iconOffsetX * 16 + offsetY - 8, 20);
                    }
                    if (mapStartCol == selectedIdx) {
                        // Details are rebuilt only when the selected item changes; showItemDetails
                        // rewrites the shared label arrays and lines.
                        if (detailItem != drawnItem) {
                            showItemDetails(drawnItem, isBackpack);
                        }
                        if (showTooltip) {
                            drawItemTooltip(drawnItem, 0, offsetY + 32, isBackpack);
                        }
                    }
                }
                if (mapStartCol == selectedIdx) {
                    activeGraphics.setClip(iconOffsetY * 16 - scrollX, iconOffsetX * 16 + offsetY, 16, 16);
                    if (blinkOn) {
                        activeGraphics.setColor(255, 204, 0);
                    } else {
                        activeGraphics.setColor(255, 255, 255);
                    }
                    activeGraphics.drawRect(iconOffsetY * 16 - scrollX, iconOffsetX * 16 + offsetY, 15, 15);
                }
                iconOffsetY++;
            }
            drawnItem = null;
            Renderer.restoreClip(activeGraphics);
            iconOffsetX++;
        }
        // Scroll arrows appear on blink frames only: the left one when scrolled right, the right
        // one when the 176-pixel row still extends past the screen.
        if (scrollEnabled && blinkOn) {
            if (scrollX > 0) {
                activeGraphics.setClip(1, offsetY + 16 - 3, 5, 7);
                activeGraphics.drawImage(effectImage, -50, offsetY + 16 - 3, 20);
            }
            if (176 - scrollX > screenWidth) {
                activeGraphics.setClip(screenWidth - 6, offsetY + 16 - 3, 5, 7);
                activeGraphics.drawImage(effectImage, screenWidth - 61, offsetY + 16 - 3, 20);
            }
        }
        if (refreshEquipment) {
            drawEquipmentSlots(showTooltip);
        }
    }

    public final void drawEquipmentSlots(boolean refresh) {
        iconOffsetX = 0;
        while (iconOffsetX < 3) {
            iconOffsetY = 0;
            while (iconOffsetY < 2) {
                // Three rows of two slots hug the right edge, with the bottom row ending at
                // viewHeight + 20. With screenWidth 176 the columns start at x 144 and 160.
                clipWidth = screenWidth - (2 - iconOffsetY) * 16;
                centerX = viewHeight + 20 - (3 - iconOffsetX) * 16;
                drawnItem = null;
                // Grid cells map to equipSlots as follows: row 0 to 3 and 5, row 1 to 0 and 2, row
                // 2 to 6 and 4.
                switch (iconOffsetX * 2 + iconOffsetY) {
                    case 0:
                        if (equipSlots[3] != null) {
                            drawnItem = equipSlots[3];
                        }
                        break;
                    case 1:
                        if (equipSlots[5] != null) {
                            drawnItem = equipSlots[5];
                        }
                        break;
                    case 2:
                        if (equipSlots[0] != null) {
                            drawnItem = equipSlots[0];
                        }
                        break;
                    case 3:
                        if (equipSlots[2] != null) {
                            drawnItem = equipSlots[2];
                        }
                        break;
                    case 4:
                        if (equipSlots[6] != null) {
                            drawnItem = equipSlots[6];
                        }
                        break;
                    case 5:
                        if (equipSlots[4] != null) {
                            drawnItem = equipSlots[4];
                        }
                        break;
                    default:
                        break;
                }
                activeGraphics.setClip(clipWidth, centerX, 16, 16);
                // This is an object identity test: the slot lights up when it holds the very item
                // selected in the backpack. For that, backpackCursor must stay within 0 to 21.
                if (drawnItem != null && drawnItem == backpackSlots[backpackCursor]) {
                    activeGraphics.setColor(0, 240, 100);
                    activeGraphics.fillRect(clipWidth, centerX, 16, 16);
                    activeGraphics.setColor(160, 160, 160);
                    activeGraphics.drawRect(clipWidth, centerX, 15, 15);
                } else {
                    activeGraphics.setColor(80, 0, 0);
                    activeGraphics.fillRect(clipWidth, centerX, 16, 16);
                    activeGraphics.setColor(128, 128, 128);
                    activeGraphics.drawRect(clipWidth, centerX, 15, 15);
                }
                if (drawnItem != null) {
                    activeGraphics.setClip(clipWidth + 1, centerX + 1, 15, 15);
                    activeGraphics.drawImage(itemImage, clipWidth + 1 - drawnItem.imageColumn * 5, centerX + 1 - drawnItem.imageRow * 5, 20);
                }
                iconOffsetY++;
            }
            iconOffsetX++;
        }
    }

    private void drawSlotBackground(Bonus item, int row, int col, int offsetY, boolean selected, boolean showIcon) {
        if (item != null) {
            // The order of precedence is equipped items first, then items with uses other than -2
            // and 0, then everything else.
            if (item.equipped != 0) {
                if (!selected) {
                    activeGraphics.setColor(0, 160, 80);
                } else {
                    activeGraphics.setColor(0, 240, 100);
                }
                activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
                return;
            }
            // This test reads the field drawnItem, not the item argument, so the caller must set
            // drawnItem to this same item beforehand; drawItemGrid does so just before each call.
            if (item.count != -2 && drawnItem.count != 0) {
                if (!selected) {
                    activeGraphics.setColor(0, 80, 160);
                } else {
                    activeGraphics.setColor(0, 160, 255);
                }
                activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
                return;
            }
            if (!selected) {
                if (showIcon) {
                    activeGraphics.drawImage(effectImage, col * 16 - scrollX, row * 16 + offsetY, 20);
                    return;
                }
                activeGraphics.setColor(0, 0, 0);
                activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
                activeGraphics.setColor(128, 128, 128);
                activeGraphics.drawRect(col * 16 - scrollX, row * 16 + offsetY, 15, 15);
                return;
            }
            activeGraphics.setColor(160, 0, 0);
            activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
            return;
        }
        if (!selected) {
            if (showIcon) {
                activeGraphics.drawImage(effectImage, col * 16 - scrollX, row * 16 + offsetY, 20);
                return;
            }
            activeGraphics.setColor(0, 0, 0);
            activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
            activeGraphics.setColor(128, 128, 128);
            activeGraphics.drawRect(col * 16 - scrollX, row * 16 + offsetY, 15, 15);
            return;
        }
        activeGraphics.setColor(120, 0, 0);
        activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
    }

    private void drawItemTooltip(Bonus item, int x, int y, boolean compact) {
        activeGraphics.setClip(0, 52, screenWidth, tooltipHeight);
        activeGraphics.setColor(0, 0, 80);
        activeGraphics.fillRect(0, 52, screenWidth, tooltipHeight);
        activeGraphics.setColor(255, 204, 0);
        activeGraphics.drawRect(0, 52, screenWidth - 1, tooltipHeight - 1);
        font.drawString(activeGraphics, item.name, 4, 56);
        Renderer.drawText(activeGraphics, descriptionBox);
        activeGraphics.setClip(2, (descriptionBox.y + descriptionBox.height) - 3, screenWidth - 4, 1);
        activeGraphics.setColor(80, 80, 80);
        activeGraphics.drawLine(2, (descriptionBox.y + descriptionBox.height) - 3, screenWidth - 2, (descriptionBox.y + descriptionBox.height) - 3);
        int rowY = y + tooltipHeight;
        if (statListHeight > 0) {
            // centerX is reused as the scroll offset; between steps it stays at scrollPos.
            centerX = scrollPos;
            // the stat list scrolls by one line every 1.5 seconds when it does not fit
            if (this.gameTime > this.lastScrollTime + 1500L) {
                // A negative result is how many pixels the stat list overflows the space left
                // under the panel.
                centerX = viewHeight - 32 - tooltipHeight - statListHeight;
                if (centerX > 0) {
                    centerX = 0;
                    this.lastScrollTime = Long.MAX_VALUE;
                } else {
                    // Rounds the overflow up to whole 8-pixel lines. For example, an overflow of
                    // 20 gives (2 + 1) * 8 = 24 as the largest offset.
                    centerX = (-centerX / 8 + 1) * 8;
                    this.lastScrollTime = this.gameTime;
                    // The offset bounces between 8 and the largest offset in 8-pixel steps,
                    // reversing direction at either end.
                    if (scrollPos <= 0) {
                        scrollRight = true;
                        centerX = 8;
                    } else if (scrollPos >= centerX) {
                        scrollRight = false;
                        centerX = scrollPos - 8;
                    } else if (scrollRight) {
                        centerX = scrollPos + 8;
                    } else {
                        centerX = scrollPos - 8;
                    }
                    scrollPos = centerX;
                }
            }
            // The box shrinks by the scroll offset, so its bottom edge stays put while rows move
            // up.
            activeGraphics.setClip(x, rowY - 1, statListWidth, statListHeight + 1 - centerX);
            activeGraphics.setColor(0, 0, 0);
            activeGraphics.fillRect(x, rowY - 1, statListWidth, statListHeight + 1 - centerX);
            activeGraphics.setColor(255, 204, 0);
            activeGraphics.drawRect(x, rowY - 1, statListWidth - 1, statListHeight - centerX);
            if (!compact) {
                activeGraphics.setClip(x, rowY - 1, screenWidth, 11);
                activeGraphics.setColor(0, 0, 80);
                activeGraphics.fillRect(x + 1, rowY - 1, screenWidth - 2, 10);
                activeGraphics.setColor(255, 204, 0);
                activeGraphics.drawRect(x, rowY - 1, screenWidth - 1, 10);
                if (lines[0] != null) {
                    font.drawCharArray(activeGraphics, lines[0], x + 2, rowY + 2);
                }
                if (lines[1] != null) {
                    // The price sits further right on screens wider than 140 pixels.
                    if (screenWidth > 140) {
                        font.drawCharArray(activeGraphics, lines[1], x + 88, rowY + 2);
                    } else {
                        font.drawCharArray(activeGraphics, lines[1], x + 67, rowY + 2);
                    }
                }
                rowY += 10;
            }
            rowY += 2;
            x += 2;
            centerY = rowY;
            int lineY = rowY - centerX;
            if (lines[2] != null && compact) {
                // Rows shifted above the first row after the header are skipped rather than drawn
                // over it.
                if (lineY >= centerY) {
                    font.drawCharArray(activeGraphics, lines[2], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (lines[3] != null) {
                if (lineY >= centerY) {
                    // The requirement is scaled by 10 to compare with currentSkill, and the bar
                    // turns red when the player falls short.
                    if (currentSkill < item.requiredSkill * 10) {
                        drawHighlightBar(x, lineY, false);
                    }
                    font.drawCharArray(activeGraphics, lines[3], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (lines[4] != null) {
                if (lineY >= centerY) {
                    if (currentMagic < item.requiredMagic * 10) {
                        drawHighlightBar(x, lineY, false);
                    }
                    font.drawCharArray(activeGraphics, lines[4], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (lines[5] != null) {
                if (lineY >= centerY) {
                    font.drawCharArray(activeGraphics, lines[5], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (lines[6] != null) {
                if (lineY >= centerY) {
                    font.drawCharArray(activeGraphics, lines[6], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (hasExtraLines) {
                lineY += 5;
            }
            clipWidth = 7;
            // Bonus rows start at index 7 and must be contiguous; the first null ends the list,
            // which is why showItemDetails clears every row first.
            while (clipWidth < lines.length && lines[clipWidth] != null) {
                if (lineY >= centerY) {
                    // Index 11 of every bonus label holds its sign, so positive bonuses get a
                    // green bar and others a red one.
                    drawHighlightBar(x, lineY, lines[clipWidth][11] == '+');
                    font.drawCharArray(activeGraphics, lines[clipWidth], x, lineY);
                }
                lineY += 8;
                clipWidth++;
            }
        }
    }

    private void drawHighlightBar(int x, int y, boolean highlighted) {
        if (!highlighted) {
            activeGraphics.setColor(128, 0, 0);
        } else {
            activeGraphics.setColor(0, 96, 0);
        }
        // The bar height equals the font's character height, so it covers exactly one text row.
        activeGraphics.setClip(x - 1, y, statListWidth - 2, font.charHeight);
        activeGraphics.fillRect(x - 1, y, statListWidth - 2, font.charHeight);
    }

    private void clearScreen() {
        if (activeGraphics != null) {
            activeGraphics.setColor(0, 0, 0);
            activeGraphics.setClip(0, 0, screenWidth, screenHeight);
            activeGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        if (debugLevel > 0) {
            CalraRel.out.println(new StringBuffer().append("Total Memory: ").append(Runtime.getRuntime().totalMemory())
                    .append(" bytes").toString());
        }
        screenWidth = 176;
        // viewHeight uses barHeight as it stands at construction time.
        viewHeight = 208 - barHeight - 20;
        screenHeight = 208;
        deferredDraw = isDoubleBuffered();
        buffer = new byte[128];
        actorsById = new Hashtable();
        itemsById = new Hashtable();
        viewX = 0;
        viewY = 0;
        moveStep = 3;
        backpackSlots = new Bonus[22];
        equipSlots = new Bonus[7];
        // Each row may later be replaced by a label array rather than written into.
        lines = new char[16][15];
        statListHeight = 34;
        for (int k = 0; k < 16; k++) {
            digitBuffer[k] = ' ';
        }
        // The copy is taken after filling, so both arrays hold 16 spaces.
        System.arraycopy(digitBuffer, 0, blanks, 0, digitBuffer.length);
        settingsStore = new data.KeyValueStoreAlt("Fantasy Worlds");
        if (settingsStore.open()) {
            serverHost = settingsStore.getValue("host");
            // A missing host is written back, so later reads find the default.
            if (serverHost == null) {
                settingsStore.putValue("host", "203.0.113.10");
                serverHost = "203.0.113.10";
            }
            userName = settingsStore.getValue("clientname");
            password = settingsStore.getValue("clientpass");
            try {
                settingValue = settingsStore.getValue("soundvolume");
                if (settingValue != null) {
                    selectedIdx = Integer.parseInt(settingValue);
                    // Accepted volumes are 0 to 100 in steps of 10, or -1; anything else keeps the
                    // default of 30. selectedIdx is only used as scratch here.
                    if (selectedIdx >= 0 && selectedIdx <= 100 && selectedIdx % 10 == 0 || selectedIdx == -1) {
                        soundVolume = selectedIdx;
                    }
                }
                settingValue = settingsStore.getValue("sound");
                if (settingValue != null) {
                    // Any value other than "ON" or "OFF" leaves musicEnabled unchanged.
                    if (settingValue.equals("ON")) {
                        musicEnabled = true;
                    } else if (settingValue.equals("OFF")) {
                        musicEnabled = false;
                    }
                }
            } catch (Exception ex) {}
        }
        xorKey = computeXorKey();
    }

    // Builds a fixed 16-bit mask; inclusion of each bit toggles at set positions.
    private int computeXorKey() {
        // This method reads no state, so it always returns the same value: bits 0, 3, 4, 5, 7, 10,
        // 11, 13 and 15 set, which is 0xACB9 (44217).
        int result = 0;
        int bit = 1;
        int flip = 1;
        for (int bitIndex = 0; bitIndex < 16; bitIndex++) {
            if (flip != 0) {
                result |= bit;
                // Within this branch flip is always nonzero, so this toggle always clears it; only
                // the index list below can set it again for a later bit.
                flip = flip == 0 ? 1 : 0;
            }
            bit <<= 1;
            if (bitIndex == 2 || bitIndex == 3 || bitIndex == 4 || bitIndex == 6 || bitIndex == 9 || bitIndex == 10 || bitIndex == 12 || bitIndex == 14) {
                flip = flip == 0 ? 1 : 0;
            }
        }
        return result;
    }

	public final void initGame() {
		screenWidth = this.getWidth();
		// The 20 pixels are the top bar the map is drawn below.
		viewHeight = this.getHeight() - barHeight - 20;
		screenHeight = this.getHeight();
		this.screenState = 0;
		this.subState = 0;
		// The assignment sits inside the test, so soundAvailable records whether a player is
		// available.
		if (this.soundAvailable = PlayerSupport.isPlayerAvailable()) {
			this.soundPlayer = new sound.MidiPlayer();
			// Only sound 0 is loaded.
			for (int pos = 0; pos < 1; ++pos) {
				this.loadSound(pos, pos);
			}
			// If the first sound will not start, both flags go off, so tick never touches
			// soundPlayer.player.
			if (this.musicEnabled && !this.startSound(0, -1L)) {
				this.musicEnabled = false;
				this.soundAvailable = false;
			}
		} else {
			this.musicEnabled = false;
		}
		this.prepareScreen();
		this.buildScreen();
	}

	public final void paint(Graphics g) {
		// Only a paint that follows setting frameRequested runs a tick, and the flag is cleared first,
		// so one request yields one frame.
		switch (frameRequested ? 1 : 0) {
			case 1:
				frameRequested = false;
				if (deferredDraw) {
					// Deferred mode draws straight into the Graphics handed to paint, so no back
					// buffer is blitted.
					activeGraphics = g;
					tick();
				} else {
					tick();
					drawFrame(g);
				}
				break;
			default:
				break;
		}
	}

	public final synchronized void drawFrame(Graphics g)
		{
				if ((backBuffer == null) || (backBuffer2 == null))
				{
				}
				else
				{
				  // The buffer chosen here follows the flag tick() flips at the end of each frame;
				  // until both buffers exist nothing is shown.
				  if (this.showFirstBuffer)
					{
						g.drawImage(backBuffer, this.imageX, this.imageY, 20);
					}
					else
					{
						g.drawImage(backBuffer2, this.imageX, this.imageY, 20);
					}
				}
		}

	public final synchronized void tick() {
		// Screen 20 only marks the canvas active and draws nothing.
		if (this.screenState == 20) {
			this.active = true;
		} else {
			// Every countdown below is reduced by this one delta, so gameTime and
			// previousGameTime have to be set before each tick.
			this.frameDelta = this.gameTime - this.previousGameTime;
			this.currentSystemTime = System.currentTimeMillis();
			if (this.soundAvailable && this.musicEnabled &&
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
			if (this.gameTime - this.minuteStart > 60000L) {
				this.minuteStart = this.gameTime;
				this.minuteCounter++;
			}

			if (replyTimeout > 0) {
				// Counts down in milliseconds. -1 means idle, and reaching 0 shows the held error
				// and messages once before going back to -1.
				replyTimeout = (int) (replyTimeout - frameDelta);
				if (replyTimeout < 0) {
					replyTimeout = 0;
				}
				if (replyTimeout == 0) {
					showError(timeoutMessage, timeoutScreen, timeoutSubState);
					setLeftSoftKey(timeoutLeftKey);
					setRightSoftKey(timeoutRightKey);
					replyTimeout = -1;
					settingsStore.putValue("host", "203.0.113.10");
				}
			}

			if (this.musicEnabled && this.soundAvailable && this.currentSoundPos > -1L) {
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
							// targetIndex is range-checked before indexing; an empty or
							// out-of-range slot clears the dialog instead.
							switch ((this.targetIndex > -1) && (this.targetIndex <= this.entityList.length - 1) && (this.entityList[this.targetIndex] != null) ? 1 : 0)
							{
								case 1:
									Renderer.setText(this.targetLabel, this.entityList[this.targetIndex].name + " - L." + this.entityList[this.targetIndex].level);
									break;
								default:
									Renderer.clearText(this.targetLabel);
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

			if (this.noticeTime > 0L) {
								this.noticeTime -= this.frameDelta;
							}

			if (this.actionCooldown > 0L) {
								this.actionCooldown -= this.frameDelta;
							}

			// The connection check, debug output and blink all run together every 500 ms.
			if (this.gameTime - this.lastBlinkTime > 500L) {
				if (connected && connectionOk && (this.screenState != 20)) {
					this.checkConnection();
				}

				if (debugLevel > 2) {
					CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");
				}

				if (debugLevel > 3 && this.localPlayer != null) {
					CalraRel.out.println("playerx: " + (this.viewX + this.playerScreenX) + "playery: " + (this.viewY + this.playerScreenY - 20) + "(" + this.localPlayer.posX + ", " + this.localPlayer.posY + ")");
				}

				this.lastBlinkTime = this.gameTime;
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
			while (connected) {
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
							Renderer.drawWidget(this.activeGraphics, this.rightSoftKey, true);
							break;
					}

					break;
				case 1:
					switch (this.subState) {
						case 0:
							Renderer.drawWidget(this.activeGraphics, this.menuPanel, true);
							break;
					}

					break;
				case 2:
					// The status label is shown for 30 frames before connect() runs on the 31st;
					// the counter is reset whenever a connection attempt ends.
					if (this.connectFrames != 30) {
						Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
					} else {
						this.connect();
						this.screenState = 3;
					}

					++this.connectFrames;
					break;
				case 3:
					Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
					// Any state other than -1 or 1 keeps waiting and redraws the panel next frame.
					switch (ConnectionManager.getConnectionState()) {
						case -1:
							// A failure puts the stored host back to the default address; only a
							// successful connection stores serverHost.
							connectFailed = true;
							this.settingsStore.putValue("host", "203.0.113.10");
							this.serverHost = "203.0.113.10";
							showConnectionError();
							break;
						case 1:
							connected = true;
							connectionOk = true;
							this.settingsStore.putValue("host", this.serverHost);
							this.screenState = 5;
							this.connectFrames = 0;
							break;
					}

					break;
				case 4:
					Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
					switch (ConnectionManager.getConnectionState()) {
						case -1:
							connectFailed = true;
							this.settingsStore.putValue("host", "203.0.113.10");
							this.serverHost = "203.0.113.10";
							this.screenState = 24;
							this.leftSoftKeyShown = false;
							this.setRightSoftKey("Exit");
							showError("Server connection failed.\nExit.", 20, 0);
							connectionOk = false;
							break;
						case 1:
							connected = true;
							connectionOk = true;
							this.settingsStore.putValue("host", this.serverHost);
							this.screenState = 10;
							this.setCredentials(this.userName, this.password);
							break;
					}

					break;
				case 5:
					if (this.startServerConnect) {
						Renderer.reset(this.characterList);
						this.screenState = 6;
						this.setLeftSoftKey("Connect");
						this.expectReply('s', 'g', 's', '\0', 60, 0, 1, "Connection failed!\nNetwork timeout.", "Select", "Exit");
						this.sendServerListRequest();
					} else {
						this.showStatus("Checking version..");
						this.screenState = 8;
						this.expectReply('s', 'g', 'i', '\0', 60, 20, 0, "Connection failed!\nNetwork timeout.", "Select", "Exit");
						this.sendVersionRequest();
					}

					break;
				case 6:
					switch (this.subState) {
						case 0:
							Renderer.drawWidget(this.activeGraphics, this.menuPanel, true);
							break;
					}

					break;
				case 8:
					switch (this.subState) {
						case 0:
							Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
							break;
					}

					break;
				case 9:
					Renderer.drawWidget(this.activeGraphics, this.loginForm, true);
					break;
				case 10:
					Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
					break;
				case 11:
					switch (this.subState) {
						case 0:
							Renderer.drawWidget(this.activeGraphics, this.menuPanel, true);
							break;
						case 70:
							Renderer.drawWidget(this.activeGraphics, this.menuPanel, true);
							Renderer.drawWidget(this.activeGraphics, this.actionMenu, true);
							break;
						case 71:
							Renderer.drawWidget(this.activeGraphics, this.menuPanel, true);
							break;
						case 72:
							Renderer.drawWidget(this.activeGraphics, this.characterNamePanel, true);
							break;
						case 73:
							Renderer.drawWidget(this.activeGraphics, this.characterNamePanel, true);
							break;
						case 74:
							Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
							break;
					}

					break;
				case 12:
					Renderer.drawWidget(this.activeGraphics, this.loginForm, true);
					if (this.passwordField.visible) {
						Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
					}

					break;
				case 13:
					Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
					break;
				case 15:
					this.drawLoadingScreen();
					break;
				case 16:
					this.drawLoadingScreen();
					break;
				case 17:
					// Movement advances at most once every 100 ms, whatever the frame rate.
					if (this.gameTime - this.lastMoveTime > 100L) {
						this.lastMoveTime = this.gameTime;
						this.updateMovement();
						// Keep-alives go out at most every 300 ms, only when moveChanged is set
						// and mapUpdateCount is 0. The flag is cleared even when no connection is
						// locked, so nothing is held back for later.
						if (this.moveChanged && (this.gameTime - this.lastSendTime > 300L) && this.mapUpdateCount == 0) {
							if (connected) {
								this.sendMove();
							}
							this.lastSendTime = this.gameTime;
							this.moveChanged = false;
						}
					}
					// Player state is refreshed every 25 s while inWorld is set and the player is
					// alive.
					if ((this.gameTime - this.lastRefreshTime) > 25000L && this.inWorld && this.localPlayer.health > 0) {
						this.sendRefresh();
						this.lastRefreshTime = this.gameTime;
					}
					Renderer.resetClip(this.activeGraphics);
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
							this.drawnItem = (Bonus) itemsEnum.nextElement();
							if (this.drawnItem != null) {
								this.tileClipW = this.drawnItem.posX - this.viewX;
								this.tileClipY = this.drawnItem.posY - this.viewY + 20;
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
									// The sprite's sheet position is imageColumn and imageRow in 5
									// pixel steps.
									this.activeGraphics.drawImage(this.itemImage, this.tileClipW - this.drawnItem.imageColumn * 5, this.tileClipY - this.drawnItem.imageRow * 5, 20);
								}
							}
						}
						Enumeration actorsEnum = this.actorsById.elements();
						while (actorsEnum.hasMoreElements()) {
							this.currentPlayer = (Powerup) actorsEnum.nextElement();
							// The local player is skipped here and drawn after all others, so it
							// stays on top.
							if (this.currentPlayer != null && this.currentPlayer.id != this.characterId) {
								this.drawEntity(this.currentPlayer);
								if (this.currentPlayer.travelTime > 0L) {
									this.drawShot(this.currentPlayer);
								}
								this.drawSpeechBubble(this.currentPlayer, this.currentPlayer.showName);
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
										this.activeGraphics.setClip(this.playerScreenX, this.playerScreenY, 20, 20);
										if (this.classIcons != null) {
											// Each moveDirection spans two 20 pixel frames:
											// moveDirection 2 with animFrame 1 reads the sheet at x
											// 100.
											this.activeGraphics.drawImage(this.classIcons, this.playerScreenX - this.localPlayer.imageColumn * 5 - 40 * this.moveDirection - 20 * this.animFrame, this.playerScreenY - this.localPlayer.imageRow * 5, 20);
										}
										this.drawHealthBar(this.localPlayer, this.gameTime);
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
							Renderer.drawWidget(this.activeGraphics, this.areaLabel, true);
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
						// Without noticeOnTop the notice box is drawn under the menus and dialogs;
						// with it, the box is drawn after them, on top.
						if (this.noticeTime > 0L && !this.noticeOnTop) {
							Renderer.drawWidget(this.activeGraphics, this.noticeBox, false);
						}

						switch (this.subState) {
							case 12:
							case 29:
							case 30:
							case 80:
								if (this.subState == 30) {
									this.currentPlayer = this.entityList[this.targetIndex];
									if (this.currentPlayer != null && this.hasClearPath(this.currentPlayer, this.equipSlots[0])) {
										this.targetInRange = true;
									} else {
										this.targetInRange = false;
									}

									if (this.targetIndex >= 0 && this.isInViewRange(this.entityList[this.targetIndex], 28)) {
										this.drawCooldownBar();
									} else {
										this.messageTimer = 3000L;
										Renderer.setText(this.targetLabel, "Target too far away.");
										this.resetToActionMenu();
									}
								}

								this.drawTargetMarker();
								Renderer.drawWidget(this.activeGraphics, this.targetLabel, true);
								break;
							default:
								if (this.messageTimer > 0L) {
									Renderer.drawWidget(this.activeGraphics, this.targetLabel, true);
								}
								break;
						}
						// levelExperience > 0 avoids dividing by zero, and experienceProgress <=
						// levelExperience keeps the fill inside the strip. Example: experienceProgress 5,
						// levelExperience 10 and screenWidth 176 give a fill 87 pixels wide.
						if (this.levelExperience > 0 && this.experienceProgress <= this.levelExperience) {
							this.activeGraphics.setClip(0, 16, screenWidth, 4);
							this.activeGraphics.setColor(0, 0, 0);
							this.activeGraphics.fillRect(0, 16, screenWidth, 4);
							this.activeGraphics.setColor(0x99, 0x99, 0xff);
							this.activeGraphics.fillRect(1, 17, this.experienceProgress * (screenWidth - 1) / this.levelExperience, 2);
						}

						this.drawHud();
						Renderer.resetClip(this.activeGraphics);
						// These menus are drawn after endFrame, over the world layer and the HUD.
						switch (this.subState) {
							case 9:
								this.drawHotbar();
								Renderer.drawWidget(this.activeGraphics, this.targetLabel, true);
								break;
							case 10:
								this.drawItemGrid(20, this.backpackSlots, true, true);
								break;
							case 11:
								this.drawItemGrid(20, this.backpackSlots, false, true);
								Renderer.drawWidget(this.activeGraphics, this.itemMenu, false);
								break;
							case 12:
							case 29:
							case 80:
								// Nearby entities are rescanned at most every 4 s while targeting.
								if (this.gameTime - this.lastCheckTime > 4000L) {
									this.collectNearbyEntities(false, 28, false);
									this.lastCheckTime = this.gameTime;
								}
								break;
							case 13:
								Renderer.drawWidget(this.activeGraphics, this.chatPanel, true);
								break;
							case 14:
								Renderer.drawWidget(this.activeGraphics, this.chatPanel, true);
								break;
							case 15:
								if (this.talkFromActionBar) {
									this.drawHotbar();
								}

								Renderer.drawWidget(this.activeGraphics, this.talkMenu, false);
								break;
							case 20:
								Renderer.drawWidget(this.activeGraphics, this.answerPanel, true);
								Renderer.drawWidget(this.activeGraphics, this.npcText, true);
								this.drawProgressBar();
								break;
							case 21:
								Renderer.drawWidget(this.activeGraphics, this.answerPanel, true);
								Renderer.drawWidget(this.activeGraphics, this.npcText, true);
								this.drawProgressBar();
								break;
							case 23:
								Renderer.drawWidget(this.activeGraphics, this.questBook, true);
								break;
							case 24:
								Renderer.drawWidget(this.activeGraphics, this.questBook, true);
								Renderer.drawWidget(this.activeGraphics, this.actionMenu, true);
								break;
							case 25:
								Renderer.drawWidget(this.activeGraphics, this.questBook, true);
								Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
								break;
							case 26:
								Renderer.drawWidget(this.activeGraphics, this.questBook, true);
								break;
							case 28:
								Renderer.drawWidget(this.activeGraphics, this.questBook, true);
								Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
								break;
							case 32:
								Renderer.drawWidget(this.activeGraphics, this.menuPanel, true);
								break;
							case 33:
								Renderer.drawWidget(this.activeGraphics, this.menuPanel, true);
								Renderer.drawWidget(this.activeGraphics, this.actionMenu, true);
								break;
							case 77:
								this.drawStatsPanel();
								break;
							case 81:
								this.drawItemGrid(20, this.shopSlots, true, false);
								break;
							case 82:
								Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
								break;
							case 90:
								this.drawItemGrid(20, this.backpackSlots, false, true);
								Renderer.drawWidget(this.activeGraphics, this.salePanel, false);
								break;
							case 94:
								this.drawItemGrid(20, this.backpackSlots, false, true);
								Renderer.drawWidget(this.activeGraphics, this.dropPanel, false);
								break;
							default:
								break;
						}

						if (this.noticeTime > 0L && this.noticeOnTop)
						{
							Renderer.drawWidget(this.activeGraphics, this.noticeBox, false);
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
					// sendRevive is not repeated.
					this.sendRevive();
					this.showStatus("Reviving..");
					this.screenState = 26;
					break;
				case 26:
					Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
					break;
			}

			switch (this.subState) {
				case 55:
					Renderer.drawWidget(this.activeGraphics, this.statusLabel, true);
					break;
			}

			// Messages are hidden on states 0 and 20, and behind any overlay or popup.
			switch ((this.screenState != 0 && this.screenState != 20 && !this.errorShown && !this.questionShown && this.subState2 == 0) ? 1 : 0) {
				case 1:
					this.drawSoftKeys();
					break;
			}

			// errorShown wins over questionShown when both are set, and both give way to a popup.
			switch ((this.errorShown && this.subState2 == 0) ? 1 : 0) {
				case 1:
					Renderer.drawWidget(this.activeGraphics, this.messageBox, true);
					Renderer.drawWidget(this.activeGraphics, this.okButton, true);
					break;
				default:
					switch ((this.questionShown && this.subState2 == 0) ? 1 : 0) {
						case 1:
							Renderer.drawWidget(this.activeGraphics, this.messageBox, true);
							Renderer.drawWidget(this.activeGraphics, this.yesButton, true);
							Renderer.drawWidget(this.activeGraphics, this.noButton, true);
							break;
						default:
							break;
					}

					break;
			}
			if (this.subState2 != 0) {
				this.hasExtraLines = false;
				switch (this.subState2) {
					case 1:
						Renderer.drawWidget(this.activeGraphics, this.messageBox, true);
						Renderer.drawWidget(this.activeGraphics, this.okButton, true);
						break;
					case 2:
						Renderer.drawWidget(this.activeGraphics, this.optionsMenu, true);
						this.hasExtraLines = true;
						break;
					case 3:
						Renderer.drawWidget(this.activeGraphics, this.soundPanel, true);
						Renderer.drawProgressBar(this.activeGraphics, this.volumeSlider, this.soundVolume, 100);
						this.hasExtraLines = true;
						break;
					case 4:
						Renderer.drawWidget(this.activeGraphics, this.creditsLabel, true);
						this.hasExtraLines = true;
						break;
					case 5:
						Renderer.drawWidget(this.activeGraphics, this.messageBox, true);
						this.hasExtraLines = true;
						break;
				}

				// The hint and close button appear only on popup types 2 to 5.
				if (this.hasExtraLines) {
					if (this.popupLeftKeyShown) {
						Renderer.drawWidget(this.activeGraphics, this.popupLeftKey, true);
					}

					if (this.popupRightKeyShown) {
						Renderer.drawWidget(this.activeGraphics, this.popupRightKey, true);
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
					// Flipped only after the whole frame is drawn. While showFirstBuffer is true the
					// next frame goes to backGraphics2 and drawFrame shows backBuffer, so a blit
					// never reads the buffer being drawn, provided each Graphics belongs to the
					// matching Image.
					this.showFirstBuffer = !this.showFirstBuffer;
					if (this.showFirstBuffer) {
						this.activeGraphics = this.backGraphics2;
					} else {
						this.activeGraphics = this.backGraphics;
					}
					break;
			}
		}
	}

	/**
	 * Loads at most one asset per call, so loading is spread over frames and the progress label
	 * changes between them. backgroundLoadStep walks the two background steps (0 and 1), then
	 * enemyGfxIndex walks enemyGfxIds, and the call after the last image moves to screen state 16.
	 * With backgroundLoadStep at its initial 10 the background steps are skipped.
	 */
	private void loadNextAsset() {
        if (backgroundLoadStep < 2) {
            // Load Background 1, 2
            if(backgroundLoadStep == 0 && backGfxIds[0] >= 0)
                backgroundImage = loadImage("back" + backGfxIds[0] + ".png", true);
            else if(backGfxIds[1] >= 0)
                backImage1 = loadImage("back" + backGfxIds[1] + ".png", true);

            backgroundLoadStep++;

            if(backgroundLoadStep < 2)
            {
                Renderer.setText(loadingLabel, "Loading background gfx 1", false);
                Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
            }
            else
            {
                Renderer.setText(loadingLabel, "Loading enemy gfx 0", false);
                Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
            }
        } else if (enemyGfxIndex < enemyGfxCount) {
            // Load monster images from enemyGfxIds
            if(enemyGfxIds[enemyGfxIndex] >= 0 && enemyImages[enemyGfxIds[enemyGfxIndex]] == null)
                enemyImages[enemyGfxIds[enemyGfxIndex]] = loadImage("enemy" + enemyGfxIds[enemyGfxIndex] + ".png", true);

            enemyGfxIndex++;

            if(enemyGfxIndex < enemyGfxCount)
            {
                Renderer.setText(loadingLabel, "Loading enemy gfx " + enemyGfxIndex, false);
                Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
            }
            else
            {
                Renderer.setText(loadingLabel, "All gfx loaded", false);
                Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
            }
        } else {
            // Only reached once every background and enemy image step has run.
            screenState = 16;
            subState = 0;

            if(worldName != null && !worldName.equals(""))
                sendJoinGame(worldName);
        }
    }

	private void applyAreaChange() {
        // Applies the new area only once all mapHeight rows have arrived. The counter and flag are
        // reset at the end so the next area starts from zero.
        if(areaChanged && mapUpdateCount == mapHeight)
        {
            inWorld = false;
            screenState = 17;
            prepareScreen();
            buildScreen();
            sendEnterArea();

            // Tests the tile under the centre of the 20 px player box. World y is viewY + playerScreenY -
            // 20 because playerScreenY includes the HUD band. A tile with flag 0x10 counts as peaceful.
            if(isPeaceful(viewX + playerScreenX + 10,
                    viewY + playerScreenY - 20 + 10))
            {
                areaType = 1;
                Renderer.setText(areaLabel, "Peaceful Area");
                Renderer.setColors(areaLabel, 0, 0, 0x6600, 0x6600);
                alertTimer = 10000;
            }
            else
            {
                areaType = 2;
                Renderer.setText(areaLabel, "Fighting Area");
                Renderer.setColors(areaLabel, 0, 0, 0x660000, 0x660000);
                alertTimer = 10000;
            }

            mapUpdateCount = 0;
            areaChanged = false;
        }
    }

	private void showConnectionError() {
        if(startServerConnect)
            showError("Connection to start server failed!\n" +
                    "Networking could not be started.\n\nPlease try again.", 0, 1);
        else
            showError("Connection to selected server failed!\n" +
                    "Networking could not be started.\n\nPlease try again.", 0, 1);

        setLeftSoftKey("Select");
        disconnect();
        connectFailed = false;
        screenState = 7;
        connectFrames = 0;
    }

	private void drawLoadingScreen() {
        if(activeGraphics == null)
            return;

        Renderer.drawWidget(activeGraphics, usernameLabel, true);
        Renderer.drawProgressBar(activeGraphics, mapProgressBar, mapUpdateCount, mapHeight);
        // The total is enemyGfxCount + 2 because the two background steps count toward the bar.
        // For example, with 3 enemy images, 2 backgrounds done and 1 enemy loaded, the bar shows 3
        // of 5.
        Renderer.drawProgressBar(activeGraphics, gfxProgressBar, enemyGfxIndex + Math.min(backgroundLoadStep, 2),
                enemyGfxCount + 2);
        Renderer.drawWidget(activeGraphics, passwordLabel, true);
        Renderer.drawWidget(activeGraphics, loadingLabel, true);
        Renderer.drawWidget(activeGraphics, topFiveBox, true);
    }

	private void checkConnection() {
        if(!ConnectionManager.isReady())
        {
            screenState = 24;
            leftSoftKeyShown = false;
            setRightSoftKey("Exit");
            showError("Server connection failed.\nExit.", 20, 0);
            connectionOk = false;
            return;
        }

        now = System.currentTimeMillis();

        // No data for over 60 s drops the session to the exit screen.
        if(now - ConnectionManager.getLastReceiveTime() > 60000L)
        {
            screenState = 24;
            setRightSoftKey("Exit");
            showError("Server connection timed out.\nExit.", 20, 0);
            connectionOk = false;
            connectFrames = 0;
            connectFailed = false;
            return;
        }

        // After 35 s of silence on either receive or poll, a request is sent at most every 5 s.
        // For example, with silence from 0 s, sends go out at about 35, 40, 45, 50 and 55 s, and
        // at 60 s the session ends.
        if((now - ConnectionManager.getLastReceiveTime() > 35000L)
                || (now - ConnectionManager.getLastPollTime() > 35000L))
        {
            if(((now - lastPingTime) > 5000L))
            {
                sendPing();
                lastPingTime = now;
            }
        }
    }

	private void drawCornerIcon() {

        if (effectImage == null) {
            return;
        }

        // The clip shows only a 16x16 cell. The image is drawn at y -16, so rows 16..31 of
        // effectImage fill it.
        activeGraphics.setClip(0, 0, 16, 16);
        activeGraphics.drawImage(effectImage, 0, -16, Graphics.LEFT | Graphics.TOP);
    }

	private void drawTargetMarker() {

        if (targetIndex < 0) {
            return;
        }

        // targetIndex indexes entityList (16 entries). An empty slot resets the selection to 0
        // below.
        currentPlayer = entityList[targetIndex];

        if (currentPlayer != null) {
            Renderer.saveClip(activeGraphics);

            // Entity size is in 5 px units, so size 4 is a 20 px box. The +20 shifts world y past
            // the HUD band.
            drawX = currentPlayer.posX - viewX;
            drawY = currentPlayer.posY - viewY + 20;
            // The target counts as off-screen when its box does not overlap the view minus a 2 px
            // border, or when it sits under the 27 px top region.
            if (drawY >= viewHeight + 20 - 2 || drawY + currentPlayer.size * 5 <= 27
                    || drawX >= screenWidth - 2 || drawX + currentPlayer.size * 5 <= 2) {
                // target marker is off screen: point an arrow at it from the screen border
                drawX += currentPlayer.size * 5 / 2;
                drawY += currentPlayer.size * 5 / 2;
                // The arrow centre is kept 9 px inside each edge. At the top it must also clear
                // the chat line, hence 33 + fontHeight.
                if (screenWidth - drawX < 9) {
                    // right hand side
                    drawX = screenWidth - 9;
                    arrowDir = 1;
                } else if (drawX < 9) {
                    // left hand side
                    drawX = 9;
                    arrowDir = 3;
                }

                if (viewHeight + 20 - drawY < 9) {
                    // bottom side
                    drawY = viewHeight + 20 - 9;
                    arrowDir = 2;
                } else if (drawY < 33 + font.charHeight) {
                    // top side
                    drawY = 33 + font.charHeight;
                    arrowDir = 0;
                }

                // Alternates between yellow and white with blinkOn.
                if (blinkOn) {
                    Renderer.drawArrow(activeGraphics, arrowDir, drawX, drawY, 5,
                            0xffcc00);
                    return;
                }
                Renderer.drawArrow(activeGraphics, arrowDir, drawX, drawY, 5,
                        0xffffff);
                return;
            }

            // The clip rectangle adds 3 px around the box for the frame lines, is clamped to x >=
            // 0, and is trimmed at the right screen edge.
            barTop = drawX - 3;
            if (barTop < 0) {
                barTop = 0;
            }

            clipWidth = currentPlayer.size * 5 + 6;
            if (drawX - 3 + clipWidth > screenWidth) {
                clipWidth = screenWidth - drawX + 3;
            }
            activeGraphics.setClip(barTop, drawY - 3, clipWidth, currentPlayer.size * 5 + 6);

            // Substate 29 draws a crosshair-style frame, 30 draws corner brackets, and any other
            // substate draws a double box.
            if (subState == 29) {
                maxMana = currentPlayer.size * 5;
                centerX = drawX + maxMana / 2;
                centerY = drawY + maxMana / 2;
                activeGraphics.setColor(255, 255, 255);
                activeGraphics.drawLine(centerX - 6, drawY - 3, centerX + 5, drawY - 3);
                activeGraphics.drawLine(drawX - 3, centerY - 6, drawX - 3, centerY + 5);
                activeGraphics.drawLine(drawX + maxMana + 2, centerY - 6, drawX + maxMana + 2, centerY + 5);
                activeGraphics.drawLine(centerX - 6, drawY + maxMana + 2, centerX + 5, drawY + maxMana + 2);
                activeGraphics.drawRect(drawX - 2, drawY - 2, currentPlayer.size * 5 + 3, currentPlayer.size * 5 + 3);
            } else if (subState == 30) {
                // corner brackets around the target
                if (hasClearPath(currentPlayer, equipSlots[0])) {
                    activeGraphics.setColor(0, 255, 128);
                    hasExtraLines = false;
                } else {
                    activeGraphics.setColor(255, 192, 0);
                    hasExtraLines = true;
                }
                // Each bracket arm is 7 px long and 2 px thick, drawn as two parallel lines.
                activeGraphics.drawLine(drawX - 3, drawY - 3, drawX + 3, drawY - 3);
                activeGraphics.drawLine(drawX - 3, drawY - 2, drawX + 3, drawY - 2);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 - 4, drawY - 3,
                        drawX + currentPlayer.size * 5 + 2, drawY - 3);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 - 4, drawY - 2,
                        drawX + currentPlayer.size * 5 + 2, drawY - 2);

                activeGraphics.drawLine(drawX - 3, drawY - 3, drawX - 3, drawY + 3);
                activeGraphics.drawLine(drawX - 2, drawY - 3, drawX - 2, drawY + 3);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 + 2, drawY - 3,
                        drawX + currentPlayer.size * 5 + 2, drawY + 3);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 + 1, drawY - 3,
                        drawX + currentPlayer.size * 5 + 1, drawY + 3);

                activeGraphics.drawLine(drawX - 3, drawY + currentPlayer.size * 5 + 2,
                        drawX + 3, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX - 3, drawY + currentPlayer.size * 5 + 1,
                        drawX + 3, drawY + currentPlayer.size * 5 + 1);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 - 4, drawY + currentPlayer.size * 5 + 2,
                        drawX + currentPlayer.size * 5 + 2, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 - 4, drawY + currentPlayer.size * 5 + 1,
                        drawX + currentPlayer.size * 5 + 2, drawY + currentPlayer.size * 5 + 1);

                activeGraphics.drawLine(drawX - 3, drawY + currentPlayer.size * 5 - 4,
                        drawX - 3, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX - 2, drawY + currentPlayer.size * 5 - 4,
                        drawX - 2, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 + 2, drawY + currentPlayer.size * 5 - 4,
                        drawX + currentPlayer.size * 5 + 2, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 + 1, drawY + currentPlayer.size * 5 - 4,
                        drawX + currentPlayer.size * 5 + 1, drawY + currentPlayer.size * 5 + 2);

                if (hasExtraLines && isPeaceful(currentPlayer.posX + currentPlayer.size * 5 / 2,
                        currentPlayer.posY + currentPlayer.size * 5 / 2)) {
                    centerX = currentPlayer.size * 5 / 2;
                    drawX = currentPlayer.posX + centerX - viewX - 5;
                    drawY = currentPlayer.posY - viewY - 8 + 20;
                    // A 10x6 clip above the target. Drawing the image at -32,-23 shows its region
                    // x 32..41, y 23..28.
                    activeGraphics.setClip(drawX, drawY, 10, 6);
                    activeGraphics.drawImage(effectImage, drawX - 32, drawY - 23, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                activeGraphics.setColor(255, 255, 255);
                activeGraphics.drawRect(drawX - 2, drawY - 2, currentPlayer.size * 5 + 3, currentPlayer.size * 5 + 3);
                activeGraphics.drawRect(drawX - 3, drawY - 3, currentPlayer.size * 5 + 5, currentPlayer.size * 5 + 5);
            }

            Renderer.restoreClip(activeGraphics);
        } else {
            // The selected entity is gone, so the selection falls back to slot 0.
            targetIndex = 0;
            updateTargetInfo();
        }

        currentPlayer = null;
    }

	/**
	 * Shows the selected entity's name and level in targetLabel, or clears it when its slot is empty.
	 */
	private void updateTargetInfo() {
		if (entityList[targetIndex] == null) {
			Renderer.clearText(targetLabel);
		} else {
			Renderer.setText(targetLabel, entityList[targetIndex].name + " (L."
					+ entityList[targetIndex].level + ")");
		}
	}

	private void drawHud() {
        drawTopBar();

        if(localPlayer == null)
            return;

        activeGraphics.setClip(0, 0, screenWidth, 16);
        Renderer.drawWidget(activeGraphics, levelBox, true);
        Renderer.drawWidget(activeGraphics, experienceBox, true);
        Renderer.drawWidget(activeGraphics, goldLabel, true);

        drawX = 19;
        // The bar length is the panel's x minus the 19 px icon column and 3 px margin, capped at
        // 50. Bars are skipped when the result is 11 px or less.
        drawY = experienceBox.x - drawX - 3;
        if (drawY > 11) {
            if (drawY > 50) {
                drawY = 50;
            }

            // health fullness
            hpBarWidth = ((localPlayer.health * drawY) / currentMaxHealth);

            if (hpBarWidth > drawY) {
                hpBarWidth = drawY;
            }

            // magic fullness
            barTop = ((localPlayer.mana * drawY) / currentMaxMana);
            if (barTop > drawY) {
                barTop = drawY;
            }

            // health background
            activeGraphics.setColor(64, 0, 0);
            activeGraphics.fillRect(drawX, 2, drawY, 5);
            // health
            activeGraphics.setColor(255, 0, 0);
            activeGraphics.fillRect(drawX, 2, hpBarWidth, 5);
            // magic background
            activeGraphics.setColor(0, 0, 64);
            activeGraphics.fillRect(drawX, 9, drawY, 5);
            // magic
            activeGraphics.setColor(0, 0, 255);
            activeGraphics.fillRect(drawX, 9, barTop, 5);
        }

        // cover corner icon background - just a dark blue
        activeGraphics.setColor(0, 0, 96);
        activeGraphics.fillRect(0, 0, 17, 15);
        // draw cover rectangle
        activeGraphics.setColor(128, 128, 128);
        // The corner icon only blinks while characterList holds entries.
        if (characterList.entries.size() > 0 && blinkOn) {
            // draw corner icon
            drawCornerIcon();
        }
        activeGraphics.setClip(0, 0, 16, 15);
        activeGraphics.drawRect(0, 0, 15, 14);
    }

	private void drawProgressBar() {
        Renderer.drawWidget(activeGraphics, targetLabel, true);
        // A 4 px track along the bottom of answerPanel.
        drawY = answerPanel.height - 4;
        if (answerIndex < answerCount && answerCount > 0) {
            barTop = ((answerIndex + 1) * screenWidth / answerCount);
        } else {
            barTop = 0;
        }

        activeGraphics.setColor(0, 0, 0);
        activeGraphics.setClip(0, drawY, screenWidth, 4);
        activeGraphics.fillRect(0, drawY, screenWidth, 4);
        activeGraphics.setColor(64, 64, 64);
        activeGraphics.fillRect(1, drawY + 1, barTop - 2, 2);
    }

	private void updateMovement() {
        // Moves only when the cooldown has run out and a move is pending. animFrame alternates 0/1
        // for the walk cycle.
        if(cooldown <= 0L && moving && localPlayer != null)
        {
            animFrame = (animFrame+1)%2;
            // prevX and mapStartCol keep the previous world position for the area-change check
            // below.
            prevX = viewX + playerScreenX;
            mapStartCol = viewY + playerScreenY;

            // moveDirection 0 is up, 2 down, 3 left and 1 right, each by moveStep pixels. The player
            // box moves inside the view until it nears the margin (70 px, or 50 px on the left),
            // then the view scrolls. At the map edge the box moves again up to the view border.
            if(moveDirection == 0)
            {
                // The check always uses the 20x20 box at the target world position. Note the 20 px
                // HUD offset in playerScreenY.
                if(canStandAt(viewX + playerScreenX,
                        viewY + playerScreenY - 20 - moveStep))
                {
                    if(playerScreenY - moveStep >= 70)
                        playerScreenY -= moveStep;
                    else if(viewY >= 0 + moveStep)
                    {
                        viewY -= moveStep;
                    }
                    else
                    {
                        if(playerScreenY - moveStep >= 20)
                            playerScreenY -= moveStep;
                        else
                            playerScreenY = 20;
                    }
                }
            }
            else if(moveDirection == 2)
            {
                if(canStandAt(viewX + playerScreenX,
                        viewY + playerScreenY - 20 + moveStep))
                {
                    if(playerScreenY + moveStep <= viewHeight + 20 - 70)
                        playerScreenY += moveStep;
                    else if(viewY + viewHeight + moveStep < mapHeight * 24)
                        viewY += moveStep;
                    else
                    {
                        if(playerScreenY + moveStep < viewHeight + 20 - 20)
                            playerScreenY += moveStep;
                        else
                            playerScreenY = viewHeight + 20 - 20 - 1;
                    }
                }
            }
            else if(moveDirection == 3)
            {
                if(canStandAt(viewX + playerScreenX - moveStep,
                        viewY + playerScreenY - 20))
                {
                    if(playerScreenX - moveStep >= 50)
                        playerScreenX -= moveStep;
                    else if(viewX >= 0 + moveStep)
                    {
                        viewX -= moveStep;
                    }
                    else
                    {
                        if(playerScreenX - moveStep >= 0)
                            playerScreenX -= moveStep;
                        else
                            playerScreenX = 0;
                    }
                }
            }
            else if(moveDirection == 1)
            {
                if(canStandAt(viewX + playerScreenX + moveStep,
                        viewY + playerScreenY - 20))
                {
                    if(playerScreenX + moveStep < screenWidth - 70)
                        playerScreenX += moveStep;
                    else if(viewX + screenWidth + moveStep < mapWidth * 24)
                        viewX += moveStep;
                    else
                    {
                        if(playerScreenX + moveStep < screenWidth - 20)
                            playerScreenX += moveStep;
                        else
                            playerScreenX = screenWidth - 20 - 1;
                    }
                }
            }

            // Area messages appear only when the move crosses between peaceful and fighting tiles,
            // not on every step.
            if(viewX + playerScreenX != prevX || viewY + playerScreenY != mapStartCol)
            {
                moveChanged = true;

                if(isPeaceful(viewX + playerScreenX + 10,
                        viewY + playerScreenY - 20 + 10))
                {
                    areaType = 1;
                    if(!isPeaceful(prevX + 10,
                            mapStartCol - 20 + 10))
                    {
                        alertTimer = 10000;
                        Renderer.setText(areaLabel, "Peaceful Area");
                        Renderer.setColors(areaLabel, 0, 0, 0x6600, 0x6600);
                    }
                }
                else
                {
                    if(isPeaceful(prevX + 10,
                            mapStartCol - 20 + 10))
                    {
                        areaType = 2;
                        alertTimer = 10000;
                        Renderer.setText(areaLabel, "Fighting Area");
                        Renderer.setColors(areaLabel, 0, 0, 0x660000, 0x660000);
                    }
                }
            }
        }

        // Position and action are copied to localPlayer on every call, even without a move.
        if(localPlayer != null)
        {
            localPlayer.direction = moveDirection;
            localPlayer.posX = viewX + playerScreenX;
            localPlayer.posY = viewY + playerScreenY - 20;
        }
    }

	/**
	 * True when the tile holding world pixel (px, py) has flag 0x10. There is no bounds check, so
	 * callers must pass coordinates inside the map.
	 */
	public final boolean isPeaceful(int px, int py) {
        if(tileFlags == null)
            return false;

        if((tileFlags[px / 24][py / 24] & 0x10) == 16)
            return true;

        return false;
    }

	/**
	 * True when the 20x20 box at (px, py) lies inside the map and none of its corner tiles has
	 * flag 0x20. Tiles with flag 0x40 fire onTriggerTile even if the move is then refused.
	 */
	public final boolean canStandAt(int px, int py) {
        final int playerSize = 20;

        boolean topLeftBlocked = false, topRightBlocked = false, bottomLeftBlocked = false, bottomRightBlocked = false;
        if(tileFlags == null)
            return false;

        if(px < 0 || px + playerSize > mapWidth * 24
                || py < 0 || py + playerSize > mapHeight * 24)
            return false;

        // the player may overlap up to four tiles
        final int left = (px + 1) / 24;
        final int top = (py + 1) / 24;
        final int right = (px - 1 + playerSize - 1) / 24;
        final int bottom = (py - 1 + playerSize - 1) / 24;

        final byte topLeftFlag = (byte)(tileFlags[left][top] & 0x70);
        final byte topRightFlag = (byte)(tileFlags[right][top] & 0x70);
        final byte bottomLeftFlag = (byte)(tileFlags[left][bottom] & 0x70);
        final byte bottomRightFlag = (byte)(tileFlags[right][bottom] & 0x70);

        if((topLeftFlag & 0x20) == 32)
        {
            topLeftBlocked = true;
        }
        if((topRightFlag & 0x20) == 32)
        {
            topRightBlocked = true;
        }
        if((bottomLeftFlag & 0x20) == 32)
        {
            bottomLeftBlocked = true;
        }
        if((bottomRightFlag & 0x20) == 32)
        {
            bottomRightBlocked = true;
        }

        // Triggers only fire while connected is set and no trigger is pending. playerTileX/Y
        // are set before each onTriggerTile so it can read the tile. Tile indexes are stored as
        // bytes.
        if(connected && !triggerPending)
        {
            if((topLeftFlag & 0x40) == 64)
            {
                playerTileX = (byte)left;
                playerTileY = (byte)top;
                onTriggerTile(topLeftFlag);
            }
            if((topRightFlag & 0x40) == 64)
            {
                playerTileX = (byte)right;
                playerTileY = (byte)top;
                onTriggerTile(topRightFlag);
            }
            if((bottomLeftFlag & 0x40) == 64)
            {
                playerTileX = (byte)left;
                playerTileY = (byte)bottom;
                onTriggerTile(bottomLeftFlag);
            }
            if((bottomRightFlag & 0x40) == 64)
            {
                playerTileX = (byte)right;
                playerTileY = (byte)bottom;
                onTriggerTile(bottomRightFlag);
            }
        }
        // check if they are blocked
        if(!topLeftBlocked && !topRightBlocked && !bottomLeftBlocked && !bottomRightBlocked)
            return true;

        return false;
    }

	private void pickUpNearestItem() {
        if(localPlayer == null)
            return;

        int id;
        if((id = findNearestItemId()) != 0)
        {
            // itemsById is keyed by the decimal string of the id.
            currentItem = (Bonus)itemsById.get("" + id);
            if(currentItem != null)
            {
                pickUpItem(currentItem);
                currentItem = null;
            }
        }
    }

	/**
	 * Returns the id of the closest item whose centre lies within 32 px (1024 = 32 squared) of the
	 * player's centre, or 0 when none. Item boxes are 14 px (+7) and the player box is 20 px
	 * (+10). On ties, the first one found wins.
	 */
	private int findNearestItemId() {
        // -1 while no item within range has been found
        int bestDist = -1;
        int dx, dy;
        Object best = null;
        Effect selected = null;
        Enumeration e = itemsById.elements();
        Bonus item;
        while(e.hasMoreElements())
        {
            item = (Bonus)e.nextElement();
            dx = item.posX + 7 - (localPlayer.posX + 10);
            dy = item.posY + 7 - (localPlayer.posY + 10);

            if(dx * dx + dy * dy < 1024)
            {
                if(dx * dx + dy * dy < bestDist || bestDist == -1)
                {
                    selected = item;
                    bestDist = dx * dx + dy * dy;
                }
            }
        }

        if(selected != null)
        {
            return selected.id;
        }
        else
            return 0;
    }

	private void dropItem(int slot, int amount) {
        if(backpackSlots[slot] != null)
        {
            // The request is sent before the local count drops, so it carries the item's current
            // position and id.
            sendDrop(backpackSlots[slot].id, viewX + playerScreenX,
                    viewY + playerScreenY - 20, amount);
            reduceItemDurability(slot, amount, false, false);
            detailItem = null;
        }
    }

	private void useItem(int slot) {
        // A durability of -1 means unlimited. Otherwise the item must have uses left, and useId
        // must be 1..1023.
        if(backpackSlots[slot] == null || backpackSlots[slot].count <= 0 && backpackSlots[slot].count != -1 
             || backpackSlots[slot].useId <= 0 || backpackSlots[slot].useId >= 1024) 
            return;

        sendUseItem(backpackSlots[slot].useId, backpackSlots[slot].id, 0);

        if (backpackSlots[slot].count != -1) {
            reduceItemDurability(slot, 1, false, false);
        }

        detailItem = null;
    }

	/**
	 * Lowers durability by amount, clamped at 0. An amount of -1 removes the item outright. A
	 * negative durability with a positive amount also drops to 0 and removes it. A removed
	 * equipped item is unequipped first. Returns true when the slot was removed.
	 */
	private boolean reduceItemDurability(int slot, int amount, boolean sendUnequip, boolean sendCancel) {

        boolean deleted = false;

        if(amount > 0)
        {
            if(backpackSlots[slot].count > 0)
            {
                backpackSlots[slot].count -= amount;
                if(backpackSlots[slot].count < 0)
                    backpackSlots[slot].count = 0;
            }
            else if(backpackSlots[slot].count < 0)
            {
                backpackSlots[slot].count = 0;
            }
        }

        if(backpackSlots[slot].count == 0 || amount == -1)
        {
            if(backpackSlots[slot].equipped > 0)
            {
                unequipItem(backpackSlots[slot],
                    sendUnequip, true);
            }
            backpackSlots[slot] = null;
            deleted = true;
        }
        else if(backpackSlots[slot].count > 0
                && backpackSlots[slot].saleAmount
                > backpackSlots[slot].count)
        {
            cancelSale(slot, sendCancel);
        }

        if(deleted)
        {
            // item died, directly update game data
            for(int i = slot;i < inventoryCount - 1;i ++)
                backpackSlots[i] = backpackSlots[i + 1];
            if(inventoryCount != 0)
                backpackSlots[inventoryCount - 1] = null;
            inventoryCount --;
            // adjust inventory scroll
            if((slot < backpackCursor || backpackCursor == inventoryCount)
                    && backpackCursor > 0)
                backpackCursor --;
        }

        detailItem = null;
        return deleted;
    }

	/**
	 * Appends to the backpack or to the 22-entry shopSlots list. Returns the new index, or -1 when
	 * full.
	 */
	private int addItem(Bonus item, boolean bag) {
        if(bag) {
            if(inventoryCount < 22) {
                backpackSlots[inventoryCount] = item;
                inventoryCount ++;
                return inventoryCount - 1;
            }
        }
        else {
            if(shopCount < 22) {
                shopSlots[shopCount] = item;
                shopCount ++;
                return shopCount - 1;
            }
        }

        return -1;
    }

	private void pickUpItem(Bonus item) {
        // items of type 14 are taken even when the backpack is full
        if(item.type == 14 || inventoryCount < 22)
        {
            sendPickUp(item.id, false);
            messageTimer = 1000;
            Renderer.setText(targetLabel, "Taking item...");
        }
        else
        {
            sendPickUp(item.id, true);
        }
    }

	/**
	 * Finds a backpack item with uses left whose every attribute, name and description match item.
	 * Returns -1 when none, or when item has no uses left.
	 */
	private int findMatchingItem(Bonus item) {
        if(item.count <= 0)
            return -1;

        Bonus slot;
        for(int j = 0;j < inventoryCount;j ++) {
            slot = backpackSlots[j];
            if(slot != null && slot.count > 0 && slot.useId == item.useId 
            		&& slot.type == item.type && slot.subtype == item.subtype 
            		&& slot.requiredSkill == item.requiredSkill && slot.requiredMagic == item.requiredMagic 
            		&& slot.health == item.health && slot.maxHealth == item.maxHealth && slot.healthFill == item.healthFill 
            		&& slot.mana == item.mana && slot.maxMana == item.maxMana && slot.manaFill == item.manaFill 
            		&& slot.skill == item.skill && slot.damage == item.damage && slot.speed == item.speed 
            		&& slot.imageColumn == item.imageColumn && slot.imageRow == item.imageRow && slot.attack == item.attack 
            		&& slot.defense == item.defense && slot.magic == item.magic 
            		&& slot.weight == item.weight && slot.name.equals(item.name) && slot.description.equals(item.description))
                return j;
        }

        return -1;
    }

	private void buyShopItem(int slot) {
        if(slot < 0 || slot >= shopSlots.length || shopSlots[slot] == null)
            return;

        if(localPlayer.gold < shopSlots[slot].price)
        {
            showMessage("You don't have enough\ngold!");
            return;
        }

        int existingItem;
        // A full backpack still allows the purchase when a matching item is already held.
        if(inventoryCount == 22
                && (existingItem = findMatchingItem(shopSlots[slot])) == -1)
        {
            showMessage("Inventory full!");
            return;
        }

        sendBuy(shopSlots[slot].id, sellerId,
                shopSlots[slot].price,
                shopSlots[slot].saleAmount);

        // Gold is taken locally right after the request is sent, and the label is refreshed.
        localPlayer.gold -= shopSlots[slot].price;
        writeDigits(goldLabel.text, localPlayer.gold, 2, 7);

        shopSlots[slot] = null;

        // The shop list is compacted the same way as the backpack, and the cursor steps back when
        // it falls past the end or the list gets short.
        for(int i = slot;i < shopCount - 1;i ++)
            shopSlots[i] = shopSlots[i + 1];
        if(shopCount != 0)
            shopSlots[shopCount - 1] = null;
        shopCount --;
        // adjust shopCursor, scrolling
        if((shopCount < 3 || shopCursor == shopCount) && shopCursor > 0)
        {
            shopCursor --;
        }
    }

	private void drawCooldownBar() {
		barTop = screenHeight - barHeight - 29;
		activeGraphics.setClip(1, barTop - 1, 7, 28);

		if (targetInRange) {
			activeGraphics.setColor(0, 255, 0);
		} else {
			activeGraphics.setColor(255, 192, 0);
		}

		activeGraphics.fillRect(2, barTop, 6, 26);

		if (actionCooldown > 0) {
			// Share of the 26 px bar still blacked out; with actionDelay 1400 and 700 ms left, 13
			// px are filled from the top. The long product cannot overflow int.
			drawX = (int) (actionCooldown * 26L / actionDelay);
			activeGraphics.setColor(0, 0, 0);
			activeGraphics.fillRect(2, barTop, 6, drawX);
			activeGraphics.setColor(32, 64, 0);
		} else {
			activeGraphics.setColor(0, 80, 0);
		}

		activeGraphics.drawRect(1, barTop - 1, 6, 26);
	}

	private void drawHealthBar(Powerup entity, long time) {
		if (entity == null) {
			return;
		}

		// While the local player's centre (size 4 means 20 px, so +10) is on a peaceful tile, only a
		// 10x6 clip of effectImage is drawn instead of a bar. Anchor 20 is TOP|LEFT.
		if ((entity.id == characterId) && isPeaceful(entity.posX + 10, entity.posY + 10)) {
			centerX = (entity.size * 5) / 2;
			drawX = entity.posX + centerX - viewX - 5;
			drawY = entity.posY - viewY - 8 + 20;
			activeGraphics.setClip(drawX, drawY, 10, 6);
			activeGraphics.drawImage(effectImage, drawX - 32, drawY - 23, 20);
			return;
		}

		if (entity.id != characterId) {
			drawX = entity.posX - viewX;
			drawY = entity.posY - viewY + 20;
			centerY = entity.maxHealth;
			maxMana = entity.maxMana;
		} else {
			drawX = playerScreenX;
			drawY = playerScreenY;
			centerY = currentMaxHealth;
			maxMana = currentMaxMana;
		}

		// The bar sits 4 px above drawY, so it is skipped when it would fall above the screen.
		if (drawY > 3) {
			activeGraphics.setClip(drawX + 4, drawY - 4, 12, 2);

			if (entity.health < centerY) {
				activeGraphics.setColor(0, 0, 0);
				activeGraphics.drawLine(drawX + 4, drawY - 4, 12 + drawX + 4, drawY - 4);
				activeGraphics.drawLine(drawX + 4, drawY - 3, 12 + drawX + 4, drawY - 3);
			}

			activeGraphics.setColor(255, 0, 0);

			// Guards the division; health 30 of 60 draws 6 of the 12 px.
			if (centerY != 0) {
				activeGraphics.drawLine(drawX + 4, drawY - 4, entity.health * 12 / centerY + drawX + 4, drawY - 4);
				activeGraphics.drawLine(drawX + 4, drawY - 3, entity.health * 12 / centerY + drawX + 4, drawY - 3);
			}
		}
	}

	public void keyPressed(int keyCode) {
		CalraRel.globalKeyPressed(this, keyCode);
	}

	/**
	 * All three offer slots and quest ids are cleared and the state set to 20 before the offer is
	 * sent.
	 */
	private void talkToNpc(int npcId, int questId) {
		leftSoftKeyShown = false;
		setRightSoftKey("Cancel");
		Renderer.setText(npcText, "... Please wait ...");
		for (int i = 0; i < 3; i++) {
			Renderer.clearText(answerLines[i]);
			Renderer.setSelectedIndex(answerPanel, -1);
			answerLines[i].enabled = false;
			answerLines[i].selection = -1;
			questIds[i] = 0;
		}
		this.answerCount = -1;
		answerIndex = -1;
		subState = 20;
		sendNpcTalk(npcId, questId);
	}

	private char[] intToChars(int number) {
		int rest = 0;
		int digitCount = 1;
		char[] chars = null;

		rest = number;

		// Counts digits; 0 still yields one digit.
		while ((rest /= 10) != 0) {
			digitCount++;
		}

		if (number < 0) {
			chars = new char[digitCount + 1];
			chars[0] = '-';
		} else {
			chars = new char[digitCount];
		}

		// digits are written from the end so a leading '-' is kept
		int pos = chars.length;
		while (digitCount > 0) {
			// Java's % keeps the dividend's sign, so abs gives the digit for negatives; -305
			// becomes "-305".
			chars[--pos] = (char) (Math.abs(number % 10) + '0');
			number /= 10;
			digitCount--;
		}

		return chars;
	}

	/**
	 * Accepts an optional leading sign. Any other non-digit makes the result 0, so invalid text
	 * cannot be told apart from "0", and a bare sign also gives 0.
	 */
	private int charsToInt(char[] number) {
		int ret = 0;

		if (number != null && number.length > 0) {
			int i = 0;

			if (number[0] == '-' || number[0] == '+') {
				i = 1;
			}

			for (; i < number.length; i++) {
				if (number[i] < '0' || number[i] > '9') {
					return 0;
				}

				ret *= 10;
				ret = ret + (number[i] - '0') % 10;
			}

			if (number[0] == '-') {
				ret *= -1;
			}
		}

		return ret;
	}

	/**
	 * The row is the action bar entry; new states are written through this.subState.
	 */
	private void handleMenuAction(int row) {
		switch (row) {
		case 0:
			setLeftSoftKey("Sel. Target");
			setRightSoftKey("Back");
			if (collectNearbyEntities(true, 0, true) == 0) {
				showError("No one in range.", screenState, 0);
			} else {
				this.subState = 29;
			}

			lastCheckTime = gameTime;
			break;
		case 1:
			setLeftSoftKey("Select");
			setRightSoftKey("Close");
			this.subState = 10;

			resetTooltipScroll();

			detailItem = null;
			buildItemMenu(0);

			return;

		case 2: // stats menu
			if (localPlayer != null) {
				if (localPlayer.attributePoints > 0) {
					setLeftSoftKey("Add Point");
				} else {
					leftSoftKeyShown = false;
				}

				setRightSoftKey("Back");
				updateStatText();
				this.subState = 77;
				return;
			}

			break;
		case 3:
			Renderer.setSelectedIndex(talkMenu, 0);
			Renderer.centerIn(talkMenu, 0, 0, screenWidth, screenHeight);
			this.subState = 15;

			if (!talkFromActionBar) {
				setLeftSoftKey("Select");
				setRightSoftKey("Back");
			}

			break;

		case 4:
			if (collectNearbyEntities(true, 0, true) == 0) {
				showError("No one in range.", screenState, 0);
			} else {
				this.subState = 80;
			}

			break;

		case 5:
			if (questList.entries.size() > 0) {
				showQuestBook(false, true);
			} else {
				showMessage("There are currently\nno active quests.");
			}

			break;
		}
	}

	private void openMessage() {
		if (characterList.entries.size() > 0) {
			int row = Renderer.getListIndex(characterList);
			chatTargetId = chatSenderIds[row];
			// actorsById is keyed by the id as a string. currentCharacter is only a temporary here
			// and is cleared again below.
			currentCharacter = (Powerup) actorsById.get(chatTargetId + "");

			if (currentCharacter != null) {
				chatTargetName = currentCharacter.name.toCharArray();
			} else {
				chatTargetName = null;
			}

			currentCharacter = null;

			if (Renderer.getEntryIcon(characterList, row) == 1) {
				chatInput.bufferSize = tellMaxChars;
				subState = 13;
				Renderer.setChars(chatHistory, (char[]) Renderer.getSelectedItem(characterList));
				setLeftSoftKey("Send");
				setRightSoftKey("Back");
			}

			Renderer.markEntryRead(characterList, row);
		} else if (this.subState == 33) {
			this.subState = 32;
			setLeftSoftKey("Options");
			setRightSoftKey("Close");
		}
	}

	private void selectCharacter() {
		if ((characterList.entries.size() > 0)
				&& (Renderer.getSelectedItem(characterList) != null)) {
			screenState = 10;
			showStatus("Selecting character..");
			leftSoftKeyShown = false;
			localPlayer = (Powerup) Renderer.getSelectedItem(characterList);
			moveDirection = 2;
			localPlayer.direction = 2;
			// These copies of the maximum values are what drawHealthBar uses for the local player
			// instead of the entity's own fields.
			currentMaxHealth = localPlayer.maxHealth;
			currentMaxMana = localPlayer.maxMana;
			currentAttack = localPlayer.attack;
			currentDefense = localPlayer.defense;
			currentSkill = localPlayer.skill;
			currentMagic = localPlayer.magic;
			currentDamage = localPlayer.damage;
			currentHealthFill = localPlayer.healthFill;
			currentManaFill = localPlayer.manaFill;
			acceptCharacters = false;
			classId = localPlayer.iconId;
			characterId = localPlayer.id;
			sendChooseCharacter(characterId);
		} else {
			showError("No character selected", 11, 0);

			if (this.subState == 70) {
				setLeftSoftKey("Options");
			}
		}
	}

	/**
	 * Keys 1, 2, 5 and 6 pick directions 0, 3, 1 and 2. While cooldown is positive nothing changes, yet
	 * true is still returned, so the key counts as used.
	 */
	private boolean setMoveDirection(int action) {
		if (cooldown <= 0) {
			switch (action) {
			case UP:
				if (moveDirection != 0) {
					moveChanged = true;
				}

				moveDirection = 0;
				moving = true;
				break;
			case LEFT:
				if (moveDirection != 3) {
					moveChanged = true;
				}

				moveDirection = 3;
				moving = true;
				break;
			case RIGHT:
				if (moveDirection != 1) {
					moveChanged = true;
				}

				moveDirection = 1;
				moving = true;
				break;
			case DOWN:
				if (moveDirection != 2) {
					moveChanged = true;
				}

				moveDirection = 2;
				moving = true;
				break;
			default:
				return false;
			}
		}

		return true;
	}

	/**
	 * True when the target centre lies within the item's range, or 45 px without an item, both
	 * centres are on non-peaceful tiles, and no tile flagged 0x20 lies on the sampled line between
	 * them. Distances stay squared to avoid a square root.
	 */
	private boolean hasClearPath(Effect target, Bonus weapon) {
		int x_start = localPlayer.posX
				+ ((localPlayer.size * 5) / 2);
		int y_start = localPlayer.posY
				+ ((localPlayer.size * 5) / 2);
		int x_end = target.posX
				+ ((target.size * 5) / 2);
		int y_end = target.posY
				+ ((target.size * 5) / 2);
		int x_diff = x_start - x_end, y_diff = y_start - y_end;
		boolean ret = false;

		if (weapon != null) { // item range
			ret = ((target != null) && ((x_diff * x_diff)
					+ (y_diff * y_diff) <= (weapon.range * weapon.range)));
			ret = ret && !isPeaceful(x_end, y_end); // is it peaceful?
			ret = ret && !isPeaceful(x_start, y_start); // is it peaceful?
		} else { // attack range
			ret = ((target != null) && ((x_diff * x_diff)
					+ (y_diff * y_diff) <= (45 * 45)));
			ret = ret && !isPeaceful(x_end, y_end); // is it peaceful?
			ret = ret && !isPeaceful(x_start, y_start); // is it peaceful?
		}

		// Targets on the same row or column as the player skip the tile walk, so only the two end
		// points are tested there.
		if (!ret || (x_diff == 0) || (y_diff == 0)) {
			return ret;
		}

		int x_pos = 0, y_pos = 0;
		int x_frac = 0, y_frac = 0;
		int x_add = 24, y_add = 24;
		int x_suboffset = 0, y_suboffset = 0;
		int tileX, tileY;

		if (x_diff > 0) {
			x_add = -24;
		}

		if (y_diff > 0) {
			y_add = -24;
		}

		// Fixed-point stepping scaled by 100: the longer axis moves one 24 px tile per step and
		// the shorter axis gets the proportional share. Example: x_diff -96, y_diff -40 gives
		// -4000 / -96 = 41, times 24 = 984, so y_add 9 and a carried fraction of 84 per step.
		if ((x_diff * x_diff) > (y_diff * y_diff)) {
			y_suboffset = ((y_diff * 100) / x_diff) * x_add;
			y_add = y_suboffset / 100;
			y_suboffset %= 100;
		} else if ((y_diff * y_diff) > (x_diff * x_diff)) {
			x_suboffset = ((x_diff * 100) / y_diff) * y_add;
			x_add = x_suboffset / 100;
			x_suboffset %= 100;
		}

		// step from the player towards the target while there are still points to check
		while (((x_pos * x_pos) < (x_diff * x_diff))
				&& ((y_pos * y_pos) < (y_diff * y_diff))) {
			x_frac += x_suboffset;
			y_frac += y_suboffset;

			// Comparing squares catches both positive and negative fractions; once a whole pixel
			// (100 units) has built up it moves into the position.
			if ((x_frac * x_frac) >= 10000) {
				x_pos += x_frac / 100;
				x_frac %= 100;
			}

			if ((y_frac * y_frac) >= 10000) {
				y_pos += y_frac / 100;
				y_frac %= 100;
			}

			x_pos += x_add;
			y_pos += y_add;

			// Clamp an overshoot to the target offset (-x_diff, because x_diff is start minus
			// end); this also ends the loop, since the square then equals and no longer stays
			// below.
			if ((x_pos * x_pos) > (x_diff * x_diff)) {
				x_pos = -x_diff;
			}

			if ((y_pos * y_pos) > (y_diff * y_diff)) {
				y_pos = -y_diff;
			}

			// get tile coords...
			tileX = (x_start + x_pos) / 24;
			tileY = (y_start + y_pos) / 24;

			// if in range of world...
			if ((tileX >= 0) && (tileX < mapWidth) && (tileY >= 0)
					&& (tileY < mapHeight)) {
				// if tile has solid flag, return false
				if ((tileFlags[tileX][tileY] & 0x20) == 0x20) {
					ret = false;

					break;
				}
			}
		}

		return ret;
	}

	private void moveTargetCursor(int action, int key, int selectState, int chosenState) {
		int prev = targetIndex; // store previous value
		if ((action == FIRE) || (key == -6)) {
			subState = chosenState;
			if ((targetIndex >= 0) && (targetIndex < entityList.length)) {
				currentCharacter = entityList[targetIndex];

				if (currentCharacter != null) {
					chatTargetId = currentCharacter.id;
					chatTargetName = currentCharacter.name.toCharArray();
				}

				currentCharacter = null;
			}
		} else {
			switch (action) {
			case UP:
				++targetIndex;
				break;
			case LEFT:
				--targetIndex;
				break;
			case RIGHT:
				++targetIndex;
				break;
			case DOWN:
				--targetIndex;
				break;
			default:
				if (key == -7) {
					resetToActionMenu();
					targetIndex = 0;
				}

				break;
			}
		}

		// Moving back past 0 wraps to the last filled slot; moving forward past the end or onto an
		// empty slot wraps to the first filled one.
		if (targetIndex < 0) {
			targetIndex = entityList.length - 1;

			while ((targetIndex > 0)
					&& (entityList[targetIndex] == null)) {
				--targetIndex;
			}
		} else if ((targetIndex >= entityList.length)
				|| (entityList[targetIndex] == null)) {
			targetIndex = 0;

			while ((targetIndex < entityList.length - 1)
					&& (entityList[targetIndex] == null)) {
				++targetIndex;
			}
		}

		if (((prev) != (targetIndex)) && (entityList[targetIndex] != null)
				&& (subState == selectState)) {
			Renderer.setText(targetLabel, entityList[targetIndex].name + " (L."
					+ entityList[targetIndex].level + ")");
		}
	}

	/**
	 * Overlap test of the sprite's box, size*5 px square, against the view widened by frameSize on
	 * every side.
	 */
	private boolean isInViewRange(Effect sprite, int margin) {
		return (sprite != null)
				&& ((sprite.posX
						+ ((sprite.size * 5))) > (viewX
								- margin))
				&& (sprite.posX < (viewX + screenWidth
						+ margin))
				&& ((sprite.posY
						+ ((sprite.size * 5))) > (viewY
								- margin))
				&& (sprite.posY < (viewY + viewHeight
						+ margin));
	}

	/**
	 * The cursor covers two rows of 11 cells, 0-10 and 11-21. Keys 1 and 6 jump a row and keys 2
	 * and 5 step by one, so stepping right from 10 goes to 11.
	 */
	private boolean moveGridCursor(int action, boolean backpack) {
		int currentCursor = ((backpack) ? this.backpackCursor : shopCursor);
		boolean keyUsed = true;

		switch (action) {
		case UP:
			if (currentCursor > 10) {
				currentCursor -= 11;
			}

			break;
		case LEFT:
			if (currentCursor > 0) {
				--currentCursor;
			}

			break;
		case RIGHT:
			if (currentCursor < 21) {
				++currentCursor;
			}

			break;
		case DOWN:
			if (currentCursor < 11) {
				currentCursor += 11;
			}

			break;
		default:
			keyUsed = false;
		}

		if (backpack) {
			this.backpackCursor = currentCursor;
		} else {
			shopCursor = currentCursor;
		}

		// The timer is reset even when the key was not used.
		resetTooltipScroll();

		return keyUsed;
	}

	private void resetChat() {
		Renderer.clearText(chatHistory);
		Renderer.refresh(chatInput);
		Renderer.setSelectedIndex(chatPanel, 1);
		chatTargetName = null;
		chatTargetId = -1;
	}

	private void restoreChatPanel() {
		// Grows the panel upwards by the input height plus one separator pixel; shrinkChatPanel
		// undoes exactly this, so the two must stay paired.
		chatPanel.height += chatHistory.height + 1;
		chatPanel.y -= chatHistory.height + 1;
		chatInput.bufferSize = tellMaxChars;
		Renderer.refresh(chatInput);
		Renderer.addChild(chatPanel, chatHistory, 0);
		resetChat();
	}

	private void shrinkChatPanel() {
		chatPanel.height -= chatHistory.height + 1;
		chatPanel.y += chatHistory.height + 1;
		chatInput.bufferSize = sayMaxChars;
		Renderer.addChild(chatPanel, null, 0);
	}

	private void showQuestBook(boolean detail, boolean enterState) {
		if (enterState) {
			if (detail) {
				subState = 26;
				leftSoftKeyShown = false;
				setRightSoftKey("Back");
			} else {
				subState = 23;
				Renderer.setListIndex(questList, 0);
				setLeftSoftKey("Options");
				setRightSoftKey("Close");
			}
		}

		boolean showPanels = !detail;

		// Item 0 takes the first value and every later item takes the opposite. List mode shows
		// only item 0, and the detail mode shows everything except item 0.
		for (int i = 0; i < questBook.children.length; ++i) {
			questBook.children[i].visible = showPanels;
			showPanels = (i == 0) ? !showPanels : showPanels;
		}
	}

	/*
	 * Shows the top 5 list header and the 'entering world' label, then requests the list.
	 */
	private void showTopFive() {
		Renderer.clearText(topFiveBox);
		Renderer.setText(passwordLabel, "Top 5 characters:", false);
		// passwordLabel must be placed before topFiveBox, whose top is derived from it.
		passwordLabel.y = mapProgressBar.y + mapProgressBar.height
				+ 42;
		Renderer.centerHorizontally(passwordLabel, 0, screenWidth);
		topFiveBox.y = passwordLabel.y + passwordLabel.height + 10;

		if ((worldName != null) && (worldName.length() > 0)) {
			Renderer.setText(usernameLabel, "Loading " + worldName, false);
		} else {
			Renderer.setText(usernameLabel, "Entering world..", false);
		}

		usernameLabel.y = mapProgressBar.y - font.charHeight - 2;
		Renderer.centerHorizontally(usernameLabel, 0, screenWidth);
		sendTopListRequest(0, 5); // asking for TOP5
	}

	/**
	 * Fills entityList with up to 16 other actors overlapping the view grown by offset and inset
	 * by 3 px, sorted by squared distance. The rest is padded with null and the count is returned.
	 */
	private synchronized int collectNearbyEntities(boolean alwaysSelectFirst, int offset,
			boolean disableSorting) {
		if (localPlayer == null) {
			return 0;
		}

		int x = 0;
		int i = 0;
		int sx0 = viewX - offset;
		int sx1 = viewX + screenWidth + offset;
		int sy0 = viewY - offset;
		int sy1 = viewY + viewHeight + offset;

		// Taken before the reset so the previous selection can be found again after the list is
		// rebuilt.
		Powerup previousSelection = entityList[targetIndex];

		targetIndex = 0; // reset current ssi
		Enumeration e = actorsById.elements();

		while (e.hasMoreElements() && (i < entityList.length)) {
			Powerup ent;

			if (((ent = (Powerup) e.nextElement()) != null)
					&& (ent.id != characterId) && // dont add self
					((ent.posX + ((ent.size * 5))) >= (sx0 + 3)) && // if entity is inside the view area
					(ent.posX <= (sx1 - 3)) && ((ent.posY
							+ ((ent.size * 5))) >= (sy0 + 3)) && (ent.posY <= (sy1 - 3))) {
				// create keys for sorting!
				entityList[i] = ent;

				// When disableSorting is set the list is still sorted; only the selection is
				// forced back to slot 0.
				if (!disableSorting) {
					if ((entityList[i] != null) && (entityList[i] == previousSelection)) {
						targetIndex = i;
					}
				}

				int xs = localPlayer.posX
						+ ((localPlayer.size * 5) / 2); // own center X
				int ys = localPlayer.posY
						+ ((localPlayer.size * 5) / 2); // own center Y
				int xc = ent.posX
						+ ((ent.size * 5) / 2); // this center X
				int yc = ent.posY
						+ ((ent.size * 5) / 2); // this centerY
				x = xs - xc;
				int y = ys - yc;
				distances[i] = (x * x) + (y * y);
				++i;
			}
		}

		sortNearbyByDistance(i);

		if (disableSorting) {
			targetIndex = 0;
		}

		int ret = i;

		// add null elements
		while (i < entityList.length) {
			entityList[i] = null;
			++i;
		}

		// make sure targetLabel shows correct info
		if (entityList[targetIndex] == null) {
			Renderer.clearText(targetLabel);
		} else {
			if (alwaysSelectFirst
					|| (entityList[targetIndex] != previousSelection)) {
				Renderer.setText(targetLabel, entityList[targetIndex].name + " (L."
						+ entityList[targetIndex].level + ")");
			}
		}

		return ret;
	}

	/*
	 * Keeps targetIndex on the same entity while the list is re-sorted.
	 */
	private void sortNearbyByDistance(int length) {
		// sort the closest entities using a bubble sort
		int i = length;

		while (--i >= 0) {
			for (int j = 0; j < i; ++j) {
				if (distances[j] > distances[j + 1]) {
					// swap...
					int tmp = distances[j];
					distances[j] = distances[j + 1];
					distances[j + 1] = tmp;
					Powerup swap = entityList[j];
					entityList[j] = entityList[j + 1];
					entityList[j + 1] = swap;

					if (targetIndex == j) {
						targetIndex = j + 1;
					} else if (targetIndex == (j + 1)) {
						targetIndex = j;
					}
				}
			}
		}
	}

	private void resetToActionMenu() {
		moving = false;
		moveChanged = false;
		subState = 0;
		subState2 = 0;
		setLeftSoftKey("Action");
		setRightSoftKey("Game");
	}

	private void showStatus(String message) {
		Renderer.setText(statusLabel, message, true);
		Renderer.centerIn(statusLabel, 0, 0, screenWidth,
				screenHeight);
	}

	public void keyReleased(int keyCode) {
		CalraRel.globalKeyReleased(this, keyCode);
	}

	public void keyRepeated(int keyCode) {
		CalraRel.globalKeyRepeated(this, keyCode);
	}

	private void expectReply(char code0, char code1, char code2, char code3,
			int timeoutSeconds, int timeoutScreen, int timeoutSubState, String timeoutMessage,
			String timeoutLeftKey, String timeoutRightKey) {
		// expectedReply must hold at least four chars before this is called.
		expectedReply[0] = code0;
		expectedReply[1] = code1;
		expectedReply[2] = code2;
		expectedReply[3] = code3;

		if (timeoutMessage == null) {
			this.timeoutMessage = "Network timeout!";
		} else {
			this.timeoutMessage = timeoutMessage;
		}

		this.timeoutSubState = timeoutSubState;
		this.timeoutScreen = timeoutScreen;
		this.timeoutLeftKey = timeoutLeftKey;
		this.timeoutRightKey = timeoutRightKey;

		// timeoutSeconds is scaled by 1000 before being stored.
		replyTimeout = timeoutSeconds * 1000;
	}

	// Handles one packet from the server: byte 0 is the length, bytes 1-3 the command code.
	private boolean processMessage(byte[] message) {
		if (message != null) {
			bytesDone += message[0];
			if (debugLogging) updateTrafficLabel();
			if (debugLevel >= 2) {
				CalraRel.out.println("Message " + (char) message[1] + (char) message[2] + (char) message[3]);
			}
			if (replyTimeout > 0) {
				matchFound = true;
				scratchA = 0;
				while (scratchA < 4) {
					if (expectedReply[scratchA] == 0 || expectedReply[scratchA]
							== (char) message[1 + scratchA]) {
						scratchA++;
						continue;
					}
					matchFound = false;
					break;
				}
				if (matchFound) {
					replyTimeout = -1;
				}
			}
			if (message[1] == 115) {
				if (message[2] == 103 && message[3] == 115) {
					if (screenState == 6) {
						scratchA = message[4];
						scratchB = message[5];
						scratchC = message[6];
						scratchD = message[7];
						if (scratchA < 0) scratchA += 256;
						if (scratchB < 0) scratchB += 256;
						if (scratchC < 0) scratchC += 256;
						if (scratchD < 0) scratchD += 256;
						settingValue = new StringBuffer().append(scratchA).append(".").append(scratchB).append(".").append(scratchC).append(".").append(scratchD).toString();
						Renderer.addEntry(characterList, new String(message, 9, message[8]), settingValue);
						settingValue = null;
					}
				} else {
					if (message[2] == 103 && message[3] == 105) {
						int requiredPatch = 0;
						byte requiredMajor = message[8];
						int requiredMinor;
						if ((requiredMinor = message[9] / 10) == 0) {
							requiredMinor = message[9] % 10;
						} else {
							requiredPatch = message[9] % 10;
						}
						if (requiredMajor < 1 || requiredMajor == 1 && (requiredMinor < 2 || requiredMinor == 2 && requiredPatch <= 0)) {
							if (debugLevel > 0) {
								CalraRel.out.println("Using version: "
										+ message[8] + "."
										+ message[9] + " OK.");
							}
							screenState = 1;
							showLoginMenu();
							setLeftSoftKey("Select");
						} else {
							if (debugLevel > 0) {
								CalraRel.out.println("Error: Server requires client version: "
										+ message[8] + "."
										+ message[9]);
							}
							resetSession();
							disconnect();
							showError("Server requires version:\n1.2.0\n\nGet new version at:\nwww.studio.example", 0, 1);
							connectFailed = false;
							connectFrames = 0;
						}
					} else {
						if (message[2] == 108 && message[3] == 103) {
							sendJoinGame("FantasyWorlds");
							return true;
						}
						if (message[2] == 108 && message[3] == 102) {
							screenState = 9;
							leftSoftKeyShown = true;
							return true;
						}
						if (message[2] != 108 || message[3] != 111) {
							return false;
						}
						characterId = 0;
						accountId = 0;
						if (screenState != 12 && screenState != 9 && screenState != 1) {
							connectionOk = false;
							connected = false;
							screenState = 24;
							showError("Server disconnected.\nLogin again.\nExit.", 20, 0);
						}
						return true;
					}
				}
			} else if (message[1] == 103) {
				if (message[2] == 106 && message[3] == 111) {
					if (joinedGame == null) {
						joinedGame = "FantasyWorlds";
						if (screenState == 13) {
							sendRegister(userName, password);
						} else {
							login(userName, password);
						}
					} else if (travelPending) {
						if (debugLevel >= 2) {
							CalraRel.out.println("requesting: " + worldId);
						}
						sendMapRequest(worldId);
						areaChanged = true;
						screenState = 16;
						subState = 0;
						joinedGame = worldName;
						travelPending = false;
					}
					return true;
				}
				if (message[2] != 108 || message[3] != 103 || joinedGame == null) {
					return false;
				}
				showTopFive();
				screenState = 15;
			} else if (message[1] == 97) {
				if (message[2] == 112 && message[3] == 100) {
					mapUpdateCount++;
					int offset = message[4] * this.mapWidth;
					if (message[4] >= 0 && this.tileFlags != null && 5 + this.mapWidth <= message.length) {
						for (int index = 0; index < this.mapWidth; index++) {
							int column = (index + offset) % this.mapWidth;
							int row = (index + offset) / this.mapWidth;
							if (column < this.tileFlags.length && this.tileFlags[column] != null
									&& row < this.tileFlags[column].length) {
								this.tileFlags[column][row] = message[5 + index];
							}
						}
					}
					return true;
				}
				if (message[2] == 112 && message[3] == 99
						&& message[4] == 105 && (subState == 55 || screenState == 10 || reconnecting)) {
					actorsById.clear();
					itemsById.clear();
					actorsById.put(new StringBuffer().append("").append(characterId).toString(), localPlayer);
					int id;
					if ((id = readShort(message[5], message[6])) == worldId && !reconnecting) {
						centerView(readShort(message[11], message[12]),
								readShort(message[13], message[14]));
						moving = false;
						moveChanged = false;
						sendEnterArea();
					} else {
						reconnecting = false;
						worldId = id;
						if (message[0] > 15) {
							worldName = new String(message, 16, message[15]);
							worldHost = new String(message, 17 + worldName.length(), message[16 + worldName.length()]);
						}
						if (!serverHost.equals(worldHost)) {
							reconnecting = true;
							resetSession();
							disconnect();
							serverHost = worldHost;
							connect();
							screenState = 4;
						} else {
							moving = false;
							moveChanged = false;
							if (worldName == null || worldName.equals("")) {
								showError("Cannot load playfield.", 20, 0);
							} else {
								travelPending = true;
								showStatus("Travelling to\nworld..");
								screenState = 10;
								subState = 0;
								if (localPlayer != null && actorsById != null) {
									actorsById.clear();
									actorsById.put(new StringBuffer().append("").append(characterId).toString(), localPlayer);
									if (itemsById != null) {
										itemsById.clear();
									}
								}
								if (joinedGame != null && !joinedGame.equals("FantasyWorlds")) {
									sendLeaveGame();
								} else {
									showTopFive();
									screenState = 15;
								}
								mapStartRow = worldName.length() + worldHost.length();
								scratchA = 18 + mapStartRow;
								scratchB = scratchA
										+ message[17 + mapStartRow] - 1;
								enemyGfxCount = 0;
								enemyGfxIndex = 0;
								if (scratchB >= scratchA) {
									enemyGfxCount = scratchB - scratchA + 1;
									enemyGfxIds = new byte[enemyGfxCount];
									System.arraycopy(message, scratchA, enemyGfxIds, 0, enemyGfxCount);
									enemyGfxIndex = 0;
									matchFound = false;
									scratchA = 0;
									while (scratchA < enemyImages.length) {
										matchFound = false;
										scratchB = 0;
										while (scratchB < enemyGfxIds.length && !matchFound) {
											if (scratchA == enemyGfxIds[scratchB]) {
												matchFound = true;
											}
											scratchB++;
										}
										if (!matchFound) {
											this.enemyImages[scratchA] = null;
										}
										scratchA++;
									}
									System.gc();
								}
							}
							setArea(message[7], message[8], message[9], message[10]);
							Renderer.setText(loadingLabel, "Loading background gfx 0", false);
							Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
							loadingLabel.y = gfxProgressBar.y - 8;
							centerView(readShort(message[11], message[12]), readShort(message[13], message[14]));
						}
					}
					return true;
				}
			} else if (message[1] == 102) {
				if (message[2] == 108 && message[3] == 103) {
					if (userName != null && password != null) {
						settingsStore.putValue("clientname", userName.trim());
						settingsStore.putValue("clientpass", password.trim());
					}
					accountId = readInt(message[4], message[5],
							message[6], message[7]);
					if (debugLevel >= 2) {
						CalraRel.out.println("FW login granted, user DB_ID: " + accountId);
					}
					if (!reconnecting) {
						screenState = 11;
						connectFrames = 0;
						subState = 0;
						setLeftSoftKey("Options");
						buildActionMenu(0);
						acceptCharacters = true;
						prepareScreen();
						buildScreen();
						sendCharacterListRequest(accountId);
					} else {
						screenState = 10;
						sendChooseCharacter(characterId);
					}
					return true;
				}
				if (message[2] == 108 && message[3] == 100) {
					screenState = 1;
					setLeftSoftKey("Select");
					characterId = 0;
					joinedGame = null;
					sendLeaveGame();
					if (message[4] >= -1) {
						showError("Login failed.", 1, 0);
						leftSoftKeyShown = true;
					} else if (message[4] == -2) {
						showError("Your account has expired!\nSee www.studio.example\nFor information on\nhow to reactivate\nyour account.", 1, 0);
						leftSoftKeyShown = true;
					}
					return true;
				}
				if (message[2] == 108 && message[3] == 108) {
					characterId = 0;
					accountId = 0;
					screenState = 24;
					showError("Someone else has logged in with your username.\nExit.", 20, 0);
					connectionAlive = false;
					return true;
				}
				if (message[2] == 114 && message[3] == 115) {
					login(userName, password);
					showStatus("User registered.\nLogging in..");
					screenState = 10;
					leftSoftKeyShown = false;
					return true;
				}
				if (message[2] == 114 && message[3] == 102) {
					screenState = 1;
					setLeftSoftKey("Select");
					characterId = 0;
					joinedGame = null;
					sendLeaveGame();
					showError("User name already taken.", 1, 0);
					return true;
				}
				if (message[2] == 99 && message[3] == 102) {
					if (screenState == 10) {
						scratchA = message[4];
						showError(new StringBuffer().append("Action failed.\nMax. characters: ").append(scratchA).toString(), 11, 0);
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
					}
					return true;
				}
				if (message[2] == 99 && message[3] == 111) {
					characterList.selectionColor = 0x990000;
					screenState = 11;
					subState = 71;
					setLeftSoftKey("Select");
					setRightSoftKey("Cancel");
					acceptCharacters = false;
					buildScreen();
					return true;
				}
				if (message[2] == 99 && message[3] == 97) {
					if (!acceptCharacters) {
						return true;
					}
					pendingActor = new Powerup();
					pendingActor.id = readInt(message[4], message[5],
							message[6], message[7]);
					pendingActor.iconId = message[8];
					pendingActor.posX = readShort(message[11], message[12]);
					pendingActor.posY = readShort(message[13], message[14]);
					pendingActor.imageColumn = message[15];
					pendingActor.imageRow = message[16];
					pendingActor.health = readShort(message[17], message[18]);
					pendingActor.maxHealth = readShort(message[19], message[20]);
					pendingActor.healthFill = message[21];
					pendingActor.mana = readShort(message[22], message[23]);
					pendingActor.maxMana = readShort(message[24], message[25]);
					pendingActor.manaFill = message[26];
					pendingActor.attack = readShort(message[27], message[28]);
					pendingActor.defense = readShort(message[29], message[30]);
					pendingActor.skill = readShort(message[31], message[32]);
					pendingActor.magic = readShort(message[33], message[34]);
					pendingActor.damage = readShort(message[35], message[36]);
					pendingActor.gold = readInt(message[37], message[38],
							message[39], message[40]);
					pendingActor.level = message[41];
					pendingActor.attributePoints = readShort(message[42], message[43]);
					pendingActor.experience = readInt(message[44], message[45],
							message[46], message[47]);
					pendingActor.name = new String(message, 50, message[48]);
					pendingActor.info = new String(message, 50 + message[48], message[49]);
					pendingActor.type = 0;
					pendingActor.frame = 0;
					pendingActor.size = 4;
					if (characterList.entries.size() == 0) {
						Renderer.addMenuItem(actionMenu, "Rename", 2, false, true);
						Renderer.addMenuItem(actionMenu, "Delete", 3, false, true);
					}
					Renderer.addEntry(characterList, pendingActor.name, pendingActor);
					Renderer.setEntryIcon(characterList, characterList.entries.size() - 1, pendingActor.iconId);
					pendingActor = null;
					return true;
				}
				if (message[2] == 99 && message[3] == 100) {
					if (subState == 74) {
						subState = 0;
						leftSoftKeyShown = true;
						buildScreen();
						acceptCharacters = true;
						sendCharacterListRequest(accountId);
						return true;
					}
				} else if (message[2] == 109 && message[3] == 97) {
					statGains[0] = message[4];
					statGains[1] = message[5];
					statGains[2] = message[10];
					statGains[3] = message[6];
					statGains[4] = message[7];
					statGains[5] = message[8];
					statGains[6] = message[9];
				} else {
					if (message[2] == 117 && message[3] == 111) {
						return true;
					}
					if (message[2] == 104 && message[3] == 108) {
						for (int idx = 0; idx < 10; idx++) {
							if (idx < message[11]) {
								topFiveLine[3 + idx] = (char) message[12
										+ idx];
							} else {
								topFiveLine[3 + idx] = 0x0020;
							}
						}
						writeDigits(topFiveLine, message[6], 0, 0);
						int score = readInt(message[7], message[8],
								message[9], message[10]);
						writeNumber(topFiveLine, score, 15, 20, false);
						Renderer.appendText(topFiveBox, topFiveLine);
						return true;
					}
					if (message[2] == 97 && message[3] == 111) {
						byte kind = message[8];
						int id = readInt(message[4], message[5],
								message[6], message[7]);
						if (kind < 2) {
							if (id == characterId) {
								moveStep = 3;
								localPlayer.posX = readShort(message[18], message[19]);
								localPlayer.posY = readShort(message[20], message[21]);
								centerView(localPlayer.posX, localPlayer.posY);
								moveDirection = localPlayer.direction;
								localPlayer.name.toLowerCase().toCharArray();
								inWorld = true;
								actorsById.put(new StringBuffer().append("").append(localPlayer.id).toString(), localPlayer);
								if (firstEnter) {
									sendInventoryRequest(characterId);
									sendQuestListRequest();
									firstEnter = false;
								}
								resetToActionMenu();
								writeDigits(levelBox.text, localPlayer.level, 0, 1);
								writeDigits(experienceBox.text, localPlayer.experience, 2, 7);
								writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
								levelExperience = ((localPlayer.level + 1) * (localPlayer.level + 2) * 100) / 2
										- (localPlayer.level * (localPlayer.level + 1) * 100) / 2;
								experienceProgress = localPlayer.experience - localPlayer.level * (localPlayer.level + 1) * 100 / 2;
							} else if (subState != 55) {
								pendingActor = new Powerup();
								pendingActor.id = readInt(message[4], message[5],
										message[6], message[7]);
								pendingActor.type = message[8];
								pendingActor.iconId = message[9];
								pendingActor.stateFlags = readInt(message[10], message[11],
										message[12], message[13]);
								pendingActor.frame = message[14];
								pendingActor.imageColumn = message[15];
								pendingActor.imageRow = message[16];
								pendingActor.size = message[17];
								pendingActor.posX = readShort(message[18], message[19]);
								pendingActor.posY = readShort(message[20], message[21]);
								pendingActor.level = message[22];
								pendingActor.name = new String(message, 25, message[23]);
								pendingActor.info = new String(message, 25 + message[23], message[24]);
								pendingActor.direction = 2;
								if (actorsById.containsKey(new StringBuffer().append("").append(pendingActor.id).toString())) {
									actorsById.remove(new StringBuffer().append("").append(pendingActor.id).toString());
								}
								actorsById.put(new StringBuffer().append("").append(pendingActor.id).toString(), pendingActor);
							}
							pendingActor = null;
						} else if (subState != 55) {
							pendingItem = new Bonus();
							pendingItem.id = readInt(message[4], message[5],
									message[6], message[7]);
							pendingItem.type = message[8];
							pendingItem.iconId = message[9];
							pendingItem.stateFlags = readInt(message[10], message[11],
									message[12], message[13]);
							pendingItem.frame = message[14];
							pendingItem.imageColumn = message[15];
							pendingItem.imageRow = message[16];
							pendingItem.size = message[17];
							pendingItem.posX = readShort(message[18], message[19]);
							pendingItem.posY = readShort(message[20], message[21]);
							pendingItem.name = new String(message, 25, message[23]);
							pendingItem.info = new String(message, 25 + message[23], message[24]);
							if (itemsById.containsKey(new StringBuffer().append("").append(pendingItem.id).toString())) {
								itemsById.remove(new StringBuffer().append("").append(pendingItem.id).toString());
							}
							itemsById.put(new StringBuffer().append("").append(pendingItem.id).toString(), pendingItem);
							pendingItem = null;
						}
						return true;
					}
					if (message[2] == 114 && message[3] == 111) {
						if (message[8] < 2) {
							onPlayerLeft(readInt(message[4], message[5],
									message[6], message[7]));
						} else {
							pendingItem = (Bonus) itemsById.get(new StringBuffer().append("").append(readInt(message[4], message[5],
									message[6], message[7])).toString());
							itemsById.remove(new StringBuffer().append("").append(readInt(message[4], message[5],
									message[6], message[7])).toString());
						}
						return true;
					}
					if (message[2] == 109 && message[3] == 111) {
						int actorId = readInt(message[4], message[5],
								message[6], message[7]);
						pendingActor = (Powerup) actorsById.get(new StringBuffer().append("").append(actorId).toString());
						if (pendingActor != null) {
							pendingActor.posX = (short) readShort(message[9], message[10]);
							pendingActor.posY = (short) readShort(message[11], message[12]);
							pendingActor.direction = message[8];
							pendingActor.frame = (byte) ((pendingActor.frame + 1) % 2);
							if (pendingActor == localPlayer) {
								centerView(localPlayer.posX, localPlayer.posY);
								moving = false;
							}
						} else if (subState != 55) {
							sendObjectRequest(actorId);
						}
						pendingActor = null;
						return true;
					}
					if (message[2] == 97 && message[3] == 105) {
						int itemId = readInt(message[4], message[5],
								message[6], message[7]);
						int slot = -1;
						scratchA = 0;
						while (scratchA < inventoryCount) {
							if (backpackSlots[scratchA] != null
									&& backpackSlots[scratchA].id == itemId) {
								unequipItem(backpackSlots[scratchA], false, false);
								slot = scratchA;
								break;
							}
							scratchA++;
						}
						if (inventoryCount < 22 || slot > -1) {
							pendingItem = new Bonus();
							readItemData(pendingItem, message);
							if (message[50] > 0) {
								equipItem(pendingItem, false, false);
							}
							pendingItem.equipped = message[50];
							if (slot > -1) {
								detailItem = null;
								backpackSlots[slot] = pendingItem;
							} else {
								addItem(pendingItem, true);
							}
							if (screenState == 17 && slot == -1) {
								showNotice(new StringBuffer().append("Added item: ").append(pendingItem.name).toString(), 3000L, message[51]);
							}
							pendingItem = null;
						}
						return true;
					}
					if (message[2] == 97 && message[3] == 102) {
						if ((message[8] & 1) == 1 && subState == 0) {
							if ((message[8] & 2) == 2) {
								showMessage("Can't take quest item.");
							} else {
								showMessage("Inventory full!");
							}
						}
						if (debugLevel >= 2) {
							CalraRel.out.println("add item failed.");
						}
						return true;
					}
					if (message[2] == 99 && message[3] == 105) {
						int itemId = readInt(message[4], message[5],
								message[6], message[7]);
						int gold = readInt(message[8], message[9],
								message[10], message[11]);
						int amount = readShort(message[12], message[13]);
						if (gold > 0) {
							localPlayer.gold += gold;
							if (localPlayer.gold > 999999) {
								localPlayer.gold = 999999;
							}
							writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
						}
						matchFound = false;
						int slot = 0;
						while (slot < inventoryCount) {
							if (backpackSlots[slot] != null
									&& backpackSlots[slot].id == itemId) {
								if (slot == backpackCursor && ((subState == 90 || subState == 94) && amount == 0 || subState == 11)) {
									int previousSubState = subState;
									subState = 10;
									resetTooltipScroll();
									setLeftSoftKey("Select");
									setRightSoftKey("Close");
									if (previousSubState != 11) {
										showMessage("Item was removed!");
									}
								}
								int stack;
								if ((stack = backpackSlots[slot].count) < 0) {
									stack = 1;
								}
								int newCount;
								if ((newCount = stack - amount) <= 0) {
									newCount = -1;
								}
								if (gold > 0) {
									showNotice(new StringBuffer().append("Item was bought:\n").append(backpackSlots[slot].name).append("(")
											.append(gold).append(" G)").toString(), 5000L, (byte) 0);
									if (amount > 0) {
										backpackSlots[slot].saleAmount = 0;
										backpackSlots[slot].forSale = 0;
									}
								}
								reduceItemDurability(slot, newCount, false, false);
								break;
							}
							slot++;
						}
						return true;
					}
					if (message[2] == 104 && message[3] == 112) {
						int sourceId = readInt(message[4], message[5],
								message[6], message[7]);
						int targetId = readInt(message[8], message[9],
								message[10], message[11]);
						Effect source = (Powerup) actorsById
								.get(new StringBuffer().append("").append(sourceId).toString());
						Effect target;
						if ((target = (Powerup) actorsById
								.get(new StringBuffer().append("").append(targetId).toString())) != null) {
							int amount = readShort(message[12], message[13]);
							target.health = readShort(message[14], message[15]);
							target.maxHealth = readShort(message[16], message[17]);
							if (target.id == localPlayer.id) {
								if (source == null) {
									sendObjectRequest(sourceId);
								} else {
									source.skillTime = 900L;
									source.skillBlinkTime = 100L;
									source.skillBlinkOn = true;
									source.skillType = 5;
								}
							}
							target.effectTime = 1800L;
							target.effectBlinkTime = 100L;
							target.effectBlinkOn = true;
							if (amount > 0) {
								target.effectType = 1;
							} else {
								target.effectType = 2;
							}
						}
						return true;
					}
					if (message[2] == 99 && message[3] == 107) {
						pendingActor = (Powerup) actorsById
								.get(new StringBuffer().append("").append(readInt(message[4], message[5],
												message[6], message[7])).toString());
						if (pendingActor != null) {
							pendingActor.skillType = -1;
							if (pendingActor.id != localPlayer.id) {
								onPlayerLeft(pendingActor.id);
								pendingActor.health = 0;
								pendingActor.effectTime = 600L;
								pendingActor.effectBlinkTime = 16L;
								pendingActor.effectBlinkOn = true;
								pendingActor.effectType = 1;
								if (activeEffectCount < 5) {
									activeEffectCount += 1;
								}
								scratchA = activeEffectCount - 1;
								while (scratchA > 0) {
									activeEffects[scratchA] = activeEffects[scratchA - 1];
									scratchA--;
								}
								activeEffects[0] = pendingActor;
								pendingActor = null;
							} else {
								inWorld = false;
								moving = false;
								localPlayer.health = 0;
								screenState = 24;
								subState2 = 5;
								Renderer.setText(messageBox, "You died", false);
								Renderer.centerIn(messageBox, 0, 0, screenWidth, screenHeight);
								setPopupLeftKey("REVIVE");
								popupRightKeyShown = false;
							}
						}
					} else if (message[2] == 112 && message[3] == 114) {
						screenState = 17;
						resetToActionMenu();
						actorsById.clear();
						itemsById.clear();
						clearEquipment(false);
						localPlayer.experience = readInt(message[4], message[5],
								message[6], message[7]);
						levelExperience = 0;
						experienceProgress = 0;
						localPlayer.health = readShort(message[8], message[9]);
						localPlayer.mana = readShort(message[10], message[11]);
						firstEnter = true;
						writeDigits(experienceBox.text, localPlayer.experience, 2, 7);
						writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
						sendEnterArea();
					} else {
						if (message[2] == 116 && message[3] == 115) {
							int senderId = readInt(message[4], message[5],
									message[6], message[7]);
							if (subState == 13 && chatTargetId == senderId) {
								if (chatTargetName == null) {
									pendingActor = (Powerup) actorsById.get(new StringBuffer().append("").append(chatTargetId).toString());
									if (pendingActor != null && pendingActor.name != null) {
										chatTargetName = pendingActor.name.toCharArray();
									} else {
										chatTargetName = "UNKNOWN".toCharArray();
									}
									pendingActor = null;
								}
								int messageLength = fieldLength(message, 12);
								chatLine = new char[messageLength + 3];
								for (int index = 0;
										index < messageLength && 13 + index < message.length; index++) {
									chatLine[index + 2] = (char) message[13 + index];
								}
								if (chatTargetName != null) {
									Renderer.appendText(chatHistory, chatTargetName);
								}
								chatLine[0] = 0x003A;
								chatLine[1] = 0x0020;
								chatLine[(chatLine.length - 1)] = 0x000A;
								Renderer.appendText(chatHistory, chatLine);
								chatLine = null;
							} else if (characterList.entries.size() < 16) {
								pendingActor = (Powerup) actorsById
										.get(new StringBuffer().append("").append(senderId).toString());
								if (pendingActor != null && pendingActor.name != null) {
									chatPrefix = new StringBuffer().append(pendingActor.name).append(": ").toString().toCharArray();
									settingValue = pendingActor.name;
								} else {
									chatPrefix = "UNKNOWN: ".toCharArray();
									settingValue = "UNKNOWN";
								}
								chatSenderIds[characterList.entries.size()] = senderId;
								int length = chatPrefix.length;
								int messageLength = fieldLength(message, 12);
								chatLine = new char[length + messageLength + 1];
								System.arraycopy(chatPrefix, 0, chatLine, 0, length);
								for (int index = 0; index < messageLength; index++) {
									chatLine[length + index] = (char) message[13 + index];
								}
								chatLine[(chatLine.length - 1)] = 0x000A;
								Renderer.addEntry(characterList, settingValue, chatLine);
								Renderer.setEntryIcon(characterList, characterList.entries.size() - 1, 1);
								chatLine = null;
								chatPrefix = null;
								pendingActor = null;
								settingValue = null;
							}
							return true;
						}
						if (message[2] == 116 && message[3] == 97) {
							pendingEffect = null;
							pendingEffect = findObjectById(readInt(message[4], message[5],
											message[6], message[7]));
							if (pendingEffect != null) {
								if (message[8] == 0) {
									pendingEffect.showName = false;
								} else {
									pendingEffect.showName = true;
								}
								int textLength = fieldLength(message, 9);
								pendingEffect.text = new char[textLength];
								for (int index = 0; index < textLength; index++) {
									pendingEffect.text[index] = (char) message[10 + index];
								}
								wrapText(pendingEffect);
								pendingEffect.textTime = 6500L;
								pendingEffect = null;
							}
							return true;
						}
						if (message[2] == 111 && message[3] == 102
								|| message[2] == 105 && message[3] == 99) {
							scratchA = readInt(message[4], message[5],
									message[6], message[7]);
							scratchB = readShort(message[8], message[9]);
							scratchC = 0;
							while (scratchC < inventoryCount) {
								if (backpackSlots[scratchC] != null
										&& backpackSlots[scratchC].id == scratchA) {
									if (message[2] == 111) {
										cancelSale(scratchC, false);
										showMessage("Sale offer failed!\n");
									}
									this.backpackSlots[scratchC].count = scratchB;
									detailItem = null;
									break;
								}
								scratchC++;
							}
							return true;
						}
						if (message[2] == 117 && message[3] == 105 && message[4] == 99) {
							scratchA = readInt(message[5], message[6],
									message[7], message[8]);
							scratchB = readShort(message[9], message[10]);
							scratchC = 0;
							while (scratchC < this.inventoryCount) {
								if (backpackSlots[scratchC] != null
										&& backpackSlots[scratchC].id == scratchA) {
									backpackSlots[scratchC].count += scratchB;
									detailItem = null;
									if (screenState == 17 && scratchB > 0) {
										showNotice(new StringBuffer().append("+").append(scratchB).append(" units: ").append(backpackSlots[scratchC].name).toString(), 3000L, (byte) 0);
									}
									break;
								}
								scratchC++;
							}
							return true;
						}
						if (message[2] == 98 && message[3] == 108) {
							if (subState == 81) {
								pendingItem = new Bonus();
								readItemData(pendingItem, message);
								addItem(pendingItem, false);
								pendingItem = null;
							}
							return true;
						}
						if (message[2] == 108 && message[3] == 101) {
							if (subState == 81 && shopCount == 0) {
								resetToActionMenu();
								showMessage("Character has no item\nfor sale");
							}
						} else if (message[2] == 98 && message[3] == 115) {
							int gold;
							if ((gold = readInt(message[5], message[6],
											message[7], message[8])) > 0) {
								localPlayer.gold += gold;
								if (localPlayer.gold > 999999) {
									localPlayer.gold = 999999;
								}
								writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
								showNotice(new StringBuffer().append("You received gold: +").append(gold).toString(), 4000L, (byte) 0);
							}
							if (message[4] == 1 || message[4] == 3) {
								showMessage("Buying item failed.\nYour gold was returned.");
							} else if (message[4] == 2) {
								showMessage("Buying item failed.\nSeller not available\nYour gold was returned.");
								if (subState == 81) {
									resetToActionMenu();
								}
							}
						} else {
							if (message[2] == 112 && message[3] == 105) {
								scratchA = readShort(message[4], message[5]);
								localPlayer.experience += scratchA;
								localPlayer.health += readShort(message[6],
										message[7]);
								localPlayer.mana += readShort(message[8],
										message[9]);
								experienceProgress += scratchA;
								writeDigits(experienceBox.text, localPlayer.experience, 2, 7);
								if (scratchA > 1) {
									showNotice(new StringBuffer().append("Received experience: +").append(scratchA).toString(), 4000L, message[10]);
								}
								return true;
							}
							if (message[2] == 105 && message[3] == 108) {
								localPlayer.attributePoints += message[5];
								if (message[4] > 0) {
									localPlayer.level += message[4];
									writeDigits(levelBox.text, localPlayer.level, 0, 1);
									levelExperience = (localPlayer.level + 1) * (localPlayer.level + 2) * 100 / 2
											- (localPlayer.level * (localPlayer.level + 1) * 100) / 2;
									experienceProgress = localPlayer.experience - (localPlayer.level * (localPlayer.level + 1) * 100) / 2;
									showNotice(new StringBuffer().append("New character level: ").append(localPlayer.level).append("\nAttributepoints: ").append(localPlayer.attributePoints).append(" (+").append(message[5]).append(")").toString(), 6000L, message[6]);
								} else {
									showNotice(new StringBuffer().append("\nReceived attributepoints: ").append(localPlayer.attributePoints).append(" (+").append(message[5]).append(")").toString(), 6000L, message[6]);
								}
								if (subState == 77) {
									writeNumber(levelLabel, localPlayer.level, 7, 8, false);
									writeNumber(attributePointsLabel, localPlayer.attributePoints, 18, 20, false);
									if (localPlayer.attributePoints > 0) {
										setLeftSoftKey("Add Point");
									} else {
										leftSoftKeyShown = false;
									}
								}
								return true;
							}
							if (message[2] == 105 && message[3] == 97) {
								switch (message[4]) {
								case 0:
									localPlayer.maxHealth += message[5];
									currentMaxHealth += message[5];
									writeNumber(healthLabel, currentMaxHealth, 12, 16, true);
									showNotice(new StringBuffer().append("Increased max. health: +").append(message[5] / 10).append(".").append(message[5] % 10).toString(), 4000L, message[6]);
									break;
								case 1:
									localPlayer.maxMana += message[5];
									currentMaxMana += message[5];
									writeNumber(manaLabel, currentMaxMana, 12, 16, true);
									showNotice(new StringBuffer().append("Increased max. mana: +").append(message[5] / 10).append(".").append(message[5] % 10).toString(), 4000L, message[6]);
									break;
								case 2:
									localPlayer.attack += message[5];
									currentAttack += message[5];
									writeNumber(attackLabel, currentAttack, 12, 16, true);
									showNotice(new StringBuffer().append("Increased attack: +").append(message[5] / 10).append(".").append(message[5] % 10).toString(), 4000L, message[6]);
									break;
								case 3:
									localPlayer.defense += message[5];
									currentDefense += message[5];
									writeNumber(defenseLabel, currentDefense, 12, 16, true);
									showNotice(new StringBuffer().append("Increased defense: +").append(message[5] / 10).append(".").append(message[5] % 10).toString(), 4000L, message[6]);
									break;
								case 4:
									localPlayer.skill += message[5];
									currentSkill += message[5];
									writeNumber(skillLabel, currentSkill, 12, 16, true);
									showNotice(new StringBuffer().append("Increased skill: +").append(message[5] / 10).append(".").append(message[5] % 10).toString(), 4000L, message[6]);
									break;
								case 5:
									localPlayer.magic += message[5];
									currentMagic += message[5];
									writeNumber(magicLabel, currentMagic, 12, 16, true);
									showNotice(new StringBuffer().append("Increased magic: +").append(message[5] / 10).append(".").append(message[5] % 10).toString(), 4000L, message[6]);
									break;
								case 6:
									localPlayer.damage += message[5];
									currentDamage += message[5];
									writeNumber(damageLabel, currentDamage, 12, 16, true);
									showNotice(new StringBuffer().append("Increased damage: +").append(message[5] / 10).append(".").append(message[5] % 10).toString(), 4000L, message[6]);
									break;
								}
							} else {
								if (message[2] == 117 && message[3] == 103) {
									scratchA = readInt(message[4], message[5],
											message[6], message[7]);
									if (scratchA != 0) {
										localPlayer.gold += scratchA;
										if (localPlayer.gold > 999999) {
											localPlayer.gold = 999999;
										} else if (localPlayer.gold < 0) {
											localPlayer.gold = 0;
										}
										writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
										if (scratchA > 0) {
											showNotice(new StringBuffer().append("You received gold: +").append(scratchA).append(" G").toString(), 4000L, message[8]);
										} else {
											showNotice(new StringBuffer().append("Gold was removed: ").append(scratchA).append(" G").toString(), 4000L, message[8]);
										}
									}
									return true;
								}
								if (message[2] == 116 && message[3] == 116) {
									int eventCode;
									switch (eventCode = readShort(message[4], message[5])) {
									case 8:
										moving = false;
										moveChanged = false;
										break;
									case 10:
										showNotice("You casted 'mass heal'!", 4000L, (byte) 0);
										break;
									case 11:
										showNotice("You casted 'mass attack'!", 4000L, (byte) 0);
										break;
									case 12:
										showNotice("You casted 'heal' on yourself!",
												4000L, (byte) 0);
										break;
									case 500:
										showNotice("You have pressed a button.",
												4000L, (byte) 0);
										break;
									case 501:
										showMessage("You received maximum\nhealth from a shrine.");
										break;
									case 502:
										showMessage("You received maximum\nmana from a shrine.");
										break;
									case 512:
										showStatus("Entering portal..");
										subState = 55;
										leftSoftKeyShown = false;
										moving = false;
										moveChanged = false;
										break;
									}
									cooldown = 0L;
									triggerPending = false;
								} else {
									if (message[2] == 99 && message[3] == 109) {
										settingValue = new String(message, 5, message[4]);
										showMessage(settingValue);
										settingValue = null;
										return true;
									}
									if (message[2] == 115 && message[3] == 99) {
										creditsPage = message[4];
										settingValue = new String(message, 6, message[5]);
										Renderer.setText(creditsLabel, settingValue);
										return true;
									}
									if (message[2] == 98 && message[3] == 112) {
										String text = new String(message, 5, message[4]);
										Renderer.setText(npcText, text);
									} else if (message[2] == 99 && message[3] == 112) {
										if (subState == 20 || subState == 21) {
											answerCount = message[4];
											answerIndex = message[5];
										}
										if (answerIndex >= 0 && answerIndex < answerLines.length) {
											questIds[answerIndex] = readInt(message[6], message[7], message[8], message[9]);
											String text = new String(message, 11, message[10]);
											if (questIds[answerIndex] >= -1) {
												answerLines[answerIndex].enabled = true;
												answerLines[answerIndex].textColor = 0x404040;
											} else {
												answerLines[answerIndex].enabled = false;
												answerLines[answerIndex].textColor = 0x800000;
												text = new String(new StringBuffer().append("Quest requires level ").append(-questIds[answerIndex]).append(":\n   ").toString()).concat(text);
											}
											Renderer.setText(answerLines[answerIndex], text);
											if (subState != 21) {
												subState = 21;
												setLeftSoftKey("Select");
												setRightSoftKey("Quit");
												Renderer.setSelectedIndex(answerPanel, 0);
											}
										}
									} else if (message[2] == 100 && message[3] == 102) {
										subState = 21;
										answerCount = 1;
										answerIndex = 0;
										Renderer.setText(npcText, "Cannot talk now.");
										Renderer.setText(answerLines[answerIndex], "Bye.");
										answerLines[answerIndex].enabled = true;
										answerLines[answerIndex].textColor = 0x404040;
										questIds[answerIndex] = -1;
										setLeftSoftKey("Select");
										setRightSoftKey("Quit");
										Renderer.setSelectedIndex(answerPanel, 0);
									} else if (message[2] == 113 && message[3] == 111) {
										scratchA = readInt(message[4], message[5],
												message[6], message[7]);
										settingValue = new String(message, 10, message[9]);
										if (settingValue != null) {
											Renderer.addEntry(questList, settingValue, new Integer(scratchA));
											if (message[8] == 1) {
												showMessage("A new quest was\nadded to your\n quest book!");
											}
										}
										settingValue = null;
									} else if (message[2] == 113 && message[3] == 102) {
										showMessage("Could not activate\nnew quest!\nMaximum 10 quests\nmay be active");
									} else if (message[2] == 113 && message[3] == 100) {
										if (subState == 25) {
											Integer integer = null;
											chatLine = null;
											scratchA = readInt(message[4], message[5],
													message[6], message[7]);
											scratchB = message[8];
											if (scratchB < 0) {
												scratchB = -scratchB;
											}
											scratchC = readInt(message[9], message[10],
													message[11], message[12]);
											scratchD = readInt(message[13], message[14],
													message[15], message[16]);
											for (scratchE = 0;
													scratchE < questList.entries.size(); scratchE++) {
												if ((integer = (Integer) Renderer.getEntryData(questList, scratchE)) != null
														&& integer.intValue() == scratchA) {
													chatLine = Renderer.getEntryText(questList, scratchE);
													break;
												}
											}
											if (chatLine != null) {
												Renderer.reset(questIcon);
												Renderer.setIconSize(questIcon, 1, 18, 18);
												switch (scratchB) {
												case 10:
													iconOffsetX = 0;
													iconOffsetY = 0;
													break;
												case 11:
													iconOffsetX = 18;
													iconOffsetY = 0;
													break;
												case 12:
													iconOffsetX = 36;
													iconOffsetY = 0;
													break;
												case 13:
													iconOffsetX = 54;
													iconOffsetY = 0;
													break;
												case 14:
													iconOffsetX = 0;
													iconOffsetY = 18;
													break;
												case 15:
													iconOffsetX = 18;
													iconOffsetY = 18;
													break;
												case 20:
													iconOffsetX = 36;
													iconOffsetY = 18;
													break;
												case 21:
													iconOffsetX = 54;
													iconOffsetY = 18;
													break;
												default:
													iconOffsetX = 18;
													iconOffsetY = 18;
													break;
												}
												Renderer.setIconImage(questIcon, 0, questIcons, iconOffsetX, iconOffsetY);
												Renderer.addEntry(questIcon, chatLine, null);
												Renderer.setEntryIcon(questIcon, 0, 0);
												settingValue = new String(message, 19, message[17]);
												// Up to two section-sign markers are replaced by the two quest values
												if ((scratchE = settingValue.indexOf("\u00a7")) != -1) {
													if ((scratchF = settingValue.indexOf("\u00a7", scratchE + 1)) != -1) {
														selectedServer = settingValue.substring(0, scratchE).concat(new StringBuffer().append(scratchC).append(settingValue.substring(scratchE + 1, scratchF)).toString()).concat(new StringBuffer().append(scratchD).append(settingValue.substring(scratchF + 1, settingValue.length())).toString());
													} else {
														selectedServer = settingValue.substring(0, scratchE).concat(new StringBuffer().append(scratchD).append(settingValue.substring(scratchE + 1, settingValue.length())).toString());
													}
												} else {
													selectedServer = settingValue;
												}
												Renderer.setText(questText, selectedServer);
												settingValue = new String(message,
														19 + message[17],
														message[18]);
												Renderer.setText(questFooter, new StringBuffer().append("Loc.: ").append(settingValue).toString());
												showQuestBook(true, true);
											}
											chatLine = null;
											settingValue = null;
											selectedServer = null;
											return false;
										}
									} else if (message[2] == 113 && message[3] == 117) {
										showMessage("Your questbook has\nbeen updated!");
									} else if (message[2] == 113 && message[3] == 108) {
										if (message[8] == 1 || message[8] == 0) {
											scratchA = readInt(message[4], message[5],
													message[6], message[7]);
											Integer integer = null;
											for (scratchC = 0;
													scratchC < questList.entries.size(); scratchC++) {
												if ((integer = (Integer) Renderer.getEntryData(questList, scratchC)) != null
														&& integer.intValue() == scratchA) {
													chatLine = Renderer.getEntryText(questList, scratchC);
													if (message[8] == 1) {
														showMessage(new StringBuffer().append("Quest deleted!\n").append(new String(chatLine)).toString());
														Renderer.removeEntry(questList, scratchC);
														break;
													}
													showMessage(new StringBuffer().append("You have to fulfill the quest!\n").append(new String(chatLine)).toString());
													break;
												}
												chatLine = null;
											}
										} else {
											showMessage("Couldn't delete quest.");
										}
										if (subState == 28) {
											showQuestBook(false, true);
										}
									} else if (message[2] == 113 && message[3] == 99) {
										scratchA = readInt(message[4], message[5],
												message[6], message[7]);
										Integer integer = null;
										for (scratchC = 0;
												scratchC < questList.entries.size(); scratchC++) {
											if ((integer = (Integer) Renderer.getEntryData(questList, scratchC)) != null
													&& integer.intValue() == scratchA) {
												chatLine = Renderer.getEntryText(questList, scratchC);
												showMessage(new StringBuffer().append("Quest solved!\n").append(new String(chatLine)).toString());
												Renderer.removeEntry(questList, scratchC);
												return false;
											}
											chatLine = null;
										}
										return false;
									}
								}
							}
						}
					}
				}
			}
			return false;
		}
		return false;
	}

	// Length byte at lengthIndex, limited to the bytes that follow it in the packet.
	private static int fieldLength(byte[] message, int lengthIndex) {
		if (message.length <= lengthIndex + 1 || message[lengthIndex] <= 0) {
			return 0;
		}
		return Math.min(message[lengthIndex], message.length - lengthIndex - 1);
	}

    private void showLoginMenu()
    {
        Renderer.centerIn(characterList, characterList.x, characterList.y-48, characterList.width, characterList.height);

        Renderer.setColors(characterList, 0xcc9900, 0xffcc00, 0, 0xcc6600);
        Renderer.reset(characterList);
        Renderer.addEntry(characterList, "Login", null);
        Renderer.addEntry(characterList, "Register", null);
        Renderer.fitToContent(menuPanel, true, true);
        Renderer.centerIn(menuPanel, 0, 0, screenWidth, screenHeight);
        Renderer.addTitle(menuPanel, "Select an option", font, 0);
    }

    // Fills an item from a received packet; the opcode in bytes 2 and 3 decides where the texts start
    private void readItemData(Bonus item, byte[] message)
    {
        item.id = readInt(message[4], message[5], message[6], message[7]);
        item.type = message[8];
        item.subtype = message[9];
        item.price = readInt(message[10], message[11], message[12], message[13]);
        item.imageColumn = message[14];
        item.imageRow = message[15];

        item.health = readShort(message[16], message[17]);
        item.maxHealth = readShort(message[18], message[19]);
        item.healthFill = message[20];
        item.mana = readShort(message[21], message[22]);
        item.maxMana = readShort(message[23], message[24]);
        item.manaFill = message[25];

        item.attack = readShort(message[26], message[27]);
        item.defense = readShort(message[28], message[29]);

        item.skill = readShort(message[30], message[31]);
        item.magic = readShort(message[32], message[33]);
        item.damage= readShort(message[34], message[35]);

        item.useId = readInt(message[36], message[37], message[38], message[39]);

        item.weight = readShort(message[40], message[41]);
        item.count = readShort(message[42], message[43]);
        item.speed = message[44];
        item.requiredSkill = readShort(message[45], message[46]);
        item.requiredMagic = readShort(message[47], message[48]);
        item.range = message[49];
        if(message[2]=='a'&&message[3]=='i')
        {
            item.name = readText(message, 54, message[52]);
            item.description = readText(message, 54+item.name.length(), message[53]);

        }
        else if(message[2]=='b' && message[3]=='l')
        {
            item.name = readText(message, 52, message[50]);
            item.description = readText(message, 52+item.name.length(), message[51]);
        }
        else
        {
            item.name="UNKNOWN";
            item.description="-";
        }

    }

    // Reads a text whose length byte is unsigned, limited to the bytes present in the buffer
    private static String readText(byte[] message, int offset, byte length)
    {
        if(offset<0 || offset>=message.length) return "";
        int len = Math.min(length & 0xff, message.length-offset);
        return new String(message, offset, len);
    }

    /**
     * Resets all totals to the local player's base stats, because no item remains to add bonuses.
     */
    private void clearEquipment(boolean send)
    {
        for(int i=0; i<equipSlots.length; i++)
        {
            if(equipSlots[i]!=null)
            {
                equipSlots[i].equipped=0;
                equipSlots[i]=null;
            }
        }
        if(localPlayer!=null)
        {
            currentMaxHealth=localPlayer.maxHealth;
            currentMaxMana=localPlayer.maxMana;
            currentAttack=localPlayer.attack;
            currentDefense=localPlayer.defense;
            currentSkill=localPlayer.skill;
            currentMagic=localPlayer.magic;
            currentDamage=localPlayer.damage;
            currentHealthFill=localPlayer.healthFill;
            currentManaFill=localPlayer.manaFill;
            if(localPlayer.health>currentMaxHealth) localPlayer.health=currentMaxHealth;
            if(localPlayer.mana>currentMaxMana) localPlayer.mana=currentMaxMana;
        }
        if(send)
        {
            sendUnequipAll();
        }
    }

    /**
     * Returns false for null, for an already equipped item, or for a type with no slot. Types 2
     * and 3 share slot 0, and other types use type-3 (type 4 gives slot 1). Types below 2 give a
     * negative slot and are rejected.
     */
    private boolean equipItem(Bonus item, boolean send, boolean checkRequirements)
    {
        if(item==null || item.equipped>0)
            return false;

        int slot;
        if(item.type==2 || item.type==3) slot=0;
        else
        {
            slot = item.type-3;
        }
        if(slot<0 || slot>=equipSlots.length)
            return false;

        else if(checkRequirements)
        {
            if(!canEquipAt(item, slot))
                return false;
        }

        // The old item's bonuses come off before the new ones go on, so the totals stay equal to
        // the base stats plus the sum of the equipped items.
        if(equipSlots[slot]!=null)
        {
            currentMaxHealth-=equipSlots[slot].maxHealth;
            currentMaxMana-=equipSlots[slot].maxMana;
            currentAttack-=equipSlots[slot].attack;
            currentDefense-=equipSlots[slot].defense;
            currentSkill-=equipSlots[slot].skill;
            currentMagic-=equipSlots[slot].magic;
            currentDamage-=equipSlots[slot].damage;
            currentHealthFill-=equipSlots[slot].healthFill;
            currentManaFill-=equipSlots[slot].manaFill;
            equipSlots[slot].equipped=0;
        }
        equipSlots[slot]=item;
        currentMaxHealth+=equipSlots[slot].maxHealth;
        currentMaxMana+=equipSlots[slot].maxMana;
        currentAttack+=equipSlots[slot].attack;
        currentDefense+=equipSlots[slot].defense;
        currentSkill+=equipSlots[slot].skill;
        currentMagic+=equipSlots[slot].magic;
        currentDamage+=equipSlots[slot].damage;
        currentHealthFill+=equipSlots[slot].healthFill;
        currentManaFill+=equipSlots[slot].manaFill;
        equipSlots[slot].equipped=1;
        if(checkRequirements) unequipUnusable();

        // Health and mana are clamped so they never exceed the recomputed maxima.
        if(localPlayer.health>currentMaxHealth) localPlayer.health=currentMaxHealth;
        if(localPlayer.mana>currentMaxMana) localPlayer.mana=currentMaxMana;
        if(send)
        {
            sendEquip(item.id);
        }

        return true;
    }

    /**
     * Uses the same type-to-slot mapping as equipItem and subtracts the bonuses of whatever item
     * occupies that slot. Returns true even when the slot was empty.
     */
    private boolean unequipItem(Bonus item, boolean send, boolean update)
    {
        boolean needsUpdate=false;
        if(item==null || item.equipped<=0)
            return false;

        int slot=0;
        if(item.type==2 || item.type==3) slot=0;
        else
        {
            slot = item.type-3;
        }
        if(slot<0 || slot>=equipSlots.length)
            return false;
        if(equipSlots[slot]!=null)
        {
            currentMaxHealth-=equipSlots[slot].maxHealth;
            currentMaxMana-=equipSlots[slot].maxMana;
            currentAttack-=equipSlots[slot].attack;
            currentDefense-=equipSlots[slot].defense;
            currentSkill-=equipSlots[slot].skill;
            currentMagic-=equipSlots[slot].magic;
            currentDamage-=equipSlots[slot].damage;
            currentHealthFill-=equipSlots[slot].healthFill;
            currentManaFill-=equipSlots[slot].manaFill;
            equipSlots[slot].equipped=0;
            // Only the loss of skill or magic can break another item's requirement, so only then
            // are the remaining items rechecked.
            if(equipSlots[slot].skill>0 || equipSlots[slot].magic>0) needsUpdate = true;
            equipSlots[slot]=null;

            if(localPlayer.health>currentMaxHealth) localPlayer.health=currentMaxHealth;
            if(localPlayer.mana>currentMaxMana) localPlayer.mana=currentMaxMana;
            if(needsUpdate)
            {
                unequipUnusable();
            }
        }
        if(subState==77)
        {
            updateStatText();
        }
        if(send)
        {
            sendUnequip(item.id);
        }
        return true;
    }

    /**
     * Removes items whose requirement (value × 10) exceeds the current totals. unequipItem may
     * call back here, so removals can cascade through several levels.
     */
    private void unequipUnusable()
    {
        for(int i=0; i<equipSlots.length; i++)
        {
            if(equipSlots[i]!=null && equipSlots[i].equipped>0)
            {
                if(equipSlots[i].requiredSkill*10>currentSkill || equipSlots[i].requiredMagic*10>currentMagic)
                {
                    unequipItem(equipSlots[i], false, true);
                }
            }
        }
    }

    /**
     * Tries the swap on a copy of equipSlots, so nothing changes unless the caller goes on to
     * equip.
     */
    private boolean canEquipAt(Bonus item, int slot)
    {
        int skill=currentSkill;
        int magic=currentMagic;
        Bonus move=null;
        Bonus[] slots=new Bonus[equipSlots.length];
        System.arraycopy(equipSlots, 0, slots, 0, equipSlots.length);
        if(slots[slot]!=null)
        {
            skill-=slots[slot].skill;
            magic-=slots[slot].magic;
        }
        slots[slot]=item;
        skill+=item.skill;
        magic+=item.magic;
        // The cascade check runs only when the swap lowers skill or magic, since only those totals
        // can leave a requirement unmet.
        if(skill<currentSkill || magic<currentMagic)
        {
            // drop items whose requirements are no longer met until nothing changes
            boolean stable;
            do
            {
                stable=true;
                // Requirements are ten times the stored value. For example, with skill 40,
                // replacing a +15 item by a +0 item gives 25, and an item with requiredSkill 3
                // (needs 30) is dropped. Its own skill bonus then goes too, so passes repeat until
                // one removes nothing.
                for(int i=0; i<slots.length; i++)
                {
                    if(slots[i]!=null)
                        if(slots[i].requiredSkill*10>skill || slots[i].requiredMagic*10>magic)
                        {
                            // The swap is refused if the new item would itself lose its
                            // requirements.
                            if(i==slot) return false;
                            skill-=slots[i].skill;
                            magic-=slots[i].magic;
                            slots[i]=null;
                            stable=false;
                        }
                }
            }
            while(!stable);
        }

        return true;
    }

    /**
     * Ids are keyed by their decimal string. Actors are searched before items, so an actor wins
     * when both share an id.
     */
    private Effect findObjectById(long id)
    {
        Effect found=null;
        if((found=(Effect)actorsById.get(""+id))==null)
            found=(Effect)itemsById.get(""+id);
        return found;
    }

    /**
     * The session is reset while the connection is still up, then the client disconnects and the
     * music stops. Settings are written only when soundAvailable is set, and write failures are
     * ignored.
     */
    public final void saveSettings()
    {
        if(connected)
        {
            resetSession();
        }
        disconnect();
        if (soundPlayer != null)
        {
            soundPlayer.stopPlayback();
        }
        if(soundAvailable)
        {
            try
            {
                settingsStore.putValue("soundvolume", "" + soundVolume);
                if(musicEnabled)
                {
                    settingsStore.putValue("sound", "ON");
                }
                else
                {
                    settingsStore.putValue("sound", "OFF");
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * An out-of-range index or an empty slot is ignored. The sale marker and amount are cleared locally
     * whether or not anything is sent.
     */
    private void cancelSale(int slot, boolean send)
    {
        if(slot<0 || slot>=backpackSlots.length || backpackSlots[slot]==null) return;
        backpackSlots[slot].forSale=0;
        backpackSlots[slot].saleAmount=0;
        if(send)
        {
            sendCancelSale(backpackSlots[slot].id);
        }
    }

    /**
     * Keeps two background images: backgroundImage belongs to backImageId and backImage1 to
     * backImage1Id. A change to an id already held is handled by swapping the two images, not by
     * reloading.
     */
    private void setArea(byte backId, byte backupId, byte width, byte height)
    {

        if(areaBackId!=backId || areaBackupId!=backupId || backgroundImage==null)
        {
            areaBackId=backId;
            areaBackupId=backupId;
            backGfxIds[0]=-1;
            backGfxIds[1]=-1;
            // Set to 0 whenever the grid changes, so work keyed on this counter starts over.
            backgroundLoadStep=0;

            try
            {
                if(backId!=backImageId)
                {
                    // The new current id was the backup, so the two images change places and the
                    // old current becomes the backup.
                    if(backId==backImage1Id)
                    {
                        imageSwap=backImage1;
                        backImage1=backgroundImage;
                        backgroundImage=imageSwap;
                        imageSwap=null;
                        backImage1Id=backImageId;
                    }
                    else
                    {
                        if(backupId==backImageId)
                        {
                            imageSwap=backImage1;
                            backImage1=backgroundImage;
                            backgroundImage=imageSwap;
                            imageSwap=null;
                            backImage1Id=backImageId;
                        }
                        backgroundImage=null;
                        backGfxIds[0]=backId;

                        System.gc();
                    }
                }
                backImageId=backId;

                // A negative backupId means no backup image is wanted; backImage1Id then keeps its old
                // value.
                if(backupId>=0)
                {
                    if(backupId!=backImage1Id)
                    {
                        if(backupId==backImageId)
                        {
                            backImage1=backgroundImage;
                        }
                        else
                        {
                            backImage1=null;
                            backGfxIds[1]=backupId;
                            System.gc();
                        }
                    }
                    backImage1Id=backupId;
                }
            }
            catch(Exception e)
            {
                if(debugLevel>=0) CalraRel.out.println(e);
            }
        }
        // tileFlags is reallocated only when the map size changes. Nulling it and collecting
        // before the new allocation keeps the old and new arrays from both being live at the peak.
        if(width!=mapWidth || height!=mapHeight)
        {
            mapWidth=width;
            mapHeight=height;
            tileFlags=null;
            System.gc();
            tileFlags= new byte[width][height];
            System.gc();
        }
    }

    // Packets: buffer[0] holds the length, buffer[1..3] the opcode
    private void sendImageRequest(String path)
    {
        buffer[0] = (byte)(5+path.length());
        buffer[1] = 'a';
        buffer[2] = 'i';
        buffer[3] = 's';
        buffer[4] = (byte)path.length();
        System.arraycopy(path.getBytes(), 0, buffer, 5, path.length());

        ConnectionManager.send(buffer);
    }

    public final void setCredentials(String userName, String pass)
    {
        this.userName = userName;
        this.password = pass;
        sendLoginRequest("UNKNOWN","UNKNOWN");
    }

    public final void login(String username, String password)
    {
        sendLogin(username, password);
    }

    public final void resetSession()
    {
        if(connected)
        {
            sendLogout();
            if(!reconnecting)
            {
                characterId=0;
                if(localPlayer!=null)
                {
                    localPlayer.id=0;
                }
            }
            joinedGame=null;
        }
    }

    private void sendObjectRequest(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='g';
        buffer[3]='o';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    /**
     * Both strings pass through xorEncode before copying. The length bytes and copy counts come
     * from the string lengths.
     */
    private void sendLogin(String name, String pass)
    {
        buffer[0] = (byte)(6 + name.length() + pass.length());
        buffer[1] = 'f';
        buffer[2] = 'l';
        buffer[3] = 'p';
        buffer[4] = (byte)name.length();
        buffer[5] = (byte)pass.length();
        byte[] nameBytes=name.getBytes();
        xorEncode(nameBytes);
        System.arraycopy(nameBytes, 0, buffer, 6, name.length());
        byte[] passBytes=pass.getBytes();
        xorEncode(passBytes);
        System.arraycopy(passBytes, 0, buffer, 6+name.length(), pass.length());
        ConnectionManager.send(buffer);
    }

    private void sendServerListRequest()
    {

        buffer[0]=4;
        buffer[1]='s';
        buffer[2]='g';
        buffer[3]='s';
        ConnectionManager.send(buffer);
    }

    private void sendVersionRequest()
    {
        selectedServer="FantasyWorlds";
        buffer[0]=(byte)(5+selectedServer.length());
        buffer[1]='s';
        buffer[2]='g';
        buffer[3]='g';
        buffer[4]=(byte)selectedServer.length();
        System.arraycopy("FantasyWorlds".getBytes(), 0, buffer, 5, selectedServer.length());
        ConnectionManager.send(buffer);
        // The name lives in selectedServer only while the packet is built, so the field is null
        // again afterwards.
        selectedServer=null;
    }

    private void sendInventoryRequest(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='r';
        buffer[3]='i';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    private void sendCharacterListRequest(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='g';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    private void sendChooseCharacter(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='c';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    private void sendCreatePermissionRequest(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='p';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    /**
     * The slot sent is accountId, not a parameter. characterClass is cut to one byte, and a null name
     * sends nothing.
     */
    private void sendCreateCharacter(char[] name, int characterClass)
    {
        if(name==null) return;
        buffer[0]=(byte)(10+name.length);
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='n';
        writeInt(accountId, buffer, 4);
        buffer[8]=(byte)characterClass;
        buffer[9]=(byte)name.length;
        for(int i=0; i<name.length; i++)
        {
            buffer[10+i]=(byte)name[i];
        }
        ConnectionManager.send(buffer);
    }

    private void sendRenameCharacter(int id, char[] name)
    {
        if(name==null) return;
        buffer[0]=(byte)(9+name.length);
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='r';
        writeInt(id, buffer, 4);
        buffer[8]=(byte)name.length;
        for(int i=0; i<name.length; i++)
        {
            buffer[9+i]=(byte)name[i];
        }
        ConnectionManager.send(buffer);
    }

    private void sendDeleteCharacter(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='d';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    /**
     * Layout: a name-length byte at 4, the name from 5, then a password-length byte right after
     * the name and the password after that. Example: "ab" and "xyz" give a length of 11,
     * buffer[4]=2, buffer[7]=3, and the password at 8..10.
     */
    private void sendLoginRequest(String username, String pass)
    {

        try
        {
            buffer[0] = (byte)(6 + username.length() + pass.length());
            buffer[1] = 's';
            buffer[2] = 'l';
            buffer[3] = 'i';
            buffer[4] = (byte)username.length();
            buffer[5+username.length()] = (byte)pass.length();
            System.arraycopy(username.getBytes(), 0, buffer, 5, username.length());
            System.arraycopy(pass.getBytes(), 0, buffer, 5+(username.length()+1), pass.length());
            ConnectionManager.send(buffer);
        }
        catch(Exception e)
        {
            if(debugLevel>0) CalraRel.out.println(e);
        }
    }

    private void sendJoinGame(String name)
    {
        try
        {
            buffer[0] = (byte)(7 + name.length());
            buffer[1] = 'g';
            buffer[2] = 'j';
            buffer[3] = 'g';
            // Bytes 4 and 5 are always zero here, and the text length sits at 6.
            buffer[4] = 0;
            buffer[5] = 0;
            buffer[6] = (byte)name.length();
            System.arraycopy(name.getBytes(), 0, buffer, 7, name.length());
            ConnectionManager.send(buffer);
        }
        catch(Exception e)
        {

        }
    }

    private void sendLeaveGame()
    {
        try
        {
            buffer[0]=4;
            buffer[1]='g';
            buffer[2]='l';
            buffer[3]='g';
            ConnectionManager.send(buffer);
        }
        catch(Exception e)
        {
        }
    }

    private void sendRegister(String name, String pass)
    {
        try
        {
            buffer[0] = (byte)(6 + name.length() + pass.length());
            buffer[1] = 'f';
            buffer[2] = 'r';
            buffer[3] = 'p';
            buffer[4] = (byte)name.length();
            buffer[5] = (byte)pass.length();
            System.arraycopy(name.getBytes(), 0, buffer, 6, name.length());
            System.arraycopy(pass.getBytes(), 0, buffer, 6+name.length(), pass.length());
            ConnectionManager.send(buffer);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * With a live connection the packet is 8 bytes and carries accountId. Otherwise it is the
     * 4-byte header alone. The opcode bytes are written in both cases.
     */
    private void sendLogout()
    {
        try
        {
            if(connectionAlive)
            {
                buffer[0] = 8;
                writeInt(accountId, buffer, 4);
            }
            else buffer[0]=4;
                buffer[1] = 's';
                buffer[2] = 'l';
                buffer[3] = 'o';
            ConnectionManager.send(buffer);
        }
        catch(Exception e)
        {

        }
    }

    private void sendEnterArea()
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='a';
        buffer[3]='m';
        writeInt(characterId, buffer, 4);
        ConnectionManager.send(buffer);
        // Cleared after the first send, so firstLogin is true only until the first area packet has
        // gone out.
        if(firstLogin)
        {
            firstLogin=false;
        }
    }

    private void sendMapRequest(int id)
    {
        buffer[0]=6;
        buffer[1]='a';
        buffer[2]='p';
        buffer[3]='r';
        // The area is sent as two bytes, high then low: 300 becomes 1 and 44. Only values from 0
        // to 65535 survive intact.
        buffer[4]=(byte)(id/256);
        buffer[5]=(byte)(id%256);
        ConnectionManager.send(buffer);
    }

    private void sendMove()
    {
        // Nothing is sent without a local player or while triggerPending is set. The 13 bytes are a
        // 4-byte header, 4-byte id, 1 direction byte and two 2-byte coordinates.
        if(localPlayer!=null && !triggerPending)
        {
            buffer[0]=13;
            buffer[1]='f';
            buffer[2]='m';
            buffer[3]='o';
            writeInt(characterId, buffer, 4);
            buffer[8]=(byte)localPlayer.direction;
            writeShort(localPlayer.posX, buffer, 9);
            writeShort(localPlayer.posY, buffer, 11);
            ConnectionManager.send(buffer);
        }
    }

    private void sendUseItem(int useId, int itemId, int index)
    {
        // A four-letter opcode pushes the fields to offset 5: 5 + 3×4 = 17 bytes. sendTileTrigger
        // uses the same first three letters with 'p' instead.
        buffer[0]=17;
        buffer[1]='f';
        buffer[2]='r';
        buffer[3]='t';
        buffer[4]='i';
        writeInt(useId, buffer, 5);
        writeInt(itemId, buffer, 9);
        writeInt(index, buffer, 13);
        ConnectionManager.send(buffer);
    }

    private void sendTileTrigger()
    {

        buffer[0]=7;
        buffer[1]='f';
        buffer[2]='r';
        buffer[3]='t';
        buffer[4]='p';
        buffer[5]=playerTileX;
        buffer[6]=playerTileY;
        ConnectionManager.send(buffer);
    }

    private void sendTell(char[] text, int  targetId)
    {
        // Null or empty text sends nothing. 13 header and id bytes precede the text.
        if(text!=null && text.length>0)
        {
            buffer[0]=(byte)(13+text.length);
            buffer[1]='f';
            buffer[2]='t';
            buffer[3]='s';
            writeInt(characterId, buffer, 4);
            writeInt(targetId, buffer, 8);
            buffer[12]=(byte)text.length;
            for(int i=0; i<text.length; i++)
            {
                buffer[13+i]=(byte)text[i];
            }
            ConnectionManager.send(buffer);
        }
    }

    private void sendSay(char[] text)
    {
        if(text!=null && text.length>0)
        {
            buffer[0]=(byte)(10+text.length);
            buffer[1]='f';
            buffer[2]='t';
            buffer[3]='a';
            writeInt(characterId, buffer, 4);
            // This byte is always 1 for this packet.
            buffer[8]=1;
            buffer[9]=(byte)text.length;
            for(int i=0; i<text.length; i++)
            {
                buffer[10+i]=(byte)text[i];
            }
            ConnectionManager.send(buffer);
        }
    }

    private void sendDrop(int id, int x, int y, int amount)
    {
        // 14 = 4 header + 4 id + three 2-byte values.
        buffer[0]=14;
        buffer[1]='f';
        buffer[2]='d';
        buffer[3]='i';
        writeInt(id, buffer, 4);
        writeShort(x, buffer, 8);
        writeShort(y, buffer, 10);
        writeShort(amount, buffer, 12);
        ConnectionManager.send(buffer);
    }

    private void sendPickUp(int itemId, boolean full)
    {
        // The full flag goes out as 0 or 1 at byte 4 and the item id as an int from byte 5.
        buffer[0]=9;
        buffer[1]='f';
        buffer[2]='t';
        buffer[3]='i';
        if(full)buffer[4]=1;
        else buffer[4]=0;
        writeInt(itemId, buffer, 5);
        ConnectionManager.send(buffer);
    }

    private void sendAttackPlayer(int id)
    {
        buffer[0]=12;
        buffer[1]='f';
        buffer[2]='a';
        buffer[3]='p';
        writeInt(characterId, buffer, 4);
        writeInt(id, buffer, 8);
        ConnectionManager.send(buffer);
    }

    private void sendPing()
    {
        buffer[0]=4;
        buffer[1]='s';
        buffer[2]='p';
        buffer[3]='i';
        ConnectionManager.send(buffer);
    }

    private void sendTopListRequest(int first, int count)
    {
        buffer[0]=6;
        buffer[1]='f';
        buffer[2]='h';
        buffer[3]='r';
        // Each coordinate keeps only its low byte.
        buffer[4]=(byte)first;
        buffer[5]=(byte)count;
        ConnectionManager.send(buffer);

    }

    private void sendRefresh()
    {
        buffer[0] = 4;
        buffer[1] = 'f';
        buffer[2] = 't';
        buffer[3] = 'p';
        ConnectionManager.send(buffer);
    }

    private void sendEquip(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='q';
        buffer[3]='a';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    private void sendUnequip(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='q';
        buffer[3]='r';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    private void sendUnequipAll()
    {
        buffer[0] = 4;
        buffer[1] = 'f';
        buffer[2] = 'q';
        buffer[3] = 'c';
        ConnectionManager.send(buffer);
    }

    private void sendCancelSale(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='o';
        buffer[3]='c';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    // Outgoing packets: byte 0 holds the packet length, bytes 1-3 the ASCII opcode.
    private void sendSaleOffer(int itemId, int amount) {
        // Length 16 is the 4-byte header plus three ints. Every send reuses the one shared buffer,
        // so bytes past the length keep whatever an earlier packet left there.
        this.buffer[0] = 16;
        this.buffer[1] = 102;
        this.buffer[2] = 105;
        this.buffer[3] = 111;
        writeInt(this.characterId, this.buffer, 4);
        writeInt(itemId, this.buffer, 8);
        writeInt(amount, this.buffer, 12);
        ConnectionManager.send(this.buffer);
    }

    private void sendSaleListRequest(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 98;
        this.buffer[3] = 114;
        writeInt(id, this.buffer, 4);
        ConnectionManager.send(this.buffer);
    }

    private void sendBuy(int itemId, int sellerId, int price, int units) {
        this.buffer[0] = 20;
        this.buffer[1] = 102;
        this.buffer[2] = 98;
        this.buffer[3] = 111;
        writeInt(itemId, this.buffer, 4);
        writeInt(sellerId, this.buffer, 8);
        writeInt(price, this.buffer, 12);
        writeInt(units, this.buffer, 16);
        ConnectionManager.send(this.buffer);
    }

    private void sendStat(int index) {
        this.buffer[0] = 6;
        this.buffer[1] = 102;
        this.buffer[2] = 105;
        this.buffer[3] = 97;
        this.buffer[4] = (byte) index;
        // The stat value is truncated to one byte, so only -128..127 arrive unchanged.
        this.buffer[5] = (byte) this.statGains[this.statRow];
        ConnectionManager.send(this.buffer);
    }

    private void sendRevive() {
        this.buffer[0] = 4;
        this.buffer[1] = 102;
        this.buffer[2] = 114;
        this.buffer[3] = 114;
        ConnectionManager.send(this.buffer);
    }

    private void sendCreditsRequest() {
        this.buffer[0] = 5;
        this.buffer[1] = 102;
        this.buffer[2] = 103;
        this.buffer[3] = 99;
        this.buffer[4] = this.creditsPage;
        ConnectionManager.send(this.buffer);
    }

    private void sendNpcTalk(int npcId, int questId) {
        this.buffer[0] = 12;
        this.buffer[1] = 102;
        this.buffer[2] = 100;
        this.buffer[3] = 103;
        writeInt(npcId, this.buffer, 4);
        writeInt(questId, this.buffer, 8);
        ConnectionManager.send(this.buffer);
    }

    private void sendQuestDetailRequest(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 100;
        writeInt(id, this.buffer, 4);
        ConnectionManager.send(this.buffer);
    }

    private void sendQuestListRequest() {
        Renderer.reset(this.questList);
        this.buffer[0] = 4;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 103;
        ConnectionManager.send(this.buffer);
    }

    private void sendDeleteQuest(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 108;
        writeInt(id, this.buffer, 4);
        ConnectionManager.send(this.buffer);
    }

    private void onPlayerLeft(int playerId) {
        // actorsById is keyed by the decimal string of the id, not by an Integer.
        this.actorsById.remove(new StringBuffer().append("").append(playerId).toString());
        // The chat target is cleared only while one of the two chat sub-states is showing. In any
        // other state it is kept.
        if (playerId == this.chatTargetId && (this.subState == 81 || this.subState == 82)) {
            this.chatTargetId = -1;
            this.chatTargetName = null;
        } else if (playerId != this.characterId && (this.subState == 80 || this.subState == 12 || this.subState == 29 || this.subState == 30)) {
            // targetIndex may be out of range here, so it is checked before indexing entityList.
            if (this.targetIndex >= 0 && this.targetIndex < this.entityList.length) {
                this.pendingEffect = this.entityList[this.targetIndex];
                if (this.pendingEffect != null && this.pendingEffect.id == playerId) {
                    this.entityList[this.targetIndex] = null;
                    // The departed player was the selection, so it restarts from slot 0 before
                    // nearby entities are gathered again.
                    this.targetIndex = 0;
                    if (collectNearbyEntities(true, 0, true) > 0 && this.entityList[this.targetIndex] != null) {
                        Renderer.setText(this.targetLabel, new StringBuffer().append(this.entityList[this.targetIndex].name).append(" (L.").append(this.entityList[this.targetIndex].level).append(")")
                                .toString());
                    } else if (this.subState != 29 && this.subState != 30) {
                        showError("No one in range.", this.screenState, 0);
                    } else {
                        resetToActionMenu();
                    }
                    // Restarts the range-check timer from the current tick.
                    this.lastCheckTime = this.gameTime;
                }
            }
        } else if (playerId == this.characterId) {
            this.inWorld = false;
            this.moving = false;
        }
        for (int index = this.characterList.entries.size() - 1; index >= 0; index--) {
            if (this.chatSenderIds[index] == playerId && Renderer.getEntryIcon(this.characterList, index) == 0) {
                Renderer.removeEntry(this.characterList, index);
                System.arraycopy(this.chatSenderIds, index + 1, this.chatSenderIds, index, this.chatSenderIds.length - index - 1);
            }
        }
    }

    // Big-endian values carry their sign in the top bit of the first byte.
    public static final int readShort(byte first, byte second) {
        // Clearing the sign bit and then subtracting 32768 gives the same result as two's
        // complement. For example, bytes 0xFF 0xFF give 32767 - 32768 = -1.
        int value = (first & 0x7f) << 8 | second & 0xff;
        if ((first & 0x80) == 128) {
            value -= 32768;
        }
        return value;
    }

    public static final int readInt(byte first, byte second, byte third, byte fourth) {
        int value = (first & 0x7f) << 24 | (second & 0xff) << 16 | (third & 0xff) << 8 | fourth & 0xff;
        if ((first & 0x80) == 128) {
            // Adding Integer.MIN_VALUE sets bit 31, so the result equals a plain big-endian
            // two's-complement read.
            value += Integer.MIN_VALUE;
        }
        return value;
    }

    public static final void writeShort(int value, byte[] bytes, int offset) {
        // Only -32768..32767 round-trip through readShort. Bit 15 of a positive value is masked
        // off here, and the sign bit is set only for negatives.
        bytes[offset] = (byte) (value >> 8 & 0x7f);
        bytes[offset + 1] = (byte) (value & 0xff);
        if (value < 0) {
            bytes[offset] = (byte) (bytes[offset] | 0x80);
        }
    }

    public static final void writeInt(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte) (value >> 24 & 0x7f);
        bytes[offset + 1] = (byte) (value >> 16 & 0xff);
        bytes[offset + 2] = (byte) (value >> 8 & 0xff);
        bytes[offset + 3] = (byte) (value & 0xff);
        if (value < 0) {
            bytes[offset] = (byte) (bytes[offset] | 0x80);
        }
    }

    private void onTriggerTile(byte flags) {
        // Runs once and then sets triggerPending, so later calls do nothing until the flag is
        // cleared elsewhere.
        if (!this.triggerPending) {
            this.triggerPending = true;
            if ((flags & 0x20) == 32) {
                this.moving = false;
                this.moveChanged = false;
                this.cooldown = 5000L;
                // Converts the player's tile to screen pixels, with 24 px per tile. For example,
                // tile 3 with viewX 0 gives 72 + 9 = 81.
                this.effectX = (this.playerTileX * 24 - this.viewX) + 9;
                // The extra 20 matches the 20 px top offset that centerView adds to playerScreenY.
                this.effectY = ((this.playerTileY * 24) - this.viewY) + 6 + 20;
            }
            sendTileTrigger();
        }
    }

    /**
     * Scrolls the view so that (x, y) sits near the middle of the screen, clamped to the map
     * edges. playerScreenX/playerScreenY hold the player's on-screen offset.
     */
    private void centerView(int x, int y) {
        int halfWidth = (screenWidth / 2) - 10;
        int halfHeight = (viewHeight / 2) - 10;
        this.viewX = x - halfWidth;
        this.playerScreenX = halfWidth;
        // Clamps at the right or bottom edge. The view shifts back and the player moves right on
        // screen by the same amount.
        if (this.viewX + screenWidth > this.mapWidth * 24) {
            int overflow = (this.viewX + screenWidth) - (this.mapWidth * 24);
            this.viewX -= overflow;
            this.playerScreenX += overflow;
        }
        // Clamps at the left or top edge. If the map is smaller than the screen, this check runs
        // after the right-edge shift, so the view ends at 0. For example, with width 176,
        // halfWidth is 78, and x = 50 gives viewX = -28, then playerScreenX = 50 and viewX = 0.
        if (this.viewX < 0) {
            this.playerScreenX += this.viewX;
            if (this.playerScreenX < 0) {
                this.playerScreenX = 0;
            }
            this.viewX = 0;
        }
        this.viewY = y - halfHeight;
        this.playerScreenY = halfHeight;
        if (this.viewY + viewHeight > this.mapHeight * 24) {
            int overflow = (this.viewY + viewHeight) - (this.mapHeight * 24);
            this.viewY -= overflow;
            this.playerScreenY += overflow;
        }
        if (this.viewY < 0) {
            this.playerScreenY += this.viewY;
            if (this.playerScreenY < 0) {
                this.playerScreenY = 0;
            }
            this.viewY = 0;
        }
        this.playerScreenY += 20;
        if (this.localPlayer != null) {
            // viewX + playerScreenX gives back x unless playerScreenX was clamped at 0. The 20 px bar offset is
            // removed again for screenY.
            this.localPlayer.posX = (short) (this.viewX + this.playerScreenX);
            this.localPlayer.posY = (short) ((this.viewY + this.playerScreenY) - 20);
        }
    }

    /**
     * Constructs the screen's UI
     */
    private void buildScreen() {
        switch (screenState) {
            case 0:
                try {
                    // On IOException chatFontImage keeps its previous value (null on the first
                    // build), and the font below is still built from it.
                    chatFontImage = CalraRel.createImage("/chatfont.png", "g");
                } catch (IOException ex) {
                    if (debugLevel > 0) {
                        CalraRel.out.println("error loading image");
                    }
                }
                font = new BitmapFont(chatFontImage, 72, 5, 6, 26);
                font.mapStandardCharset(true);
                Renderer.setClip(0, 0, screenWidth, screenHeight);
                Renderer.init();
                Renderer.setColors(0xcccccc, 0xcccccc, 0x80, 0x80);

                // Soft key buttons
                okButton = Renderer.createLabel(1, TOP_EDGE + viewHeight + 1, " OK ", font, false);
                yesButton = Renderer.createLabel(1, TOP_EDGE + viewHeight + 1, " YES ", font, false);
                noButton = Renderer.createLabel(1, TOP_EDGE + viewHeight + 1, " NO ", font, false);
                Renderer.setPadding(okButton, 2, 2);
                Renderer.setPadding(yesButton, 2, 2);
                Renderer.setPadding(noButton, 2, 2);
                // screenWidth minus the button's width minus 1. For example, 128 and 20 give
                // 107. The same formula is used for popupRightKey and rightSoftKey.
                noButton.x = screenWidth - noButton.width - 1;
                popupLeftKey = Renderer.createLabel(1, TOP_EDGE + viewHeight + 1, "Select", font, false);
                popupRightKey = Renderer.createLabel(1, TOP_EDGE + viewHeight + 1, "Close", font, false);
                Renderer.setPadding(popupLeftKey, 2, 2);
                Renderer.setPadding(popupRightKey, 2, 2);
                popupRightKey.x = screenWidth - popupRightKey.width - 1;
                leftSoftKey = Renderer.createLabel(1, TOP_EDGE + viewHeight + 1, "Select", font, false);
                rightSoftKey = Renderer.createLabel(1, TOP_EDGE + viewHeight + 1, "Game", font, false);
                Renderer.setPadding(leftSoftKey, 2, 2);
                Renderer.setPadding(rightSoftKey, 2, 2);
                rightSoftKey.x = screenWidth - rightSoftKey.width - 1;

                Renderer.setColors(0xcc9900, 0xffcc00, 0, 0xcc6600);

                // Login screen
                mapProgressBar = Renderer.createBar(0, 0, 96, 5);
                Renderer.setColors(mapProgressBar, 0x9900, 0xff00, 0, 0);
                Renderer.setPadding(mapProgressBar, 1, 1);
                Renderer.moveTo(mapProgressBar, 0, 20);
                Renderer.centerHorizontally(mapProgressBar, 0, screenWidth);
                gfxProgressBar = Renderer.createBar(0, 0, 96, 5);
                Renderer.setColors(gfxProgressBar, 0x9900, 0xff00, 0, 0);
                Renderer.setPadding(gfxProgressBar, 1, 1);
                // Placed 20 beyond the top panel's y plus height.
                Renderer.moveTo(gfxProgressBar, 0, mapProgressBar.y + mapProgressBar.height + 20);
                Renderer.centerHorizontally(gfxProgressBar, 0, screenWidth);
                loginForm = Renderer.create(0, 0, 96, 96, 5);
                Renderer.setPadding(loginForm, 1, 2);
                Renderer.addTitle(loginForm, "LOGIN", font, 0);
                Renderer.setColors(loginForm, 0x999999, 0x999999, 0x666666, 0x666666);
                usernameLabel = Renderer.createLabel(13, 5, "Username", font, true);
                passwordLabel = Renderer.createLabel(13, 34, "Password", font, true);
                passwordLabel.focusable = true;
                loadingLabel = Renderer.createLabel(0, 0, "http://gamestudio.example", font, true);
                loadingLabel.focusable = true;
                Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
                usernameField = Renderer.createField(13, 13, 64, font.charHeight + 8, 10, font, 0xcccccc);
                Renderer.setPadding(usernameField, 2, 2);
                usernameField.textColor = 8388608;
                passwordField = Renderer.createField(13, 42, 64, font.charHeight + 8, 10, font, 0xcccccc);
                passwordField.textColor = 8388608;
                Renderer.setPadding(passwordField, 2, 2);
                passwordField.masked = true;
                Renderer.addChild(loginForm, usernameLabel, 0);
                Renderer.addChild(loginForm, usernameField, 1);
                Renderer.addChild(loginForm, passwordLabel, 2);
                Renderer.addChild(loginForm, passwordField, 3);
                // Child 1 is usernameField, so input starts there rather than on the label.
                Renderer.setSelectedIndex(loginForm, 1);
                Renderer.centerIn(loginForm, 0, 0, screenWidth, screenHeight);

                // Selection list
                if (15 > font.charHeight) {
                    iconOffsetX = 15 - font.charHeight;
                } else {
                    iconOffsetX = font.charHeight - 15;
                }
                characterList = Renderer.create(0, 0, 96, 82, iconOffsetX, 2, 16, font);
                characterList.drawBackground = true;
                characterList.drawShadow = false;
                Renderer.setColors(characterList, 0x99cc, 0x99cc, 0, 0x66cc);
                menuPanel = Renderer.create(0, 0, characterList.width + 6,
                        characterList.height + 15 + 2 * font.charHeight, 1);
                Renderer.setPadding(menuPanel, 1, 2);
                Renderer.setColors(menuPanel, 0x999999, 0x999999, 0x666666, 0x666666);
                // Reuses iconOffsetX as characterList's y plus height plus 2.
                iconOffsetX = characterList.y + characterList.height + 2;
                Renderer.addChild(menuPanel, characterList, 0);
                Renderer.addTitle(menuPanel, "Select a Server", font, 0);
                Renderer.fitToContent(menuPanel, true, true);
                Renderer.centerIn(menuPanel, 0, 0, screenWidth, screenHeight);
                Renderer.setSelectedIndex(menuPanel, 0);

                targetLabel = Renderer.create(0, 20, screenWidth, font.charHeight + 4, "Player: ", 30, font, false);
                Renderer.setPadding(targetLabel, 1, 1);
                Renderer.setColors(targetLabel, 0, 0xcccccc, 0x333399, 0x333399);
                areaLabel = Renderer.create(0, TOP_EDGE + viewHeight - (font.charHeight + 4), screenWidth,
                        font.charHeight + 4, "Peaceful Area", 15, font, false);
                Renderer.setPadding(areaLabel, 1, 1);
                Renderer.setColors(areaLabel, 0, 0, 0x6600, 0x6600);
                topFiveBox = Renderer.create(0, 0, 118, 63, null, 128, font, false);
                Renderer.setPadding(topFiveBox, 1, 3);
                Renderer.setColors(topFiveBox, 6710886, 6710886, 13056, 13056);
                Renderer.centerHorizontally(topFiveBox, 0, screenWidth);
                messageBox = Renderer.createLabel(0, 0, "Really Exit?", font, false);
                Renderer.setPadding(messageBox, 1, 10);
                Renderer.setColors(messageBox, 0xcc9900, 0xffcc00, 0x333366, 0xcc6600);
                bytesLabel = Renderer.createLabel(0, 0, "bytes:0000000000", font, false);
                Renderer.setPadding(bytesLabel, 1, 1);
                // screenHeight minus barHeight minus the widget's own height. For example, 160 -
                // 20 - 10 gives 130. actionMenu, questBook, chatPanel and answerPanel use the
                // same formula.
                Renderer.moveTo(bytesLabel, 0, screenHeight - barHeight - bytesLabel.height);
                statusLabel = Renderer.createLabel(0, 0, "Please Wait..", font, false);
                Renderer.setPadding(statusLabel, 1, 2);
                Renderer.centerIn(statusLabel, 0, 0, screenWidth, screenHeight);
                statusLabel.focusable = true;

                // Character name dialog
                characterNamePanel = Renderer.create(0, 0, 96, 36, 1);
                Renderer.setPadding(characterNamePanel, 1, 5);
                Renderer.setColors(characterNamePanel, 0x999999, 0x999999, 0x666666, 0x666666);
                characterNameField = Renderer.createField(0, 0, 92, font.charHeight + 4, 10, font, 0xcccccc);
                characterNameField.textColor = 8388608;
                Renderer.addTitle(characterNamePanel, "Character name", font, 0);
                Renderer.addChild(characterNamePanel, characterNameField, 0);
                Renderer.setSelectedIndex(characterNamePanel, 0);
                Renderer.fitToContent(characterNamePanel, false, true);
                Renderer.centerIn(characterNamePanel, 0, 0, screenWidth, screenHeight);

                Renderer.setColors(0, 0xcc6600, 0, 0xcc6600);
                actionMenu = Renderer.create(0, 0, 1, 2, 4, 8, font);
                Renderer.setColors(actionMenu, 0xffcc00, 0xffcc00, 0, 0);
                Renderer.moveTo(actionMenu, 0, screenHeight - barHeight - actionMenu.height);
                itemMenu = Renderer.create(0, 0, 1, 2, 4, 7, font);
                Renderer.setColors(itemMenu, 0xffcc00, 0xffcc00, 0, 0);
                Renderer.setColors(0xcc9900, 0xffcc00, 0, 0xcc6600);

                // Sale dialog
                salePanel = Renderer.create(0, 0, 96, 50, 4);
                Renderer.setPadding(salePanel, 1, 6);
                Renderer.setColors(salePanel, 0xcc9900, 0xffcc00, 0x333366, 0xcc6600);
                saleUnitsLabel = Renderer.createLabel(2, 12, "Units:", font, true);
                // The field is positioned from the label's y plus height plus 2, so the
                // label must be created first.
                saleUnitsField = Renderer.createField(0, saleUnitsLabel.y + saleUnitsLabel.height + 2, 92,
                        font.charHeight + 4, 3, font, 0xcccccc);
                saleUnitsField.textColor = 6684672;
                saleUnitsField.numeric = true;
                Renderer.addTitle(salePanel, "Set item for sale", font, 0);
                Renderer.addChild(salePanel, saleUnitsLabel, 0);
                Renderer.addChild(salePanel, saleUnitsField, 1);
                Renderer.fitToContent(salePanel, true, true);
                Renderer.centerIn(salePanel, 0, 0, screenWidth, screenHeight);

                // Drop dialog
                dropPanel = Renderer.create(0, 0, 96, 50, 3);
                Renderer.setPadding(dropPanel, 1, 6);
                Renderer.setColors(dropPanel, 0xcc9900, 0xffcc00, 0x333366, 0xcc6600);
                Renderer.addTitle(dropPanel, "Drop item", font, 0);
                dropUnitsLabel = Renderer.createLabel(2, 12, "Units:", font, true);
                dropUnitsField = Renderer.createField(0, dropUnitsLabel.y + dropUnitsLabel.height + 6, 50,
                        font.charHeight + 8, 3, font, 0xcccccc);
                dropUnitsField.textColor = 6684672;
                dropUnitsField.numeric = true;
                Renderer.setPadding(dropUnitsField, 2, 2);
                // Reads dropUnitsField's fields, so it must follow the setPadding call on the line
                // above.
                dropItemIcon = Renderer.create(dropUnitsField.x + dropUnitsField.width + 7,
                        dropUnitsField.y, dropUnitsField.height, dropUnitsField.height, null);
                Renderer.setColors(dropItemIcon, -1, 0xffffff, -1, -1);
                dropItemIcon.drawShadow = false;
                dropItemIcon.drawBackground = false;
                Renderer.addChild(dropPanel, dropUnitsLabel, 0);
                Renderer.addChild(dropPanel, dropUnitsField, 1);
                Renderer.addChild(dropPanel, dropItemIcon, 2);
                Renderer.fitToContent(dropPanel, true, true);
                Renderer.centerIn(dropPanel, 0, 0, screenWidth, screenHeight);

                // Quest book
                questList = Renderer.create(0, 0, screenWidth - 6, 94, 10, 12, 10, font);
                questList.drawBackground = true;
                questList.drawShadow = false;
                questIcon = Renderer.create(0, 3, screenWidth - 6, 22, 2, 4, 1, font);
                questIcon.drawBackground = false;
                questIcon.drawShadow = false;
                Renderer.setColors(questIcon, 0xffcc00, 0xffcc00, 4210752, 4210752);
                questText = Renderer.create(0, questIcon.height + 2, screenWidth - 6,
                        84 - (2 * (font.charHeight + 4) + font.charHeight) - 6, "--", 100, font, false);
                Renderer.setColors(questText, 0xffcc00, 0xffcc00, 5242880, 5242880);
                Renderer.setPadding(questText, 1, 3);
                // Placed one less than the sum of questText's y and height.
                questFooter = Renderer.create(0, questText.y + questText.height - 1, screenWidth - 6,
                        2 * font.charHeight + 4, "--", 36, font, false);
                questFooter.focusable = true;
                questFooter.pressed = true;
                Renderer.setColors(questFooter, 0xffcc00, 0xffcc00, 4210752, 4210752);
                // Height 100 plus one font height plus 3, for example 109 with charHeight 6.
                questBook = Renderer.create(0, 0, screenWidth, 100 + font.charHeight + 3, 4);
                Renderer.setColors(questBook, 0xcccccc, 0xcccccc, 80, 80);
                Renderer.setPadding(questBook, 1, 2);
                Renderer.addTitle(questBook, "Quest book", font, 0);
                Renderer.addChild(questBook, questList, 0);
                Renderer.addChild(questBook, questIcon, 1);
                Renderer.addChild(questBook, questText, 2);
                Renderer.addChild(questBook, questFooter, 3);
                Renderer.moveTo(questBook, 0, screenHeight - barHeight - questBook.height);
                // Called only after all four quest book children are attached to questBook.
                showQuestBook(false, false);

                // Options menu
                Renderer.setColors(0, 0x707070, 80, 0x707070);
                optionsMenu = Renderer.create(0, 0, 2, 2, 9, 4, font);
                Renderer.setColors(optionsMenu, 0xcccccc, 0xcccccc, 80, 80);
                Renderer.addMenuItem(optionsMenu, "Sound options..", 0, false, true);
                Renderer.addMenuItem(optionsMenu, "Network Traffic", 1, false, true);
                Renderer.addMenuItem(optionsMenu, "View credits", 2, false, true);
                Renderer.addMenuItem(optionsMenu, "Exit Game", 3, false, true);
                // When sound is unsupported, entry 0 is disabled and focus starts on entry 1, so
                // initial focus never lands on a disabled entry.
                if (!soundAvailable) {
                    Renderer.disableMenuItem(optionsMenu, 0, false, true);
                    Renderer.setSelectedIndex(optionsMenu, 1);
                } else {
                    Renderer.setSelectedIndex(optionsMenu, 0);
                }
                Renderer.centerIn(optionsMenu, 0, 0, screenWidth, screenHeight);

                // Sound options dialog
                Renderer.setColors(0xa0a0a0, 0xcccccc, 80, 0x707070);
                soundPanel = Renderer.create(0, 0, 103, 48, 2);
                Renderer.setColors(soundPanel, 0xcccccc, 0xcccccc, 80, 80);
                Renderer.setPadding(soundPanel, 1, 2);
                Renderer.addTitle(soundPanel, "Sound options", font, 0);
                // The label reflects musicEnabled only when this state is built.
                if (musicEnabled) {
                    musicToggle = Renderer.createLabel(4, 3, "Music:  ON", font, false);
                } else {
                    musicToggle = Renderer.createLabel(4, 3, "Music:  OFF", font, false);
                }
                volumeLabel = Renderer.createLabel(4, 19, "Volume:   ", font, false);
                Renderer.addChild(soundPanel, musicToggle, 0);
                Renderer.addChild(soundPanel, volumeLabel, 1);
                Renderer.setSelectedIndex(soundPanel, 0);
                // Set before centerIn, so any position centerIn assigns comes after these values.
                soundPanel.anchorRight = -200;
                soundPanel.anchorBottom = -200;
                Renderer.centerIn(soundPanel, 0, 0, screenWidth, screenHeight);
                // Must follow centerIn, because the bar's position is read from soundPanel's
                // fields after centering.
                volumeSlider = Renderer.createBar(soundPanel.x + 64, soundPanel.y + 31, 30, 10);
                Renderer.setColors(volumeSlider, 0x9900, 0xff00, 0, 0);

                // Credits screen
                creditsLabel = Renderer.create(0, 0, 128, 58, "\n\nloading credits...\n\n\nplease wait", 128, font, false);
                Renderer.setPadding(creditsLabel, 1, 4);
                creditsLabel.focusable = true;
                Renderer.centerIn(creditsLabel, 0, 0, screenWidth, screenHeight);

                // These replace the objects held by the two fields. The passwordLabel attached to
                // loginForm above is the earlier instance.
                passwordLabel = Renderer.createLabel(13, 34, "Password", font, true);
                passwordLabel.focusable = true;
                loadingLabel = Renderer.createLabel(0, 0, "http://gamestudio.example", font, true);
                loadingLabel.focusable = true;
                Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
                // A static field, so it applies to every Widget. It is set only after every
                // widget in this state exists.
                Widget.softKeyCode = -6;
                break;

            case 11:
                switch (subState) {
                    case 0:
                        Renderer.reset(characterList);
                        // Guards the resize, which grows the list by 12, 48 and 8 from its current
                        // values. Re-entering state 11 without the flag would grow it again each
                        // time.
                        if (!listPopulated) {
                            Renderer.resizeList(characterList, characterList.width + 12, characterList.height + 48,
                                    characterList.rowPadding + 8, characterList.indent);
                            Renderer.setIconSize(characterList, 4, 20, 20);
                        }
                        Renderer.disableMenuItem(actionMenu, 2, false, true);
                        Renderer.disableMenuItem(actionMenu, 3, false, true);
                        // The four icons are 20x20 and sit 20 apart in classIcons.
                        // Server/character mode reads them at 100; class selection reads them at
                        // 60.
                        iconOffsetY = 100;
                        Renderer.setIconImage(characterList, 0, classIcons, iconOffsetY, 0);
                        Renderer.setIconImage(characterList, 1, classIcons, iconOffsetY, 20);
                        Renderer.setIconImage(characterList, 2, classIcons, iconOffsetY, 40);
                        Renderer.setIconImage(characterList, 3, classIcons, iconOffsetY, 60);
                        if (!listPopulated) {
                            Renderer.fitToContent(menuPanel, true, true);
                            Renderer.centerIn(menuPanel, 0, 0, screenWidth, screenHeight);
                        }
                        Renderer.addTitle(menuPanel, "Select character", font, 0);
                        // Set only after the first population, so the resize and the centering of
                        // menuPanel happen once.
                        listPopulated = true;
                        break;
                    case 71:
                        Renderer.reset(characterList);
                        iconOffsetY = 60;
                        Renderer.setIconImage(characterList, 0, classIcons, iconOffsetY, 0);
                        Renderer.setIconImage(characterList, 1, classIcons, iconOffsetY, 20);
                        Renderer.setIconImage(characterList, 2, classIcons, iconOffsetY, 40);
                        Renderer.setIconImage(characterList, 3, classIcons, iconOffsetY, 60);
                        Renderer.addTitle(menuPanel, "Select class", font, 0);
                        // Each class entry i uses icon i, so the list order must match the icon
                        // order set above.
                        Renderer.addEntry(characterList, "Human", null);
                        Renderer.setEntryIcon(characterList, 0, 0);
                        Renderer.addEntry(characterList, "Elf", null);
                        Renderer.setEntryIcon(characterList, 1, 1);
                        Renderer.addEntry(characterList, "Dwarf", null);
                        Renderer.setEntryIcon(characterList, 2, 2);
                        Renderer.addEntry(characterList, "Orc", null);
                        Renderer.setEntryIcon(characterList, 3, 3);
                        break;
                    default:
                        break;
                }
                break;

            case 17:
                // Free the login resources and build the in-game widgets once
                if (pendingGameLoad) {
                    pendingGameLoad = false;
                    loginForm = null;
                    usernameField = null;
                    passwordField = null;
                    System.gc();

                    setLeftSoftKey("Action");
                    setRightSoftKey("Game");

                    Renderer.setColors(0x999999, 0xffcc00, 0x993333, 0xcc6600);
                    // With charWidth 5 and charHeight 6 on a 128-wide screen, x is 128 - 10 - 4 -
                    // 6 = 108 and the vertical padding below is (16 - 6 - 4) / 2 = 3.
                    levelBox = Renderer.createLabel(screenWidth - font.charWidth * 2 - 4 - (16 - font.charHeight - 4),
                            0, "00", font, false);
                    Renderer.setPadding(levelBox, 2, (16 - font.charHeight - 4) / 2);
                    Renderer.setColors(levelBox, 0x999999, 0x999999, 0, 0);
                    // Width charWidth * 8 + 2 holds the 8-character "X:000000". With charWidth 5
                    // this is 42, placed left of levelBox by its width.
                    experienceBox = Renderer.create(screenWidth - font.charWidth * 8 - 2 - levelBox.width, 0,
                            font.charWidth * 8 + 2, font.charHeight + 2, "X:000000", 8, font, false);
                    Renderer.setPadding(experienceBox, 1, 0);
                    Renderer.setColors(experienceBox, 0x994800, 0x994800, -1, -1);
                    // Same column as experienceBox, stacked below it at experienceBox's y plus
                    // height.
                    goldLabel = Renderer.create(screenWidth - font.charWidth * 8 - 2 - levelBox.width,
                            experienceBox.y + experienceBox.height, font.charWidth * 8 + 2, font.charHeight + 2,
                            "G:000000", 8, font, false);
                    Renderer.setPadding(goldLabel, 1, 0);
                    Renderer.setColors(goldLabel, 0x994800, 0x994800, -1, -1);

                    Renderer.setColors(0, 0xcc6600, 0, 0xcc6600);
                    talkMenu = Renderer.create(0, 0, 2, 1, 4, 3, font);
                    Renderer.setColors(talkMenu, 0xffcc00, 0xffcc00, 0, 0);
                    Renderer.addMenuItem(talkMenu, "Talk to player ..", 0, false, true);
                    Renderer.addMenuItem(talkMenu, "Talk to all", 1, false, true);
                    Renderer.addMenuItem(talkMenu, "Messages", 2, false, true);
                    Renderer.setSelectedIndex(talkMenu, 0);

                    Renderer.setColors(0xcc9900, 0xffcc00, 0, 0xcc6600);

                    // Chat panel
                    chatPanel = Renderer.create(0, 0, screenWidth, 40, 2);
                    Renderer.setPadding(chatPanel, 1, 1);
                    Renderer.setColors(chatPanel, 0xcccccc, 0xcccccc, 0, 0);
                    chatHistory = Renderer.create(0, 0, chatPanel.width - 4, font.charHeight * 3 + 4,
                            null, 256, font, true);
                    chatHistory.textColor = 6684672;
                    chatHistory.drawShadow = false;
                    Renderer.setPadding(chatHistory, 1, 1);
                    chatInput = Renderer.createField(0, chatHistory.y + chatHistory.height + 1,
                            chatPanel.width - 4, font.charHeight + 4, sayMaxChars, font, 0xcccccc);
                    chatInput.textColor = 8388608;
                    // Make room for a second input line when the text does not fit in one
                    if (sayMaxChars * font.charWidth > chatPanel.width - 8) {
                        // Shifts the panel and the field by one font height together so the two
                        // stay aligned.
                        chatPanel.height += font.charHeight;
                        chatPanel.y -= font.charHeight;
                        chatInput.height += font.charHeight;
                        Renderer.setFont(chatInput, font);
                    }
                    Renderer.addChild(chatPanel, chatHistory, 0);
                    Renderer.addChild(chatPanel, chatInput, 1);
                    Renderer.setSelectedIndex(chatPanel, 1);
                    Renderer.fitToContent(chatPanel, true, true);
                    Renderer.moveTo(chatPanel, 0, screenHeight - barHeight - chatPanel.height);

                    // From here characterList shows two 15x15 icons from effectImage for the
                    // Messages list instead of the class icons.
                    Renderer.setIconSize(characterList, 2, 15, 15);
                    Renderer.setIconImage(characterList, 0, effectImage, 16, 16);
                    Renderer.setIconImage(characterList, 1, effectImage, 0, 16);
                    Renderer.addTitle(menuPanel, "Messages", font, 0);
                    Renderer.fitToContent(menuPanel, true, true);
                    noticeBox = Renderer.create(0, TOP_EDGE + viewHeight - 16, screenWidth, 16, null, 68, font, false);
                    Renderer.setColors(noticeBox, 0xcccccc, 0xcccccc, 0x4800, 0x4800);
                    noticeBox.focusable = true;
                    noticeBox.pressed = true;
                    descriptionBox = Renderer.create(4, 66, screenWidth, 2 * font.charHeight, null, 48, font, false);
                    Renderer.setPadding(descriptionBox, 0, 0);
                    Renderer.setColors(descriptionBox, -1, -1, -1, -1);
                    // The character name field is removed once the game widgets exist.
                    Renderer.clearText(characterNameField);

                    // Message dialog
                    answerPanel = Renderer.create(0, 0, screenWidth, 73, 3);
                    Renderer.setPadding(answerPanel, 1, 1);
                    Renderer.setColors(answerPanel, 0xcccccc, 0xcccccc, 0, 0);
                    Renderer.moveTo(answerPanel, 0, screenHeight - barHeight - answerPanel.height);
                    // Screens narrower than 176 get a 36-high status box instead of 30. Both end 4
                    // short of answerPanel's y.
                    if (screenWidth < 176) {
                        npcText = Renderer.create(0, answerPanel.y - 36 - 4, screenWidth, 36, null, 96, font, false);
                    } else {
                        npcText = Renderer.create(0, answerPanel.y - 30 - 4, screenWidth, 30, null, 96, font, false);
                    }
                    npcText.pressed = true;
                    Renderer.setPadding(npcText, 1, 2);
                    Renderer.setColors(npcText, 0xcccccc, 0xcccccc, 80, 80);
                    // Fills answerLines from the bottom up, each line 23 high with array index
                    // equal to child slot. With answerPanel.height 100, index 2 sits at 73,
                    // index 1 at 50 and index 0 at 27.
                    for (int line = 0; line < 3; line++) {
                        answerLines[2 - line] = Renderer.create(0, answerPanel.height - (line + 1) * 23 - 4,
                                screenWidth - 4, 23, null, 64, font, false);
                        answerLines[2 - line].pressed = true;
                        Renderer.setColors(answerLines[2 - line], -1, -1, 4210752, 0xcc6600);
                        Renderer.setPadding(answerLines[2 - line], 1, 2);
                        Renderer.addChild(answerPanel, answerLines[2 - line], 2 - line);
                    }
                    // Slot 0 holds answerLines[0], the topmost line, so focus starts there.
                    Renderer.setSelectedIndex(answerPanel, 0);
                }
                // Runs on every entry into state 17, unlike the one-time block above.
                Renderer.reset(characterList);
                Renderer.setText(targetLabel, "Target: ");
                break;

            default:
                break;
        }
        if (debugLevel > 0) {
            CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");
        }
    }

    /**
     * Fills the action menu with the entries for the given menu type.
     *
     * @param index the menu type
     */
    private void buildActionMenu(final int index) {
        Renderer.setColors(0, 0xcc6600, 0, 0xcc6600);
        // Cleared on every call, so entries from the previous menu type never remain.
        Renderer.resetMenu(actionMenu, false, true);
        switch (index) {
            case 0:
                Renderer.addMenuItem(actionMenu, "Select", 0, false, true);
                Renderer.addMenuItem(actionMenu, "Create New", 1, false, true);
                return;
            case 1:
                Renderer.addMenuItem(actionMenu, "Show", 0, false, true);
                Renderer.addMenuItem(actionMenu, "Delete", 1, false, true);
                return;
            case 2:
                Renderer.addMenuItem(actionMenu, "Show info ..", 0, false, true);
                Renderer.addMenuItem(actionMenu, "Delete quest", 1, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the inventory menu with the entries for the given menu type.
     *
     * @param index the menu type
     */
    private void buildItemMenu(final int index) {
        Renderer.setColors(0, 0xcc6600, 0, 0xcc6600);
        // Cleared with the same false/false flags used for the entries added below.
        Renderer.resetMenu(itemMenu, false, false);
        switch (index) {
            case 0:
                Renderer.addMenuItem(itemMenu, "Use", 0, false, false);
                Renderer.addMenuItem(itemMenu, "Equip", 1, false, false);
                Renderer.addMenuItem(itemMenu, "UnEquip", 2, false, false);
                Renderer.addMenuItem(itemMenu, "Sale Offer..", 3, false, false);
                Renderer.addMenuItem(itemMenu, "Cancel Sale", 4, false, false);
                Renderer.addMenuItem(itemMenu, "Drop", 5, false, false);
                Renderer.addMenuItem(itemMenu, "Sort Inv.", 6, false, false);
                return;
            case 1:
                Renderer.addMenuItem(itemMenu, "Character Stats", 0, false, false);
                Renderer.addMenuItem(itemMenu, "Edit Details", 1, false, false);
                // Only the type-1 menu is recentered; the type-0 menu keeps its previous position.
                Renderer.centerIn(itemMenu, 0, 0, screenWidth, screenHeight);
                break;
            default:
                break;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("g");

        debugLevel = 0;
        screenWidth = 96;
        viewHeight = 96;
        barHeight = 16;
        hotbarWidth = 150;
        sayMaxChars = 24;
        tellMaxChars = 32;
        expectedReply = new char[4];
        loginDisabled = false;
        connected = false;
        connectFailed = false;
        acceptCharacters = false;
        pendingGameLoad = true;
    }

    // Shows the menu entries that apply to the given state and focuses the first shown one
    private boolean updateItemMenu(Bonus item) {
        if(item == null) {
            return false;
        }

        boolean ret = false;
        pendingDraw = -1;

        if(item.tradeLevel > -2) {
            Renderer.addMenuItem(itemMenu, null, 5, false, false);
            pendingDraw = 5;
            ret = true;
        }
        else {
            Renderer.disableMenuItem(itemMenu, 5, false, false);
        }

        if(item.equipped == 0) {
            Renderer.disableMenuItem(itemMenu, 2, false, false);
            if (item.count > 0 || (item.count == -1 && item.requiredSkill*10 <= currentSkill && item.requiredMagic*10 <= currentMagic))
            {
                Renderer.addMenuItem(itemMenu, null, 0, false, false);
                Renderer.disableMenuItem(itemMenu, 1, false, false);

                pendingDraw = 0;
                ret = true;
            }
            else
            {
                if (item.count == -2 && item.requiredSkill*10 <= currentSkill && item.requiredMagic*10 <= currentMagic)
                {
                    Renderer.disableMenuItem(itemMenu, 0, false, false);
                    Renderer.addMenuItem(itemMenu, null, 1, false, false);

                    pendingDraw = 1;
                    ret = true;
                }

                else
                {
                    Renderer.disableMenuItem(itemMenu, 0, false, false);
                    Renderer.disableMenuItem(itemMenu, 1, false, false);
                }
            }
        }
        else {
            Renderer.disableMenuItem(itemMenu, 0, false, false);
            Renderer.disableMenuItem(itemMenu, 1, false, false);

            Renderer.addMenuItem(itemMenu, null, 2, false, false);
            pendingDraw = 2;
            ret = true;
        }

        if(item.tradeLevel < 0) {
            Renderer.disableMenuItem(itemMenu, 3, false, false);
            Renderer.disableMenuItem(itemMenu, 4, false, false);
        }
        else {
            if (item.forSale == 0) {
                Renderer.addMenuItem(itemMenu, null, 3, false, false);
                Renderer.disableMenuItem(itemMenu, 4, false, false);
                if(pendingDraw == -1) {
                    pendingDraw = 3;
                }
                ret = true;
            }
            else {
                Renderer.disableMenuItem(itemMenu, 3, false, false);
                Renderer.addMenuItem(itemMenu, null, 4, false, false);
                if(pendingDraw == -1) {
                    pendingDraw = 4;
                }
                ret = true;
            }
        }

        Renderer.addMenuItem(itemMenu, null, 6, false, false);

        if(pendingDraw != -1) {
            Renderer.setSelectedIndex(itemMenu, pendingDraw);
        }

        return ret;
    }

    private void prepareScreen() {

        if (backBuffer == null) {
            imageX = (getWidth() - screenWidth) / 2;
            imageY = (getHeight() - screenHeight) / 2;

            if (!deferredDraw) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
                backGraphics = backBuffer.getGraphics();
                activeGraphics = backGraphics;

                backBuffer2 = Image.createImage(screenWidth, screenHeight);
                backGraphics2 = backBuffer2.getGraphics();
            }

            if (screenWidth  < 176) {
                scrollEnabled = true;
            }
        }

        System.gc();

        try {
            switch (screenState) {
                case 0:
                    backgroundImage = CalraRel.createImage("/intro.png", "g");
                    break;

                case 1:
                    backgroundImage = null;
                    System.gc();
                    break;

                case 9:
                    clearScreen();
                    break;

                case 11:
                    classIcons = CalraRel.createImage("/players.png", "g");
                    break;

                case 17:
                    if(itemImage == null) {
                        itemImage = CalraRel.createImage("/items.png", "g");
                    }
                    if(effectImage == null) {
                        effectImage = CalraRel.createImage("/ingame.png", "g");
                    }
                    if(iconSheet == null) {
                        iconSheet = CalraRel.createImage("/menu.png", "g");
                    }
                    if(questIcons == null) {
                        questIcons = CalraRel.createImage("/quest.png", "g");
                    }
                    createBarImage();
                    break;
            }
        } catch (IOException e) {
            if (GameCanvas.debugLevel > 0) {
                CalraRel.out.println(e);
            }
        }

        if (GameCanvas.debugLevel > 0) {
            CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");
        }
    }

    private synchronized void connect() {
        if (!connected && !connectFailed) {
            if (GameCanvas.debugLevel > 0) {
                CalraRel.out.println("connecting to: " + serverHost);
            }
            ConnectionManager.connect(serverHost, 2);
        }
    }

    public final void disconnect() {
        if (ConnectionManager.isConnected()) {
            ConnectionManager.disconnect();
        }
        connected = false;
    }

    private void showError(String content, int returnScreen, int returnSubState) {
        if (subState == 50) {
            errorText = new String(messageBox.text);
        }
        Renderer.setText(messageBox, content, false);
        Renderer.centerIn(messageBox, 0, 0, screenWidth, screenHeight);
        subState = 50;
        errorReturnScreen = returnScreen;
        errorReturnSubState = returnSubState;
        errorShown = true;
    }

    private void showQuestion(String content) {
        Renderer.setText(messageBox, content, false);
        Renderer.centerIn(messageBox, 0, 0, screenWidth, screenHeight);
        questionShown = true;
    }

    private void showMessage(String text) {
        if (subState2 != 5) {
            if (text == null) {
                text = "-UNKNOWN MESSAGE-";
            }

            subState2 = 1;
            Renderer.setText(messageBox, text, false);
            if (messageBox.width > screenWidth) {
                messageBox.width = screenWidth;
                messageBox.height += 2 * font.charHeight;
                Renderer.refresh(messageBox);
                Renderer.setFont(messageBox, font);
                Renderer.setText(messageBox, text);
            }
            Renderer.centerIn(messageBox, 0, 0, screenWidth, screenHeight);
        }
    }

    private void showNotice(String text, long duration, byte onTop) {
        Renderer.setText(noticeBox, text);
        noticeTime = duration;
        if (onTop == 1) {
            noticeOnTop = true;
        }
        else {
            noticeOnTop = false;
        }
    }

    public final boolean validateLogin() {
        userName = null;
        password = null;
        boolean isValid = true;
        inputChars = Renderer.getInputChars(usernameField);
        passwordChars = Renderer.getInputChars(passwordField);

        // Validate username & password
        if (inputChars != null && inputChars.length >= 4) {
            if (hasInvalidChars(inputChars)) {
                showError("Username contains invalid characters", -1, -1);
                isValid = false;
            }
            else
            {
                if (passwordChars != null && passwordChars.length >= 4) {
                    if (hasInvalidChars(passwordChars)) {
                        showError("Password contains invalid characters", -1, -1);
                        isValid = false;
                    }
                }
                else {
                    showError("Password too short\nMin. 4 characters", -1, -1);
                    isValid = false;
                }
            }
        }
        else {
            showError("Username too short\nMin. 4 characters", -1, -1);
            isValid = false;
        }

        // Enforce minimum length
        if (isValid)
        {
            userName = new String(inputChars);
            userName = userName.trim();
            password = new String(passwordChars);
            password = password.trim();
            if (userName.length() < 4) {
                showError("Username too short\nMin. 4 characters", -1, -1);
                isValid = false;
            }
            else {
                if (password.length() < 4) {
                    showError("Password too short\nMin. 4 characters", -1, -1);
                    isValid = false;
                }
            }
            inputChars = null;
            passwordChars = null;
            return isValid;
        }
        return false;
    }

    private boolean hasInvalidChars(char[] str)
    {
        if (str == null) { return true; }
        String inputStr = new String(str);
        inputStr = inputStr.trim();
        if (inputStr == null || inputStr.length() == 0) { return false; }
        char[] c = inputStr.toCharArray();
        charIndex = 0;
        for (; charIndex < c.length; ++charIndex) {
            if (!(
                    (c[charIndex] >= 'a' && c[charIndex] <= 'z') ||
                    (c[charIndex] >= 'A' && c[charIndex] <= 'Z') ||
                    (c[charIndex] >= '0' && c[charIndex] <= '9') ||
                    (c[charIndex] == '_')
            )) {
                return true;
            }
        }
        return false;
    }

    private void resetTooltipScroll() {
        lastScrollTime = gameTime;
        scrollRight = true;
        scrollPos = 0;
    }

    private void writeDigits(char[] target, int value, int start, int end) {
        for (; end >= start; --end) {
            target[end] = (char)('0' + value % 10);
            value /= 10;
        }
    }

    // Writes the number left-aligned into target[start..end], padding the right side from blanks
    private void writeNumber(char[] target, int value, int start, int end, boolean decimal) {
        int pos = end - start + 1;
        int width = pos;
        --pos;
        int count = 1;
        if (decimal) {
            digitBuffer[pos] = (char)('0' + value % 10);
            --pos;
            digitBuffer[pos] = '.';
            --pos;
            value /= 10;
            count = 3;
        }
        for (; pos >= 0; --pos) {
            digitBuffer[pos] = (char)('0' + value % 10);
            value /= 10;
            if (value == 0) {
                break;
            }
            ++count;
        }
        int offset = width - count;
        if (offset > 0)
            System.arraycopy(blanks, 0, target, end - offset + 1, offset);
        if (count > 0)
            System.arraycopy(digitBuffer, offset, target, start, count);
    }

    private void writeLongDigits(char[] target, long value, int start, int end) {
        for (; end >= start; --end) {
            target[end] = (char)('0' + value % 10);
            value /= 10;
        }
    }

    private void updateTrafficLabel() {
        writeLongDigits(bytesLabel.text, bytesDone + bytesTotal + ConnectionManager.getSentBytes(), 6, 15);
    }

    // Requests the image and collects its header and data packets until it is complete; other packets are handled as usual
    private Image loadImage(String path, boolean forceLoad) {
        byte [] receiveBuffer;
        Image ret = null;

        if (!imageCache.containsKey(path)) {
            sendImageRequest(path);
            // Given up with null after the session's own 60 s, or at once when the announced size is 0
            long requestTime = System.currentTimeMillis();
            while (true) {
                receiveBuffer = net.ConnectionManager.receive();
                if (receiveBuffer != null) {
                    if (receiveBuffer[1] == 'a') {
                        if (receiveBuffer[2] == 'i' && receiveBuffer[3] == 'l') {
                            bytesDone += receiveBuffer[0];
                            int announcedSize = readShort(receiveBuffer[4], receiveBuffer[5]);
                            if (announcedSize > 0) {
                                expectedSize = announcedSize;
                                imageBytes = new byte[expectedSize];
                                imageOffset = 0;
                            } else {
                                break;
                            }
                        }
                    }
                    else if (receiveBuffer[0] == 0 && receiveBuffer[3] == 'a' && receiveBuffer[4] == 'c' && receiveBuffer[5] == 'i') {
                        int packetSize = readShort(receiveBuffer[1], receiveBuffer[2]) - 6;
                        if (imageBytes != null && packetSize >= 0
                                && packetSize <= receiveBuffer.length - 6
                                && packetSize <= imageBytes.length - imageOffset) {
                            System.arraycopy(receiveBuffer, 6, imageBytes, imageOffset, packetSize);
                            imageOffset += packetSize;
                            if (imageOffset >= expectedSize) {
                                ret = Image.createImage(imageBytes, 0, expectedSize);
                            }
                            bytesDone += packetSize + 6;
                        }
                    }
                    else {
                        processMessage(receiveBuffer);
                    }
                }
                try {
                    Thread.sleep(15L);
                } catch (Exception e) {
                    // Do nothing
                }
                if (ret != null || System.currentTimeMillis() - requestTime > 60000L) { break; }
            }

            if (ret != null && !imageCache.containsKey(path)) {
                imageCacheOrder.insertElementAt(path, 0);
                imageCache.put(path, ret);
                if (imageCache.size() > 14) {
                    String oldest = (String)imageCacheOrder.lastElement();
                    imageCacheOrder.removeElement(oldest);
                    imageCache.remove(oldest);
                }
            }
        }
        else {
            ret = (Image)imageCache.get(path);
        }

        return ret;
    }

    // XORs the bytes alternately with the high and the low byte of the key
    private void xorEncode(byte[] bytes) {
        for (scratchA = 0; scratchA < bytes.length; ++scratchA) {
            bytes[scratchA] = (byte)(bytes[scratchA] ^ (xorKey >> 8));
            ++scratchA;
            if (scratchA < bytes.length) {
                bytes[scratchA] = (byte)(bytes[scratchA] ^ xorKey);
            }
        }
    }

    /**
     * Central key handler. Overlays take priority in this order: the subState2 overlays, the quit
     * question, the error box (subState 50), the title-screen options key, and only then the
     * current screenState.
     */
    public void __keyPressed(int keyCode) {
      try {
        // Canvas.getGameAction throws for invalid key codes; falling back to 0 lets the key-code
        // checks below still run.
        this.gameAction = this.getGameAction(keyCode);
      } catch(Exception ex) {
        this.gameAction = 0;
      }

      // -6 and -7 are the left and right soft keys, game action 8 is FIRE
      if(this.subState2 != 0) {
        switch(this.subState2) {
          case 1:
            // The info overlay closes only on FIRE or the left soft key; other keys are swallowed.
            if(this.gameAction != 8 && keyCode != -6) {
              return;
            }

            this.subState2 = 0;
            return;
          case 2:
            this.resultCode = Renderer.handleMenuKey(this.optionsMenu, this.gameAction, keyCode);
            // Options rows: 0 sound settings, 1 traffic total, 2 credits, 3 quit question.
            if(keyCode == -6 || this.gameAction == 8) {
              switch(this.resultCode) {
                case 0:
                  this.subState2 = 3;
                  Renderer.setSelectedIndex(this.soundPanel, 0);
                  this.popupLeftKeyShown = false;
                  return;
                case 1:
                  // Traffic adds bytesDone, bytesTotal and the connection's sent bytes, then
                  // divides by 1000 with truncation: 2,599 bytes show as 2 KB.
                  this.showMessage(new StringBuffer().append("Total Network Traffic:\n\n").append((this.bytesDone + this.bytesTotal + ConnectionManager.getSentBytes()) / 1000L).append(" KB").toString());
                  break;
                case 2:
                  this.subState2 = 4;
                  this.creditsPage = 0;
                  // While connected, sendCreditsRequest goes out and the left soft key reads More;
                  // otherwise a built-in text fills creditsLabel.
                  if(connected) {
                    this.sendCreditsRequest();
                    this.setPopupLeftKey("More");
                  } else {
                    Renderer.setText(this.creditsLabel, "Fantasy Worlds: Rhynn\n\nby Example Studio\n\n(c) 2000-2005\n\nhttp://studio.example");
                    this.popupLeftKeyShown = false;
                  }
                  break;
                case 3:
                  this.showQuestion("Really Exit?");
                  this.quitRequested = true;
                  this.subState2 = 0;
              }
            } else if(keyCode == -7) {
              this.subState2 = 0;
              return;
            }
            break;
          case 3:
            Renderer.processKey(this.soundPanel, this.gameAction, keyCode);

            // Sound keys apply only when a player exists and soundAvailable is set. Otherwise
            // this sub-state only forwards keys to the panel.
            if(this.soundPlayer != null && this.soundAvailable) {
              this.resultCode = Renderer.getSelectedIndex(this.soundPanel);
              // Only FIRE or the left soft key on row 0 reaches the music toggle below. The right
              // soft key goes back to the options menu, and row 1 takes LEFT/RIGHT for volume.
              if((keyCode != -6 && this.gameAction != 8) || this.resultCode != 0) {
                if(keyCode == -7) {
                  this.subState2 = 2;
                  this.popupLeftKeyShown = true;
                  return;
                }

                if(this.resultCode == 1) {
                  if(this.gameAction == 2) {
                    // Volume moves in steps of 10 within 0–100: LEFT does nothing at 0, and RIGHT
                    // does nothing at 100. From the start value of 30 it can reach any of 0, 10,
                    // …, 100.
                    if(this.soundVolume < 10) {
                      return;
                    }

                    // The level changes only while currentSound indexes slotSounds (0–2).
                    if(this.currentSound >= 0 && this.currentSound < this.slotSounds.length) {
                      this.soundVolume -= 10;
                      if(this.soundPlayer != null) {
                        this.soundPlayer.setVolume(this.soundVolume);
                      }
                    }

                    return;
                  }

                  if(this.gameAction == 5) {
                    if(this.soundVolume > 90) {
                      return;
                    }

                    if(this.currentSound >= 0 && this.currentSound < this.slotSounds.length) {
                      this.soundVolume += 10;
                      if(this.soundPlayer != null) {
                        this.soundPlayer.setVolume(this.soundVolume);
                      }
                    }

                    return;
                  }
                }

                return;
              }

              // Turning music on restarts sound 0; turning it off stops the player.
              if(this.musicEnabled) {
                Renderer.setText(this.musicToggle, "Music:  OFF", false);
                if(this.soundPlayer != null) {
                  this.soundPlayer.stopPlayback();
                  this.musicEnabled = false;
                }
              } else {
                Renderer.setText(this.musicToggle, "Music:  ON", false);
                this.musicEnabled = true;
                this.startSound(0, -1L);
              }

              return;
            }
            break;
          case 4:
            // Leaving the credits puts the placeholder text back, so the next visit starts from
            // "loading credits...".
            if(keyCode == -7) {
              this.subState2 = 2;
              this.setPopupLeftKey("Select");
              Renderer.setText(this.creditsLabel, "\n\nloading credits...\n\n\nplease wait");
              return;
            }

            if((keyCode == -6 || this.gameAction == 8) && connected) {
              this.sendCreditsRequest();
              return;
            }
            break;
          case 5:
            if(this.gameAction == 8 || keyCode == -6) {
              this.subState2 = 0;
              // Closing this overlay on screen 24 moves on to screen 25 at sub-state 0.
              if(this.screenState == 24) {
                this.screenState = 25;
                this.subState = 0;
              }

              this.popupRightKeyShown = true;
            }
        }

        return;
      } else if(this.quitRequested) {
        if(keyCode == -6) {
          this.screenState = 20;
          this.active = true;
          this.questionShown = false;
          this.quitRequested = false;
          return;
        }

        if(keyCode == -7) {
          this.questionShown = false;
          this.quitRequested = false;
          return;
        }

        return;
      } else if(this.subState == 50) {
        if(this.gameAction == 8 || keyCode == -6) {
          // A return sub-state of 50 shows errorText again as a status message.
          if(this.errorReturnSubState == 50) {
            this.showStatus(this.errorText);
          }

          this.errorText = null;
          // An error on the game screen that returns to its base state goes through
          // resetToActionMenu instead of a plain state change.
          if(this.screenState == 17 && this.errorReturnScreen == 17 && this.errorReturnSubState == 0) {
            this.resetToActionMenu();
          } else {
            if(this.errorReturnScreen != -1) {
              this.screenState = this.errorReturnScreen;
              this.errorReturnScreen = -1;
            }

            if(this.errorReturnSubState != -1) {
              this.subState = this.errorReturnSubState;
              this.errorReturnSubState = -1;
            } else {
              this.subState = 0;
            }
          }

          this.errorShown = false;
        }

        return;
      } else if(this.gameKeyShown && keyCode == -7) {
        this.subState2 = 2;
        if(!this.soundAvailable) {
          Renderer.setSelectedIndex(this.optionsMenu, 1);
        } else {
          Renderer.setSelectedIndex(this.optionsMenu, 0);
        }

        this.setPopupLeftKey("Select");
        this.setPopupRightKey("Close");
      } else {
        switch(this.screenState) {
          case 0:
            // Either soft key or FIRE starts connecting; an existing connection is dropped first.
            if(keyCode == -6 || keyCode == -7 || this.gameAction == 8) {
              if(connected) {
                this.disconnect();
              }

              this.screenState = 2;
              this.subState = 0;
              this.startServerConnect = true;
              this.showStatus("Connecting..\n\nPlease be patient.");
              this.prepareScreen();
            }
            break;
          case 1:
            Renderer.processKey(this.menuPanel, this.gameAction, keyCode);

            if(this.gameAction == 8 || keyCode == -6) {
              this.resultCode = Renderer.getListIndex(this.characterList);
              // Row 0 is login, prefilled with any stored credentials and a masked password. Any
              // other row is registration, with cleared fields and a visible password.
              if(this.resultCode == 0) {
                if(this.userName != null) {
                  Renderer.setText(this.usernameField, this.userName);
                }

                if(this.password != null) {
                  Renderer.setText(this.passwordField, this.password);
                }

                Renderer.addTitle(this.loginForm, "LOGIN", this.font, 0);
                this.setLeftSoftKey("Login");
                this.passwordField.masked = true;
                this.screenState = 9;
              } else {
                Renderer.clearText(this.usernameField);
                Renderer.clearText(this.passwordField);
                Renderer.addTitle(this.loginForm, "REGISTER", this.font, 0);
                this.setLeftSoftKey("Register");
                this.passwordField.masked = false;
                this.screenState = 12;
                this.showStatus("Remember your\npassword well!\nIt cannot be\nrecovered!");
                // During registration statusLabel is hidden and placed below the password field;
                // screen 12 shows it again on submit.
                this.statusLabel.visible = false;
                this.statusLabel.x = this.passwordField.x;
                this.statusLabel.y = this.passwordField.y + this.passwordField.height;
              }
            }
            break;
          default:
            break;
          case 6:
            Renderer.processKey(this.menuPanel, this.gameAction, keyCode);

            if((this.gameAction == 8 || keyCode == -6) && this.characterList.entries.size() > 0) {
              this.selectedServer = (String)Renderer.getSelectedItem(this.characterList);
              if(this.selectedServer != null) {
                // Picking the host already in use skips reconnecting and goes to screen 5. Another
                // host drops the connection and reconnects through screen 2.
                if(this.selectedServer.equals(this.serverHost)) {
                  this.startServerConnect = false;
                  this.screenState = 5;
                } else {
                  this.disconnect();
                  this.serverHost = this.selectedServer;
                  this.screenState = 2;
                  this.startServerConnect = false;
                  this.showStatus("Connecting to game\nserver..\n\nPlease be patient.");
                }

                return;
              }
            }
            break;
          case 9:
            // Keys are ignored while a sub-state is open over the login form.
            if(this.subState != 0) {
              return;
            }

            Renderer.processKey(this.loginForm, this.gameAction, keyCode);

            if(keyCode == -6) {
              // Only the left soft key with validateLogin passing stores the credentials and moves
              // to screen 10.
              if(this.validateLogin()) {
                this.setCredentials(this.userName, this.password);
                this.showStatus("Logging in..");
                this.screenState = 10;
                this.leftSoftKeyShown = false;
              } else if(loginDisabled) {
                return;
              }
            }
            break;
          case 11:
            switch(this.subState) {
              case 0:
                Renderer.processKey(this.menuPanel, this.gameAction, keyCode);

                // FIRE enters with the selected character at once; the left soft key opens the
                // action menu instead.
                if(this.gameAction == 8) {
                  this.selectCharacter();
                  return;
                } else {
                  if(keyCode == -6) {
                    this.subState = 70;
                    Renderer.setSelectedIndex(this.actionMenu, 0);
                    this.setLeftSoftKey("Select");
                    this.setRightSoftKey("Back");
                    return;
                  }
                }
                break;
              case 70:
                if(keyCode == -7) {
                  this.subState = 0;
                  this.setLeftSoftKey("Options");
                  this.setRightSoftKey("Game");
                  return;
                }

                // Action rows: 0 select, 1 permission check through screen 10, 2 rename with the
                // current name prefilled, 3 delete question.
                switch(Renderer.handleMenuKey(this.actionMenu, this.gameAction, keyCode)) {
                  case 0:
                    this.selectCharacter();
                    break;
                  case 1:
                    this.showStatus("Checking permission..");
                    this.screenState = 10;
                    this.leftSoftKeyShown = false;
                    this.sendCreatePermissionRequest(this.accountId);
                    break;
                  case 2:
                    acceptCharacters = false;
                    this.subState = 73;
                    this.setLeftSoftKey("Rename");
                    this.setRightSoftKey("Cancel");
                    Renderer.setChars(this.characterNameField, Renderer.getSelectedText(this.characterList));
                    break;
                  case 3:
                    this.showQuestion("Really Delete?");
                    this.subState = 75;
                    this.buildScreen();
                }

                return;
              case 71:
                Renderer.processKey(this.menuPanel, this.gameAction, keyCode);

                // The right soft key leaves class choice. Every cancel path here rebuilds the
                // screen, restores the list colour and calls sendCharacterListRequest for accountId.
                if(keyCode != -6 && this.gameAction != 8) {
                  if(keyCode == -7) {
                    this.classId = 0;
                    this.subState = 0;
                    this.setLeftSoftKey("Options");
                    this.setRightSoftKey("Game");
                    this.buildScreen();
                    acceptCharacters = true;
                    this.characterList.selectionColor = 13395456;
                    this.sendCharacterListRequest(this.accountId);
                    return;
                  }
                } else {
                  // The class row is narrowed to a byte before it is stored.
                  this.classId = (byte)Renderer.getListIndex(this.characterList);
                  this.subState = 72;
                  Renderer.clearText(this.characterNameField);
                  return;
                }
                break;
              case 72:
                Renderer.processKey(this.characterNamePanel, this.gameAction, keyCode);

                if(keyCode == -6) {
                  this.inputChars = Renderer.getInputChars(this.characterNameField);
                  // A null or empty name keeps the dialog open and shows an error that returns to
                  // this same state.
                  if(this.inputChars != null && this.inputChars.length > 0) {
                    this.sendCreateCharacter(this.inputChars, this.classId);
                    this.classId = 0;
                    this.subState = 0;
                    this.setLeftSoftKey("Options");
                    this.setRightSoftKey("Game");
                    this.buildScreen();
                    acceptCharacters = true;
                    this.characterList.selectionColor = 13395456;
                    this.sendCharacterListRequest(this.accountId);
                  } else {
                    this.showError("Character name empty", this.screenState, this.subState);
                  }

                  this.inputChars = null;
                  return;
                }

                if(keyCode == -7) {
                  this.classId = 0;
                  this.subState = 0;
                  this.setLeftSoftKey("Options");
                  this.setRightSoftKey("Game");
                  this.buildScreen();
                  acceptCharacters = true;
                  this.characterList.selectionColor = 13395456;
                  this.sendCharacterListRequest(this.accountId);
                  return;
                }
                break;
              case 73:
                Renderer.processKey(this.characterNamePanel, this.gameAction, keyCode);

                if(keyCode == -6) {
                  this.inputChars = Renderer.getInputChars(this.characterNameField);
                  if(this.inputChars != null && this.inputChars.length > 0) {
                    this.currentCharacter = (Powerup)Renderer.getSelectedItem(this.characterList);
                    // The name changes locally and in the list row right after the request is
                    // sent. With no selected character, the error returns to the action menu (70).
                    if(this.currentCharacter != null) {
                      this.charIndex = this.currentCharacter.id;
                      this.sendRenameCharacter(this.charIndex, this.inputChars);
                      this.currentCharacter.name = new String(this.inputChars);
                      this.subState = 0;
                      this.setLeftSoftKey("Options");
                      this.setRightSoftKey("Game");
                      acceptCharacters = true;
                      this.characterList.selectionColor = 13395456;
                      Renderer.setEntryText(this.characterList, this.inputChars, Renderer.getListIndex(this.characterList));
                      this.currentCharacter = null;
                    } else {
                      this.showError("Unknown error", this.screenState, 70);
                      this.setLeftSoftKey("Select");
                      Renderer.setSelectedIndex(this.actionMenu, 0);
                    }
                  } else {
                    this.showError("Character name empty", this.screenState, this.subState);
                  }

                  this.inputChars = null;
                  return;
                }

                if(keyCode == -7) {
                  this.subState = 0;
                  this.setLeftSoftKey("Options");
                  this.setRightSoftKey("Game");
                  this.buildScreen();
                  acceptCharacters = true;
                  this.characterList.selectionColor = 13395456;
                  this.sendCharacterListRequest(this.accountId);
                  return;
                }
                break;
              case 75:
                if(keyCode == -6) {
                  // Deletion needs a non-empty list and a selected character; if either is
                  // missing, it simply returns to sub-state 0.
                  if(this.characterList.entries.size() > 0) {
                    this.currentCharacter = (Powerup)Renderer.getSelectedItem(this.characterList);
                    if(this.currentCharacter != null) {
                      this.resultCode = this.currentCharacter.id;
                      acceptCharacters = false;
                      this.showStatus("Deleting character..");
                      this.subState = 74;
                      this.leftSoftKeyShown = false;
                      this.sendDeleteCharacter(this.resultCode);
                      this.currentCharacter = null;
                    } else {
                      this.subState = 0;
                    }
                  } else {
                    this.subState = 0;
                  }

                  this.questionShown = false;
                  this.leftSoftKeyShown = true;
                  this.setLeftSoftKey("Options");
                  this.setRightSoftKey("Game");
                  return;
                }

                if(keyCode == -7) {
                  this.subState = 0;
                  this.questionShown = false;
                  this.leftSoftKeyShown = true;
                  this.setLeftSoftKey("Options");
                  this.setRightSoftKey("Game");
                }
            }
            break;
          case 12:
            if(this.subState != 0) {
              return;
            }

            Renderer.processKey(this.loginForm, this.gameAction, keyCode);

            if(keyCode == -6 && this.validateLogin()) {
              this.setCredentials(this.userName, this.password);
              this.screenState = 13;
              this.showStatus("registering..");
              this.statusLabel.visible = true;
              this.leftSoftKeyShown = false;
              return;
            }
            break;
          case 17:
            // Game keys need a local player and inWorld; without a player, inWorld is forced off
            // so nothing below runs.
            if(this.localPlayer == null) {
              this.inWorld = false;
            }

            if(!this.inWorld) {
              return;
            }

            // Keys are ignored while mapUpdateCount is non-zero.
            if(this.mapUpdateCount == 0) {
              switch(this.subState) {
                case 0:
                  if(keyCode == -6) {
                    this.subState = 9;
                    this.setLeftSoftKey("Select");
                    this.setRightSoftKey("Back");
                    this.actionBarSlot = 0;
                    Renderer.setText(this.targetLabel, "Fight (shortcut: 1)");
                  } else if(!this.setMoveDirection(this.gameAction)) {
                    if(this.gameAction == 8) {
                      this.pickUpNearestItem();
                    } else if(keyCode != 48 && keyCode != 35 && keyCode != 42) {
                      switch(keyCode) {
                        case 49:
                          this.handleMenuAction(0);
                          break;
                        case 51:
                          this.handleMenuAction(1);
                          break;
                        case 55:
                          this.handleMenuAction(2);
                          break;
                        case 57:
                          // talkFromActionBar records how the talk menu was reached: false through
                          // shortcut 9, true through the action menu (row 3). Sub-state 15 uses it
                          // to decide whether Back returns to the action menu.
                          this.talkFromActionBar = false;
                          this.handleMenuAction(3);
                      }
                    }
                  }
                  break;
                case 9:
                  this.resultCode = this.actionBarSlot;
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                  } else if(keyCode != -6 && this.gameAction != 8) {
                    if(this.gameAction != 2 && this.gameAction != 1) {
                      if(this.gameAction == 5 || this.gameAction == 6) {
                        // Six action rows; UP/LEFT and RIGHT/DOWN wrap between 0 and 5.
                        this.actionBarSlot = (this.actionBarSlot + 1) % 6;
                      }
                    } else {
                      this.actionBarSlot -= 1;
                      if(this.actionBarSlot < 0) {
                        this.actionBarSlot = 5;
                      }
                    }
                  } else {
                    if(this.actionBarSlot == 3) {
                      this.talkFromActionBar = true;
                    }

                    this.handleMenuAction(this.actionBarSlot);
                  }

                  // The hint text is rewritten only when the row changed and the menu is still
                  // open.
                  if(this.resultCode != this.actionBarSlot && this.subState == 9) {
                    switch(this.actionBarSlot) {
                      case 0:
                        Renderer.setText(this.targetLabel, "Fight (shortcut: 1)");
                        break;
                      case 1:
                        Renderer.setText(this.targetLabel, "Inventory (shortcut: 3)");
                        break;
                      case 2:
                        Renderer.setText(this.targetLabel, "Character (shortcut: 7)");
                        break;
                      case 3:
                        Renderer.setText(this.targetLabel, "Talk (shortcut: 9)");
                        break;
                      case 4:
                        Renderer.setText(this.targetLabel, "Trade");
                        break;
                      case 5:
                        Renderer.setText(this.targetLabel, "Quests");
                    }
                  }
                  break;
                case 10:
                  this.charIndex = this.backpackCursor;
                  if(!this.moveGridCursor(this.gameAction, true)) {
                    if(this.gameAction != 8 && keyCode != -6) {
                      if(keyCode == -7) {
                        this.backpackCursor = 0;
                        this.detailItem = null;
                        this.resetToActionMenu();
                      }
                    } else if(this.backpackCursor >= 0 && this.backpackCursor < this.backpackSlots.length && this.backpackSlots[this.backpackCursor] != null && this.updateItemMenu(this.backpackSlots[this.backpackCursor])) {
                      // The item menu opens only for an in-range, non-null slot that also passes
                      // updateItemMenu.
                      this.subState = 11;
                      this.setRightSoftKey("Back");
                      // place the item menu next to the selected slot, inside the screen
                      this.charIndex = this.backpackCursor % 11 * 16;
                      // The grid is 11 slots wide with 16-pixel cells, so slot 15 starts at x = 4
                      // * 16 = 64. A menu that would pass the right edge moves left by width - 16,
                      // which lines its right edge up with the slot's right edge: slot 10 at x 160
                      // with a 60-wide menu moves to 116.
                      if(this.charIndex + this.itemMenu.width > screenWidth) {
                        this.charIndex -= this.itemMenu.width - 16;
                      }

                      // The menu opens one row below the slot: slot 15 is in row 1, giving y = 20
                      // + 2 * 16 = 52.
                      Renderer.moveTo(this.itemMenu, this.charIndex, 20 + (this.backpackCursor / 11 + 1) * 16);
                    }
                  }
                  break;
                case 11:
                  this.resultCode = Renderer.handleMenuKey(this.itemMenu, this.gameAction, keyCode);
                  this.closeRequested = false;
                  if(this.gameAction != 8 && keyCode != -6) {
                    if(keyCode == -7) {
                      this.closeRequested = true;
                    }
                  } else {
                    // Item menu rows: 0 use, 1 equip, 2 unequip, 3 set for sale, 4 cancelSale, 5
                    // drop, 6 sort. All rows except 3 and a multi-unit drop return to the grid.
                    switch(this.resultCode) {
                      case 0:
                        this.useItem(this.backpackCursor);
                        this.closeRequested = true;
                        break;
                      case 1:
                        if(this.backpackCursor >= 0 && this.backpackCursor < this.backpackSlots.length && this.backpackSlots[this.backpackCursor] != null && !this.equipItem(this.backpackSlots[this.backpackCursor], true, true)) {
                          this.showMessage("Item could not\nbe equipped!");
                        }

                        this.closeRequested = true;
                        break;
                      case 2:
                        if(this.backpackCursor >= 0 && this.backpackCursor < this.backpackSlots.length && this.backpackSlots[this.backpackCursor] != null) {
                          this.unequipItem(this.backpackSlots[this.backpackCursor], true, true);
                        }

                        this.closeRequested = true;
                        break;
                      case 3:
                        if(this.backpackCursor >= 0 && this.backpackCursor < this.backpackSlots.length && this.backpackSlots[this.backpackCursor] != null) {
                          this.currentItem = this.backpackSlots[this.backpackCursor];
                          this.subState = 90;
                          Renderer.clearText(this.saleUnitsField);
                          // A stack (count > 0) is prefilled with its earlier saleAmount if that
                          // lies in 1..count. Otherwise it gets the whole stack, capped at 999. A
                          // count of 0 or below fixes the field at 1 and locks it.
                          if(this.currentItem.count > 0) {
                            if(this.currentItem.count > 1) {
                              this.saleUnitsField.editable = true;
                            }

                            if(this.currentItem.saleAmount > this.currentItem.count || this.currentItem.saleAmount <= 0) {
                              if(this.currentItem.count < 999) {
                                Renderer.setChars(this.saleUnitsField, this.intToChars(this.currentItem.count));
                              } else {
                                Renderer.setChars(this.saleUnitsField, this.intToChars(999));
                              }
                            } else {
                              Renderer.setChars(this.saleUnitsField, this.intToChars(this.currentItem.saleAmount));
                            }
                          } else {
                            Renderer.setChars(this.saleUnitsField, this.intToChars(1));
                            this.saleUnitsField.editable = false;
                          }

                          Renderer.refresh(this.saleUnitsField);
                          Renderer.setSelectedIndex(this.salePanel, 1);
                          Renderer.addTitle(this.salePanel, "Set item for sale", this.font, 0);
                          Renderer.centerIn(this.salePanel, 0, 0, screenWidth, screenHeight);
                          this.setLeftSoftKey("OK");
                          this.setRightSoftKey("CANCEL");
                          this.currentItem = null;
                        }
                        break;
                      case 4:
                        this.cancelSale(this.backpackCursor, true);
                        this.closeRequested = true;
                        break;
                      case 5:
                        // Items with count -4 cannot be dropped. A stack of more than one asks for
                        // an amount, prefilled with the stack capped at 999; a single item is
                        // dropped at once.
                        if(this.backpackCursor >= 0 && this.backpackCursor < this.backpackSlots.length && this.backpackSlots[this.backpackCursor] != null && this.backpackSlots[this.backpackCursor].count != -4) {
                          if(this.backpackSlots[this.backpackCursor].count > 1) {
                            this.subState = 94;
                            if(this.backpackSlots[this.backpackCursor].count < 999) {
                              Renderer.setChars(this.dropUnitsField, this.intToChars(this.backpackSlots[this.backpackCursor].count));
                            } else {
                              Renderer.setChars(this.dropUnitsField, this.intToChars(999));
                            }

                            this.setLeftSoftKey("DROP");
                            this.setRightSoftKey("CANCEL");
                          } else {
                            this.dropItem(this.backpackCursor, 1);
                            this.closeRequested = true;
                          }
                        }
                        break;
                      case 6:
                        // selection sort of the backpack, highest category first
                        for(this.charIndex = 0; this.charIndex < this.inventoryCount - 1; ++this.charIndex) {
                          // The sort key is category * 4 + subCategory, so category 2 /
                          // subCategory 1 (key 9) comes before category 2 / subCategory 0 (key 8).
                          // The key keeps categories apart only while subCategory stays below 4.
                          // The first inventoryCount slots are read and must all be non-null. Only
                          // a strictly larger key moves the pick, so on equal keys the earlier
                          // slot stays.
                          this.pendingDraw = this.backpackSlots[this.charIndex].type * 4 + this.backpackSlots[this.charIndex].subtype;
                          this.lineIndex = this.charIndex;

                          for(this.tempIndex = this.charIndex + 1; this.tempIndex < this.inventoryCount; ++this.tempIndex) {
                            this.sortValue = this.backpackSlots[this.tempIndex].type * 4 + this.backpackSlots[this.tempIndex].subtype;
                            if(this.sortValue > this.pendingDraw) {
                              this.pendingDraw = this.sortValue;
                              this.lineIndex = this.tempIndex;
                            }
                          }

                          if(this.lineIndex != this.charIndex) {
                            this.currentItem = this.backpackSlots[this.charIndex];
                            this.backpackSlots[this.charIndex] = this.backpackSlots[this.lineIndex];
                            this.backpackSlots[this.lineIndex] = this.currentItem;
                          }
                        }

                        this.closeRequested = true;
                    }
                  }

                  if(this.closeRequested) {
                    this.subState = 10;
                    this.resetTooltipScroll();
                    this.setLeftSoftKey("Select");
                    this.setRightSoftKey("Close");
                  }
                  break;
                case 12:
                  this.moveTargetCursor(this.gameAction, keyCode, 12, 13);
                  if(this.subState == 13) {
                    // Only an entity of type 1 becomes a private chat target. Any other selection
                    // stays in sub-state 13 with Send and Back labels.
                    if(this.entityList[this.targetIndex] != null && this.entityList[this.targetIndex].type == 1) {
                      this.chatTargetId = this.entityList[this.targetIndex].id;
                      this.chatTargetName = this.entityList[this.targetIndex].name.toCharArray();
                      this.talkToNpc(this.entityList[this.targetIndex].id, 0);
                      Renderer.setChars(this.targetLabel, this.chatTargetName);
                      this.messageTimer = 0L;
                    } else {
                      this.setLeftSoftKey("Send");
                      this.setRightSoftKey("Back");
                    }
                  }
                  break;
                case 13:
                  if(keyCode == -6) {
                    // The line is echoed into the local chat as "name: text" plus a newline, then
                    // sent to chatTargetId, then the input is cleared.
                    if(this.chatInput.cursor > 0) {
                      Renderer.appendText(this.chatHistory, new StringBuffer().append(this.localPlayer.name).append(": ").toString());
                      this.inputChars = Renderer.getInputChars(this.chatInput);
                      if(this.inputChars != null && this.inputChars.length > 0) {
                        Renderer.appendText(this.chatHistory, this.inputChars);
                      }

                      Renderer.appendText(this.chatHistory, "\n");
                      this.sendTell(Renderer.getInputChars(this.chatInput), this.chatTargetId);
                      Renderer.clearText(this.chatInput);
                    }
                  } else if(keyCode == -7) {
                    this.resetToActionMenu();
                    this.resetChat();
                  } else {
                    Renderer.processKey(this.chatPanel, this.gameAction, keyCode);
                  }
                  break;
                case 14:
                  if(keyCode == -6) {
                    this.localPlayer.text = Renderer.getInputChars(this.chatInput);
                    // Only non-empty text is sent, and only while connected. It shows above
                    // the player for 6500 whether or not it was sent.
                    if(this.localPlayer.text != null && this.localPlayer.text.length > 0) {
                      if(connected) {
                        this.sendSay(this.localPlayer.text);
                      }

                      this.localPlayer.textTime = 6500L;
                    }

                    this.wrapText(this.localPlayer);
                    this.restoreChatPanel();
                    this.resetToActionMenu();
                  } else if(keyCode == -7) {
                    this.restoreChatPanel();
                    this.resetToActionMenu();
                  } else {
                    Renderer.processKey(this.chatPanel, this.gameAction, keyCode);
                  }
                  break;
                case 15:
                  this.resultCode = Renderer.handleMenuKey(this.talkMenu, this.gameAction, keyCode);
                  if(keyCode == -7) {
                    if(this.talkFromActionBar) {
                      this.subState = 9;
                    } else {
                      this.resetToActionMenu();
                      this.talkFromActionBar = true;
                    }
                  } else if(keyCode == -6 || this.gameAction == 8) {
                    switch(this.resultCode) {
                      case 0:
                        // A result of 0 means nobody to talk to; lastCheckTime is stamped either
                        // way.
                        if(this.collectNearbyEntities(true, 0, true) == 0) {
                          if(this.talkFromActionBar) {
                            this.subState = 9;
                          } else {
                            this.resetToActionMenu();
                            this.talkFromActionBar = true;
                          }

                          this.showMessage("No one in range.");
                        } else {
                          this.subState = 12;
                        }

                        this.lastCheckTime = this.gameTime;
                        break;
                      case 1:
                        this.shrinkChatPanel();
                        this.subState = 14;
                        this.setLeftSoftKey("Send");
                        this.setRightSoftKey("Back");
                        break;
                      case 2:
                        // Messages opens sub-state 32 only when characterList has rows.
                        if(this.characterList.entries.size() > 0) {
                          this.subState = 32;
                          this.buildActionMenu(1);
                          this.setLeftSoftKey("Options");
                          this.setRightSoftKey("Close");
                        } else {
                          if(this.talkFromActionBar) {
                            this.subState = 9;
                          } else {
                            this.resetToActionMenu();
                            this.talkFromActionBar = true;
                          }

                          this.showMessage("No new messages.");
                        }
                    }
                  }
                  break;
                case 20:
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                  }
                  break;
                case 21:
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                    break;
                  }

                  Renderer.processKey(this.answerPanel, this.gameAction, keyCode);
                  if(keyCode == -6 || this.gameAction == 8) {
                    this.charIndex = Renderer.getSelectedIndex(this.answerPanel);
                    if(this.charIndex >= 0) {
                      // questIds has three entries, and -1 marks a row without a quest, which
                      // closes the menu.
                      this.tempIndex = this.questIds[this.charIndex];
                      if(this.tempIndex > -1) {
                        this.talkToNpc(this.chatTargetId, this.tempIndex);
                      } else {
                        this.resetToActionMenu();
                      }
                    }
                  }
                  break;
                case 23:
                  Renderer.handleListKey(this.questList, this.gameAction, keyCode);
                  if(this.gameAction == 8) {
                    Integer integer;
                    // FIRE looks up the selected entry at once; the left soft key opens the quest
                    // action menu instead.
                    if((integer = (Integer)Renderer.getSelectedItem(this.questList)) != null) {
                      this.sendQuestDetailRequest(integer.intValue());
                      this.showStatus("Looking up\nquestbook entry ..");
                      this.subState = 25;
                      this.leftSoftKeyShown = false;
                      this.setRightSoftKey("Cancel");
                    }
                  } else if(keyCode == -6) {
                    this.subState = 24;
                    this.buildActionMenu(2);
                    Renderer.setSelectedIndex(this.actionMenu, 0);
                    this.setLeftSoftKey("Select");
                    this.setRightSoftKey("Back");
                  } else if(keyCode == -7) {
                    this.resetToActionMenu();
                    Renderer.setListIndex(this.questList, 0);
                  }
                  break;
                case 24:
                  Renderer.processKey(this.actionMenu, this.gameAction, keyCode);
                  if(keyCode != -6 && this.gameAction != 8) {
                    if(keyCode == -7) {
                      this.showQuestBook(false, true);
                    }
                  } else {
                    Integer integer = null;
                    switch(Renderer.handleMenuKey(this.actionMenu, this.gameAction, keyCode)) {
                      case 0:
                        if((integer = (Integer)Renderer.getSelectedItem(this.questList)) != null) {
                          this.sendQuestDetailRequest(integer.intValue());
                          this.showStatus("Looking up\nquestbook entry ..");
                          this.subState = 25;
                          this.leftSoftKeyShown = false;
                          this.setRightSoftKey("Cancel");
                        }
                        break;
                      case 1:
                        if((integer = (Integer)Renderer.getSelectedItem(this.questList)) != null) {
                          this.showQuestion("Delete Quest?");
                          this.subState = 27;
                        }
                    }
                  }
                  break;
                case 25:
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                    Renderer.setListIndex(this.questList, 0);
                  }
                  break;
                case 26:
                  if(keyCode == -7) {
                    this.showQuestBook(false, true);
                  }
                  break;
                case 27:
                  if(keyCode == -6) {
                    Integer integer = null;
                    // The overlay closes and the wait screen shows even when no quest is selected.
                    if((integer = (Integer)Renderer.getSelectedItem(this.questList)) != null) {
                      this.sendDeleteQuest(integer.intValue());
                    }

                    this.questionShown = false;
                    this.leftSoftKeyShown = false;
                    this.setRightSoftKey("Cancel");
                    this.showStatus("Deleting quest ..");
                    this.subState = 28;
                  } else if(keyCode == -7) {
                    this.questionShown = false;
                    this.showQuestBook(false, true);
                  }
                  break;
                case 28:
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                    Renderer.setListIndex(this.questList, 0);
                  }
                  break;
                case 29:
                  this.moveTargetCursor(this.gameAction, keyCode, 29, 30);
                  if(this.subState == 30) {
                    // A peaceful result at this point means a peaceful area, so targeting is
                    // refused and the selection stays open.
                    if(this.isPeaceful(this.localPlayer.posX + this.localPlayer.size * 5 / 2, this.localPlayer.posY + this.localPlayer.size * 5 / 2)) {
                      this.showMessage("Cannot fight in\npeaceful area!");
                      this.subState = 29;
                    } else {
                      this.setLeftSoftKey("Attack");
                      this.setRightSoftKey("Back");
                    }
                  }
                  break;
                case 30:
                  // The selected target must pass isInViewRange with range 28. Otherwise targeting
                  // ends, and the message stays for 3000 on messageTimer.
                  if(this.targetIndex >= 0 && this.isInViewRange(this.entityList[this.targetIndex], 28)) {
                    if(this.gameAction == 8 || keyCode == -6) {
                      this.currentCharacter = this.entityList[this.targetIndex];
                      // An attack is sent only when hasClearPath allows this target with the
                      // equipped weapon (null when unarmed) and the previous cooldown has run out.
                      // Otherwise FIRE falls back to pickUpNearestItem.
                      if(this.currentCharacter != null && this.hasClearPath(this.currentCharacter, this.equipSlots[0]) && this.actionCooldown <= 0L) {
                        if(this.equipSlots[0] != null) {
                          // Weapon speed cuts the wait between attacks by 400 per point from a
                          // base of 3800, so speed 5 gives 1800; unarmed attacks use 1400.
                          this.actionDelay = 3800 - this.equipSlots[0].speed * 400;
                        } else {
                          this.actionDelay = 1400L;
                        }

                        this.actionCooldown = this.actionDelay;
                        this.sendAttackPlayer(this.currentCharacter.id);
                        this.currentCharacter.travelTime = 450L;
                        this.currentCharacter.effectTime = 1500L;
                        this.currentCharacter.effectBlinkTime = 450L;
                        this.currentCharacter.effectBlinkOn = true;
                        this.currentCharacter.effectType = 0;
                      } else {
                        this.pickUpNearestItem();
                      }

                      this.currentCharacter = null;
                    } else if(keyCode == -7) {
                      this.setLeftSoftKey("Sel. Target");
                      this.setRightSoftKey("Back");
                      if(this.collectNearbyEntities(false, 0, true) == 0) {
                        this.showError("No one in range.", this.screenState, 0);
                      } else {
                        this.subState = 29;
                      }

                      this.lastCheckTime = this.gameTime;
                    } else {
                      this.setMoveDirection(this.gameAction);
                    }
                  } else {
                    this.messageTimer = 3000L;
                    Renderer.setText(this.targetLabel, "Target too far away.");
                    this.resetToActionMenu();
                  }
                  break;
                case 32:
                  Renderer.handleListKey(this.characterList, this.gameAction, keyCode);

                  if(this.gameAction == 8) {
                    this.openMessage();
                  } else if(keyCode == -6) {
                    this.subState = 33;
                    Renderer.setSelectedIndex(this.actionMenu, 0);
                    this.setLeftSoftKey("Select");
                    this.setRightSoftKey("Back");
                  } else if(keyCode == -7) {
                    this.resetToActionMenu();
                    Renderer.setListIndex(this.characterList, 0);
                  }
                  break;
                case 33:
                  Renderer.processKey(this.actionMenu, this.gameAction, keyCode);
                  if(keyCode != -6 && this.gameAction != 8) {
                    if(keyCode == -7) {
                      this.subState = 32;
                      this.setLeftSoftKey("Options");
                      this.setRightSoftKey("Close");
                    }
                  } else {
                    switch(Renderer.handleMenuKey(this.actionMenu, this.gameAction, keyCode)) {
                      case 0:
                        this.openMessage();
                        break;
                      case 1:
                        int selectedRow = Renderer.getListIndex(this.characterList);
                        Renderer.removeEntry(this.characterList, selectedRow);
                        System.arraycopy(this.chatSenderIds, selectedRow + 1, this.chatSenderIds, selectedRow, this.chatSenderIds.length - selectedRow - 1);
                        this.subState = 32;
                        this.setLeftSoftKey("Options");
                        this.setRightSoftKey("Close");
                    }
                  }
                  break;
                case 77:
                  if(this.gameAction != 8 && keyCode != -6) {
                    if(this.gameAction == 6) {
                      // Seven stat rows; DOWN and UP wrap around between 0 and 6.
                      this.statRow = (this.statRow + 1) % 7;
                    } else if(this.gameAction == 1) {
                      this.statRow -= 1;
                      if(this.statRow < 0) {
                        this.statRow = 6;
                      }
                    } else if(keyCode == -7) {
                      this.resetToActionMenu();
                    }
                  } else if(this.localPlayer != null && this.localPlayer.attributePoints > 0) {
                    switch(this.statRow) {
                      case 0:
                        this.localPlayer.maxHealth += this.statGains[0];
                        this.currentMaxHealth += this.statGains[0];
                        // Positions 12–16 are the '000.0' field after the '+' in each 17-character
                        // label.
                        this.writeNumber(this.healthLabel, this.currentMaxHealth, 12, 16, true);
                        break;
                      case 1:
                        this.localPlayer.maxMana += this.statGains[1];
                        this.currentMaxMana += this.statGains[1];
                        this.writeNumber(this.manaLabel, this.currentMaxMana, 12, 16, true);
                        break;
                      case 2:
                        this.localPlayer.damage += this.statGains[2];
                        this.currentDamage += this.statGains[2];
                        this.writeNumber(this.damageLabel, this.currentDamage, 12, 16, true);
                        break;
                      case 3:
                        this.localPlayer.attack += this.statGains[3];
                        this.currentAttack += this.statGains[3];
                        this.writeNumber(this.attackLabel, this.currentAttack, 12, 16, true);
                        break;
                      case 4:
                        this.localPlayer.defense += this.statGains[4];
                        this.currentDefense += this.statGains[4];
                        this.writeNumber(this.defenseLabel, this.currentDefense, 12, 16, true);
                        break;
                      case 5:
                        this.localPlayer.skill += this.statGains[5];
                        this.currentSkill += this.statGains[5];
                        this.writeNumber(this.skillLabel, this.currentSkill, 12, 16, true);
                        break;
                      case 6:
                        this.localPlayer.magic += this.statGains[6];
                        this.currentMagic += this.statGains[6];
                        this.writeNumber(this.magicLabel, this.currentMagic, 12, 16, true);
                        break;
                      default:
                        return;
                    }

                    // One point is spent per press, and only after a row in 0–6 was applied;
                    // reaching zero clears leftSoftKeyShown.
                    --this.localPlayer.attributePoints;
                    if(this.localPlayer.attributePoints == 0) {
                      this.leftSoftKeyShown = false;
                    }

                    this.writeNumber(this.attributePointsLabel, this.localPlayer.attributePoints, 18, 20, false);
                    // map the menu row to the stat index sent to the server
                    this.charIndex = this.statRow;
                    // Menu rows and server stat indices differ only around damage. Rows 0 and 1
                    // keep their index, row 2 (damage) is sent as 6, and rows 3–6 move down by
                    // one, so attack (row 3) goes out as 2 and magic (row 6) as 5.
                    if(this.charIndex == 2) {
                      this.charIndex = 6;
                    } else if(this.charIndex > 2) {
                      --this.charIndex;
                    }

                    this.sendStat(this.charIndex);
                  }
                  break;
                case 80:
                  this.moveTargetCursor(this.gameAction, keyCode, 80, 81);
                  if(this.subState == 81) {
                    // Entering the shop clears all 22 slots and the cursor before the stock
                    // request. The talk target moves to sellerId and chatTargetId drops to
                    // 0.
                    for(int index = 0; index < this.shopSlots.length; ++index) {
                      this.shopSlots[index] = null;
                    }

                    this.shopCursor = 0;
                    this.shopCount = 0;
                    this.resetTooltipScroll();
                    this.setLeftSoftKey("Buy");
                    this.setRightSoftKey("Close");
                    this.sellerId = this.chatTargetId;
                    this.chatTargetId = 0;
                    this.sendSaleListRequest(this.sellerId);
                  }
                  break;
                case 81:
                  this.charIndex = this.shopCursor;
                  if(!this.moveGridCursor(this.gameAction, false)) {
                    if(this.gameAction != 8 && keyCode != -6) {
                      if(keyCode == -7) {
                        this.shopCursor = 0;
                        this.resetToActionMenu();
                      }
                    } else {
                      this.buyShopItem(this.shopCursor);
                    }
                  }
                  break;
                case 90:
                  if(!Renderer.processKey(this.salePanel, this.gameAction, keyCode)) {
                    this.closeRequested = false;
                    if(this.gameAction != 8 && keyCode != -6) {
                      if(keyCode == -7) {
                        this.closeRequested = true;
                      }
                    } else if(this.backpackCursor >= 0 && this.backpackCursor < this.backpackSlots.length && this.backpackSlots[this.backpackCursor] != null) {
                      int amount;
                      // A non-zero amount is accepted when the stack's count is 0 or less, or when
                      // the amount does not exceed count. The error message shows count as the
                      // maximum.
                      if((amount = this.charsToInt(Renderer.getInputChars(this.saleUnitsField))) != 0 && (this.backpackSlots[this.backpackCursor].count <= 0 || amount <= this.backpackSlots[this.backpackCursor].count)) {
                        this.backpackSlots[this.backpackCursor].forSale = 1;
                        this.backpackSlots[this.backpackCursor].saleAmount = amount;
                        this.sendSaleOffer(this.backpackSlots[this.backpackCursor].id, amount);
                        this.closeRequested = true;
                      } else {
                        this.showMessage(new StringBuffer().append("Invalid amount!\nMin.: 1\nMax.: ").append(this.backpackSlots[this.backpackCursor].count).toString());
                      }
                    } else {
                      this.showMessage("Could not set for sale.\nItem was removed!");
                      this.closeRequested = true;
                    }

                    if(this.closeRequested) {
                      this.setLeftSoftKey("Select");
                      this.setRightSoftKey("Close");
                      this.subState = 10;
                      this.resetTooltipScroll();
                    }
                  }
                  break;
                case 94:
                  this.closeRequested = false;
                  if(this.gameAction == 1 && this.backpackSlots[this.backpackCursor] != null) {
                    this.lineIndex = this.charsToInt(Renderer.getInputChars(this.dropUnitsField));
                    // UP raises the drop amount. From the full stack or from 999 it wraps to 5.
                    // Otherwise it adds 10 from 50 up, or 5 below 50, then rounds down to a
                    // multiple of 5. With 23 shown this gives 28, rounded to 25; with 55 it gives
                    // 65.
                    if(this.lineIndex != this.backpackSlots[this.backpackCursor].count && this.lineIndex != 999) {
                      if(this.lineIndex >= 50) {
                        this.lineIndex += 10;
                      } else {
                        this.lineIndex += 5;
                      }

                      if(this.lineIndex % 5 != 0) {
                        this.lineIndex -= this.lineIndex % 5;
                      }
                    } else {
                      this.lineIndex = 5;
                    }

                    // Anything above the stack or below 1 becomes the full stack. With a stack of
                    // 12, a step from 10 to 15 lands on 12, and the next UP wraps to 5.
                    if(this.lineIndex > this.backpackSlots[this.backpackCursor].count || this.lineIndex < 1) {
                      this.lineIndex = this.backpackSlots[this.backpackCursor].count;
                    }

                    // The field never shows more than 999, the same cap used when it was first
                    // filled; DOWN applies it too.
                    if(this.lineIndex > 999) {
                      this.lineIndex = 999;
                    }

                    this.inputChars = this.intToChars(this.lineIndex);
                    Renderer.setChars(this.dropUnitsField, this.inputChars);
                    this.inputChars = null;
                  } else if(this.gameAction == 6 && this.backpackSlots[this.backpackCursor] != null) {
                    this.lineIndex = this.charsToInt(Renderer.getInputChars(this.dropUnitsField));
                    // DOWN lowers the drop amount. 6–9 snap to 5, and exactly 5 wraps to the full
                    // stack. Otherwise it subtracts 10 from 60 up, or 5 below 60, then rounds up
                    // to a multiple of 5. With 23 shown this gives 18, rounded to 20; with 65 it
                    // gives 55.
                    if(this.lineIndex - 5 < 5 && this.lineIndex - 5 > 0) {
                      this.lineIndex = 5;
                    } else if(this.lineIndex - 5 == 0) {
                      this.lineIndex = this.backpackSlots[this.backpackCursor].count;
                    } else {
                      if(this.lineIndex >= 60) {
                        this.lineIndex -= 10;
                      } else {
                        this.lineIndex -= 5;
                      }

                      if(this.lineIndex % 5 != 0) {
                        this.lineIndex += 5 - this.lineIndex % 5;
                      }
                    }

                    // A result outside 1..count falls back to the full stack.
                    if(this.lineIndex < 1 || this.lineIndex > this.backpackSlots[this.backpackCursor].count) {
                      this.lineIndex = this.backpackSlots[this.backpackCursor].count;
                    }

                    if(this.lineIndex > 999) {
                      this.lineIndex = 999;
                    }

                    this.inputChars = this.intToChars(this.lineIndex);
                    Renderer.setChars(this.dropUnitsField, this.inputChars);
                    this.inputChars = null;
                  } else if(this.gameAction != 8 && keyCode != -6) {
                    if(keyCode == -7) {
                      this.closeRequested = true;
                    }
                  } else if(this.backpackCursor >= 0 && this.backpackCursor < this.backpackSlots.length && this.backpackSlots[this.backpackCursor] != null) {
                    int amount = this.charsToInt(Renderer.getInputChars(this.dropUnitsField));
                    // The typed amount goes to dropItem unchanged.
                    this.dropItem(this.backpackCursor, amount);
                    this.closeRequested = true;
                  } else {
                    this.showMessage("Could not drop item.\nItem was removed.");
                    this.closeRequested = true;
                  }

                  if(this.closeRequested) {
                    this.setLeftSoftKey("Select");
                    this.setRightSoftKey("Close");
                    this.subState = 10;
                    this.resetTooltipScroll();
                  }
              }
            }
        }

      }
    }

    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
      // Releasing any key clears moving.
      this.moving = false;
    }

    /**
     * Static fields outlive a single canvas; this puts each back to its zero default (0, false or
     * null).
     */
    public static void staticSuperCleaningRoutine() {
      debugLevel = 0;
      screenWidth = 0;
      viewHeight = 0;
      screenHeight = 0;
      barHeight = 0;
      hotbarWidth = 0;
      sayMaxChars = 0;
      tellMaxChars = 0;
      expectedReply = null;
      loginDisabled = false;
      connected = false;
      connectFailed = false;
      acceptCharacters = false;
      pendingGameLoad = false;
    }
}
