package unnamed;

import graphics.BitmapFontAlt;
import graphics.Renderer;
import graphics.SpriteGroupAlt;
import graphics.TextBoxFont;
import graphics.TileMapFont;
import graphics.ThemedTextBoxFont;
import data.KeyValueStoreAlt;
import net.ConnectionManager;
import sound.SoundPlayer;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Canvas that keeps the client's session, equipment and map state and builds every outgoing packet
 * in the shared byte array buffer.
 */
public final class GameCanvas extends Canvas implements PublicKeys
{
    public long timerA,clockOffset;
    public boolean paused;
    private static int debugLevel;
    int frameCounter=0;
    private static int screenWidth, viewHeight, screenHeight,barHeight;
    public boolean active=false;
    private int hoverIndex = -1, hoverSlot = -1;
    private static int cursorX;
    private static int colorNormal;
    private static int spareCounter;
    private int selectedSlot;
    private int characterIndex;
    public int screenState;
    public int subState;
    public int subState2;
    private int imageLoadTimer;
    private int gfxSelector;
    private Image backgroundImage, backImage1;
    private byte gridCurrentX=-1;
    private byte gridBackupX=-1;
    private Image imageSwap;
    private byte[][] tileFlags;
    private int gridCols, gridRows, mapWidth, mapHeight;
    private Entity localPlayer=null;
    private Hashtable actorsById, itemsById;
    private String loginUser=null, loginPass=null;
    /**
     * All packets are built in this one array, so each must be sent before the next is built;
     * bytes past a packet's length byte keep whatever an earlier packet left there.
     */
    private byte[] buffer;
    int packetsThisFrame=0;
    private String pendingCommand=null;
    private ThemedTextBoxFont usernameField=null;
    private TileMapFont characterList=null;
    private SpriteGroupAlt menuPanel;
    private BitmapFontAlt font;
    private Item[] backpackSlots;
    private Item[] equipSlots;
    private byte playerTileX, playerTileY;
    private String selectedServer=null;
    private static boolean connectLocked;
    int[] keyBuffer=new int[16];
    private int healthBonus, manaBonus, attackBonus, defenseBonus, currentSkill, currentMagic, damageBonus;
    private int selectedStatR;
    private int selectedStatS;
    private boolean connectionAlive = true;

    String errorText=null;
    private boolean chatDisabled;
    char[] playerNameLine="1. PLAYERNAME  000000\n\n".toCharArray();
    TextBoxFont chatWindow=null;
    boolean busy;
    private KeyValueStoreAlt settingsStore;
    private int soundVolume=30;
    private boolean hideExtraOptions=false;
    private boolean musicEnabled=true;
    private SoundPlayer musicPlayer;
    private int frameCounter2=10;

    /**
     * Graphics ids still waiting to be loaded for the current and backup backgrounds; -1 means
     * nothing is pending.
     */
    private byte[] backGfxIds = new byte[2];
    private boolean firstLogin=true;

    private void showLoginMenu()
    {
        Renderer.addPanel(characterList, characterList.x, characterList.y-48, characterList.width, characterList.height);

        Renderer.setPanelColors(characterList, 0xcc9900, 0xffcc00, 0, 0xcc6600);
        Renderer.layoutPanel(characterList);
        Renderer.addButton(characterList, "Login", null);
        Renderer.addButton(characterList, "Register", null);
        Renderer.setInteractive(menuPanel, true, true);
        Renderer.setBounds(menuPanel, 0, 0, screenWidth, screenHeight);
        Renderer.addLabel(menuPanel, "Select an option", font, 0);
    }

    // Fills an item from a received packet; the opcode in bytes 2 and 3 decides where the texts start
    private void readItemData(Item itm, byte[] buffer)
    {
        itm.id = readInt(buffer[4], buffer[5], buffer[6], buffer[7]);
        itm.type = buffer[8];
        itm.subtype = buffer[9];
        itm.price = readInt(buffer[10], buffer[11], buffer[12], buffer[13]);
        itm.imageId = buffer[14];
        itm.frame = buffer[15];

        itm.health = readShort(buffer[16], buffer[17]);
        itm.maxHealth = readShort(buffer[18], buffer[19]);
        itm.statR = buffer[20];
        itm.mana = readShort(buffer[21], buffer[22]);
        itm.maxMana = readShort(buffer[23], buffer[24]);
        itm.statS = buffer[25];

        itm.attack = readShort(buffer[26], buffer[27]);
        itm.defense = readShort(buffer[28], buffer[29]);

        itm.skill = readShort(buffer[30], buffer[31]);
        itm.magic = readShort(buffer[32], buffer[33]);
        itm.damage= readShort(buffer[34], buffer[35]);

        itm.duration = readInt(buffer[36], buffer[37], buffer[38], buffer[39]);

        itm.weight = readShort(buffer[40], buffer[41]);
        itm.count = readShort(buffer[42], buffer[43]);
        itm.quality = buffer[44];
        itm.requiredSkill = readShort(buffer[45], buffer[46]);
        itm.requiredMagic = readShort(buffer[47], buffer[48]);
        itm.flags = buffer[49];
        if(buffer[2]=='a'&&buffer[3]=='i')
        {
            itm.name = readText(buffer, 54, buffer[52]);
            itm.description = readText(buffer, 54+itm.name.length(), buffer[53]);

        }
        else if(buffer[2]=='b' && buffer[3]=='l')
        {
            itm.name = readText(buffer, 52, buffer[50]);
            itm.description = readText(buffer, 52+itm.name.length(), buffer[51]);
        }
        else
        {
            itm.name="UNKNOWN";
            itm.description="-";
        }

    }


    // Reads a text whose length byte is unsigned, limited to the bytes present in the buffer
    private static String readText(byte[] buffer, int offset, byte length)
    {
        if(offset<0 || offset>=buffer.length) return "";
        int len = Math.min(length & 0xff, buffer.length-offset);
        return new String(buffer, offset, len);
    }

    /**
     * Resets all totals to the local player's base stats, because no item remains to add bonuses.
     */
    private void clearEquipment(boolean send)
    {
        for(int a=0; a<equipSlots.length; a++)
        {
            if(equipSlots[a]!=null)
            {
                equipSlots[a].equipped=0;
                equipSlots[a]=null;
            }
        }
        if(localPlayer!=null)
        {
            healthBonus=localPlayer.maxHealth;
            manaBonus=localPlayer.maxMana;
            attackBonus=localPlayer.attack;
            defenseBonus=localPlayer.defense;
            currentSkill=localPlayer.skill;
            currentMagic=localPlayer.magic;
            damageBonus=localPlayer.damage;
            selectedStatR=localPlayer.statR;
            selectedStatS=localPlayer.statS;
        }
        if(localPlayer.health>healthBonus) localPlayer.health=healthBonus;
        if(localPlayer.mana>manaBonus) localPlayer.mana=manaBonus;
        if(send)
        {
            sendQuitCheck();
        }
    }

    /**
     * Returns false for null, for an already equipped item, or for a type with no slot. Types 2
     * and 3 share slot 0, and other types use type-3 (type 4 gives slot 1). Types below 2 give a
     * negative slot and are rejected.
     */
    private boolean equipItem(Item itm, boolean send, boolean remove)
    {
        if(itm==null || itm.equipped>0)
            return false;

        int slot;
        if(itm.type==2 || itm.type==3) slot=0;
        else
        {
            slot = itm.type-3;
        }
        if(slot<0 || slot>=equipSlots.length)
            return false;

        else if(remove)
        {
            if(!canEquipAt(itm, slot))
                return false;
        }

        // The old item's bonuses come off before the new ones go on, so the totals stay equal to
        // the base stats plus the sum of the equipped items.
        if(equipSlots[slot]!=null)
        {
            healthBonus-=equipSlots[slot].maxHealth;
            manaBonus-=equipSlots[slot].maxMana;
            attackBonus-=equipSlots[slot].attack;
            defenseBonus-=equipSlots[slot].defense;
            currentSkill-=equipSlots[slot].skill;
            currentMagic-=equipSlots[slot].magic;
            damageBonus-=equipSlots[slot].damage;
            selectedStatR-=equipSlots[slot].statR;
            selectedStatS-=equipSlots[slot].statS;
            equipSlots[slot].equipped=0;
            if(remove) unequipOverweight();
        }
        equipSlots[slot]=itm;
        healthBonus+=equipSlots[slot].maxHealth;
        manaBonus+=equipSlots[slot].maxMana;
        attackBonus+=equipSlots[slot].attack;
        defenseBonus+=equipSlots[slot].defense;
        currentSkill+=equipSlots[slot].skill;
        currentMagic+=equipSlots[slot].magic;
        damageBonus+=equipSlots[slot].damage;
        selectedStatR+=equipSlots[slot].statR;
        selectedStatS+=equipSlots[slot].statS;
        equipSlots[slot].equipped=1;
        if(remove) unequipOverweight();

        // Health and mana are clamped so they never exceed the recomputed maxima.
        if(localPlayer.health>healthBonus) localPlayer.health=healthBonus;
        if(localPlayer.mana>manaBonus) localPlayer.mana=manaBonus;
        if(send)
        {
            sendQuestAccept(itm.id);
        }

        return true;
    }

    /**
     * Uses the same type-to-slot mapping as equipItem and subtracts the bonuses of whatever item
     * occupies that slot. Returns true even when the slot was empty.
     */
    private boolean unequipItem(Item itm, boolean send, boolean update)
    {
        boolean needsUpdate=false;
        if(itm==null || itm.equipped<=0)
            return false;

        int slot=0;
        if(itm.type==2 || itm.type==3) slot=0;
        else
        {
            slot = itm.type-3;
        }
        if(slot<0 || slot>=equipSlots.length)
            return false;
        if(equipSlots[slot]!=null)
        {
            healthBonus-=equipSlots[slot].maxHealth;
            manaBonus-=equipSlots[slot].maxMana;
            attackBonus-=equipSlots[slot].attack;
            defenseBonus-=equipSlots[slot].defense;
            currentSkill-=equipSlots[slot].skill;
            currentMagic-=equipSlots[slot].magic;
            damageBonus-=equipSlots[slot].damage;
            selectedStatR-=equipSlots[slot].statR;
            selectedStatS-=equipSlots[slot].statS;
            equipSlots[slot].equipped=0;
            // Only the loss of skill or magic can break another item's requirement, so only then
            // are the remaining items rechecked.
            if(equipSlots[slot].skill>0 || equipSlots[slot].magic>0) needsUpdate = true;
            equipSlots[slot]=null;

            if(localPlayer.health>healthBonus) localPlayer.health=healthBonus;
            if(localPlayer.mana>manaBonus) localPlayer.mana=manaBonus;
            if(needsUpdate)
            {
                unequipOverweight();
            }
        }
        if(subState==77)
        {
            updateStatText();
        }
        if(send)
        {
            sendQuestReturn(itm.id);
        }
        return true;
    }

    /**
     * Removes items whose requirement (value × 10) exceeds the current totals. unequipItem may
     * call back here, so removals can cascade through several levels.
     */
    private void unequipOverweight()
    {
        for(int a=0; a<equipSlots.length; a++)
        {
            if(equipSlots[a]!=null && equipSlots[a].equipped>0)
            {
                if(equipSlots[a].requiredSkill*10>currentSkill || equipSlots[a].requiredMagic*10>currentMagic)
                {
                    unequipItem(equipSlots[a], false, true);
                }
            }
        }
    }


    /**
     * Tries the swap on a copy of equipSlots, so nothing changes unless the caller goes on to
     * equip.
     */
    private boolean canEquipAt(Item itm, int slot)
    {
        int s=currentSkill;
        int m=currentMagic;
        Item move=null;
        Item[] arr=new Item[equipSlots.length];
        System.arraycopy(equipSlots, 0, arr, 0, equipSlots.length);
        if(arr[slot]!=null)
        {
            s-=arr[slot].skill;
            m-=arr[slot].magic;
        }
        arr[slot]=itm;
        s+=itm.skill;
        m+=itm.magic;
        // The cascade check runs only when the swap lowers skill or magic, since only those totals
        // can leave a requirement unmet.
        if(s<currentSkill || m<currentMagic)
        {
            // drop items whose requirements are no longer met until nothing changes
            boolean nm;
            do
            {
                nm=true;
                // Requirements are ten times the stored value. For example, with skill 40,
                // replacing a +15 item by a +0 item gives 25, and an item with requiredSkill 3
                // (needs 30) is dropped. Its own skill bonus then goes too, so passes repeat until
                // one removes nothing.
                for(int a=0; a<arr.length; a++)
                {
                    if(arr[a]!=null)
                        if(arr[a].requiredSkill*10>s || arr[a].requiredMagic*10>m)
                        {
                            // The swap is refused if the new item would itself lose its
                            // requirements.
                            if(a==slot) return false;
                            s-=arr[a].skill;
                            m-=arr[a].magic;
                            arr[a]=null;
                            nm=false;
                        }
                }
            }
            while(!nm);
        }

        return true;
    }

    /**
     * Ids are keyed by their decimal string. Actors are searched before items, so an actor wins
     * when both share an id.
     */
    private Sprite findItemById(long id)
    {
        Sprite spr=null;
        if((spr=(Sprite)actorsById.get(""+id))==null)
            spr=(Sprite)itemsById.get(""+id);
        return spr;
    }

    /**
     * The session is reset while the connection is still up, then the client disconnects and the
     * music stops. Settings are written only when hideExtraOptions is set, and write failures are
     * ignored.
     */
    public final void saveSettings()
    {
        if(connectLocked)
        {
            resetSession();
        }
        disconnect();
        if (musicPlayer != null)
        {
            musicPlayer.stop();
        }
        if(hideExtraOptions)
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
     * An out-of-range index or an empty slot is ignored. Count and duration are cleared locally
     * whether or not anything is sent.
     */
    private void resetSlot(int slot, boolean reset)
    {
        if(slot<0 || slot>=backpackSlots.length || backpackSlots[slot]==null) return;
        backpackSlots[slot].count=0;
        backpackSlots[slot].duration=0;
        if(reset)
        {
            sendOpenChest(backpackSlots[slot].id);
        }
    }

    /**
     * Keeps two background images: backgroundImage belongs to gridCurrentX and backImage1 to
     * gridBackupX. A change to an id already held is handled by swapping the two images, not by
     * reloading.
     */
    private void setGridSize(byte x, byte y, byte mx, byte my)
    {

        if(gridCols!=x || gridRows!=y || backgroundImage==null)
        {
            gridCols=x;
            gridRows=y;
            backGfxIds[0]=-1;
            backGfxIds[1]=-1;
            // Set to 0 whenever the grid changes, so work keyed on this counter starts over.
            frameCounter2=0;

            try
            {
                if(x!=gridCurrentX)
                {
                    // The new current id was the backup, so the two images change places and the
                    // old current becomes the backup.
                    if(x==gridBackupX)
                    {
                        imageSwap=backImage1;
                        backImage1=backgroundImage;
                        backgroundImage=imageSwap;
                        imageSwap=null;
                        gridBackupX=gridCurrentX;
                    }
                    else
                    {
                        if(y==gridCurrentX)
                        {
                            imageSwap=backImage1;
                            backImage1=backgroundImage;
                            backgroundImage=imageSwap;
                            imageSwap=null;
                            gridBackupX=gridCurrentX;
                        }
                        backgroundImage=null;
                        backGfxIds[0]=x;


                        System.gc();
                    }
                }
                gridCurrentX=x;


                // A negative y means no backup image is wanted; gridBackupX then keeps its old
                // value.
                if(y>=0)
                {
                    if(y!=gridBackupX)
                    {
                        if(y==gridCurrentX)
                        {
                            backImage1=backgroundImage;
                        }
                        else
                        {
                            backImage1=null;
                            backGfxIds[1]=y;
                            System.gc();
                        }
                    }
                    gridBackupX=y;
                }
            }
            catch(Exception e)
            {
                if(debugLevel>=0) CalraRel.out.println(e);
            }
        }
        // tileFlags is reallocated only when the map size changes. Nulling it and collecting
        // before the new allocation keeps the old and new arrays from both being live at the peak.
        if(mx!=mapWidth || my!=mapHeight)
        {
            mapWidth=mx;
            mapHeight=my;
            tileFlags=null;
            System.gc();
            tileFlags= new byte[mx][my];
            System.gc();
        }
    }


    // Packets: buffer[0] holds the length, buffer[1..3] the opcode
    private void sendChatMessage(String text)
    {
        buffer[0] = (byte)(5+text.length());
        buffer[1] = 'a';
        buffer[2] = 'i';
        buffer[3] = 's';
        buffer[4] = (byte)text.length();
        System.arraycopy(text.getBytes(), 0, buffer, 5, text.length());

        ConnectionManager.send(buffer);
    }

    public final void setCredentials(String userName, String pass)
    {
        loginUser = userName;
        loginPass = pass;
        sendLoginRequest("UNKNOWN","UNKNOWN");
    }

    public final void login(String username, String password)
    {
        sendTradeOffer(username, password);
    }

    public final void resetSession()
    {
        if(connectLocked)
        {
            sendSoundSetting();
            if(!busy)
            {
                characterIndex=0;
                if(localPlayer!=null)
                {
                    localPlayer.id=0;
                }
            }
            pendingCommand=null;
        }
    }

    private void sendItemRequest(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='g';
        buffer[3]='o';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }


    /**
     * Both strings pass through encodeBytes before copying. The length bytes and copy counts come
     * from the string lengths.
     */
    private void sendTradeOffer(String nick, String unique)
    {
        buffer[0] = (byte)(6 + nick.length() + unique.length());
        buffer[1] = 'f';
        buffer[2] = 'l';
        buffer[3] = 'p';
        buffer[4] = (byte)nick.length();
        buffer[5] = (byte)unique.length();
        byte[] nbuff=nick.getBytes();
        encodeBytes(nbuff);
        System.arraycopy(nbuff, 0, buffer, 6, nick.length());
        byte[] ubuff=unique.getBytes();
        encodeBytes(ubuff);
        System.arraycopy(ubuff, 0, buffer, 6+nick.length(), unique.length());
        ConnectionManager.send(buffer);
    }


    private void sendStatusQuery()
    {

        buffer[0]=4;
        buffer[1]='s';
        buffer[2]='g';
        buffer[3]='s';
        ConnectionManager.send(buffer);
    }

    private void sendWorldEnter()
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

    private void sendRemoveItem(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='r';
        buffer[3]='i';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }


    private void sendCraftItem(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='g';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    private void sendCancelCraft(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='c';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }


    private void sendPickupItem(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='p';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }


    /**
     * The slot sent is selectedSlot, not a parameter. area is cut to one byte, and a null name
     * sends nothing.
     */
    private void sendTargetName(char[] name, int area)
    {
        if(name==null) return;
        buffer[0]=(byte)(10+name.length);
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='n';
        writeInt(selectedSlot, buffer, 4);
        buffer[8]=(byte)area;
        buffer[9]=(byte)name.length;
        for(int a=0; a<name.length; a++)
        {
            buffer[10+a]=(byte)name[a];
        }
        ConnectionManager.send(buffer);
    }


    private void sendPlayerMessage(int id, char[] name)
    {
        if(name==null) return;
        buffer[0]=(byte)(9+name.length);
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='r';
        writeInt(id, buffer, 4);
        buffer[8]=(byte)name.length;
        for(int a=0; a<name.length; a++)
        {
            buffer[9+a]=(byte)name[a];
        }
        ConnectionManager.send(buffer);
    }


    private void sendChangeDir(int d)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='c';
        buffer[3]='d';
        writeInt(d, buffer, 4);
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


    private void sendRegisterRequest(String text)
    {
        try
        {
            buffer[0] = (byte)(7 + text.length());
            buffer[1] = 'g';
            buffer[2] = 'j';
            buffer[3] = 'g';
            // Bytes 4 and 5 are always zero here, and the text length sits at 6.
            buffer[4] = 0;
            buffer[5] = 0;
            buffer[6] = (byte)text.length();
            System.arraycopy(text.getBytes(), 0, buffer, 7, text.length());
            ConnectionManager.send(buffer);
        }
        catch(Exception e)
        {

        }
    }

    private void sendLogout()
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


    private void sendFriendRequest(String first, String second)
    {
        try
        {
            buffer[0] = (byte)(6 + first.length() + second.length());
            buffer[1] = 'f';
            buffer[2] = 'r';
            buffer[3] = 'p';
            buffer[4] = (byte)first.length();
            buffer[5] = (byte)second.length();
            System.arraycopy(first.getBytes(), 0, buffer, 6, first.length());
            System.arraycopy(second.getBytes(), 0, buffer, 6+first.length(), second.length());
            ConnectionManager.send(buffer);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * With a live connection the packet is 8 bytes and carries selectedSlot. Otherwise it is the
     * 4-byte header alone. The opcode bytes are written in both cases.
     */
    private void sendSoundSetting()
    {
        try
        {
            if(connectionAlive)
            {
                buffer[0] = 8;
                writeInt(selectedSlot, buffer, 4);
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


    private void sendAreaMove()
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='a';
        buffer[3]='m';
        writeInt(characterIndex, buffer, 4);
        ConnectionManager.send(buffer);
        // Cleared after the first send, so firstLogin is true only until the first area packet has
        // gone out.
        if(firstLogin)
        {
            firstLogin=false;
        }
    }

    private void sendAppear(int area)
    {
        buffer[0]=6;
        buffer[1]='a';
        buffer[2]='p';
        buffer[3]='r';
        // The area is sent as two bytes, high then low: 300 becomes 1 and 44. Only values from 0
        // to 65535 survive intact.
        buffer[4]=(byte)(area/256);
        buffer[5]=(byte)(area%256);
        ConnectionManager.send(buffer);
    }

    private void sendMoveTo()
    {
        // Nothing is sent without a local player or while chatDisabled is set. The 13 bytes are a
        // 4-byte header, 4-byte id, 1 direction byte and two 2-byte coordinates.
        if(localPlayer!=null && !chatDisabled)
        {
            buffer[0]=13;
            buffer[1]='f';
            buffer[2]='m';
            buffer[3]='o';
            writeInt(characterIndex, buffer, 4);
            buffer[8]=(byte)localPlayer.direction;
            writeShort(localPlayer.posX, buffer, 9);
            writeShort(localPlayer.posY, buffer, 11);
            ConnectionManager.send(buffer);
        }
    }

    private void sendTransfer(int x, int y, int index)
    {
        // A four-letter opcode pushes the fields to offset 5: 5 + 3×4 = 17 bytes. sendTileUpdate
        // uses the same first three letters with 'p' instead.
        buffer[0]=17;
        buffer[1]='f';
        buffer[2]='r';
        buffer[3]='t';
        buffer[4]='i';
        writeInt(x, buffer, 5);
        writeInt(y, buffer, 9);
        writeInt(index, buffer, 13);
        ConnectionManager.send(buffer);
    }

    private void sendTileUpdate()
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

    private void sendTextWithId(char[] text, int  ch)
    {
        // Null or empty text sends nothing. 13 header and id bytes precede the text.
        if(text!=null && text.length>0)
        {
            buffer[0]=(byte)(13+text.length);
            buffer[1]='f';
            buffer[2]='t';
            buffer[3]='s';
            writeInt(characterIndex, buffer, 4);
            writeInt(ch, buffer, 8);
            buffer[12]=(byte)text.length;
            for(int a=0; a<text.length; a++)
            {
                buffer[13+a]=(byte)text[a];
            }
            ConnectionManager.send(buffer);
        }
    }

    private void sendText(char[] text)
    {
        if(text!=null && text.length>0)
        {
            buffer[0]=(byte)(10+text.length);
            buffer[1]='f';
            buffer[2]='t';
            buffer[3]='a';
            writeInt(characterIndex, buffer, 4);
            // This byte is always 1 for this packet.
            buffer[8]=1;
            buffer[9]=(byte)text.length;
            for(int a=0; a<text.length; a++)
            {
                buffer[10+a]=(byte)text[a];
            }
            ConnectionManager.send(buffer);
        }
    }

    private void sendDialogInfo(int id, int x, int y, int dy)
    {
        // 14 = 4 header + 4 id + three 2-byte values.
        buffer[0]=14;
        buffer[1]='f';
        buffer[2]='d';
        buffer[3]='i';
        writeInt(id, buffer, 4);
        writeShort(x, buffer, 8);
        writeShort(y, buffer, 10);
        writeShort(dy, buffer, 12);
        ConnectionManager.send(buffer);
    }


    private void sendToggle(int state, boolean marker)
    {
        // The marker goes out as 0 or 1 at byte 4 and the state as an int from byte 5.
        buffer[0]=9;
        buffer[1]='f';
        buffer[2]='t';
        buffer[3]='i';
        if(marker)buffer[4]=1;
        else buffer[4]=0;
        writeInt(state, buffer, 5);
        ConnectionManager.send(buffer);
    }


    private void sendAttackPlayer(int id)
    {
        buffer[0]=12;
        buffer[1]='f';
        buffer[2]='a';
        buffer[3]='p';
        writeInt(characterIndex, buffer, 4);
        writeInt(id, buffer, 8);
        ConnectionManager.send(buffer);
    }


    private void sendShopInfo()
    {
        buffer[0]=4;
        buffer[1]='s';
        buffer[2]='p';
        buffer[3]='i';
        ConnectionManager.send(buffer);
    }


    private void sendHelpRequest(int x, int y)
    {
        buffer[0]=6;
        buffer[1]='f';
        buffer[2]='h';
        buffer[3]='r';
        // Each coordinate keeps only its low byte.
        buffer[4]=(byte)x;
        buffer[5]=(byte)y;
        ConnectionManager.send(buffer);

    }


    private void sendTradeStart()
    {
        buffer[0] = 4;
        buffer[1] = 'f';
        buffer[2] = 't';
        buffer[3] = 'p';
        ConnectionManager.send(buffer);
    }


    private void sendQuestAccept(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='q';
        buffer[3]='a';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }


    private void sendQuestReturn(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='q';
        buffer[3]='r';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }

    private void sendQuitCheck()
    {
        buffer[0] = 4;
        buffer[1] = 'f';
        buffer[2] = 'q';
        buffer[3] = 'c';
        ConnectionManager.send(buffer);
    }


    private void sendOpenChest(int id)
    {
        buffer[0]=8;
        buffer[1]='f';
        buffer[2]='o';
        buffer[3]='c';
        writeInt(id, buffer, 4);
        ConnectionManager.send(buffer);
    }
}
