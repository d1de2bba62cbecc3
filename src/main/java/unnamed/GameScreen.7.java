package unnamed;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import graphics.BitmapFont;
import graphics.TileMap;
import graphics.SpriteGroup;
import graphics.TextBox;
import graphics.GraphicsUtil;
import graphics.ThemedTextBox;
import data.KeyValueStore;
import sound.MidiPlayer;
import net.RelayConnector;

public final class GameScreen extends Canvas implements PublicKeys {

    public long lastUpdateTime;
    public long clockOffset;
    public boolean needsRedraw;
    private static int debugLevel;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenHeight2;
    private static int bottomMargin;
    public boolean paused = false;
    private int errorX = -1;
    private int errorY = -1;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int spacing;
    private int playerDbId;
    private int characterId;
    public int previousMenuState;
    public int menuState;
    public int nextMenuState;
    private int gridX;
    private int gridY;
    private Image backImage;
    private Image backImage2;
    private byte cacheKeyA = -1;
    private byte cacheKeyB = -1;
    private Image tempImage;
    private byte[][] collisionMap;
    private int cacheX;
    private int cacheY;
    private int mapWidth;
    private int mapHeight;
    private GameSprite player = null;
    private Hashtable characterTable;
    private Hashtable floatingTextTable;
    private String userName = null;
    private String password = null;
    private byte[] buffer;
    int frameCounter = 0;
    private String loggedInWorld = null;
    private ThemedTextBox usernameField = null;
    private TileMap charList = null;
    private SpriteGroup menuPanel;
    private BitmapFont font;
    private CharacterInfo[] inventory;
    private CharacterInfo[] equipment;
    private byte selTileX;
    private byte selTileY;
    private String formattedText = null;
    private static boolean connectedFlag;
    int[] distances = new int[16];
    private int healthBonus;
    private int manaBonus;
    private int attackBonus;
    private int defenseBonus;
    private int maxWeight;
    private int magicBonus;
    private int damageBonus;
    private int selfDefense;
    private int selfSpeed;
    SpriteGroup dialogA = null;
    SpriteGroup dialogB = null;
    private boolean keepConnection = true;
    String lastMessage = null;
    private boolean finished;
    char[] defaultRecord = "1. PLAYERNAME  000000\n\n".toCharArray();
    TextBox headerLabel = null;
    int[] recentStats = new int[7];
    boolean pendingRename;
    private KeyValueStore settings;
    private int soundVolume = 30;
    private boolean optionsOpened = false;
    private boolean musicEnabled = true;
    private MidiPlayer soundPlayer;
    private int backgroundLoadStep = 10;
    private byte[] backgroundIds = new byte[2];
    private boolean firstRequest = true;

    private void drawLoginMenu() {
        GraphicsUtil.drawBox(this.charList, this.charList.boxX, this.charList.boxY - 48, this.charList.boxWidth, this.charList.boxHeight);
        GraphicsUtil.drawBorder(this.charList, 13408512, 16763904, 0, 13395456);
        GraphicsUtil.fillBackground(this.charList);
        GraphicsUtil.addButton(this.charList, "Login", null);
        GraphicsUtil.addButton(this.charList, "Register", null);
        GraphicsUtil.setPanelState(this.menuPanel, true, true);
        GraphicsUtil.setPanelBounds(this.menuPanel, 0, 0, screenWidth, screenHeight2);
        GraphicsUtil.addTitle(this.menuPanel, "Select an option", this.font, 0);
    }

    // Item values sit at fixed offsets; where name and description start depends on the message type.
    private void parseItem(CharacterInfo item, byte[] data) {
        item.itemId = readInt(data[4], data[5], data[6], data[7]);
        item.slotType = data[8];
        item.category = data[9];
        item.price = readInt(data[10], data[11], data[12], data[13]);
        item.level = data[14];
        item.quality = data[15];
        item.agility = readShort(data[16], data[17]);
        item.healthBonus = readShort(data[18], data[19]);
        item.selfDefense = data[20];
        item.range = readShort(data[21], data[22]);
        item.manaBonus = readShort(data[23], data[24]);
        item.selfSpeed = data[25];
        item.attackBonus = readShort(data[26], data[27]);
        item.defenseBonus = readShort(data[28], data[29]);
        item.strengthBonus = readShort(data[30], data[31]);
        item.magicBonus = readShort(data[32], data[33]);
        item.damageBonus = readShort(data[34], data[35]);
        item.extraFlags = readInt(data[36], data[37], data[38], data[39]);
        item.sellPrice = readShort(data[40], data[41]);
        item.buyPrice = readShort(data[42], data[43]);
        item.durability = data[44];
        item.strengthReq = readShort(data[45], data[46]);
        item.magicReq = readShort(data[47], data[48]);
        item.weight = data[49];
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
            this.healthBonus = this.player.healthBonus;
            this.manaBonus = this.player.manaBonus;
            this.attackBonus = this.player.attackBonus;
            this.defenseBonus = this.player.defenseBonus;
            this.maxWeight = this.player.maxWeight;
            this.magicBonus = this.player.magicBonus;
            this.damageBonus = this.player.damageBonus;
            this.selfDefense = this.player.selfDefense;
            this.selfSpeed = this.player.selfSpeed;
        }
        if (this.player.currentHealth > this.healthBonus) {
            this.player.currentHealth = this.healthBonus;
        }
        if (this.player.currentMana > this.manaBonus) {
            this.player.currentMana = this.manaBonus;
        }
        if (notifyServer) {
            this.sendQueueCheck();
        }
    }

    private boolean equipItem(CharacterInfo item, boolean notifyServer, boolean checkWeight) {
        if (item != null && item.equipped <= 0) {
            int count = 0;
            int slot;
            if (item.slotType != 2 && item.slotType != 3) {
                slot = item.slotType - 3;
            } else {
                slot = 0;
            }
            if (slot >= 0 && slot < this.equipment.length) {
                if (checkWeight && !this.canFitItem(item, slot)) {
                    return false;
                }
                if (this.equipment[slot] != null) {
                    this.healthBonus -= this.equipment[slot].healthBonus;
                    this.manaBonus -= this.equipment[slot].manaBonus;
                    this.attackBonus -= this.equipment[slot].attackBonus;
                    this.defenseBonus -= this.equipment[slot].defenseBonus;
                    this.maxWeight -= this.equipment[slot].strengthBonus;
                    this.magicBonus -= this.equipment[slot].magicBonus;
                    this.damageBonus -= this.equipment[slot].damageBonus;
                    this.selfDefense -= this.equipment[slot].selfDefense;
                    this.selfSpeed -= this.equipment[slot].selfSpeed;
                    this.equipment[slot].equipped = 0;
                    if (checkWeight) {
                        this.dropOverweight();
                    }
                }
                this.equipment[slot] = item;
                this.healthBonus += this.equipment[slot].healthBonus;
                this.manaBonus += this.equipment[slot].manaBonus;
                this.attackBonus += this.equipment[slot].attackBonus;
                this.defenseBonus += this.equipment[slot].defenseBonus;
                this.maxWeight += this.equipment[slot].strengthBonus;
                this.magicBonus += this.equipment[slot].magicBonus;
                this.damageBonus += this.equipment[slot].damageBonus;
                this.selfDefense += this.equipment[slot].selfDefense;
                this.selfSpeed += this.equipment[slot].selfSpeed;
                this.equipment[slot].equipped = 1;
                if (checkWeight) {
                    this.dropOverweight();
                }
                if (this.player.currentHealth > this.healthBonus) {
                    this.player.currentHealth = this.healthBonus;
                }
                if (this.player.currentMana > this.manaBonus) {
                    this.player.currentMana = this.manaBonus;
                }
                if (notifyServer) {
                    this.sendQuestAccept(item.itemId);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean unequipItem(CharacterInfo item, boolean notifyServer, boolean checkWeight) {
        int needsCheck = 0;
        if (item != null && item.equipped > 0) {
            int slotIndex = 0;
            int slot;
            if (item.slotType != 2 && item.slotType != 3) {
                slot = item.slotType - 3;
            } else {
                slot = 0;
            }
            if (slot >= 0 && slot < this.equipment.length) {
                if (this.equipment[slot] != null) {
                    this.healthBonus -= this.equipment[slot].healthBonus;
                    this.manaBonus -= this.equipment[slot].manaBonus;
                    this.attackBonus -= this.equipment[slot].attackBonus;
                    this.defenseBonus -= this.equipment[slot].defenseBonus;
                    this.maxWeight -= this.equipment[slot].strengthBonus;
                    this.magicBonus -= this.equipment[slot].magicBonus;
                    this.damageBonus -= this.equipment[slot].damageBonus;
                    this.selfDefense -= this.equipment[slot].selfDefense;
                    this.selfSpeed -= this.equipment[slot].selfSpeed;
                    this.equipment[slot].equipped = 0;
                    if (this.equipment[slot].strengthBonus > 0 || this.equipment[slot].magicBonus > 0) {
                        needsCheck = 1;
                    }
                    this.equipment[slot] = null;
                    if (this.player.currentHealth > this.healthBonus) {
                        this.player.currentHealth = this.healthBonus;
                    }
                    if (this.player.currentMana > this.manaBonus) {
                        this.player.currentMana = this.manaBonus;
                    }
                    if (needsCheck != 0) {
                        this.dropOverweight();
                    }
                }
                if (this.menuState == 77) {
                    refreshStatText();
                }
                if (notifyServer) {
                    this.sendQuestReject(item.itemId);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private void dropOverweight() {
        for (int index = 0; index < this.equipment.length; index++) {
            if (this.equipment[index] != null && this.equipment[index].equipped > 0 && (this.equipment[index].strengthReq * 10 > this.maxWeight || this.equipment[index].magicReq * 10 > this.magicBonus)) {
                this.unequipItem(this.equipment[index], false, true);
            }
        }
    }

    // Tries the swap on a copy of the equipment; false if the new item's own requirements would end up unmet.
    private boolean canFitItem(CharacterInfo item, int slot) {
        int weight = this.maxWeight;
        int magic = this.magicBonus;
        Object unused = null;
        CharacterInfo[] slots = new CharacterInfo[this.equipment.length];
        System.arraycopy(this.equipment, 0, slots, 0, this.equipment.length);
        if (slots[slot] != null) {
            weight -= slots[slot].strengthBonus;
            magic -= slots[slot].magicBonus;
        }
        slots[slot] = item;
        int newWeight = weight + item.strengthBonus;
        int newMagic = magic + item.magicBonus;
        if (newWeight < this.maxWeight || newMagic < this.magicBonus) {
            int changed;
            do {
                changed = 1;
                for (int index = 0; index < slots.length; index++) {
                    if (slots[index] != null && (slots[index].strengthReq * 10 > newWeight || slots[slot].magicReq * 10 > newMagic)) {
                        if (index == slot) {
                            return false;
                        }
                        newWeight -= slots[index].strengthBonus;
                        newMagic -= slots[index].magicBonus;
                        slots[index] = null;
                        changed = 0;
                    }
                }
            } while (changed == 0);
        }
        return true;
    }

    private Actor findItem(long id) {
        Object unused = null;
        Actor found;
        if ((found = (Actor)this.characterTable.get(new StringBuffer().append("").append(id).toString())) == null) {
            found = (Actor)this.floatingTextTable.get(new StringBuffer().append("").append(id).toString());
        }
        return found;
    }

    public final void shutdown() {
        if (connectedFlag) {
            this.disconnect();
        }
        this.closeConnection();
        if (this.soundPlayer != null) {
            this.soundPlayer.stopPlayback();
        }
        if (this.optionsOpened) {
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

    private void clearInventorySlot(int slot, boolean notifyServer) {
        if (slot >= 0 && slot < this.inventory.length && this.inventory[slot] != null) {
            this.inventory[slot].buyPrice = 0;
            this.inventory[slot].extraFlags = 0;
            if (notifyServer) {
                this.sendObjectUse(this.inventory[slot].itemId);
            }
        }
    }

    // Keeps the two most recent background images cached and swaps them instead of reloading.
    private void setViewport(byte x, byte y, byte width, byte height) {
        if (this.cacheX != x || this.cacheY != y || this.backImage == null) {
            this.cacheX = x;
            this.cacheY = y;
            backgroundIds[0] = -1;
            backgroundIds[1] = -1;
            backgroundLoadStep = 0;
            try {
                if (x != this.cacheKeyA) {
                    if (x == this.cacheKeyB) {
                        this.tempImage = this.backImage2;
                        this.backImage2 = this.backImage;
                        this.backImage = this.tempImage;
                        this.tempImage = null;
                        this.cacheKeyB = this.cacheKeyA;
                    } else {
                        if (y == this.cacheKeyA) {
                            this.tempImage = this.backImage2;
                            this.backImage2 = this.backImage;
                            this.backImage = this.tempImage;
                            this.tempImage = null;
                            this.cacheKeyB = this.cacheKeyA;
                        }
                        this.backImage = null;
                        backgroundIds[0] = x;
                        System.gc();
                    }
                }
                this.cacheKeyA = x;
                if (y >= 0) {
                    if (y != this.cacheKeyB) {
                        if (y == this.cacheKeyA) {
                            this.backImage2 = this.backImage;
                        } else {
                            this.backImage2 = null;
                            backgroundIds[1] = y;
                            System.gc();
                        }
                    }
                    this.cacheKeyB = y;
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
            this.collisionMap = (byte[][]) null;
            System.gc();
            this.collisionMap = new byte[width][height];
            System.gc();
        }
    }

    private void sendNameRequest(String name) {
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
        this.sendSettingsPair("UNKNOWN", "UNKNOWN");
    }

    public final void requestLogin(String user, String pass) {
        this.sendLogin(user, pass);
    }

    public final void disconnect() {
        if (connectedFlag) {
            this.sendSessionStart();
            if (!this.pendingRename) {
                this.characterId = 0;
                if (this.player != null) {
                    this.player.actionState = 0;
                }
            }
            this.loggedInWorld = null;
        }
    }

    private void sendOpenSlot(int slot) {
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

    private void sendPing() {
        this.buffer[0] = 4;
        this.buffer[1] = 115;
        this.buffer[2] = 103;
        this.buffer[3] = 115;
        RelayConnector.send(this.buffer);
    }

    private void sendWorldSelect() {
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

    private void sendFriendRequest(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 114;
        this.buffer[3] = 105;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendChatGroup(int group) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 103;
        writeInt(group, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendClanJoin(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 99;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendClanLeave(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 112;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendChatMessage(char[] text, int id) {
        if (text == null) {
            return;
        }
        this.buffer[0] = (byte) (10 + text.length);
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 110;
        writeInt(this.playerDbId, this.buffer, 4);
        this.buffer[8] = (byte) id;
        this.buffer[9] = (byte) text.length;
        for (int index = 0; index < text.length; ++index) {
            this.buffer[10 + index] = (byte) text[index];
        }
        RelayConnector.send(this.buffer);
    }

    private void sendNamedMessage(int id, char[] text) {
        if (text == null) {
            return;
        }
        this.buffer[0] = (byte)(9 + text.length);
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 114;
        writeInt(id, this.buffer, 4);
        this.buffer[8] = (byte)text.length;
        for (int index = 0; index < text.length; index++) {
            this.buffer[9 + index] = (byte)text[index];
        }
        RelayConnector.send(this.buffer);
    }

    private void sendDialogOpen(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 99;
        this.buffer[3] = 100;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendSettingsPair(String key, String value) {
        try {
            this.buffer[0] = (byte)(6 + key.length() + value.length());
            this.buffer[1] = 115;
            this.buffer[2] = 108;
            this.buffer[3] = 105;
            this.buffer[4] = (byte)key.length();
            this.buffer[5 + key.length()] = (byte)value.length();
            System.arraycopy(key.getBytes(), 0, this.buffer, 5, key.length());
            System.arraycopy(value.getBytes(), 0, this.buffer, 5 + (key.length() + 1), value.length());
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
            if (debugLevel > 0) {
                CalraRel.out.println(ex);
            }
        }
    }

    private void sendTextRecord(String s) {
        try {
            this.buffer[0] = (byte)(7 + s.length());
            this.buffer[1] = 103;
            this.buffer[2] = 106;
            this.buffer[3] = 103;
            this.buffer[4] = 0;
            this.buffer[5] = 0;
            this.buffer[6] = (byte)s.length();
            System.arraycopy(s.getBytes(), 0, this.buffer, 7, s.length());
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
        }
    }

    private void sendLogout() {
        try {
            this.buffer[0] = 4;
            this.buffer[1] = 103;
            this.buffer[2] = 108;
            this.buffer[3] = 103;
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
        }
    }

    private void sendRegisterPair(String first, String second) {
        try {
            this.buffer[0] = (byte)(6 + first.length() + second.length());
            this.buffer[1] = 102;
            this.buffer[2] = 114;
            this.buffer[3] = 112;
            this.buffer[4] = (byte)first.length();
            this.buffer[5] = (byte)second.length();
            System.arraycopy(first.getBytes(), 0, this.buffer, 6, first.length());
            System.arraycopy(second.getBytes(), 0, this.buffer, 6 + first.length(), second.length());
            RelayConnector.send(this.buffer);
        } catch (Exception ex) {
        }
    }

    private void sendSessionStart() {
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

    private void sendFameUpdate() {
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

    private void sendArrowPower(int power) {
        this.buffer[0] = 6;
        this.buffer[1] = 97;
        this.buffer[2] = 112;
        this.buffer[3] = 114;
        this.buffer[4] = (byte)(power / 256);
        this.buffer[5] = (byte)(power % 256);
        RelayConnector.send(this.buffer);
    }

    private void sendPlayerUpdate() {
        if (this.player != null && !this.finished) {
            this.buffer[0] = 13;
            this.buffer[1] = 102;
            this.buffer[2] = 109;
            this.buffer[3] = 111;
            writeInt(this.characterId, this.buffer, 4);
            this.buffer[8] = (byte)this.player.facing;
            writeShort(this.player.posX, this.buffer, 9);
            writeShort(this.player.posY, this.buffer, 11);
            RelayConnector.send(this.buffer);
        }
    }

    private void sendTradeOffer(int itemId, int quantity, int price) {
        this.buffer[0] = 17;
        this.buffer[1] = 102;
        this.buffer[2] = 114;
        this.buffer[3] = 116;
        this.buffer[4] = 105;
        writeInt(itemId, this.buffer, 5);
        writeInt(quantity, this.buffer, 9);
        writeInt(price, this.buffer, 13);
        RelayConnector.send(this.buffer);
    }

    private void sendTradeStatus() {
        this.buffer[0] = 7;
        this.buffer[1] = 102;
        this.buffer[2] = 114;
        this.buffer[3] = 116;
        this.buffer[4] = 112;
        this.buffer[5] = this.selTileX;
        this.buffer[6] = this.selTileY;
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

    private void sendDialogItem(int dialogId, int slot, int amount, int price) {
        this.buffer[0] = 14;
        this.buffer[1] = 102;
        this.buffer[2] = 100;
        this.buffer[3] = 105;
        writeInt(dialogId, this.buffer, 4);
        writeShort(slot, this.buffer, 8);
        writeShort(amount, this.buffer, 10);
        writeShort(price, this.buffer, 12);
        RelayConnector.send(this.buffer);
    }

    private void sendToggle(int id, boolean on) {
        this.buffer[0] = 9;
        this.buffer[1] = 102;
        this.buffer[2] = 116;
        this.buffer[3] = 105;
        if (on) {
            this.buffer[4] = 1;
        } else {
            this.buffer[4] = 0;
        }
        writeInt(id, this.buffer, 5);
        RelayConnector.send(this.buffer);
    }

    private void sendPageRequest(int page) {
        this.buffer[0] = 12;
        this.buffer[1] = 102;
        this.buffer[2] = 97;
        this.buffer[3] = 112;
        writeInt(this.characterId, this.buffer, 4);
        writeInt(page, this.buffer, 8);
        RelayConnector.send(this.buffer);
    }

    private void sendSpecialInput() {
        this.buffer[0] = 4;
        this.buffer[1] = 115;
        this.buffer[2] = 112;
        this.buffer[3] = 105;
        RelayConnector.send(this.buffer);
    }

    private void sendHelpRequest(int first, int second) {
        this.buffer[0] = 6;
        this.buffer[1] = 102;
        this.buffer[2] = 104;
        this.buffer[3] = 114;
        this.buffer[4] = (byte)first;
        this.buffer[5] = (byte)second;
        RelayConnector.send(this.buffer);
    }

    private void sendTradeCancel() {
        this.buffer[0] = 4;
        this.buffer[1] = 102;
        this.buffer[2] = 116;
        this.buffer[3] = 112;
        RelayConnector.send(this.buffer);
    }

    private void sendQuestAccept(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 97;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendQuestReject(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 114;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendQueueCheck() {
        this.buffer[0] = 4;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 99;
        RelayConnector.send(this.buffer);
    }

    private void sendObjectUse(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 111;
        this.buffer[3] = 99;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

    private void sendItemInteraction(int objectId, int action) {
        this.buffer[0] = 16;
        this.buffer[1] = 102;
        this.buffer[2] = 105;
        this.buffer[3] = 111;
        writeInt(this.characterId, this.buffer, 4);
        writeInt(objectId, this.buffer, 8);
        writeInt(action, this.buffer, 12);
        RelayConnector.send(this.buffer);
    }

    private void sendBankRequest(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 98;
        this.buffer[3] = 114;
        writeInt(id, this.buffer, 4);
        RelayConnector.send(this.buffer);
    }

}
