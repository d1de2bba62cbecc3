package unnamed;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import graphics.BitmapFont;
import graphics.GraphicsUtil;
import graphics.SpriteGroup;
import graphics.TextBox;
import graphics.ThemedTextBox;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import net.RelayConnector;

public final class GameScreen extends Canvas implements PublicKeys {
	public long lastUpdateTime;
	/** Time reference that resetIdle copies into lastActionTime2 */

	public long clockOffset;

	public boolean needsRedraw;

	private static int debugLevel;
	/** Debugging verbosity level. Debug output is printed when above 0 */

	private String serverHost = "203.0.113.10";
	/** Address of the server to connect to */

	private static int screenWidth, screenHeight, screenHeight2, bottomMargin,
	                   buttonWidth, buttonHeight, rowHeight;
	/** Game area and layout sizes, in pixels.  screenWidth x screenHeight2 is
		the size of the offscreen game area */

	private int errorX = -1, errorY = -1;
	/** Positions passed to showError */

	public int gameState;
	/** Current state of the client-side game; selects the images that
		loadScreenImages loads */

	public int screenState;
	/** Current state of the user interface; 50 while an error is shown */

	public int deathStage;
	/** Message box stage: showStatusMessage sets it to 1, and does nothing while it is 5 */

	private int gridX, gridY;
	/** Position of the game area, centered on the screen */

	private Image backBuffer, bufferImageAlt;
	/** Offscreen images of the game area */

	private Graphics backGraphics, frontGraphics, screenGraphics;
	/** backGraphics (also kept as screenGraphics) draws on backBuffer,
		frontGraphics draws on bufferImageAlt */

	private boolean imagesLoaded;

	private Image backImage, backImage2, cursorImage, menuImage, questImage, classIcons;
	/** backImage is the intro image, classIcons the player images;
		cursorImage, menuImage and questImage are loaded for the game */

	private String userName = null;
	/** Username taken from usernameField by validateLogin */

	private String password = null;
	/** Password taken from passwordField by validateLogin */

	private static char [] keyBuffer;

	private Image iconImage;
	/** Item images */

	private ThemedTextBox usernameField = null, passwordField = null;
	/** Place to enter username and password */

	private TextBox messageList = null, deathPanel = null;
	/** messageList shows the status set by showStatus
		deathPanel is the message and error box */

	private BitmapFont font;
	/** Display font */

	private boolean scrollable = false;
	/** Set for screens narrower than 176 pixels */

	private long lastActionTime2 = 0;
	/** Time of the last user action, set by resetIdle */

	private boolean resetPending = true;
	/** Set by resetIdle */

	private int idleCounter = 0;
	/** Cleared by resetIdle */

	private char [] nameChars = null, passwordChars = null;
	/** Character buffers for holding username/password when received from the text boxes */

	private static boolean busy2, connectedFlag, connecting, charSelected, firstRun;
	/** Connection and session flags */

	private int charIndex, menuSelection, tmpIndex;
	/** Loop counters and the selected menu entry */

	private long statusTime;
	/** Time passed to showStatus */

	private boolean altDrawFlag = false;
	/** Set when showStatus is called with infoSection 1 */

	private int maxWeight, magicBonus;
	/** Limits checked against an item's requirements in buildActionMenu */

	private boolean noSpecial = false;
	/** Set when showMessage2 shows a message */

	private boolean errorRefresh = false;
	/** Set when showError shows an error */

	SpriteGroup dialogA = null, dialogB = null;
	/** dialogA is the menu built by buildMenu, dialogB the one built by buildItemMenu */

	private long bytesSentTotal, bytesReceivedTotal;
	/** Byte counters shown by updateBytesDisplay */

	private TextBox bytesLabel = null;
	/** Label showing the byte total */

	String lastMessage = null;
	/** Text of deathPanel saved by showError when an error is already shown */

	private char [] blankLine = new char[16], lineBuffer2 = new char[16];
	/** Scratch buffers of writeDecimal: blankLine holds the digits,
		lineBuffer2 supplies the padding */

	int scrollOffset2;

	int buyCount = 0;

	/****************************************
	 * Image loading
	 */

	private boolean doubleBuffered = false;
	/** When set, loadScreenImages does not create the offscreen images */

	private int imageDataLength, imageDataPos, checksum;
	/** Data length of incoming image.  Position in input data.  checksum is the key used by xorBuffer */

	private byte [] imageData;
	/** Received image data buffer (of imageDataLength; imageDataPos will tell count) */

	private Hashtable imageCache = new Hashtable();
	private Vector imageCacheKeys = new Vector();
	/** Contents of imageCache in the order they were added (index 0 is newest) */

	/****************************************
	 * Methods
	 */

	private void buildMenu (int gameMenu) {
		// -- fills dialogA with the entries of the given menu

		GraphicsUtil.setMenuColors(0, 0xCC6600, 0, 0xCC6600);

		// Reset first so entries of a previously built menu do not remain. An unknown menu number
		// leaves the menu empty.
		GraphicsUtil.resetMenu(dialogA, false, true);

		switch (gameMenu) {

		case 0: // first menu
			GraphicsUtil.setMenuItem(dialogA, "Select", 0, false, true);
			GraphicsUtil.setMenuItem(dialogA, "Create New", 1, false, true);
			return;

		case 1: // second menu
			GraphicsUtil.setMenuItem(dialogA, "Show", 0, false, true);
			GraphicsUtil.setMenuItem(dialogA, "Delete", 1, false, true);
			return;

		case 2: // quest menu
			GraphicsUtil.setMenuItem(dialogA, "Show info ..", 0, false, true);
			GraphicsUtil.setMenuItem(dialogA, "Delete quest", 1, false, true);
			return;

		}
	}

	private void buildItemMenu (int gameMenu) {
		// -- fills dialogB with the entries of the given menu

		GraphicsUtil.setMenuColors(0, 0xCC6600, 0, 0xCC6600);

		GraphicsUtil.resetMenu(dialogB, false, false);

		switch (gameMenu) {

		case 0: // Item options
			GraphicsUtil.setMenuItem(dialogB, "Use", 0, false, false);
			GraphicsUtil.setMenuItem(dialogB, "Equip", 1, false, false);
			GraphicsUtil.setMenuItem(dialogB, "UnEquip", 2, false, false);
			GraphicsUtil.setMenuItem(dialogB, "Sale Offer..", 3, false, false);
			GraphicsUtil.setMenuItem(dialogB, "Cancel Sale", 4, false, false);
			GraphicsUtil.setMenuItem(dialogB, "Drop", 5, false, false);
			GraphicsUtil.setMenuItem(dialogB, "Sort Inv.", 6, false, false);
			return;

		case 1: // Character options
			GraphicsUtil.setMenuItem(dialogB, "Character Stats", 0, false, false);
			GraphicsUtil.setMenuItem(dialogB, "Edit Details", 1, false, false);
			GraphicsUtil.layoutMenu(dialogB, 0, 0, screenWidth, screenHeight2);
			return;

		}
	}

	private boolean buildActionMenu (Enemy thisCharacter) {
		// -- enables the entries of the item menu (dialogB) that apply to
		// thisCharacter and selects the first enabled one.
		// Returns whether any entry is enabled

		if (thisCharacter == null) return false;

		// Precedence of the selected entry: Use, Equip or UnEquip replaces Drop. Sale entries are
		// selected only when nothing else is.
		menuSelection = -1;
		boolean isEmpty = false;

		// Drop
		if (thisCharacter.posY > -2) {
			GraphicsUtil.setMenuItem(dialogB, null, 5, false, false);
			menuSelection = 5;
			isEmpty = true;
		}
		else {
			GraphicsUtil.disableMenuItem(dialogB, 5, false, false);
		}

		// Use / Equip / UnEquip
		if (thisCharacter.health == 0) {
			GraphicsUtil.disableMenuItem(dialogB, 2, false, false);
			// posX > 0 can always be used. posX == -1 can be used and posX == -2 equipped only
			// while weight*10 fits maxWeight and ammo*10 fits magicBonus.
			if (thisCharacter.posX > 0 || (
					(thisCharacter.posX == -1) && (thisCharacter.weight*10 <=
					maxWeight && (thisCharacter.ammo*10 <= magicBonus)))) {
				// can be used
				GraphicsUtil.setMenuItem(dialogB, null, 0, false, false);
				GraphicsUtil.disableMenuItem(dialogB, 1, false, false);
				menuSelection = 0;
				isEmpty = true;
			}
			else if (thisCharacter.posX == -2 && thisCharacter.weight*10 <= maxWeight &&
					(thisCharacter.ammo * 10 <= magicBonus)) {
				// can be equipped
				GraphicsUtil.disableMenuItem(dialogB, 0, false, false);
				GraphicsUtil.setMenuItem(dialogB, null, 1, false, false);
				menuSelection = 1;
				isEmpty = true;
			}
			else {
				GraphicsUtil.disableMenuItem(dialogB, 0, false, false);
				GraphicsUtil.disableMenuItem(dialogB, 1, false, false);
			}
		}
		else {
			// -- can be unequipped
			GraphicsUtil.disableMenuItem(dialogB, 0, false, false);
			GraphicsUtil.disableMenuItem(dialogB, 1, false, false);
			GraphicsUtil.setMenuItem(dialogB, null, 2, false, false);
			menuSelection = 2;
			isEmpty = true;
		}

		// Sale Offer / Cancel Sale
		if (thisCharacter.posY < 0) {
			GraphicsUtil.disableMenuItem(dialogB, 3, false, false);
			GraphicsUtil.disableMenuItem(dialogB, 4, false, false);
		}
		else if (thisCharacter.rank == 0) {
			GraphicsUtil.setMenuItem(dialogB, null, 3, false, false);
			GraphicsUtil.disableMenuItem(dialogB, 4, false, false);
			if (menuSelection == -1) menuSelection = 3;
			isEmpty = true;
		}
		else {
			GraphicsUtil.disableMenuItem(dialogB, 3, false, false);
			GraphicsUtil.setMenuItem(dialogB, null, 4, false, false);
			if (menuSelection == -1) menuSelection = 4;
			isEmpty = true;
		}

		// Sort Inv. is always enabled
		GraphicsUtil.setMenuItem(dialogB, null, 6, false, false);

		// With nothing enabled but Sort Inv. the selection is left unchanged, and false is
		// returned even though Sort Inv. is enabled.
		if (menuSelection != -1)
			GraphicsUtil.selectMenuItem(dialogB, menuSelection);

		return isEmpty;
	}

	private void loadScreenImages () {
		// -- loads the images needed by the current game state

		// update grid origin (position on screen)
		if (backBuffer == null) {
			gridX = (getWidth()-screenWidth)/2;
			gridY = (getHeight()-screenHeight2)/2;

			if (doubleBuffered == false) {
				backBuffer = Image.createImage(screenWidth, screenHeight2);
				backGraphics = backBuffer.getGraphics();
				screenGraphics = backGraphics;

				bufferImageAlt = Image.createImage(screenWidth, screenHeight2);
				frontGraphics = bufferImageAlt.getGraphics();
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
				setupCharacterSelection();
				break;
			case 11:
				classIcons = CalraRel.createImage("/players.png", "d");
				break;
			case 17:
				// load the images needed in the game, where not loaded yet
				if (iconImage == null) {
					iconImage = CalraRel.createImage("/items.png", "d");
				}
				if (cursorImage == null) {
					cursorImage = CalraRel.createImage("/ingame.png", "d");
				}
				if (menuImage == null) {
					menuImage = CalraRel.createImage("/menu.png", "d");
				}
				if (questImage == null) {
					questImage = CalraRel.createImage("/quest.png", "d");
				}

				setupGame();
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

	public final void disconnect2() {
		// disconnect from the server
		if (RelayConnector.isConnected()) RelayConnector.disconnect();
		// Cleared even when no connection was open.
		connectedFlag = false;
	}

	private void showError (String error, int x, int y) {
		// -- Displays an error in the deathPanel.  Sets errorX, errorY to x, y

		// if an error is already shown, keep its text
		if (screenState == 50) {
			lastMessage = new String(deathPanel.text);
		}
		GraphicsUtil.setDialogText(deathPanel, error, false);
		GraphicsUtil.layoutTextBox(deathPanel, 0, 0, screenWidth, screenHeight2);
		screenState = 50;
		errorX = x;
		errorY = y;
		errorRefresh = true;
	}

	private void showMessage2 (String text) {
		// -- Shows a message in the deathPanel, without changing the screen state
		GraphicsUtil.setDialogText(deathPanel, text, false);
		GraphicsUtil.layoutTextBox(deathPanel, 0, 0, screenWidth, screenHeight2);
		noSpecial = true;
	}

	private void showStatusMessage (String message) {
		// -- shows a message in the deathPanel, unless deathStage is 5
		if (deathStage == 5) {
			return;
		}

		if (message == null) {
			message = "-UNKNOWN MESSAGE-";
		}

		deathStage = 1;
		GraphicsUtil.setDialogText(deathPanel, message, false);
		// wider than the screen: limit the width and lay the text out again
		if (deathPanel.minHeight > screenWidth) {
			deathPanel.minHeight = screenWidth;
			deathPanel.paddingX += 2*font.charHeight;
			GraphicsUtil.rebuild(deathPanel);
			GraphicsUtil.setFont(deathPanel, font);
			GraphicsUtil.setText(deathPanel, message);
		}
		GraphicsUtil.layoutTextBox(deathPanel, 0, 0, screenWidth, screenHeight2);

	}

	private void showStatus (String message, long date, byte infoSection) {
		// -- Displays a string in the messageList (lower bar)
		// -- highlighted if infoSection = 1

		GraphicsUtil.setText(messageList, message);
		statusTime = date;
		if (infoSection == 1) {
			altDrawFlag = true;
		}
		else {
			altDrawFlag = false;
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

	private boolean hasInvalidChars (char [] charT) {
		// -- Checks that the input is only alphanumeric and underscore.  Trims both
		// ends before checking.  Doesn't check for length.
		// returns true if invalid characters, false if valid
		// null input counts as invalid, empty input as valid

		if (charT == null) {
			return true;
		}

		String stringT, stringTF;
		stringT = new String(charT);
		stringTF = stringT.trim();

		// All-blank input trims to empty and counts as valid here. The length checks in
		// validateLogin reject it.
		if ((stringTF == null) || (stringTF.length() == 0)) {
			return false;
		}

		charT = stringTF.toCharArray();

		// Uses the charIndex field, not a local, as the loop counter.
		for (charIndex=0; charIndex<charT.length; charIndex++) {
			if ((charT[charIndex] < 'a' || charT[charIndex] > 'z') &&
				(charT[charIndex] < 'A' || charT[charIndex] > 'Z') &&
				(charT[charIndex] < '0' || charT[charIndex] > '9') &&
				(charT[charIndex] != '_')) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Resets the idle timer
	 */
	private void resetIdle() {
		lastActionTime2 = lastUpdateTime;
		resetPending = true;
		idleCounter = 0;
	}

	/**
	 * Writes theNumber into blankLine[cursor..maxChar], right-aligned, zero-padded
	 */
	private void writeDigits (char [] blankLine, int theNumber, int cursor, int maxChar) {
		// Digits that do not fit are dropped. 1234 in a 3-place field gives "234", and 42 in a
		// 4-place field gives "0042".
		for (int index=maxChar; index>=cursor; index--) {
			blankLine[index] = (char)(theNumber % 10 + '0');
			theNumber /= 10;
		}
	}

	/**
	 * Writes theNumber into charT[cursor..maxChar], left-aligned and padded from
	 * lineBuffer2.  With isDecimal, the last digit follows a decimal point
	 */
	private void writeDecimal (char [] charT, int theNumber, int cursor, int maxChar, boolean isDecimal) {
		// maxChar2 is the field width and must not exceed 16, the size of blankLine. For 125 with
		// isDecimal over charT[0..5], blankLine ends in "12.5" and numLength is 4. "12.5" goes to
		// charT[0..3] and lineBuffer2[0..1] fills charT[4..5].
		int maxChar2 = maxChar-cursor+1;
		int index = maxChar2-1;
		int numLength = 1;
		if (isDecimal == true) {
			blankLine[index] = (char)(theNumber % 10 + '0');
			index--;
			blankLine[index] = '.';
			index--;
			theNumber /= 10;
			numLength = 3;
		}
		// Stops at the first zero quotient, so a leading zero is never written, but the number 0
		// still gives "0".
		while (index >= 0) {
			blankLine[index] = (char)(theNumber % 10 + '0');
			index--;
			theNumber /= 10;
			if (theNumber == 0) break;
			numLength++;
		}
		int x3 = maxChar2-numLength;
		if (x3 > 0) {
			System.arraycopy(lineBuffer2, 0, charT, maxChar-x3+1, x3);
		}
		if (numLength > 0) {
			System.arraycopy(blankLine, x3, charT, cursor, numLength);
		}
	}

	/**
	 * Writes theNumber into charT[cursor..maxChar], right-aligned, zero-padded
	 */
	private void writeLong (char [] charT, long theNumber, int cursor, int maxChar) {
		for (int index=maxChar; index>=cursor; index--) {
			charT[index] = (char)(theNumber % 10 + '0');
			theNumber /= 10;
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
		Image imageT = null;
		if (imageCache.containsKey(filename) == false) {
			sendNameRequest(filename);

			byte [] answerPacket = null;
			// Blocks until an image is created, polling every 15 ms.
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
						}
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
							// The image is created once imageDataPos + 1 reaches imageDataLength,
							// so the loop exits as soon as this test passes. It never exits for a
							// header of length 0, because imageData stays null and every
							// continuation is skipped.
							if (imageDataPos+1 >= imageDataLength) {
								imageT = Image.createImage(imageData, 0, imageDataLength);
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
			} while (imageT == null);
			// Checked again so a filename is never inserted twice into imageCacheKeys.
			if (imageCache.containsKey(filename) == false) {
				(imageCacheKeys).insertElementAt(filename, 0);
				imageCache.put(filename, imageT);
				// New names go in at index 0, so lastElement is the oldest. Removing it on the
				// 15th insert keeps at most 14 images.
				if (imageCache.size() > 14) {
					String leastUsedImage = (String)imageCacheKeys.lastElement();
					(imageCacheKeys).removeElement(leastUsedImage);
					imageCache.remove(leastUsedImage);
				}
			}
		}
		else imageT = (Image)imageCache.get(filename);

		return imageT;
	}

	private void xorBuffer (byte [] bufferS) {
		// -- XORs the buffer in place with checksum: high byte on even
		// positions, low byte on odd positions

		tmpIndex = 0;

		// Even positions take bits 8-15 of checksum and odd positions bits 0-7, since the cast
		// keeps only the low byte. With checksum 0x1234, bytes 0,1,2 are XORed with 0x12, 0x34,
		// 0x12. An odd-length buffer ends with a high-byte XOR, and an empty buffer is left
		// unchanged.
		while (tmpIndex < bufferS.length) {
			bufferS[tmpIndex] = (byte)(bufferS[tmpIndex]^(checksum >> 8));
			tmpIndex++;
			if (tmpIndex < bufferS.length) {
				bufferS[tmpIndex] = (byte)(bufferS[tmpIndex]^(checksum));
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
		rowHeight = 32;

		keyBuffer = new char[4];

		busy2 = false;

		connectedFlag = false;
		connecting = false;

		charSelected = false;
		firstRun = true;
	}

}
