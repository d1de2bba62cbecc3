package unnamed;

import graphics.Renderer;
import graphics.TextBoxFont;
import graphics.ThemedTextBoxFont;
import graphics.TileMapFont;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;
import net.ConnectionManager;

public final class GameCanvas extends Canvas implements PublicKeys {
    public long timerA;
    public long clockOffset;
    private static int screenWidth;
    private static int viewHeight;
    public boolean active = false;
    private int selectedSlot;
    private int characterIndex;
    public int screenState;
    public int subState;
    private Image backBuffer;
    private Image backBuffer2;
    private Graphics backGraphics;
    private int mapWidth;
    private int mapHeight;
    private Entity localPlayer = null;
    private int viewX;
    private int viewY;
    private int barX;
    private int barY;
    private boolean actionPending;
    private Hashtable actorsById;
    private boolean modeChanged;
    private long lastCheckTime;
    private boolean areaHint = false;
    private byte[] buffer;
    private char[] chatTargetName;
    private int chatTargetId = -1;
    private ThemedTextBoxFont usernameField = null;
    private TextBoxFont chatDialog = null;
    private TileMapFont characterList = null;
    private byte playerTileX;
    private byte playerTileY;
    private Entity[] entityList = new Entity[16];
    private int selectedSlot3;
    private Sprite pendingEffect = null;
    private int[] chatSenderIds = new int[16];
    private boolean chatDisabled;
    int[] statValues = new int[7];
    int counter;
    Item activeMenu = null;
    int choiceIndex;
    int defaultSlotY = 89;
    private byte mode = 0;
    private long cooldown = 0L;
    private int effectX = 0;
    private int effectY = 0;
    TileMapFont backgroundSprite = null;

    // Outgoing packets: byte 0 holds the packet length, bytes 1-3 the ASCII opcode.
    private void sendPosition(int x, int y) {
        // Length 16 is the 4-byte header plus three ints. Every send reuses the one shared buffer,
        // so bytes past the length keep whatever an earlier packet left there.
        this.buffer[0] = 16;
        this.buffer[1] = 102;
        this.buffer[2] = 105;
        this.buffer[3] = 111;
        writeInt(this.characterIndex, this.buffer, 4);
        writeInt(x, this.buffer, 8);
        writeInt(y, this.buffer, 12);
        ConnectionManager.send(this.buffer);
    }

    private void sendBlock(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 98;
        this.buffer[3] = 114;
        writeInt(id, this.buffer, 4);
        ConnectionManager.send(this.buffer);
    }

    private void sendBox(int first, int second, int third, int fourth) {
        this.buffer[0] = 20;
        this.buffer[1] = 102;
        this.buffer[2] = 98;
        this.buffer[3] = 111;
        writeInt(first, this.buffer, 4);
        writeInt(second, this.buffer, 8);
        writeInt(third, this.buffer, 12);
        writeInt(fourth, this.buffer, 16);
        ConnectionManager.send(this.buffer);
    }

    private void sendStat(int index) {
        this.buffer[0] = 6;
        this.buffer[1] = 102;
        this.buffer[2] = 105;
        this.buffer[3] = 97;
        this.buffer[4] = (byte) index;
        // The stat value is truncated to one byte, so only -128..127 arrive unchanged.
        this.buffer[5] = (byte) this.statValues[index];
        ConnectionManager.send(this.buffer);
    }

    private void sendReset() {
        this.buffer[0] = 4;
        this.buffer[1] = 102;
        this.buffer[2] = 114;
        this.buffer[3] = 114;
        ConnectionManager.send(this.buffer);
    }

    private void sendMode() {
        this.buffer[0] = 5;
        this.buffer[1] = 102;
        this.buffer[2] = 103;
        this.buffer[3] = 99;
        this.buffer[4] = this.mode;
        ConnectionManager.send(this.buffer);
    }

    private void sendOffer(int first, int second) {
        this.buffer[0] = 12;
        this.buffer[1] = 102;
        this.buffer[2] = 100;
        this.buffer[3] = 103;
        writeInt(first, this.buffer, 4);
        writeInt(second, this.buffer, 8);
        ConnectionManager.send(this.buffer);
    }

    private void sendDelete(int id) {
        this.buffer[0] = 8;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 100;
        writeInt(id, this.buffer, 4);
        ConnectionManager.send(this.buffer);
    }

    private void sendClose() {
        Renderer.clear(this.backgroundSprite);
        this.buffer[0] = 4;
        this.buffer[1] = 102;
        this.buffer[2] = 113;
        this.buffer[3] = 103;
        ConnectionManager.send(this.buffer);
    }

    private void sendLock(int id) {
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
        } else if (playerId != this.characterIndex && (this.subState == 80 || this.subState == 12 || this.subState == 29 || this.subState == 30)) {
            // selectedSlot3 may be out of range here, so it is checked before indexing entityList.
            if (this.selectedSlot3 >= 0 && this.selectedSlot3 < this.entityList.length) {
                this.pendingEffect = this.entityList[this.selectedSlot3];
                if (this.pendingEffect != null && this.pendingEffect.id == playerId) {
                    this.entityList[this.selectedSlot3] = null;
                    // The departed player was the selection, so it restarts from slot 0 before
                    // nearby entities are gathered again.
                    this.selectedSlot3 = 0;
                    if (collectNearbyEntities(true, 0, true) > 0 && this.entityList[this.selectedSlot3] != null) {
                        Renderer.setText(this.chatDialog, new StringBuffer().append(this.entityList[this.selectedSlot3].name).append(" (L.").append(this.entityList[this.selectedSlot3].level).append(")")
                                .toString());
                    } else if (this.subState != 29 && this.subState != 30) {
                        showError("No one in range.", this.screenState, 0);
                    } else {
                        resetToActionMenu();
                    }
                    // Restarts the range-check timer from the current tick.
                    this.lastCheckTime = this.timerA;
                }
            }
        } else if (playerId == this.characterIndex) {
            this.areaHint = false;
            this.actionPending = false;
        }
        for (int index = 0; index < this.characterList.entries.size(); index++) {
            if (this.chatSenderIds[index] == playerId && Renderer.getEntryState(this.characterList, index) == 0) {
                Renderer.removeEntry(this.characterList, index);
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

    private void onActivate(byte flags) {
        // Runs once and then sets chatDisabled, so later calls do nothing until the flag is
        // cleared elsewhere.
        if (!this.chatDisabled) {
            this.chatDisabled = true;
            if ((flags & 0x20) == 32) {
                this.actionPending = false;
                this.modeChanged = false;
                this.cooldown = 5000L;
                // Converts the player's tile to screen pixels, with 24 px per tile. For example,
                // tile 3 with viewX 0 gives 72 + 9 = 81.
                this.effectX = (this.playerTileX * 24 - this.viewX) + 9;
                // The extra 20 matches the 20 px top offset that centerView adds to barY.
                this.effectY = ((this.playerTileY * 24) - this.viewY) + 6 + 20;
            }
            sendStatusUpdate();
        }
    }

    /**
     * Scrolls the view so that (x, y) sits near the middle of the screen, clamped to the map
     * edges. barX/barY hold the player's on-screen offset.
     */
    private void centerView(int x, int y) {
        int halfWidth = (screenWidth / 2) - 10;
        int halfHeight = (viewHeight / 2) - 10;
        this.viewX = x - halfWidth;
        this.barX = halfWidth;
        // Clamps at the right or bottom edge. The view shifts back and the player moves right on
        // screen by the same amount.
        if (this.viewX + screenWidth > this.mapWidth * 24) {
            int overflow = (this.viewX + screenWidth) - (this.mapWidth * 24);
            this.viewX -= overflow;
            this.barX += overflow;
        }
        // Clamps at the left or top edge. If the map is smaller than the screen, this check runs
        // after the right-edge shift, so the view ends at 0. For example, with width 176,
        // halfWidth is 78, and x = 50 gives viewX = -28, then barX = 50 and viewX = 0.
        if (this.viewX < 0) {
            this.barX += this.viewX;
            if (this.barX < 0) {
                this.barX = 0;
            }
            this.viewX = 0;
        }
        this.viewY = y - halfHeight;
        this.barY = halfHeight;
        if (this.viewY + viewHeight > this.mapHeight * 24) {
            int overflow = (this.viewY + viewHeight) - (this.mapHeight * 24);
            this.viewY -= overflow;
            this.barY += overflow;
        }
        if (this.viewY < 0) {
            this.barY += this.viewY;
            if (this.barY < 0) {
                this.barY = 0;
            }
            this.viewY = 0;
        }
        this.barY += 20;
        if (this.localPlayer != null) {
            // viewX + barX gives back x unless barX was clamped at 0. The 20 px bar offset is
            // removed again for screenY.
            this.localPlayer.screenX = (short) (this.viewX + this.barX);
            this.localPlayer.screenY = (short) ((this.viewY + this.barY) - 20);
        }
    }
}
