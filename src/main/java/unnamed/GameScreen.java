package unnamed;

import java.io.ByteArrayInputStream;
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

/**
 * Class GameScreen.
 * Implementation of a game screen.
 * Main game canvas: resource loading, HUD drawing, player movement,
 * target marking and inventory/shop handling.
 * Game canvas that draws the map view and HUD into an off-screen buffer and turns key presses into
 * moves, target selection and menu changes.
 */
public final class GameScreen extends Canvas implements PublicKeys {
  /** Time reference that resetIdle copies into lastInputTime */
  public long lastUpdateTime;
  public long prevTime;
  public long clockOffset;
  //other
  public boolean needsRedraw;
  private boolean trafficShown = false;
  /** Debugging verbosity level. Debug output is printed when above 0 */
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
  //network
  /** Address of the server to connect to */
  private String serverHost = "203.0.113.10";
  /** Game area and layout sizes, in pixels.  screenWidth x canvasHeight is
  the size of the offscreen game area */
  private static int screenWidth;
  private static int screenHeight;
  private static int canvasHeight;
  private static int bottomMargin;
  /** false while paused, true while running. */
  public boolean paused = false;
  /** Positions passed to showError */
  private int pendingState = -1;
  private int pendingSubState = -1;
  private static int buttonWidth;
  private static int buttonHeight;
  private static int chatHeight;
  private int playerDbId;
  /** Local character id. */
  private int characterId;
  /** Current state of the client-side game; selects the images that
  loadScreenImages loads */
  public int gameState;
  //graphics
  // sub-states for different screens/menus
  /** Current state of the user interface; 50 while an error is shown */
  public int screenState;
  /** Message box stage: showNotice sets it to 1, and does nothing while it is 5 */
  public int overlayState;
  /** Position of the game area, centered on the screen */
  private int gridX;
  private int gridY;
  /** Offscreen images of the game area */
  private Image backBuffer;
  private Image frontBuffer;
  /** backGraphics (also kept as screenGraphics) draws on backBuffer,
  frontGraphics draws on frontBuffer */
  private Graphics backGraphics;
  private Graphics frontGraphics;
  /** Graphics buffer */
  private Graphics screenGraphics;
  private boolean showBackBuffer;
  /** Game level graphics */
  private Image backImage;
  private Image backImage2;
  // resources
  /** backImage is the intro image, classIcons the player images;
  hudImage, menuImage and questImage are loaded for the game */
  private Image hudImage;
  private Image menuImage;
  private Image questImage;
  private Image classIcons;
  private byte backImageId = -1;
  private byte backImage2Id = -1;
  private Image tempImage;
  private Image[] enemyImages = new Image[128];
  /**
   * Indexed [column][row]. The bits are described where the map is drawn.
   */
  /** Tile flags: 0x10 safe zone, 0x20 blocked, 0x40 trigger. */
  private byte[][] collisionMap;
  private String loadingName = null;
  private String worldAddress = null;
  private int worldId;
  private int cacheX;
  private int cacheY;
  private int mapWidth;
  private int mapHeight;
  private boolean pendingTravel = false;
  private boolean areaChanged = false;
  //entities
  private Coin player = null;
  /** Virtual viewport scroll offsets. */
  private int viewX;
  private int clipX;
  private int spriteX;
  private int clipW;
  private int viewY;
  private int clipY;
  private int spriteY;
  private int clipH;
  /**
   * playerOffsetY is a screen coordinate that includes the 20-pixel top bar. World y is viewY +
   * playerOffsetY - 20, and world x is viewX + playerOffsetX.
   */
  private int playerOffsetX;
  private int playerOffsetY;
  private int lastDir;
  private boolean keyHeld;
  private int moveStep;
  private int walkFrame;
  private byte[] netPacket;
  private int mapRowsLoaded;
  private Hashtable characterTable;
  private Hashtable itemTable;
  /** Username taken from usernameField by validateLogin */
  private String userName = null;
  /** Password taken from passwordField by validateLogin */
  private String password = null;
  private int newCharacterClass;
  private long lastSendTime;
  private boolean movePending;
  private long lastRedrawTime;
  private long lastStatusTime;
  private long frameDelta;
  private long lastActionTime;
  private long lastSlowTick;
  private int replyTimer = -1;
  private String timeoutMessage = null;
  private int timeoutState = -1;
  private int timeoutSubState = -1;
  private static char[] awaitedReply;
  private boolean blinkPhase = false;
  private boolean active = false;
  private byte[] buffer;
  int frameCounter = 0;
  private String loggedInWorld = null;
  /** Item images */
  private Image iconImage;
  private char[] currentCharName;
  private int currentCharId = -1;
  private int shopOwnerId = -1;
  private Widget mapProgressBar = null;
  private Widget gfxProgressBar = null;
  private SpriteGroup loginMenu = null;
  private SpriteGroup chatPanel = null;
  private TextBox chatHistory = null;
  private ThemedTextBox chatField = null;
  /** Place to enter username and password */
  private ThemedTextBox usernameField = null;
  private ThemedTextBox passwordField = null;
  private TextBox messageList = null;
  private TextBox statusLabel = null;
  private TextBox areaBannerSprite = null;
  private TextBox levelLabel = null;
  private TextBox experienceLabel = null;
  private TextBox goldLabel = null;
  private TextBox messageLabel = null;
  private TextBox usernameLabel = null;
  private TextBox passwordLabel = null;
  private TextBox leftCommandBox = null;
  private TextBox rightCommandBox = null;
  private TextBox selectLabelButton = null;
  private TextBox closeButton = null;
  private SpriteGroup talkMenu = null;
  private SpriteGroup mainMenu = null;
  private TextBox messageBox = null;
  /** messageList shows the status set by showStatus
  messageBox is the message and error box */
  private SpriteGroup characterNamePanel = null;
  private ThemedTextBox characterNameField = null;
  private SpriteGroup saleMenu = null;
  private SpriteGroup dropPanel = null;
  private ThemedTextBox saleUnitsField = null;
  private TextBox saleUnitsLabel = null;
  private ThemedTextBox dropField = null;
  private TextBox dropUnitsLabel = null;
  private Widget dropCheckbox = null;
  private TileMap listBox = null;
  private SpriteGroup listPanel;
  /** Display font */
  private BitmapFont font;
  private Image chatFontImage = null;
  private int inventorySelection;
  private int menuSelection;
  private int itemCount;
  private int buyListCount;
  private Enemy[] inventory;
  private Enemy[] equipment;
  private boolean firstEnter = true;
  /** Set for screens narrower than 176 pixels */
  private boolean scrollable = false;
  private int scrollOffset = 0;
  /** Time of the last user action, set by resetIdle */
  private long lastInputTime = 0;
  /** Set by resetIdle */
  private boolean scrollForward = true;
  /** Cleared by resetIdle */
  private int popupScroll = 0;
  private byte triggerTileX;
  private byte triggerTileY;
  private StringBuffer readBuffer = new StringBuffer();
  /** Character buffers for holding username/password when received from the text boxes */
  private char[] nameChars = null;
  private char[] passwordChars = null;
  private char[] serverChars = null;
  private char[] inputChars = null;
  private String tempText = null;
  private String formattedText = null;
  private static boolean busy2;
  private static boolean connectedFlag;
  private static boolean connecting;
  private Coin[] actorSlots = new Coin[16];
  int[] distances = new int[16];
  private int selectedIndex;
  private Coin currentEffect = null;
  private Enemy currentItem = null;
  private Dialog currentEntry = null;
  private Enemy targetItem = null;
  private Coin selectedEntity = null;
  private Enemy draggedItem = null;
  private Dialog talkingActor = null;
  private int[] senderIds = new int[16];
  private static boolean listingCharacters;
  private static boolean firstRun;
  /** Connection and session flags */
  private boolean characterIconsDrawn = false;
  private int tempWidth;
  private int tempHeight;
  private int lineLength;
  private int wordStart;
  private int lastSpace;
  private int charIndex;
  private int rowCount;
  private int columnCount;
  private int cellX;
  private int cellY;
  private int cellWidth;
  private int cellHeight;
  private int sourceX;
  private int sourceY;
  private int textIndex;
  private int drawX;
  private int drawY;
  private int tempX;
  private int tempY;
  private int tempTop;
  private int tempSize;
  private int tempLeft;
  private int slotX;
  private int deltaX;
  private int deltaY;
  private int indexX;
  private int indexY;
  private int stepX;
  private int stepY;
  private int counter;
  private int limit;
  private int remainder;
  private int offset;
  private boolean keyUp;
  private boolean keyDown;
  private boolean keyLeft;
  private boolean keyRight;
  private boolean connected = false;
  private long keyPressTime;
  private long keyRepeatTime;
  private boolean leftCommandVisible = false;
  private boolean rightCommandVisible = true;
  private boolean selectButtonVisible = false;
  private boolean closeButtonVisible = true;
  private int loginRetries = 0;
  private boolean quitRequested = false;
  private long actionTimer;
  /** Time passed to showStatus */
  private long statusTime;
  private long areaBannerTimer;
  /** Set when showStatus is called with highlight 1 */
  private boolean statusOnTop = false;
  private int gameAction; // latest keycode parsed as game action
  private long cooldownTimer;
  private long cooldownBase = 1400L;
  private boolean targetInRange = false;
  /** character data **/
  private int totalMaxHealth;
  private int totalMaxMana;
  private int totalAttack;
  private int totalDefense;
  /** Limits checked against an item's requirements in buildActionMenu */
  private int totalSkill;
  private int totalMagic;
  private int totalDamage;
  private int totalHealthRegen;
  private int totalManaRegen;
  private int effectCount;
  private Coin[] effects = new Coin[5];
  private String timeoutLeftCommand = null;
  private String timeoutRightCommand = null;
  private boolean gameCommandShown = true;
  /** Set when showConfirm shows a message */
  private boolean confirmDialogActive = false;
  /** Set when showError shows an error */
  private boolean errorShown = false;
  /** buffered char data **/
  /** optionsMenu is the menu built by buildMenu, itemMenu the one built by buildItemMenu */
  SpriteGroup optionsMenu = null;
  SpriteGroup itemMenu = null;
  // [LOGIN] buttons
  private TextBox okButton = null;
  private TextBox yesButton = null;
  private TextBox noButton = null;
  /** Byte counters shown by updateBytesDisplay */
  private long bytesSentTotal;
  private long bytesReceivedTotal;
  /** Label showing the byte total */
  private TextBox bytesLabel = null;
  private boolean keepConnection = true;
  /** Text of messageBox saved by showError when an error is already shown */
  String lastMessage = null;
  private boolean triggerPending;
  private char[] unitsText = "units 000".toCharArray();
  private char[] priceText = "price 000000".toCharArray();
  private char[] reqSkillText = "req. skill  000".toCharArray();
  private char[] reqMagicText = "req. magic  000".toCharArray();
  private char[] unitsLeftText = "units left  000".toCharArray();
  private char[] attackRateText = "attackrate  000".toCharArray();
  private char[] rangeText = "range       000".toCharArray();
  private char[] healthLabel = "health     +000.0".toCharArray();
  private char[] manaLabel = "mana       +000.0".toCharArray();
  private char[] damageLabel = "damage     +000.0".toCharArray();
  private char[] attackLabel = "attack     +000.0".toCharArray();
  private char[] defenseLabel = "defense    +000.0".toCharArray();
  private char[] skillLabel = "skill      +000.0".toCharArray();
  private char[] magicLabel = "magic      +000.0".toCharArray();
  private char[] healthFillText = "healthfill +000".toCharArray();
  private char[] manaFillText = "manafill   +000".toCharArray();
  private char[] levelLine = "Level  00".toCharArray();
  private char[] attributeLine = "Attribute points  000".toCharArray();
  private char[][] classNames = { "Human".toCharArray(), "Elf".toCharArray(), "Dwarf".toCharArray(), "Orc".toCharArray(),
      "Wizard".toCharArray() };
  private char[] classPrefix = "Class ".toCharArray();
  char[] topListLine = "1. PLAYERNAME  000000\n\n".toCharArray();
  TextBox topListLabel = null;
  // amount added to each attribute per spent point
  int[] attributeSteps = new int[7];
  int attributeSelection;
  /** item popup **/
  /** Scratch buffers of writeDecimal: digitBuffer holds the digits,
  paddingBuffer supplies the padding */
  private char[] digitBuffer = new char[16];
  private char[] paddingBuffer = new char[16];
  private char[][] lines = null;
  Enemy detailItem = null;
  int detailHeight;
  int detailWidth = 89;
  int descriptionHeight;
  private TextBox descriptionBox = null;
  private Enemy[] buyList = new Enemy[22];
  int buySelection = 0;
  /****************************************
   * Image loading
   */
  int levelProgress;
  int levelExperience;
  boolean changingServer;
  /**preferences**/
  private KeyValueStore settings;
  private int musicChannel = 0;
  private long musicTimer = -1;
  private SpriteGroup soundMenu = null;
  private TextBox musicLabel = null;
  private TextBox volumeLabel = null;
  private Widget volumeSlider;
  private int soundVolume = 30;
  private boolean soundAvailable = false;
  private boolean musicEnabled = true;
  private TextBox creditsLabel = null;
  private byte creditsPage = 0;
  private TextBox loadingBanner = null;
  private int minuteCount = 0;
  private long lastMinuteMark;
  private ByteArrayInputStream[] musicStreams = new ByteArrayInputStream[3];
  private MidiPlayer soundPlayer;
  private int[] loadedTracks = { 0, 1, 2 };
  private long cooldown = 0L;
  private int damageX = 0;
  private int damageY = 0;
  private byte[] enemyImageIds = null;
  private int enemyImageCount;
  private int enemyImageIndex;
  private int backgroundLoadStep = 10;
  private byte[] backgroundIds = new byte[2];
  /**double buffering**/
  /** When set, loadScreenImages does not create the offscreen images */
  private boolean doubleBuffered = false;
  private boolean talkFromMenu;
  private boolean firstRequest = true;
  private TextBox dialogueText = null;
  /**
   * Three entries, matching the fixed loop count that fills them.
   */
  private TextBox[] optionButtons = new TextBox[3];
  private int[] optionCodes = new int[3];
  private SpriteGroup dialoguePanel = null;
  private int optionCount;
  private int optionIndex;
  SpriteGroup questBookPanel = null;
  TileMap questList = null;
  TileMap entryList = null;
  TextBox questTextLabel = null;
  TextBox questLocationLabel = null;
  private int splashStep;
  /** Received image data buffer (of imageDataLength; imageDataPos will tell count) */
  private byte [] imageData;
  private int splashIndex;
  private boolean atStartServer = false;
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
  private Hashtable imageCache = new Hashtable();
  /** Contents of imageCache in the order they were added (index 0 is newest) */
  private Vector imageCacheKeys = new Vector();
  private int loadIndex;
  private Image barImage = null;
  private int iconOffsetX;
  private int iconOffsetY;
  private int col;
  private int panelLeft;
  private int nameLength;
  private int lineIndex;
  private int barY;
  private int clipWidth;
  private int barOffsetX;
  private int centerY;
  private int selectedSlot;
  private int slotLimit;
  private boolean hasExtraLines;
  private boolean showingInventory;
  private int checksum;
  /** Data length of incoming image.  Position in input data.  checksum is the key used by xorBuffer */
  private Coin targetPlayer = null;
  private int tileIndex;
  private int mapCol;
  private int mapRow;
  private int tileCol;
  private int tileRow;
  private Coin currentTarget = null;
  /** Reference for pickup operations. */
  private Enemy pickupItem = null;
  private int prevX;
  private int prevY;
  private int hpFill;
  private int drawSpan;
  private int centerX;
  private int markerSize;
  private int arrowDirection;
  private boolean cannotAttack;
  private long currentTime;
  private long lastPingSent;
  private Coin selectedCharacter = null;
  private int halfSize;
  private int barMax;
  private int secondaryMax;
  private char[] lineBuffer = null;
  private char[] prefixBuffer = null;
  private Coin pendingPlayer = null;
  private Enemy pendingItem = null;
  /** Loop counters and the selected menu entry */
  private int tmpIndex;
  private int tmpValue;
  private int tmpCount;
  private int tmpByte;
  private int tmpPos;
  private int secondSep;
  private boolean matched;
  private int imageDataLength;
  private int imageDataPos;
  private int resultCode;
  private int tempIndex2;
  private int innerIndex;
  private int bestValue;
  private int sortValue;
  private boolean closeRequested;

  static {
    CalraRel.classLoaded("d");
    debugLevel = 0;
    screenWidth = 96;
    screenHeight = 96;
    bottomMargin = 16;
    buttonWidth = 150;
    buttonHeight = 24;
    chatHeight = 32;
    awaitedReply = new char[4];
    busy2 = false;
    connectedFlag = false;
    connecting = false;
    listingCharacters = false;
    firstRun = true;
  }

  private synchronized void loadMusic(int channel, int track) {
    // Only channels below loadedTracks.length (3) are handled. Without MIDI support nothing is
    // loaded.
    if (MidiSupport.isPlayerAvailable() && channel < loadedTracks.length) {
      if (soundPlayer == null) {
        soundPlayer = new MidiPlayer();
      }
      if (loadedTracks[channel] != track || musicStreams[channel] == null) {
        InputStream stream = null;
        // The track is recorded before loading. A failed load leaves the stream null, so the next
        // call retries.
        loadedTracks[channel] = track;
        // Tracks above 2 are recorded but never loaded, and a later call with the same track does
        // nothing while the old stream remains.
        if (track > 2) {
          return;
        }
        try {
          stream = CalraRel.getResourceAsStream(getClass(),
              new StringBuffer().append("sound").append(track).append(".mid").toString(), "d");
          // The old stream is dropped and gc is requested before the new file is buffered, so two
          // tracks are not held at once.
          musicStreams[channel] = null;
          readBuffer = new StringBuffer();
          System.gc();
          int read;
          while ((read = stream.read()) != -1) {
            readBuffer.append((char) read);
          }
          musicStreams[channel] = new ByteArrayInputStream(readBuffer.toString().getBytes("ISO-8859-1"));
          soundPlayer.load(musicStreams[channel]);
          if (soundPlayer.player == null) {
            musicStreams[channel] = null;
          }
        } catch (Exception e) {
          return;
        } finally {
          if (stream != null) {
            try {
              stream.close();
            } catch (IOException e) {
            }
          }
        }
      }
    }
  }

  private synchronized boolean startMusic(int channel, long duration) {
    if (MidiSupport.isPlayerAvailable() && channel < loadedTracks.length && soundPlayer.playLooped(-1, soundVolume)) {
      this.musicChannel = channel;
      this.musicTimer = duration;
      return true;
    }
    // If playback is impossible, music is switched off for good, not just for this call.
    soundAvailable = false;
    musicEnabled = false;
    return false;
  }

  private void setLeftSoftKey(String text) {
    if (text != null) {
      GraphicsUtil.setText(leftCommandBox, text, false);
      leftCommandVisible = true;
      return;
    }
    leftCommandVisible = false;
  }

  private void setRightSoftKey(String text) {
    if (text != null) {
      GraphicsUtil.setText(rightCommandBox, text, true);
      // gameCommandShown is true only while the right command reads exactly "Game", and false when
      // it is hidden.
      if (text.equals("Game")) {
        gameCommandShown = true;
      } else {
        gameCommandShown = false;
      }
      rightCommandVisible = true;
      return;
    }
    rightCommandVisible = false;
    gameCommandShown = false;
  }

  private void setCenterSoftKey(String text) {
    if (text != null) {
      GraphicsUtil.setText(selectLabelButton, text, false);
      selectButtonVisible = true;
      return;
    }
    selectButtonVisible = false;
  }

  private void setRightAltCommand(String text) {
    if (text != null) {
      GraphicsUtil.setText(closeButton, text, true);
      closeButtonVisible = true;
      return;
    }
    closeButtonVisible = false;
  }

  private void drawCommands() {
    if (leftCommandVisible) {
      GraphicsUtil.drawWidget(screenGraphics, leftCommandBox, true);
    }
    if (rightCommandVisible) {
      GraphicsUtil.drawWidget(screenGraphics, rightCommandBox, true);
    }
  }

  private void drawBottomBar() {
    if (iconImage == null) {
      return;
    }
    // The caller's clip is saved and restored, so drawing the bar does not change what later draws
    // see.
    GraphicsUtil.saveClip(screenGraphics);
    screenGraphics.setClip(0, 20 + screenHeight, screenWidth, bottomMargin);
    screenGraphics.drawImage(barImage, 0, 20 + screenHeight, Graphics.TOP | Graphics.LEFT);
    GraphicsUtil.restoreClip(screenGraphics);
  }

  // A timer of -1 never runs out; a running timer that drops below zero takes the fallback value.
  private long countDown(long timer, long fallback) {
    if (timer == -1L) {
      return timer;
    }
    // Only a positive timer is counted down. 0 and other negative values are returned as they are.
    // With 50 left and a frameDelta of 80, the result -30 is replaced by the fallback.
    if (timer > 0L && (timer -= frameDelta) < 0L) {
      timer = fallback;
    }
    return timer;
  }

  // Draws the blinking status and marker icons of an entity; returns -1 when it is not to be drawn.
  private int drawStatus(Coin entity) {
    entity.markerTimer = countDown(entity.markerTimer, 0L);
    entity.projectileTimer = countDown(entity.projectileTimer, 0L);
    entity.statusTimer = countDown(entity.statusTimer, 0L);
    if (entity.statusTimer > 0L || entity.statusTimer == -1L) {
      entity.statusBlinkTimer = countDown(entity.statusBlinkTimer, 0L);
      // The blink phase flips every 100 ms while the status lasts. A status timer of -1 keeps it
      // blinking for good.
      if (entity.statusBlinkTimer == 0L) {
        entity.statusBlinkTimer = 100L;
        entity.statusBlinkOn = !entity.statusBlinkOn;
      }
      if (entity.statusBlinkOn) {
        switch (entity.statusType) {
          case 5:
            tempSize = entity.size * 5 / 2;
            drawX = entity.posX + tempSize - viewX - 4;
            drawY = entity.posY - viewY - 12 + 20;
            screenGraphics.setClip(drawX, drawY, 9, 7);
            screenGraphics.drawImage(hudImage, drawX - 32, drawY - 16, Graphics.TOP | Graphics.LEFT);
            break;
          default:
            break;
        }
      }
    }
    // An expired type 3 marker hides the entity. Any other expired marker is simply not drawn.
    if (entity.markerTimer <= 0L && entity.markerTimer != -1L) {
      if (entity.markerType == 3) {
        entity.projectileTimer = 0L;
        return -1;
      }
    } else {
      entity.markerBlinkTimer = countDown(entity.markerBlinkTimer, 0L);
      if (entity.markerBlinkTimer == 0L) {
        entity.markerBlinkTimer = 100L;
        entity.markerBlinkOn = !entity.markerBlinkOn;
      }
      if (entity.markerBlinkOn) {
        switch (entity.markerType) {
          case 0:
            drawX = entity.posX - viewX - 1;
            drawY = entity.posY - viewY - 1 + 20;
            tempSize = entity.size * 5 + 1;
            screenGraphics.setClip(drawX, drawY, tempSize + 1, tempSize + 1);
            screenGraphics.setColor(255, 0, 0);
            screenGraphics.drawRect(drawX, drawY, tempSize, tempSize);
            break;
          case 1:
            drawHealthBar(entity, lastUpdateTime);
            break;
          case 2:
            if (entity.statusTimer > 0L && entity.statusType == 5) {
              break;
            }
            tempSize = entity.size * 5 / 2;
            drawX = entity.posX + tempSize - viewX - 4;
            drawY = entity.posY - viewY - 12 + 20;
            screenGraphics.setClip(drawX, drawY, 9, 7);
            screenGraphics.drawImage(hudImage, drawX - 32, drawY, Graphics.TOP | Graphics.LEFT);
            break;
          case 3:
            tempSize = entity.size * 5 / 2;
            drawX = entity.posX + tempSize - viewX - 6;
            drawY = entity.posY + tempSize - viewY - 6 + 20;
            screenGraphics.setClip(drawX, drawY, 12, 12);
            screenGraphics.drawImage(hudImage, drawX - 40, drawY, Graphics.TOP | Graphics.LEFT);
            // A shown type 3 marker replaces the sprite. Returning -1 keeps drawEntity from
            // drawing the body under it.
            entity.projectileTimer = 0L;
            return -1;
          default:
            break;
        }
      } else if (entity.markerType == 1) {
        return -1;
      }
    }
    return 1;
  }

  // Draws a shot flying from the given entity towards the player.
  private void drawProjectile(Coin shooter) {
    screenGraphics.setColor(255, 32, 0);
    drawX = shooter.posX - viewX + shooter.size * 5 / 2;
    drawY = shooter.posY - viewY + 20 + shooter.size * 5 / 2;
    tempX = player.posX - viewX + player.size * 5 / 2;
    tempY = player.posY - viewY + 20 + player.size * 5 / 2;
    // The clip covers the whole game view, because the shot can cross any part of it.
    screenGraphics.setClip(0, 0, screenWidth, screenHeight + 20);
    deltaX = drawX - tempX;
    deltaY = drawY - tempY;
    // The timer is used directly as progress: at 450 the shot sits on the player's centre, at 0 on
    // the shooter's centre. With deltaX 90 and a timer of 225 it is drawn 45 px from the shooter,
    // halfway along.
    long progress = shooter.projectileTimer * 450L / 450L;
    indexX = (int) (progress * deltaX / 450L);
    indexY = (int) (progress * deltaY / 450L);
    indexX = drawX - indexX;
    indexY = drawY - indexY;
    // A 3x3 red dot with a white centre pixel marks the shot.
    screenGraphics.fillRect(indexX - 1, indexY - 1, 3, 3);
    screenGraphics.setColor(255, 255, 255);
    screenGraphics.fillRect(indexX, indexY, 1, 1);
  }

  // Breaks the speech text into lines of at most 16 characters, at spaces where possible.
  private void prepareSpeech(Dialog actor) {
    if (actor != null && actor.speech != null) {
      lineLength = 0;
      lastSpace = -1;
      charIndex = 0;
      while (charIndex < actor.speech.length) {
        lineLength++;
        if (actor.speech[charIndex] == ' ') {
          lastSpace = lineLength;
        }
        if (lineLength == 16 || actor.speech[charIndex] == '\n') {
          if (actor.speech[charIndex] != ' ' && actor.speech[charIndex] != '\n' && actor.speech.length > charIndex + 1
              && actor.speech[charIndex + 1] != ' ' && actor.speech[charIndex + 1] != '\n' && lastSpace > 0) {
            // lineLength now counts the characters after the last space, so charIndex - lineLength
            // is that space, which becomes the line break. With a space at column 10 of a
            // 16-character line, 6 characters carry over and the space at charIndex - 6 turns into
            // '\n'.
            lineLength -= lastSpace;
            actor.speech[charIndex - lineLength] = '\n';
          } else {
            // The break falls on a space or newline, or the word has no space to break at. The
            // count restarts, and drawSpeech cuts the line after 16 characters.
            lineLength = 0;
          }
          lastSpace = -1;
        }
        charIndex++;
      }
    }
  }

  private void drawSpeech(Dialog actor, boolean showName) {
    if (actor == null) {
      return;
    }
    // The speech stays while its timer is positive. Once it runs out, or there is no text, the
    // speech is dropped at the end of this method.
    if (actor.speechTimer > 0L && actor.speech != null) {
      actor.speechTimer -= frameDelta;
      textIndex = actor.speech.length;
      if (textIndex > 16) {
        textIndex = 16;
      }
      drawX = actor.posX - viewX + 10;
      drawY = actor.posY - viewY + 10 + 20;
      // tempTop is the world y of the bubble's top line. Below 8 the bubble is not drawn, so
      // speech near the top of the map is hidden.
      tempTop = actor.posY - 2 * font.charHeight;
      if (drawX >= 0 && drawY >= 20 && drawX <= screenWidth && drawY <= canvasHeight && tempTop >= 8) {
        // tempX is half the width of the widest line, at most 16 characters. The bubble is centred
        // on the actor, then pushed back inside the screen if an edge runs over.
        tempX = textIndex * font.charWidth / 2;
        tempY = actor.posX + actor.size * 5 / 2 - tempX;
        tempLeft = drawX + tempX;
        if (tempLeft > screenWidth) {
          tempY -= tempLeft - screenWidth;
        } else if (tempLeft < 2 * tempX) {
          tempY += 2 * tempX - tempLeft;
        }
        tempSize = tempTop - viewY + 20;
        tempLeft = tempY - viewX;
        if (showName) {
          font.drawString(screenGraphics, actor.name + ":", tempLeft, tempSize - font.charHeight - 3);
        }
        deltaY = 0;
        textIndex = 0;
        while (textIndex < actor.speech.length) {
          deltaY++;
          // This must match wrapText: a new line starts after a '\n' or after 16 characters, when
          // deltaY reaches 17.
          if (textIndex > 0 && (deltaY == 17 || actor.speech[textIndex - 1] == '\n')) {
            tempSize += font.charHeight;
            tempLeft = tempY - viewX;
            deltaY = 1;
          }
          // Each character is culled on its own, so a bubble that is partly off the view still
          // draws its visible part.
          if (tempSize > 20 - font.charHeight && tempSize < 20 + screenHeight + font.charHeight
              && tempLeft > -font.charWidth && tempLeft < screenWidth + font.charWidth) {
            font.drawChar(screenGraphics, actor.speech[textIndex], tempLeft, tempSize);
          }
          tempLeft += font.charWidth;
          textIndex++;
        }
      }
      return;
    }
    actor.speech = null;
  }

  private void drawEntity(Coin entity) {
    // An entity whose sprite image is not loaded yet is skipped, not drawn with the wrong image.
    if (entity.spriteId > -1 && enemyImages[entity.spriteId] == null) {
      return;
    }
    // The entity whose id is characterId is never drawn here. drawStatus runs first, so its timers
    // advance only for entities that reach this point.
    if (entity != null && entity.id != characterId && drawStatus(entity) != -1) {
      spriteX = entity.posX - viewX;
      spriteY = entity.posY - viewY + 20;
      // Screen y is world y minus viewY plus 20. The game view spans y 20 to screenHeight + 20,
      // and the clip below is cut down to that view.
      if (spriteX + entity.size * 5 >= 0 && spriteY + entity.size * 5 >= 20 && spriteX < screenWidth
          && spriteY < screenHeight + 20) {
        clipW = entity.size * 5;
        if (screenWidth - spriteX < entity.size * 5) {
          clipW = screenWidth - spriteX;
        }
        clipH = entity.size * 5;
        if (screenHeight + 20 - spriteY < entity.size * 5) {
          clipH = screenHeight + 20 - spriteY;
        }
        clipX = spriteX;
        if (clipX < 0) {
          clipW += spriteX;
          clipX = 0;
        }
        clipY = spriteY;
        if (clipY < 20) {
          clipH += spriteY - 20;
          clipY = 20;
        }
        screenGraphics.setClip(clipX, clipY, clipW, clipH);
        if (entity.spriteId > -1) {
          // Each direction takes two frames of size * 5 px in the sheet. For size 4, direction 1
          // and frame 1, the source shifts 2 * 20 + 20 = 60 px left.
          screenGraphics.drawImage(enemyImages[entity.spriteId],
              spriteX - entity.iconColumn * 5 - 2 * (entity.size * 5) * entity.direction - entity.size * 5 * entity.frame,
              spriteY - entity.iconRow * 5, Graphics.TOP | Graphics.LEFT);
          return;
        }
        // A spriteId of -1 means the sprite comes from classIcons, not from enemyImages.
        screenGraphics.drawImage(classIcons,
            spriteX - entity.iconColumn * 5 - 2 * (entity.size * 5) * entity.direction - entity.size * 5 * entity.frame,
            spriteY - entity.iconRow * 5, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  private void drawEffects() {
    indexX = 0;
    while (indexX < effectCount) {
      currentEffect = effects[indexX];
      drawEntity(currentEffect);
      // An effect with a marker timer of -1 never expires here.
      if (currentEffect.markerTimer <= 0L && currentEffect.markerTimer != -1L) {
        // An expired type 1 effect becomes a type 3 marker for 10 s. Its blink timer is -1 and its
        // phase is on, so it stays visible without blinking.
        if (currentEffect.markerType == 1) {
          currentEffect.markerTimer = 10000L;
          currentEffect.markerType = 3;
          currentEffect.markerBlinkTimer = -1L;
          currentEffect.markerBlinkOn = true;
        } else {
          // Remove the finished effect and close the gap.
          indexY = indexX;
          while (indexY < effectCount - 1) {
            effects[indexY] = effects[indexY + 1];
            indexY++;
          }
          // effects holds at most 5 entries. Entries from effectCount on stay null.
          effects[effectCount - 1] = null;
          effectCount--;
          // The next effect has moved into this slot, so the index steps back and it is still
          // visited in this pass.
          indexX--;
        }
      }
      indexX++;
    }
    currentEffect = null;
  }

  // Builds the bar image by tiling a 16x16 piece of the sprite sheet.
  private void createBarImage() {
    // The bar is built only once. Later size changes do not rebuild it.
    if (barImage == null) {
      barImage = Image.createImage(screenWidth, bottomMargin);
      Graphics barGraphics = barImage.getGraphics();
      tempY = 0;
      while (tempY < bottomMargin) {
        if (bottomMargin - tempY >= 16) {
          drawX = 16;
        } else {
          drawX = bottomMargin - tempY;
        }
        tempTop = 0;
        while (tempTop < screenWidth) {
          if (screenWidth - tempTop >= 16) {
            drawY = 16;
          } else {
            drawY = screenWidth - tempTop;
          }
          // drawX holds the tile height and drawY the tile width. Tiles are 16 px, and edge tiles
          // are clipped to whatever is left. With screenWidth 96 and bottomMargin 16 this makes
          // one row of six tiles.
          barGraphics.setClip(tempTop, tempY, drawY, drawX);
          // The tile is the 16x16 block at x 16 of hudImage, so that image must be loaded
          // before this is called.
          barGraphics.drawImage(hudImage, tempTop - 16, tempY, Graphics.TOP | Graphics.LEFT);
          tempTop += 16;
        }
        tempY += 16;
      }
    }
  }

  private void drawTopBar() {
    if (iconImage == null) {
      return;
    }
    GraphicsUtil.saveClip(screenGraphics);
    screenGraphics.setClip(0, 0, screenWidth, bottomMargin);
    screenGraphics.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    GraphicsUtil.restoreClip(screenGraphics);
  }

  // Draws the six toolbar slots, scrolled so that the selected one stays visible.
  private void drawActionBar() {
    if (menuImage != null && hudImage != null) {
      deltaY = 20 + screenHeight - 26;
      indexX = 0;
      if ((menuSelection + 1) * 25 > screenWidth) {
        // Slots are 25 px wide. If the selected slot's right edge is off screen, the bar shifts
        // left by whole slots. With screenWidth 96 and menuSelection 4, (125 - 96) / 25 + 1 = 2
        // slots, so it starts at -50 and slot 4 spans 50 to 75.
        indexY = (((menuSelection + 1) * 25 - screenWidth) / 25 + 1) * 25;
        indexX -= indexY;
      }
      deltaX = 0;
      while (deltaX < 6) {
        slotX = 25 * deltaX + indexX;
        screenGraphics.setClip(slotX, deltaY, 25, 26);
        // The selected slot takes its frame from x 25 of hudImage and insets its icon 4 px.
        // Other slots use the frame at x 0 with a 3 px inset. Icons are 19x19, one column per
        // slot.
        if (deltaX == menuSelection) {
          screenGraphics.drawImage(hudImage, slotX - 25, deltaY - 32, Graphics.TOP | Graphics.LEFT);
          slotX += 4;
          tempLeft = deltaY + 4;
        } else {
          screenGraphics.drawImage(hudImage, slotX, deltaY - 32, Graphics.TOP | Graphics.LEFT);
          slotX += 3;
          tempLeft = deltaY + 3;
        }
        screenGraphics.setClip(slotX, tempLeft, 19, 19);
        screenGraphics.drawImage(menuImage, slotX - deltaX * 19, tempLeft, Graphics.TOP | Graphics.LEFT);
        deltaX++;
      }
      indexY = deltaY + 10;
      if (indexX != 0 && blinkPhase) {
        screenGraphics.setClip(0, indexY, 5, 7);
        screenGraphics.drawImage(hudImage, -51, indexY, Graphics.TOP | Graphics.LEFT);
      }
      // buttonWidth 150 equals six slots of 25 px, so this is true while the bar's right end is
      // still off screen.
      if (buttonWidth + indexX > screenWidth && blinkPhase) {
        screenGraphics.setClip(screenWidth - 5, indexY, 5, 7);
        screenGraphics.drawImage(hudImage, screenWidth - 60, indexY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
	
	
	
	/**
	 * Rebuilds the character-sheet text from player; nothing changes while player is null.
	 */
	private void refreshStatText()
	{		
		if(player != null)
		{
			// The level digits sit at positions 7 and 8 of "Level  00" and the attribute points at
			// 18 to 20. Stat values fill the "000.0" field at positions 12 to 16.
			writeDecimal(levelLine, player.level, 7, 8, false);
			writeDecimal(attributeLine, player.attributePoints, 18, 20, false);			
			writeDecimal(healthLabel, totalMaxHealth, 12, 16, true);
			//no sign shown for the character's own values
			healthLabel[11] = ' ';
			writeDecimal(manaLabel, totalMaxMana, 12, 16, true);
			manaLabel[11] = ' ';
			writeDecimal(damageLabel, totalDamage, 12, 16, true);
			damageLabel[11] = ' ';
			writeDecimal(attackLabel, totalAttack, 12, 16, true);
			attackLabel[11] = ' ';
			writeDecimal(defenseLabel, totalDefense, 12, 16, true);
			defenseLabel[11] = ' ';
			writeDecimal(skillLabel, totalSkill, 12, 16, true);
			skillLabel[11] = ' ';
			writeDecimal(magicLabel, totalMagic, 12, 16, true);
			magicLabel[11] = ' ';
		}
	}
	
	private synchronized void paintCharacterInfo()
	{
		if(player == null)
		{
			return;
		}
		barY = 20;
		screenGraphics.setClip(0, barY, 128, 124);
		screenGraphics.setColor(0, 0, 80);
		screenGraphics.fillRect(0, barY, 128, 124);
		screenGraphics.setColor(255, 204, 0);
		screenGraphics.drawRect(0, barY, 127, 123);
			
		barY += 5;
		font.drawString(screenGraphics, player.name, 3, barY);
		barY += 12;
			
		screenGraphics.setClip(7, barY, 20, 20);
		// Shifts the class icon sheet so the wanted icon falls in the 20 x 20 clip.
		screenGraphics.drawImage(classIcons, 7 - player.iconColumn * 5 - 80, barY - player.iconRow * 5, Graphics.TOP | Graphics.LEFT);
		font.drawCharArray(screenGraphics, classPrefix, 33, barY);
		// characterClass must be 0 to 4 to index classNames.
		font.drawCharArray(screenGraphics, classNames[player.spriteId], 66, barY);
		barY += 10;
			
		font.drawCharArray(screenGraphics, levelLine, 33, barY);
		barY += 18;
		font.drawCharArray(screenGraphics, attributeLine, 3, barY);
		barY += 15;
			
		screenGraphics.setColor(80, 80, 80);
		screenGraphics.setClip(3, barY - 5, 122, 1);
		screenGraphics.drawLine(2, barY - 5, 126, barY - 5);
		// This is the highlight bar for the stat row chosen by attributeSelection (0 to 6, one per label
		// below, 9 px apart). It is filled before the labels so their text stays on top.
		clipWidth = barY + 9 * attributeSelection - 2;
		screenGraphics.setColor(0, 80, 160);
		screenGraphics.setClip(3, clipWidth, 122, 9);
		screenGraphics.fillRect(3, clipWidth, 122, 9);
			
		if(player.attributePoints > 0)
		{
			screenGraphics.setClip(92, clipWidth, 9, 9);
			screenGraphics.setColor(0, 160, 0);
			screenGraphics.fillRect(92, clipWidth, 9, 9);
			screenGraphics.setColor(208, 208, 208);
			screenGraphics.drawRect(92, clipWidth, 8, 8);
				
			font.drawChar(screenGraphics, '+', 95, clipWidth + 2);
			// Shown with one decimal, e.g. 25 as "2.5"; only values from 0 to 99 fit the single
			// digit before the point.
			font.drawChar(screenGraphics, (char) (attributeSteps[attributeSelection] / 10 + 48), 105, clipWidth + 2);
			font.drawChar(screenGraphics, '.', 110, clipWidth + 2);
			font.drawChar(screenGraphics, (char) (attributeSteps[attributeSelection] % 10 + 48), 115, clipWidth + 2);	
		}
		font.drawCharArray(screenGraphics, healthLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, manaLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, damageLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, attackLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, defenseLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, skillLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, magicLabel, 3, barY);
	}

	private void showItemDetail(Enemy item, boolean inventoryMode)
	{
		if(item == null)
		{
			return;
		}
		
		detailHeight = 0;
		hasExtraLines = false;
		lineIndex = 0;
		// Every slot is cleared first because paintItemPopup draws slots 0 to 6 whenever they are
		// non-null, and stops reading bonus rows at the first null from slot 7.
		for(int i = 0;i < lines.length;i++)
		{
			lines[i] = null;
		}
		GraphicsUtil.setText(descriptionBox, item.description);
		// descriptionHeight is the height of the name and description box in paintItemPopup; the
		// detail box starts right below it.
		if(descriptionBox.textLines > 1)
		{
			//2 lines
			descriptionHeight = 30;
		}
		else
		{
			//1 line
			descriptionHeight = 24;
		}
		if(item.requiredSkill > 0)
		{
			writeDecimal(reqSkillText, item.requiredSkill, 12, 14, false);
			lines[3] = reqSkillText;
			detailHeight += 8;
			hasExtraLines = true;
		}
		if(item.requiredMagic > 0)
		{
			writeDecimal(reqMagicText, item.requiredMagic, 12, 14, false);
			lines[4] = reqMagicText;
			detailHeight += 8;
			hasExtraLines = true;
		}
		if(item.speed > 0)
		{
			writeDecimal(attackRateText, item.speed, 12, 14, false);
			lines[5] = attackRateText;
			detailHeight += 8;
			hasExtraLines = true;
		}
		// A range row is added only for item types 2 and 3.
		if(item.range > 0 && item.slotType > 1 && item.slotType < 4)
		{
			writeDecimal(rangeText, item.range, 12, 14, false);
			lines[6] = rangeText;
			detailHeight += 8;
			hasExtraLines = true;
		}
		
		// Fixed slots are 0 units, 1 price, 2 units left, 3 required skill, 4 required magic, 5
		// attack rate and 6 range. Bonus rows follow from slot 7; equipment adds at most nine
		// (slots 7 to 15), which fits the 16 slots.
		lineIndex = 7;
		//equipment
		if(item.amount == -2)
		{
			if (item.healthBonus != 0)
			{
				setStatLine(item.healthBonus, healthLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.manaBonus != 0)
			{
				setStatLine(item.manaBonus, manaLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.damageBonus != 0)
			{
				setStatLine(item.damageBonus, damageLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.attackBonus != 0)
			{
				setStatLine(item.attackBonus, attackLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.defenseBonus != 0)
			{
				setStatLine(item.defenseBonus, defenseLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.skillBonus != 0)
			{
				setStatLine(item.skillBonus, skillLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.magicBonus != 0)
			{
				setStatLine(item.magicBonus, magicLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if(item.healthRegenBonus != 0)
			{
				if (item.healthRegenBonus > 0)
				{
					healthFillText[11] = '+';
				}
				else
				{
					healthFillText[11] = '-';
				}
				writeDecimal(healthFillText, Math.abs(item.healthRegenBonus), 12, 14, false);
				lines[lineIndex++] = healthFillText;
				detailHeight += 8;
			}
			if (item.manaRegenBonus != 0)
			{
				if (item.manaRegenBonus > 0)
				{
					manaFillText[11] = '+';
				}
				else
				{
					manaFillText[11] = '-';
				}
				writeDecimal(manaFillText, Math.abs(item.manaRegenBonus), 12, 14, false);
				lines[lineIndex++] = manaFillText;
				detailHeight += 8;
			}
		}
		//potion
		else if(item.amount > 0 || item.amount == -1)
		{
			// A stock of -1 passes the potion test but never gets a units-left line.
			if (inventoryMode && item.amount > 0)
			{
				//shop item
				writeDecimal(unitsLeftText, item.amount, 12, 14, false);
				lines[2] = unitsLeftText;
				detailHeight += 8;
				hasExtraLines = true;
			}
			if (item.healthRestore != 0)
			{
				setStatLine(item.healthRestore, healthLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.manaRestore != 0)
			{
				setStatLine(item.manaRestore, manaLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}							
		}
			
		if(!inventoryMode)
		{
			writeDecimal(unitsText, item.saleAmount, 6, 8, false);
			lines[0] = unitsText;
			writeDecimal(priceText, item.price, 6, 11, false);
			lines[1] = priceText;
			
			detailHeight += 10;
		}
		// For example, an item outside buy mode with a required skill and two bonuses gives 10 + 8
		// + 16 = 34, then +4 = 38 and +5 = 43, then is raised to the 48 minimum. A height of 0
		// means paintItemPopup draws no detail box.
		if(detailHeight > 0)
		{
			detailHeight += 4;
			//extra padding
			if (lineIndex > 7 && hasExtraLines)
			{
				detailHeight += 5;
			}
		}
		//minimum popup height
		if(detailHeight > 0 && detailHeight < 48)
		{
			detailHeight = 48;
		}
		// Remembering the item lets paintItemGrid skip rebuilding the lines on every frame while
		// the selection stays on the same object.
		detailItem = item;
	}
	
	/**
	 * Writes a sign at position 11 and the magnitude into positions 12 to 16 (the "000.0" field)
	 * of a label buffer. The buffer is then stored in lines at the slot given by the third
	 * argument.
	 */
	private void setStatLine(int value, char[] buffer, int lineSlot)
	{
		// write +/-
		if(value >= 0)
		{
			buffer[11] = '+';
		}
		else
		{
			buffer[11] = '-';
			//make value positive
			value *= -1;
		}
		//write value at index 12
		writeDecimal(buffer, value, 12, 16, true);
		//set new buffered line
		lines[lineSlot] = buffer;
	}
	
	/**
	 * Draws a 2 x 11 grid of 16 px slots, so items needs at least 22 entries. Passing the
	 * inventory array itself (compared by reference) uses inventorySelection and itemCount; any other
	 * array uses buySelection and buyListCount.
	 */
	private void paintItemGrid(int startY, Enemy[] items, boolean showPopup, boolean drawEquipment)
	{
		if(iconImage == null)
		{
			return;
		}
		//inventory or bank?
		if(items == inventory)
		{
			showingInventory = true;
		}
		else
		{
			showingInventory = false;
		}
		if(showingInventory)
		{
			selectedSlot = inventorySelection;
			slotLimit = itemCount;
		}
		else
		{
			selectedSlot = buySelection;
			slotLimit = buyListCount;
		}
			
		GraphicsUtil.saveClip(screenGraphics);
		panelLeft = 176;
		nameLength = 100 - panelLeft;
		iconOffsetY = 0;
		if(scrollable)
		{
			// slotX is the right edge of the selected column, e.g. slot 14 is column 3, so slotX =
			// 64. The offset moves only as far as needed to bring that column fully on screen, in
			// either direction.
			slotX = (selectedSlot % 11 + 1) * 16;
			if(slotX > screenWidth + scrollOffset)
			{
				scrollOffset = slotX - screenWidth;
			}
			else if(slotX - 16 - scrollOffset < 0)
			{
				scrollOffset = slotX - 16;
			}
		}
			
		for(iconOffsetX = 0;iconOffsetX < 2;iconOffsetX++)
		{
			for(col = 0;col < 11;col++)
			{
				iconOffsetY = (iconOffsetX * 11) + col;
				screenGraphics.setClip(col * 16 - scrollOffset, iconOffsetX * 16 + startY, 16, 16);
				currentItem = items[iconOffsetY];
				paintSlot(currentItem, iconOffsetX, col, startY, iconOffsetY == selectedSlot, showingInventory);
				// Slots at or past slotLimit get only a background, never an icon or a popup, even
				// if the array still holds an item there.
				if(currentItem != null && iconOffsetY < slotLimit)
				{
					screenGraphics.setClip(col * 16 + 1 - scrollOffset, iconOffsetX * 16 + 1 + startY, 15, 15);
					// The icon sheet is shifted by iconColumn*5 and iconRow*5 px so the wanted
					// icon falls inside the 15 x 15 clip. Anchor 20 is TOP | LEFT.
					screenGraphics.drawImage(iconImage, col * 16 + 1 - currentItem.iconColumn * 5 - scrollOffset, iconOffsetX * 16 + 1 + startY - currentItem.iconRow * 5, Graphics.TOP | Graphics.LEFT);
					if (showingInventory && currentItem.price > 0 && (iconOffsetY != selectedSlot || !blinkPhase))
					{
						screenGraphics.setClip(col * 16 - scrollOffset, iconOffsetX * 16 + startY, 8, 8);
						screenGraphics.drawImage(hudImage, col * 16 - 32 - scrollOffset, iconOffsetX * 16 + startY - 8, Graphics.TOP | Graphics.LEFT);
					}
					if(iconOffsetY == selectedSlot)
					{
						// The detail lines are rebuilt whenever the selection lands on a different
						// item, even when showPopup is false and no popup is painted.
						if (detailItem != currentItem)
						{
							showItemDetail(currentItem, showingInventory);
						}
						if(showPopup)
						{
							paintItemPopup(currentItem, 0, startY + 32, showingInventory);
						}
					}
				}
				if(iconOffsetY == selectedSlot)
				{
					screenGraphics.setClip(col * 16 - scrollOffset, iconOffsetX * 16 + startY, 16, 16);
					if(blinkPhase)
					{
						screenGraphics.setColor(255, 204, 0);
					}
					else
					{
						screenGraphics.setColor(255, 255, 255);
					}
					screenGraphics.drawRect(col * 16 - scrollOffset, iconOffsetX * 16 + startY, 15, 15);
				}
			}	
			currentItem = null;
			GraphicsUtil.restoreClip(screenGraphics);
		}
		if(scrollable && blinkPhase)
		{
			// check scrolling arrow
			if(scrollOffset > 0)
			{
				screenGraphics.setClip(1, startY + 16 - 3, 5, 7);
				screenGraphics.drawImage(hudImage, - 50, startY + 16 - 3, Graphics.TOP | Graphics.LEFT);	//left Arrow
			}
			// The grid is 176 px wide (11 slots of 16), so the right arrow shows only while part
			// of it lies past the right edge.
			if(176 - scrollOffset > screenWidth)
			{
				screenGraphics.setClip(screenWidth - 6, startY + 16 - 3, 5, 7);
				screenGraphics.drawImage(hudImage, screenWidth - 61, startY + 16 - 3, Graphics.TOP | Graphics.LEFT);	//right Arrow
			}
		}
		if (drawEquipment)
		{
			paintEquipment(showPopup);
		}
	}
	
	/**
	 * Paints six equipment slots as 3 rows of 2 at the lower right. Row by row they show equipment
	 * indices 3, 5 / 0, 2 / 6, 4; index 1 is not drawn here.
	 */
	public final void paintEquipment(boolean updatePopup)
	{
		for(iconOffsetX = 0;iconOffsetX < 3;iconOffsetX++)
		{
			for(col = 0;col < 2;col++)
			{
				// With screenWidth 176 the columns sit at x 144 and 160, and the last row ends 20
				// px below screenHeight.
				clipWidth = screenWidth - (2 - col) * 16;
				barOffsetX = screenHeight + 20 - (3 - iconOffsetX) * 16;
				currentItem = null;
				
				switch(iconOffsetX * 2 + col)
				{
					case 0:
						if (equipment[3] != null)
						{
							currentItem = equipment[3];	
						}
						break;
					case 1:
						if (equipment[5] != null)
						{
							currentItem = equipment[5];	
						}						
						break;
					case 2:
						if (equipment[0] != null)
						{
							currentItem = equipment[0];	
						}					
						break;
					case 3:
						if (equipment[2] != null)
						{
							currentItem = equipment[2];	
						}
						break;
					case 4:
						if (equipment[6] != null)
						{
							currentItem = equipment[6];	
						}
						break;
					case 5:
						if (equipment[4] != null)
						{
							currentItem = equipment[4];	
						}
						break;
				}
				screenGraphics.setClip(clipWidth, barOffsetX, 16, 16);
				
				//hover effect when current item
				if (currentItem != null && currentItem == inventory[inventorySelection])
				{
					screenGraphics.setColor(0, 240, 100);
					screenGraphics.fillRect(clipWidth, barOffsetX, 16, 16);
					screenGraphics.setColor(160, 160, 160);
					screenGraphics.drawRect(clipWidth, barOffsetX, 15, 15);
				}
				else
				{
				screenGraphics.setColor(80, 0, 0);
				screenGraphics.fillRect(clipWidth, barOffsetX, 16, 16);
				screenGraphics.setColor(128, 128, 128);
				screenGraphics.drawRect(clipWidth, barOffsetX, 15, 15);
				}
				if(currentItem != null)
				{
					screenGraphics.setClip(clipWidth + 1, barOffsetX + 1, 15, 15);
					screenGraphics.drawImage(iconImage, clipWidth + 1 - currentItem.iconColumn * 5, barOffsetX + 1 - currentItem.iconRow * 5, Graphics.TOP | Graphics.LEFT);
				}
				
			}
		}
	}
	
	/**
	 * row is the grid row, column the column and startY the grid's top y as passed in.
	 * Locked items get green, a stock of -2 or 0 is drawn like an empty slot, and anything else is
	 * blue; selected slots use brighter or red fills.
	 */
	private void paintSlot(Enemy item, int row, int column, int startY, boolean selected, boolean inventoryMode)
	{
		if(item != null)
		{
			if(item.onSale != 0)
			{
				if(!selected)
				{
					screenGraphics.setColor(0, 160, 80);
				}
				else
				{
					screenGraphics.setColor(0, 240, 100);
				}
				screenGraphics.fillRect(column * 16 - scrollOffset, row * 16 + startY, 16, 16);
			}
			else if(item.amount == -2 || currentItem.amount == 0)
			{
				if(!selected)
				{
					if(inventoryMode)
					{
						screenGraphics.drawImage(hudImage, column * 16 - scrollOffset, row * 16 + startY, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						screenGraphics.setColor(0, 0, 0);
						screenGraphics.fillRect(column * 16 - scrollOffset, row * 16 + startY, 16, 16);
						screenGraphics.setColor(128, 128, 128);
						screenGraphics.drawRect(column * 16 - scrollOffset, row * 16 + startY, 15, 15);
					}
				}
				else
				{
					screenGraphics.setColor(160, 0, 0);
					screenGraphics.fillRect(column * 16 - scrollOffset, row * 16 + startY, 16, 16);
				}
			}
			else
			{
				if(!selected)
				{
					screenGraphics.setColor(0, 80, 160);
				}
				else
				{
					screenGraphics.setColor(0, 160, 255);
				}
				screenGraphics.fillRect(column * 16 - scrollOffset, row * 16 + startY, 16, 16);
			}
		}
		else
		{
			if(!selected)
			{
				if(inventoryMode)
				{
					screenGraphics.drawImage(hudImage, column * 16 - scrollOffset, row * 16 + startY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					screenGraphics.setColor(0, 0, 0);
					screenGraphics.fillRect(column * 16 - scrollOffset, row * 16 + startY, 16, 16);
					screenGraphics.setColor(128, 128, 128);
					screenGraphics.drawRect(column * 16 - scrollOffset, row * 16 + startY, 15, 15);
				}
			}
			else
			{
				screenGraphics.setColor(120, 0, 0);
				screenGraphics.fillRect(column * 16 - scrollOffset, row * 16 + startY, 16, 16);
			}
		}
	}
	
	private void paintItemPopup(Enemy item, int startX, int startY, boolean inventoryMode)
	{
		screenGraphics.setClip(0, 52, screenWidth, descriptionHeight);
		screenGraphics.setColor(0, 0, 80);
		screenGraphics.fillRect(0, 52, screenWidth, descriptionHeight);
		screenGraphics.setColor(255, 204, 0);
		screenGraphics.drawRect(0, 52, screenWidth - 1, descriptionHeight - 1);
		//item name
		font.drawString(screenGraphics, item.name, 4, 56);
		
		GraphicsUtil.drawText(screenGraphics, descriptionBox);
		
		//draw line
		screenGraphics.setClip(2, descriptionBox.y + descriptionBox.height - 3, screenWidth - 4, 1);
		screenGraphics.setColor(80, 80, 80);
		screenGraphics.drawLine(2, descriptionBox.y + descriptionBox.height - 3, screenWidth - 2, descriptionBox.y + descriptionBox.height - 3);
		
		//margin offset
		int textY = startY + descriptionHeight;
		if(detailHeight > 0)
		{
			// scrolling down/ introduction animation
			barOffsetX = popupScroll;
			if(lastUpdateTime - lastInputTime > 1500)
			{
				// Scrolling is needed only when the detail box overflows the space below the
				// description. The overflow is rounded up to a whole 8 px text row, e.g. -13 gives
				// (13/8+1)*8 = 16.
				barOffsetX = (screenHeight - 32) - descriptionHeight - detailHeight;
				if(barOffsetX > 0)
				{
					barOffsetX = 0;
					//stop animation
					lastInputTime = Long.MAX_VALUE;
				}
				else
				{
					barOffsetX = ((-barOffsetX / 8) + 1) * 8;
					lastInputTime = lastUpdateTime;
					// Each step moves the offset by one 8 px row and bounces between 0 and the
					// rounded overflow. It climbs while scrollForward is set and comes back down
					// once popupScroll reaches the limit. Because lastInputTime takes
					// lastUpdateTime, each step waits another 1500 ms.
					if(popupScroll <= 0)
					{
						scrollForward = true;
						barOffsetX = 8;
					}
					else if(popupScroll >= barOffsetX)
					{
						scrollForward = false;
						barOffsetX = popupScroll - 8;
					}
					else if(scrollForward)
					{
						barOffsetX = popupScroll + 8;
					}
					else
					{
						barOffsetX = popupScroll - 8;
					}
					popupScroll = barOffsetX;
				}
			}
			// The box height shrinks by the scroll offset, so the bottom rows are cut off as the
			// text moves up.
			screenGraphics.setClip(startX, textY - 1, detailWidth, detailHeight + 1 - barOffsetX);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(startX, textY - 1, detailWidth, detailHeight + 1 - barOffsetX);
			screenGraphics.setColor(255, 204, 0);
			screenGraphics.drawRect(startX, textY - 1, detailWidth - 1, detailHeight - barOffsetX);
			if(!inventoryMode)
			{
				//units and price header
				screenGraphics.setClip(startX, textY - 1, screenWidth, 11);
				screenGraphics.setColor(0, 0, 80);
				screenGraphics.fillRect(startX + 1, textY - 1, screenWidth - 2, 10);
				screenGraphics.setColor(255, 204, 0);
				screenGraphics.drawRect(startX, textY - 1, screenWidth - 1, 10);	
				if(lines[0] != null)
				{
					font.drawCharArray(screenGraphics, lines[0], startX + 2, textY + 2);
				}
				if(lines[1] != null)
				{
					// The price column moves right on screens wider than 140 px.
					if(screenWidth > 140)
					{
						font.drawCharArray(screenGraphics, lines[1], startX + 88, textY + 2);
					}
					else
					{
						font.drawCharArray(screenGraphics, lines[1], startX + 67, textY + 2);
					}
				}
				textY += 10;
			}
			textY += 2;
			startX += 2;
			centerY = textY;
			// Rows pushed above centerY by the scroll offset are not drawn but still advance
			// textY, so every later row keeps its place.
			textY -= barOffsetX;
			if (lines[2] != null && inventoryMode)
			{
				//item units left (shop only)
				if(textY >= centerY)
				{
					font.drawCharArray(screenGraphics, lines[2], startX, textY);
				}
				textY += 8;
				hasExtraLines = true;
			}
			if(lines[3] != null)
			{
				//item required skill level
				if(textY >= centerY)
				{
					// Required levels are compared with the bonus times 10, e.g. a required skill
					// of 12 turns the row red while totalSkill is below 120.
					if(totalSkill < item.requiredSkill * 10)
					{
						paintRowBackground(startX, textY, false);
					}
					font.drawCharArray(screenGraphics, lines[3], startX, textY);
				}
				textY += 8;
				hasExtraLines = true;
			}
			if(lines[4] != null)
			{
				//item required magic level
				if(textY >= centerY)
				{
					if(totalMagic < item.requiredMagic * 10)
					{
						paintRowBackground(startX, textY, false);
					}
					font.drawCharArray(screenGraphics, lines[4], startX, textY);
				}
				textY += 8;
				hasExtraLines = true;
			}
			if(lines[5] != null)
			{
				//item attackrate
				if(textY >= centerY)
				{
					
						font.drawCharArray(screenGraphics, lines[5], startX, textY);
					
				}
				textY += 8;
				hasExtraLines = true;
			}
			if(lines[6] != null)
			{
				//item range
				if(textY >= centerY)
				{
					font.drawCharArray(screenGraphics, lines[6], startX, textY);
				}
				textY += 8;
				hasExtraLines = true;
			}
			if (hasExtraLines)
			{
				textY += 5;
			}
			clipWidth = 7;
			// Bonus rows run from slot 7 up to the first null. The sign at position 11 picks a
			// green or red background.
			while(clipWidth < lines.length && lines[clipWidth] != null)
			{
				if(textY >= centerY)
				{
					//green for a bonus, red for a malus
					paintRowBackground(startX, textY, lines[clipWidth][11] == '+'?true:false);
					font.drawCharArray(screenGraphics, lines[clipWidth], startX, textY);
				}
				textY += 8;
				clipWidth++;
			}
		}	
	}

	private void paintRowBackground(int x, int y, boolean green)
	{
		if(!green)
		{
			screenGraphics.setColor(128, 0, 0);
		}
		else
		{
			screenGraphics.setColor(0, 96, 0);
		}
		screenGraphics.setClip(x - 1, y, detailWidth - 2, font.charHeight);
		screenGraphics.fillRect(x - 1, y, detailWidth - 2, font.charHeight);
	}
	
	private void clearScreen()
	{
		if(screenGraphics != null)
		{
			//prepare screen
			screenGraphics.setColor(0, 0, 0);	
			screenGraphics.setClip(0, 0, screenWidth, canvasHeight);
			screenGraphics.fillRect(0, 0, screenWidth, canvasHeight);
		}
	}
	
	public GameScreen()
	{
		setFullScreenMode(true);
		if(debugLevel > 0)
		{
			CalraRel.out.println("Total Memory: " + Runtime.getRuntime().totalMemory() + " bytes");
		}
		screenWidth = 176;
		// With bottomMargin at 0 this gives 188; canvasHeight keeps the full 208 that clearScreen
		// fills.
		screenHeight = 208 - bottomMargin - 20;
		canvasHeight = 208;

		doubleBuffered = isDoubleBuffered();
		buffer = new byte[128];
		characterTable = new Hashtable();
		itemTable = new Hashtable();
		
		viewX = 0;
		viewY = 0;
		moveStep = 3;
		inventory = new Enemy[22];
		equipment = new Enemy[7];	

		// These inner arrays are only placeholders, because showItemDetail nulls every slot and
		// then stores references to the label buffers.
		lines = new char[16][15];
		detailHeight = 34;
		for(int i = 0; i < 16;i++)
		{
			digitBuffer[i] = ' ';
		}
		System.arraycopy(digitBuffer, 0, paddingBuffer, 0, digitBuffer.length);
		
		//retrieve server ip and client login/usernames
		settings = new KeyValueStore("Fantasy Worlds");
		if(settings.open())
		{
			serverHost = settings.getValue("host");
			// A missing host is written back with the default so later reads find it.
			if(serverHost == null)
			{
				settings.putValue("host", "203.0.113.10");	//default address
				serverHost = "203.0.113.10";
			}
			userName = settings.getValue("clientname");
			password = settings.getValue("clientpass");
			
			// A non-numeric volume throws here, which also skips reading "sound" and leaves
			// musicEnabled at its default.
			try
			{
				tempText = settings.getValue("soundvolume");
				if(tempText != null)
				{
					selectedSlot = Integer.parseInt(tempText);
					// && binds tighter than ||, so the accepted values are 0 to 100 in steps of
					// 10, or -1. Anything else keeps the default of 30.
					if(selectedSlot >= 0 && selectedSlot <= 100 && selectedSlot % 10 == 0 || selectedSlot == -1)
					{
						soundVolume = selectedSlot;
					}	
				}
				tempText = settings.getValue("sound");
				if(tempText != null)
				{
					if(tempText.equals("ON"))
					{
						musicEnabled = true;	
					}
					else if(tempText.equals("OFF"))
					{
						musicEnabled = false;
					}
				}	
			}
			catch(Exception e)
			{
			}
		}
		checksum = computeChecksum();
	}
	
	/**
	 * Depends on no input, so every call returns the same value. A bit is set whenever flag is
	 * true; flag flips after each set bit and again after i = 2, 3, 4, 6, 9, 10, 12 and 14. For
	 * example, bits 0 and 3 are set, bits 1 and 2 are not.
	 */
	private int computeChecksum()
	{
		int result = 0;
		int bit = 1;
		boolean flag = true;
		for(int i = 0;i < 16;i++)
		{
			if(flag)
			{
				result |= bit;
				flag = flag==true ? false : true;
			}
			bit <<= 1;
			if(i == 2 || i == 3 || i == 4 || i == 6 || i == 9 || i == 10 || i == 12 || i == 14)
			{	
				flag = flag==true ? false : true;
			} 			
		}
		return result;
	}

    public final void initGame() {
        screenWidth = getWidth();
        // The play area runs from y=20 to screenHeight+20. The top 20 px and bottomMargin are
        // reserved outside it.
        screenHeight = getHeight() - bottomMargin - 20;
        canvasHeight = getHeight();
        gameState = 0;
        screenState = 0;
        soundAvailable = MidiSupport.isPlayerAvailable();
        if (soundAvailable) {
            soundPlayer = new MidiPlayer();
            // Only sound 0 is loaded.
            for (int index = 0; index < 1; index++) {
                loadMusic(index, index);
            }
            // If music fails to start, sound is switched off entirely, so the music checks in
            // updateGame never touch the player.
            if (musicEnabled && !startMusic(0, -1)) {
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
        if (backBuffer == null || frontBuffer == null) {
            return;
        }
        // The flag is flipped at the end of every non-double-buffered updateGame. Both methods
        // lock this object, so a blit never overlaps a frame being drawn.
        if (showBackBuffer) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), the same anchor used for every
            // drawImage here.
            target.drawImage(backBuffer, gridX, gridY, Graphics.TOP | Graphics.LEFT);
        } else {
            target.drawImage(frontBuffer, gridX, gridY, Graphics.TOP | Graphics.LEFT);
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
        if (replyTimer > 0) {
            // -1 means idle. Only a positive value counts down, clamps at 0 and fires exactly once
            // before returning to -1. A 0 set from elsewhere therefore never fires.
            replyTimer = (int) (replyTimer - frameDelta);
            if (replyTimer < 0) {
                replyTimer = 0;
            }
            if (replyTimer == 0) {
                showError(timeoutMessage, timeoutState, timeoutSubState);
                setLeftSoftKey(timeoutLeftCommand);
                setRightSoftKey(timeoutRightCommand);
                replyTimer = -1;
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
                checkServerTimeout();
            }
            if (debugLevel > 2) {
                CalraRel.out.println(new StringBuffer().append("Memory: ").append(Runtime.getRuntime().freeMemory()).append(" bytes").toString());
            }
            if (debugLevel > 3 && player != null) {
                CalraRel.out.println(new StringBuffer().append("playerx: ").append(viewX + playerOffsetX).append("playery: ").append(viewY + playerOffsetY - 20).append("(").append(player.posX).append(", ").append(player.posY).append(")").toString());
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
                    screenGraphics.drawImage(backImage, screenWidth / 2 - backImage.getWidth() / 2, canvasHeight / 2 - backImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
                if (screenState == 1) {
                    GraphicsUtil.drawWidget(screenGraphics, rightCommandBox, true);
                }
                break;
            }
            case 1: {
                if (screenState == 0) {
                    GraphicsUtil.drawWidget(screenGraphics, listPanel, true);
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
                        handleConnectionFailure();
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
                        leftCommandVisible = false;
                        setRightSoftKey("Exit");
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
                if (atStartServer) {
                    GraphicsUtil.reset(listBox);
                    gameState = 6;
                    setLeftSoftKey("Connect");
                    expectReply('s', 'g', 's', '\0', 60, 0, 1, "Connection failed!\nNetwork timeout.", "Select", "Exit");
                    sendServerListRequest();
                    break;
                }
                showMessage("Checking version..");
                gameState = 8;
                expectReply('s', 'g', 'i', '\0', 60, 20, 0, "Connection failed!\nNetwork timeout.", "Select", "Exit");
                sendVersionRequest();
                break;
            }
            case 6: {
                if (screenState == 0) {
                    GraphicsUtil.drawWidget(screenGraphics, listPanel, true);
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
                        GraphicsUtil.drawWidget(screenGraphics, listPanel, true);
                        break;
                    }
                    case 70: {
                        GraphicsUtil.drawWidget(screenGraphics, listPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, optionsMenu, true);
                        break;
                    }
                    case 71: {
                        GraphicsUtil.drawWidget(screenGraphics, listPanel, true);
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
                drawLoadingScreen();
                break;
            }
            case 16: {
                drawLoadingScreen();
                break;
            }
            case 17: {
                if (lastUpdateTime - lastRedrawTime > 100) {
                    lastRedrawTime = lastUpdateTime;
                    updateMovement();
                    // Movement is stepped every 100 ms or more and sent at most every 300 ms, only
                    // in area 0. The send time and movePending are updated even when offline.
                    if (movePending && lastUpdateTime - lastSendTime > 300 && mapRowsLoaded == 0) {
                        if (connectedFlag) {
                            sendPlayerUpdate();
                        }
                        lastSendTime = lastUpdateTime;
                        movePending = false;
                    }
                }
                // active must only be true while player is set, because its health is read here.
                if (lastUpdateTime - lastStatusTime > 25000 && active && player.health > 0) {
                    sendPeriodicStatus();
                    lastStatusTime = lastUpdateTime;
                }
                GraphicsUtil.resetClip(screenGraphics);
                // Without these images or in screenState 55, the rest of the game view and HUD are
                // skipped, but the overlays after the switch still draw.
                if (screenGraphics == null || backImage == null || classIcons == null || iconImage == null || screenState == 55) {
                    break;
                }
                // Draws the background area:
                int tileHeight = 24;
                int tileWidth = 24;
                // The view is cut into 24 px tiles below the 20 px top strip. For viewX=50,
                // viewY=30: mapCol=2 and iconOffsetX=-2, and mapRow=1 and drawY=14. The first row
                // is partly hidden by the clip starting at y=20.
                drawY = -(viewY % tileHeight) + 20;
                iconOffsetY = 0;
                mapCol = viewX / tileWidth;
                mapRow = viewY / tileHeight;
                iconOffsetX = -(viewX % tileWidth);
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
                        clipH = tileHeight;
                        if (screenHeight + 20 - drawY < tileHeight) {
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
                        tileIndex = collisionMap[tileCol][tileRow] & 0xf;
                        if ((collisionMap[tileCol][tileRow] & 0x80) == 128 && backImage2 != null) {
                            screenGraphics.drawImage(backImage2, drawX - 24 * (tileIndex % 4), drawY - 24 * (tileIndex / 4), Graphics.TOP | Graphics.LEFT);
                        } else {
                            screenGraphics.drawImage(backImage, drawX - 24 * (tileIndex % 4), drawY - 24 * (tileIndex / 4), Graphics.TOP | Graphics.LEFT);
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
                                        screenGraphics.drawImage(hudImage, clipX - 42, clipY - 23, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    case 2:
                                        screenGraphics.setClip(clipX - 2, clipY - 2, 5, 5);
                                        screenGraphics.drawImage(hudImage, clipX - 2 - 44, clipY - 2 - 25, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    case 3:
                                        screenGraphics.setClip(clipX, clipY, 7, 7);
                                        screenGraphics.drawImage(hudImage, clipX - 42, clipY - 23, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    case 4:
                                        screenGraphics.setClip(clipX, clipY - 7, 5, 5);
                                        screenGraphics.drawImage(hudImage, clipX - 44, clipY - 7 - 25, Graphics.TOP | Graphics.LEFT);
                                        screenGraphics.setClip(clipX, clipY, 3, 3);
                                        screenGraphics.drawImage(hudImage, clipX - 42, clipY - 23, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    case 5:
                                        screenGraphics.setClip(clipX, clipY, 3, 3);
                                        screenGraphics.drawImage(hudImage, clipX - 42, clipY - 23, Graphics.TOP | Graphics.LEFT);
                                        break;
                                }
                            }
                        }
                        drawX += 24;
                        col++;
                    } while (true);
                    iconOffsetY++;
                    drawY += tileHeight;
                } while (true);
                drawEffects();

                characterTable.elements();
                // Draws the infos-bubbles:
                Enumeration entries = itemTable.elements();
                do {
                    if (!entries.hasMoreElements()) {
                        break;
                    }
                    currentItem = (Enemy) entries.nextElement();
                    if (currentItem != null) {
                        // Bubbles are 15x15 cells taken from iconImage in 5 px steps, and are
                        // culled only when wholly outside the play area. Hashtable order is
                        // unspecified, so overlapping bubbles have no stable stacking.
                        clipX = currentItem.posX - viewX;
                        clipY = currentItem.posY - viewY + 20;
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
                            if (drawY < 20) {
                                clipH += clipY - 20;
                                drawY = 20;
                            }
                            screenGraphics.setClip(drawX, drawY, clipW, clipH);
                            screenGraphics.drawImage(iconImage, clipX - currentItem.iconColumn * 5, clipY - currentItem.iconRow * 5, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } while (true);

                // Draws the characters:
                entries = characterTable.elements();
                do {
                    if (!entries.hasMoreElements()) {
                        break;
                    }
                    targetPlayer = (Coin) entries.nextElement();
                    // The local player is skipped here and drawn afterwards, so it always stays on
                    // top of other characters.
                    if (targetPlayer != null && targetPlayer.id != characterId) {
                        drawEntity(targetPlayer);
                        if (targetPlayer.projectileTimer > 0) {
                            drawProjectile(targetPlayer);
                        }
                        drawSpeech(targetPlayer, targetPlayer.speechShowsName);
                    }
                } while (true);

                targetPlayer = null;
                if (player != null) {
                    if (drawStatus(player) != -1) {
                        screenGraphics.setClip(playerOffsetX, playerOffsetY, 20, 20);
                        if (classIcons != null) {
                            // Each direction takes 40 px of the sheet, two 20 px animation frames.
                            // For lastDir=2, walkFrame=1 and iconColumn=0 the sheet is drawn at
                            // playerOffsetX-100.
                            screenGraphics.drawImage(classIcons, playerOffsetX -
                                    player.iconColumn * 5 - 40 * lastDir - 20 * walkFrame, playerOffsetY
                                    - player.iconRow * 5, Graphics.TOP | Graphics.LEFT);
                        }
                        drawHealthBar(player, lastUpdateTime);
                    }
                    // The name label is drawn even when the visibility check fails.
                    drawSpeech(player, true);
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
                // Without statusOnTop, messages draw under the panels and dialogs; with it they
                // draw over them at the end of this state.
                if (statusTime > 0 && !statusOnTop) {
                    GraphicsUtil.drawWidget(screenGraphics, messageList, false);
                }
                if (screenState == 12 || screenState == 80 || screenState == 29 || screenState == 30) {
                    if (screenState == 30) {
                        // In state 30, selectedIndex must already be a valid slot, because it is
                        // read before the range check below.
                        targetPlayer = actorSlots[selectedIndex];
                        if (targetPlayer != null && isTargetInRange(targetPlayer, equipment[0])) {
                            targetInRange = true;
                        } else {
                            targetInRange = false;
                        }
                        // When the target leaves the screen by more than the 28 px margin, the
                        // warning shows for 3000 ms. The action-timer expiry above then restores
                        // the target's name.
                        if (selectedIndex >= 0 && isOnScreen(actorSlots[selectedIndex], 28)) {
                            drawCooldownBar();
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
                if (levelExperience > 0 && levelProgress <= levelExperience) {
                    screenGraphics.setClip(0, 16, screenWidth, 4);
                    screenGraphics.setColor(0, 0, 0);
                    screenGraphics.fillRect(0, 16, screenWidth, 4);
                    screenGraphics.setColor(0x99, 0x99, 0xff);
                    screenGraphics.fillRect(1, 17, levelProgress * (screenWidth - 1) / levelExperience, 2);
                }
                drawStatusBar();
                // Dialogs below draw without the leftover clip from tiles and sprites.
                GraphicsUtil.resetClip(screenGraphics);
                switch (screenState) {
                    case 9: {
                        drawActionBar();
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
                        GraphicsUtil.drawWidget(screenGraphics, chatPanel, true);
                        break;
                    }
                    case 14: {
                        GraphicsUtil.drawWidget(screenGraphics, chatPanel, true);
                        break;
                    }
                    case 10: {
                        paintItemGrid(20, inventory, true, true);
                        break;
                    }

                    case 11: {
                        paintItemGrid(20, inventory, false, true);
                        GraphicsUtil.drawWidget(screenGraphics, itemMenu, false);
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
                        GraphicsUtil.drawWidget(screenGraphics, optionsMenu, true);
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
                        if (talkFromMenu) {
                            drawActionBar();
                        }
                        GraphicsUtil.drawWidget(screenGraphics, talkMenu, false);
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
                        GraphicsUtil.drawWidget(screenGraphics, dialoguePanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, dialogueText, true);
                        drawProgressBar();
                        break;
                    }
                    case 21: {
                        GraphicsUtil.drawWidget(screenGraphics, dialoguePanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, dialogueText, true);
                        drawProgressBar();
                        break;
                    }
                    case 33: {
                        GraphicsUtil.drawWidget(screenGraphics, listPanel, true);
                        GraphicsUtil.drawWidget(screenGraphics, optionsMenu, true);
                        break;
                    }
                    case 32: {
                        GraphicsUtil.drawWidget(screenGraphics, listPanel, true);
                        break;
                    }
                    case 81: {
                        paintItemGrid(20, buyList, true, false);
                        break;
                    }
                }
                if (statusTime > 0 && statusOnTop) {
                    GraphicsUtil.drawWidget(screenGraphics, messageList, false);
                }
                drawBottomBar();
                if (cooldown > 0) {
                    screenGraphics.setClip(damageX, damageY, 6, 11);
                    screenGraphics.drawImage(hudImage, damageX - 41, damageY - 12, Graphics.TOP | Graphics.LEFT);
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
        if (gameState != 0 && gameState != 20 && !errorShown && !confirmDialogActive && overlayState == 0) {
            drawCommands();
        }
        // The error panel takes precedence over the confirmation; both are hidden while a death
        // stage is active.
        if (errorShown && overlayState == 0) {
            GraphicsUtil.drawWidget(screenGraphics, messageBox, true);
            GraphicsUtil.drawWidget(screenGraphics, okButton, true);
        } else if (confirmDialogActive && overlayState == 0) {
            GraphicsUtil.drawWidget(screenGraphics, messageBox, true);
            GraphicsUtil.drawWidget(screenGraphics, yesButton, true);
            GraphicsUtil.drawWidget(screenGraphics, noButton, true);
        }

        if (overlayState != 0) {
            hasExtraLines = false;
            switch (overlayState) {
                // Stage 1 offers only OK. Stages 2-5 may add the select and close buttons.
                case 1: {
                    GraphicsUtil.drawWidget(screenGraphics, messageBox, true);
                    GraphicsUtil.drawWidget(screenGraphics, okButton, true);
                    break;
                }
                case 5: {
                    GraphicsUtil.drawWidget(screenGraphics, messageBox, true);
                    hasExtraLines = true;
                    break;
                }
                case 2: {
                    GraphicsUtil.drawWidget(screenGraphics, mainMenu, true);
                    hasExtraLines = true;
                    break;
                }
                case 3: {
                    GraphicsUtil.drawWidget(screenGraphics, soundMenu, true);
                    GraphicsUtil.drawProgressBar(screenGraphics, volumeSlider, soundVolume, 100);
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
                if (selectButtonVisible) {
                    GraphicsUtil.drawWidget(screenGraphics, selectLabelButton, true);
                }
                if (closeButtonVisible) {
                    GraphicsUtil.drawWidget(screenGraphics, closeButton, true);
                }
            }
        }
        // Drawn last so it stays above every panel.
        if (trafficShown) {
            GraphicsUtil.drawWidget(screenGraphics, bytesLabel, true);
        }
        // Swap the back buffer used for the next frame
        if (!doubleBuffered) {
            // Flips which buffer the next frame draws into. drawBuffer picks its image from this
            // same flag, so the Graphics chosen here and the image chosen there must stay paired.
            // Otherwise the screen would show the buffer about to be redrawn instead of the
            // finished one.
            showBackBuffer = !showBackBuffer;
            if (showBackBuffer) {
                screenGraphics = frontGraphics;
            } else {
                screenGraphics = backGraphics;
            }
        }
    }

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
				GraphicsUtil.centerHorizontally(loadingBanner, 0, screenWidth);
				return;
			}
			GraphicsUtil.setText(loadingBanner, "Loading enemy gfx 0", false);
			GraphicsUtil.centerHorizontally(loadingBanner, 0, screenWidth);
			return;
		}
		if (enemyImageIndex < enemyImageCount) {
			// Negative ids are skipped, and an enemy image already cached from an earlier area is
			// not loaded again.
			if (this.enemyImageIds[this.enemyImageIndex] >= 0 && this.enemyImages[this.enemyImageIds[enemyImageIndex]] == null) {
				this.enemyImages[this.enemyImageIds[enemyImageIndex]] = loadImage("enemy" + this.enemyImageIds[enemyImageIndex] + ".png", true);
			}
			enemyImageIndex++;
			if (enemyImageIndex < enemyImageCount) {
				GraphicsUtil.setText(loadingBanner, "Loading enemy gfx " + enemyImageIndex, false);
				GraphicsUtil.centerHorizontally(loadingBanner, 0, screenWidth);
				return;
			}
			GraphicsUtil.setText(loadingBanner, "All gfx loaded", false);
			GraphicsUtil.centerHorizontally(loadingBanner, 0, screenWidth);
			return;
		}
		// Loading is complete. The pending name is sent only when it is non-null and non-empty.
		gameState = 16;
		screenState = 0;
		if (loadingName != null && !loadingName.equals("")) {
			sendGameJoin(loadingName);
		}
	}

	private void checkAreaEntry() {
		// Runs only after the area data is fully received, when mapRowsLoaded has reached mapHeight.
		// mapRowsLoaded is reset so the entry logic runs once per area.
		if (this.areaChanged && mapRowsLoaded == mapHeight) {
			active = false;
			gameState = 17;
			loadScreenImages();
			layoutScreen();
			sendAreaRequest();
			if (isSafeZone(viewX + playerOffsetX + 10, viewY + playerOffsetY - 20 + 10)) {
				areaType = 1;
				GraphicsUtil.setText(areaBannerSprite, "Peaceful Area");
				GraphicsUtil.setColors(areaBannerSprite, 0, 0, 0x6600, 0x6600);
				areaBannerTimer = 10000L;
			} else {
				areaType = 2;
				GraphicsUtil.setText(areaBannerSprite, "Fighting Area");
				GraphicsUtil.setColors(areaBannerSprite, 0, 0, 0x660000, 0x660000);
				areaBannerTimer = 10000L;
			}
			mapRowsLoaded = 0;
			this.areaChanged = false;
		}
	}

	private void handleConnectionFailure() {
		if (atStartServer) {
			showError("Connection to start server failed!\nNetworking could not be started.\n\nPlease try again.", 0, 1);
		} else {
			showError("Connection to selected server failed!\nNetworking could not be started.\n\nPlease try again.", 0, 1);
		}
		setLeftSoftKey("Select");
		disconnect();
		connecting = false;
		// The screen returns to state 7 with retries cleared, so the next attempt starts fresh.
		gameState = 7;
		loginRetries = 0;
	}

	private void drawLoadingScreen() {
		if (screenGraphics != null) {
			GraphicsUtil.drawWidget(screenGraphics, usernameLabel, true);
			GraphicsUtil.drawProgressBar(screenGraphics, mapProgressBar, mapRowsLoaded, mapHeight);
			// Progress counts the two background steps plus every enemy entry. For example, with
			// enemyImageCount 5, both backgrounds and 3 enemies give 5 of 7.
			GraphicsUtil.drawProgressBar(screenGraphics, gfxProgressBar, enemyImageIndex + backgroundLoadStep, enemyImageCount + 2);
			GraphicsUtil.drawWidget(screenGraphics, passwordLabel, true);
			GraphicsUtil.drawWidget(screenGraphics, loadingBanner, true);
			GraphicsUtil.drawWidget(screenGraphics, topListLabel, true);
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
			leftCommandVisible = false;
			setRightSoftKey("Exit");
			showError("Server connection failed.\nExit.", 20, 0);
			connected = false;
			return;
		}
		currentTime = System.currentTimeMillis();
		if (currentTime - RelayConnector.getLastReceiveTime() > 60000L) {
			gameState = 24;
			setRightSoftKey("Exit");
			showError("Server connection timed out.\nExit.", 20, 0);
			connected = false;
			loginRetries = 0;
			connecting = false;
			return;
		}
		// A ping goes out when either direction has been idle for more than 35 s, at most once
		// every 5 s. This runs only after the 60 s receive timeout check has passed.
		if ((currentTime - RelayConnector.getLastReceiveTime() > 35000L || currentTime - RelayConnector.getLastSendTime() > 35000L) && currentTime - lastPingSent > 5000L) {
			sendPing();
			lastPingSent = currentTime;
		}
	}

	private void drawMessageIcon() {
		if (hudImage == null) {
			return;
		}
		screenGraphics.setClip(0, 0, 16, 16);
		screenGraphics.drawImage(hudImage, 0, -16, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the marker around the current target, or an arrow at the screen
	 * edge pointing towards it when it is off screen.
	 */
	private void drawTarget() {
		if (selectedIndex < 0) {
			return;
		}
		currentTarget = actorSlots[selectedIndex];
		if (currentTarget != null) {
			GraphicsUtil.saveClip(screenGraphics);
			drawX = currentTarget.posX - viewX;
			drawY = currentTarget.posY - viewY + 20;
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
				if (isTargetInRange(currentTarget, equipment[0])) {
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
				if (cannotAttack && isSafeZone(currentTarget.posX + currentTarget.size * 5 / 2, currentTarget.posY + currentTarget.size * 5 / 2)) {
					centerX = currentTarget.size * 5 / 2;
					drawX = currentTarget.posX + centerX - viewX - 5;
					drawY = currentTarget.posY - viewY - 8 + 20;
					screenGraphics.setClip(drawX, drawY, 10, 6);
					screenGraphics.drawImage(hudImage, drawX - 32, drawY - 23, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				screenGraphics.setColor(255, 255, 255);
				screenGraphics.drawRect(drawX - 2, drawY - 2, currentTarget.size * 5 + 3, currentTarget.size * 5 + 3);
				screenGraphics.drawRect(drawX - 3, drawY - 3, currentTarget.size * 5 + 5, currentTarget.size * 5 + 5);
			}
			GraphicsUtil.restoreClip(screenGraphics);
		} else {
			// An empty target slot restarts the selection from slot 0.
			selectedIndex = 0;
			selectNextTarget();
		}
		currentTarget = null;
	}

	/**
	 * Draws the top bar with the HP and mana gauges.
	 */
	private void drawStatusBar() {
		drawTopBar();
		if (player == null) {
			return;
		}
		screenGraphics.setClip(0, 0, screenWidth, 16);
		GraphicsUtil.drawWidget(screenGraphics, levelLabel, true);
		GraphicsUtil.drawWidget(screenGraphics, experienceLabel, true);
		GraphicsUtil.drawWidget(screenGraphics, goldLabel, true);
		drawX = 19;
		// The gauge width is the space left of experienceLabel minus 22 pixels, capped at 50 and hidden
		// at 11 or less. For example, with a width of 50, hp 30 of totalMaxHealth 120 fills 12 pixels.
		// totalMaxHealth and totalMaxMana must be nonzero.
		drawY = experienceLabel.x - drawX - 3;
		if (drawY > 11) {
			if (drawY > 50) {
				drawY = 50;
			}
			hpFill = player.health * drawY / totalMaxHealth;
			if (hpFill > drawY) {
				hpFill = drawY;
			}
			drawSpan = player.currentMana * drawY / totalMaxMana;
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
		if (listBox.entries.size() > 0 && blinkPhase) {
			drawMessageIcon();
		}
		screenGraphics.setClip(0, 0, 16, 15);
		screenGraphics.drawRect(0, 0, 15, 14);
	}

	private void drawProgressBar() {
		GraphicsUtil.drawWidget(screenGraphics, statusLabel, true);
		drawY = dialogueText.y - 4;
		if (optionIndex < optionCount && optionCount > 0) {
			drawSpan = (optionIndex + 1) * screenWidth / optionCount;
		} else {
			drawSpan = 0;
		}
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.setClip(0, drawY, screenWidth, 4);
		screenGraphics.fillRect(0, drawY, screenWidth, 4);
		screenGraphics.setColor(64, 64, 64);
		screenGraphics.fillRect(1, drawY + 1, drawSpan - 2, 2);
	}

	/**
	 * Moves the player one step in the current direction, scrolling the
	 * viewport near the screen edges, and announces safe zone changes.
	 */
	private void updateMovement() {
		if (cooldown <= 0L && keyHeld && player != null) {
			// The walk frame toggles between 0 and 1 on every step attempt, even when canMoveTo
			// refuses the move.
			walkFrame = (walkFrame + 1) % 2;
			prevX = viewX + playerOffsetX;
			prevY = viewY + playerOffsetY;
			if (lastDir == 0) {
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
			} else if (lastDir == 2) {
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
			} else if (lastDir == 3) {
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
			} else if (lastDir == 1 && canMoveTo(viewX + playerOffsetX + moveStep, viewY + playerOffsetY - 20)) {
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
				movePending = true;
				if (isSafeZone(viewX + playerOffsetX + 10, viewY + playerOffsetY - 20 + 10)) {
					areaType = 1;
					if (!isSafeZone(prevX + 10, prevY - 20 + 10)) {
						areaBannerTimer = 10000L;
						GraphicsUtil.setText(areaBannerSprite, "Peaceful Area");
						GraphicsUtil.setColors(areaBannerSprite, 0, 0, 0x6600, 0x6600);
					}
				} else if (isSafeZone(prevX + 10, prevY - 20 + 10)) {
					areaType = 2;
					areaBannerTimer = 10000L;
					GraphicsUtil.setText(areaBannerSprite, "Fighting Area");
					GraphicsUtil.setColors(areaBannerSprite, 0, 0, 0x660000, 0x660000);
				}
			}
		}
		// The player's world position and direction are written on every call, even when no step
		// was taken.
		if (player != null) {
			player.direction = lastDir;
			player.posX = viewX + playerOffsetX;
			player.posY = viewY + playerOffsetY - 20;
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
		int blocked = 0;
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
		byte cornerFlags1 = (byte) (collisionMap[indX1][indY1] & 0x70);
		byte cornerFlags2 = (byte) (collisionMap[indX2][indY1] & 0x70);
		byte cornerFlags3 = (byte) (collisionMap[indX1][indY2] & 0x70);
		byte cornerFlags4 = (byte) (collisionMap[indX2][indY2] & 0x70);

		if ((cornerFlags1 & 0x20) == 0x20 || (cornerFlags2 & 0x20) == 0x20 || (cornerFlags3 & 0x20) == 0x20 || (cornerFlags4 & 0x20) == 0x20) blocked = 1;

		// Trigger tiles fire even when the move is blocked. When several corners fall in the same
		// trigger tile, handleTrigger runs once per corner. triggerTileX/triggerTileY always hold the
		// tile of the call in progress.
		if (connectedFlag && !triggerPending) {
			if ((cornerFlags1 & 0x40) == 0x40) {
				this.triggerTileX = (byte) indX1;
				this.triggerTileY = (byte) indY1;
				handleTrigger(cornerFlags1);
			}
			if ((cornerFlags2 & 0x40) == 0x40) {
				this.triggerTileX = (byte) indX2;
				this.triggerTileY = (byte) indY1;
				handleTrigger(cornerFlags2);
			}
			if ((cornerFlags3 & 0x40) == 0x40) {
				this.triggerTileX = (byte) indX1;
				this.triggerTileY = (byte) indY2;
				handleTrigger(cornerFlags3);
			}
			if ((cornerFlags4 & 0x40) == 0x40) {
				this.triggerTileX = (byte) indX2;
				this.triggerTileY = (byte) indY2;
				handleTrigger(cornerFlags4);
			}
		}

		if (blocked == 0)
			return true;
		else
			return false;
	}

	private void pickUpNearestItem() {
		if (player == null) {
			return;
		}
		int itemId;
		// A result of 0 means no item is in reach. Ground items are looked up by their id as a
		// decimal string.
		if ((itemId = findNearestItemId()) != 0) {
			pickupItem = (Enemy) itemTable.get("" + itemId);
			if (pickupItem != null) {
				pickUpItem(pickupItem);
				pickupItem = null;
			}
		}
	}

	/**
	 * Returns the id of the closest ground item within 32 pixels of the player, or 0.
	 */
	private int findNearestItemId() {
		int dist = -1;
		Dialog nearest = null;
		Enumeration e = itemTable.elements();
		while (e.hasMoreElements()) {
			Dialog obj;
			// Compares centres: the item is offset by 7 and the player box by 10. Within 32 pixels
			// means a squared distance under 1024, so dx 20, dy 20 (800) counts and dx 24, dy 24
			// (1152) does not. On ties the first item found is kept.
			int dx = (obj = (Enemy) e.nextElement()).posX + 7 - (player.posX + 10);
			int dy = obj.posY + 7 - (player.posY + 10);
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

	private void dropItem(int slot, int amount) {
		if (inventory[slot] != null) {
			sendItemDrop(inventory[slot].id, viewX + playerOffsetX, viewY + playerOffsetY - 20, amount);
			removeItemAmount(slot, amount, false, false);
			detailItem = null;
		}
	}

	private void useItem(int slot) {
		// Only items with a positive or -1 count and an actionCode in 1..1023 are sent. A count of
		// -1 is never decremented.
		if (inventory[slot] != null && (inventory[slot].amount > 0 || inventory[slot].amount == -1) && inventory[slot].actionCode > 0 && inventory[slot].actionCode < 1024) {
			sendItemUse(inventory[slot].actionCode, inventory[slot].id, 0);
			if (inventory[slot].amount != -1) {
				removeItemAmount(slot, 1, false, false);
			}
			detailItem = null;
		}
	}

	private boolean removeItemAmount(int slot, int amount, boolean notifyUnequip, boolean notifyCancel) {
		boolean removed = false;
		if (amount > 0) {
			// posX serves as the stack count here. It is reduced by amount and floored at 0, so 5
			// minus 7 gives 0 and the item is removed. A negative count is set to 0 by any
			// positive amount.
			if (inventory[slot].amount > 0) {
				inventory[slot].amount -= amount;
				if (inventory[slot].amount < 0) {
					inventory[slot].amount = 0;
				}
			} else if (inventory[slot].amount < 0) {
				inventory[slot].amount = 0;
			}
		}
		// An amount of -1 removes the item whatever its count.
		if (inventory[slot].amount == 0 || amount == -1) {
			if (inventory[slot].equipped > 0)
				unequipItem(inventory[slot], notifyUnequip, true);
			inventory[slot] = null;
			removed = true;
		} else if (inventory[slot].amount > 0
				&& inventory[slot].saleAmount > inventory[slot].amount) {
			cancelSale(slot, notifyCancel);
		}
		if (removed) {
			// Later slots shift down so the inventory stays packed in order. inventorySelection then
			// moves back so it stays on the same item, or on the new last slot.
			for (int i = slot; i < itemCount - 1; i++) {
				inventory[i] = inventory[i + 1];
			}
			if (itemCount != 0) {
				inventory[itemCount - 1] = null;
			}
			itemCount--;
			if (slot < inventorySelection || inventorySelection == itemCount) {
				if (inventorySelection > 0) {
					inventorySelection--;
				}
			}
		}
		detailItem = null;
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
		} else if (buyListCount < 22) {
			buyList[buyListCount] = item;
			buyListCount++;
			return buyListCount - 1;
		}
		return -1;
	}

	private void pickUpItem(Enemy obj) {
		// Items of type 14 are taken even with a full inventory. Any other item is sent with the
		// true flag instead, and no status message is shown.
		if (obj.slotType != 14 && itemCount >= 22) {
			sendItemTake(obj.id, true);
			return;
		}
		sendItemTake(obj.id, false);
		actionTimer = 1000L;
		GraphicsUtil.setText(statusLabel, "Taking item...");
	}

	/**
	 * Returns the inventory slot holding a stack identical to the given item, or -1.
	 */
	private int findMatchingItem(Enemy item) {
		// Only stacks with a positive count can merge. Every stat, the name and the description
		// must be equal, and the inventory item's description and name must be non-null.
		if (item.amount <= 0) {
			return -1;
		}
		for (int i = 0; i < itemCount; i++) {
			if (inventory[i] == null || inventory[i].amount <= 0) {
				continue;
			}
			if (inventory[i].actionCode != item.actionCode || inventory[i].slotType != item.slotType
					|| inventory[i].subType != item.subType
					|| inventory[i].damageBonus != item.damageBonus
					|| inventory[i].defenseBonus != item.defenseBonus
					|| inventory[i].healthBonus != item.healthBonus
					|| inventory[i].skillBonus != item.skillBonus
					|| inventory[i].attackBonus != item.attackBonus
					|| inventory[i].manaBonus != item.manaBonus
					|| inventory[i].magicBonus != item.magicBonus
					|| inventory[i].healthRestore != item.healthRestore
					|| inventory[i].manaRestore != item.manaRestore
					|| inventory[i].healthRegenBonus != item.healthRegenBonus
					|| inventory[i].manaRegenBonus != item.manaRegenBonus
					|| inventory[i].iconColumn != item.iconColumn
					|| inventory[i].iconRow != item.iconRow
					|| inventory[i].speed != item.speed
					|| inventory[i].requiredSkill != item.requiredSkill
					|| inventory[i].requiredMagic != item.requiredMagic
					|| inventory[i].range != item.range) {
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
			showNotice("You don't have enough\ngold!");
			return;
		}
		int match;
		// With a full inventory, a purchase is allowed only if it merges into an existing stack.
		if (itemCount == 22 && (match = findMatchingItem(buyList[slot])) == -1) {
			showNotice("Inventory full!");
			return;
		}
		sendBuy(buyList[slot].id, shopOwnerId,
				buyList[slot].price, buyList[slot].saleAmount);
		// Gold is deducted locally right after the request is sent.
		player.gold -= buyList[slot].price;
		writeDigits(goldLabel.text, player.gold, 2, 7);
		buyList[slot] = null;
		for (int i = slot; i < buyListCount - 1; i++) {
			buyList[i] = buyList[i + 1];
		}
		if (buyListCount != 0) {
			buyList[buyListCount - 1] = null;
		}
		buyListCount--;
		// buySelection moves back when the list gets short or the cursor was on the removed last
		// entry.
		if (buyListCount < 3 || buySelection == buyListCount) {
			if (buySelection > 0) {
				buySelection--;
			}
		}
	}

	// Draws the vertical action cooldown gauge at the left edge of the screen.
	private void drawCooldownBar() {
		// The gauge sits 29 px above the bottom bar. The clip is 7x28 so it also covers the
		// outline drawn one pixel above and left of the fill.
		this.barY = canvasHeight - bottomMargin - 29;
		this.screenGraphics.setClip(1, this.barY - 1, 7, 28);
		if (this.targetInRange)
			this.screenGraphics.setColor(0, 255, 0);
		else
			this.screenGraphics.setColor(255, 192, 0);
		this.screenGraphics.fillRect(2, this.barY, 6, 26);
		if (this.cooldownTimer > 0L) {
			// The black part is the share of cooldown left, measured from the top of the 26 px
			// bar. For example, 700 ms left of 1400 gives 700*26/1400 = 13 px.
			this.drawX = (int)(this.cooldownTimer * 26L / this.cooldownBase);
			this.screenGraphics.setColor(0, 0, 0);
			this.screenGraphics.fillRect(2, this.barY, 6, this.drawX);
			this.screenGraphics.setColor(32, 64, 0);
		} else
			this.screenGraphics.setColor(0, 80, 0);
		// The outline uses whichever dark green was chosen above, so it looks different while
		// cooling down.
		this.screenGraphics.drawRect(1, this.barY - 1, 6, 26);
	}
	
	private void drawHealthBar(Coin sprite, long time) {
		if (sprite == null)
			return;
		// The own character inside a safe zone gets a 10x6 slice of hudImage instead of a health
		// bar. The +10 tests the tile at the sprite's offset point rather than its corner.
		if (sprite.id == this.characterId && this.isSafeZone(sprite.posX + 10, sprite.posY + 10)) {
			this.halfSize = sprite.size * 5 / 2;
			this.drawX = sprite.posX + this.halfSize - this.viewX - 5;
			this.drawY = sprite.posY - this.viewY - 8 + 20;
			this.screenGraphics.setClip(this.drawX, this.drawY, 10, 6);
			// Anchor 20 is Graphics.TOP|LEFT. The -32/-23 offset moves the image so the wanted
			// slice lands in the clip.
			this.screenGraphics.drawImage(this.hudImage, this.drawX - 32, this.drawY - 23, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Other sprites are placed by map position minus the view, with their own maxima. The
		// player uses the cached screen position and the maxima copied in selectCharacter.
		if (sprite.id != this.characterId) {
			this.drawX = sprite.posX - this.viewX;
			this.drawY = sprite.posY - this.viewY + 20;
			this.barMax = sprite.maxHealth;
			this.secondaryMax = sprite.maxMana;
		} else {
			this.drawX = this.playerOffsetX;
			this.drawY = this.playerOffsetY;
			this.barMax = this.totalMaxHealth;
			this.secondaryMax = this.totalMaxMana;
		}
		// The bar is drawn 4 px above drawY, so it is skipped when it would go above the top edge.
		if (this.drawY > 3) {
			this.screenGraphics.setClip(this.drawX + 4, this.drawY - 4, 12, 2);
			// The black track is only needed when health is below the maximum. At full health the
			// red line covers the full 12 px anyway.
			if (sprite.health < this.barMax) {
				this.screenGraphics.setColor(0, 0, 0);
				this.screenGraphics.drawLine(this.drawX + 4, this.drawY - 4, 12 + this.drawX + 4, this.drawY - 4);
				this.screenGraphics.drawLine(this.drawX + 4, this.drawY - 3, 12 + this.drawX + 4, this.drawY - 3);
			}
			this.screenGraphics.setColor(255, 0, 0);
			// A zero maximum skips the red line so the division cannot fail.
			if (this.barMax != 0) {
				// Red width scales to 12 px. For example, health 30 of 60 gives 30*12/60 = 6 px.
				this.screenGraphics.drawLine(this.drawX + 4, this.drawY - 4, sprite.health * 12 / this.barMax + this.drawX + 4, 
					this.drawY - 4);
				this.screenGraphics.drawLine(this.drawX + 4, this.drawY - 3, sprite.health * 12 / this.barMax + this.drawX + 4, 
					this.drawY - 3);
			}
		}
	}

	public void keyPressed(int key) {
		CalraRel.globalKeyPressed(this, key);
	}
	
	private void requestDialogue(int npcId, int option) {
		this.leftCommandVisible = false;
		setRightSoftKey("Cancel");
		GraphicsUtil.setText(this.dialogueText, "... Please wait ...");
		for(int i = 0; i < 3; i++) {
			GraphicsUtil.clearText(this.optionButtons[i]);
			GraphicsUtil.setSelectedIndex(this.dialoguePanel, -1);
			this.optionButtons[i].enabled = false;
			this.optionButtons[i].selection = -1;
			this.optionCodes[i] = 0;
		}
		this.optionCount = -1;
		this.optionIndex = -1;
		this.screenState = 20;
		this.sendDialogueRequest(npcId, option);
	}
	
	/**
	 * Turns an int into its decimal digits with a leading '-' when negative, e.g. -305 gives
	 * "-305" and 0 gives "0".
	 */
	private char[] intToChars(int value) {
		char[] chars = null;
		int remainder = value;
		int length = 1;
		while ((remainder /= 10) != 0)
			length++;
		int offset = 0;
		if (value < 0) {
			chars = new char[length+1];
			chars[0] = '-';
			offset = 1;
		} else
			chars = new char[length];
		for(int i = length; i > 0; i--) {
			// Math.abs of each remainder avoids negating the whole value, so Integer.MIN_VALUE
			// also converts.
			chars[i-1+offset] = (char)(Math.abs(value%10)+'0');
			value /= 10;
		}
		return chars;
	}
	
	/**
	 * Takes an optional leading sign. Any non-digit, including a lone sign, makes the result 0.
	 * Values past the int range wrap without notice.
	 */
	private int parseInt(char[] value) {
		int returnValue = 0;
		if (value != null && value.length > 0) {
			int currentIndex = value[0] != '-' && value[0] != '+' ? 0 : 1;
			while(currentIndex < value.length) {
				if (value[currentIndex] < '0' || value[currentIndex] > '9')
					return 0;
				returnValue = returnValue * 10 + (value[currentIndex] - '0') % 10;
				currentIndex++;
			}
			if (value[0] == '-')
				returnValue *= -1;
		}
		return returnValue;
	}
	
	private void handleCommand(int index) {
		switch(index) {
			case -1: { return; }
			case 0: {
				setLeftSoftKey("Sel. Target");
				setRightSoftKey("Back");
				if (this.collectNearbyCharacters(true, 0, true) == 0)
					this.showError("No one in range.", this.gameState, 0);
				else
					this.screenState = 29;
				// The action time is updated even when no one is in range.
				this.lastActionTime = this.lastUpdateTime;
				break;
			}
			case 1: {
				setLeftSoftKey("Select");
				setRightSoftKey("Close");
				this.screenState = 10;
				this.resetIdle();
				this.detailItem = null;
				this.buildItemMenu(0);
				break;
			}
			// Stat point allocation
			case 2: {
				if (this.player != null) {
					if (this.player.attributePoints > 0)
						setLeftSoftKey("Add Point");
					else
						this.leftCommandVisible = false;
					setRightSoftKey("Back");
					this.refreshStatText();
					this.screenState = 77;
				} else
					return;
				break;
			}
			case 3: {
				GraphicsUtil.setSelectedIndex(this.talkMenu, 0);
				GraphicsUtil.centerIn(this.talkMenu, 0, 0, screenWidth, canvasHeight);
				this.screenState = 15;
				// When talkFromMenu is set, the soft-key labels are left as they were.
				if (!this.talkFromMenu) {
					setLeftSoftKey("Select");
					setRightSoftKey("Back");
				} else
					return;
				break;
			}
			case 4: {
				if (this.collectNearbyCharacters(true, 0, true) == 0) {
					this.showError("No one in range.", this.gameState, 0);
					return;
				}
				this.screenState = 80;
				break;
			}
			case 5: {
				if (this.questList.entries.size() > 0) {
					this.setQuestBookMode(false, true);
					break;
				} else {
					this.showNotice("There are currently\nno active quests.");
					return;
				}
			}
			default: { return; }
		}
	}
	
	private void openSelectedMessage() {
		if (this.listBox.entries.size() > 0) {
			int index = GraphicsUtil.getListIndex(this.listBox);
			this.currentCharId = this.senderIds[index];
			// characterTable is keyed by the decimal string of a character id.
			this.selectedCharacter = (Coin)this.characterTable.get(new StringBuffer().append("").append(
				this.currentCharId).toString());
			if (this.selectedCharacter != null)
				this.currentCharName = this.selectedCharacter.name.toCharArray();
			else
				this.currentCharName = null;
			// selectedCharacter is used only to read the name here and is cleared right away.
			this.selectedCharacter = null;
			// Entries of type 1 open chat input (state 13), prefilled with the selected entry's
			// text.
			if (GraphicsUtil.getEntryIcon(this.listBox, index) == 1) {
				this.chatField.height = chatHeight;
				this.screenState = 13;
				GraphicsUtil.setChars(this.chatHistory, (char[])GraphicsUtil.getSelectedItem(this.listBox));
				setLeftSoftKey("Send");
				setRightSoftKey("Back");
			}
			GraphicsUtil.markEntryRead(this.listBox, index);
		} else if (this.screenState == 33) {
			this.screenState = 32;
			setLeftSoftKey("Options");
			setRightSoftKey("Close");
		}
	}
	
	private void selectCharacter() {
		if (this.listBox.entries.size() > 0 && GraphicsUtil.getSelectedItem(this.listBox) != null) {
			this.gameState = 10;
			this.showMessage("Selecting character..");
			this.leftCommandVisible = false;
			this.player = (Coin)GraphicsUtil.getSelectedItem(this.listBox);
			this.lastDir = 2;
			this.player.direction = 2;
			// These stat copies are what drawHealthBar uses as the player's maxima.
			this.totalMaxHealth = this.player.maxHealth;
			this.totalMaxMana = this.player.maxMana;
			this.totalAttack = this.player.attack;
			this.totalDefense = this.player.defense;
			this.totalSkill = this.player.skill;
			this.totalMagic = this.player.magic;
			this.totalDamage = this.player.damage;
			this.totalHealthRegen = this.player.healthRegen;
			this.totalManaRegen = this.player.manaRegen;
			listingCharacters = false;
			this.newCharacterClass = this.player.spriteId;
			this.characterId = this.player.id;
			this.sendCharacterChoice(this.characterId);
		} else {
			this.showError("No character selected", 11, 0);
			if (this.screenState == 70)
				setLeftSoftKey("Options");
		}
	}
	
	private boolean handleDirectionKey(int key) {
		// While cooldown is above zero every key counts as handled, and direction keys are
		// ignored.
		if (this.cooldown <= 0) {
			switch(key) {
				case UP: {
					// movePending is raised only when the direction changes. Directions are 0 up, 1
					// right, 2 down, 3 left.
					if (this.lastDir != 0)
						this.movePending = true;
					this.lastDir = 0;
					this.keyHeld = true;
					break;
				}
				case LEFT: {
					if (this.lastDir != 3)
						this.movePending = true;
					this.lastDir = 3;
					this.keyHeld = true;
					break;
				}
				case RIGHT: {
					if (this.lastDir != 1)
						this.movePending = true;
					this.lastDir = 1;
					this.keyHeld = true;
					break;
				}
				case DOWN: {
					if (this.lastDir != 2)
						this.movePending = true;
					this.lastDir = 2;
					this.keyHeld = true;
					break;
				}
				default: { return false; }
			}
		}
		return true;
	}
	
	/**
	 * Range is measured between sprite centres (size*5/2 px from the corner). The radius is
	 * weapon.range, or 45 px when weapon is null, and neither centre may be in a safe zone.
	 */
	private boolean isTargetInRange(Dialog actor, Enemy weapon) {
		boolean inRange = true;
		int cx1 = this.player.posX+(this.player.size*5)/2;
		int cy1 = this.player.posY+(this.player.size*5)/2;
		int cx2 = actor.posX+(actor.size*5)/2;
		int cy2 = actor.posY+(actor.size*5)/2;
		int dx = cx1-cx2;
		int dy = cy1-cy2;
		if (weapon != null)
			inRange = actor != null && ((dx*dx)+(dy*dy) <= weapon.range*weapon.range) && !this.isSafeZone(cx2, cy2) && !this.isSafeZone(cx1, cy1);
		else
			inRange = actor != null && ((dx*dx)+(dy*dy) <= 45*45) && !this.isSafeZone(cx2, cy2) && !this.isSafeZone(cx1, cy1);
		// The line of sight is walked unless both centres are the same.
		if (dx != 0 || dy != 0) { 
			// Walk the line of sight in 24-pixel tile steps; a tile with bit 0x20 set blocks it
			int xc = 0;
			int yc = 0;
			int sx = 0;
			int sy = 0;
			int ix = 24;
			int iy = 24;
			int cy = 0;
			int cx = 0;
			if (dx > 0)
				ix = -24;
			if (dy > 0)
				iy = -24;
			// Fixed point in hundredths. The major axis steps 24 px, and the minor axis steps
			// slope/100 with the remainder collected in sx/sy. For example, dx=-96 and dy=-48
			// gives x +24 and y +12 per step.
			if (dx*dx > dy*dy) {
				int slope = dy*100/dx*ix;
				cy = slope%100;
				iy = slope/100;
			} else if (dy*dy > dx*dx) {
				int slope = dx*100/dy*iy;
				cx = slope%100;
				ix = slope/100;
			}
			while((xc*xc < dx*dx || dx == 0) && (yc*yc < dy*dy || dy == 0)) {
				sx += cx;
				sy += cy;
				if (sx*sx >= 10000) {
					xc += sx/100;
					sx %= 100;
				}
				if (sy*sy >= 10000) {
					yc += sy/100;
					sy %= 100;
				}
				xc += ix;
				yc += iy;
				// An overshoot is clamped to the target centre, so the last test lands on the
				// target's tile.
				if (xc*xc > dx*dx)
					xc = -dx;
				if (yc*yc > dy*dy)
					yc = -dy;
				int x = (cx1+xc)/24;
				int y = (cy1+yc)/24;
				// Tiles outside the map never block. collisionMap is indexed [x][y].
				if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight && 
					(this.collisionMap[x][y]&0x20) == 32)
					return false; 
			}
		}
		return inRange;
	}
	
	private void moveSelection(int action, int keyCode, int listState, int confirmState) {
		int selectedIndex = this.selectedIndex;
		// FIRE or cancel key -6 confirms the current slot. UP/RIGHT move to the next slot and
		// LEFT/DOWN to the previous one.
		if (action != FIRE && keyCode != -6) {
			switch(action) {
				case UP: {
					this.selectedIndex++;
					break;
				}
				case LEFT: {
					this.selectedIndex--;
					break;
				}
				case RIGHT: {
					this.selectedIndex++;
					break;
				}
				case DOWN: {
					this.selectedIndex--;
					break;
				}
				default: {
					if (keyCode == -7) {
						this.resetToAction();
						this.selectedIndex = 0;
					}
					break;
				}
			}
		} else {
			this.screenState = confirmState;
			if (this.selectedIndex >= 0 && this.selectedIndex < this.actorSlots.length) {
				this.selectedCharacter = this.actorSlots[this.selectedIndex];
				if (this.selectedCharacter != null) {
					this.currentCharId = this.selectedCharacter.id;
					this.currentCharName = this.selectedCharacter.name.toCharArray();
				}
				this.selectedCharacter = null;
			}
		}
		// Moving below 0 wraps to the last filled slot. Moving past the end, or onto an empty
		// slot, wraps to the first filled one.
		if (this.selectedIndex < 0) {
			this.selectedIndex = this.actorSlots.length-1;
			while(this.selectedIndex > 0 && this.actorSlots[this.selectedIndex] == null)
				this.selectedIndex -= 1;
		} else if (this.selectedIndex >= this.actorSlots.length || this.actorSlots[this.selectedIndex] == null) {
			this.selectedIndex = 0;
			while(this.selectedIndex < this.actorSlots.length-1 && this.actorSlots[this.selectedIndex] == null)
				this.selectedIndex += 1;
		}
		// The status text changes only when the index moved and the screen is in the state passed
		// as listState.
		if (selectedIndex != this.selectedIndex && this.actorSlots[this.selectedIndex] != null && this.screenState == listState) {
			GraphicsUtil.setText(this.statusLabel, new StringBuffer().append(this.actorSlots[this.selectedIndex].name).
				append(" (L.").append(this.actorSlots[this.selectedIndex].level).append(")").toString());
		}
	}
	
	private boolean isOnScreen(Dialog actor, int sides) {
		// sides widens the viewport on every edge. An actor spans size*5 px.
		return actor != null && actor.posX+actor.size*5 > this.viewX-sides && actor.posX < this.viewX+screenWidth+sides &&
			actor.posY+actor.size*5 > this.viewY-sides && actor.posY < this.viewY+screenHeight+sides;
	}
	
	/**
	 * The cursor is a grid of 2 rows of 11 cells (0..21). UP/DOWN jump by 11, e.g. 12 goes up to
	 * 1. LEFT/RIGHT run on across the row break.
	 */
	private boolean moveMenuCursor(int key, boolean inInventory) {
		int index = inInventory ? this.inventorySelection : this.buySelection;
		boolean handled = true;
		switch(key) {
			case UP: { if (index > 10) index -= 11; break; }
			case LEFT: { if (index > 0) index--; break; }
			case RIGHT: { if (index < 21) index++; break; }
			case DOWN: { if (index < 11) index += 11; break; }
			default: { handled = false; break; }
		}
		if (inInventory)
			this.inventorySelection = index;
		else
			this.buySelection = index;
		this.resetIdle();
		return handled;
	}
	
	private void closeChat() {
		GraphicsUtil.clearText(this.chatHistory);
		GraphicsUtil.refresh(this.chatField);
		GraphicsUtil.setSelectedIndex(this.chatPanel, 1);
		this.currentCharName = null;
		this.currentCharId = -1;
	}
	
	/**
	 * Must alternate with hideChatHistory. Each grows or shrinks chatPanel upward by
	 * chatHistory.height+1, so two calls in a row would shift it twice.
	 */
	private void showChatHistory() {
		this.chatPanel.height += this.chatHistory.height+1;
		this.chatPanel.y -= this.chatHistory.height+1;
		this.chatField.height = chatHeight;
		GraphicsUtil.refresh(this.chatField);
		GraphicsUtil.addChild(this.chatPanel, this.chatHistory, 0);
		this.closeChat();
	}
	
	private void hideChatHistory() {
		this.chatPanel.height -= this.chatHistory.height+1;
		this.chatPanel.y += this.chatHistory.height+1;
		this.chatField.height = buttonHeight;
		GraphicsUtil.addChild(this.chatPanel, null, 0);
	}
	
	private void setQuestBookMode(boolean showDetail, boolean setState) {
		if (setState) {
			if (showDetail) {
				this.screenState = 26;
				this.leftCommandVisible = false;
				setRightSoftKey("Back");
			} else {
				this.screenState = 23;
				GraphicsUtil.setListIndex(this.questList, 0);
				setLeftSoftKey("Options");
				setRightSoftKey("Close");
			}
		}
		// Child 0 gets a border when showDetail is false, and every other child gets the opposite.
		boolean border = !showDetail;
		for(int i = 0; i < this.questBookPanel.children.length; i++) {
			this.questBookPanel.children[i].drawBorder = border;
			if (i == 0)
				border = !border;
		}
	}
	
	private void showTop5Screen() {
		GraphicsUtil.clearText(this.topListLabel);
		GraphicsUtil.setText(this.passwordLabel, "Top 5 characters:", false);
		this.passwordLabel.y = this.mapProgressBar.y + this.mapProgressBar.height + 42;
		GraphicsUtil.centerHorizontally(this.passwordLabel, 0, screenWidth);
		// The header is placed below passwordLabel, so the border's y must be set first.
		this.topListLabel.y = this.passwordLabel.y + this.passwordLabel.height + 10;
		if (this.loadingName != null && this.loadingName.length() > 0)
			GraphicsUtil.setText(this.usernameLabel, new StringBuffer().append("Loading ").append(this.loadingName).toString(), 
				false);
		else
			GraphicsUtil.setText(this.usernameLabel, "Entering world..", false);
		this.usernameLabel.y = this.mapProgressBar.y-this.font.charHeight-2;
		GraphicsUtil.centerHorizontally(this.usernameLabel, 0, screenWidth);
		this.sendTopListRequest(0, 5);
	}
	
	private synchronized int collectNearbyCharacters(boolean showStatus, int sides, boolean selectNearest) {
		if (this.player == null)
			return 0;
		int j = 0;
		int x1 = this.viewX-sides;
		int y1 = this.viewY-sides;
		int x2 = this.viewX+screenWidth+sides;
		int y2 = this.viewY+screenHeight+sides;
		// The old selection is kept so it can be found again after the rebuild.
		Coin selectedCharacter = this.actorSlots[this.selectedIndex];
		this.selectedIndex = 0;
		Enumeration enumeration = this.characterTable.elements();
		while(enumeration.hasMoreElements() && j < this.actorSlots.length) {
			Coin character = null;
			if ((character = (Coin)enumeration.nextElement()) != null && character.id != this.characterId) {
				int right = character.posX+character.size*5;
				int bottom = character.posY+character.size*5;
				// A character must overlap the widened view by more than 3 px on each axis. The
				// own character is left out, and at most 16 are collected.
				if (right >= x1+3 && character.posX <= x2-3 && bottom >= y1+3 && character.posY <= y2-3) {
					this.actorSlots[j] = character;
					if (!selectNearest && this.actorSlots[j] != null && this.actorSlots[j] == selectedCharacter)
						this.selectedIndex = j;
					int dx = this.player.posX+(this.player.size*5)/2-(character.posX+(character.size*5)/2);
					int dy = this.player.posY+(this.player.size*5)/2-(character.posY+(character.size*5)/2);
					// Squared distance is enough for ordering, so no square root is taken.
					this.distances[j] = dx*dx+dy*dy;
					j++;
				}
			}
		}
		this.sortByDistance(j);
		if (selectNearest)
			this.selectedIndex = 0;
		int count = j;
		// Slots past the count are cleared so stale sprites from an earlier scan are not kept.
		for(; j < this.actorSlots.length; j++) {
			this.actorSlots[j] = null;
		}
		if (this.actorSlots[this.selectedIndex] == null)
			GraphicsUtil.clearText(this.statusLabel);
		else if (showStatus || this.actorSlots[this.selectedIndex] != selectedCharacter) {
			GraphicsUtil.setText(this.statusLabel, new StringBuffer().append(this.actorSlots[this.selectedIndex].name).
			append(" (L.").append(this.actorSlots[this.selectedIndex].level).append(")").toString());
		}
		return count;
	}
	
	/**
	 * Stable bubble sort by ascending distance. Slots are swapped together with distances, and
	 * selectedIndex follows the same sprite.
	 */
	private void sortByDistance(int count) {
		int i = count;
		while(--i >= 0) {
			for (int j = 0; j < i; j++) {
				if (this.distances[j] > this.distances[j+1]) {
					int temp = this.distances[j];
					this.distances[j] = this.distances[j+1];
					this.distances[j+1] = temp;
					Coin temp2 = this.actorSlots[j];
					this.actorSlots[j] = this.actorSlots[j+1];
					this.actorSlots[j+1] = temp2;
					if (this.selectedIndex == j)
						this.selectedIndex = j+1;
					else if (this.selectedIndex == j+1)
						this.selectedIndex = j;
				}
			}
		}
	}
	
	private void resetToAction() {
		this.keyHeld = false;
		this.movePending = false;
		this.screenState = 0;
		this.overlayState = 0;
		setLeftSoftKey("Action");
		setRightSoftKey("Game");
	}
	
	private void showMessage(String text) {
		GraphicsUtil.setText(this.messageLabel, text, true);
		GraphicsUtil.centerIn(this.messageLabel, 0, 0, screenWidth, canvasHeight);
	}
	
	public void keyReleased(int key) {
		CalraRel.globalKeyReleased(this, key);
	}
	
	public void keyRepeated(int key) {
		CalraRel.globalKeyRepeated(this, key);
	}
	
	private void expectReply(char char0, char char1, char char2, char char3, int seconds, int state, int subState, 
			String message, String leftCommand, String rightCommand) {
		// awaitedReply is static and shared, and must hold at least 4 chars.
		GameScreen.awaitedReply[0] = char0;
		GameScreen.awaitedReply[1] = char1;
		GameScreen.awaitedReply[2] = char2;
		GameScreen.awaitedReply[3] = char3;
		if (message == null)
			this.timeoutMessage = "Network timeout!";
		else
			this.timeoutMessage = message;
		this.timeoutSubState = subState;
		this.timeoutState = state;
		this.timeoutLeftCommand = leftCommand;
		this.timeoutRightCommand = rightCommand;
		// The delay is stored in milliseconds, e.g. 3 seconds gives 3000.
		this.replyTimer = seconds*1000;
	}

/*
 * Game screen canvas. This section handles incoming server packets, which
 * update the player, inventory, quests, chat and login state.
 */
    private static int fieldLength(byte[] packet, int lengthIndex, int offset) {
        if (lengthIndex < 0 || lengthIndex >= packet.length || packet[lengthIndex] < 0)
            return 0;
        return Math.min(packet[lengthIndex], Math.max(0, packet.length - offset));
    }

    private static String readString(byte[] packet, int offset, int length) {
        if (offset < 0 || offset > packet.length)
            offset = packet.length;
        if (length < 0)
            length = 0;
        if (length > packet.length - offset)
            length = packet.length - offset;
        return new String(packet, offset, length);
    }

    private boolean handlePacket(byte[] packet) {
        if (packet == null)
            return false;
        bytesSentTotal += packet[0];
        if (trafficShown)
            updateBytesDisplay();

        // packet[1..3] hold the three-letter message code
        if (debugLevel >= 2)
            CalraRel.out.println("Message " + (char) packet[1] + (char) packet[2]
                    + (char) packet[3]);
        if (replyTimer > 0) {
            matched = true;
            tmpIndex = 0;
            while (tmpIndex < 4) {
                if (awaitedReply[tmpIndex] != 0 && awaitedReply[tmpIndex] != (char) packet[tmpIndex + 1]) {
                    matched = false;
                    break;
                }
                tmpIndex++;
            }
            if (matched) {
                replyTimer = -1;
            }
        }

        if (packet[1] == 's') {
            if (packet[2] == 'g' && packet[3] == 's') {
                if (gameState == 6) {
                    tmpIndex = packet[4];
                    tmpValue = packet[5];
                    tmpCount = packet[6];
                    tmpByte = packet[7];
                    if (tmpIndex < 0)
                        tmpIndex += 256;
                    if (tmpValue < 0)
                        tmpValue += 256;
                    if (tmpCount < 0)
                        tmpCount += 256;
                    if (tmpByte < 0)
                        tmpByte += 256;
                    tempText = tmpIndex + "." + tmpValue + "." + tmpCount + "."
                            + tmpByte;
                    graphics.GraphicsUtil.addEntry(listBox, readString(packet, 9, packet[8]),
                            tempText);
                    tempText = null;

                }
            } else if (packet[2] == 'g' && packet[3] == 'i') {
                int units = 0;
                byte major = packet[8];
                int minor = packet[9] / 10;
                if (minor == 0) {
                    minor = packet[9] % 10;
                } else {
                    units = packet[9] % 10;
                }
                if (1 >= major && 2 >= minor && 0 >= units) {
                    if (debugLevel > 0)
                        CalraRel.out.println("Using version: " + packet[8] + "." + packet[9] + " OK.");
                    gameState = 1;
                    drawLoginMenu();
                    setLeftSoftKey("Select");
                } else {
                    if (debugLevel > 0)
                        CalraRel.out.println("Error: Server requires client version: " + packet[8]
                                + "." + packet[9]);
                    logout();
                    disconnect();
                    showError("Server requires version:\n" + "1.2.0" + "\n\n" + "Get new version at:\n"
                            + "www.gamestudio.example", 0, 1);
                    connecting = false;
                    loginRetries = 0;
                }
            } else if (packet[2] == 'l' && packet[3] == 'g') {
                sendGameJoin("FantasyWorlds");
                return true;
            } else if (packet[2] == 'l' && packet[3] == 'f') {
                gameState = 9;
                leftCommandVisible = true;
                return true;
            } else if (packet[2] == 'l' && packet[3] == 'o') {
                characterId = 0;
                playerDbId = 0;
                if (gameState == 12 || gameState == 9 || gameState == 1) {
                } else {
                    connected = false;
                    connectedFlag = false;
                    gameState = 24;
                    showError("Server disconnected.\nLogin again.\nExit.", 20, 0);
                }
                return true;
            } else
                return false;

        } else if (packet[1] == 'g') {
            if (packet[2] == 'j' && packet[3] == 'o') {
                if (loggedInWorld == null) {
                    loggedInWorld = "FantasyWorlds";
                    if (gameState == 13) {
                        sendRegisterPair(userName, password);
                    } else {
                        requestLogin(userName, password);
                    }
                } else {
                    if (pendingTravel) {
                        if (debugLevel >= 2)
                            CalraRel.out.println("requesting: " + worldId);
                        sendMapRequest(worldId);
                        areaChanged = true;
                        gameState = 16;
                        screenState = 0;
                        loggedInWorld = loadingName;
                        pendingTravel = false;
                    }
                }
                return true;
            } else if (packet[2] == 'l' && packet[3] == 'g') {
                if (loggedInWorld == null)
                    return false;
                showTop5Screen();
                gameState = 15;
                return false;
            } else
                return false;
        } else if (packet[1] == 'a') {
            if (packet[2] == 'p' && packet[3] == 'd') {
                mapRowsLoaded++;
                if (packet[4] < 0 || packet.length < 5 + mapWidth)
                    return true;
                int offset = packet[4] * mapWidth;
                for (int step = 0; step < mapWidth; step++) {
                    int col = (step + offset) % mapWidth;
                    int row = (step + offset) / mapWidth;
                    if (col < collisionMap.length && row < collisionMap[col].length)
                        collisionMap[col][row] = packet[5 + step];
                }
                return true;
            }

            if (packet[2] == 'p' && packet[3] == 'c' && packet[4] == 'i'
                    && (screenState == 55 || gameState == 10 || changingServer)) {

                characterTable.clear();
                itemTable.clear();
                characterTable.put("" + characterId, player);
                int newWorldId;
                if ((newWorldId = readShort(packet[5], packet[6])) == worldId
                        && !changingServer) {
                    centerViewport(readShort(packet[11], packet[12]),
                            readShort(packet[13], packet[14]));
                    keyHeld = false;
                    movePending = false;
                    sendAreaRequest();
                    return true;
                }
                changingServer = false;
                worldId = newWorldId;
                if (packet[0] > 15) {
                    loadingName = readString(packet, 16, packet[15]);
                    worldAddress = readString(packet, 17 + loadingName.length(),
                            fieldLength(packet, 16 + loadingName.length(), 17 + loadingName.length()));
                }

                if (!serverHost.equals(worldAddress)) {
                    changingServer = true;
                    logout();
                    disconnect();
                    serverHost = worldAddress;
                    connect();
                    gameState = 4;
                    return true;
                }

                keyHeld = false;
                movePending = false;
                if (loadingName == null || loadingName.equals("")) {
                    showError("Cannot load playfield.", 20, 0);
                } else {
                    pendingTravel = true;
                    showMessage("Travelling to\nworld..");
                    gameState = 10;
                    screenState = 0;
                    if (player != null && characterTable != null) {
                        characterTable.clear();
                        characterTable.put("" + characterId, player);
                        if (itemTable != null) {
                            itemTable.clear();
                        }
                    }
                    if (loggedInWorld != null
                            && !loggedInWorld.equals("FantasyWorlds")) {
                        sendGameLeave();
                    } else {
                        showTop5Screen();
                        gameState = 15;
                    }
                    nameLength = loadingName.length() + worldAddress.length();
                    tmpIndex = 18 + nameLength;
                    tmpValue = tmpIndex + fieldLength(packet, 17 + nameLength, tmpIndex) - 1;
                    enemyImageCount = 0;
                    enemyImageIndex = 0;
                    if (tmpValue >= tmpIndex) {
                        enemyImageCount = tmpValue - tmpIndex + 1;
                        enemyImageIds = new byte[enemyImageCount];
                        System.arraycopy(packet, tmpIndex, enemyImageIds, 0,
                                enemyImageCount);
                        enemyImageIndex = 0;
                        matched = false;
                        tmpIndex = 0;
                        while (tmpIndex < enemyImages.length) {
                            matched = false;
                            tmpValue = 0;
                            while (tmpValue < enemyImageIds.length && !matched) {
                                if (tmpIndex == enemyImageIds[tmpValue])
                                    matched = true;
                                tmpValue++;
                            }
                            if (!matched)
                                enemyImages[tmpIndex] = null;
                            tmpIndex++;
                        }
                        System.gc();
                    }
                }
                prepareArea(packet[7], packet[8], packet[9], packet[10]);
                graphics.GraphicsUtil.setText(loadingBanner, "Loading background gfx 0", false);
                graphics.GraphicsUtil.centerHorizontally(loadingBanner, 0, screenWidth);
                loadingBanner.y = gfxProgressBar.y - 8;
                centerViewport(readShort(packet[11], packet[12]),
                        readShort(packet[13], packet[14]));
                return true;
            }
            return false;

        } else if (packet[1] == 'f') {
            if (packet[2] == 'l' && packet[3] == 'g') {
                if (userName != null && password != null) {
                    settings.putValue("clientname", userName.trim());
                    settings.putValue("clientpass", password
                            .trim());
                }

                playerDbId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                if (debugLevel >= 2) {
                    CalraRel.out.println("FW login granted, user DB_ID: "
                            + playerDbId);
                }
                if (!changingServer) {
                    gameState = 11;
                    loginRetries = 0;
                    screenState = 0;
                    setLeftSoftKey("Options");
                    buildMenu(0);

                    listingCharacters = true;
                    loadScreenImages();
                    layoutScreen();
                    sendCharacterListRequest(playerDbId);
                } else {
                    gameState = 10;
                    sendCharacterChoice(characterId);
                }
                return true;
            }

            if (packet[2] == 'l' && packet[3] == 'd') {
                gameState = 1;
                setLeftSoftKey("Select");
                characterId = 0;
                loggedInWorld = null;
                sendGameLeave();
                if (packet[4] >= -1) {
                    showError("Login failed.",
                            1,
                            0);
                    leftCommandVisible = true;
                }
                else if (packet[4] == -2) {
                    showError(
                            "Your account has expired!\n" +
                                    "See www.gamestudio.example\n" +
                                    "For information on\n" +
                                    "how to reactivate\n" +
                                    "your account.",
                            1,
                            0);
                    leftCommandVisible = true;
                }
                return true;
            }

            if (packet[2] == 'l' && packet[3] == 'l') {
                characterId = 0;
                playerDbId = 0;
                gameState = 24;
                showError("Someone else has logged in with your username.\nExit.",
                        20,
                        0);
                keepConnection = false;
                return true;
            } else if (packet[2] == 'r' && packet[3] == 's') {
                requestLogin(userName, password);
                showMessage("User registered.\nLogging in..");
                gameState = 10;
                leftCommandVisible = false;
                return true;
            } else if (packet[2] == 'r' && packet[3] == 'f') {
                gameState = 1;
                setLeftSoftKey("Select");
                characterId = 0;
                loggedInWorld = null;
                sendGameLeave();
                showError("User name already taken.",
                        1,
                        0);
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'f') {
                if (gameState == 10) {
                    tmpIndex = packet[4];
                    showError("Action failed.\nMax. characters: "
                            + tmpIndex, 11, 0);

                    setLeftSoftKey("Options");
                    setRightSoftKey("Game");
                }
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'o') {
                listBox.selectionColor = 0x990000;
                gameState = 11;
                screenState = 71;
                setLeftSoftKey("Select");
                setRightSoftKey("Cancel");
                listingCharacters = false;

                layoutScreen();
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'a') {
                if (!listingCharacters)
                    return true;
                pendingPlayer = new Coin();
                pendingPlayer.id = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                pendingPlayer.spriteId = packet[8];
                pendingPlayer.posX = readShort(packet[11], packet[12]);
                pendingPlayer.posY = readShort(packet[13], packet[14]);
                pendingPlayer.iconColumn = packet[15];
                pendingPlayer.iconRow = packet[16];
                pendingPlayer.health = readShort(packet[17], packet[18]);
                pendingPlayer.maxHealth = readShort(packet[19], packet[20]);
                pendingPlayer.healthRegen = packet[21];
                pendingPlayer.currentMana = readShort(packet[22], packet[23]);
                pendingPlayer.maxMana = readShort(packet[24], packet[25]);
                pendingPlayer.manaRegen = packet[26];
                pendingPlayer.attack = readShort(packet[27], packet[28]);
                pendingPlayer.defense = readShort(packet[29], packet[30]);
                pendingPlayer.skill = readShort(packet[31], packet[32]);
                pendingPlayer.magic = readShort(packet[33], packet[34]);
                pendingPlayer.damage = readShort(packet[35], packet[36]);
                pendingPlayer.gold = readInt(packet[37], packet[38],
                        packet[39], packet[40]);
                pendingPlayer.level = packet[41];
                pendingPlayer.attributePoints = readShort(packet[42], packet[43]);
                pendingPlayer.experience = readInt(packet[44], packet[45],
                        packet[46], packet[47]);
                pendingPlayer.name = readString(packet, 50, packet[48]);
                pendingPlayer.description = readString(packet, 50 + packet[48],
                        packet[49]);
                pendingPlayer.objectType = 0;
                pendingPlayer.animState = 0;
                pendingPlayer.size = 4;
                if (listBox.entries.size() == 0) {
                    graphics.GraphicsUtil.addMenuItem(optionsMenu, "Rename", 2, false, true);
                    graphics.GraphicsUtil.addMenuItem(optionsMenu, "Delete", 3, false, true);
                }
                graphics.GraphicsUtil.addEntry(listBox, pendingPlayer.name,
                        pendingPlayer);
                graphics.GraphicsUtil.setEntryIcon(listBox, listBox.entries.size() - 1,
                        pendingPlayer.spriteId);
                pendingPlayer = null;
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'd') {
                if (screenState == 74) {
                    screenState = 0;
                    leftCommandVisible = true;
                    layoutScreen();
                    listingCharacters = true;

                    sendCharacterListRequest(playerDbId);
                    return true;
                }
            } else if (packet[2] == 'm' && packet[3] == 'a') {
                attributeSteps[0] = packet[4];
                attributeSteps[1] = packet[5];
                attributeSteps[2] = packet[10];
                attributeSteps[3] = packet[6];
                attributeSteps[4] = packet[7];
                attributeSteps[5] = packet[8];
                attributeSteps[6] = packet[9];

            } else if (packet[2] == 'u' && packet[3] == 'o') {
                return true;
            } else if (packet[2] == 'h' && packet[3] == 'l') {
                int entryLength = fieldLength(packet, 11, 12);
                for (int index = 0; index < 10; index++) {
                    if (index < entryLength) {
                        topListLine[3 + index] = (char) packet[12 + index];
                    } else
                        topListLine[3 + index] = ' ';
                }
                writeDigits(
                        topListLine,
                        packet[6], 0, 0);

                int value = readInt(packet[7], packet[8], packet[9],
                        packet[10]);
                writeDecimal(topListLine, value, 15, 20, false);
                graphics.GraphicsUtil.appendText(topListLabel, topListLine);
                return true;
            } else if ((packet[2] == 'a' && packet[3] == 'o')) {
                byte kind = packet[8];
                int charId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                if (kind < 2) {
                    if (charId == characterId) {
                        moveStep = 3;
                        player.posX = readShort(packet[18], packet[19]);
                        player.posY = readShort(packet[20], packet[21]);
                        centerViewport(player.posX, player.posY);
                        lastDir = player.direction;
                        player.name.toLowerCase().toCharArray();
                        active = true;
                        characterTable
                                .put("" + player.id, player);
                        if (firstEnter) {
                            sendInventoryRequest(characterId);
                            sendQuestListRequest();
                            firstEnter = false;
                        }

                        resetToAction();
                        writeDigits(levelLabel.text, player.level, 0, 1);
                        writeDigits(experienceLabel.text, player.experience, 2, 7);
                        writeDigits(goldLabel.text, player.gold, 2, 7);
                        levelExperience = ((player.level + 1) * (player.level + 2)) * 100 / 2
                                - (player.level * (player.level + 1)) * 100 / 2;
                        levelProgress = player.experience - (player.level * (player.level + 1)) * 100 / 2;
                    } else if (screenState != 55) {
                        pendingPlayer = new Coin();
                        pendingPlayer.id = readInt(packet[4], packet[5],
                                packet[6], packet[7]);
                        pendingPlayer.objectType = packet[8];
                        pendingPlayer.spriteId = packet[9];
                        pendingPlayer.param = readInt(packet[10], packet[11],
                                packet[12], packet[13]);
                        pendingPlayer.animState = packet[14];
                        pendingPlayer.iconColumn = packet[15];
                        pendingPlayer.iconRow = packet[16];
                        pendingPlayer.size = packet[17];
                        pendingPlayer.posX = readShort(packet[18], packet[19]);
                        pendingPlayer.posY = readShort(packet[20], packet[21]);
                        pendingPlayer.level = packet[22];
                        pendingPlayer.name = readString(packet, 25, packet[23]);
                        pendingPlayer.description = readString(packet, 25 + packet[23],
                                packet[24]);
                        pendingPlayer.direction = 2;
                        if (characterTable.containsKey("" + pendingPlayer.id)) {
                            characterTable.remove(""
                                    + pendingPlayer.id);
                        }

                        characterTable.put(""
                                + pendingPlayer.id, pendingPlayer);

                    }
                    pendingPlayer = null;
                } else if (screenState != 55) {
                    pendingItem = new Enemy();
                    pendingItem.id = readInt(packet[4], packet[5], packet[6],
                            packet[7]);
                    pendingItem.objectType = packet[8];
                    pendingItem.spriteId = packet[9];
                    pendingItem.param = readInt(packet[10], packet[11],
                            packet[12], packet[13]);
                    pendingItem.animState = packet[14];
                    pendingItem.iconColumn = packet[15];
                    pendingItem.iconRow = packet[16];
                    pendingItem.size = packet[17];
                    pendingItem.posX = readShort(packet[18], packet[19]);
                    pendingItem.posY = readShort(packet[20], packet[21]);
                    pendingItem.name = readString(packet, 25, packet[23]);
                    pendingItem.description = readString(packet, 25 + packet[23],
                            packet[24]);
                    if (itemTable.containsKey("" + pendingItem.id)) {
                        itemTable.remove(""
                                + pendingItem.id);
                    }

                    itemTable.put("" + pendingItem.id,
                            pendingItem);
                    pendingItem = null;

                }
                return true;
            } else if (packet[2] == 'r' && packet[3] == 'o') {
                if (packet[8] < 2) {
                    removeCharacter(readInt(packet[4], packet[5], packet[6],
                            packet[7]));
                } else {
                    pendingItem = (Enemy) itemTable
                            .get(""
                                    + readInt(packet[4], packet[5], packet[6],
                                    packet[7]));

                    itemTable.remove(""
                            + readInt(packet[4], packet[5], packet[6],
                            packet[7]));
                }

                return true;
            } else if (packet[2] == 'm' && packet[3] == 'o') {
                int targetId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);

                pendingPlayer = (Coin) characterTable.get(""
                        + targetId);
                if (pendingPlayer != null) {
                    pendingPlayer.posX = readShort(packet[9], packet[10]);
                    pendingPlayer.posY = readShort(packet[11], packet[12]);
                    pendingPlayer.direction = packet[8];
                    pendingPlayer.frame = (byte) ((pendingPlayer.frame + 1) % 2);
                    if (pendingPlayer == player) {
                        centerViewport(player.posX, player.posY);
                        keyHeld = false;
                    }

                } else if (screenState != 55) {
                    sendObjectRequest(targetId);
                }

                pendingPlayer = null;
                return true;
            } else if (packet[2] == 'a' && packet[3] == 'i') {
                int itemId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                int slot = -1;
                tmpIndex = 0;
                while (tmpIndex < itemCount) {
                    if (inventory[tmpIndex] != null && inventory[tmpIndex].id == itemId) {
                        unequipItem(inventory[tmpIndex], false, false);
                        slot = tmpIndex;
                        break;
                    }
                    tmpIndex++;
                }
                if (itemCount < 22 || slot > -1) {
                    pendingItem = new Enemy();
                    parseItem(pendingItem, packet);
                    if (packet[50] > 0) {
                        equipItem(pendingItem, false, false);
                    }
                    pendingItem.equipped = packet[50];
                    if (slot > -1) {
                        detailItem = null;
                        inventory[slot] = pendingItem;
                    } else {
                        addItemToList(pendingItem, true);
                    }
                    if (gameState == 17 && slot == -1)
                        showStatus("Added item: " + pendingItem.name,
                                3000, packet[51]);
                    pendingItem = null;

                }
                return true;
            } else if (packet[2] == 'a' && packet[3] == 'f') {

                if ((packet[8] & 1) == 1) {
                    if (screenState == 0)
                        if ((packet[8] & 2) == 2) {
                            showNotice("Can't take quest item.");
                        } else {
                            showNotice("Inventory full!");
                        }
                }
                if (debugLevel >= 2)
                    CalraRel.out.println("add item failed.");
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'i') {
                int itemId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                int gold = readInt(packet[8], packet[9], packet[10],
                        packet[11]);
                int qty = readShort(packet[12], packet[13]);
                if (gold > 0) {
                    player.gold += gold;
                    if (player.gold > 999999) {
                        player.gold = 999999;
                    }
                    writeDigits(goldLabel.text, player.gold, 2, 7);

                }
                matched = false;

                int slot = 0;
                while (slot < itemCount) {
                    if (inventory[slot] == null || inventory[slot].id != itemId) {
                        slot++;
                        continue;
                    }
                    if (slot == inventorySelection
                            && (((screenState == 90 || screenState == 94) && qty == 0) || screenState == 11)) {
                        boolean wasItemMenu = screenState == 11;
                        screenState = 10;
                        clearScreen();
                        setLeftSoftKey("Select");
                        setRightSoftKey("Close");
                        if (!wasItemMenu)
                            showNotice("Item was removed!");
                    }

                    int stock;
                    if ((stock = inventory[slot].amount) < 0)
                        stock = 1;
                    int remaining;
                    if ((remaining = stock - qty) <= 0)
                        remaining = -1;
                    if (gold > 0) {
                        showStatus("Item was bought:\n" + inventory[slot].name + "("
                                + gold + " G)",
                                5000, (byte) 0);
                        if (qty > 0 ) {
                            inventory[slot].saleAmount = 0;
                            inventory[slot].onSale = 0;
                        }
                    }
                    removeItemAmount(slot, remaining, false, false);

                    break;
                }

                return true;
            } else if (packet[2] == 'h' && packet[3] == 'p') {
                int fromId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                int toId = readInt(packet[8], packet[9], packet[10],
                        packet[11]);

                Dialog attacker = (Coin) characterTable
                        .get(""
                                + fromId);

                Dialog defender;
                if ((defender = (Coin) characterTable.get(""
                        + toId)) != null) {
                    int hitFlag = readShort(packet[12], packet[13]);
                    defender.health = readShort(packet[14], packet[15]);
                    defender.maxHealth = readShort(packet[16], packet[17]);
                    if (defender.id == player.id) {
                        if (attacker == null) {
                            sendObjectRequest(fromId);
                        } else {
                            attacker.statusTimer = 900L;
                            attacker.statusBlinkTimer = 100L;
                            attacker.statusBlinkOn = true;
                            attacker.statusType = 5;
                        }
                    }

                    defender.markerTimer = 1800L;
                    defender.markerBlinkTimer = 100L;
                    defender.markerBlinkOn = true;
                    if (hitFlag > 0)
                        defender.markerType = 1;
                    else
                        defender.markerType = 2;

                }
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'k') {
                pendingPlayer = (Coin) characterTable
                        .get(""
                                + readInt(packet[4], packet[5], packet[6],
                                packet[7]));

                if (pendingPlayer != null) {
                    pendingPlayer.statusType = -1;
                    if (pendingPlayer.id != player.id) {
                        removeCharacter(pendingPlayer.id);

                        pendingPlayer.health = 0;
                        pendingPlayer.markerTimer = 600L;
                        pendingPlayer.markerBlinkTimer = 16L;
                        pendingPlayer.markerBlinkOn = true;
                        pendingPlayer.markerType = 1;

                        if (effectCount < 5) {
                            effectCount++;
                        }
                        tmpIndex = effectCount - 1;
                        while (tmpIndex > 0) {
                            effects[tmpIndex] = effects[tmpIndex - 1];
                            tmpIndex--;
                        }
                        effects[0] = pendingPlayer;

                        pendingPlayer = null;
                    } else {
                        active = false;
                        keyHeld = false;
                        player.health = 0;
                        gameState = 24;
                        overlayState = 5;
                        graphics.GraphicsUtil.setText(messageBox, "You died", false);
                        graphics.GraphicsUtil.centerIn(messageBox, 0, 0, screenWidth, canvasHeight);
                        setCenterSoftKey("REVIVE");
                        closeButtonVisible = false;
                    }
                }
            } else if (packet[2] == 'p' && packet[3] == 'r') {
                gameState = 17;
                resetToAction();
                characterTable.clear();
                itemTable.clear();
                unequipAll(false);

                player.experience = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                levelExperience = 0;
                levelProgress = 0;

                player.health = readShort(packet[8], packet[9]);
                player.currentMana = readShort(packet[10], packet[11]);
                firstEnter = true;
                writeDigits(experienceLabel.text, player.experience, 2, 7);
                writeDigits(goldLabel.text, player.gold, 2, 7);
                sendAreaRequest();
            } else if (packet[2] == 't' && packet[3] == 's') {
                int senderId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                int textLength = fieldLength(packet, 12, 13);
                if (screenState == 13 && currentCharId == senderId) {
                    if (currentCharName == null) {
                        pendingPlayer = (Coin) characterTable
                                .get(""
                                        + currentCharId);
                        if (pendingPlayer != null && pendingPlayer.name != null) {
                            currentCharName = pendingPlayer.name.toCharArray();
                        } else {
                            currentCharName = "UNKNOWN".toCharArray();
                        }
                        pendingPlayer = null;
                    }
                    lineBuffer = new char[textLength + 3];
                    for (int index = 0; index < textLength; index++) {
                        if (13 + index < packet.length) {
                            lineBuffer[index + 2] = (char) packet[13 + index];
                        }
                    }

                    if (currentCharName != null) {
                        graphics.GraphicsUtil.appendText(chatHistory, currentCharName);
                    }
                    lineBuffer[0] = ':';
                    lineBuffer[1] = ' ';
                    lineBuffer[lineBuffer.length - 1] = '\n';
                    graphics.GraphicsUtil.appendText(chatHistory, lineBuffer);
                    lineBuffer = null;
                } else if (listBox.entries.size() < 16) {
                    pendingPlayer = (Coin) characterTable
                            .get(""
                                    + senderId);
                    if (pendingPlayer != null && pendingPlayer.name != null) {
                        prefixBuffer = (pendingPlayer.name + ": ")
                                .toCharArray();
                        tempText = pendingPlayer.name;
                    } else {
                        prefixBuffer = "UNKNOWN: ".toCharArray();
                        tempText = "UNKNOWN";
                    }
                    senderIds[listBox.entries.size()] = senderId;
                    int length = prefixBuffer.length;
                    lineBuffer = new char[length + textLength + 1];

                    System.arraycopy(prefixBuffer, 0, lineBuffer, 0, length);
                    for (int index = 0; index < textLength; index++) {
                        lineBuffer[length + index] = (char) packet[13 + index];
                    }
                    lineBuffer[lineBuffer.length - 1] = '\n';
                    graphics.GraphicsUtil.addEntry(listBox, tempText, lineBuffer);
                    graphics.GraphicsUtil.setEntryIcon(listBox, listBox.entries.size() - 1, 1);
                    lineBuffer = null;
                    prefixBuffer = null;
                    pendingPlayer = null;
                    tempText = null;

                }
                return true;
            } else if (packet[2] == 't' && packet[3] == 'a') {
                currentEntry = null;
                currentEntry = findObject(readInt(packet[4], packet[5],
                        packet[6], packet[7]));

                if (currentEntry != null) {
                    if (packet[8] == 0)
                        currentEntry.speechShowsName = false;
                    else
                        currentEntry.speechShowsName = true;
                    int speechLength = fieldLength(packet, 9, 10);
                    currentEntry.speech = new char[speechLength];
                    for (int index = 0; index < speechLength; index++) {
                        currentEntry.speech[index] = (char) packet[10 + index];
                    }
                    prepareSpeech(currentEntry);
                    currentEntry.speechTimer = 6500L;
                    currentEntry = null;
                }
                return true;
            } else if ((packet[2] == 'o' && packet[3] == 'f')
                    || (packet[2] == 'i' && packet[3] == 'c')) {

                tmpIndex = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                tmpValue = readShort(packet[8], packet[9]);
                tmpCount = 0;
                while (tmpCount < itemCount) {
                    if (inventory[tmpCount] == null
                            || inventory[tmpCount].id != tmpIndex) {
                        tmpCount++;
                        continue;
                    }
                    if (packet[2] == 'o') {
                        cancelSale(tmpCount, false);

                        showNotice("Sale offer failed!\n");

                    }
                    inventory[tmpCount].amount = tmpValue;
                    detailItem = null;

                    break;
                }
                return true;
            } else if (packet[2] == 'u' && packet[3] == 'i' && packet[4] == 'c') {

                tmpIndex = readInt(packet[5], packet[6], packet[7], packet[8]);
                tmpValue = readShort(packet[9], packet[10]);
                tmpCount = 0;
                while (tmpCount < itemCount) {
                    if (inventory[tmpCount] == null
                            || inventory[tmpCount].id != tmpIndex) {
                        tmpCount++;
                        continue;
                    }
                    inventory[tmpCount].amount += tmpValue;
                    detailItem = null;
                    if (gameState == 17 && tmpValue > 0)
                        showStatus("+" + tmpValue + " units: "
                                + inventory[tmpCount].name, 3000,
                                (byte) 0);
                    break;
                }
                return true;
            } else if (packet[2] == 'b' && packet[3] == 'l') {

                if (screenState == 81) {
                    pendingItem = new Enemy();
                    parseItem(pendingItem, packet);

                    addItemToList(pendingItem, false);
                    pendingItem = null;
                }
                return true;
            } else if (packet[2] == 'l' && packet[3] == 'e') {

                if (screenState == 81) {
                    if (buyListCount == 0) {
                        resetToAction();
                        showNotice("Character has no item\n" +
                                "for sale");

                    }
                }
            } else if (packet[2] == 'b' && packet[3] == 's') {

                int gained;
                if ((gained = readInt(packet[5], packet[6], packet[7],
                        packet[8])) > 0) {
                    player.gold += gained;
                    if (player.gold > 999999) {
                        player.gold = 999999;
                    }
                    writeDigits(goldLabel.text, player.gold, 2, 7);

                    showStatus("You received gold: +" + gained,
                            4000, (byte) 0);
                }
                if (packet[4] == 1 || packet[4] == 3) {
                    showNotice("Buying item failed.\nYour gold was returned.");
                } else if (packet[4] == 2) {
                    showNotice("Buying item failed.\n" +
                            "Seller not available\n" +
                            "Your gold was returned.");
                    if (screenState == 81) {
                        resetToAction();
                    }
                }
            } else if (packet[2] == 'p' && packet[3] == 'i') {
                tmpIndex = readShort(packet[4], packet[5]);
                player.experience += tmpIndex;
                player.health += readShort(packet[6], packet[7]);
                player.currentMana += readShort(packet[8], packet[9]);
                levelProgress += tmpIndex;
                writeDigits(experienceLabel.text, player.experience, 2, 7);
                if (tmpIndex > 1) {
                    showStatus("Received experience: +" + tmpIndex, 4000, packet[10]);
                }
                return true;
            } else if (packet[2] == 'i' && packet[3] == 'l') {
                player.attributePoints += packet[5];
                if (packet[4] > 0) {
                    player.level += packet[4];
                    writeDigits(levelLabel.text, player.level, 0, 1);
                    levelExperience = ((player.level + 1) * (player.level + 2)) * 100 / 2
                            - (player.level * (player.level + 1)) * 100 / 2;
                    levelProgress = player.experience - (player.level * (player.level + 1)) * 100 / 2;
                    showStatus("New character level: "
                            + player.level +
                            "\nAttributepoints: " + player.attributePoints + " (+"
                            + packet[5] + ")", 6000, packet[6]);
                } else {
                    showStatus("\nReceived attributepoints: " + player.attributePoints + " (+"
                            + packet[5] + ")", 6000, packet[6]);
                }
                if (screenState == 77) {
                    writeDecimal(levelLine, player.level, 7, 8, false);
                    writeDecimal(attributeLine, player.attributePoints, 18, 20, false);
                    if (player.attributePoints > 0)
                        setLeftSoftKey("Add Point");
                    else
                        leftCommandVisible = false;
                }
                return true;
            } else if (packet[2] == 'i' && packet[3] == 'a') {

                switch (packet[4]) {
                    case 0:
                        player.maxHealth += packet[5];
                        totalMaxHealth += packet[5];
                        writeDecimal(healthLabel, totalMaxHealth,
                                12, 16, true);
                        showStatus("Increased max. health: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000, packet[6]);
                        break;
                    case 1:
                        player.maxMana += packet[5];
                        totalMaxMana += packet[5];
                        writeDecimal(manaLabel, totalMaxMana, 12,
                                16, true);
                        showStatus("Increased max. mana: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000,
                                packet[6]);
                        break;
                    case 2:
                        player.attack += packet[5];
                        totalAttack += packet[5];
                        writeDecimal(attackLabel, totalAttack,
                                12, 16, true);
                        showStatus("Increased attack: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000, packet[6]);

                        break;
                    case 3:
                        player.defense += packet[5];
                        totalDefense += packet[5];
                        writeDecimal(defenseLabel, totalDefense,
                                12, 16, true);
                        showStatus("Increased defense: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000, packet[6]);
                        break;
                    case 4:
                        player.skill += packet[5];
                        totalSkill += packet[5];
                        writeDecimal(skillLabel, totalSkill, 12, 16,
                                true);
                        showStatus("Increased skill: +" + packet[5] / 10 + "." + packet[5] % 10, 4000,
                                packet[6]);
                        break;
                    case 5:
                        player.magic += packet[5];
                        totalMagic += packet[5];
                        writeDecimal(magicLabel, totalMagic, 12, 16,
                                true);
                        showStatus("Increased magic: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000, packet[6]);
                        break;
                    case 6:
                        player.damage += packet[5];
                        totalDamage += packet[5];
                        writeDecimal(damageLabel, totalDamage, 12, 16,
                                true);
                        showStatus("Increased damage: +" + packet[5] / 10 + "." + packet[5] % 10, 4000,
                                packet[6]);
                        break;
                    default:
                        break;
                }
            } else if (packet[2] == 'u' && packet[3] == 'g') {
                tmpIndex = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                if (tmpIndex != 0) {
                    player.gold += tmpIndex;
                    if (player.gold > 999999) {
                        player.gold = 999999;
                    } else if (player.gold < 0) {
                        player.gold = 0;
                    }
                    writeDigits(goldLabel.text, player.gold, 2, 7);

                    if (tmpIndex > 0) {
                        showStatus("You received gold: +" + tmpIndex + " G",
                                4000,
                                packet[8]);
                    } else {
                        showStatus("Gold was removed: " + tmpIndex + " G", 4000,
                                packet[8]);
                    }
                }
                return true;
            } else if (packet[2] == 't' && packet[3] == 't') {

                int effectCode;

                switch (effectCode = readShort(packet[4], packet[5])) {
                    case 8:
                        keyHeld = false;
                        movePending = false;
                        break;
                    case 10: // mass heal
                        showStatus("You casted 'mass heal'!", 4000L, (byte) 0);
                        break;
                    case 500:
                        showStatus("You have pressed a button.", 4000L, (byte) 0);
                        break;
                    case 501:
                        showNotice("You received maximum\nhealth from a shrine.");
                        break;
                    case 502:
                        showNotice("You received maximum\nmana from a shrine.");
                        break;
                    case 512:
                        showMessage("Entering portal..");
                        screenState = 55;
                        leftCommandVisible = false;
                        keyHeld = false;
                        movePending = false;
                        break;
                    case 11: // mass attack
                        showStatus("You casted 'mass attack'!", 4000L, (byte) 0);
                        break;

                    case 12:
                        showStatus("You casted 'heal' on yourself!", 4000L, (byte) 0);
                        break;
                    default:
                        break;
                }
                cooldown = 0;
                triggerPending = false;

            } else if (packet[2] == 'c' && packet[3] == 'm') {

                tempText = readString(packet, 5, packet[4]);

                showNotice(tempText);

                tempText = null;
                return true;
            } else if (packet[2] == 's' && packet[3] == 'c') {

                creditsPage = packet[4];
                tempText = readString(packet, 6, packet[5]);
                graphics.GraphicsUtil.setText(creditsLabel, tempText);
                return true;
            } else if (packet[2] == 'b' && packet[3] == 'p') {

                String text = readString(packet, 5, packet[4]);
                graphics.GraphicsUtil.setText(dialogueText, text);

            } else if (packet[2] == 'c' && packet[3] == 'p') {

                if (screenState == 20 || screenState == 21) {
                    optionCount = packet[4];
                    optionIndex = packet[5];
                }
                if ((optionIndex < 0 || optionIndex >= optionButtons.length)) {

                } else {
                    optionCodes[optionIndex] = readInt(packet[6], packet[7],
                            packet[8], packet[9]);
                    String text = readString(packet, 11, packet[10]);
                    if (optionCodes[optionIndex] >= -1) {
                        optionButtons[optionIndex].enabled = true;
                        optionButtons[optionIndex].textColor = 0x404040;
                    } else {
                        optionButtons[optionIndex].enabled = false;
                        optionButtons[optionIndex].textColor = 0x800000;
                        text = "Quest requires level " +
                                (-optionCodes[optionIndex])
                                + ":\n   " + text;
                    }
                    graphics.GraphicsUtil.setText(optionButtons[optionIndex], text);
                    if (screenState != 21) {
                        screenState = 21;
                        setLeftSoftKey("Select");
                        setRightSoftKey("Quit");

                        graphics.GraphicsUtil.setSelectedIndex(dialoguePanel, 0);
                    }
                }
            } else if (packet[2] == 'd' && packet[3] == 'f') {
                screenState = 21;
                optionCount = 1;
                optionIndex = 0;
                graphics.GraphicsUtil.setText(dialogueText, "Cannot talk now.");
                graphics.GraphicsUtil.setText(optionButtons[optionIndex], "Bye.");
                optionButtons[optionIndex].enabled = true;
                optionButtons[optionIndex].textColor = 0x404040;
                optionCodes[optionIndex] = -1;
                setLeftSoftKey("Select");
                setRightSoftKey("Quit");

                graphics.GraphicsUtil.setSelectedIndex(dialoguePanel, 0);

            } else if (packet[2] == 'q' && packet[3] == 'o') {

                tmpIndex = readInt(packet[4], packet[5], packet[6],
                        packet[7]);

                tempText = readString(packet, 10, packet[9]);

                if (tempText != null) {
                    graphics.GraphicsUtil.addEntry(questList, tempText, new Integer(tmpIndex));
                    if (packet[8] == 1) {
                        showNotice("A new quest was\n" +
                                "added to your\n" +
                                " quest book!");
                    }
                }

                tempText = null;

            } else if (packet[2] == 'q' && packet[3] == 'f') {
                showNotice("Could not activate\n" +
                        "new quest!\n" +
                        "Maximum 10 quests\n" +
                        "may be active");
            } else if (packet[2] == 'q' && packet[3] == 'd') {
                if (screenState == 25) {
                    lineBuffer = null;
                    tmpIndex = readInt(packet[4], packet[5], packet[6],
                            packet[7]);
                    tmpValue = packet[8];
                    if (tmpValue < 0)
                        tmpValue = -tmpValue;

                    tmpCount = readInt(packet[9], packet[10], packet[11],
                            packet[12]);
                    tmpByte = readInt(packet[13], packet[14], packet[15],
                            packet[16]);

                    tmpPos = 0;
                    while (tmpPos < questList.entries.size()) {

                        Integer questKey;

                        if ((questKey = (Integer) graphics.GraphicsUtil.getEntryData(questList, tmpPos)) != null &&
                                questKey.intValue() == tmpIndex) {
                            lineBuffer = graphics.GraphicsUtil.getEntryText(questList, tmpPos);
                            break;
                        }
                        tmpPos++;

                    }
                    if (lineBuffer != null) {
                        graphics.GraphicsUtil.reset(entryList);
                        graphics.GraphicsUtil.setIconSize(entryList, 1, 18, 18);

                        switch (tmpValue) {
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

                        graphics.GraphicsUtil.setIconImage(entryList, 0, questImage, iconOffsetX, iconOffsetY);
                        graphics.GraphicsUtil.addEntry(entryList, lineBuffer, null);
                        graphics.GraphicsUtil.setEntryIcon(entryList, 0, 0);
                        tempText = readString(packet, 19, packet[17]);

                        // the two section signs are replaced by the quest's two counters
                        tmpPos = tempText.indexOf("\u00a7");
                        if (tmpPos != -1) {
                            secondSep = tempText.indexOf("\u00a7", tmpPos + 1);
                            if (secondSep != -1) {

                                formattedText = tempText.substring(0, tmpPos)
                                        .concat(tmpCount
                                                + tempText.substring(tmpPos + 1, secondSep))
                                        .concat(tmpByte
                                                + tempText.substring(secondSep + 1, tempText.length()));
                            } else {

                                formattedText = tempText.substring(0, tmpPos)
                                        .concat(tmpByte
                                                + tempText.substring(tmpPos + 1, tempText.length()));
                            }

                        } else {
                            formattedText = tempText;
                        }
                        graphics.GraphicsUtil.setText(questTextLabel, formattedText);

                        tempText = readString(packet, 19 + packet[17], packet[18]);
                        graphics.GraphicsUtil.setText(questLocationLabel, "Loc.: " + tempText);

                        setQuestBookMode(true, true);

                    }
                    lineBuffer = null;
                    tempText = null;

                    formattedText = null;
                    return false;
                }

            } else if (packet[2] == 'q' && packet[3] == 'u') {

                showNotice("Your questbook has\n"
                        + "been updated!");

            } else if (packet[2] == 'q' && packet[3] == 'l') {
                if (packet[8] == 1 || packet[8] == 0) {
                    tmpIndex = readInt(packet[4], packet[5], packet[6],
                            packet[7]);
                    tmpCount = 0;

                    while (tmpCount < questList.entries.size()) {

                        Integer questKey;

                        if ((questKey = (Integer) graphics.GraphicsUtil.getEntryData(questList, tmpCount)) != null &&
                                questKey.intValue() == tmpIndex) {
                            lineBuffer = graphics.GraphicsUtil.getEntryText(questList, tmpCount);

                            if (packet[8] == 1) {
                                showNotice("Quest deleted!\n"
                                        + new String(lineBuffer));
                                graphics.GraphicsUtil.removeEntry(questList, tmpCount);
                            } else {
                                showNotice("You have to fulfill the quest!\n" +
                                        new String(lineBuffer));
                            }
                            break;
                        } else
                            lineBuffer = null;

                        tmpCount++;
                    }

                } else {
                    showNotice("Couldn't delete quest.");
                }
                if (screenState == 28)
                    setQuestBookMode(false, true);

            } else if (packet[2] == 'q' && packet[3] == 'c') {
                tmpIndex = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                tmpCount = 0;

                while (tmpCount < questList.entries.size()) {
                    Integer questKey;
                    if ((questKey = (Integer) graphics.GraphicsUtil.getEntryData(questList, tmpCount)) != null &&
                            questKey.intValue() == tmpIndex) {
                        lineBuffer = graphics.GraphicsUtil.getEntryText(questList, tmpCount);
                        showNotice("Quest solved!\n"
                                + new String(lineBuffer));
                        graphics.GraphicsUtil.removeEntry(questList, tmpCount);
                        return false;
                    } else
                        lineBuffer = null;

                    tmpCount++;
                }

            }
        }
        return false;
    }

    private void drawLoginMenu() {
        GraphicsUtil.centerIn(this.listBox, this.listBox.x, this.listBox.y - 48, this.listBox.width, this.listBox.height);
        GraphicsUtil.setColors(this.listBox, 13408512, 16763904, 0, 13395456);
        GraphicsUtil.reset(this.listBox);
        GraphicsUtil.addEntry(this.listBox, "Login", null);
        GraphicsUtil.addEntry(this.listBox, "Register", null);
        GraphicsUtil.fitToContent(this.listPanel, true, true);
        GraphicsUtil.centerIn(this.listPanel, 0, 0, screenWidth, canvasHeight);
        GraphicsUtil.addTitle(this.listPanel, "Select an option", this.font, 0);
    }

    // Item values sit at fixed offsets; where name and description start depends on the message type.
    private void parseItem(Enemy item, byte[] data) {
        item.id = readInt(data[4], data[5], data[6], data[7]);
        item.slotType = data[8];
        item.subType = data[9];
        item.price = readInt(data[10], data[11], data[12], data[13]);
        item.iconColumn = data[14];
        item.iconRow = data[15];
        item.healthRestore = readShort(data[16], data[17]);
        item.healthBonus = readShort(data[18], data[19]);
        item.healthRegenBonus = data[20];
        item.range = readShort(data[21], data[22]);
        item.manaBonus = readShort(data[23], data[24]);
        item.manaRegenBonus = data[25];
        item.attackBonus = readShort(data[26], data[27]);
        item.defenseBonus = readShort(data[28], data[29]);
        item.skillBonus = readShort(data[30], data[31]);
        item.magicBonus = readShort(data[32], data[33]);
        item.damageBonus = readShort(data[34], data[35]);
        item.actionCode = readInt(data[36], data[37], data[38], data[39]);
        item.amount = readShort(data[42], data[43]);
        item.speed = data[44];
        item.requiredSkill = readShort(data[45], data[46]);
        item.requiredMagic = readShort(data[47], data[48]);
        item.range = data[49];
        if (data[2] == 97 && data[3] == 105 && fitsInData(data, 54, data[52])) {
            String name = new String(data, 54, data[52]);
            if (fitsInData(data, 54 + name.length(), data[53])) {
                item.name = name;
                item.description = new String(data, 54 + name.length(), data[53]);
                return;
            }
        }
        if (data[2] == 98 && data[3] == 108 && fitsInData(data, 52, data[50])) {
            String name = new String(data, 52, data[50]);
            if (fitsInData(data, 52 + name.length(), data[51])) {
                item.name = name;
                item.description = new String(data, 52 + name.length(), data[51]);
                return;
            }
        }
        item.name = "UNKNOWN";
        item.description = "-";
    }

    private static boolean fitsInData(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    private void unequipAll(boolean notifyServer) {
        for (int index = 0; index < this.equipment.length; index++) {
            if (this.equipment[index] != null) {
                this.equipment[index].equipped = 0;
                this.equipment[index] = null;
            }
        }
        if (this.player != null) {
            this.totalMaxHealth = this.player.maxHealth;
            this.totalMaxMana = this.player.maxMana;
            this.totalAttack = this.player.attack;
            this.totalDefense = this.player.defense;
            this.totalSkill = this.player.skill;
            this.totalMagic = this.player.magic;
            this.totalDamage = this.player.damage;
            this.totalHealthRegen = this.player.healthRegen;
            this.totalManaRegen = this.player.manaRegen;
        }
        if (this.player != null && this.player.health > this.totalMaxHealth) {
            this.player.health = this.totalMaxHealth;
        }
        if (this.player != null && this.player.currentMana > this.totalMaxMana) {
            this.player.currentMana = this.totalMaxMana;
        }
        if (notifyServer) {
            this.sendUnequipAll();
        }
    }

    private boolean equipItem(Enemy item, boolean notifyServer, boolean checkRequirements) {
        if (item != null && item.equipped <= 0) {
            int slot;
            if (item.slotType != 2 && item.slotType != 3) {
                slot = item.slotType - 3;
            } else {
                slot = 0;
            }
            if (slot >= 0 && slot < this.equipment.length) {
                if (checkRequirements && !this.canFitItem(item, slot)) {
                    return false;
                }
                if (this.equipment[slot] != null) {
                    this.totalMaxHealth -= this.equipment[slot].healthBonus;
                    this.totalMaxMana -= this.equipment[slot].manaBonus;
                    this.totalAttack -= this.equipment[slot].attackBonus;
                    this.totalDefense -= this.equipment[slot].defenseBonus;
                    this.totalSkill -= this.equipment[slot].skillBonus;
                    this.totalMagic -= this.equipment[slot].magicBonus;
                    this.totalDamage -= this.equipment[slot].damageBonus;
                    this.totalHealthRegen -= this.equipment[slot].healthRegenBonus;
                    this.totalManaRegen -= this.equipment[slot].manaRegenBonus;
                    this.equipment[slot].equipped = 0;
                    if (checkRequirements) {
                        this.unequipUnusable();
                    }
                }
                this.equipment[slot] = item;
                this.totalMaxHealth += this.equipment[slot].healthBonus;
                this.totalMaxMana += this.equipment[slot].manaBonus;
                this.totalAttack += this.equipment[slot].attackBonus;
                this.totalDefense += this.equipment[slot].defenseBonus;
                this.totalSkill += this.equipment[slot].skillBonus;
                this.totalMagic += this.equipment[slot].magicBonus;
                this.totalDamage += this.equipment[slot].damageBonus;
                this.totalHealthRegen += this.equipment[slot].healthRegenBonus;
                this.totalManaRegen += this.equipment[slot].manaRegenBonus;
                this.equipment[slot].equipped = 1;
                if (checkRequirements) {
                    this.unequipUnusable();
                }
                if (this.player.health > this.totalMaxHealth) {
                    this.player.health = this.totalMaxHealth;
                }
                if (this.player.currentMana > this.totalMaxMana) {
                    this.player.currentMana = this.totalMaxMana;
                }
                if (notifyServer) {
                    this.sendEquip(item.id);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean unequipItem(Enemy item, boolean notifyServer, boolean checkRequirements) {
        int needsCheck = 0;
        if (item != null && item.equipped > 0) {
            int slot;
            if (item.slotType != 2 && item.slotType != 3) {
                slot = item.slotType - 3;
            } else {
                slot = 0;
            }
            if (slot >= 0 && slot < this.equipment.length) {
                if (this.equipment[slot] != null) {
                    this.totalMaxHealth -= this.equipment[slot].healthBonus;
                    this.totalMaxMana -= this.equipment[slot].manaBonus;
                    this.totalAttack -= this.equipment[slot].attackBonus;
                    this.totalDefense -= this.equipment[slot].defenseBonus;
                    this.totalSkill -= this.equipment[slot].skillBonus;
                    this.totalMagic -= this.equipment[slot].magicBonus;
                    this.totalDamage -= this.equipment[slot].damageBonus;
                    this.totalHealthRegen -= this.equipment[slot].healthRegenBonus;
                    this.totalManaRegen -= this.equipment[slot].manaRegenBonus;
                    this.equipment[slot].equipped = 0;
                    if (this.equipment[slot].skillBonus > 0 || this.equipment[slot].magicBonus > 0) {
                        needsCheck = 1;
                    }
                    this.equipment[slot] = null;
                    if (this.player.health > this.totalMaxHealth) {
                        this.player.health = this.totalMaxHealth;
                    }
                    if (this.player.currentMana > this.totalMaxMana) {
                        this.player.currentMana = this.totalMaxMana;
                    }
                    if (needsCheck != 0) {
                        this.unequipUnusable();
                    }
                }
                if (this.screenState == 77) {
                    refreshStatText();
                }
                if (notifyServer) {
                    this.sendUnequip(item.id);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private void unequipUnusable() {
        for (int index = 0; index < this.equipment.length; index++) {
            if (this.equipment[index] != null && this.equipment[index].equipped > 0 && (this.equipment[index].requiredSkill * 10 > this.totalSkill || this.equipment[index].requiredMagic * 10 > this.totalMagic)) {
                this.unequipItem(this.equipment[index], false, true);
            }
        }
    }

    // Tries the swap on a copy of the equipment; false if the new item's own requirements would end up unmet.
    private boolean canFitItem(Enemy item, int slot) {
        int skill = this.totalSkill;
        int magic = this.totalMagic;
        Enemy[] slots = new Enemy[this.equipment.length];
        System.arraycopy(this.equipment, 0, slots, 0, this.equipment.length);
        if (slots[slot] != null) {
            skill -= slots[slot].skillBonus;
            magic -= slots[slot].magicBonus;
        }
        slots[slot] = item;
        int newSkill = skill + item.skillBonus;
        int newMagic = magic + item.magicBonus;
        if (newSkill < this.totalSkill || newMagic < this.totalMagic || item.requiredSkill * 10 > newSkill || item.requiredMagic * 10 > newMagic) {
            int changed;
            do {
                changed = 1;
                for (int index = 0; index < slots.length; index++) {
                    if (slots[index] != null && (slots[index].requiredSkill * 10 > newSkill || slots[index].requiredMagic * 10 > newMagic)) {
                        if (index == slot) {
                            return false;
                        }
                        newSkill -= slots[index].skillBonus;
                        newMagic -= slots[index].magicBonus;
                        slots[index] = null;
                        changed = 0;
                    }
                }
            } while (changed == 0);
        }
        return true;
    }

    private Dialog findObject(long id) {
        Dialog found;
        if ((found = (Dialog)this.characterTable.get(new StringBuffer().append("").append(id).toString())) == null) {
            found = (Dialog)this.itemTable.get(new StringBuffer().append("").append(id).toString());
        }
        return found;
    }

    public final void shutdown() {
        if (connectedFlag) {
            this.logout();
        }
        this.disconnect();
        if (this.soundPlayer != null) {
            this.soundPlayer.stopPlayback();
        }
        if (this.soundAvailable) {
            try {
                this.settings.putValue("soundvolume", new StringBuffer().append("").append(this.soundVolume).toString());
                if (this.musicEnabled) {
                    this.settings.putValue("sound", "ON");
                } else {
                    this.settings.putValue("sound", "OFF");
                }
            } catch (Exception ex) {
            }
        }
    }

    private void cancelSale(int slot, boolean notifyServer) {
        if (slot >= 0 && slot < this.inventory.length && this.inventory[slot] != null) {
            this.inventory[slot].saleAmount = 0;
            this.inventory[slot].onSale = 0;
            if (notifyServer) {
                this.sendSaleCancel(this.inventory[slot].id);
            }
        }
    }

    // Keeps the two most recent background images cached and swaps them instead of reloading.
    private void prepareArea(byte backgroundId, byte background2Id, byte width, byte height) {
        if (this.cacheX != backgroundId || this.cacheY != background2Id || this.backImage == null) {
            this.cacheX = backgroundId;
            this.cacheY = background2Id;
            backgroundIds[0] = -1;
            backgroundIds[1] = -1;
            backgroundLoadStep = 0;
            try {
                if (backgroundId != this.backImageId) {
                    if (backgroundId == this.backImage2Id) {
                        this.tempImage = this.backImage2;
                        this.backImage2 = this.backImage;
                        this.backImage = this.tempImage;
                        this.tempImage = null;
                        this.backImage2Id = this.backImageId;
                    } else {
                        if (background2Id == this.backImageId) {
                            this.tempImage = this.backImage2;
                            this.backImage2 = this.backImage;
                            this.backImage = this.tempImage;
                            this.tempImage = null;
                            this.backImage2Id = this.backImageId;
                        }
                        this.backImage = null;
                        backgroundIds[0] = backgroundId;
                        System.gc();
                    }
                }
                this.backImageId = backgroundId;
                if (background2Id >= 0) {
                    if (background2Id != this.backImage2Id) {
                        if (background2Id == this.backImageId) {
                            this.backImage2 = this.backImage;
                        } else {
                            this.backImage2 = null;
                            backgroundIds[1] = background2Id;
                            System.gc();
                        }
                    }
                    this.backImage2Id = background2Id;
                }
            } catch (Exception ex) {
                if (debugLevel >= 0) {
                    CalraRel.out.println(ex);
                }
            }
        }
        if (width != this.mapWidth || height != this.mapHeight) {
            this.mapWidth = width;
            this.mapHeight = height;
            this.collisionMap = null;
            System.gc();
            this.collisionMap = new byte[width][height];
            System.gc();
        }
    }

    private void sendImageRequest(String name) {
        this.buffer[0] = (byte)(5 + name.length());
        this.buffer[1] = 97;
        this.buffer[2] = 105;
        this.buffer[3] = 115;
        this.buffer[4] = (byte)name.length();
        System.arraycopy(name.getBytes(), 0, this.buffer, 5, name.length());
        RelayConnector.send(this.buffer);
    }

    public final void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
        this.sendSessionLogin("UNKNOWN", "UNKNOWN");
    }

    public final void requestLogin(String user, String pass) {
        this.sendLogin(user, pass);
    }

    public final void logout() {
        if (connectedFlag) {
            this.sendSessionLogout();
            if (!this.changingServer) {
                this.characterId = 0;
                if (this.player != null) {
                    this.player.id = 0;
                }
            }
            this.loggedInWorld = null;
        }
    }

    private void sendObjectRequest(int slot) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 103;
        this.buffer[3] = 111;
        writeInt(slot, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendLogin(String user, String pass) {
        this.buffer[0] = (byte)(6 + user.length() + pass.length());
        this.buffer[1] = 102;
        this.buffer[2] = 108;
        this.buffer[3] = 112;
        this.buffer[4] = (byte)user.length();
        this.buffer[5] = (byte)pass.length();
        byte[] bytes = user.getBytes();
        xorBuffer(bytes);
        System.arraycopy(bytes, 0, this.buffer, 6, user.length());
        byte[] bytes1 = pass.getBytes();
        xorBuffer(bytes1);
        System.arraycopy(bytes1, 0, this.buffer, 6 + user.length(), pass.length());
        RelayConnector.send(this.buffer);
    }

    private void sendServerListRequest() {
        this.buffer[0] = 4;
        this.buffer[1] = 115;
        this.buffer[2] = 103;
        this.buffer[3] = 115;
        RelayConnector.send(this.buffer);
    }

    private void sendVersionRequest() {
        this.formattedText = "FantasyWorlds";
        this.buffer[0] = (byte)(5 + this.formattedText.length());
        this.buffer[1] = 115;
        this.buffer[2] = 103;
        this.buffer[3] = 103;
        this.buffer[4] = (byte)this.formattedText.length();
        System.arraycopy("FantasyWorlds".getBytes(), 0, this.buffer, 5, this.formattedText.length());
        RelayConnector.send(this.buffer);
        this.formattedText = null;
    }

    private void sendInventoryRequest(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 114;
        this.buffer[3] = 105;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendCharacterListRequest(int accountId) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 103;
        writeInt(accountId, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendCharacterChoice(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 99;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendCreateCheck(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 112;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendNewCharacter(char[] name, int characterClass) {
        if (name == null) {
            return;
        }
        this.buffer[0] = (byte) (10 + name.length);
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 110;
        writeInt(this.playerDbId, this.buffer, 4);
        this.buffer[8] = (byte) characterClass;
        this.buffer[9] = (byte) name.length;
        for (int index = 0; index < name.length; ++index) {
            this.buffer[10 + index] = (byte) name[index];
        }
        RelayConnector.send(this.buffer);
    }

    private void sendCharacterRename(int id, char[] name) {
        if (name == null) {
            return;
        }
        this.buffer[0] = (byte)(9 + name.length);
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 114;
        writeInt(id, this.buffer, 4);
        this.buffer[8] = (byte)name.length;
        for (int index = 0; index < name.length; index++) {
            this.buffer[9 + index] = (byte)name[index];
        }
        RelayConnector.send(this.buffer);
    }

    private void sendCharacterDelete(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 100;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendSessionLogin(String user, String pass) {
        try {
            this.buffer[0] = (byte)(6 + user.length() + pass.length());
            this.buffer[1] = 115;
            this.buffer[2] = 108;
            this.buffer[3] = 105;
            this.buffer[4] = (byte)user.length();
            this.buffer[5 + user.length()] = (byte)pass.length();
            System.arraycopy(user.getBytes(), 0, this.buffer, 5, user.length());
            System.arraycopy(pass.getBytes(), 0, this.buffer, 5 + (user.length() + 1), pass.length());
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
            if (debugLevel > 0) {
                CalraRel.out.println(ex);
            }
        }
    }

    private void sendGameJoin(String game) {
        try {
            this.buffer[0] = (byte)(7 + game.length());
            this.buffer[1] = 103;
            this.buffer[2] = 106;
            this.buffer[3] = 103;
            this.buffer[4] = 0;
            this.buffer[5] = 0;
            this.buffer[6] = (byte)game.length();
            System.arraycopy(game.getBytes(), 0, this.buffer, 7, game.length());
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
        }
    }

    private void sendGameLeave() {
        try {
            this.buffer[0] = 4;
            this.buffer[1] = 103;
            this.buffer[2] = 108;
            this.buffer[3] = 103;
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
        }
    }

    private void sendRegisterPair(String user, String pass) {
        try {
            this.buffer[0] = (byte)(6 + user.length() + pass.length());
            this.buffer[1] = 102;
            this.buffer[2] = 114;
            this.buffer[3] = 112;
            this.buffer[4] = (byte)user.length();
            this.buffer[5] = (byte)pass.length();
            System.arraycopy(user.getBytes(), 0, this.buffer, 6, user.length());
            System.arraycopy(pass.getBytes(), 0, this.buffer, 6 + user.length(), pass.length());
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
        }
    }

    private void sendSessionLogout() {
        try {
            if (this.keepConnection) {
                this.buffer[0] = 8;
                writeInt(this.playerDbId, this.buffer, 4);
            } else {
                this.buffer[0] = 4;
            }
            this.buffer[1] = 115;
            this.buffer[2] = 108;
            this.buffer[3] = 111;
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
        }
    }

    private void sendAreaRequest() {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 97;
        this.buffer[3] = 109;
        writeInt(this.characterId, this.buffer, 4);
        RelayConnector.send(this.buffer);
        if (this.firstRequest) {
            this.firstRequest = false;
        }
    }

    private void sendMapRequest(int worldId) {
        this.buffer[0] = 6;
        this.buffer[1] = 97;
        this.buffer[2] = 112;
        this.buffer[3] = 114;
        this.buffer[4] = (byte)(worldId / 256);
        this.buffer[5] = (byte)(worldId % 256);
        RelayConnector.send(this.buffer);
    }

    private void sendPlayerUpdate() {
        if (this.player != null && !this.triggerPending) {
            this.buffer[0] = 13;
            this.buffer[1] = 102;
            this.buffer[2] = 109;
            this.buffer[3] = 111;
            writeInt(this.characterId, this.buffer, 4);
            this.buffer[8] = (byte)this.player.direction;
            writeShort(this.player.posX, this.buffer, 9);
            writeShort(this.player.posY, this.buffer, 11);
            RelayConnector.send(this.buffer);
        }
    }

    private void sendItemUse(int actionCode, int itemId, int argument) {
        this.buffer[0] = 17;
        this.buffer[1] = 102;
        this.buffer[2] = 114;
        this.buffer[3] = 116;
        this.buffer[4] = 105;
        writeInt(actionCode, this.buffer, 5);
        writeInt(itemId, this.buffer, 9);
        writeInt(argument, this.buffer, 13);
        RelayConnector.send(this.buffer);
    }

    private void sendTriggerTile() {
        this.buffer[0] = 7;
        this.buffer[1] = 102;
        this.buffer[2] = 114;
        this.buffer[3] = 116;
        this.buffer[4] = 112;
        this.buffer[5] = this.triggerTileX;
        this.buffer[6] = this.triggerTileY;
        RelayConnector.send(this.buffer);
    }

    private void sendTextToTarget(char[] text, int id) {
        if (text != null && text.length > 0) {
            this.buffer[0] = (byte) (13 + text.length);
            this.buffer[1] = 102;
            this.buffer[2] = 116;
            this.buffer[3] = 115;
            writeInt(this.characterId, this.buffer, 4);
            writeInt(id, this.buffer, 8);
            this.buffer[12] = (byte) text.length;
            for (int index = 0; index < text.length; index++) {
                this.buffer[13 + index] = (byte) text[index];
            }
            RelayConnector.send(this.buffer);
        }
    }

    private void sendTextMessage(char[] text) {
        if (text != null && text.length > 0) {
            this.buffer[0] = (byte) (10 + text.length);
            this.buffer[1] = 102;
            this.buffer[2] = 116;
            this.buffer[3] = 97;
            writeInt(this.characterId, this.buffer, 4);
            this.buffer[8] = 1;
            this.buffer[9] = (byte) text.length;
            for (int index = 0; index < text.length; index++) {
                this.buffer[10 + index] = (byte) text[index];
            }
            RelayConnector.send(this.buffer);
        }
    }

    private void sendItemDrop(int itemId, int x, int y, int amount) {
        this.buffer[0] = 14;
        this.buffer[1] = 102;
        this.buffer[2] = 100;
        this.buffer[3] = 105;
        writeInt(itemId, this.buffer, 4);
        writeShort(x, this.buffer, 8);
        writeShort(y, this.buffer, 10);
        writeShort(amount, this.buffer, 12);
        RelayConnector.send(this.buffer);
    }

    private void sendItemTake(int id, boolean inventoryFull) {
        this.buffer[0] = 9;
        this.buffer[1] = 102;
        this.buffer[2] = 116;
        this.buffer[3] = 105;
        if (inventoryFull) {
            this.buffer[4] = 1;
        } else {
            this.buffer[4] = 0;
        }
        writeInt(id, this.buffer, 5);
        RelayConnector.send(this.buffer);
    }

    private void sendAttack(int targetId) {
        this.buffer[0] = 12;
        this.buffer[1] = 102;
        this.buffer[2] = 97;
        this.buffer[3] = 112;
        writeInt(this.characterId, this.buffer, 4);
        writeInt(targetId, this.buffer, 8);
        RelayConnector.send(this.buffer);
    }

    private void sendPing() {
        this.buffer[0] = 4;
        this.buffer[1] = 115;
        this.buffer[2] = 112;
        this.buffer[3] = 105;
        RelayConnector.send(this.buffer);
    }

    private void sendTopListRequest(int start, int count) {
        this.buffer[0] = 6;
        this.buffer[1] = 102;
        this.buffer[2] = 104;
        this.buffer[3] = 114;
        this.buffer[4] = (byte)start;
        this.buffer[5] = (byte)count;
        RelayConnector.send(this.buffer);
    }

    private void sendAliveStatus() {
        this.buffer[0] = 4;
        this.buffer[1] = 102;
        this.buffer[2] = 116;
        this.buffer[3] = 112;
        RelayConnector.send(this.buffer);
    }

    private void sendEquip(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 97;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendUnequip(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 114;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendUnequipAll() {
        this.buffer[0] = 4;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 99;
        RelayConnector.send(this.buffer);
    }

    private void sendSaleCancel(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 111;
        this.buffer[3] = 99;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendSaleOffer(int itemId, int units) {
        this.buffer[0] = 16;
        this.buffer[1] = 102;
        this.buffer[2] = 105;
        this.buffer[3] = 111;
        writeInt(this.characterId, this.buffer, 4);
        writeInt(itemId, this.buffer, 8);
        writeInt(units, this.buffer, 12);
        RelayConnector.send(this.buffer);
    }

    private void sendShopRequest(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 98;
        this.buffer[3] = 114;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

	/**
	 * Byte 0 is the total packet length including the header; every send reuses buffer, which must
	 * hold at least 20 bytes.
	 */
	private void sendReviveRequest() {
		this.buffer[0] = 4;
		this.buffer[1] = 102;
		this.buffer[2] = 114;
		this.buffer[3] = 114;
		RelayConnector.send(this.buffer);
	}

	private void sendAttributePoint(final int attribute) {
		this.buffer[0] = 6;
		this.buffer[1] = 102;
		this.buffer[2] = 105;
		this.buffer[3] = 97;
		this.buffer[4] = (byte)attribute;
		// Stats are sent as a single byte, so values over 127 wrap; attribute must be 0..6.
		this.buffer[5] = (byte)this.attributeSteps[this.attributeSelection];
		RelayConnector.send(this.buffer);
	}

	private void sendCreditsRequest() {
		this.buffer[0] = 5;
		this.buffer[1] = 102;
		this.buffer[2] = 103;
		this.buffer[3] = 99;
		this.buffer[4] = this.creditsPage;
		RelayConnector.send(this.buffer);
	}

	private void sendBuy(int itemId, int ownerId, int price, int units)
	{
		// packet length, then a three-byte command code, then the payload
		buffer[0] = (byte)20;
		buffer[1] = (byte)102;
		buffer[2] = (byte)98;
		buffer[3] = (byte)111;
		GameScreen.writeInt(itemId, buffer, 4);
		GameScreen.writeInt(ownerId, buffer, 8);
		GameScreen.writeInt(price, buffer, 12);
		GameScreen.writeInt(units, buffer, 16);
		RelayConnector.send(buffer);
	}

	private void sendDialogueRequest(int npcId, int option)
	{
		buffer[0] = (byte)12;
		buffer[1] = (byte)102;
		buffer[2] = (byte)100;
		buffer[3] = (byte)103;
		GameScreen.writeInt(npcId, buffer, 4);
		GameScreen.writeInt(option, buffer, 8);
		RelayConnector.send(buffer);
	}

	private void sendQuestDetailRequest(int questId)
	{
		buffer[0] = (byte)8;
		buffer[1] = (byte)102;
		buffer[2] = (byte)113;
		buffer[3] = (byte)100;
		GameScreen.writeInt(questId, buffer, 4);
		RelayConnector.send(buffer);
	}

	private void sendQuestListRequest() {
		GraphicsUtil.reset(questList);
		buffer[0] = (byte)4;
		buffer[1] = (byte)102;
		buffer[2] = (byte)113;
		buffer[3] = (byte)103;
		RelayConnector.send(buffer);
	}

	private void sendQuestDelete(int questId)
	{
		buffer[0] = (byte)8;
		buffer[1] = (byte)102;
		buffer[2] = (byte)113;
		buffer[3] = (byte)108;
		GameScreen.writeInt(questId, buffer, 4);
		RelayConnector.send(buffer);
	}
	
	private void removeCharacter(int id)
	{
		// Entries are keyed by the decimal string of the id.
		characterTable.remove(new StringBuffer().append("").append(id).toString());
		if ((id == currentCharId) && (screenState == 81 || screenState == 82))
		{
			currentCharId = -1;
			currentCharName = null;
		}
		else if ((id != characterId)
				 && (screenState == 80 || screenState == 12 || screenState == 29
					 || screenState == 30))
		{
			if (selectedIndex >= 0 && selectedIndex < actorSlots.length)
			{
				currentEntry = actorSlots[selectedIndex];
				if (currentEntry != null && currentEntry.id == id)
				{
					actorSlots[selectedIndex] = null;
					selectedIndex = 0;
					if (collectNearbyCharacters(true, 0, true) > 0
						&& actorSlots[selectedIndex] != null)
						GraphicsUtil.setText(statusLabel, new StringBuffer().append
														(actorSlots[selectedIndex].name).append
														(" (L.").append
														(actorSlots[selectedIndex].level)
														.append(")").toString());
					else if (screenState == 29 || screenState == 30)
						resetToAction();
					else
						showError("No one in range.", gameState, 0);
					lastActionTime = lastUpdateTime;
				}
			}
		}
		else if (id == characterId)
		{
			active = false;
			keyHeld = false;
		}
		for (int index = listBox.entries.size() - 1; index >= 0; index--)
		{
			// Only list items in state 0 whose id matches are removed.
			if ((senderIds[index] == id) && GraphicsUtil.getEntryIcon(listBox, index) == 0) {
				GraphicsUtil.removeEntry(listBox, index);
				System.arraycopy(senderIds, index + 1, senderIds, index, senderIds.length - index - 1);
			}
		}
	}

	/**
	 * Decodes a big-endian 16-bit two's-complement value: bytes FF FF give 0x7FFF - 32768 = -1.
	 */
	public static final int readShort(byte a, byte b)
	{
		int result = ((int) a & 0x7f) << 8 | ((int) b & 0xff);
		if ((a & 0x80) == 128)
			result -= (Short.MAX_VALUE + 1);
		return result;
	}

	/**
	 * Decodes a big-endian 32-bit two's-complement value, as written by writeInt.
	 */
	public static final int readInt(byte a, byte b, byte c, byte d)
	{
		int result = ((int) a & 0x7f) << 24 | ((int) b & 0xff) << 16
					 | ((int) c & 0xff) << 8 | ((int) d & 0xff);
		// Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE, so this sets the sign bit: FF FF FF FF
		// gives 0x7FFFFFFF + MIN_VALUE = -1.
		if ((a & 0x80) == 128)
			result += (Integer.MAX_VALUE + 1);
		return result;
	}

	/**
	 * Writes the low 16 bits big-endian; values outside -32768..32767 are truncated, and readShort
	 * reads them back.
	 */
	public static final void writeShort(int val, byte[] buffer, int currentPosition)
	{
		buffer[currentPosition] = (byte) (val >> 8 & 0x7f);
		buffer[currentPosition + 1] = (byte) (val & 0xff);
		if (val < 0)
			buffer[currentPosition] = (byte) (buffer[currentPosition] | 0x80);
	}

	/**
	 * The 7-bit mask plus the sign bit on negatives gives the same bytes as plain two's
	 * complement, so -1 becomes FF FF FF FF.
	 */
	public static final void writeInt(int val, byte[] buffer, int currentPosition)
	{
		buffer[currentPosition] = (byte) (val >> 24 & 0x7f);
		buffer[currentPosition + 1] = (byte) (val >> 16 & 0xff);
		buffer[currentPosition + 2] = (byte) (val >> 8 & 0xff);
		buffer[currentPosition + 3] = (byte) (val & 0xff);
		if (val < 0)
			buffer[currentPosition] = (byte) (buffer[currentPosition] | 0x80);
	}

	/**
	 * Runs once; later calls are ignored until triggerPending is cleared.
	 */
	private void handleTrigger(byte flags) {
		if (!this.triggerPending) {
			this.triggerPending = true;
			// Flag 0x20 freezes movement for 5000 ms and records the screen position for the
			// damage display.
			if ((flags & 0x20) == 0x20) {
				this.keyHeld = false;
				this.movePending = false;
				this.cooldown = 5000L;
				// Tiles are 24 px: triggerTileX 3 with viewX 40 gives 72 - 40 + 9 = 41.
				this.damageX = this.triggerTileX * 24 - this.viewX + 9;
				// The extra 20 matches the vertical offset that centerViewport adds to screen
				// positions.
				this.damageY = this.triggerTileY * 24 - this.viewY + 6 + 20;
			}
			sendTriggerTile();
		}
	}

	/**
	 * Puts the player about half a screen from the top-left corner, then clamps the view to the
	 * map and shifts the player's screen offset by the same amount.
	 */
	private void centerViewport(int x, int y) {
		int halfWidth = GameScreen.screenWidth / 2 - 10;
		int halfHeight = GameScreen.screenHeight / 2 - 10;
		this.viewX = x - halfWidth;
		this.playerOffsetX = halfWidth;
		if (this.viewX + GameScreen.screenWidth > this.mapWidth * 24) {
			final int overflowX = this.viewX + GameScreen.screenWidth - this.mapWidth * 24;
			this.viewX -= overflowX;
			this.playerOffsetX += overflowX;
		}
		// If the map is narrower than the screen, the view is pinned to 0 after the right-edge
		// shift.
		if (this.viewX < 0) {
			this.playerOffsetX += this.viewX;
			if (this.playerOffsetX < 0) {
				this.playerOffsetX = 0;
			}
			this.viewX = 0;
		}
		this.viewY = y - halfHeight;
		this.playerOffsetY = halfHeight;
		if (this.viewY + GameScreen.screenHeight > this.mapHeight * 24) {
			final int overflowY = this.viewY + GameScreen.screenHeight - this.mapHeight * 24;
			this.viewY -= overflowY;
			this.playerOffsetY += overflowY;
		}
		if (this.viewY < 0) {
			this.playerOffsetY += this.viewY;
			if (this.playerOffsetY < 0) {
				this.playerOffsetY = 0;
			}
			this.viewY = 0;
		}
		// Screen offsets include 20 px at the top; player.y removes it again so it stays in map
		// coordinates.
		this.playerOffsetY += 20;
		if (this.player != null) {
			this.player.posX = (short)(this.viewX + this.playerOffsetX);
			this.player.posY = (short)(this.viewY + this.playerOffsetY - 20);
		}
	}
	
	/**
	 * Method layoutScreen.
	 * Layout current screen.
	 */
	private void layoutScreen() {
		// Builds or refreshes widgets for the current gameState. State 0 creates every widget,
		// state 11 refills listBox according to screenState, and state 17 builds the gameplay HUD
		// once and then resets the list on every pass. Any other state only logs memory.
		switch (gameState) {
		case 0:
			// load the font image
			try {
				// If the image fails to load, a message is printed only when debugLevel is above
				// 0, and the font is still built from chatFontImage.
				chatFontImage = CalraRel.createImage("/chatfont.png", "d");
			} catch (IOException e) {
				if (GameScreen.debugLevel > 0) CalraRel.out.println("error loading image");
			}
			// create and map fonts
			font = new BitmapFont(chatFontImage, 72, 5, 6, 26);
			font.mapStandardCharset(true);
			// setup graphics
			GraphicsUtil.setClip(0, 0, screenWidth, canvasHeight);
			GraphicsUtil.init();
			// The setColors call without a widget argument comes before each group of create calls
			// below it. Keep each such call ahead of the creates it belongs to.
			GraphicsUtil.setColors(0xCCCCCC, 0xCCCCCC, 0x80, 0x80);
			// Create [OK] button
			okButton = GraphicsUtil.createLabel(
					1,
					20 + screenHeight + 1,
					" OK ",
					font,
					false);
			// Create [YES] button
			yesButton = GraphicsUtil.createLabel(
					1,
					20 + screenHeight + 1,
					" YES ",
					font,
					false);
			// Create [NO] button
			noButton = GraphicsUtil.createLabel(
					1,
					20 + screenHeight + 1,
					" NO ",
					font,
					false);
			GraphicsUtil.setPadding(okButton, 2, 2);
			GraphicsUtil.setPadding(yesButton, 2, 2);
			GraphicsUtil.setPadding(noButton, 2, 2);
			// The NO button shares the OK and YES row but takes a position derived from the screen
			// width. With screenWidth 176 and minHeight 30 the value is 145. The Close and Game
			// buttons follow the same rule.
			noButton.x = screenWidth - noButton.width - 1;
			// make [Select] button with label text
			selectLabelButton = GraphicsUtil.createLabel(
					1,
					20 + screenHeight + 1,
					"Select",
					font,
					false);
			// make [Close] button with label text
			closeButton = GraphicsUtil.createLabel(
					1,
					20 + screenHeight + 1,
					"Close",
					font,
					false);
			GraphicsUtil.setPadding(selectLabelButton, 2, 2);
			GraphicsUtil.setPadding(closeButton, 2, 2);
			closeButton.x = screenWidth - closeButton.width - 1;
			// make [Select] and [Game] buttons
			leftCommandBox = GraphicsUtil.createLabel(
					1,
					20 + screenHeight + 1,
					"Select",
					font,
					false);
			rightCommandBox = GraphicsUtil.createLabel(
					1,
					20 + screenHeight + 1,
					"Game",
					font,
					false);
			GraphicsUtil.setPadding(leftCommandBox, 2, 2);
			GraphicsUtil.setPadding(rightCommandBox, 2, 2);
			rightCommandBox.x = screenWidth - rightCommandBox.width - 1;
			// create health bar
			GraphicsUtil.setColors(0xCC9900, 0xFFCC00, 0x000000, 0xCC6600);
			mapProgressBar = GraphicsUtil.createBar(
					0, 0, 96, 5);
			GraphicsUtil.setColors(mapProgressBar, 0x009900, 0x00FF00, 0x000000, 0x000000);
			GraphicsUtil.setPadding(mapProgressBar, 1, 1);
			GraphicsUtil.moveTo(mapProgressBar, 0, 20);
			GraphicsUtil.centerHorizontally(mapProgressBar, 0, screenWidth);
			// create gfxProgressBar bar
			gfxProgressBar = GraphicsUtil.createBar(
					0, 0, 96, 5);
			GraphicsUtil.setColors(gfxProgressBar, 0x009900, 0x00FF00, 0x000000, 0x000000);
			GraphicsUtil.setPadding(gfxProgressBar, 1, 1);
			// The position depends on mapProgressBar's minWidth and paddingX, so mapProgressBar must be
			// padded before this call.
			GraphicsUtil.moveTo(gfxProgressBar, 0, mapProgressBar.y + mapProgressBar.height + 20);
			GraphicsUtil.centerHorizontally(gfxProgressBar, 0, screenWidth);
			// create a sprite group to hold the login widgets
			loginMenu = GraphicsUtil.create(0, 0, 96, 96, 5);
			GraphicsUtil.setPadding(loginMenu, 1, 2);
			GraphicsUtil.addTitle(loginMenu, "LOGIN", font, 0);
			GraphicsUtil.setColors(loginMenu, 0x999999, 0x999999, 0x666666, 0x666666);
			// Create [Username] and [Password] labels
			usernameLabel = GraphicsUtil.createLabel(13, 5, "Username", font, true);
			passwordLabel = GraphicsUtil.createLabel(13, 34, "Password", font, true);
			passwordLabel.focusable = true;
			loadingBanner = GraphicsUtil.createLabel(0, 0, "http://studio.example", font, true);
			loadingBanner.focusable = true;
			GraphicsUtil.centerHorizontally(loadingBanner, 0, screenWidth);
			// Create [Username] and [Password] fields
			usernameField = GraphicsUtil.createField(13, 13, 64, font.charHeight + 8, 10, font, 0xCCCCCC);
			GraphicsUtil.setPadding(usernameField, 2, 2);
			usernameField.textColor = 0x800000;
			passwordField = GraphicsUtil.createField(13, 42, 64, font.charHeight + 8, 10, font, 0xCCCCCC);
			passwordField.textColor = 0x800000;
			GraphicsUtil.setPadding(passwordField, 2, 2);
			passwordField.masked = true;
			GraphicsUtil.addChild(loginMenu, usernameLabel, 0);
			GraphicsUtil.addChild(loginMenu, usernameField, 1);
			GraphicsUtil.addChild(loginMenu, passwordLabel, 2);
			GraphicsUtil.addChild(loginMenu, passwordField, 3);
			// Index 1 is usernameField, so focus starts on the field rather than on its label.
			GraphicsUtil.setSelectedIndex(loginMenu, 1);
			// Centering is done after all children are added, so the final group size is the one
			// that gets centered.
			GraphicsUtil.centerIn(loginMenu, 0, 0, screenWidth, canvasHeight);
			// create game server selection list
			if (15 > font.charHeight) {
				iconOffsetX = 15 - font.charHeight;
			} else {
				iconOffsetX = font.charHeight - 15;
			}
			listBox = GraphicsUtil.create(0, 0, 96, 82, iconOffsetX, 2, 16, font);
			listBox.drawBackground = true;
			listBox.drawShadow = false;
			GraphicsUtil.setColors(listBox, 0x99cc, 0x99cc, 0, 0x66cc);
			// The panel size is taken from listBox and the font height, so listBox must be
			// created first. With charHeight 6, the second size is listBox.paddingX + 27.
			listPanel = GraphicsUtil.create(0, 0, listBox.width + 6, listBox.height + 15 + 2 * font.charHeight, 1);
			GraphicsUtil.setPadding(listPanel, 1, 2);
			GraphicsUtil.setColors(listPanel, 0x999999, 0x999999, 0x666666, 0x666666);
			// This replaces the earlier offset with one taken from the finished listBox. Code
			// that runs after this point sees this value, not the font-based one.
			iconOffsetX = listBox.y + listBox.height + 2;
			GraphicsUtil.addChild(listPanel, listBox, 0);
			GraphicsUtil.addTitle(listPanel, "Select a Server", font, 0);
			GraphicsUtil.fitToContent(listPanel, true, true);
			GraphicsUtil.centerIn(listPanel, 0, 0, screenWidth, canvasHeight);
			GraphicsUtil.setSelectedIndex(listPanel, 0);
			// ------------- gameplay screen ----------------------------------
			// create the "Player: <name>" status label
			statusLabel = GraphicsUtil.create(
					0,
					20,
					screenWidth,
					font.charHeight + 4,
					"Player: ",
					30,
					font,
					false);
			GraphicsUtil.setPadding(statusLabel, 1, 1);
			GraphicsUtil.setColors(statusLabel, 0x000000, 0xCCCCCC, 0x333399, 0x333399);
			// create the "Peaceful Area" banner (green theme)
			areaBannerSprite = GraphicsUtil.create(
					0,
					20 + screenHeight - (font.charHeight + 4),
					screenWidth,
					font.charHeight + 4,
					"Peaceful Area",
					15,
					font,
					false);
			GraphicsUtil.setPadding(areaBannerSprite, 1, 1);
			GraphicsUtil.setColors(areaBannerSprite, 0x00, 0x00, 0x6600, 0x6600);
			// create main menu header label
			topListLabel = GraphicsUtil.create(0, 0, 118, 63, null, 128, font, false);
			GraphicsUtil.setPadding(topListLabel, 1, 3);
			GraphicsUtil.setColors(topListLabel, 0x666666, 0x666666, 0x3300, 0x3300);
			GraphicsUtil.centerHorizontally(topListLabel, 0, screenWidth);
			// create exit confirm panel
			messageBox = GraphicsUtil.createLabel(0, 0, "Really Exit?", font, false);
			GraphicsUtil.setPadding(messageBox, 1, 10);
			GraphicsUtil.setColors(messageBox, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);
			// create bytes counter
			bytesLabel = GraphicsUtil.createLabel(0, 0, "bytes:0000000000", font, false);
			GraphicsUtil.setPadding(bytesLabel, 1, 1);
			// The y position uses this widget's own paddingX, so setPadding must come before
			// moveTo. The same order holds for the other widgets moved relative to bottomMargin.
			GraphicsUtil.moveTo(bytesLabel, 0, canvasHeight - bottomMargin - bytesLabel.height);
			// create loading panel with "Please wait.." label
			messageLabel = GraphicsUtil.createLabel(0, 0, "Please Wait..", font, false);
			GraphicsUtil.setPadding(messageLabel, 1, 2);
			GraphicsUtil.centerIn(messageLabel, 0, 0, screenWidth, canvasHeight);
			messageLabel.focusable = true;
			// create character name dialog
			characterNamePanel = GraphicsUtil.create(0, 0, 96, 36, 1);
			GraphicsUtil.setPadding(characterNamePanel, 1, 5);
			GraphicsUtil.setColors(characterNamePanel, 0x999999, 0x999999, 0x666666, 0x666666);
			// create the character name field
			characterNameField = GraphicsUtil.createField(0, 0, 92, font.charHeight + 4, 10, font, 0xCCCCCC);
			characterNameField.textColor = 0x800000;
			GraphicsUtil.addTitle(characterNamePanel, "Character name", font, 0);
			GraphicsUtil.addChild(characterNamePanel, characterNameField, 0);
			GraphicsUtil.setSelectedIndex(characterNamePanel, 0);
			GraphicsUtil.fitToContent(characterNamePanel, false, true);
			GraphicsUtil.centerIn(characterNamePanel, 0, 0, screenWidth, canvasHeight);
			// ----------------------------------------------------------------
			// create the action menu
			GraphicsUtil.setColors(0, 0xCC6600, 0, 0xCC6600);
			optionsMenu = GraphicsUtil.create(0, 0, 1, 2, 4, 8, font);
			GraphicsUtil.setColors(optionsMenu, 0xFFCC00, 0xFFCC00, 0, 0);
			GraphicsUtil.moveTo(optionsMenu, 0, canvasHeight - bottomMargin - optionsMenu.height);
			// create the hover menu
			itemMenu = GraphicsUtil.create(0, 0, 1, 2, 4, 7, font);
			GraphicsUtil.setColors(itemMenu, 0xFFCC00, 0xFFCC00, 0, 0);
			// items for sale panel --------------------------------------------------------------------
			GraphicsUtil.setColors(0xCC9900, 0xFFCC00, 0, 0xCC6600);
			saleMenu = GraphicsUtil.create(0, 0, 96, 50, 4);
			GraphicsUtil.setPadding(saleMenu, 1, 6);
			GraphicsUtil.setColors(saleMenu, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);
			saleUnitsLabel = GraphicsUtil.createLabel(2, 12, "Units:", font, true);
			saleUnitsField = GraphicsUtil.createField(0, saleUnitsLabel.y + saleUnitsLabel.height + 2, 92, font.charHeight + 4, 3, font, 0xCCCCCC);
			saleUnitsField.textColor = 0x660000;
			saleUnitsField.numeric = true;
			GraphicsUtil.addTitle(saleMenu, "Set item for sale", font, 0);
			GraphicsUtil.addChild(saleMenu, saleUnitsLabel, 0);
			GraphicsUtil.addChild(saleMenu, saleUnitsField, 1);
			GraphicsUtil.fitToContent(saleMenu, true, true);
			GraphicsUtil.centerIn(saleMenu, 0, 0, screenWidth, canvasHeight);
			// items for drop panel --------------------------------------------------------------------
			dropPanel = GraphicsUtil.create(0, 0, 96, 50, 3);
			GraphicsUtil.setPadding(dropPanel, 1, 6);
			GraphicsUtil.setColors(dropPanel, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);
			GraphicsUtil.addTitle(dropPanel, "Drop item", font, 0);
			dropUnitsLabel = GraphicsUtil.createLabel(2, 12, "Units:", font, true);
			dropField = GraphicsUtil.createField(0, dropUnitsLabel.y + dropUnitsLabel.height + 6, 50, font.charHeight + 8, 3, font, 0xCCCCCC);
			dropField.textColor = 0x660000;
			dropField.numeric = true;
			GraphicsUtil.setPadding(dropField, 2, 2);
			// The checkbox geometry is taken from dropField, so dropField and its padding must be
			// set up first.
			dropCheckbox = GraphicsUtil.create(dropField.x + dropField.width + 7, dropField.y, dropField.height, dropField.height, null);
			GraphicsUtil.setColors(dropCheckbox, -1, 0xFFFFFF, -1, -1);
			dropCheckbox.drawShadow = false;
			dropCheckbox.drawBackground = false;
			GraphicsUtil.addChild(dropPanel, dropUnitsLabel, 0);
			GraphicsUtil.addChild(dropPanel, dropField, 1);
			GraphicsUtil.addChild(dropPanel, dropCheckbox, 2);
			GraphicsUtil.fitToContent(dropPanel, true, true);
			GraphicsUtil.centerIn(dropPanel, 0, 0, screenWidth, canvasHeight);
			// quest book panel ------------------------------------------------------------------------
			questList = GraphicsUtil.create(0, 0, screenWidth - 6, 94, 10, 12, 10, font);
			questList.drawBackground = true;
			questList.drawShadow = false;
			entryList = GraphicsUtil.create(0, 3, screenWidth - 6, 22, 2, 4, 1, font);
			entryList.drawBackground = false;
			entryList.drawShadow = false;
			GraphicsUtil.setColors(entryList, 0xFFCC00, 0xFFCC00, 0x404040, 0x404040);
			// The height leaves room for the rows around it. With charHeight 6 this is 84 - (2 *
			// 10 + 6) - 6 = 52.
			questTextLabel = GraphicsUtil.create(0, entryList.height + 2, screenWidth - 6, 84 - (2 * (font.charHeight + 4) + font.charHeight) - 6, "--", 100, font, false);
			GraphicsUtil.setColors(questTextLabel, 0xFFCC00, 0xFFCC00, 0x500000, 0x500000);
			GraphicsUtil.setPadding(questTextLabel, 1, 3);
			// The y position comes from questTextLabel's extents after setPadding, so the label must
			// be padded first. The -1 makes the two widgets overlap by one pixel.
			questLocationLabel = GraphicsUtil.create(0, questTextLabel.y + questTextLabel.height - 1, screenWidth - 6, 2 * font.charHeight + 4, "--", 36, font, false);
			questLocationLabel.focusable = true;
			questLocationLabel.pressed = true;
			GraphicsUtil.setColors(questLocationLabel, 0xFFCC00, 0xFFCC00, 0x404040, 0x404040);
			questBookPanel = GraphicsUtil.create(0, 0, screenWidth, 100 + font.charHeight + 3, 4);
			GraphicsUtil.setColors(questBookPanel, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
			GraphicsUtil.setPadding(questBookPanel, 1, 2);
			GraphicsUtil.addTitle(questBookPanel, "Quest book", font, 0);
			GraphicsUtil.addChild(questBookPanel, questList, 0);
			GraphicsUtil.addChild(questBookPanel, entryList, 1);
			GraphicsUtil.addChild(questBookPanel, questTextLabel, 2);
			GraphicsUtil.addChild(questBookPanel, questLocationLabel, 3);
			GraphicsUtil.moveTo(questBookPanel, 0, canvasHeight - bottomMargin - questBookPanel.height);
			// This runs only after all four quest widgets are children of the panel.
			setQuestBookMode(false, false);
			// game menu -------------------------------------------------------------------------------
			GraphicsUtil.setColors(0, 0x707070, 0x50, 0x707070);
			mainMenu = GraphicsUtil.create(0, 0, 2, 2, 9, 4, font);
			GraphicsUtil.setColors(mainMenu, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
			GraphicsUtil.addMenuItem(mainMenu, "Sound options..", 0, false, true);
			GraphicsUtil.addMenuItem(mainMenu, "Network Traffic", 1, false, true);
			GraphicsUtil.addMenuItem(mainMenu, "View credits", 2, false, true);
			GraphicsUtil.addMenuItem(mainMenu, "Exit Game", 3, false, true);
			// When soundAvailable is false, item 0 gets different flags and the initial selection
			// moves to item 1. Otherwise the selection starts on item 0.
			if (!soundAvailable) {
				GraphicsUtil.disableMenuItem(mainMenu, 0, false, true);
				GraphicsUtil.setSelectedIndex(mainMenu, 1);
			} else {
				GraphicsUtil.setSelectedIndex(mainMenu, 0);
			}
			GraphicsUtil.centerIn(mainMenu, 0, 0, screenWidth, canvasHeight);
			// sound options panel ---------------------------------------------------------------------
			GraphicsUtil.setColors(0xA0A0A0, 0xCCCCCC, 0x50, 0x707070);
			soundMenu = GraphicsUtil.create(0, 0, 103, 48, 2);
			GraphicsUtil.setColors(soundMenu, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
			GraphicsUtil.setPadding(soundMenu, 1, 2);
			GraphicsUtil.addTitle(soundMenu, "Sound options", font, 0);
			// The music label text is chosen from musicEnabled only when this layout runs.
			if (musicEnabled) {
				musicLabel = GraphicsUtil.createLabel(4, 3, "Music:  ON", font, false);
			} else {
				musicLabel = GraphicsUtil.createLabel(4, 3, "Music:  OFF", font, false);
			}
			volumeLabel = GraphicsUtil.createLabel(4, 19, "Volume:   ", font, false);
			GraphicsUtil.addChild(soundMenu, musicLabel, 0);
			GraphicsUtil.addChild(soundMenu, volumeLabel, 1);
			GraphicsUtil.setSelectedIndex(soundMenu, 0);
			soundMenu.anchorRight = -200;
			soundMenu.anchorBottom = -200;
			GraphicsUtil.centerIn(soundMenu, 0, 0, screenWidth, canvasHeight);
			// The slider is placed from soundMenu's values after centerIn, so it must follow
			// that call. It is not added as a child of the panel.
			volumeSlider = GraphicsUtil.createBar(soundMenu.x + 64, soundMenu.y + 31, 30, 10);
			GraphicsUtil.setColors(volumeSlider, 0x009900, 0x00FF00, 0, 0);
			// credits panel
			creditsLabel = GraphicsUtil.create(0, 0, 128, 58, "\n\nloading credits...\n\n\nplease wait", 128, font, false);
			GraphicsUtil.setPadding(creditsLabel, 1, 4);
			creditsLabel.focusable = true;
			GraphicsUtil.centerIn(creditsLabel, 0, 0, screenWidth, canvasHeight);
			passwordLabel = GraphicsUtil.createLabel(13, 34, "Password", font, true);
			passwordLabel.focusable = true;
			loadingBanner = GraphicsUtil.createLabel(0, 0, "http://studio.example", font, true);
			loadingBanner.focusable = true;
			GraphicsUtil.centerHorizontally(loadingBanner, 0, screenWidth);
			Widget.softKeyCode = -6;
			break;
		case 11:
			switch (this.screenState) {
			case 0:
				GraphicsUtil.reset(listBox);
				// Icon sizing and panel centering happen only on the first pass. Later passes keep
				// the earlier size and position, but the title is replaced every time.
				if (!characterIconsDrawn) {
					GraphicsUtil.resizeList(listBox, listBox.width + 12, listBox.height + 48, listBox.rowPadding + 8, listBox.indent);
					GraphicsUtil.setIconSize(listBox, 4, 20, 20);
				}
				GraphicsUtil.disableMenuItem(optionsMenu, 2, false, true);
				GraphicsUtil.disableMenuItem(optionsMenu, 3, false, true);
				// The same classIcons strip is used with iconOffsetY 100 here and 60 on the class
				// screen. Icon i uses i * 20, which steps in the 20 by 20 cells set just above.
				iconOffsetY = 5 * 20;
				GraphicsUtil.setIconImage(listBox, 0, classIcons, iconOffsetY, 0 * 20);
				GraphicsUtil.setIconImage(listBox, 1, classIcons, iconOffsetY, 1 * 20);
				GraphicsUtil.setIconImage(listBox, 2, classIcons, iconOffsetY, 2 * 20);
				GraphicsUtil.setIconImage(listBox, 3, classIcons, iconOffsetY, 3 * 20);
				if (!characterIconsDrawn) {
					GraphicsUtil.fitToContent(listPanel, true, true);
					GraphicsUtil.centerIn(listPanel, 0, 0, screenWidth, canvasHeight);
				}
				GraphicsUtil.addTitle(listPanel, "Select character", font, 0);
				characterIconsDrawn = true;
				break;
			case 71:
				// The list is cleared before items are added, so repeated visits do not pile up
				// entries. Each item's value equals its index and icon slot, from 0 to 3.
				GraphicsUtil.reset(listBox);
				iconOffsetY = 3 * 20;
				GraphicsUtil.setIconImage(listBox, 0, classIcons, iconOffsetY, 0 * 20);
				GraphicsUtil.setIconImage(listBox, 1, classIcons, iconOffsetY, 1 * 20);
				GraphicsUtil.setIconImage(listBox, 2, classIcons, iconOffsetY, 2 * 20);
				GraphicsUtil.setIconImage(listBox, 3, classIcons, iconOffsetY, 3 * 20);
				GraphicsUtil.addTitle(listPanel, "Select class", font, 0);
				GraphicsUtil.addEntry(listBox, "Human", null);
				GraphicsUtil.setEntryIcon(listBox, 0, 0);
				GraphicsUtil.addEntry(listBox, "Elf", null);
				GraphicsUtil.setEntryIcon(listBox, 1, 1);
				GraphicsUtil.addEntry(listBox, "Dwarf", null);
				GraphicsUtil.setEntryIcon(listBox, 2, 2);
				GraphicsUtil.addEntry(listBox, "Orc", null);
				GraphicsUtil.setEntryIcon(listBox, 3, 3);
				break;
			default:
				break;
			}
			break;
		case 17:
			// firstRun is static, so this block runs once per class, not once per screen. It is
			// cleared before any work is done.
			if (GameScreen.firstRun) {
				GameScreen.firstRun = false;
				// clean up..
				loginMenu = null;
				usernameField = null;
				passwordField = null;
				System.gc();
				// set the menu titles
				setLeftSoftKey("Action");
				setRightSoftKey("Game");
				GraphicsUtil.setColors(0x999999, 0xFFCC00, 0x993333, 0xCC6600);
				// create the "00" label
				levelLabel = GraphicsUtil.createLabel(
						screenWidth - font.charWidth * 2 - 4 - (16 - font.charHeight - 4),
						0,
						"00",
						font,
						false);
				// The vertical padding is (16 - charHeight - 4) / 2, which is 3 for charHeight 6.
				// Integer division drops the half pixel when the result is odd.
				GraphicsUtil.setPadding(levelLabel, 2, (16 - font.charHeight - 4) / 2);
				GraphicsUtil.setColors(levelLabel, 0x999999, 0x999999, 0x00, 0x00);
				// x depends on levelLabel.minHeight, so levelLabel must exist and be padded first. A
				// width of charWidth * 8 + 2 fits the 8 characters of "X:000000", which is 42 for
				// charWidth 5.
				experienceLabel = GraphicsUtil.create(
						screenWidth - font.charWidth * 8 - 2 - levelLabel.width,
						0,
						font.charWidth * 8 + 2,
						font.charHeight + 2,
						"X:000000",
						8,
						font,
						false);
				GraphicsUtil.setPadding(experienceLabel, 1, 0);
				GraphicsUtil.setColors(experienceLabel, 0x994800, 0x994800, -1, -1);
				// This uses the same x as experienceLabel and is placed from experienceLabel's extents, so
				// it stacks against that widget.
				goldLabel = GraphicsUtil.create(
						screenWidth - font.charWidth * 8 - 2 - levelLabel.width,
						experienceLabel.y + experienceLabel.height,
						font.charWidth * 8 + 2,
						font.charHeight + 2,
						"G:000000",
						8,
						font,
						false);
				GraphicsUtil.setPadding(goldLabel, 1, 0);
				GraphicsUtil.setColors(goldLabel, 0x994800, 0x994800, -1, -1);
				GraphicsUtil.setColors(0, 0xCC6600, 0, 0xCC6600);
				talkMenu = GraphicsUtil.create(0, 0, 2, 1, 4, 3, font);
				GraphicsUtil.setColors(talkMenu, 0xFFCC00, 0xFFCC00, 0, 0);
				GraphicsUtil.addMenuItem(talkMenu, "Talk to player ..", 0, false, true);
				GraphicsUtil.addMenuItem(talkMenu, "Talk to all", 1, false, true);
				GraphicsUtil.addMenuItem(talkMenu, "Messages", 2, false, true);
				GraphicsUtil.setSelectedIndex(talkMenu, 0);
				// input field
				GraphicsUtil.setColors(0xCC9900, 0xFFCC00, 0, 0xCC6600);
				chatPanel = GraphicsUtil.create(0, 0, screenWidth, 40, 2);
				GraphicsUtil.setPadding(chatPanel, 1, 1);
				GraphicsUtil.setColors(chatPanel, 0xCCCCCC, 0xCCCCCC, 0, 0);
				chatHistory = GraphicsUtil.create(0, 0, chatPanel.width - 4, font.charHeight * 3 + 4, null, 256, font, true);
				chatHistory.textColor = 0x660000;
				chatHistory.drawShadow = false;
				GraphicsUtil.setPadding(chatHistory, 1, 1);
				chatField = GraphicsUtil.createField(0, chatHistory.y + chatHistory.height + 1, chatPanel.width - 4, font.charHeight + 4, buttonWidth, font, 0xCCCCCC);
				chatField.textColor = 0x800000;
				// grow the panel by one line when the input does not fit in one
				if (buttonWidth * font.charWidth > chatPanel.width - 8) {
					// All three adjustments use the same charHeight, so they must change together
					// or the panel and field will no longer line up.
					chatPanel.height += font.charHeight;
					chatPanel.y -= font.charHeight;
					chatField.height += font.charHeight;
					GraphicsUtil.setFont(chatField, font);
				}
				GraphicsUtil.addChild(chatPanel, chatHistory, 0);
				GraphicsUtil.addChild(chatPanel, chatField, 1);
				GraphicsUtil.setSelectedIndex(chatPanel, 1);
				GraphicsUtil.fitToContent(chatPanel, true, true);
				GraphicsUtil.moveTo(chatPanel, 0, canvasHeight - bottomMargin - chatPanel.height);
				// dialog list item icon size
				GraphicsUtil.setIconSize(listBox, 2, 15, 15);
				GraphicsUtil.setIconImage(listBox, 0, hudImage, 16, 16);
				GraphicsUtil.setIconImage(listBox, 1, hudImage, 0, 16);
				// message panel ----------------------- first line -------------------------
				GraphicsUtil.addTitle(listPanel, "Messages", font, 0);
				GraphicsUtil.fitToContent(listPanel, true, true);
				// create message list (dark green theme)
				messageList = GraphicsUtil.create(
						0,
						20 + screenHeight - 16,
						screenWidth,
						16,
						null,
						68,
						font,
						false);
				GraphicsUtil.setColors(messageList, 0xCCCCCC, 0xCCCCCC, 0x4800, 0x4800);
				messageList.focusable = true;
				messageList.pressed = true;
				// inventory items
				descriptionBox = GraphicsUtil.create(
						4,
						66,
						screenWidth,
						2 * font.charHeight,
						null,
						48,
						font,
						false);
				GraphicsUtil.setPadding(descriptionBox, 0, 0);
				GraphicsUtil.setColors(descriptionBox, -1, -1, -1, -1);
				GraphicsUtil.clearText(characterNameField);
				// create the bottom panel
				dialoguePanel = GraphicsUtil.create(0, 0, screenWidth, 24 + 23 + 23 + 3, 3);
				GraphicsUtil.setPadding(dialoguePanel, 1, 1);
				GraphicsUtil.setColors(dialoguePanel, 0xCCCCCC, 0xCCCCCC, 0x00, 0x00);
				GraphicsUtil.moveTo(dialoguePanel, 0, canvasHeight - bottomMargin - dialoguePanel.height);
				// create the top bar
				if (screenWidth < 176) {
					dialogueText = GraphicsUtil.create(0, dialoguePanel.y - 36 - 4, screenWidth, 36, null, 96, font, false);
				} else {
					dialogueText = GraphicsUtil.create(0, dialoguePanel.y - 30 - 4, screenWidth, 30, null, 96, font, false);
				}
				dialogueText.pressed = true;
				GraphicsUtil.setPadding(dialogueText, 1, 2);
				GraphicsUtil.setColors(dialogueText, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
				// The loop fills slots 2, 1, 0 in that order. Slot 2 - i sits at
				// dialoguePanel.paddingX - 23 * (i + 1) - 4, so slot 2 is at -27 and slot 0 is at
				// -73 from that base. Child indices match the array indices.
				for (int i = 0; i < 3; i++) {
					optionButtons[2 - i] = GraphicsUtil.create(0, dialoguePanel.height - (i + 1) * 23 - 4, screenWidth - 4, 23, null, 64, font, false);
					optionButtons[2 - i].pressed = true;
					GraphicsUtil.setColors(optionButtons[2 - i], -1, -1, 0x404040, 0xCC6600);
					GraphicsUtil.setPadding(optionButtons[2 - i], 1, 2);
					GraphicsUtil.addChild(dialoguePanel, optionButtons[2 - i], 2 - i);
				}
				GraphicsUtil.setSelectedIndex(dialoguePanel, 0);
			}
			// This runs every time state 17 is laid out, not only on the first run.
			GraphicsUtil.reset(listBox);
			// update target text
			GraphicsUtil.setText(statusLabel, "Target: ");
			break;
		default:
			break;
		}
		if (GameScreen.debugLevel > 0) CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");
	}

	/****************************************
	 * Methods
	 */

	private void buildMenu (int menu) {
		// -- fills optionsMenu with the entries of the given menu

		GraphicsUtil.setColors(0, 0xCC6600, 0, 0xCC6600);

		// Reset first so entries of a previously built menu do not remain. An unknown menu number
		// leaves the menu empty.
		GraphicsUtil.resetMenu(optionsMenu, false, true);

		switch (menu) {

		case 0: // first menu
			GraphicsUtil.addMenuItem(optionsMenu, "Select", 0, false, true);
			GraphicsUtil.addMenuItem(optionsMenu, "Create New", 1, false, true);
			return;

		case 1: // second menu
			GraphicsUtil.addMenuItem(optionsMenu, "Show", 0, false, true);
			GraphicsUtil.addMenuItem(optionsMenu, "Delete", 1, false, true);
			return;

		case 2: // quest menu
			GraphicsUtil.addMenuItem(optionsMenu, "Show info ..", 0, false, true);
			GraphicsUtil.addMenuItem(optionsMenu, "Delete quest", 1, false, true);
			return;

		}
	}

	private void buildItemMenu (int menu) {
		// -- fills itemMenu with the entries of the given menu

		GraphicsUtil.setColors(0, 0xCC6600, 0, 0xCC6600);

		GraphicsUtil.resetMenu(itemMenu, false, false);

		switch (menu) {

		case 0: // Item options
			GraphicsUtil.addMenuItem(itemMenu, "Use", 0, false, false);
			GraphicsUtil.addMenuItem(itemMenu, "Equip", 1, false, false);
			GraphicsUtil.addMenuItem(itemMenu, "UnEquip", 2, false, false);
			GraphicsUtil.addMenuItem(itemMenu, "Sale Offer..", 3, false, false);
			GraphicsUtil.addMenuItem(itemMenu, "Cancel Sale", 4, false, false);
			GraphicsUtil.addMenuItem(itemMenu, "Drop", 5, false, false);
			GraphicsUtil.addMenuItem(itemMenu, "Sort Inv.", 6, false, false);
			return;

		case 1: // Character options
			GraphicsUtil.addMenuItem(itemMenu, "Character Stats", 0, false, false);
			GraphicsUtil.addMenuItem(itemMenu, "Edit Details", 1, false, false);
			GraphicsUtil.centerIn(itemMenu, 0, 0, screenWidth, canvasHeight);
			return;

		}
	}

	private boolean buildActionMenu (Enemy item) {
		// -- enables the entries of the item menu (itemMenu) that apply to
		// item and selects the first enabled one.
		// Returns whether any entry is enabled

		if (item == null) return false;

		// Precedence of the selected entry: Use, Equip or UnEquip replaces Drop. Sale entries are
		// selected only when nothing else is.
		menuSelection = -1;
		boolean anyEnabled = false;

		// Drop
		if (item.saleAmount > -2) {
			GraphicsUtil.addMenuItem(itemMenu, null, 5, false, false);
			menuSelection = 5;
			anyEnabled = true;
		}
		else {
			GraphicsUtil.disableMenuItem(itemMenu, 5, false, false);
		}

		// Use / Equip / UnEquip
		if (item.equipped == 0) {
			GraphicsUtil.disableMenuItem(itemMenu, 2, false, false);
			// posX > 0 can always be used. posX == -1 can be used and posX == -2 equipped only
			// while weight*10 fits totalSkill and ammo*10 fits totalMagic.
			if (item.amount > 0 || (
					(item.amount == -1) && (item.requiredSkill*10 <=
					totalSkill && (item.requiredMagic*10 <= totalMagic)))) {
				// can be used
				GraphicsUtil.addMenuItem(itemMenu, null, 0, false, false);
				GraphicsUtil.disableMenuItem(itemMenu, 1, false, false);
				menuSelection = 0;
				anyEnabled = true;
			}
			else if (item.amount == -2 && item.requiredSkill*10 <= totalSkill &&
					(item.requiredMagic * 10 <= totalMagic)) {
				// can be equipped
				GraphicsUtil.disableMenuItem(itemMenu, 0, false, false);
				GraphicsUtil.addMenuItem(itemMenu, null, 1, false, false);
				menuSelection = 1;
				anyEnabled = true;
			}
			else {
				GraphicsUtil.disableMenuItem(itemMenu, 0, false, false);
				GraphicsUtil.disableMenuItem(itemMenu, 1, false, false);
			}
		}
		else {
			// -- can be unequipped
			GraphicsUtil.disableMenuItem(itemMenu, 0, false, false);
			GraphicsUtil.disableMenuItem(itemMenu, 1, false, false);
			GraphicsUtil.addMenuItem(itemMenu, null, 2, false, false);
			menuSelection = 2;
			anyEnabled = true;
		}

		// Sale Offer / Cancel Sale
		if (item.saleAmount < 0) {
			GraphicsUtil.disableMenuItem(itemMenu, 3, false, false);
			GraphicsUtil.disableMenuItem(itemMenu, 4, false, false);
		}
		else if (item.onSale == 0) {
			GraphicsUtil.addMenuItem(itemMenu, null, 3, false, false);
			GraphicsUtil.disableMenuItem(itemMenu, 4, false, false);
			if (menuSelection == -1) menuSelection = 3;
			anyEnabled = true;
		}
		else {
			GraphicsUtil.disableMenuItem(itemMenu, 3, false, false);
			GraphicsUtil.addMenuItem(itemMenu, null, 4, false, false);
			if (menuSelection == -1) menuSelection = 4;
			anyEnabled = true;
		}

		// Sort Inv. is always enabled
		GraphicsUtil.addMenuItem(itemMenu, null, 6, false, false);

		// With nothing enabled but Sort Inv. the selection is left unchanged, and false is
		// returned even though Sort Inv. is enabled.
		if (menuSelection != -1)
			GraphicsUtil.setSelectedIndex(itemMenu, menuSelection);

		return anyEnabled;
	}

	private void loadScreenImages () {
		// -- loads the images needed by the current game state

		// update grid origin (position on screen)
		if (backBuffer == null) {
			gridX = (getWidth()-screenWidth)/2;
			gridY = (getHeight()-canvasHeight)/2;

			if (doubleBuffered == false) {
				backBuffer = Image.createImage(screenWidth, canvasHeight);
				backGraphics = backBuffer.getGraphics();
				screenGraphics = backGraphics;

				frontBuffer = Image.createImage(screenWidth, canvasHeight);
				frontGraphics = frontBuffer.getGraphics();
			}

			if (screenWidth < 176) {
				scrollable = true;
			}
		}

		// Frees memory before decoding the large images of the new state.
		System.gc();
		try {
			switch (gameState) {
			case 0: // intro
				backImage = CalraRel.createImage("/intro.png", "d");
				break;
			case 1:
				backImage = null;
				// The intro image is released and collected before the next state loads.
				System.gc();
				break;
			case 9:
				clearScreen();
				break;
			case 11:
				classIcons = CalraRel.createImage("/players.png", "d");
				break;
			case 17:
				// load the images needed in the game, where not loaded yet
				if (iconImage == null) {
					iconImage = CalraRel.createImage("/items.png", "d");
				}
				if (hudImage == null) {
					hudImage = CalraRel.createImage("/ingame.png", "d");
				}
				if (menuImage == null) {
					menuImage = CalraRel.createImage("/menu.png", "d");
				}
				if (questImage == null) {
					questImage = CalraRel.createImage("/quest.png", "d");
				}

				createBarImage();
				break;
			}
		}
		catch (IOException e) {
			// A failed load is only reported. The image field keeps its earlier value, or null.
			if (debugLevel > 0) CalraRel.out.println(e);
		}

		if (debugLevel > 0) CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");

	}

	// -- Connection methods

	private synchronized void connect () {
		// Calling again while connecting or connected does nothing.
		if ((connectedFlag == false) && (connecting == false)) {
			if (debugLevel > 0) CalraRel.out.println("connecting to: " + serverHost);
			RelayConnector.connect(serverHost, 2);
		}
	}

	public final void disconnect() {
		// disconnect from the server
		if (RelayConnector.isConnected()) RelayConnector.disconnect();
		// Cleared even when no connection was open.
		connectedFlag = false;
	}

	private void showError (String error, int state, int subState) {
		// -- Displays an error in the messageBox.  Sets pendingState, pendingSubState to state, subState

		// if an error is already shown, keep its text
		if (screenState == 50) {
			lastMessage = new String(messageBox.text);
		}
		GraphicsUtil.setText(messageBox, error, false);
		GraphicsUtil.centerIn(messageBox, 0, 0, screenWidth, canvasHeight);
		screenState = 50;
		pendingState = state;
		pendingSubState = subState;
		errorShown = true;
	}

	private void showConfirm (String text) {
		// -- Shows a message in the messageBox, without changing the screen state
		GraphicsUtil.setText(messageBox, text, false);
		GraphicsUtil.centerIn(messageBox, 0, 0, screenWidth, canvasHeight);
		confirmDialogActive = true;
	}

	private void showNotice (String message) {
		// -- shows a message in the messageBox, unless overlayState is 5
		if (overlayState == 5) {
			return;
		}

		if (message == null) {
			message = "-UNKNOWN MESSAGE-";
		}

		overlayState = 1;
		GraphicsUtil.setText(messageBox, message, false);
		// wider than the screen: limit the width and lay the text out again
		if (messageBox.width > screenWidth) {
			messageBox.width = screenWidth;
			messageBox.height += 2*font.charHeight;
			GraphicsUtil.refresh(messageBox);
			GraphicsUtil.setFont(messageBox, font);
			GraphicsUtil.setText(messageBox, message);
		}
		GraphicsUtil.centerIn(messageBox, 0, 0, screenWidth, canvasHeight);

	}

	private void showStatus (String message, long duration, byte highlight) {
		// -- Displays a string in the messageList (lower bar)
		// -- highlighted if highlight = 1

		GraphicsUtil.setText(messageList, message);
		statusTime = duration;
		if (highlight == 1) {
			statusOnTop = true;
		}
		else {
			statusOnTop = false;
		}
	}

	public final boolean validateLogin () {
		// -- checks user input

		userName = null;
		password = null;
		nameChars = GraphicsUtil.getInputChars(usernameField);
		passwordChars = GraphicsUtil.getInputChars(passwordField);
		boolean success = true;

		// -- check length (min. 4) and characters
		if ((nameChars == null) || (nameChars.length < 4)) {
			showError("Username too short\nMin. 4 characters", -1, -1);
			success = false;
		} else if (hasInvalidChars(nameChars)) {
			showError("Username contains invalid characters", -1, -1);
			success = false;
		} else if ((passwordChars == null) || (passwordChars.length < 4)) {
			showError("Password too short\nMin. 4 characters", -1, -1);
			success = false;
		} else if (hasInvalidChars(passwordChars)) {
			showError("Password contains invalid characters", -1, -1);
			success = false;
		}

		if (success) {
			// -- get username
			userName = new String(nameChars);
			userName = userName.trim();
			password = new String(passwordChars);
			password = password.trim();

			// Checked again after trimming, because spaces pass the first length test. "ab  " is 4
			// characters and hasInvalidChars accepts it after trimming, but it trims to "ab" and
			// fails here.
			if (userName.length() < 4) {
				showError("Username too short\nMin. 4 characters", -1, -1);
				success = false;
			} else if (password.length() < 4) {
				showError("Password too short\nMin. 4 characters", -1, -1);
				success = false;
			}

			// The raw input buffers are released once the strings are built.
			nameChars = null;
			passwordChars = null;
			return success;
		} else {
			return false;
		}
	}

	private boolean hasInvalidChars (char [] chars) {
		// -- Checks that the input is only alphanumeric and underscore.  Trims both
		// ends before checking.  Doesn't check for length.
		// returns true if invalid characters, false if valid
		// null input counts as invalid, empty input as valid

		if (chars == null) {
			return true;
		}

		String text, trimmed;
		text = new String(chars);
		trimmed = text.trim();

		// All-blank input trims to empty and counts as valid here. The length checks in
		// validateLogin reject it.
		if ((trimmed == null) || (trimmed.length() == 0)) {
			return false;
		}

		chars = trimmed.toCharArray();

		// Uses the charIndex field, not a local, as the loop counter.
		for (charIndex=0; charIndex<chars.length; charIndex++) {
			if ((chars[charIndex] < 'a' || chars[charIndex] > 'z') &&
				(chars[charIndex] < 'A' || chars[charIndex] > 'Z') &&
				(chars[charIndex] < '0' || chars[charIndex] > '9') &&
				(chars[charIndex] != '_')) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Resets the idle timer
	 */
	private void resetIdle() {
		lastInputTime = lastUpdateTime;
		scrollForward = true;
		popupScroll = 0;
	}

	/**
	 * Writes number into target[start..end], right-aligned, zero-padded
	 */
	private void writeDigits (char [] target, int number, int start, int end) {
		// Digits that do not fit are dropped. 1234 in a 3-place field gives "234", and 42 in a
		// 4-place field gives "0042".
		for (int index=end; index>=start; index--) {
			target[index] = (char)(number % 10 + '0');
			number /= 10;
		}
	}

	/**
	 * Writes number into target[start..end], left-aligned and padded from
	 * paddingBuffer.  With isDecimal, the last digit follows a decimal point
	 */
	private void writeDecimal (char [] target, int number, int start, int end, boolean isDecimal) {
		// width is the field width and must not exceed 16, the size of digitBuffer. For 125 with
		// isDecimal over target[0..5], digitBuffer ends in "12.5" and numLength is 4. "12.5" goes to
		// target[0..3] and paddingBuffer[0..1] fills target[4..5].
		int width = end-start+1;
		int index = width-1;
		int numLength = 1;
		if (isDecimal == true) {
			digitBuffer[index] = (char)(number % 10 + '0');
			index--;
			digitBuffer[index] = '.';
			index--;
			number /= 10;
			numLength = 3;
		}
		// Stops at the first zero quotient, so a leading zero is never written, but the number 0
		// still gives "0".
		while (index >= 0) {
			digitBuffer[index] = (char)(number % 10 + '0');
			index--;
			number /= 10;
			if (number == 0 || index < 0) break;
			numLength++;
		}
		int padding = width-numLength;
		if (padding > 0) {
			System.arraycopy(paddingBuffer, 0, target, end-padding+1, padding);
		}
		if (numLength > 0) {
			System.arraycopy(digitBuffer, padding, target, start, numLength);
		}
	}

	/**
	 * Writes number into target[start..end], right-aligned, zero-padded
	 */
	private void writeLong (char [] target, long number, int start, int end) {
		for (int index=end; index>=start; index--) {
			target[index] = (char)(number % 10 + '0');
			number /= 10;
		}
	}

	/**
	 * Updates bytesLabel with the total of all byte counters
	 */
	private void updateBytesDisplay () {
		long bytesTotal = bytesSentTotal+bytesReceivedTotal+RelayConnector.getBytesSent();
		// Positions 6..15 hold 10 digits, so bytesLabel.text must be at least 16 long. Totals
		// above 9,999,999,999 lose their leading digits.
		writeLong(bytesLabel.text, bytesTotal, 6, 15);
	}

	/**
	 * Loads an image synchronously.  Images not in the cache are requested from
	 * the server; the cache keeps the 14 newest images.
	 */
	private Image loadImage(String filename, boolean isJPG) {
		Image image = null;
		if (imageCache.containsKey(filename) == false) {
			sendImageRequest(filename);

			byte [] answerPacket = null;
			long requestTime = System.currentTimeMillis();
			// Blocks until an image is created, polling every 15 ms.
			// It gives up with null on a header without data, a failed connection, or an image
			// not complete within 60 s.
			do {
				answerPacket = RelayConnector.receive();

				if (answerPacket != null) {
					if (answerPacket[1] == 'a') {
						if ((answerPacket[2] == 'i') && (
							answerPacket[3] == 'l')) {
							// -- image header: total length of the image data
							bytesSentTotal += answerPacket[0];
							imageDataLength = readShort(answerPacket[4], answerPacket[5]);
							imageData = (imageDataLength > 0) ? new byte [imageDataLength] : null;
							imageDataPos = 0;
							if (imageData == null) break;
						}
						else handlePacket(answerPacket);
					}
					else if ((answerPacket[0] == 0) && (answerPacket[3] == 'a') &&
						(answerPacket[4] == 'c') && (answerPacket[5] == 'i')) {
						// -- continuation of imageData
						int chunkLength = readShort(answerPacket[1], answerPacket[2]) - 6;
						// The chunk is dropped, not copied, if there is no header yet, if the
						// length is negative, or if it would overrun the packet or the remaining
						// space in imageData.
						if ((imageData != null) && (chunkLength >= 0) &&
							(chunkLength <= answerPacket.length - 6) &&
							(chunkLength <= imageDataLength - imageDataPos)) {
							System.arraycopy(answerPacket, 6, imageData, imageDataPos, chunkLength);
							imageDataPos += chunkLength;
							// The image is created once imageDataPos reaches imageDataLength,
							// so the loop exits as soon as this test passes. It never exits for a
							// header of length 0, because imageData stays null and every
							// continuation is skipped, so that header itself ends the wait.
							if (imageDataPos >= imageDataLength) {
								image = Image.createImage(imageData, 0, imageDataLength);
							}
							bytesSentTotal += chunkLength + 6;
						}
					}
					// other packets are handled as usual
					else {
						// Game traffic that arrives while waiting for an image is still handled,
						// so this blocking loop does not lose other packets.
						handlePacket(answerPacket);
					}
				}

				try {Thread.sleep(15);} catch (Exception e) {}
			} while (image == null && RelayConnector.isConnected() && RelayConnector.isHealthy()
				&& System.currentTimeMillis() - requestTime < 60000L);
			// Checked again so a filename is never inserted twice into imageCacheKeys.
			if (image != null && imageCache.containsKey(filename) == false) {
				(imageCacheKeys).insertElementAt(filename, 0);
				imageCache.put(filename, image);
				// New names go in at index 0, so lastElement is the oldest. Removing it on the
				// 15th insert keeps at most 14 images.
				if (imageCache.size() > 14) {
					String leastUsedImage = (String)imageCacheKeys.lastElement();
					(imageCacheKeys).removeElement(leastUsedImage);
					imageCache.remove(leastUsedImage);
				}
			}
		}
		else image = (Image)imageCache.get(filename);

		return image;
	}

	private void xorBuffer (byte [] data) {
		// -- XORs the buffer in place with checksum: high byte on even
		// positions, low byte on odd positions

		tmpIndex = 0;

		// Even positions take bits 8-15 of checksum and odd positions bits 0-7, since the cast
		// keeps only the low byte. With checksum 0x1234, bytes 0,1,2 are XORed with 0x12, 0x34,
		// 0x12. An odd-length buffer ends with a high-byte XOR, and an empty buffer is left
		// unchanged.
		while (tmpIndex < data.length) {
			data[tmpIndex] = (byte)(data[tmpIndex]^(checksum >> 8));
			tmpIndex++;
			if (tmpIndex < data.length) {
				data[tmpIndex] = (byte)(data[tmpIndex]^(checksum));
			}
			tmpIndex++;
		}

	}

	/**
	 * Sets the static defaults and must run before any instance uses the layout sizes or flags.
	 */
	public static void staticClinitSuperClone () {
		CalraRel.classLoaded("d");

		debugLevel = 0;

		screenWidth = 96;
		screenHeight = 96;

		bottomMargin = 16;

		buttonWidth = 150;
		buttonHeight = 24;
		chatHeight = 32;

		awaitedReply = new char[4];

		busy2 = false;

		connectedFlag = false;
		connecting = false;

		listingCharacters = false;
		firstRun = true;
	}

// Main screen of the game: key handling for each screen state and reset of the static state.

	/**
	 * Handles key events & menu shortcuts.
	 * Key code -6 is the left soft key, -7 the right soft key.
	 */
	public void __keyPressed(int keyCode) {
		try {
			// getGameAction can throw for key codes the device does not map. Falling back to 0
			// keeps the raw soft-key checks below working.
			gameAction = getGameAction(keyCode);
		}catch (Exception e) {
			gameAction = 0;
		}

		// key events for death graphic and overlay menus
		if (overlayState != 0) {
			switch(overlayState) {
			case 1: // death graphic
				if (gameAction == FIRE || keyCode == -6) {
					overlayState = 0;
				}
				break;
			case 2: // overlay menu
				resultCode = GraphicsUtil.handleMenuKey(mainMenu, gameAction, keyCode);

				if (keyCode == -6 || gameAction == FIRE) {
					switch (resultCode) {
					case 0: //Options
						overlayState = 3;
						GraphicsUtil.setSelectedIndex(soundMenu, 0);
						selectButtonVisible=false;
						break;
					case 1: //Net Traffic
						// Traffic is shown in whole KB using integer division. For example, 2500
						// bytes in total shows as 2 KB.
						showNotice("Total Network Traffic:\n\n"+
						  ((bytesSentTotal+bytesReceivedTotal+RelayConnector.getBytesSent())/1000L)+" KB");
						break;
					case 2: //Credits
						overlayState = 4;
						creditsPage = 0;
						if (connectedFlag) {
							sendCreditsRequest();
							setCenterSoftKey("More");
						}
						else {
							GraphicsUtil.setText(creditsLabel,
								"Fantasy Worlds: Rhynn\n\nby Example Studio\n\n(c) 2000-2005\n\nhttp://studio.example");
							selectButtonVisible=false;
						}
						break;
					case 3: //Exit Game
						showConfirm("Really Exit?");
						quitRequested = true;
						overlayState=0;
						break;
					}
				}
				else if (keyCode == -7) {
					overlayState=0;
				}
				break;
			case 3: //options menu
				GraphicsUtil.processKey(soundMenu, gameAction, keyCode);

				// Options keys act only when a sound player exists and sound is available.
				// Back (-7) leaves in any case.
				if ((soundPlayer != null && soundAvailable) || keyCode == -7) {
					resultCode = GraphicsUtil.getSelectedIndex(soundMenu);

					if ((keyCode == -6 || gameAction == FIRE) && resultCode == 0) {
						// toggle music
						if (musicEnabled) {
							GraphicsUtil.setText(musicLabel, "Music:  OFF", false);
							if (soundPlayer != null) {
								// musicEnabled is cleared only when a player exists to stop.
								soundPlayer.stopPlayback();
								musicEnabled=false;
							}
						}
						else {
							GraphicsUtil.setText(musicLabel, "Music:  ON", false);
							musicEnabled=true;
							startMusic(0, -1L);
						}
					}
					else if (keyCode == -7) {
						overlayState=2;
						selectButtonVisible=true;
					}
					else if (resultCode == 1) {
						// adjust volume
						if (gameAction == LEFT) {
							//decrease volume
							if (soundVolume >= 10) {
								if (musicChannel >= 0 && musicChannel < loadedTracks.length) {
									soundVolume -= 10;
									if (soundPlayer != null) soundPlayer.setVolume(soundVolume);
								}
							}
						} else if (gameAction == RIGHT) {
							//increase volume
							if (soundVolume <= 90) {
								if (musicChannel >= 0 && musicChannel < loadedTracks.length) {
									soundVolume += 10;
									if (soundPlayer != null) soundPlayer.setVolume(soundVolume);
								}
							}
						}
					}
				}
				break;
			case 4: //credits
				if (keyCode == -7) {
					// went "back"
					overlayState=2;
					setCenterSoftKey("Select");
					GraphicsUtil.setText(creditsLabel, "\n\nloading credits...\n\n\nplease wait");
				}
				else if ((keyCode == -6 || gameAction == FIRE) && connectedFlag) {
					// show next page of credits
					sendCreditsRequest();
				}
				break;
			case 5:
				if (keyCode == -6 || gameAction == FIRE) {
					overlayState = 0;

					// Dismissing stage 5 while in game state 24 also advances the game to state
					// 25, sub-state 0.
					if (gameState == 24) {
						gameState = 25;
						screenState = 0;
					}

					closeButtonVisible=true;
				}
				break;
			} // switch
			return;
		} // if

		//"confirm quit/logout" dialog
		if (quitRequested) {
			if (keyCode==-6) {
				//logout
				gameState = 20;
				paused = true;

				confirmDialogActive=false;
				quitRequested=false;
			}
			else if (keyCode==-7) {
				// abort logging out
				confirmDialogActive=false;
				quitRequested=false;
			}
			return;
		}

		// Only FIRE or the left soft key leaves the message screen. The saved pending state and
		// sub-state are restored, and the sub-state falls back to 0 when none was saved.
		if (screenState == 50) {
			if (gameAction == FIRE || keyCode == -6) {
				// A pending sub-state of 50 chains to a second message. lastMessage must be shown
				// before it is cleared on the next line.
				if (pendingSubState == 50) {
					showMessage(lastMessage);
				}
				lastMessage = null;

				// back to previous state and sub menu
				if (gameState == 17 && pendingState == 17
					&& pendingSubState == 0) {
					resetToAction();
				}
				else {
					if (pendingState != -1) {
						gameState = pendingState;
						pendingState = -1;
					}
					if (pendingSubState != -1) {
						screenState = pendingSubState;
						pendingSubState = -1;
					}
					else {
						screenState = 0;
					}
				}
				errorShown=false;
			}
			return;
		}

		// While gameCommandShown is true, the right soft key always opens the overlay menu here. The
		// -7 branches in the per-state code below are then reached only when gameCommandShown is
		// false.
		if (gameCommandShown && keyCode==-7) {
			// show option menu from all screens

			overlayState = 2;
			// The overlay preselects entry 1 while sound is not available, and entry 0 when it
			// is.
			if (!soundAvailable) {
				GraphicsUtil.setSelectedIndex(mainMenu, 1);
			}
			else {
				GraphicsUtil.setSelectedIndex(mainMenu, 0);
			}
			setCenterSoftKey("Select");
			setRightAltCommand("Close");

			return;
		}

		switch(gameState) {
		case 0: //login screen just displayed

			if (keyCode == -6 || keyCode == -7 || gameAction == FIRE) {
				if (connectedFlag) disconnect();
				gameState = 2;
				screenState = 0;
				atStartServer=true;
				showMessage("Connecting..\n\nPlease be patient.");
				loadScreenImages();
				return;
			}

			break;

		case 1: // choose between login and registration
			GraphicsUtil.processKey(listPanel, gameAction, keyCode);

			if (gameAction == FIRE || keyCode == -6) {
				resultCode = GraphicsUtil.getListIndex(listBox);
				if (resultCode == 0) {
					if (userName != null) {
						GraphicsUtil.setText(usernameField, userName);
					}
					if (password != null) {
						GraphicsUtil.setText(passwordField, password);
					}
					GraphicsUtil.addTitle(loginMenu, "LOGIN", font, 0);
					setLeftSoftKey("Login");
					passwordField.masked = true;
					gameState = 9;
					return;
				}
				GraphicsUtil.clearText(usernameField);
				GraphicsUtil.clearText(passwordField);
				GraphicsUtil.addTitle(loginMenu, "REGISTER", font, 0);
				setLeftSoftKey("Register");
				passwordField.masked = false;
				gameState = 12;
				showMessage("Remember your\npassword well!\nIt cannot be\nrecovered!");
				// place the hint right below the password field
				messageLabel.visible = true;
				messageLabel.x = passwordField.x;
				messageLabel.y = passwordField.y + passwordField.height;
				return;
			}
			break;

		case 6: //choosing server from list
			GraphicsUtil.processKey(listPanel, gameAction, keyCode);

			if ((gameAction == FIRE || keyCode == -6) && listBox.entries.size() > 0) {
				//login to selected game server
				formattedText = (String) GraphicsUtil.getSelectedItem(listBox);
				if (formattedText != null) {
					// Choosing the host already in use skips the reconnect and goes straight to
					// state 5.
					if (formattedText.equals(serverHost)) {
						//same game server selected
						atStartServer=false;
						gameState = 5;
						return;
					}
					// The old connection is closed before serverHost is overwritten with the
					// chosen entry.
					disconnect(); // disconnect from previous game server

					serverHost = formattedText;

					//try game server connection right away
					gameState = 2;
					atStartServer=false;
					showMessage("Connecting to game\nserver..\n\nPlease be patient.");
					return;
				}
			}
			break;
		case 9: //entering username&password
			// Login keys are ignored unless the sub-state is 0.
			if (screenState!=0) return;

			GraphicsUtil.processKey(loginMenu, gameAction, keyCode);

			if (keyCode == -6) {
				if (validateLogin()) {
					setCredentials(userName, password);
					showMessage("Logging in..");

					gameState = 10;
					leftCommandVisible=false;

					return;
				}

				if (busy2) return;
			}

			break;
		case 11: // character selection
			switch (screenState) {
				case 0:
					GraphicsUtil.processKey(listPanel, gameAction, keyCode);

					if (gameAction == FIRE) {
						selectCharacter();
						return;
					}
					else if (keyCode==-6) {
						//options
						screenState = 70;
						GraphicsUtil.setSelectedIndex(optionsMenu, 0);

						setLeftSoftKey("Select");
						setRightSoftKey("Back");
						return;
					}

					break;
				case 70: // character options
					if (keyCode==-7) {
						//back to character selection
						screenState = 0;

						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						return;
					}

					switch (GraphicsUtil.handleMenuKey(optionsMenu, gameAction, keyCode)) {
					case 0: //select character
						selectCharacter();
						break;
					case 1:
						showMessage("Checking permission..");
						gameState = 10;
						leftCommandVisible = false;
						sendCreateCheck(playerDbId);
						break;
					case 2: //rename character
						listingCharacters=false;
						screenState = 73;
						setLeftSoftKey("Rename");
						setRightSoftKey("Cancel");
						GraphicsUtil.setChars(characterNameField, GraphicsUtil.getSelectedText(listBox));
						break;
					case 3: //delete character
						showConfirm("Really Delete?");
						screenState = 75;
						layoutScreen();
						break;
					}

					return;

				case 71: // choose class of a new character
					GraphicsUtil.processKey(listPanel, gameAction, keyCode);
					if (keyCode == -6 || gameAction == FIRE) {
						// The chosen list index is cut to a byte before it is stored as the class.
						newCharacterClass = (byte) GraphicsUtil.getListIndex(listBox);
						screenState = 72;
						GraphicsUtil.clearText(characterNameField);
						return;
					}
					else if (keyCode==-7) {
						newCharacterClass = 0;
						screenState = 0;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						layoutScreen();
						listingCharacters = true;
						listBox.selectionColor = 13395456;
						sendCharacterListRequest(playerDbId);
						return;
					}
					break;

				case 72: // name of a new character
					GraphicsUtil.processKey(characterNamePanel, gameAction, keyCode);
					if (keyCode==-6) {
						nameChars = GraphicsUtil.getInputChars(characterNameField);

						// An empty or null name keeps the name screen open with an error instead
						// of sending.
						if (nameChars!=null && nameChars.length>0) {
							sendNewCharacter(nameChars, newCharacterClass);
							newCharacterClass=0;

							//back to character selection dialog
							screenState = 0;

							setLeftSoftKey("Options");
							// Every way back to character selection resets the soft keys, re-marks
							// the selection and sends playerDbId again.
							setRightSoftKey("Game");

							layoutScreen();

							listingCharacters = true;
							listBox.selectionColor = 13395456;
							sendCharacterListRequest(playerDbId);
						}
						else showError("Character name empty", gameState, screenState);

						nameChars = null;
						return;
					}
					if (keyCode==-7) {
						newCharacterClass = 0;
						screenState = 0;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						layoutScreen();
						listingCharacters = true;
						listBox.selectionColor = 13395456;
						sendCharacterListRequest(playerDbId);
						return;
					}
					break;

				case 73: // rename character
					GraphicsUtil.processKey(characterNamePanel, gameAction, keyCode);
					if (keyCode==-6) {
						nameChars = GraphicsUtil.getInputChars(characterNameField);

						if (nameChars!=null && nameChars.length>0) {
							selectedCharacter =
							  (Coin) GraphicsUtil.getSelectedItem(listBox);

							if (selectedCharacter!=null) {
								tempIndex2 = selectedCharacter.id;
								sendCharacterRename(tempIndex2, nameChars);
								//and change character's name
								selectedCharacter.name = new String(nameChars);

								//back to character selection dialog
								screenState = 0;

								setLeftSoftKey("Options");
								setRightSoftKey("Game");

								listingCharacters = true;
								listBox.selectionColor = 13395456;

								GraphicsUtil.setEntryText(listBox, nameChars, GraphicsUtil.getListIndex(listBox));
								selectedCharacter = null;
							}
							else {
								// With no selected character, the error returns to the options
								// sub-state 70 instead of the name screen.
								showError("Unknown error", gameState, 70);
								setLeftSoftKey("Select");
								GraphicsUtil.setSelectedIndex(optionsMenu, 0);
							}
						}
						else showError("Character name empty", gameState, screenState);

						nameChars = null;
						return;
					}
					if (keyCode==-7) {
						screenState = 0;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						layoutScreen();
						listingCharacters = true;
						listBox.selectionColor = 13395456;
						sendCharacterListRequest(playerDbId);
						return;
					}
					break;

				case 75: //delete selected character
					if (keyCode==-6) {
						if (listBox.entries.size()>0) {
							selectedCharacter =
							  (Coin) GraphicsUtil.getSelectedItem(listBox);
							if (selectedCharacter!=null) {
								resultCode = selectedCharacter.id;

								listingCharacters=false;
								showMessage("Deleting character..");
								screenState = 74;
								leftCommandVisible=false;

								sendCharacterDelete(resultCode);
								selectedCharacter=null;
							}
							else {
								screenState = 0;
							}
						}
						else {
							screenState = 0;
						}

						// Both outcomes of the delete prompt clear the confirm flag and restore
						// the soft keys.
						confirmDialogActive=false;

						leftCommandVisible=true;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						return;
					}
					if (keyCode==-7) {
						//back
						screenState = 0;

						confirmDialogActive=false;

						leftCommandVisible=true;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
					}
					break;
				}
			break;

		case 12: // registration form
			if (screenState!=0) return;

			GraphicsUtil.processKey(loginMenu, gameAction, keyCode);

			if (keyCode == -6 && validateLogin()) {
				setCredentials(userName, password);
				gameState = 13;
				showMessage("registering..");
				messageLabel.visible = true;
				leftCommandVisible=false;
				return;
			}
			break;

		case 17: // in game
			// A missing player marks the game inactive, and all in-game keys are then ignored.
			if (player == null) {
				active = false;
			}
			if (!active) return;

			if (mapRowsLoaded == 0) {
				switch (screenState) {
				case 0: // character action
					if (keyCode==-6) {
						screenState = 9;
						setLeftSoftKey("Select");
						setRightSoftKey("Back");
						menuSelection = 0;
						GraphicsUtil.setText(statusLabel, "Fight (shortcut: 1)");
						break;
					}
					// FIRE and the number shortcuts are used only when handleDirectionKey did not take
					// the action.
					if (!handleDirectionKey(gameAction)) {
						if (gameAction==FIRE) {
							pickUpNearestItem();
							break;
						}
						//quick-select character action (by pressing pre-assigned num. key)
						if (keyCode != KEY_NUM0 && keyCode != KEY_POUND && keyCode != KEY_STAR) {
							switch (keyCode) {
							case KEY_NUM1:
								handleCommand(0);
								break;
							case KEY_NUM3:
								handleCommand(1);
								break;
							case KEY_NUM7:
								handleCommand(2);
								break;
							case KEY_NUM9:
								// The 9 shortcut clears talkFromMenu, so backing out of the talk
								// menu returns to the action sub-state instead of the action menu.
								talkFromMenu=false;
								handleCommand(3);
								break;
							}
						}
					}
					break;

				case 9: // action menu
					resultCode=menuSelection;

					if (keyCode==-7) {
						resetToAction();
					}
					else if (gameAction==FIRE || keyCode==-6) {
						// Talk chosen from the menu sets talkFromMenu, so Back on the interact menu
						// returns to sub-state 9.
						if (menuSelection==3) talkFromMenu=true;
						handleCommand(menuSelection);
					}
					else if (gameAction==UP || gameAction==LEFT) {
						menuSelection--;
						// Six entries wrap in both directions, in the range 0 to 5, matching the
						// status texts below.
						if (menuSelection<0) menuSelection=5;
					}
					else if (gameAction==DOWN || gameAction==RIGHT) {
						menuSelection = (menuSelection+1)%6;
					}

					//display only when menu changes
					if (resultCode!=menuSelection && screenState==9) {
						switch (menuSelection) {
						case 0:
							GraphicsUtil.setText(statusLabel, "Fight (shortcut: 1)");
							break;
						case 1:
							GraphicsUtil.setText(statusLabel, "Inventory (shortcut: 3)");
							break;
						case 2:
							GraphicsUtil.setText(statusLabel, "Character (shortcut: 7)");
							break;
						case 3:
							GraphicsUtil.setText(statusLabel, "Talk (shortcut: 9)");
							break;
						case 4:
							GraphicsUtil.setText(statusLabel, "Trade");
							break;
						case 5:
							GraphicsUtil.setText(statusLabel, "Quests");
							break;
						}
					}
					break;

				case 10: // inventory
					tempIndex2=inventorySelection;
					if (!moveMenuCursor(gameAction, true)) {
						if (gameAction==FIRE || keyCode==-6) {
							//show item options
							if (inventorySelection>=0 && inventorySelection<inventory.length
								&& inventory[inventorySelection]!=null
								&& buildActionMenu(inventory[inventorySelection])) {
								screenState=11;
								setRightSoftKey("Back");
								//place option menu near selected item
								tempIndex2 = inventorySelection%11*16;
								if (tempIndex2+itemMenu.width>screenWidth) {
									tempIndex2 -= itemMenu.width-16;
								}
								GraphicsUtil.moveTo(itemMenu,
								  tempIndex2,
								  20+(inventorySelection/11+1)*16);
							}
						}
						else if (keyCode==-7) {
							//close inventory
							inventorySelection=0;
							detailItem=null;
							resetToAction();
						}
					}
					break;

				case 11: // item options
					resultCode = GraphicsUtil.handleMenuKey(itemMenu, gameAction, keyCode);

					closeRequested = false;
					if (keyCode==-6 || gameAction == FIRE) {
						switch (resultCode) {
						case 0:
							useItem(inventorySelection);
							closeRequested = true;
							break;

						case 1:
							if (inventorySelection>=0 && inventorySelection<inventory.length) {
								if (inventory[inventorySelection]!=null
									&& !equipItem(inventory[inventorySelection], true, true)) {
									showNotice("Item could not\nbe equipped!");
								}
							}
							closeRequested = true;

							break;
						case 2:
							if (inventorySelection>=0 && inventorySelection<inventory.length) {
								if (inventory[inventorySelection]!=null)
									unequipItem(inventory[inventorySelection], true, true);
							}
							closeRequested = true;
							break;
						case 3: //Set item for sale
							if (inventorySelection>=0 && inventorySelection<inventory.length) {
								if (inventory[inventorySelection]!=null) {
									pickupItem = inventory[inventorySelection];
									screenState=90;
									//reset default price
									GraphicsUtil.clearText(saleUnitsField);
									if (pickupItem.amount>0) {
										if (pickupItem.amount>1) saleUnitsField.editable = true;

										// The sale amount is prefilled with the previous amount if
										// it lies between 1 and the stack size. Otherwise it uses
										// the stack size capped at 999. Unstacked items, with
										// amount 0 or less, get 1.
										if (pickupItem.saleAmount>pickupItem.amount || pickupItem.saleAmount<=0) {
											if (pickupItem.amount<999) {
												GraphicsUtil.setChars(saleUnitsField, intToChars(pickupItem.amount));
											}
											else GraphicsUtil.setChars(saleUnitsField, intToChars(999));
										}
										else GraphicsUtil.setChars(saleUnitsField, intToChars(pickupItem.saleAmount));

									}
									else {
										GraphicsUtil.setChars(saleUnitsField, intToChars(1));
										saleUnitsField.editable = false;
									}
									GraphicsUtil.refresh(saleUnitsField);

									GraphicsUtil.setSelectedIndex(saleMenu,1);
									GraphicsUtil.addTitle(saleMenu, "Set item for sale", font, 0);
									GraphicsUtil.centerIn(saleMenu, 0, 0, screenWidth, canvasHeight);
									setLeftSoftKey("OK");
									setRightSoftKey("CANCEL");

									pickupItem = null;
								}
							}
							break;
						case 4:
							cancelSale(inventorySelection, true);
							closeRequested = true;
							break;
						case 5: //Drop
							if (inventorySelection>=0 && inventorySelection<inventory.length) {
								if (inventory[inventorySelection]!=null
									&& inventory[inventorySelection].amount!=-4) {
									if (inventory[inventorySelection].amount>1) {
										//open dialog to choose quantity
										screenState = 94;
										if (inventory[inventorySelection].amount<999) {
											GraphicsUtil.setChars(dropField, intToChars(inventory[inventorySelection].amount));
										}
										else GraphicsUtil.setChars(dropField, intToChars(999));
										setLeftSoftKey("DROP");
										setRightSoftKey("CANCEL");
									}
									else {
										dropItem(inventorySelection, 1);
										closeRequested = true;
									}
								}
							}
							break;
						case 6: //Sort inventory
							//selection sort, highest sort key first
							for (tempIndex2=0; tempIndex2<itemCount-1; tempIndex2++) {
								bestValue = (inventory[tempIndex2].slotType*4+inventory[tempIndex2].subType);
								lineIndex = tempIndex2;
								for (innerIndex=tempIndex2+1; innerIndex<itemCount; innerIndex++) {
									sortValue = (inventory[innerIndex].slotType*4+inventory[innerIndex].subType);
									if (sortValue>bestValue) {
										bestValue = sortValue;
										lineIndex = innerIndex;
									}
								}
								if (lineIndex!=tempIndex2) {
									pickupItem = inventory[tempIndex2];
									inventory[tempIndex2] = inventory[lineIndex];
									inventory[lineIndex] = pickupItem;
								}
							}

							closeRequested = true;

							break;
						}
					}
					else if (keyCode==-7) {
						closeRequested = true;
					}

					// Every finished or cancelled item action returns to the inventory with its
					// soft keys restored.
					if (closeRequested) {
						//always return to inventory
						screenState = 10;
						resetIdle();

						setLeftSoftKey("Select");
						setRightSoftKey("Close");
					}
					break;

				case 12: // select character to talk to
					moveSelection(gameAction, keyCode, 12, 13);
					// moveSelection switches to sub-state 13 on confirm. Actors of kind 1 go
					// through requestDialogue instead of opening chat, so the chat soft keys are
					// skipped.
					if (screenState == 13) {
						if (actorSlots[selectedIndex]!=null
							&& actorSlots[selectedIndex].objectType==1) {
							currentCharId = actorSlots[selectedIndex].id;
							currentCharName = actorSlots[selectedIndex].name.toCharArray();
							requestDialogue(actorSlots[selectedIndex].id,0);

							GraphicsUtil.setChars(statusLabel,currentCharName);

							actionTimer=0L;
							break;
						}
						setLeftSoftKey("Send");
						setRightSoftKey("Back");
					}
					break;

				case 13: // chat
					if (keyCode==-6) {
						// Only a non-empty input is logged locally and sent; the field is cleared
						// afterwards.
						if (chatField.cursor > 0) {
							GraphicsUtil.appendText(chatHistory, player.name + ": ");
							nameChars = GraphicsUtil.getInputChars(chatField);
							if (nameChars != null && nameChars.length > 0) {
								GraphicsUtil.appendText(chatHistory, nameChars);
							}
							GraphicsUtil.appendText(chatHistory, "\n");
							sendTextToTarget(GraphicsUtil.getInputChars(chatField), currentCharId);
							GraphicsUtil.clearText(chatField);
						}
						break;
					}
					if (keyCode==-7) {
						resetToAction();
						closeChat();
						break;
					}
					GraphicsUtil.processKey(chatPanel, gameAction, keyCode);
					break;

				case 14: // say something
					if (keyCode==-6) {
						player.speech = GraphicsUtil.getInputChars(chatField);
						if (player.speech!=null
								&& player.speech.length>0) {
							// The speech bubble shows for 6500 ms even when not connected; only
							// the send needs a connection.
							if (connectedFlag) sendTextMessage(player.speech);
							player.speechTimer = 6500L;
						}

						prepareSpeech(player);

						showChatHistory();

						//"back" to character action menu
						resetToAction();
						break;
					}
					if (keyCode==-7) {
						showChatHistory();
						resetToAction();
						break;
					}
					GraphicsUtil.processKey(chatPanel, gameAction, keyCode);
					break;

				case 15: //interact menu
					resultCode = GraphicsUtil.handleMenuKey(talkMenu, gameAction, keyCode);

					if (keyCode==-7) {
						if (talkFromMenu) screenState = 9;
						else {
							resetToAction();
							talkFromMenu=true;
						}
						break;
					}
					if (keyCode!=-6 && gameAction != FIRE) {
						break;
					}
					switch(resultCode) {
					case 0:
						// A count of 0 means no one is in range, and the screen returns to where
						// the interact menu was opened from.
						if (collectNearbyCharacters(true, 0, true)==0) {
							if (talkFromMenu) screenState = 9;
							else {
								resetToAction();
								talkFromMenu=true;
							}
							showNotice("No one in range.");
						}
						else {
							screenState = 12;
						}
						// The action time is recorded whether or not anyone was found.
						lastActionTime = lastUpdateTime;
						break;
					case 1:
						hideChatHistory();

						screenState = 14;

						setLeftSoftKey("Send");
						setRightSoftKey("Back");
						break;
					case 2: // messages
						if (listBox.entries.size()>0) {
							screenState = 32;
							buildMenu(1);
							setLeftSoftKey("Options");
							setRightSoftKey("Close");
							break;
						}
						if (talkFromMenu) screenState = 9;
						else {
							resetToAction();
							talkFromMenu=true;
						}
						showNotice("No new messages.");
						break;
					}
					break;

				case 20:
					if (keyCode==-7) {
						resetToAction();
					}
					break;

				case 21:
					if (keyCode==-7) {
						resetToAction();
						break;
					}
					GraphicsUtil.processKey(dialoguePanel, gameAction, keyCode);
					if (keyCode!=-6 && gameAction!=FIRE) {
						break;
					}
					tempIndex2 = GraphicsUtil.getSelectedIndex(dialoguePanel);
					if (tempIndex2>=0) {
						// optionCodes maps the chosen line to a level. A value of -1 or lower
						// closes the dialog instead of continuing.
						innerIndex = optionCodes[tempIndex2];
						if (innerIndex>-1) {
							requestDialogue(currentCharId, innerIndex);
							break;
						}
						resetToAction();
					}
					break;

				case 23: // questbook
					GraphicsUtil.handleListKey(questList, gameAction, keyCode);
					if (gameAction==FIRE) {
						Integer questId = (Integer) GraphicsUtil.getSelectedItem(questList);
						if (questId != null) {
							sendQuestDetailRequest(questId.intValue());
							showMessage("Looking up\nquestbook entry ..");
							screenState = 25;
							leftCommandVisible = false;
							setRightSoftKey("Cancel");
						}
						break;
					}
					if (keyCode==-6) {
						screenState = 24;
						buildMenu(2);
						GraphicsUtil.setSelectedIndex(optionsMenu, 0);
						setLeftSoftKey("Select");
						setRightSoftKey("Back");
						break;
					}
					if (keyCode==-7) {
						resetToAction();
						GraphicsUtil.setListIndex(questList, 0);
					}
					break;

				case 24: // questbook options
					GraphicsUtil.processKey(optionsMenu, gameAction, keyCode);
					if (keyCode!=-6 && gameAction!=FIRE) {
						if (keyCode==-7) {
							setQuestBookMode(false, true);
						}
						break;
					}
					switch (GraphicsUtil.handleMenuKey(optionsMenu, gameAction, keyCode)) {
					case 0: {
						Integer questId = (Integer) GraphicsUtil.getSelectedItem(questList);
						if (questId != null) {
							sendQuestDetailRequest(questId.intValue());
							showMessage("Looking up\nquestbook entry ..");
							screenState = 25;
							leftCommandVisible = false;
							setRightSoftKey("Cancel");
						}
						break;
					}
					case 1: {
						Integer questId = (Integer) GraphicsUtil.getSelectedItem(questList);
						if (questId != null) {
							showConfirm("Delete Quest?");
							screenState = 27;
						}
						break;
					}
					}
					break;

				case 25:
					if (keyCode==-7) {
						resetToAction();
						GraphicsUtil.setListIndex(questList, 0);
					}
					break;

				case 26:
					if (keyCode==-7) {
						setQuestBookMode(false, true);
					}
					break;

				case 27: // confirm quest deletion
					if (keyCode==-6) {
						Integer questId = (Integer) GraphicsUtil.getSelectedItem(questList);
						if (questId != null) {
							sendQuestDelete(questId.intValue());
						}
						confirmDialogActive = false;
						leftCommandVisible = false;
						setRightSoftKey("Cancel");
						showMessage("Deleting quest ..");
						screenState = 28;
						break;
					}
					if (keyCode==-7) {
						confirmDialogActive = false;
						setQuestBookMode(false, true);
					}
					break;

				case 28:
					if (keyCode==-7) {
						resetToAction();
						GraphicsUtil.setListIndex(questList, 0);
					}
					break;

				case 29: // select attack target
					moveSelection(gameAction, keyCode, 29, 30);
					if (screenState == 30) {
						// The peaceful-area test uses the player position offset by size*5/2. For
						// example, size 4 adds 10 to each coordinate.
						if (isSafeZone(player.posX + player.size * 5 / 2, player.posY + player.size * 5 / 2)) {
							showNotice("Cannot fight in\npeaceful area!");
							screenState = 29;
							break;
						}
						setLeftSoftKey("Attack");
						setRightSoftKey("Back");
					}
					break;

				case 30: // attacking
					// The target must still be in its slot and within the on-screen margin of 28.
					// Otherwise the attack ends with a 3 s status text and a return to the action
					// menu.
					if (selectedIndex>=0 && isOnScreen(actorSlots[selectedIndex], 28)) {
						if (gameAction!=FIRE && keyCode!=-6) {
							if (keyCode==-7) {
								//pick another target by starting over
								setLeftSoftKey("Sel. Target");
								setRightSoftKey("Back");

								if (collectNearbyCharacters(false, 0, true)==0) {
									showError("No one in range.", gameState, 0);
								}
								else {
									screenState = 29;
								}
								lastActionTime = lastUpdateTime;
								break;
							}
							handleDirectionKey(gameAction);
							break;
						}

						//send attack to selectedCharacter
						selectedCharacter = actorSlots[selectedIndex];
						// An attack is sent only if the target is in range of the equipped weapon
						// and the previous cooldown has run out. Otherwise the key falls through
						// to interacting with the nearest character.
						if (selectedCharacter!=null
							&& isTargetInRange(selectedCharacter, equipment[0])
							&& cooldownTimer<=0L) {
							// cooldown depends on the equipped weapon
							if (equipment[0]!=null) {
								// The attack cooldown shrinks by 400 ms per point of weapon speed.
								// Speed 3 gives 3800-1200 = 2600 ms; with no weapon the cooldown
								// is 1400 ms.
								cooldownBase = 3800 - equipment[0].speed * 400;
							}
							else cooldownBase = 1400L;
							cooldownTimer = cooldownBase;

							sendAttack(selectedCharacter.id);

							// These timers start the local hit animation right after the attack is
							// sent, before any reply arrives.
							selectedCharacter.projectileTimer = 450L;
							selectedCharacter.markerTimer = 1500L;
							selectedCharacter.markerBlinkTimer = 450L;
							selectedCharacter.markerBlinkOn = true;
							selectedCharacter.markerType = 0;
						}
						else {
							pickUpNearestItem();
						}
						selectedCharacter = null;
						break;
					}
					actionTimer = 3000L;
					GraphicsUtil.setText(statusLabel, "Target too far away.");
					resetToAction();
					break;

				case 32: // message list
					GraphicsUtil.handleListKey(listBox, gameAction, keyCode);
					if (gameAction==FIRE) {
						openSelectedMessage();
						break;
					}
					if (keyCode==-6) {
						screenState = 33;
						GraphicsUtil.setSelectedIndex(optionsMenu, 0);
						setLeftSoftKey("Select");
						setRightSoftKey("Back");
						break;
					}
					if (keyCode==-7) {
						resetToAction();
						GraphicsUtil.setListIndex(listBox, 0);
					}
					break;

				case 33: // message options
					GraphicsUtil.processKey(optionsMenu, gameAction, keyCode);
					if (keyCode!=-6 && gameAction!=FIRE) {
						if (keyCode==-7) {
							screenState = 32;
							setLeftSoftKey("Options");
							setRightSoftKey("Close");
						}
						break;
					}
					switch (GraphicsUtil.handleMenuKey(optionsMenu, gameAction, keyCode)) {
					case 0:
						openSelectedMessage();
						break;
					case 1: {
						int index = GraphicsUtil.getListIndex(listBox);
						GraphicsUtil.removeEntry(listBox, index);
						System.arraycopy(senderIds, index + 1, senderIds, index, senderIds.length - index - 1);
						screenState = 32;
						setLeftSoftKey("Options");
						setRightSoftKey("Close");
						break;
					}
					}
					break;

				case 77: // spend attribute points
					if (gameAction!=FIRE && keyCode!=-6) {
						if (gameAction==DOWN) {
							// Seven attributes wrap in both directions, in the range 0 to 6.
							attributeSelection = (attributeSelection + 1) % 7;
							break;
						}
						if (gameAction==UP) {
							attributeSelection--;
							if (attributeSelection < 0) {
								attributeSelection = 6;
							}
							break;
						}
						if (keyCode==-7) {
							resetToAction();
						}
						break;
					}
					// A point is spent only while the player has points left. Each point adds that
					// attribute's step to the stat and to its shown bonus.
					if (player != null && player.attributePoints > 0) {
						switch (attributeSelection) {
						case 0:
							player.maxHealth += attributeSteps[0];
							totalMaxHealth += attributeSteps[0];
							// The bonus is written into positions 12 to 16 of the template, the
							// "000.0" after the '+'.
							writeDecimal(healthLabel, totalMaxHealth, 12, 16, true);
							break;
						case 1:
							player.maxMana += attributeSteps[1];
							totalMaxMana += attributeSteps[1];
							writeDecimal(manaLabel, totalMaxMana, 12, 16, true);
							break;
						case 2:
							player.damage += attributeSteps[2];
							totalDamage += attributeSteps[2];
							writeDecimal(damageLabel, totalDamage, 12, 16, true);
							break;
						case 3:
							player.attack += attributeSteps[3];
							totalAttack += attributeSteps[3];
							writeDecimal(attackLabel, totalAttack, 12, 16, true);
							break;
						case 4:
							player.defense += attributeSteps[4];
							totalDefense += attributeSteps[4];
							writeDecimal(defenseLabel, totalDefense, 12, 16, true);
							break;
						case 5:
							player.skill += attributeSteps[5];
							totalSkill += attributeSteps[5];
							writeDecimal(skillLabel, totalSkill, 12, 16, true);
							break;
						case 6:
							player.magic += attributeSteps[6];
							totalMagic += attributeSteps[6];
							writeDecimal(magicLabel, totalMagic, 12, 16, true);
							break;
						default:
							return;
						}
						player.attributePoints--;
						// Spending the last point clears leftCommandVisible.
						if (player.attributePoints == 0) {
							leftCommandVisible = false;
						}
						// The remaining points fill positions 18 to 20, the three digits of
						// "Attribute points  000".
						writeDecimal(attributeLine, player.attributePoints, 18, 20, false);
						// the server orders the attributes with damage last
						tempIndex2 = attributeSelection;
						if (tempIndex2 == 2) {
							tempIndex2 = 6;
						} else if (tempIndex2 > 2) {
							tempIndex2--;
						}
						sendAttributePoint(tempIndex2);
					}
					break;

				case 80: //select shop owner
					moveSelection(gameAction, keyCode, 80, 81);
					if (screenState == 81) {
						// The buy list and counters are cleared before a new shop opens, so
						// nothing carries over from the last shop.
						for (int i=0; i<buyList.length; i++) buyList[i]=null;
						buySelection=0;
						buyListCount=0;
						resetIdle();

						setLeftSoftKey("Buy");
						setRightSoftKey("Close");

						// The shop owner's id moves to shopOwnerId, and currentCharId is reset
						// before the owner's goods are asked for.
						shopOwnerId = currentCharId;
						currentCharId=0;

						sendShopRequest(shopOwnerId);
					}
					break;

				case 81: // shop
					tempIndex2 = buySelection;
					if (!moveMenuCursor(gameAction, false)) {
						if (gameAction!=FIRE && keyCode!=-6) {
							if (keyCode==-7) {
								buySelection=0;
								resetToAction();
							}
							break;
						}
						buyShopItem(buySelection);
					}
					break;

				case 90: // set price
					if (!GraphicsUtil.processKey(saleMenu, gameAction, keyCode)) {
						closeRequested = false;

						if (gameAction!=FIRE && keyCode!=-6) {
							if (keyCode==-7) {
								closeRequested = true;
							}
						}
						else if (inventorySelection>=0 && inventorySelection<inventory.length
							&& inventory[inventorySelection]!=null) {
							int amount = parseInt(GraphicsUtil.getInputChars(saleUnitsField));

							// A parsed amount of 0 is rejected. For stacked items the amount may
							// not exceed the stack; unstacked items accept any non-zero amount.
							if (amount!=0
								&& (inventory[inventorySelection].amount<=0
								|| amount<=inventory[inventorySelection].amount)) {
								inventory[inventorySelection].onSale = 1;
								inventory[inventorySelection].saleAmount = amount;
								sendSaleOffer(inventory[inventorySelection].id, amount);
								closeRequested = true;
							}
							else {
								showNotice("Invalid amount!\nMin.: 1\nMax.: "
								  +inventory[inventorySelection].amount);
							}
						}
						else {
							showNotice("Could not set for sale.\nItem was removed!");
							closeRequested = true;
						}

						if (closeRequested) {
							setLeftSoftKey("Select");
							setRightSoftKey("Close");

							screenState = 10;
							resetIdle();
						}
					}
					break;

				case 94: // drop quantity
					closeRequested = false;

					if (gameAction==UP && inventory[inventorySelection]!=null) {
						lineIndex = parseInt(GraphicsUtil.getInputChars(dropField));
						// Up steps by 5, or by 10 from 50, then rounds down to a multiple of 5.
						// For example, 7 becomes 12 and then 10, and 50 becomes 60. When the value
						// already equals the stack size or 999, it wraps back to 5.
						if (lineIndex!=inventory[inventorySelection].amount && lineIndex!=999) {
							//move to a multiple of 5 (faster for larger numbers)
							if (lineIndex>=50) lineIndex+=10;
							else lineIndex+=5;
							if (lineIndex%5!=0) lineIndex-=(lineIndex%5);
						}
						else lineIndex=5;
						// The result is clamped to the stack size and capped at 999. With a stack
						// of 8, the sequence is 5, then 10 clamped to 8, then wraps to 5.
						if (lineIndex>inventory[inventorySelection].amount || lineIndex<1)
							lineIndex=inventory[inventorySelection].amount;
						if (lineIndex>999) lineIndex=999;
						nameChars = intToChars(lineIndex);
						GraphicsUtil.setChars(dropField, nameChars);
						nameChars = null;
					}
					else if (gameAction==DOWN && inventory[inventorySelection]!=null) {
						lineIndex = parseInt(GraphicsUtil.getInputChars(dropField));
						// Down turns 6 to 9 into 5 and wraps from 5 to the full stack size. Other
						// values step down by 5, or by 10 from 60, then round up to a multiple of
						// 5. For example, 12 becomes 7 and then 10, and 63 becomes 53 and then 55.
						if (lineIndex-5<5 && lineIndex-5>0) lineIndex = 5;
						else if (lineIndex-5==0) lineIndex = inventory[inventorySelection].amount;
						else {
							if (lineIndex>=60) lineIndex-=10;
							else lineIndex-=5;
							if (lineIndex%5!=0) lineIndex+=(5-(lineIndex%5));
						}
						// Any result below 1 or above the stack size falls back to the whole
						// stack, capped at 999 on the next line.
						if (lineIndex<1 || lineIndex>inventory[inventorySelection].amount)
							lineIndex=inventory[inventorySelection].amount;
						if (lineIndex>999) lineIndex=999;
						nameChars = intToChars(lineIndex);
						GraphicsUtil.setChars(dropField, nameChars);
						nameChars = null;
					}
					else if (gameAction!=FIRE && keyCode!=-6) {
						if (keyCode==-7) {
							closeRequested = true;
						}
					}
					else if (inventorySelection>=0 && inventorySelection<inventory.length
						&& inventory[inventorySelection]!=null) {
						int amount = parseInt(GraphicsUtil.getInputChars(dropField));
						dropItem(inventorySelection, amount);
						closeRequested = true;
					}
					else {
						showNotice("Could not drop item.\nItem was removed.");
						closeRequested = true;
					}
					if (closeRequested) {
						setLeftSoftKey("Select");
						setRightSoftKey("Close");
						screenState = 10;
						resetIdle();
					}
					break;
				}
				return;
			}
			break;
		} //switch

	}

	/**
	 * Key repeats are ignored; held keys are tracked through keyHeld instead.
	 */
	public void __keyRepeated(int keyCode) {
	}

	/**
	 * Handles "key released" event.
	 */
	public void __keyReleased(int keyCode) {
		// Any key release clears the held flag, whichever key was held.
		keyHeld = false;
	}

	/**
	 * Static fields outlive any one screen instance in the same VM. They are reset here so a new
	 * instance does not inherit connection or screen state.
	 */
	public static void staticSuperCleaningRoutine() {
		debugLevel = 0;
		screenWidth = 0;
		screenHeight = 0;
		canvasHeight = 0;
		bottomMargin = 0;
		buttonWidth = 0;
		buttonHeight = 0;
		chatHeight = 0;
		awaitedReply = null;
		busy2 = false;
		connectedFlag = false;
		connecting = false;
		listingCharacters = false;
		firstRun = false;
	}

  // The target's slot emptied: the characters in view are collected again and the nearest one
  // becomes the target.
  private void selectNextTarget() {
    collectNearbyCharacters(true, 28, true);
  }

  // Asks the server to bring the dead character back (frr); its fpr answer returns to the game.
  private void prepareRevive() {
    sendReviveRequest();
  }

  // Sent every 25 s while the character is alive and in the game (ftp).
  private void sendPeriodicStatus() {
    sendAliveStatus();
  }
}
