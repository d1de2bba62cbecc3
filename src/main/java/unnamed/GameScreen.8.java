package unnamed;

import graphics.GraphicsUtil;
import graphics.MenuList;
import graphics.TextBox;
import graphics.TileMap;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;
import net.RelayConnector;

public final class GameScreen extends Canvas implements PublicKeys
{
	public long lastUpdateTime;
	public long clockOffset;
	public boolean needsRedraw;
	private static int screenWidth;
	private static int screenHeight;
	private int playerDbId;
	private int characterId;
	public int gameState;
	public int screenState;
	private Image backBuffer;
	private Image bufferImageAlt;
	private Graphics backGraphics;
	private int mapWidth;
	private int mapHeight;
	private GameSprite player = null;
	private int viewX;
	private int viewY;
	private int playerOffsetX;
	private int playerOffsetY;
	private boolean keyHeld;
	private Hashtable characterTable;
	private boolean canMove;
	private long lastActionTime;
	private boolean active = false;
	private byte[] buffer;
	private TileMap tileMap = null;
	private TextBox statusLabel = null;
	private MenuList charList = null;
	private byte selTileX;
	private byte selTileY;
	private GameSprite[] actorSlots = new GameSprite[16];
	private int selectedIndex;
	private Entity currentEntry = null;
	private int[] characterIds = new int[16];
	int[] recentStats = new int[7];
	int statCount;
	WorldObject selectedObject = null;
	int stateParam;
	int nextState = 89;
	MenuList questList = null;

	/**
	 * Byte 0 is the total packet length including the header; every send reuses buffer, which must
	 * hold at least 20 bytes.
	 */
	private void sendPotionQuery() {//sendEmptyRequest
		this.buffer[0] = 4;
		this.buffer[1] = 102;
		this.buffer[2] = 114;
		this.buffer[3] = 114;
		RelayConnector.send(this.buffer);
	}

	private void sendSlotInfo(final int obj) {//sendSlotInfo
		this.buffer[0] = 6;
		this.buffer[1] = 102;
		this.buffer[2] = 105;
		this.buffer[3] = 97;
		this.buffer[4] = (byte)obj;
		// Stats are sent as a single byte, so values over 127 wrap; obj must be 0..6.
		this.buffer[5] = (byte)this.recentStats[obj];
		RelayConnector.send(this.buffer);
	}

	private void sendStatusFlags() {//sendStatusFlags
		this.buffer[0] = 5;
		this.buffer[1] = 102;
		this.buffer[2] = 103;
		this.buffer[3] = 99;
		this.buffer[4] = this.previousState;
		RelayConnector.send(this.buffer);
	}

	private void sendFourInts(int int1, int int2, int int3, int int4) //sendFourInts
	{
		// packet length, then a three-byte command code, then the payload
		buffer[0] = (byte)20;
		buffer[1] = (byte)102;
		buffer[2] = (byte)98;
		buffer[3] = (byte)111;
		GameScreen.writeInt(int1, buffer, 4);
		GameScreen.writeInt(int2, buffer, 8);
		GameScreen.writeInt(int3, buffer, 12);
		GameScreen.writeInt(int4, buffer, 16);
		RelayConnector.send(buffer);
	}

	private void sendTwoInts(int int1, int int2) //sendTwoInts
	{
		buffer[0] = (byte)12;
		buffer[1] = (byte)102;
		buffer[2] = (byte)100;
		buffer[3] = (byte)103;
		GameScreen.writeInt(int1, buffer, 4);
		GameScreen.writeInt(int2, buffer, 8);
		RelayConnector.send(buffer);
	}

	private void sendInt(int int1) // sendInt
	{
		buffer[0] = (byte)8;
		buffer[1] = (byte)102;
		buffer[2] = (byte)113;
		buffer[3] = (byte)100;
		GameScreen.writeInt(int1, buffer, 4);
		RelayConnector.send(buffer);
	}

	private void sendDismiss() {//sendDismiss
		GraphicsUtil.close(questList);
		buffer[0] = (byte)4;
		buffer[1] = (byte)102;
		buffer[2] = (byte)113;
		buffer[3] = (byte)103;
		RelayConnector.send(buffer);
	}

	private void sendIntPacket(int int1) // sendIntPacket
	{
		buffer[0] = (byte)8;
		buffer[1] = (byte)102;
		buffer[2] = (byte)113;
		buffer[3] = (byte)108;
		GameScreen.writeInt(int1, buffer, 4);
		RelayConnector.send(buffer);
	}
	
	private int currentCharId = -1;
	private char[] currentText;
	
	private void removeEntry(int int1) // removeEntry
	{
		// Entries are keyed by the decimal string of the id.
		characterTable.remove(new StringBuffer().append("").append(int1).toString());
		if ((int1 == currentCharId) && (screenState == 81 || screenState == 82))
		{
			currentCharId = -1;
			currentText = null;
		}
		else if ((int1 != characterId)
				 && (screenState == 80 || screenState == 12 || screenState == 29
					 || screenState == 30))
		{
			if (selectedIndex >= 0 && selectedIndex < actorSlots.length)
			{
				currentEntry = actorSlots[selectedIndex];
				if (currentEntry != null && currentEntry.id == int1)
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
		else if (int1 == characterId)
		{
			active = false;
			keyHeld = false;
		}
		for (int int3 = 0; int3 < charList.sprites.size(); int3++)
		{
			// Only list items in state 0 whose id matches are removed.
			if ((characterIds[int3] == int1) && GraphicsUtil.getItemState(charList, int3) == 0)
				GraphicsUtil.removeItem(charList, int3);
		}
	}
	
	private byte previousState = 0;
	private long cooldown = 0L;
	private int damageX = 0;
	private int damageY = 0;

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
	private boolean finished;

	/**
	 * Runs once; later calls are ignored until finished is cleared.
	 */
	private void handleStatusFlags(byte status) {
		if (!this.finished) {
			this.finished = true;
			// Flag 0x20 freezes movement for 5000 ms and records the screen position for the
			// damage display.
			if ((status & 0x20) == 0x20) {
				this.keyHeld = false;
				this.canMove = false;
				this.cooldown = 5000L;
				// Tiles are 24 px: selTileX 3 with viewX 40 gives 72 - 40 + 9 = 41.
				this.damageX = this.selTileX * 24 - this.viewX + 9;
				// The extra 20 matches the vertical offset that centerViewport adds to screen
				// positions.
				this.damageY = this.selTileY * 24 - this.viewY + 6 + 20;
			}
			onFinished();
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
			final int n = this.viewX + GameScreen.screenWidth - this.mapWidth * 24;
			this.viewX -= n;
			this.playerOffsetX += n;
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
			final int n2 = this.viewY + GameScreen.screenHeight - this.mapHeight * 24;
			this.viewY -= n2;
			this.playerOffsetY += n2;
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
			this.player.x = (short)(this.viewX + this.playerOffsetX);
			this.player.y = (short)(this.viewY + this.playerOffsetY - 20);
		}
	}
}
