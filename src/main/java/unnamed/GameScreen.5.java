package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import graphics.BitmapFont;
import graphics.GraphicsUtil;
import graphics.ScrollBar;
import graphics.SpriteGroup;
import graphics.StatusBar;
import graphics.TextBox;
import graphics.Widget;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Game canvas that draws the map view and HUD into an off-screen buffer and turns key presses into
 * moves, target selection and menu changes.
 */
public final class GameScreen extends Canvas implements PublicKeys {
	public long lastUpdateTime;
	public long clockOffset;
	public boolean needsRedraw;
	private boolean initialized = false;
	private static int debugLevel;
	private String serverHost = "203.0.113.10";
	private static int screenWidth;
	private static int screenHeight;
	private static int screenHeight2;
	private static int bottomBarHeight;
	private static int buttonHeight;
	private static int chatHeight;
	private int characterId;
	public int gameState;
	public int screenState;
	public int deathStage;
	private Graphics bufferGraphics;
	private Image bufferImage;
	private Image hudImage;
	private byte[][] collisionMap;
	private String loadingName = null;
	private int mapWidth;
	private int mapHeight;
	private GameSprite player = null;
	private int viewX;
	private int viewY;
	private int playerScreenX;
	private int playerScreenY;
	private int lastDir;
	private boolean keyHeld;
	private Hashtable characterTable;
	private int pendingItemSlot;
	private boolean canMove;
	private long lastActionTime;
	private int delayTimer = -1;
	private String delayedMessageA = null;
	private int errorCode = -1;
	private int errorSubcode = -1;
	private static char[] keyBuffer;
	private char[] currentText;
	private int currentCharId = -1;
	private StatusBar healthBar = null;
	private Widget chatInput = null;
	private TextBox chatInput2 = null;
	private ScrollBar chatScrollBar = null;
	private TextBox statusLabel = null;
	private TextBox messageLabel = null;
	private TextBox loadingLabel = null;
	private TextBox borderSprite = null;
	private Widget characterPanel = null;
	private SpriteGroup charList = null;
	private BitmapFont font;
	private int bankSelected;
	private GameSprite[] actorSlots = new GameSprite[16];
	int[] distances = new int[16];
	private int selectedIndex;
	private GameSprite selectedCharacter = null;
	private int[] characterIds = new int[16];
	private static boolean charSelected;
	private int drawX;
	private int drawY;
	private int barY;
	private int halfSize;
	private int barMax;
	private int secondaryMax;
	private boolean permissionGranted = false;
	private long actionCooldown;
	private long actionCooldownTotal = 1400L;
	private boolean actionReady = false;
	private int healthBonus;
	private int manaBonus;
	private int attackBonus;
	private int defenseBonus;
	private int maxWeight;
	private int magicBonus;
	private int damageBonus;
	private int selfDefense;
	private int selfSpeed;
	private String delayedMessageB = null;
	private String delayedMessageC = null;
	Widget menuPanel = null;
	TextBox headerLabel = null;
	Enemy activeWindow = null;
	int buyCount = 0;
	private long cooldown = 0L;
	private boolean fromBattle;
	private TextBox bottomBar = null;
	private TextBox[] slotButtons = new TextBox[3];
	private int[] questLevels = new int[3];
	private Widget bottomPanel = null;
	private int pendingSlot;
	private int progressValue;
	Widget questBookPanel = null;
	SpriteGroup questList = null;
	SpriteGroup secondaryList = null;
	TextBox infoLabel = null;
	TextBox detailLabel = null;

	// Draws the vertical action cooldown gauge at the left edge of the screen.
	private void drawCooldownBar() {
		// The gauge sits 29 px above the bottom bar. The clip is 7x28 so it also covers the
		// outline drawn one pixel above and left of the fill.
		this.barY = screenHeight2 - bottomBarHeight - 29;
		this.bufferGraphics.setClip(1, this.barY - 1, 7, 28);
		if (this.actionReady)
			this.bufferGraphics.setColor(0, 255, 0);
		else
			this.bufferGraphics.setColor(255, 192, 0);
		this.bufferGraphics.fillRect(2, this.barY, 6, 26);
		if (this.actionCooldown > 0L) {
			// The black part is the share of cooldown left, measured from the top of the 26 px
			// bar. For example, 700 ms left of 1400 gives 700*26/1400 = 13 px.
			this.drawX = (int)(this.actionCooldown * 26L / this.actionCooldownTotal);
			this.bufferGraphics.setColor(0, 0, 0);
			this.bufferGraphics.fillRect(2, this.barY, 6, this.drawX);
			this.bufferGraphics.setColor(32, 64, 0);
		} else
			this.bufferGraphics.setColor(0, 80, 0);
		// The outline uses whichever dark green was chosen above, so it looks different while
		// cooling down.
		this.bufferGraphics.drawRect(1, this.barY - 1, 6, 26);
	}
	
	private void drawHealthBar(GameSprite sprite, long time) {
		if (sprite == null)
			return;
		// The own character inside a safe zone gets a 10x6 slice of hudImage instead of a health
		// bar. The +10 tests the tile at the sprite's offset point rather than its corner.
		if (sprite.id == this.characterId && this.isSafeZone(sprite.posX + 10, sprite.posY + 10)) {
			this.halfSize = sprite.size * 5 / 2;
			this.drawX = sprite.posX + this.halfSize - this.viewX - 5;
			this.drawY = sprite.posY - this.viewY - 8 + 20;
			this.bufferGraphics.setClip(this.drawX, this.drawY, 10, 6);
			// Anchor 20 is Graphics.TOP|LEFT. The -32/-23 offset moves the image so the wanted
			// slice lands in the clip.
			this.bufferGraphics.drawImage(this.hudImage, this.drawX - 32, this.drawY - 23, 20);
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
			this.drawX = this.playerScreenX;
			this.drawY = this.playerScreenY;
			this.barMax = this.healthBonus;
			this.secondaryMax = this.manaBonus;
		}
		// The bar is drawn 4 px above drawY, so it is skipped when it would go above the top edge.
		if (this.drawY > 3) {
			this.bufferGraphics.setClip(this.drawX + 4, this.drawY - 4, 12, 2);
			// The black track is only needed when health is below the maximum. At full health the
			// red line covers the full 12 px anyway.
			if (sprite.health < this.barMax) {
				this.bufferGraphics.setColor(0, 0, 0);
				this.bufferGraphics.drawLine(this.drawX + 4, this.drawY - 4, 12 + this.drawX + 4, this.drawY - 4);
				this.bufferGraphics.drawLine(this.drawX + 4, this.drawY - 3, 12 + this.drawX + 4, this.drawY - 3);
			}
			this.bufferGraphics.setColor(255, 0, 0);
			// A zero maximum skips the red line so the division cannot fail.
			if (this.barMax != 0) {
				// Red width scales to 12 px. For example, health 30 of 60 gives 30*12/60 = 6 px.
				this.bufferGraphics.drawLine(this.drawX + 4, this.drawY - 4, sprite.health * 12 / this.barMax + this.drawX + 4, 
					this.drawY - 4);
				this.bufferGraphics.drawLine(this.drawX + 4, this.drawY - 3, sprite.health * 12 / this.barMax + this.drawX + 4, 
					this.drawY - 3);
			}
		}
	}

	public void keyPressed(int key) {
		CalraRel.globalKeyPressed(this, key);
	}
	
	private void resetSelection(int state, int index) {
		this.permissionGranted = false;
		setRightCommand("Cancel");
		GraphicsUtil.setText(this.bottomBar, "... Please wait ...");
		for(int i = 0; i < 3; i++) {
			GraphicsUtil.clearText(this.slotButtons[i]);
			GraphicsUtil.setSelection(this.bottomPanel, -1);
			this.slotButtons[i].enabled = false;
			this.slotButtons[i].index = -1;
			this.questLevels[i] = 0;
		}
		this.pendingSlot = -1;
		this.progressValue = -1;
		this.screenState = 20;
		this.sendTwoInts(state, index);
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
				setLeftCommand("Sel. Target");
				setRightCommand("Back");
				if (this.collectNearbyCharacters(true, 0, true) == 0)
					this.showError("No one in range.", this.gameState, 0);
				else
					this.screenState = 29;
				// The action time is updated even when no one is in range.
				this.lastActionTime = this.lastUpdateTime;
				break;
			}
			case 1: {
				setLeftCommand("Select");
				setRightCommand("Close");
				this.screenState = 10;
				this.resetIdle();
				this.activeWindow = null;
				this.buildItemMenu(0);
				break;
			}
			// Stat point allocation
			case 2: {
				if (this.player != null) {
					if (this.player.statPoints > 0)
						setLeftCommand("Add Point");
					else
						this.permissionGranted = false;
					setRightCommand("Back");
					this.refreshStatText();
					this.screenState = 77;
				} else
					return;
				break;
			}
			case 3: {
				GraphicsUtil.setSelection(this.characterPanel, 0);
				GraphicsUtil.layout(this.characterPanel, 0, 0, screenWidth, screenHeight2);
				this.screenState = 15;
				// When fromBattle is set, the soft-key labels are left as they were.
				if (!this.fromBattle) {
					setLeftCommand("Select");
					setRightCommand("Back");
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
				if (this.questList.sprites.size() > 0) {
					this.setOptionsMode(false, true);
					break;
				} else {
					this.showStatusMessage("There are currently\nno active quests.");
					return;
				}
			}
			default: { return; }
		}
	}
	
	private void handleCharacterListSelect() {
		if (this.charList.sprites.size() > 0) {
			int index = GraphicsUtil.getSelectedIndex(this.charList);
			this.currentCharId = this.characterIds[index];
			// characterTable is keyed by the decimal string of a character id.
			this.selectedCharacter = (GameSprite)this.characterTable.get(new StringBuffer().append("").append(
				this.currentCharId).toString());
			if (this.selectedCharacter != null)
				this.currentText = this.selectedCharacter.name.toCharArray();
			else
				this.currentText = null;
			// selectedCharacter is used only to read the name here and is cleared right away.
			this.selectedCharacter = null;
			// Entries of type 1 open chat input (state 13), prefilled with the selected entry's
			// text.
			if (GraphicsUtil.getEntryType(this.charList, index) == 1) {
				this.chatScrollBar.height = chatHeight;
				this.screenState = 13;
				GraphicsUtil.setChars(this.chatInput2, (char[])GraphicsUtil.getSelected(this.charList));
				setLeftCommand("Send");
				setRightCommand("Back");
			}
			GraphicsUtil.updateEntry(this.charList, index);
		} else if (this.screenState == 33) {
			this.screenState = 32;
			setLeftCommand("Options");
			setRightCommand("Close");
		}
	}
	
	private void selectCharacter() {
		if (this.charList.sprites.size() > 0 && GraphicsUtil.getSelected(this.charList) != null) {
			this.gameState = 10;
			this.showMessage("Selecting character..");
			this.permissionGranted = false;
			this.player = (GameSprite)GraphicsUtil.getSelected(this.charList);
			this.lastDir = 2;
			this.player.direction = 2;
			// These stat copies are what drawHealthBar uses as the player's maxima.
			this.healthBonus = this.player.maxHealth;
			this.manaBonus = this.player.maxMana;
			this.attackBonus = this.player.attack;
			this.defenseBonus = this.player.defense;
			this.maxWeight = this.player.weight;
			this.magicBonus = this.player.magic;
			this.damageBonus = this.player.damage;
			this.selfDefense = this.player.armor;
			this.selfSpeed = this.player.speed;
			charSelected = false;
			this.pendingItemSlot = this.player.itemSlot;
			this.characterId = this.player.id;
			this.sendClanJoin(this.characterId);
		} else {
			this.showError("No character selected", 11, 0);
			if (this.screenState == 70)
				setLeftCommand("Options");
		}
	}
	
	private boolean handleStateKey(int key) {
		// While cooldown is above zero every key counts as handled, and direction keys are
		// ignored.
		if (this.cooldown <= 0) {
			switch(key) {
				case UP: {
					// canMove is raised only when the direction changes. Directions are 0 up, 1
					// right, 2 down, 3 left.
					if (this.lastDir != 0)
						this.canMove = true;
					this.lastDir = 0;
					this.keyHeld = true;
					break;
				}
				case LEFT: {
					if (this.lastDir != 3)
						this.canMove = true;
					this.lastDir = 3;
					this.keyHeld = true;
					break;
				}
				case RIGHT: {
					if (this.lastDir != 1)
						this.canMove = true;
					this.lastDir = 1;
					this.keyHeld = true;
					break;
				}
				case DOWN: {
					if (this.lastDir != 2)
						this.canMove = true;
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
	 * object.level, or 45 px when object is null, and neither centre may be in a safe zone.
	 */
	private boolean isTargetInRange(Actor actor, Enemy object) {
		boolean flag = true;
		int cx1 = this.player.posX+(this.player.size*5)/2;
		int cy1 = this.player.posY+(this.player.size*5)/2;
		int cx2 = actor.posX+(actor.size*5)/2;
		int cy2 = actor.posY+(actor.size*5)/2;
		int dx = cx1-cx2;
		int dy = cy1-cy2;
		if (object != null)
			flag = actor != null && ((dx*dx)+(dy*dy) <= object.level*object.level) && !this.isSafeZone(cx2, cy2) && !this.isSafeZone(cx1, cy1);
		else
			flag = actor != null && ((dx*dx)+(dy*dy) <= 45*45) && !this.isSafeZone(cx2, cy2) && !this.isSafeZone(cx1, cy1);
		// The line of sight is walked only when both offsets are nonzero.
		if (dx != 0 && dy != 0) { 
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
			while(xc*xc < dx*dx && yc*yc < dy*dy) {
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
		return flag;
	}
	
	private void moveSelection(int state, int cancelKey, int seconds, int preStatus) {
		int selectedIndex = this.selectedIndex;
		// FIRE or cancel key -6 confirms the current slot. UP/RIGHT move to the next slot and
		// LEFT/DOWN to the previous one.
		if (state != FIRE && cancelKey != -6) {
			switch(state) {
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
					if (cancelKey == -7) {
						this.resetToAction();
						this.selectedIndex = 0;
					}
					break;
				}
			}
		} else {
			this.screenState = preStatus;
			if (this.selectedIndex >= 0 && this.selectedIndex < this.actorSlots.length) {
				this.selectedCharacter = this.actorSlots[this.selectedIndex];
				if (this.selectedCharacter != null) {
					this.currentCharId = this.selectedCharacter.id;
					this.currentText = this.selectedCharacter.name.toCharArray();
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
			while(this.selectedIndex < this.actorSlots.length && this.actorSlots[this.selectedIndex] == null)
				this.selectedIndex += 1;
		}
		// The status text changes only when the index moved and the screen is in the state passed
		// as seconds.
		if (selectedIndex != this.selectedIndex && this.actorSlots[this.selectedIndex] != null && this.screenState == seconds) {
			GraphicsUtil.setText(this.statusLabel, new StringBuffer().append(this.actorSlots[this.selectedIndex].name).
				append(" (L.").append(this.actorSlots[this.selectedIndex].level).append(")").toString());
		}
	}
	
	private boolean isOnScreen(Actor actor, int sides) {
		// sides widens the viewport on every edge. An actor spans size*5 px.
		return actor != null && actor.posX+actor.size*5 > this.viewX-sides && actor.posX < this.viewX+screenWidth+sides &&
			actor.posY+actor.size*5 > this.viewY-sides && actor.posY < this.viewY+screenHeight+sides;
	}
	
	/**
	 * The cursor is a grid of 2 rows of 11 cells (0..21). UP/DOWN jump by 11, e.g. 12 goes up to
	 * 1. LEFT/RIGHT run on across the row break.
	 */
	private boolean moveMenuCursor(int key, boolean moveArrowCursor) {
		int index = moveArrowCursor ? this.bankSelected : this.buyCount;
		boolean flag = true;
		switch(key) {
			case UP: { if (index > 10) index -= 11; break; }
			case LEFT: { if (index > 0) index--; break; }
			case RIGHT: { if (index < 21) index++; break; }
			case DOWN: { if (index < 11) index += 11; break; }
			default: { flag = false; break; }
		}
		if (moveArrowCursor)
			this.bankSelected = index;
		else
			this.buyCount = index;
		this.resetIdle();
		return flag;
	}
	
	private void clearSelection() {
		GraphicsUtil.clearText(this.chatInput2);
		GraphicsUtil.refresh(this.chatScrollBar);
		GraphicsUtil.setSelection(this.chatInput, 1);
		this.currentText = null;
		this.currentCharId = -1;
	}
	
	/**
	 * Must alternate with moveSelectedItemOut. Each grows or shrinks chatInput upward by
	 * chatInput2.height+1, so two calls in a row would shift it twice.
	 */
	private void moveSelectedItemIn() {
		this.chatInput.height += this.chatInput2.height+1;
		this.chatInput.y -= this.chatInput2.height+1;
		this.chatScrollBar.height = chatHeight;
		GraphicsUtil.refresh(this.chatScrollBar);
		GraphicsUtil.setChild(this.chatInput, this.chatInput2, 0);
		this.clearSelection();
	}
	
	private void moveSelectedItemOut() {
		this.chatInput.height -= this.chatInput2.height+1;
		this.chatInput.y += this.chatInput2.height+1;
		this.chatScrollBar.height = buttonHeight;
		GraphicsUtil.setChild(this.chatInput, null, 0);
	}
	
	private void setOptionsMode(boolean showChat, boolean selectionArrow) {
		if (selectionArrow) {
			if (showChat) {
				this.screenState = 26;
				this.permissionGranted = false;
				setRightCommand("Back");
			} else {
				this.screenState = 23;
				GraphicsUtil.setSelectedIndex(this.questList, 0);
				setLeftCommand("Options");
				setRightCommand("Close");
			}
		}
		// Child 0 gets a border when showChat is false, and every other child gets the opposite.
		boolean flag = !showChat;
		for(int i = 0; i < this.questBookPanel.children.length; i++) {
			this.questBookPanel.children[i].drawBorder = flag;
			if (i == 0)
				flag = !flag;
		}
	}
	
	private void showTop5Screen() {
		GraphicsUtil.clearText(this.headerLabel);
		GraphicsUtil.setLabelText(this.borderSprite, "Top 5 characters:", false);
		this.borderSprite.y = this.healthBar.y + this.healthBar.height + 42;
		GraphicsUtil.layoutHorizontally(this.borderSprite, 0, screenWidth);
		// The header is placed below borderSprite, so the border's y must be set first.
		this.headerLabel.y = this.borderSprite.y + this.borderSprite.height + 10;
		if (this.loadingName != null && this.loadingName.length() > 0)
			GraphicsUtil.setLabelText(this.loadingLabel, new StringBuffer().append("Loading ").append(this.loadingName).toString(), 
				false);
		else
			GraphicsUtil.setLabelText(this.loadingLabel, "Entering world..", false);
		this.loadingLabel.y = this.healthBar.y-this.font.height-2;
		GraphicsUtil.layoutHorizontally(this.loadingLabel, 0, screenWidth);
		this.sendHelpRequest(0, 5);
	}
	
	private synchronized int collectNearbyCharacters(boolean showStatus, int sides, boolean def) {
		if (this.player == null)
			return 0;
		int j = 0;
		int x1 = this.viewX-sides;
		int y1 = this.viewY-sides;
		int x2 = this.viewX+screenWidth+sides;
		int y2 = this.viewY+screenHeight+sides;
		// The old selection is kept so it can be found again after the rebuild.
		GameSprite selectedCharacter = this.actorSlots[this.selectedIndex];
		this.selectedIndex = 0;
		Enumeration enumeration = this.characterTable.elements();
		while(enumeration.hasMoreElements() && j < this.actorSlots.length) {
			GameSprite character = null;
			if ((character = (GameSprite)enumeration.nextElement()) != null && character.id != this.characterId) {
				int x1b = character.posX+character.size*5;
				int y1b = character.posY+character.size*5;
				// A character must overlap the widened view by more than 3 px on each axis. The
				// own character is left out, and at most 16 are collected.
				if (x1b >= x1+3 && character.posX <= x2-3 && y1b >= y1+3 && character.posY <= y2-3) {
					this.actorSlots[j] = character;
					if (!def && this.actorSlots[j] != null && this.actorSlots[j] == selectedCharacter)
						this.selectedIndex = j;
					int const1 = this.player.posX+(this.player.size*5)/2-(character.posX+(character.size*5)/2);
					int const2 = this.player.posY+(this.player.size*5)/2-(character.posY+(character.size*5)/2);
					// Squared distance is enough for ordering, so no square root is taken.
					this.distances[j] = const1*const1+const2*const2;
					j++;
				}
			}
		}
		this.sortByDistance(j);
		if (def)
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
	private void sortByDistance(int toSort) {
		int i = toSort;
		while(--i >= 0) {
			for (int j = 0; j < i; j++) {
				if (this.distances[j] > this.distances[j+1]) {
					int temp = this.distances[j];
					this.distances[j] = this.distances[j+1];
					this.distances[j+1] = temp;
					GameSprite temp2 = this.actorSlots[j];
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
		this.canMove = false;
		this.screenState = 0;
		this.deathStage = 0;
		setLeftCommand("Action");
		setRightCommand("Game");
	}
	
	private void showMessage(String text) {
		GraphicsUtil.setLabelText(this.messageLabel, text, true);
		GraphicsUtil.layout(this.messageLabel, 0, 0, screenWidth, screenHeight2);
	}
	
	public void keyReleased(int key) {
		CalraRel.globalKeyReleased(this, key);
	}
	
	public void keyRepeated(int key) {
		CalraRel.globalKeyRepeated(this, key);
	}
	
	private void setStatus(char char0, char char1, char char2, char char3, int seconds, int index, int subIndex, 
			String message, String arrowMessage, String text) {
		// keyBuffer is static and shared, and must hold at least 4 chars.
		GameScreen.keyBuffer[0] = char0;
		GameScreen.keyBuffer[1] = char1;
		GameScreen.keyBuffer[2] = char2;
		GameScreen.keyBuffer[3] = char3;
		if (message == null)
			this.delayedMessageA = "Network timeout!";
		else
			this.delayedMessageA = message;
		this.errorSubcode = subIndex;
		this.errorCode = index;
		this.delayedMessageB = arrowMessage;
		this.delayedMessageC = text;
		// The delay is stored in milliseconds, e.g. 3 seconds gives 3000.
		this.delayTimer = seconds*1000;
	}
}
