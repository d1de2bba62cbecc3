package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import data.KeyValueStore;
import graphics.BitmapFont;
import graphics.GraphicsUtil;
import graphics.SpriteGroup;
import graphics.TextBox;
import graphics.ThemedTextBox;
import graphics.TileMap;
import graphics.Widget;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import sound.MidiPlayer;
import sound.MidiSupport;

final public class GameScreen extends Canvas implements PublicKeys
{
  public long lastUpdateTime;
  public long prevTime;
  public long clockOffset;
  public boolean needsRedraw;
  private boolean busy = false;
  private static int debugLevel;
  long[][] timeRanges = { { 0L, 120000000L }, { 130003766L, 187000000L } };
  int musicLoopIndex = 0;
  private String serverHost = "203.0.113.10";
  private static int screenWidth;
  private static int screenHeight;
  private static int screenHeight2;
  private static int bottomMargin;
  public boolean paused = false;
  private int errorX = -1;
  private int errorY = -1;
  private static int buttonWidth;
  private static int buttonHeight;
  private static int boxHeight;
  private int playerDbId;
  private int characterId;
  public int gameState;
  public int screenState;
  public int deathStage;
  private int gridX;
  private int gridY;
  private Image offImage;
  private Image bufferImageAlt;
  private Graphics offGraphics;
  private Graphics bufGraphics;
  private Graphics screenGraphics;
  private boolean imagesLoaded;
  private Image backImage;
  private Image backImage2;
  private Image cursorImage;
  private Image menuImage;
  private Image questImage;
  private Image classIcons;
  private byte selectionIndex = -1;
  private byte selectionType = -1;
  private Image tempImage;
  private Image[] enemyImages = new Image[128];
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
  private Coin player = null;
  private int viewX;
  private int clipX;
  private int spriteX;
  private int clipW;
  private int viewY;
  private int clipY;
  private int spriteY;
  private int clipH;
  private int playerOffsetX;
  private int playerOffsetY;
  private int lastDir;
  private boolean keyHeld;
  private int lastAction;
  private int animFrame;
  private byte[] netPacket;
  private int areaIndex;
  private Hashtable characterTable;
  private Hashtable floatingTextTable;
  private String statusText = null;
  private String errorText = null;
  private int retryCount;
  private long connectTime;
  private boolean connected;
  private long pingTime;
  private long lastPacketTime;
  private long frameDelta;
  private long frameStart;
  private long idleTime;
  private int selectedIndex = -1;
  private String inputText = null;
  private int inputCursor = -1;
  private int inputLength = -1;
  private static char[] digitBuffer;
  private boolean showScrollArrows = false;
  private boolean inputActive = false;
  private byte[] receiveBuffer;
  int messageCount = 0;
  private String chatText = null;
  private Image hudImage;
  private char[] chatChars;
  private int focusIndex = -1;
  private int hoverIndex = -1;
  private TileMap worldMap = null;
  private TileMap miniMap = null;
  private Widget mainMenu = null;
  private Widget optionsMenu = null;
  private TextBox titleBox = null;
  private ThemedTextBox chatBox = null;
  private ThemedTextBox infoBox = null;
  private ThemedTextBox helpBox = null;
  private TextBox nameBox = null;
  private TextBox passwordBox = null;
  private TextBox serverBox = null;
  private TextBox statusBox = null;
  private TextBox messageBox = null;
  private TextBox errorBox = null;
  private TextBox loadingBox = null;
  private TextBox questBox = null;
  private TextBox dialogBox = null;
  private TextBox leftCommandBox = null;
  private TextBox rightCommandBox = null;
  private TextBox leftAltCommandBox = null;
  private TextBox rightAltCommandBox = null;
  private Widget characterMenu = null;
  private Widget raceMenu = null;
  private TextBox classBox = null;
  private Widget shopMenu = null;
  private ThemedTextBox itemInfoBox = null;
  private Widget inventoryMenu = null;
  private Widget equipMenu = null;
  private ThemedTextBox statsInfoBox = null;
  private TextBox levelBox = null;
  private ThemedTextBox questInfoBox = null;
  private TextBox highscoreTitleBox = null;
  private TileMap questMap = null;
  private SpriteGroup iconGroup = null;
  private Widget popupMenu;
  private BitmapFont font;
  private Image splashImage = null;
  private int toolbarMode;
  private int toolbarIndex;
  private int menuIndex;
  private int menuOffset;
  private Item[] items;
  private Item[] equipment;
  private boolean firstRun = true;
  private boolean loggedIn = false;
  private int loginStep = 0;
  private long loginTime = 0L;
  private boolean showHints = true;
  private int hintIndex = 0;
  private byte moveDirection;
  private byte facing;
  private StringBuffer readBuffer = new StringBuffer();
  private char[] nameChars = null;
  private char[] passwordChars = null;
  private char[] serverChars = null;
  private char[] inputChars = null;
  private String userName = null;
  private String password = null;
  private static boolean hasPointer;
  private static boolean hasRepeatEvents;
  private static boolean doubleBuffered;
  private Coin[] nearbyEntities = new Coin[16];
  int[] nearbyEntityIds = new int[16];
  private int nearbyCount;
  private Coin currentEffect = null;
  private Item currentItem = null;
  private Coin targetEntity = null;
  private Item targetItem = null;
  private Coin selectedEntity = null;
  private Item draggedItem = null;
  private Actor talkingActor = null;
  private int[] entityFlags = new int[16];
  private static boolean vibrationEnabled;
  private static boolean soundEnabled;
  private boolean targetLocked = false;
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
  private boolean keyFire = false;
  private long keyPressTime;
  private long keyRepeatTime;
  private boolean leftCommandVisible = false;
  private boolean rightCommandVisible = true;
  private boolean leftAltCommandVisible = false;
  private boolean rightAltCommandVisible = true;
  private int dialogPage = 0;
  private boolean dialogOpen = false;
  private long lastSendTime;
  private long lastReceiveTime;
  private long lastPingTime;
  private boolean awaitingReply = false;
  private int ping;
  private long lastMoveTime;
  private long moveInterval = 1400L;
  private boolean moving = false;
  private int destTileX;
  private int destTileY;
  private int pathLength;
  private int pathIndex;
  private int scrollX;
  private int scrollY;
  private int scrollTargetX;
  private int scrollTargetY;
  private int effectLimit;
  private int effectCount;
  private Coin[] effects = new Coin[5];
  private String questTitle = null;
  private String questText = null;
  private boolean gameCommandShown = true;
  private boolean chatOpen = false;
  private boolean chatTyping = false;
  Widget listWidget = null;
  Widget detailWidget = null;
  private TextBox chatInputBox = null;
  private TextBox chatLogBox = null;
  private TextBox chatTitleBox = null;
  private long chatTime;
  private long chatScrollTime;
  private TextBox tradeBox = null;
  private boolean showNames = true;
  String selectedName = null;
  private boolean tradeActive;
  private char[] unitsText = "units 000".toCharArray();
  private char[] priceText = "price 000000".toCharArray();
  private char[] reqSkillText = "req. skill  000".toCharArray();
  private char[] reqMagicText = "req. magic  000".toCharArray();
  private char[] unitsLeftText = "units left  000".toCharArray();
  private char[] attackRateText = "attackrate  000".toCharArray();
  private char[] rangeText = "range       000".toCharArray();
  private char[] healthText = "health     +000.0".toCharArray();
  private char[] manaText = "mana       +000.0".toCharArray();
  private char[] damageText = "damage     +000.0".toCharArray();
  private char[] attackText = "attack     +000.0".toCharArray();
  private char[] defenseText = "defense    +000.0".toCharArray();
  private char[] skillText = "skill      +000.0".toCharArray();
  private char[] magicText = "magic      +000.0".toCharArray();
  private char[] healthFillText = "healthfill +000".toCharArray();
  private char[] manaFillText = "manafill   +000".toCharArray();
  private char[] levelText = "Level  00".toCharArray();
  private char[] attributePointsText = "Attribute points  000".toCharArray();
  private char[][] raceNames = { "Human".toCharArray(), "Elf".toCharArray(), "Dwarf".toCharArray(), "Orc".toCharArray(),
      "Wizard".toCharArray() };
  private char[] classLabel = "Class ".toCharArray();
  char[] highscoreLine = "1. PLAYERNAME  000000\n\n".toCharArray();
  TextBox highscoreBox = null;
  int[] attributeValues = new int[7];
  int selectedAttribute;
  private char[] nameInput = new char[16];
  private char[] passwordInput = new char[16];
  private char[][] textLines = null;
  Item selectedItem = null;
  int itemCount;
  int itemListTop = 89;
  int itemListOffset;
  private TextBox itemBox = null;
  private Item[] shopItems = new Item[22];
  int inventoryIndex = 0;
  int inventoryX;
  int inventoryY;
  boolean inventoryOpen;
  private KeyValueStore store;
  private int musicChannel = 0;
  private long musicDuration = -1L;
  private Widget soundMenu = null;
  private TextBox volumeBox = null;
  private TextBox musicBox = null;
  private TileMap backgroundMap;
  private int volume = 30;
  private boolean musicPlaying = false;
  private boolean musicEnabled = true;
  private TextBox musicLabel = null;
  private byte musicState = 0;
  private TextBox creditsBox = null;
  private int creditsScroll = 0;
  private long creditsTime;
  private ByteArrayInputStream[] musicStreams = new ByteArrayInputStream[3];
  private MidiPlayer midiPlayer;
  private int[] loadedTracks = { 0, 1, 2 };
  private long lastKeyTime = 0L;
  private int lastKeyCode = 0;
  private int keyRepeat = 0;
  private byte[] sendBuffer = null;
  private int sendLength;
  private int sendOffset;
  private int retryLimit = 10;
  private byte[] header = new byte[2];
  private boolean sending = false;
  private boolean receiving;
  private boolean connectionOk = true;
  private TextBox connectBox = null;
  private TextBox[] loginFields = new TextBox[3];
  private int[] loginFieldLengths = new int[3];
  private Widget loginMenu = null;
  private int loginField;
  private int loginCursor;
  Widget shopWidget = null;
  SpriteGroup buyList = null;
  SpriteGroup sellList = null;
  TextBox buyLabel = null;
  TextBox sellLabel = null;
  private int splashStep;
  private byte[] splashData;
  private int splashIndex;
  private boolean splashDone = false;
  private int animStep = 0;
  private long[] animDelays = { 2000L, 150L, 120L, 120L, 120L, 100L };
  private long animTime;
  private int animIndex = 0;
  private Hashtable imageCache = new Hashtable();
  private Vector loadQueue = new Vector();
  private int loadIndex;
  private Image barImage = null;

  static {
    CalraRel.classLoaded("d");
    debugLevel = 0;
    screenWidth = 96;
    screenHeight = 96;
    bottomMargin = 16;
    buttonWidth = 150;
    buttonHeight = 24;
    boxHeight = 32;
    digitBuffer = new char[4];
    hasPointer = false;
    hasRepeatEvents = false;
    doubleBuffered = false;
    vibrationEnabled = false;
    soundEnabled = true;
  }

  private synchronized void loadMusic(int channel, int track) {
    // Only channels below loadedTracks.length (3) are handled. Without MIDI support nothing is
    // loaded.
    if (MidiSupport.isSupported() && channel < loadedTracks.length) {
      if (midiPlayer == null) {
        midiPlayer = new MidiPlayer();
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
          musicStreams[channel] = new ByteArrayInputStream(readBuffer.toString().getBytes());
          midiPlayer.load(musicStreams[channel]);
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
    if (MidiSupport.isSupported() && channel < loadedTracks.length) {
      midiPlayer.play(-1, volume);
      this.musicChannel = channel;
      this.musicDuration = duration;
      return true;
    }
    // If playback is impossible, music is switched off for good, not just for this call.
    musicPlaying = false;
    musicEnabled = false;
    return false;
  }

  private void setLeftCommand(String text) {
    if (text != null) {
      GraphicsUtil.setText(leftCommandBox, text, false);
      leftCommandVisible = true;
      return;
    }
    leftCommandVisible = false;
  }

  private void setRightCommand(String text) {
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

  private void setLeftAltCommand(String text) {
    if (text != null) {
      GraphicsUtil.setText(leftAltCommandBox, text, false);
      leftAltCommandVisible = true;
      return;
    }
    leftAltCommandVisible = false;
  }

  private void setRightAltCommand(String text) {
    if (text != null) {
      GraphicsUtil.setText(rightAltCommandBox, text, true);
      rightAltCommandVisible = true;
      return;
    }
    rightAltCommandVisible = false;
  }

  private void drawCommands() {
    if (leftCommandVisible) {
      GraphicsUtil.draw(screenGraphics, leftCommandBox, true);
    }
    if (rightCommandVisible) {
      GraphicsUtil.draw(screenGraphics, rightCommandBox, true);
    }
  }

  private void drawBottomBar() {
    if (hudImage == null) {
      return;
    }
    // The caller's clip is saved and restored, so drawing the bar does not change what later draws
    // see.
    GraphicsUtil.saveClip(screenGraphics);
    screenGraphics.setClip(0, 20 + screenHeight, screenWidth, bottomMargin);
    screenGraphics.drawImage(barImage, 0, 20 + screenHeight, 20);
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
  private int drawStatus(Coin coin) {
    coin.markerTimer = countDown(coin.markerTimer, 0L);
    coin.projectileTimer = countDown(coin.projectileTimer, 0L);
    coin.statusTimer = countDown(coin.statusTimer, 0L);
    if (coin.statusTimer > 0L || coin.statusTimer == -1L) {
      coin.statusBlinkTimer = countDown(coin.statusBlinkTimer, 0L);
      // The blink phase flips every 100 ms while the status lasts. A status timer of -1 keeps it
      // blinking for good.
      if (coin.statusBlinkTimer == 0L) {
        coin.statusBlinkTimer = 100L;
        coin.statusBlinkOn = !coin.statusBlinkOn;
      }
      if (coin.statusBlinkOn) {
        switch (coin.statusType) {
          case 5:
            tempSize = coin.size * 5 / 2;
            drawX = coin.x + tempSize - viewX - 4;
            drawY = coin.y - viewY - 12 + 20;
            screenGraphics.setClip(drawX, drawY, 9, 7);
            screenGraphics.drawImage(cursorImage, drawX - 32, drawY - 16, 20);
            break;
          default:
            break;
        }
      }
    }
    // An expired type 3 marker hides the entity. Any other expired marker is simply not drawn.
    if (coin.markerTimer <= 0L && coin.markerTimer != -1L) {
      if (coin.markerType == 3) {
        coin.projectileTimer = 0L;
        return -1;
      }
    } else {
      coin.markerBlinkTimer = countDown(coin.markerBlinkTimer, 0L);
      if (coin.markerBlinkTimer == 0L) {
        coin.markerBlinkTimer = 100L;
        coin.markerBlinkOn = !coin.markerBlinkOn;
      }
      if (coin.markerBlinkOn) {
        switch (coin.markerType) {
          case 0:
            drawX = coin.x - viewX - 1;
            drawY = coin.y - viewY - 1 + 20;
            tempSize = coin.size * 5 + 1;
            screenGraphics.setClip(drawX, drawY, tempSize + 1, tempSize + 1);
            screenGraphics.setColor(255, 0, 0);
            screenGraphics.drawRect(drawX, drawY, tempSize, tempSize);
            break;
          case 1:
            drawMarker(coin, lastUpdateTime);
            break;
          case 2:
            if (coin.statusTimer > 0L && coin.statusType == 5) {
              break;
            }
            tempSize = coin.size * 5 / 2;
            drawX = coin.x + tempSize - viewX - 4;
            drawY = coin.y - viewY - 12 + 20;
            screenGraphics.setClip(drawX, drawY, 9, 7);
            screenGraphics.drawImage(cursorImage, drawX - 32, drawY, 20);
            break;
          case 3:
            tempSize = coin.size * 5 / 2;
            drawX = coin.x + tempSize - viewX - 6;
            drawY = coin.y + tempSize - viewY - 6 + 20;
            screenGraphics.setClip(drawX, drawY, 12, 12);
            screenGraphics.drawImage(cursorImage, drawX - 40, drawY, 20);
            // A shown type 3 marker replaces the sprite. Returning -1 keeps drawEntity from
            // drawing the body under it.
            coin.projectileTimer = 0L;
            return -1;
          default:
            break;
        }
      } else if (coin.markerType == 1) {
        return -1;
      }
    }
    return 1;
  }

  // Draws a shot flying from the given entity towards the player.
  private void drawProjectile(Coin shooter) {
    screenGraphics.setColor(255, 32, 0);
    drawX = shooter.x - viewX + shooter.size * 5 / 2;
    drawY = shooter.y - viewY + 20 + shooter.size * 5 / 2;
    tempX = player.x - viewX + player.size * 5 / 2;
    tempY = player.y - viewY + 20 + player.size * 5 / 2;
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
  private void wrapText(Actor actor) {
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

  private void drawSpeech(Actor actor, boolean showName) {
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
      drawX = actor.x - viewX + 10;
      drawY = actor.y - viewY + 10 + 20;
      // tempTop is the world y of the bubble's top line. Below 8 the bubble is not drawn, so
      // speech near the top of the map is hidden.
      tempTop = actor.y - 2 * font.charHeight;
      if (drawX >= 0 && drawY >= 20 && drawX <= screenWidth && drawY <= screenHeight2 && tempTop >= 8) {
        // tempX is half the width of the widest line, at most 16 characters. The bubble is centred
        // on the actor, then pushed back inside the screen if an edge runs over.
        tempX = textIndex * font.charWidth / 2;
        tempY = actor.x + actor.size * 5 / 2 - tempX;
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
            deltaY = 0;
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
    if (entity.imageIndex > -1 && enemyImages[entity.imageIndex] == null) {
      return;
    }
    // The entity whose id is characterId is never drawn here. drawStatus runs first, so its timers
    // advance only for entities that reach this point.
    if (entity != null && entity.id != characterId && drawStatus(entity) != -1) {
      spriteX = entity.x - viewX;
      spriteY = entity.y - viewY + 20;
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
        if (clipY < 0) {
          clipH += spriteY;
          clipY = 0;
        }
        screenGraphics.setClip(clipX, clipY, clipW, clipH);
        if (entity.imageIndex > -1) {
          // Each direction takes two frames of size * 5 px in the sheet. For size 4, direction 1
          // and frame 1, the source shifts 2 * 20 + 20 = 60 px left.
          screenGraphics.drawImage(enemyImages[entity.imageIndex],
              spriteX - entity.imageOffsetX * 5 - 2 * (entity.size * 5) * entity.direction - entity.size * 5 * entity.frame,
              spriteY - entity.imageOffsetY * 5, 20);
          return;
        }
        // An imageIndex of -1 means the sprite comes from classIcons, not from enemyImages.
        screenGraphics.drawImage(classIcons,
            spriteX - entity.imageOffsetX * 5 - 2 * (entity.size * 5) * entity.direction - entity.size * 5 * entity.frame,
            spriteY - entity.imageOffsetY * 5, 20);
      }
    }
  }

  private void drawEffects() {
    indexX = 0;
    while (indexX < effectCount) {
      currentEffect = effects[indexX];
      drawEntity(currentEffect);
      // An effect with a marker timer of -1 never expires here.
      if (currentEffect.markerTimer <= 0L) {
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
          // The tile is the 16x16 block at x 16 of cursorImage, so that image must be loaded
          // before this is called.
          barGraphics.drawImage(cursorImage, tempTop - 16, tempY, 20);
          tempTop += 16;
        }
        tempY += 16;
      }
    }
  }

  private void drawTopBar() {
    if (hudImage == null) {
      return;
    }
    GraphicsUtil.saveClip(screenGraphics);
    screenGraphics.setClip(0, 0, screenWidth, bottomMargin);
    screenGraphics.drawImage(barImage, 0, 0, 20);
    GraphicsUtil.restoreClip(screenGraphics);
  }

  // Draws the six toolbar slots, scrolled so that the selected one stays visible.
  private void drawToolbar() {
    if (menuImage != null && cursorImage != null) {
      deltaY = 20 + screenHeight - 26;
      indexX = 0;
      if ((toolbarIndex + 1) * 25 > screenWidth) {
        // Slots are 25 px wide. If the selected slot's right edge is off screen, the bar shifts
        // left by whole slots. With screenWidth 96 and toolbarIndex 4, (125 - 96) / 25 + 1 = 2
        // slots, so it starts at -50 and slot 4 spans 50 to 75.
        indexY = (((toolbarIndex + 1) * 25 - screenWidth) / 25 + 1) * 25;
        indexX -= indexY;
      }
      deltaX = 0;
      while (deltaX < 6) {
        slotX = 25 * deltaX + indexX;
        screenGraphics.setClip(slotX, deltaY, 25, 26);
        // The selected slot takes its frame from x 25 of cursorImage and insets its icon 4 px.
        // Other slots use the frame at x 0 with a 3 px inset. Icons are 19x19, one column per
        // slot.
        if (deltaX == toolbarIndex) {
          screenGraphics.drawImage(cursorImage, slotX - 25, deltaY - 32, 20);
          slotX += 4;
          tempLeft = deltaY + 4;
        } else {
          screenGraphics.drawImage(cursorImage, slotX, deltaY - 32, 20);
          slotX += 3;
          tempLeft = deltaY + 3;
        }
        screenGraphics.setClip(slotX, tempLeft, 19, 19);
        screenGraphics.drawImage(menuImage, slotX - deltaX * 19, tempLeft, 20);
        deltaX++;
      }
      indexY = deltaY + 10;
      if (indexX != 0 && showScrollArrows) {
        screenGraphics.setClip(0, indexY, 5, 7);
        screenGraphics.drawImage(cursorImage, -51, indexY, 20);
      }
      // buttonWidth 150 equals six slots of 25 px, so this is true while the bar's right end is
      // still off screen.
      if (buttonWidth + indexX > screenWidth && showScrollArrows) {
        screenGraphics.setClip(screenWidth - 5, indexY, 5, 7);
        screenGraphics.drawImage(cursorImage, screenWidth - 60, indexY, 20);
      }
    }
  }
}
