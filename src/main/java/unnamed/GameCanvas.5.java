package unnamed;

import graphics.BitmapFontAlt;
import graphics.Renderer;
import graphics.SpriteGroupAlt;
import graphics.TextBoxFont;
import graphics.ThemedTextBoxFont;
import graphics.TileMapFont;
import graphics.WidgetAlt;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class GameCanvas extends Canvas implements PublicKeys {

	public long timerA;
	public long clockOffset;
	public boolean ready;

	private boolean debugLogging = false;
	private static int debugLevel;
	int frameCounter = 0;

	private String serverHost = "203.0.113.10";
	private static int screenWidth;
	private static int viewHeight;
	private static int screenHeight;
	private static int barHeight;
	public boolean active = false;

	private static int colorNormal;

	private static int colorSelected;

	private int characterIndex;

	public int screenState; // General world state
	public int subState, subState2;

	private Graphics activeGraphics; // Graphics object to use
	private Image backgroundImage;
	private Image effectImage; // effects image

	private byte tileFlags[][]; // Map tile flags

	private String worldName = null;

	private int mapWidth, mapHeight; // Dimensions of current map
	private Entity localPlayer = null; // Character profile
	private int viewX, viewY; // View coordinates
	private int barX, barY;

	private int actionMode;

	private boolean actionPending;
	private Hashtable actorsById; // Characters and NPCs
	private int classId;
	private boolean modeChanged;
	private long lastCheckTime;

	private int nameFilterState = -1;
	private String errorMessage = null;
	private int errorCode = -1;
	private int errorSubCode = -1;
	private static char[] charBuffer;
	private char[] chatTargetName; // chat target name
	private int chatTargetId = -1; // chat target ID

	private WidgetAlt loginTopPanel = null;

	private SpriteGroupAlt chatPanel = null;
	private TextBoxFont chatInput = null;
	private ThemedTextBoxFont chatOutput = null;

	private TextBoxFont chatDialog = null;
	private TextBoxFont loginPanel = null;
	private TextBoxFont frameLayer = null;

	private TextBoxFont borderLayer = null;

	private SpriteGroupAlt listPanel = null;
	private TileMapFont characterList = null;

	private BitmapFontAlt font;
	private int inventoryScroll;
	private Entity[] entityList = new Entity[16]; // Characters etc nearby player
	int[] keyBuffer = new int[16]; // squared distances of the entityList entries

	private int selectedSlot3; // Current characters/items selected

	private Entity currentCharacter = null;
	private int[] chatSenderIds = new int[16];

	private static boolean debugDraw;
	private int drawX, drawY, barTop, centerX, centerY; // healthBar stuff
	private int maxMana;
	private boolean busy2 = false;
	private long actionCooldown;
	private long actionDelay = 1400;
	private boolean hasProgress = false;
	private int healthBonus, manaBonus;
	private int attackBonus, defenseBonus, currentSkill, currentMagic, damageBonus, selectedStatR,
			selectedStatS;
	private String loginUser = null;
	private String loginPassword = null;
	TextBoxFont chatWindow = null;
	Item activeMenu = null;
	int menuCursor2 = 0;

	private long cooldown = 0; // timing for the action mode keys
	private boolean inventoryOpen;
	private TextBoxFont inputBar = null;
	private TextBoxFont[] itemSlots2 = new TextBoxFont[3];
	private int[] questIds = new int[3];
	private SpriteGroupAlt bottomPanel = null;
	private int npcId;
	private int doneProgress;
	SpriteGroupAlt dialogLayer = null;
	TileMapFont backgroundSprite = null;
	TileMapFont optionsPanel = null;
	TextBoxFont bottomBar = null;
	TextBoxFont questFooter = null;

	private void drawCooldownBar() {
		barTop = screenHeight - barHeight - 29;
		activeGraphics.setClip(1, barTop - 1, 7, 28);

		if (hasProgress) {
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

	private void drawHealthBar(Entity entity, long time) {
		if (entity == null) {
			return;
		}

		// While the local player's centre (size 4 means 20 px, so +10) is on a solid tile, only a
		// 10x6 clip of effectImage is drawn instead of a bar. Anchor 20 is TOP|LEFT.
		if ((entity.id == characterIndex) && isSolid(entity.posX + 10, entity.posY + 10)) {
			centerX = (entity.size * 5) / 2;
			drawX = entity.posX + centerX - viewX - 5;
			drawY = entity.posY - viewY - 8 + 20;
			activeGraphics.setClip(drawX, drawY, 10, 6);
			activeGraphics.drawImage(effectImage, drawX - 32, drawY - 23, 20);
			return;
		}

		if (entity.id != characterIndex) {
			drawX = entity.posX - viewX;
			drawY = entity.posY - viewY + 20;
			centerY = entity.maxHealth;
			maxMana = entity.maxMana;
		} else {
			drawX = barX;
			drawY = barY;
			centerY = healthBonus;
			maxMana = manaBonus;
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
	private void abortAndWait(int npcId, int state) {
		busy2 = false;
		showBottomMessage("Cancel");
		Renderer.setText(inputBar, "... Please wait ...");
		for (int i = 0; i < 3; i++) {
			Renderer.clear(itemSlots2[i]);
			Renderer.setFocus(bottomPanel, -1);
			itemSlots2[i].marked = false;
			itemSlots2[i].value = -1;
			questIds[i] = 0;
		}
		this.npcId = -1;
		doneProgress = -1;
		subState = 20;
		sendOffer(npcId, state);
	}

	private char[] intToChars(int number) {
		int tmp = 0;
		int q = 1;
		char[] ret = null;

		tmp = number;

		// Counts digits; 0 still yields one digit.
		while ((tmp /= 10) != 0) {
			q++;
		}

		if (number < 0) {
			ret = new char[q + 1];
			ret[0] = '-';
		} else {
			ret = new char[q];
		}

		// digits are written from the end so a leading '-' is kept
		int pos = ret.length;
		while (q > 0) {
			// Java's % keeps the dividend's sign, so abs gives the digit for negatives; -305
			// becomes "-305".
			ret[--pos] = (char) (Math.abs(number % 10) + '0');
			number /= 10;
			q--;
		}

		return ret;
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
	 * The parameter shadows the field, so new states are written through this.subState.
	 */
	private void handleMenuAction(int subState) {
		switch (subState) {
		case 0:
			showTopMessage("Sel. Target");
			showBottomMessage("Back");
			if (collectNearbyEntities(true, 0, true) == 0) {
				showError("No one in range.", screenState, 0);
			} else {
				this.subState = 29;
			}

			lastCheckTime = timerA;
			break;
		case 1:
			showTopMessage("Select");
			showBottomMessage("Close");
			this.subState = 10;

			resetTimer();

			activeMenu = null;
			buildInventoryMenu(0);

			return;

		case 2: // stats menu
			if (localPlayer != null) {
				if (localPlayer.statPoints > 0) {
					showTopMessage("Add Point");
				} else {
					busy2 = false;
				}

				showBottomMessage("Back");
				updateStatText();
				this.subState = 77;
				return;
			}

			break;
		case 3:
			Renderer.setFocus(listPanel, 0);
			Renderer.layoutGroup(listPanel, 0, 0, screenWidth, screenHeight);
			this.subState = 15;

			if (!inventoryOpen) {
				showTopMessage("Select");
				showBottomMessage("Back");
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
			if (backgroundSprite.entries.size() > 0) {
				showOptionsMenu(false, true);
			} else {
				appendMessage("There are currently\nno active quests.");
			}

			break;
		}
	}

	private void handleQuestSelect() {
		if (characterList.entries.size() > 0) {
			int ssi = Renderer.getSelectedIndex(characterList);
			chatTargetId = chatSenderIds[ssi];
			// actorsById is keyed by the id as a string. currentCharacter is only a temporary here
			// and is cleared again below.
			currentCharacter = (Entity) actorsById.get(chatTargetId + "");

			if (currentCharacter != null) {
				chatTargetName = currentCharacter.name.toCharArray();
			} else {
				chatTargetName = null;
			}

			currentCharacter = null;

			if (Renderer.getEntryType(characterList, ssi) == 1) {
				chatOutput.color = colorSelected;
				subState = 13;
				Renderer.setChars(chatInput, (char[]) Renderer.getSelectedEntry(characterList));
				showTopMessage("Send");
				showBottomMessage("Back");
			}

			Renderer.updateEntry(characterList, ssi);
		} else if (this.subState == 33) {
			this.subState = 32;
			showTopMessage("Options");
			showBottomMessage("Close");
		}
	}

	private void selectCharacter() {
		if ((characterList.entries.size() > 0)
				&& (Renderer.getSelectedEntry(characterList) != null)) {
			screenState = 10;
			showStatus("Selecting character..");
			busy2 = false;
			localPlayer = (Entity) Renderer.getSelectedEntry(characterList);
			actionMode = 2;
			localPlayer.mode = 2;
			// These copies of the maximum values are what drawHealthBar uses for the local player
			// instead of the entity's own fields.
			healthBonus = localPlayer.maxHealth;
			manaBonus = localPlayer.maxMana;
			attackBonus = localPlayer.attack;
			defenseBonus = localPlayer.defense;
			currentSkill = localPlayer.skill;
			currentMagic = localPlayer.magic;
			damageBonus = localPlayer.damage;
			selectedStatR = localPlayer.healthRate;
			selectedStatS = localPlayer.manaRate;
			debugDraw = false;
			classId = localPlayer.classId;
			characterIndex = localPlayer.id;
			loadCharacter(characterIndex);
		} else {
			showError("No character selected", 11, 0);

			if (this.subState == 70) {
				showTopMessage("Options");
			}
		}
	}

	/**
	 * Keys 1, 2, 5 and 6 pick modes 0, 3, 1 and 2. While cooldown is positive nothing changes, yet
	 * true is still returned, so the key counts as used.
	 */
	private boolean setActionMode(int action) {
		if (cooldown <= 0) {
			switch (action) {
			case 1:
				if (actionMode != 0) {
					modeChanged = true;
				}

				actionMode = 0;
				actionPending = true;
				break;
			case 2:
				if (actionMode != 3) {
					modeChanged = true;
				}

				actionMode = 3;
				actionPending = true;
				break;
			case 5:
				if (actionMode != 1) {
					modeChanged = true;
				}

				actionMode = 1;
				actionPending = true;
				break;
			case 6:
				if (actionMode != 2) {
					modeChanged = true;
				}

				actionMode = 2;
				actionPending = true;
				break;
			default:
				return false;
			}
		}

		return true;
	}

	/**
	 * True when the target centre lies within the item's range, or 45 px without an item, both
	 * centres are on non-solid tiles, and no tile flagged 0x20 lies on the sampled line between
	 * them. Distances stay squared to avoid a square root.
	 */
	private boolean hasClearPath(Sprite sprite1, Item sprite2) {
		int x_start = localPlayer.posX
				+ ((localPlayer.size * 5) / 2);
		int y_start = localPlayer.posY
				+ ((localPlayer.size * 5) / 2);
		int x_end = sprite1.posX
				+ ((sprite1.size * 5) / 2);
		int y_end = sprite1.posY
				+ ((sprite1.size * 5) / 2);
		int x_diff = x_start - x_end, y_diff = y_start - y_end;
		boolean ret = false;

		if (sprite2 != null) { // item range
			ret = ((sprite1 != null) && ((x_diff * x_diff)
					+ (y_diff * y_diff) <= (sprite2.range * sprite2.range)));
			ret = ret && !isSolid(x_end, y_end); // is it solid?
			ret = ret && !isSolid(x_start, y_start); // is it solid?
		} else { // attack range
			ret = ((sprite1 != null) && ((x_diff * x_diff)
					+ (y_diff * y_diff) <= (45 * 45)));
			ret = ret && !isSolid(x_end, y_end); // is it solid?
			ret = ret && !isSolid(x_start, y_start); // is it solid?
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

	private void handleCursorMove(int keyState, int keyAction, int state0, int state1) {
		int prev = selectedSlot3; // store previous value
		if ((keyState == 8) || (keyAction == -6)) {
			subState = state1;
			if ((selectedSlot3 >= 0) && (selectedSlot3 < entityList.length)) {
				currentCharacter = entityList[selectedSlot3];

				if (currentCharacter != null) {
					chatTargetId = currentCharacter.id;
					chatTargetName = currentCharacter.name.toCharArray();
				}

				currentCharacter = null;
			}
		} else {
			switch (keyState) {
			case 1:
				++selectedSlot3;
				break;
			case 2:
				--selectedSlot3;
				break;
			case 5:
				++selectedSlot3;
				break;
			case 6:
				--selectedSlot3;
				break;
			default:
				if (keyAction == -7) {
					resetToActionMenu();
					selectedSlot3 = 0;
				}

				break;
			}
		}

		// Moving back past 0 wraps to the last filled slot; moving forward past the end or onto an
		// empty slot wraps to the first filled one.
		if (selectedSlot3 < 0) {
			selectedSlot3 = entityList.length - 1;

			while ((selectedSlot3 > 0)
					&& (entityList[selectedSlot3] == null)) {
				--selectedSlot3;
			}
		} else if ((selectedSlot3 >= entityList.length)
				|| (entityList[selectedSlot3] == null)) {
			selectedSlot3 = 0;

			while ((selectedSlot3 < entityList.length)
					&& (entityList[selectedSlot3] == null)) {
				++selectedSlot3;
			}
		}

		if (((prev) != (selectedSlot3)) && (entityList[selectedSlot3] != null)
				&& (subState == state0)) {
			Renderer.setText(chatDialog, entityList[selectedSlot3].name + " (L."
					+ entityList[selectedSlot3].level + ")");
		}
	}

	/**
	 * Overlap test of the sprite's box, size*5 px square, against the view widened by frameSize on
	 * every side.
	 */
	private boolean isInViewRange(Sprite p, int frameSize) {
		return (p != null)
				&& ((p.posX
						+ ((p.size * 5))) > (viewX
								- frameSize))
				&& (p.posX < (viewX + screenWidth
						+ frameSize))
				&& ((p.posY
						+ ((p.size * 5))) > (viewY
								- frameSize))
				&& (p.posY < (viewY + viewHeight
						+ frameSize));
	}


	/**
	 * The cursor covers two rows of 11 cells, 0-10 and 11-21. Keys 1 and 6 jump a row and keys 2
	 * and 5 step by one, so stepping right from 10 goes to 11.
	 */
	private boolean moveMenuCursor(int keyAction, boolean inventoryScroll) {
		int currentCursor = ((inventoryScroll) ? this.inventoryScroll : menuCursor2);
		boolean keyUsed = true;

		switch (keyAction) {
		case 1:
			if (currentCursor > 10) {
				currentCursor -= 11;
			}

			break;
		case 2:
			if (currentCursor > 0) {
				--currentCursor;
			}

			break;
		case 5:
			if (currentCursor < 21) {
				++currentCursor;
			}

			break;
		case 6:
			if (currentCursor < 11) {
				currentCursor += 11;
			}

			break;
		default:
			keyUsed = false;
		}

		if (inventoryScroll) {
			this.inventoryScroll = currentCursor;
		} else {
			menuCursor2 = currentCursor;
		}

		// The timer is reset even when the key was not used.
		resetTimer();

		return keyUsed;
	}

	private void clearSelection() {
		Renderer.clear(chatInput);
		Renderer.refresh(chatOutput);
		Renderer.setFocus(chatPanel, 1);
		chatTargetName = null;
		chatTargetId = -1;
	}

	private void moveItemToBelt() {
		// Grows the panel upwards by the input height plus one separator pixel; moveItemFromBelt
		// undoes exactly this, so the two must stay paired.
		chatPanel.height += chatInput.height + 1;
		chatPanel.top -= chatInput.height + 1;
		chatOutput.color = colorSelected;
		Renderer.refresh(chatOutput);
		Renderer.setChild(chatPanel, chatInput, 0);
		clearSelection();
	}

	private void moveItemFromBelt() {
		chatPanel.height -= chatInput.height + 1;
		chatPanel.top += chatInput.height + 1;
		chatOutput.color = colorNormal;
		Renderer.setChild(chatPanel, null, 0);
	}

	private void showOptionsMenu(boolean checkList, boolean clear) {
		if (clear) {
			if (checkList) {
				subState = 26;
				busy2 = false;
				showBottomMessage("Back");
			} else {
				subState = 23;
				Renderer.setSelectedIndex(backgroundSprite, 0);
				showTopMessage("Options");
				showBottomMessage("Close");
			}
		}

		boolean showPanels = !checkList;

		// Item 0 takes the first value and every later item takes the opposite. Options mode shows
		// only item 0, and the check-list mode shows everything except item 0.
		for (int i = 0; i < dialogLayer.items.length; ++i) {
			dialogLayer.items[i].visible = showPanels;
			showPanels = (i == 0) ? !showPanels : showPanels;
		}
	}

	/*
	 * Shows the top 5 list header and the 'entering world' label, then requests the list.
	 */
	private void showTopFive() {
		Renderer.clear(chatWindow);
		Renderer.setLabelText(borderLayer, "Top 5 characters:", false);
		// borderLayer must be placed before chatWindow, whose top is derived from it.
		borderLayer.top = loginTopPanel.top + loginTopPanel.height
				+ 42;
		Renderer.centerHorizontally(borderLayer, 0, screenWidth);
		chatWindow.top = borderLayer.top + borderLayer.height + 10;

		if ((worldName != null) && (worldName.length() > 0)) {
			Renderer.setLabelText(frameLayer, "Loading " + worldName, false);
		} else {
			Renderer.setLabelText(frameLayer, "Entering world..", false);
		}

		frameLayer.top = loginTopPanel.top - font.height - 2;
		Renderer.centerHorizontally(frameLayer, 0, screenWidth);
		sendHelpRequest(0, 5); // asking for TOP5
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
		Entity corrSprite = (Entity) entityList[selectedSlot3];

		selectedSlot3 = 0; // reset current ssi
		Enumeration e = actorsById.elements();

		while (e.hasMoreElements() && (i < entityList.length)) {
			Entity ent;

			if (((ent = (Entity) e.nextElement()) != null)
					&& (ent.id != characterIndex) && // dont add self
					((ent.posX + ((ent.size * 5))) >= (sx0 + 3)) && // if entity is inside the view area
					(ent.posX <= (sx1 - 3)) && ((ent.posY
							+ ((ent.size * 5))) >= (sy0 + 3)) && (ent.posY <= (sy1 - 3))) {
				// create keys for sorting!
				entityList[i] = ent;

				// When disableSorting is set the list is still sorted; only the selection is
				// forced back to slot 0.
				if (!disableSorting) {
					if ((entityList[i] != null) && (entityList[i] == (Entity) corrSprite)) {
						selectedSlot3 = i;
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
				keyBuffer[i] = (x * x) + (y * y);
				++i;
			}
		}

		sortNearbyByDistance(i);

		if (disableSorting) {
			selectedSlot3 = 0;
		}

		int ret = i;

		// add null elements
		while (i < entityList.length) {
			entityList[i] = null;
			++i;
		}

		// make sure chatDialog shows correct info
		if (entityList[selectedSlot3] == null) {
			Renderer.clear(chatDialog);
		} else {
			if (alwaysSelectFirst
					|| (entityList[selectedSlot3] != (Entity) corrSprite)) {
				Renderer.setText(chatDialog, entityList[selectedSlot3].name + " (L."
						+ entityList[selectedSlot3].level + ")");
			}
		}

		return ret;
	}

	/*
	 * Keeps selectedSlot3 on the same entity while the list is re-sorted.
	 */
	private void sortNearbyByDistance(int length) {
		// sort the closest entities using a bubble sort
		int i = length;

		while (--i >= 0) {
			for (int j = 0; j < i; ++j) {
				if (keyBuffer[j] > keyBuffer[j + 1]) {
					// swap...
					int tmp = keyBuffer[j];
					keyBuffer[j] = keyBuffer[j + 1];
					keyBuffer[j + 1] = tmp;
					Entity swap = entityList[j];
					entityList[j] = entityList[j + 1];
					entityList[j + 1] = swap;

					if (selectedSlot3 == j) {
						selectedSlot3 = j + 1;
					} else if (selectedSlot3 == (j + 1)) {
						selectedSlot3 = j;
					}
				}
			}
		}
	}

	private void resetToActionMenu() {
		actionPending = false;
		modeChanged = false;
		subState = 0;
		subState2 = 0;
		showTopMessage("Action");
		showBottomMessage("Game");
	}

	private void showStatus(String message) {
		Renderer.setLabelText(loginPanel, message, true);
		Renderer.layoutBox(loginPanel, 0, 0, screenWidth,
				screenHeight);
	}

	public void keyReleased(int keyCode) {
		CalraRel.globalKeyReleased(this, keyCode);
	}

	public void keyRepeated(int keyCode) {
		CalraRel.globalKeyRepeated(this, keyCode);
	}

	private void setServerStatus(char darkness, char maxhp, char maxmana, char pool_size,
			int nameChanged, int errorCode, int errorSubCode, String errorMessage,
			String loginUser, String loginPassword) {
		// charBuffer must hold at least four chars before this is called.
		charBuffer[0] = darkness;
		charBuffer[1] = maxhp;
		charBuffer[2] = maxmana;
		charBuffer[3] = pool_size;

		if (errorMessage == null) {
			this.errorMessage = "Network timeout!";
		} else {
			this.errorMessage = errorMessage;
		}

		this.errorSubCode = errorSubCode;
		this.errorCode = errorCode;
		this.loginUser = loginUser;
		this.loginPassword = loginPassword;

		// nameChanged is scaled by 1000 before being stored.
		nameFilterState = nameChanged * 1000;
	}
}
