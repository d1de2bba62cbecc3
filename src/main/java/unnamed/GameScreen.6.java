package unnamed;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/*
 * Game screen canvas. This section handles incoming server packets, which
 * update the player, inventory, quests, chat and login state.
 */
public final class GameScreen extends Canvas implements PublicKeys {
    public long lastUpdateTime;
    public long clockOffset;
    public boolean needsRedraw;
    private boolean busy = false;
    private static int debugLevel;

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
    private int playerDbId;
    private int characterId;
    public int gameState;
    public int screenState;
    public int deathStage;
    private Image backBuffer;
    private Graphics backGraphics;
    private Graphics frontGraphics;
    private Graphics screenGraphics;
    private boolean imagesLoaded;
    private Image backImage;
    private Image backImage2;
    private Image questImage;
    private Image[] enemyImages = new Image[128];
    private byte[][] collisionMap;
    private String loadingName = null;
    private String worldAddress = null;
    private int worldId;
    private int mapWidth;
    private boolean pendingTravel = false;
    private boolean areaChanged = false;
    private Coin player = null;
    private int lastDir;
    private boolean keyHeld;
    private int lastAction;
    private int areaIndex;
    private Hashtable characterTable;
    private Hashtable floatingTextTable;
    private String userName = null;
    private String password = null;
    private boolean canMove;
    private int delayTimer = -1;
    private static char[] keyBuffer;
    private boolean active = false;
    int frameCounter = 0;
    private String loggedInWorld = null;

    private char[] currentText;
    private int currentCharId = -1;

    private graphics.Widget hudBottomSprite = null;
    private graphics.TextBox chatInput2 = null;
    private graphics.TextBox goldLabel = null;
    private graphics.TextBox hpBarFrame = null;
    private graphics.TextBox goldIconSprite = null;
    private graphics.TextBox deathPanel = null;
    private graphics.TileMap charList = null;
    private int bankSelected;
    private int itemCount;
    private int goldItemCount;
    private Enemy[] inventory;
    private boolean firstEnter = true;
    private char[] lineBuffer = null;
    private char[] prefixBuffer = null;
    private String soundSetting = null;
    private String formattedText = null;
    private static boolean connectedFlag;
    private static boolean connecting;
    int[] distances = new int[16];

    private Coin pendingPlayer = null;

    private Enemy pendingItem = null;

    private Dialog currentEntry = null;
    private int[] characterIds = new int[16];
    private static boolean charSelected;
    private int iconOffsetX;
    private int iconOffsetY;
    private int nameLength;
    private int tmpIndex;
    private int tmpValue;
    private int tmpCount;
    private int tmpByte;

    private int tmpPos;
    private int secondSep;
    private boolean matched;
    private boolean connected = false;
    private boolean permissionGranted = false;
    private boolean canRevive = true;
    private int loginRetries = 0;
    private int healthBonus;
    private int manaBonus;
    private int attackBonus;
    private int defenseBonus;
    private int maxWeight;
    private int magicBonus;
    private int damageBonus;
    private int recentTargets;
    private Coin[] recentTargetList = new Coin[5];
    graphics.SpriteGroup dialogA = null;
    graphics.SpriteGroup dialogB = null;

    private long bytesSentTotal;
    private boolean keepConnection = true;
    String lastMessage = null;
    private boolean finished;
    private char[] healthLabel = "health     +000.0".toCharArray();
    private char[] manaLabel = "mana       +000.0".toCharArray();
    private char[] damageLabel = "damage     +000.0".toCharArray();
    private char[] attackLabel = "attack     +000.0".toCharArray();
    private char[] defenseLabel = "defense    +000.0".toCharArray();
    private char[] skillLabel = "skill      +000.0".toCharArray();
    private char[] magicLabel = "magic      +000.0".toCharArray();
    private char[] levelLine = "Level  00".toCharArray();
    private char[] attributeLine = "Attribute points  000".toCharArray();
    char[] defaultRecord = "1. PLAYERNAME  000000\n\n".toCharArray();
    graphics.TextBox headerLabel = null;
    int[] recentStats = new int[7];
    int errorCode2;
    Enemy pendingEnemy = null;
    int detailHeight;
    int bottomMargin2 = 89;
    int scrollOffset2;
    int buyCount = 0;
    int cursorY;
    int cursorX;
    boolean pendingRename;
    private data.KeyValueStore settings;
    private graphics.TextBox creditsLabel = null;
    private byte previousState = 0;
    private graphics.TextBox loadingBanner = null;
    private long cooldown = 0;
    private byte[] clearedTiles = null;
    private int clearCount;
    private int clearIndex;
    private graphics.TextBox bottomBar = null;
    private graphics.TextBox[] slotButtons = new graphics.TextBox[3];
    private int[] questLevels = new int[3];
    private graphics.SpriteGroup bottomPanel = null;
    private int pendingSlot;

    private int progressValue;
    graphics.SpriteGroup questBookPanel = null;
    graphics.TileMap questList = null;
    graphics.TileMap entryList = null;
    graphics.TextBox entryLabel = null;
    graphics.TextBox optionLabel = null;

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
        if (busy)
            updateBytesDisplay();

        // packet[1..3] hold the three-letter message code
        if (debugLevel >= 2)
            CalraRel.out.println("Message " + (char) packet[1] + (char) packet[2]
                    + (char) packet[3]);
        if (delayTimer > 0) {
            matched = true;
            tmpIndex = 0;
            while (tmpIndex < 4) {
                if (keyBuffer[tmpIndex] != 0 && keyBuffer[tmpIndex] != (char) packet[tmpIndex + 1]) {
                    matched = false;
                    break;
                }
                tmpIndex++;
            }
            if (matched) {
                delayTimer = -1;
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
                    soundSetting = tmpIndex + "." + tmpValue + "." + tmpCount + "."
                            + tmpByte;
                    graphics.GraphicsUtil.addEntry(charList, readString(packet, 9, packet[8]),
                            soundSetting);
                    soundSetting = null;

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
                    setLeftLabel("Select");
                } else {
                    if (debugLevel > 0)
                        CalraRel.out.println("Error: Server requires client version: " + packet[8]
                                + "." + packet[9]);
                    disconnect();
                    disconnect2();
                    showError("Server requires version:\n" + "1.2.0" + "\n\n" + "Get new version at:\n"
                            + "www.gamestudio.example", 0, 1);
                    connecting = false;
                    loginRetries = 0;
                }
            } else if (packet[2] == 'l' && packet[3] == 'g') {
                sendTextRecord("FantasyWorlds");
                return true;
            } else if (packet[2] == 'l' && packet[3] == 'f') {
                gameState = 9;
                permissionGranted = true;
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
                        sendArrowPower(worldId);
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
                areaIndex++;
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
                    && (screenState == 55 || gameState == 10 || pendingRename)) {

                characterTable.clear();
                floatingTextTable.clear();
                characterTable.put("" + characterId, player);
                int newWorldId;
                if ((newWorldId = readShort(packet[5], packet[6])) == worldId
                        && !pendingRename) {
                    centerViewport(readShort(packet[11], packet[12]),
                            readShort(packet[13], packet[14]));
                    keyHeld = false;
                    canMove = false;
                    sendFameUpdate();
                    return true;
                }
                pendingRename = false;
                worldId = newWorldId;
                if (packet[0] > 15) {
                    loadingName = readString(packet, 16, packet[15]);
                    worldAddress = readString(packet, 17 + loadingName.length(),
                            fieldLength(packet, 16 + loadingName.length(), 17 + loadingName.length()));
                }

                if (!serverHost.equals(worldAddress)) {
                    pendingRename = true;
                    disconnect();
                    disconnect2();
                    serverHost = worldAddress;
                    connect();
                    gameState = 4;
                    return true;
                }

                keyHeld = false;
                canMove = false;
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
                        if (floatingTextTable != null) {
                            floatingTextTable.clear();
                        }
                    }
                    if (loggedInWorld != null
                            && !loggedInWorld.equals("FantasyWorlds")) {
                        sendLogout();
                    } else {
                        showTop5Screen();
                        gameState = 15;
                    }
                    nameLength = loadingName.length() + worldAddress.length();
                    tmpIndex = 18 + nameLength;
                    tmpValue = tmpIndex + fieldLength(packet, 17 + nameLength, tmpIndex) - 1;
                    clearCount = 0;
                    clearIndex = 0;
                    if (tmpValue >= tmpIndex) {
                        clearCount = tmpValue - tmpIndex + 1;
                        clearedTiles = new byte[clearCount];
                        System.arraycopy(packet, tmpIndex, clearedTiles, 0,
                                clearCount);
                        clearIndex = 0;
                        matched = false;
                        tmpIndex = 0;
                        while (tmpIndex < enemyImages.length) {
                            matched = false;
                            tmpValue = 0;
                            while (tmpValue < clearedTiles.length && !matched) {
                                if (tmpIndex == clearedTiles[tmpValue])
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
                setViewport(packet[7], packet[8], packet[9], packet[10]);
                graphics.GraphicsUtil.setCaption(loadingBanner, "Loading background gfx 0", false);
                graphics.GraphicsUtil.setHorizontalBounds(loadingBanner, 0, screenWidth);
                loadingBanner.minWidth = hudBottomSprite.minWidth - 8;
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
                if (!pendingRename) {
                    gameState = 11;
                    loginRetries = 0;
                    screenState = 0;
                    setLeftLabel("Options");
                    buildMenu(0);

                    charSelected = true;
                    loadScreenImages();
                    layoutScreen();
                    sendChatGroup(playerDbId);
                } else {
                    gameState = 10;
                    sendClanJoin(characterId);
                }
                return true;
            }

            if (packet[2] == 'l' && packet[3] == 'd') {
                gameState = 1;
                setLeftLabel("Select");
                characterId = 0;
                loggedInWorld = null;
                sendLogout();
                if (packet[4] >= -1) {
                    showError("Login failed.",
                            1,
                            0);
                    permissionGranted = true;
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
                    permissionGranted = true;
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
                permissionGranted = false;
                return true;
            } else if (packet[2] == 'r' && packet[3] == 'f') {
                gameState = 1;
                setLeftLabel("Select");
                characterId = 0;
                loggedInWorld = null;
                sendLogout();
                showError("User name already taken.",
                        1,
                        0);
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'f') {
                if (gameState == 10) {
                    tmpIndex = packet[4];
                    showError("Action failed.\nMax. characters: "
                            + tmpIndex, 11, 0);

                    setLeftLabel("Options");
                    setRightLabel("Game");
                }
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'o') {
                charList.color = 0x990000;
                gameState = 11;
                screenState = 71;
                setLeftLabel("Select");
                setRightLabel("Cancel");
                charSelected = false;

                layoutScreen();
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'a') {
                if (!charSelected)
                    return true;
                pendingPlayer = new Coin();
                pendingPlayer.id = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                pendingPlayer.spriteId = packet[8];
                pendingPlayer.posX = readShort(packet[11], packet[12]);
                pendingPlayer.posY = readShort(packet[13], packet[14]);
                pendingPlayer.width = packet[15];
                pendingPlayer.height = packet[16];
                pendingPlayer.health = readShort(packet[17], packet[18]);
                pendingPlayer.maxHealth = readShort(packet[19], packet[20]);
                pendingPlayer.healthRegen = packet[21];
                pendingPlayer.mana = readShort(packet[22], packet[23]);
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
                pendingPlayer.layer = 4;
                if (charList.sprites.size() == 0) {
                    graphics.GraphicsUtil.addMenuItem(dialogA, "Rename", 2, false, true);
                    graphics.GraphicsUtil.addMenuItem(dialogA, "Delete", 3, false, true);
                }
                graphics.GraphicsUtil.addEntry(charList, pendingPlayer.name,
                        pendingPlayer);
                graphics.GraphicsUtil.setEntryIcon(charList, charList.sprites.size() - 1,
                        pendingPlayer.spriteId);
                pendingPlayer = null;
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'd') {
                if (screenState == 74) {
                    screenState = 0;
                    permissionGranted = true;
                    layoutScreen();
                    charSelected = true;

                    sendChatGroup(playerDbId);
                    return true;
                }
            } else if (packet[2] == 'm' && packet[3] == 'a') {
                recentStats[0] = packet[4];
                recentStats[1] = packet[5];
                recentStats[2] = packet[10];
                recentStats[3] = packet[6];
                recentStats[4] = packet[7];
                recentStats[5] = packet[8];
                recentStats[6] = packet[9];

            } else if (packet[2] == 'u' && packet[3] == 'o') {
                return true;
            } else if (packet[2] == 'h' && packet[3] == 'l') {
                int entryLength = fieldLength(packet, 11, 12);
                for (int index = 0; index < 10; index++) {
                    if (index < entryLength) {
                        defaultRecord[3 + index] = (char) packet[12 + index];
                    } else
                        defaultRecord[3 + index] = ' ';
                }
                writeDigits(
                        defaultRecord,
                        packet[6], 0, 0);

                int value = readInt(packet[7], packet[8], packet[9],
                        packet[10]);
                writeNumber(defaultRecord, value, 15, 20, false);
                graphics.GraphicsUtil.appendText(headerLabel, defaultRecord);
                return true;
            } else if ((packet[2] == 'a' && packet[3] == 'o')) {
                byte kind = packet[8];
                int charId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                if (kind < 2) {
                    if (charId == characterId) {
                        lastAction = 3;
                        player.posX = readShort(packet[18], packet[19]);
                        player.posY = readShort(packet[20], packet[21]);
                        centerViewport(player.posX, player.posY);
                        lastDir = player.direction;
                        player.name.toLowerCase().toCharArray();
                        active = true;
                        characterTable
                                .put("" + player.id, player);
                        if (firstEnter) {
                            sendFriendRequest(characterId);
                            sendDismiss();
                            firstEnter = false;
                        }

                        resetToAction();
                        writeDigits(goldLabel.text, player.level, 0, 1);
                        writeDigits(hpBarFrame.text, player.experience, 2, 7);
                        writeDigits(goldIconSprite.text, player.gold, 2, 7);
                        cursorX = ((player.level + 1) * (player.level + 2)) * 100 / 2
                                - (player.level * (player.level + 1)) * 100 / 2;
                        cursorY = player.experience - (player.level * (player.level + 1)) * 100 / 2;
                    } else if (screenState != 55) {
                        pendingPlayer = new Coin();
                        pendingPlayer.id = readInt(packet[4], packet[5],
                                packet[6], packet[7]);
                        pendingPlayer.objectType = packet[8];
                        pendingPlayer.spriteId = packet[9];
                        pendingPlayer.param = readInt(packet[10], packet[11],
                                packet[12], packet[13]);
                        pendingPlayer.animState = packet[14];
                        pendingPlayer.width = packet[15];
                        pendingPlayer.height = packet[16];
                        pendingPlayer.layer = packet[17];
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
                    pendingItem.width = packet[15];
                    pendingItem.height = packet[16];
                    pendingItem.layer = packet[17];
                    pendingItem.posX = readShort(packet[18], packet[19]);
                    pendingItem.posY = readShort(packet[20], packet[21]);
                    pendingItem.name = readString(packet, 25, packet[23]);
                    pendingItem.description = readString(packet, 25 + packet[23],
                            packet[24]);
                    if (floatingTextTable.containsKey("" + pendingItem.id)) {
                        floatingTextTable.remove(""
                                + pendingItem.id);
                    }

                    floatingTextTable.put("" + pendingItem.id,
                            pendingItem);
                    pendingItem = null;

                }
                return true;
            } else if (packet[2] == 'r' && packet[3] == 'o') {
                if (packet[8] < 2) {
                    removeEntry(readInt(packet[4], packet[5], packet[6],
                            packet[7]));
                } else {
                    pendingItem = (Enemy) floatingTextTable
                            .get(""
                                    + readInt(packet[4], packet[5], packet[6],
                                    packet[7]));

                    floatingTextTable.remove(""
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
                    pendingPlayer.posX = (short) readShort(packet[9], packet[10]);
                    pendingPlayer.posY = (short) readShort(packet[11], packet[12]);
                    pendingPlayer.direction = packet[8];
                    pendingPlayer.stepPhase = (byte) ((pendingPlayer.stepPhase + 1) % 2);
                    if (pendingPlayer == player) {
                        centerViewport(player.posX, player.posY);
                        keyHeld = false;
                    }

                } else if (screenState != 55) {
                    sendOpenSlot(targetId);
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
                    pendingItem.equipSlot = packet[50];
                    if (slot > -1) {
                        pendingEnemy = null;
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
                    writeDigits(goldIconSprite.text, player.gold, 2, 7);

                }
                matched = false;

                int slot = 0;
                while (slot < itemCount) {
                    if (inventory[slot] == null || inventory[slot].id != itemId) {
                        slot++;
                        continue;
                    }
                    if (slot == bankSelected
                            && (((screenState == 90 || screenState == 94) && qty == 0) || screenState == 11)) {
                        boolean wasScreen11 = screenState == 11;
                        screenState = 10;
                        clearScreen();
                        setLeftLabel("Select");
                        setRightLabel("Close");
                        if (!wasScreen11)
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
                            inventory[slot].salePrice = 0;
                            inventory[slot].saleCount = 0;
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

                Dialog fromDialog = (Coin) characterTable
                        .get(""
                                + fromId);

                Dialog toDialog;
                if ((toDialog = (Coin) characterTable.get(""
                        + toId)) != null) {
                    int hitFlag = readShort(packet[12], packet[13]);
                    toDialog.health = readShort(packet[14], packet[15]);
                    toDialog.maxHealth = readShort(packet[16], packet[17]);
                    if (toDialog.id == player.id) {
                        if (fromDialog == null) {
                            sendOpenSlot(fromId);
                        } else {
                            fromDialog.attackTime = 900L;
                            fromDialog.attackInterval = 100L;
                            fromDialog.attacking = true;
                            fromDialog.attackAnim = 5;
                        }
                    }

                    toDialog.hitTime = 1800L;
                    toDialog.hitInterval = 100L;
                    toDialog.hitShown = true;
                    if (hitFlag > 0)
                        toDialog.hitType = 1;
                    else
                        toDialog.hitType = 2;

                }
                return true;
            } else if (packet[2] == 'c' && packet[3] == 'k') {
                pendingPlayer = (Coin) characterTable
                        .get(""
                                + readInt(packet[4], packet[5], packet[6],
                                packet[7]));

                if (pendingPlayer != null) {
                    pendingPlayer.attackAnim = -1;
                    if (pendingPlayer.id != player.id) {
                        removeEntry(pendingPlayer.id);

                        pendingPlayer.health = 0;
                        pendingPlayer.hitTime = 600L;
                        pendingPlayer.hitInterval = 16L;
                        pendingPlayer.hitShown = true;
                        pendingPlayer.hitType = 1;

                        if (recentTargets < 5) {
                            recentTargets++;
                        }
                        tmpIndex = recentTargets - 1;
                        while (tmpIndex > 0) {
                            recentTargetList[tmpIndex] = recentTargetList[tmpIndex - 1];
                            tmpIndex--;
                        }
                        recentTargetList[0] = pendingPlayer;

                        pendingPlayer = null;
                    } else {
                        active = false;
                        keyHeld = false;
                        player.health = 0;
                        gameState = 24;
                        deathStage = 5;
                        graphics.GraphicsUtil.setCaption(deathPanel, "You died", false);
                        graphics.GraphicsUtil.setBounds(deathPanel, 0, 0, screenWidth, screenHeight2);
                        setCenterLabel("REVIVE");
                        canRevive = false;
                    }
                }
            } else if (packet[2] == 'p' && packet[3] == 'r') {
                gameState = 17;
                resetToAction();
                characterTable.clear();
                floatingTextTable.clear();
                setPanelsVisible(false);

                player.experience = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                cursorX = 0;
                cursorY = 0;

                player.health = readShort(packet[8], packet[9]);
                player.mana = readShort(packet[10], packet[11]);
                firstEnter = true;
                writeDigits(hpBarFrame.text, player.experience, 2, 7);
                writeDigits(goldIconSprite.text, player.gold, 2, 7);
                sendFameUpdate();
            } else if (packet[2] == 't' && packet[3] == 's') {
                int senderId = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                int textLength = fieldLength(packet, 12, 13);
                if (screenState == 13 && currentCharId == senderId) {
                    if (currentText == null) {
                        pendingPlayer = (Coin) characterTable
                                .get(""
                                        + currentCharId);
                        if (pendingPlayer != null && pendingPlayer.name != null) {
                            currentText = pendingPlayer.name.toCharArray();
                        } else {
                            currentText = "UNKNOWN".toCharArray();
                        }
                        pendingPlayer = null;
                    }
                    lineBuffer = new char[textLength + 3];
                    for (int index = 0; index < textLength; index++) {
                        if (13 + index < packet.length) {
                            lineBuffer[index + 2] = (char) packet[13 + index];
                        }
                    }

                    if (currentText != null) {
                        graphics.GraphicsUtil.appendText(chatInput2, currentText);
                    }
                    lineBuffer[0] = ':';
                    lineBuffer[1] = ' ';
                    lineBuffer[lineBuffer.length - 1] = '\n';
                    graphics.GraphicsUtil.appendText(chatInput2, lineBuffer);
                    lineBuffer = null;
                } else if (charList.sprites.size() < 16) {
                    pendingPlayer = (Coin) characterTable
                            .get(""
                                    + senderId);
                    if (pendingPlayer != null && pendingPlayer.name != null) {
                        prefixBuffer = (pendingPlayer.name + ": ")
                                .toCharArray();
                        soundSetting = pendingPlayer.name;
                    } else {
                        prefixBuffer = "UNKNOWN: ".toCharArray();
                        soundSetting = "UNKNOWN";
                    }
                    characterIds[charList.sprites.size()] = senderId;
                    int length = prefixBuffer.length;
                    lineBuffer = new char[length + textLength + 1];

                    System.arraycopy(prefixBuffer, 0, lineBuffer, 0, length);
                    for (int index = 0; index < textLength; index++) {
                        lineBuffer[length + index] = (char) packet[13 + index];
                    }
                    lineBuffer[lineBuffer.length - 1] = '\n';
                    graphics.GraphicsUtil.addEntry(charList, soundSetting, lineBuffer);
                    graphics.GraphicsUtil.setEntryIcon(charList, charList.sprites.size() - 1, 1);
                    lineBuffer = null;
                    prefixBuffer = null;
                    pendingPlayer = null;
                    soundSetting = null;

                }
                return true;
            } else if (packet[2] == 't' && packet[3] == 'a') {
                currentEntry = null;
                currentEntry = findItem(readInt(packet[4], packet[5],
                        packet[6], packet[7]));

                if (currentEntry != null) {
                    if (packet[8] == 0)
                        currentEntry.speechFlag = false;
                    else
                        currentEntry.speechFlag = true;
                    int speechLength = fieldLength(packet, 9, 10);
                    currentEntry.speechText = new char[speechLength];
                    for (int index = 0; index < speechLength; index++) {
                        currentEntry.speechText[index] = (char) packet[10 + index];
                    }
                    prepareSpeech(currentEntry);
                    currentEntry.speechTime = 6500L;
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
                        clearInventorySlot(tmpCount, false);

                        showNotice("Sale offer failed!\n");

                    }
                    inventory[tmpCount].amount = tmpValue;
                    pendingEnemy = null;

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
                    pendingEnemy = null;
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
                    if (goldItemCount == 0) {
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
                    writeDigits(goldIconSprite.text, player.gold, 2, 7);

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
                player.mana += readShort(packet[8], packet[9]);
                cursorY += tmpIndex;
                writeDigits(hpBarFrame.text, player.experience, 2, 7);
                if (tmpIndex > 1) {
                    showStatus("Received experience: +" + tmpIndex, 4000, packet[10]);
                }
                return true;
            } else if (packet[2] == 'i' && packet[3] == 'l') {
                player.attributePoints += packet[5];
                if (packet[4] > 0) {
                    player.level += packet[4];
                    writeDigits(goldLabel.text, player.level, 0, 1);
                    cursorX = ((player.level + 1) * (player.level + 2)) * 100 / 2
                            - (player.level * (player.level + 1)) * 100 / 2;
                    cursorY = player.experience - (player.level * (player.level + 1)) * 100 / 2;
                    showStatus("New character level: "
                            + player.level +
                            "\nAttributepoints: " + player.attributePoints + " (+"
                            + packet[5] + ")", 6000, packet[6]);
                } else {
                    showStatus("\nReceived attributepoints: " + player.attributePoints + " (+"
                            + packet[5] + ")", 6000, packet[6]);
                }
                if (screenState == 77) {
                    writeNumber(levelLine, player.level, 7, 8, false);
                    writeNumber(attributeLine, player.attributePoints, 18, 20, false);
                    if (player.attributePoints > 0)
                        setLeftLabel("Add Point");
                    else
                        permissionGranted = false;
                }
                return true;
            } else if (packet[2] == 'i' && packet[3] == 'a') {

                switch (packet[4]) {
                    case 0:
                        player.maxHealth += packet[5];
                        healthBonus += packet[5];
                        writeNumber(healthLabel, healthBonus,
                                12, 16, true);
                        showStatus("Increased max. health: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000, packet[6]);
                        break;
                    case 1:
                        player.maxMana += packet[5];
                        manaBonus += packet[5];
                        writeNumber(manaLabel, manaBonus, 12,
                                16, true);
                        showStatus("Increased max. mana: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000,
                                packet[6]);
                        break;
                    case 2:
                        player.attack += packet[5];
                        attackBonus += packet[5];
                        writeNumber(attackLabel, attackBonus,
                                12, 16, true);
                        showStatus("Increased attack: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000, packet[6]);

                        break;
                    case 3:
                        player.defense += packet[5];
                        defenseBonus += packet[5];
                        writeNumber(defenseLabel, defenseBonus,
                                12, 16, true);
                        showStatus("Increased defense: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000, packet[6]);
                        break;
                    case 4:
                        player.skill += packet[5];
                        maxWeight += packet[5];
                        writeNumber(skillLabel, maxWeight, 12, 16,
                                true);
                        showStatus("Increased skill: +" + packet[5] / 10 + "." + packet[5] % 10, 4000,
                                packet[6]);
                        break;
                    case 5:
                        player.magic += packet[5];
                        magicBonus += packet[5];
                        writeNumber(magicLabel, magicBonus, 12, 16,
                                true);
                        showStatus("Increased magic: +" + packet[5] / 10 + "." + packet[5] % 10,
                                4000, packet[6]);
                        break;
                    case 6:
                        player.damage += packet[5];
                        damageBonus += packet[5];
                        writeNumber(damageLabel, damageBonus, 12, 16,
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
                    writeDigits(goldIconSprite.text, player.gold, 2, 7);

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
                        canMove = false;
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
                        permissionGranted = false;
                        keyHeld = false;
                        canMove = false;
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
                finished = false;

            } else if (packet[2] == 'c' && packet[3] == 'm') {

                soundSetting = readString(packet, 5, packet[4]);

                showNotice(soundSetting);

                soundSetting = null;
                return true;
            } else if (packet[2] == 's' && packet[3] == 'c') {

                previousState = packet[4];
                soundSetting = readString(packet, 6, packet[5]);
                graphics.GraphicsUtil.setText(creditsLabel, soundSetting);
                return true;
            } else if (packet[2] == 'b' && packet[3] == 'p') {

                String text = readString(packet, 5, packet[4]);
                graphics.GraphicsUtil.setText(bottomBar, text);

            } else if (packet[2] == 'c' && packet[3] == 'p') {

                if (screenState == 20 || screenState == 21) {
                    pendingSlot = packet[4];
                    progressValue = packet[5];
                }
                if ((progressValue < 0 || progressValue >= slotButtons.length)) {

                } else {
                    questLevels[progressValue] = readInt(packet[6], packet[7],
                            packet[8], packet[9]);
                    String text = readString(packet, 11, packet[10]);
                    if (questLevels[progressValue] >= -1) {
                        slotButtons[progressValue].enabled = true;
                        slotButtons[progressValue].textColor = 0x404040;
                    } else {
                        slotButtons[progressValue].enabled = false;
                        slotButtons[progressValue].textColor = 0x800000;
                        text = "Quest requires level " +
                                (-questLevels[progressValue])
                                + ":\n   " + text;
                    }
                    graphics.GraphicsUtil.setText(slotButtons[progressValue], text);
                    if (screenState != 21) {
                        screenState = 21;
                        setLeftLabel("Select");
                        setRightLabel("Quit");

                        graphics.GraphicsUtil.select(bottomPanel, 0);
                    }
                }
            } else if (packet[2] == 'd' && packet[3] == 'f') {
                screenState = 21;
                pendingSlot = 1;
                progressValue = 0;
                graphics.GraphicsUtil.setText(bottomBar, "Cannot talk now.");
                graphics.GraphicsUtil.setText(slotButtons[progressValue], "Bye.");
                slotButtons[progressValue].enabled = true;
                slotButtons[progressValue].textColor = 0x404040;
                questLevels[progressValue] = -1;
                setLeftLabel("Select");
                setRightLabel("Quit");

                graphics.GraphicsUtil.select(bottomPanel, 0);

            } else if (packet[2] == 'q' && packet[3] == 'o') {

                tmpIndex = readInt(packet[4], packet[5], packet[6],
                        packet[7]);

                soundSetting = readString(packet, 10, packet[9]);

                if (soundSetting != null) {
                    graphics.GraphicsUtil.addEntry(questList, soundSetting, new Integer(tmpIndex));
                    if (packet[8] == 1) {
                        showNotice("A new quest was\n" +
                                "added to your\n" +
                                " quest book!");
                    }
                }

                soundSetting = null;

            } else if (packet[2] == 'q' && packet[3] == 'f') {
                showNotice("Could not activate\n" +
                        "new quest!\n" +
                        "Maximum 10 quests\n" +
                        "may be active");
            } else if (packet[2] == 'q' && packet[3] == 'd') {
                if (screenState == 25) {
                    Object placeholder = null;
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
                    while (tmpPos < questList.sprites.size()) {

                        Integer questKey;

                        if ((questKey = (Integer) graphics.GraphicsUtil.getEntryData(questList, tmpPos)) != null &&
                                questKey.intValue() == tmpIndex) {
                            lineBuffer = graphics.GraphicsUtil.getEntryText(questList, tmpPos);
                            break;
                        }
                        tmpPos++;

                    }
                    if (lineBuffer != null) {
                        graphics.GraphicsUtil.clear(entryList);
                        graphics.GraphicsUtil.initIcons(entryList, 1, 18, 18);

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
                        graphics.GraphicsUtil.addTextEntry(entryList, lineBuffer, null);
                        graphics.GraphicsUtil.setEntryIcon(entryList, 0, 0);
                        soundSetting = readString(packet, 19, packet[17]);

                        // the two section signs are replaced by the quest's two counters
                        tmpPos = soundSetting.indexOf("\u00a7");
                        if (tmpPos != -1) {
                            secondSep = soundSetting.indexOf("\u00a7", tmpPos + 1);
                            if (secondSep != -1) {

                                formattedText = soundSetting.substring(0, tmpPos)
                                        .concat(tmpCount
                                                + soundSetting.substring(tmpPos + 1, secondSep))
                                        .concat(tmpByte
                                                + soundSetting.substring(secondSep + 1, soundSetting.length()));
                            } else {

                                formattedText = soundSetting.substring(0, tmpPos)
                                        .concat(tmpByte
                                                + soundSetting.substring(tmpPos + 1, soundSetting.length()));
                            }

                        } else {
                            formattedText = soundSetting;
                        }
                        graphics.GraphicsUtil.setText(entryLabel, formattedText);

                        soundSetting = readString(packet, 19 + packet[17], packet[18]);
                        graphics.GraphicsUtil.setText(optionLabel, "Loc.: " + soundSetting);

                        setOptionsMode(true, true);

                    }
                    lineBuffer = null;
                    soundSetting = null;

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
                    Object placeholder = null;
                    tmpCount = 0;

                    while (tmpCount < questList.sprites.size()) {

                        Integer questKey;

                        if ((questKey = (Integer) graphics.GraphicsUtil.getEntryData(questList, tmpCount)) != null &&
                                questKey.intValue() == tmpIndex) {
                            lineBuffer = graphics.GraphicsUtil.getEntryText(questList, tmpCount);

                            if (packet[8] == 1) {
                                showNotice("Quest deleted!\n"
                                        + new String(lineBuffer));
                                graphics.GraphicsUtil.removeAt(questList, tmpCount);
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
                    setOptionsMode(false, true);

            } else if (packet[2] == 'q' && packet[3] == 'c') {
                tmpIndex = readInt(packet[4], packet[5], packet[6],
                        packet[7]);
                Object placeholder = null;
                tmpCount = 0;

                while (tmpCount < questList.sprites.size()) {
                    Integer questKey;
                    if ((questKey = (Integer) graphics.GraphicsUtil.getEntryData(questList, tmpCount)) != null &&
                            questKey.intValue() == tmpIndex) {
                        lineBuffer = graphics.GraphicsUtil.getEntryText(questList, tmpCount);
                        showNotice("Quest solved!\n"
                                + new String(lineBuffer));
                        graphics.GraphicsUtil.removeAt(questList, tmpCount);
                        return false;
                    } else
                        lineBuffer = null;

                    tmpCount++;
                }

            }
        }
        return false;
    }
}
