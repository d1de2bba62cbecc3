package unnamed;

import graphics.BitmapFont;
import graphics.SpriteGroupAlt;
import graphics.TextBoxFont;
import graphics.ThemedTextBoxFont;
import graphics.TileMapFont;
import graphics.WidgetAlt;
import graphics.WidgetUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class GameCanvas extends Canvas implements PublicKeys {
    public long timerA;
    public long clockOffset;
    public long frameTime;
    public boolean paused;

    private boolean debugLogging = false;
    private static int debugLevel;

    long phaseTimes[][] = {{0L, 120000000L}, {130003766L, 187000000L}};

    int frameCounter = 0;

    private String serverHost = "203.0.113.10";

    private static int screenWidth;
    private static int viewHeight;
    private static int screenHeight;
    private static int barHeight;

    public boolean active = false;

    private int hoverIndex = -1;
    private int hoverSlot = -1;

    private static int cursorX;
    private static int colorNormal;
    private static int slotSize;
    private int selectedSlot;

    private int characterIndex;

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

    private boolean initialized;
    private Image backgroundImage;
    private Image backImage1;
    private Image effectImage;
    private Image iconSheet;
    private Image iconSheet2;
    private Image classIcons;

    private byte gridCurrentX = -1;
    private byte gridBackupX = -1;
    private Image imageSwap;
    private Image[] enemyImages = new Image[128];
    private byte[][] tileFlags;

    private String worldName = null;
    private String titleText = null;

    private int worldId;
    private int gridCols;
    private int gridRows;
    private int mapWidth;
    private int mapHeight;
    private boolean travelPending = false;

    private boolean areaChanged = false;
    private Entity localPlayer = null;

    private int viewX;
    private int tileDrawX;
    private int tileClipX;
    private int tileClipW;
    private int viewY;
    private int tileDrawY;
    private int tileClipY;
    private int tileClipH;

    private int barX;
    private int barY;
    private int actionMode;
    private boolean actionPending;
    private int castSlot;
    private int animFrame;
    private byte[] packetBuffer;
    private int mapUpdateCount;
    private Hashtable actorsById;
    private Hashtable itemsById;

    private String userName = null;
    private String password = null;

    private int classId;

    private long lastSendTime;
    private boolean modeChanged;
    private long lastTick;
    private long lastRefresh;
    private long frameDelta;
    private long lastCheckTime;
    private long lastStatTime;
    private int nameFilterState = -1;
    private String errorMessage = null;
    private int errorCode = -1;
    private int errorSubCode = -1;
    private static char[] charBuffer;
    private boolean blinkOn = false;
    private boolean areaHint = false;

    private byte[] buffer;
    int packetsThisFrame = 0;
    private String pendingCommand = null;

    private Image itemImage;
    private char[] chatTargetName;
    private int chatTargetId = -1;
    private int previousTarget = -1;

    private WidgetAlt loginTopPanel = null;
    private WidgetAlt loginBottomPanel = null;
    private TileMapFont loginPanel2 = null;
    private TileMapFont chatPanel = null;
    private TextBoxFont chatInput = null;
    private ThemedTextBoxFont chatOutput = null;

    private ThemedTextBoxFont usernameField = null;
    private ThemedTextBoxFont passwordField = null;

    private TextBoxFont chatLog = null;
    private TextBoxFont chatDialog = null;
    private TextBoxFont areaLabel = null;
    private TextBoxFont hudIconA = null;
    private TextBoxFont hudPanel = null;
    private TextBoxFont goldLabel = null;

    private TextBoxFont loginPanel = null;
    private TextBoxFont frameLayer = null;
    private TextBoxFont borderLayer = null;

    private TextBoxFont selectButtonA = null;
    private TextBoxFont bottomMessageBox = null;
    private TextBoxFont hintA = null;

    private TextBoxFont closeButton = null;

    private TileMapFont listPanel = null;
    private TileMapFont optionsMenu = null;

    private TextBoxFont deathLabel = null;
    private TileMapFont characterNamePanel = null;
    private ThemedTextBoxFont characterNameField = null;
    private TileMapFont bottomPanelA = null;
    private TileMapFont bottomPanelB = null;
    private ThemedTextBoxFont saleUnitsField = null;
    private TextBoxFont saleUnitsLabel = null;
    private ThemedTextBoxFont dropUnitsField = null;
    private TextBoxFont dropUnitsLabel = null;
    private WidgetAlt dropItemIcon = null;
    private SpriteGroupAlt characterList = null;

    private TileMapFont menuPanel;

    private BitmapFont font;
    private Image chatFontImage = null;

    private int inventoryScroll;
    private int selectedSlot2;
    private int inventoryCount;

    private int secondaryCount;
    private Item[] backpackSlots;
    private Item[] equipSlots;

    private boolean firstEnter = true;
    private boolean scrollEnabled = false;
    private int scrollX = 0;
    private long lastScrollTime = 0L;
    private boolean scrollRight = true;
    private int scrollPos = 0;

    private byte playerTileX;
    private byte playerTileY;
    private StringBuffer soundBuffer = new StringBuffer();
    private char inputChars[] = null;
    private char passwordChars[] = null;

    private char[] chatLine = null;
    private char[] chatPrefix = null;
    private String settingValue = null;
    private String selectedServer = null;

    private static boolean loginDisabled;
    private static boolean connectLocked;
    private static boolean connectFailed;

    private Entity entityList[] = new Entity[16];

    int[] keyBuffer = new int[16];

    private int selectedSlot3;

    private Entity currentPlayer = null;
    private Item currentNpc = null;
    private Entity currentCharacter = null;
    private Item currentItem = null;

    private Entity pendingActor = null;
    private Item pendingItem = null;

    private Sprite pendingEffect = null;
    private int[] chatSenderIds = new int[16];

    private static boolean debugDraw;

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
    private int tmpX;
    private int charIndex;
    private int tmpY;
    private int pendingDraw;
    private int lineIndex;
    private int tmpCount;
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
    private int decryptIndex;
    private int scratchB;
    private int scratchC;
    private int scratchD;
    private int scratchE;
    private int scratchF;

    private boolean hasExtraLines;

    private boolean isBackpack;

    private boolean matchFound;

    private boolean closePending;

    private boolean connectionOk = false;

    private long now;

    private long lastPingTime;
    private boolean busy2 = false;
    private boolean showBottomMessage = true;
    private boolean hintAVisible = false;
    private boolean hintBVisible = true;

    private int menuCursor = 0;
    private boolean stateFlag = false;
    private long messageTimer;
    private long pendingTime;

    private long alertTimer;
    private boolean pendingRetry = false;
    private int savedState;
    private long actionCooldown;
    private long actionDelay = 1400L;

    private boolean hasProgress = false;
    private int healthBonus;
    private int manaBonus;
    private int attackBonus;
    private int defenseBonus;
    private int currentSkill;
    private int currentMagic;
    private int damageBonus;
    private int selectedStatR;
    private int selectedStatS;

    private int activeEffectCount;
    private Entity[] activeEffects = new Entity[5];

    private String loginUser = null;
    private String loginPassword = null;
    private boolean isGameTitle = true;

    private boolean blockingOverlayA = false;
    private boolean blockingOverlayB = false;

    TileMapFont actionMenu = null;

    TileMapFont drawer = null;

    private TextBoxFont fadeLayerA = null;
    private TextBoxFont fadeLayerB = null;
    private TextBoxFont fadeLayerC = null;

    private long bytesDone;
    private long bytesTotal;
    private TextBoxFont bytesLabel = null;
    private boolean connectionAlive = true;
    String errorText = null;
    private boolean chatDisabled;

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
    private char[] attributePointsLabel = "Attribute points  000".toCharArray();

    private char[][] classNames = {"Human".toCharArray(),
            "Elf".toCharArray(),
            "Dwarf".toCharArray(),
            "Orc".toCharArray(),
            "Wizard".toCharArray()};

    private char[] classPrefix = "Class ".toCharArray();
    char[] playerNameLine = "1. PLAYERNAME  000000\n\n".toCharArray();

    TextBoxFont chatWindow = null;

    int[] statValues = new int[7];

    int counter;
    private char[] blankLine = new char[16];
    private char[] blankLineCopy = new char[16];
    private char[][] lines = null;

    Item activeMenu = null;
    int choiceIndex;
    int defaultSlotY = 89;
    int choiceCount;

    private TextBoxFont messagePanel = null;

    private Item[] itemSlots = new Item[22];
    int menuCursor2 = 0;

    int progressValue;
    int lastCursor;
    boolean busy;

    private data.KeyValueStoreAlt settingsStore;

    private int currentSound = 0;
    private long currentSoundPos = -1L;
    private TileMapFont loadingPanel = null;
    private TextBoxFont musicToggle = null;
    private TextBoxFont volumeLabel = null;
    private WidgetAlt cursorSprite;

    private int soundVolume = 30;

    private boolean hideExtraOptions = false;

    private boolean musicEnabled = true;
    private TextBoxFont creditsLabel = null;
    private byte mode = 0;
    private TextBoxFont loadingLabel = null;

    private int minuteCounter = 0;
    private long minuteStart;

    private ByteArrayInputStream soundStreams[] = new ByteArrayInputStream[3];
    private sound.SoundPlayer soundPlayer;
    private int[] optionIndices = {0, 1, 2};
    private long cooldown = 0L;

    private int effectX = 0;
    private int effectY = 0;
    private byte[] enemyGfxIds = null;
    private int enemyGfxCount;
    private int enemyGfxIndex;
    private int frameCounter2 = 10;
    private byte[] backGfxIds = new byte[2];
    private boolean deferredDraw = false;
    private boolean inventoryOpen;
    private boolean firstLogin = true;
    private TextBoxFont inputBar = null;
    private TextBoxFont[] itemSlots2 = new TextBoxFont[3];
    private int[] questIds = new int[3];
    private TileMapFont bottomPanel = null;
    private int npcId;
    private int doneProgress;

    TileMapFont dialogLayer = null;
    SpriteGroupAlt backgroundSprite = null;
    SpriteGroupAlt optionsPanel = null;

    TextBoxFont bottomBar = null;
    TextBoxFont questFooter = null;

    private int expectedSize;
    private byte[] imageBytes;
    private int imageOffset;
    private boolean connectTimedOut = false;

    private int areaType = 0;

    private long[] statCosts = {2000L, 150L, 120L, 120L, 120L, 100L};
    private long stateElapsed;
    private int stateIndex = 0;

    private Hashtable imageCache = new Hashtable();
    private Vector entityVector = new Vector();
    private int checksum;
    private Image backgroundImage2 = null;

    static {
        CalraRel.classLoaded("g");
        debugLevel = 0;
        screenWidth = 96;
        viewHeight = 96;
        barHeight = 16;
        cursorX = 150;
        colorNormal = 24;
        slotSize = 32;
        charBuffer = new char[4];
        loginDisabled = false;
        connectLocked = false;
        connectFailed = false;
        debugDraw = false;
        pendingGameLoad = true;
    }

    private synchronized void loadSound(int slot, int soundNo) {

        // Only slots below optionIndices.length (3) are used, and nothing happens without a sound
        // player.
        if (sound.PlayerSupport.isPlayerAvailable() && slot < optionIndices.length) {
            if (soundPlayer == null) {
                soundPlayer = new sound.SoundPlayer();
            }

            // Reloads when the slot holds a different sound number or has no stream yet.
            if (optionIndices[slot] != soundNo || soundStreams[slot] == null) {

                InputStream defaultStream = null;
                optionIndices[slot] = soundNo;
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
                        soundBuffer = new StringBuffer();
                        System.gc();
                        int singleByte;
                        while ((singleByte = defaultStream.read()) != -1) {
                            soundBuffer.append((char) singleByte);
                        }
                        soundStreams[slot] = new ByteArrayInputStream(soundBuffer.toString().getBytes());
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
        if (sound.PlayerSupport.isPlayerAvailable() && soundIndex < optionIndices.length) {
            soundPlayer.play(-1, soundVolume);
            currentSound = soundIndex;
            currentSoundPos = startPos;
            return true;
        }
        // Without a sound player, music and the extra options are switched off.
        hideExtraOptions = false;
        musicEnabled = false;
        return false;
    }

    private void showTopMessage(String string) {
        if (string != null) {
            WidgetUtil.setText(selectButtonA, string, false);
            busy2 = true;
        } else {
            busy2 = false;
        }
    }

    private void showBottomMessage(String string) {
        if (string != null) {
            WidgetUtil.setText(bottomMessageBox, string, true);
            // Only the exact text "Game" marks the bottom message as the game title.
            if (string.equals("Game")) {
                isGameTitle = true;
            } else {
                isGameTitle = false;
            }
            showBottomMessage = true;
        } else {
            showBottomMessage = false;
            isGameTitle = false;
        }
    }

    private void showInfoMessage(String string) {
        if (string != null) {
            WidgetUtil.setText(hintA, string, false);
            hintAVisible = true;
        } else {
            hintAVisible = false;
        }
    }

    private void showHintMessage(String string) {
        if (string != null) {
            WidgetUtil.setText(closeButton, string, true);
            hintBVisible = true;
        } else {
            hintBVisible = false;
        }
    }

    private void drawMessages() {
        if (busy2) {
            WidgetUtil.paint(activeGraphics, selectButtonA, true);
        }
        if (showBottomMessage) {
            WidgetUtil.paint(activeGraphics, bottomMessageBox, true);
        }
    }

    private void drawBottomBar() {
        if (itemImage == null) {
            return;
        }
        WidgetUtil.saveClip(activeGraphics);
        activeGraphics.setClip(0, 20 + viewHeight, screenWidth, barHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The bottom bar starts right under the game
        // view.
        activeGraphics.drawImage(backgroundImage2, 0, 20 + viewHeight, 20);
        WidgetUtil.restoreClip(activeGraphics);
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
    private int updateEntity(Entity entity) {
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
                        drawX = entity.x + centerX - viewX - 4;
                        // The game view starts 20 pixels below the top of the screen, so every
                        // world y is shifted by 20.
                        drawY = entity.y - viewY - 12 + 20;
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
                        drawX = entity.x - viewX - 1;
                        drawY = entity.y - viewY - 1 + 20;
                        centerX = entity.size * 5 + 1;
                        activeGraphics.setClip(drawX, drawY, centerX + 1, centerX + 1);
                        activeGraphics.setColor(255, 0, 0);
                        activeGraphics.drawRect(drawX, drawY, centerX, centerX);
                        break;
                    case 1:
                        drawHealthBar(entity, timerA);
                        break;
                    case 2:
                        if (entity.skillTime > 0 && entity.skillType == 5) {
                            // the skill indicator is already drawn at this place
                            break;
                        }
                        centerX = entity.size * 5 / 2;
                        drawX = entity.x + centerX - viewX - 4;
                        drawY = entity.y - viewY - 12 + 20;
                        activeGraphics.setClip(drawX, drawY, 9, 7);
                        activeGraphics.drawImage(effectImage, drawX - 32, drawY, 20);
                        break;
                    case 3:
                        centerX = entity.size * 5 / 2;
                        drawX = entity.x + centerX - viewX - 6;
                        drawY = entity.y + centerX - viewY - 6 + 20;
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

    private void drawTargetMark(Entity entity) {
        activeGraphics.setColor(255, 32, 0);
        drawX = entity.x - viewX + entity.size * 5 / 2;
        drawY = entity.y - viewY + 20 + entity.size * 5 / 2;
        hpBarWidth = localPlayer.x - viewX + localPlayer.size * 5 / 2;
        barTop = localPlayer.y - viewY + 20 + localPlayer.size * 5 / 2;
        activeGraphics.setClip(0, 0, screenWidth, viewHeight + 20);
        arrowDir = drawX - hpBarWidth;
        selectedIdx = drawY - barTop;
        // This equals travelTime. The dot sits travelTime/450 of the way from the entity back
        // towards the local player. Example: a horizontal gap of 90 px and travelTime 225 puts it
        // 45 px from each. localPlayer must not be null here.
        long initialDirection = entity.travelTime * 450L / 450L;

        // position on the line between the entity and the local player
        visibleCount = (int) (initialDirection * arrowDir / 450L);
        selX = (int) (initialDirection * selectedIdx / 450L);

        visibleCount = (drawX - visibleCount);
        selX = (drawY - selX);
        activeGraphics.fillRect(visibleCount - 1, selX - 1, 3, 3);
        activeGraphics.setColor(255, 255, 255);
        activeGraphics.fillRect(visibleCount, selX, 1, 1);
    }

    /**
     * Replaces a space with a line break so that no line is longer than 16 characters
     */
    private void wrapText(Sprite sprite) {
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
    private void drawSpeechBubble(Sprite sprite, boolean showName) {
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
        drawX = sprite.x - viewX + 10;
        drawY = sprite.y - viewY + 10 + 20;

        // top of the text, two lines above the sprite
        clipWidth = sprite.y - 2 * font.charHeight;

        // Nothing is drawn when the sprite is off screen or the text would start less than 8 world
        // pixels from the top.
        if (drawX < 0 || drawY < 20 || drawX > screenWidth || drawY > screenHeight || clipWidth < 8) {
            return;
        }
        hpBarWidth = textLength * font.charWidth / 2;
        // center the text above the sprite and keep it inside the screen
        barTop = sprite.x + sprite.size * 5 / 2 - hpBarWidth;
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
    private void drawEntity(Entity entity) {
        // skip entities whose image is not loaded yet
        if (entity.imageIndex > -1 && enemyImages[entity.imageIndex] == null) {
            return;
        }

        // The entity whose id equals characterIndex is never drawn here. updateEntity runs before
        // the visibility test, so timers of off-screen entities keep advancing.
        if (entity == null || entity.id == characterIndex || updateEntity(entity) == -1) {
            return;
        }
        tileClipX = entity.x - viewX;
        tileClipY = entity.y - viewY + 20;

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
        if (entity.imageIndex > -1) {
            // Each direction takes two frames of 5 * size pixels in the sheet, and offsetX/offsetY
            // are in 5-pixel units. Example: size 2, direction 1, animFrame 1 shifts the sheet 30
            // px left.
            activeGraphics.drawImage(
                    enemyImages[entity.imageIndex], tileClipX - entity.offsetX * 5 - 2 * (5 * entity.size) * entity.direction - 5 * entity.size * entity.animFrame,
                    tileClipY - entity.offsetY * 5, 20);
            return;
        }
        activeGraphics.drawImage(classIcons, tileClipX - entity.offsetX * 5 - 2 * (5 * entity.size) * entity.direction - 5 * entity.size * entity.animFrame, tileClipY - entity.offsetY * 5, 20);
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
            if (currentPlayer.effectTime <= 0) {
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

    private void createBackground() {
        if (backgroundImage2 != null) {
            return;
        }
        // Built once and reused; the null check above keeps it from being rebuilt.
        backgroundImage2 = Image.createImage(screenWidth, barHeight);
        Graphics bgGraphics = backgroundImage2.getGraphics();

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

    private void drawBackground() {
        if (itemImage == null) {
            return;
        }
        WidgetUtil.saveClip(activeGraphics);
        activeGraphics.setClip(0, 0, screenWidth, barHeight);
        activeGraphics.drawImage(backgroundImage2, 0, 0, 20);
        WidgetUtil.restoreClip(activeGraphics);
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
        if ((selectedSlot2 + 1) * 25 > screenWidth) {
            // Scrolls by whole slots until the selected one fits. Example: screenWidth 96 and slot
            // 4 give a right edge of 125 and a shift of 50, so slot 4 is drawn at 50..75.
            selX = (((selectedSlot2 + 1) * 25 - screenWidth) / 25 + 1) * 25;
            visibleCount -= selX;
        }
        for (arrowDir = 0; arrowDir < 6; arrowDir++) {
            maxMana = 25 * arrowDir + visibleCount;
            activeGraphics.setClip(maxMana, selectedIdx, 25, 26);
            // The selected slot takes its frame 25 px further into the effect image, and its icon
            // is inset 4 px instead of 3.
            if (arrowDir == selectedSlot2) {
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
        // cursorX starts at 150, the width of all six slots, so the right arrow shows while slots
        // remain off screen.
        if (cursorX + visibleCount > screenWidth && blinkOn) {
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
        writeNumber(healthLabel, healthBonus, 12, 16, true);
        // Index 11 holds the '+' of the template; it is set back to a blank after every write, so
        // no sign is shown.
        healthLabel[11] = ' ';
        writeNumber(manaLabel, manaBonus, 12, 16, true);
        manaLabel[11] = ' ';
        writeNumber(damageLabel, damageBonus, 12, 16, true);
        damageLabel[11] = ' ';
        writeNumber(attackLabel, attackBonus, 12, 16, true);
        attackLabel[11] = ' ';
        writeNumber(defenseLabel, defenseBonus, 12, 16, true);
        defenseLabel[11] = ' ';
        writeNumber(skillLabel, currentSkill, 12, 16, true);
        skillLabel[11] = ' ';
        writeNumber(magicLabel, currentMagic, 12, 16, true);
        magicLabel[11] = ' ';
    }

}
