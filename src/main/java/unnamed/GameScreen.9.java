package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import graphics.BitmapFont;
import graphics.GraphicsUtil;
import graphics.SpriteGroup;
import graphics.TextBox;
import graphics.ThemedTextBox;
import graphics.TileMap;
import graphics.Widget;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Class GameScreen.
 * Implementation of a game screen.
 */
public final class GameScreen extends Canvas implements PublicKeys {
	public long lastUpdateTime;
	public boolean needsRedraw;
	private static int debugLevel;
	private static int screenWidth;
	private static int viewHeight;
	private static int screenHeight2;
	private static int bottomMargin;
	private static int chatMaxChars;
	public int gameState;
	public int screenState;
	private Graphics bufferGraphics;
	// resources
	private Image cursorImage;
	private Image classIcons;
	private Widget healthBar = null;
	private Widget hudBottomSprite = null;
	private SpriteGroup loginMenu = null;
	private SpriteGroup chatInput = null;
	private TextBox chatInput2 = null;
	private ThemedTextBox chatScrollBar = null;
	private ThemedTextBox usernameField = null;
	private ThemedTextBox passwordField = null;
	private TextBox messageList = null;
	private TextBox statusLabel = null;
	private TextBox areaBannerSprite = null;
	private TextBox goldLabel = null;
	private TextBox hpBarFrame = null;
	private TextBox goldIconSprite = null;
	private TextBox loadingLabel = null;
	private TextBox usernameLabel = null;
	private TextBox borderSprite = null;
	private TextBox selectButton = null;
	private TextBox gameButton = null;
	private TextBox selectLabelButton = null;
	private TextBox closeButton = null;
	private SpriteGroup characterPanel = null;
	private SpriteGroup mainMenu = null;
	private TextBox deathPanel = null;
	private SpriteGroup characterNamePanel = null;
	private ThemedTextBox characterNameField = null;
	private SpriteGroup saleMenu = null;
	private SpriteGroup dropPanel = null;
	private ThemedTextBox priceField = null;
	private TextBox sellUnitsLabel = null;
	private ThemedTextBox dropField = null;
	private TextBox dropUnitsLabel = null;
	private Widget dropCheckbox = null;
	private TileMap charList = null;
	private SpriteGroup dialogPanel;
	private BitmapFont font;
	private Image chatFontImage = null;
	private static boolean firstRun;
	private boolean characterIconsDrawn = false;
	private int iconOffsetX;
	private int iconOffsetY;
	SpriteGroup actionMenu = null;
	SpriteGroup hoverMenu = null;
	// [LOGIN] buttons
	private TextBox okButton = null;
	private TextBox yesButton = null;
	private TextBox noButton = null;
	private TextBox bytesLabel = null;
	TextBox headerLabel = null;
	private TextBox inventoryList = null;
	private SpriteGroup settingsMenu = null;
	private TextBox musicLabel = null;
	private TextBox volumeLabel = null;
	private Widget volumeSlider;
	private boolean optionsOpened = false;
	private boolean musicEnabled = true;
	private TextBox creditsLabel = null;
	private TextBox loadingBanner = null;
	private TextBox bottomBar = null;
	/**
	 * Three entries, matching the fixed loop count that fills them.
	 */
	private TextBox[] slotButtons = new TextBox[3];
	private SpriteGroup bottomPanel = null;
	SpriteGroup questBookPanel = null;
	TileMap questList = null;
	TileMap entryList = null;
	TextBox entryLabel = null;
	TextBox optionLabel = null;
	
	/**
	 * Method layoutScreen.
	 * Layout current screen.
	 */
	private void layoutScreen() {
		// Builds or refreshes widgets for the current gameState. State 0 creates every widget,
		// state 11 refills charList according to screenState, and state 17 builds the gameplay HUD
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
			GraphicsUtil.setClip(0, 0, screenWidth, screenHeight2);
			GraphicsUtil.init();
			// The setColors call without a widget argument comes before each group of create calls
			// below it. Keep each such call ahead of the creates it belongs to.
			GraphicsUtil.setColors(0xCCCCCC, 0xCCCCCC, 0x80, 0x80);
			// Create [OK] button
			okButton = GraphicsUtil.create(
					1,
					20 + viewHeight + 1,
					" OK ",
					font,
					false);
			// Create [YES] button
			yesButton = GraphicsUtil.create(
					1,
					20 + viewHeight + 1,
					" YES ",
					font,
					false);
			// Create [NO] button
			noButton = GraphicsUtil.create(
					1,
					20 + viewHeight + 1,
					" NO ",
					font,
					false);
			GraphicsUtil.setPadding((Widget) okButton, 2, 2);
			GraphicsUtil.setPadding((Widget) yesButton, 2, 2);
			GraphicsUtil.setPadding((Widget) noButton, 2, 2);
			// The NO button shares the OK and YES row but takes a position derived from the screen
			// width. With screenWidth 176 and minHeight 30 the value is 145. The Close and Game
			// buttons follow the same rule.
			noButton.height = screenWidth - noButton.minHeight - 1;
			// make [Select] button with label text
			selectLabelButton = GraphicsUtil.create(
					1,
					20 + viewHeight + 1,
					"Select",
					font,
					false);
			// make [Close] button with label text
			closeButton = GraphicsUtil.create(
					1,
					20 + viewHeight + 1,
					"Close",
					font,
					false);
			GraphicsUtil.setPadding((Widget) selectLabelButton, 2, 2);
			GraphicsUtil.setPadding((Widget) closeButton, 2, 2);
			closeButton.height = screenWidth - closeButton.minHeight - 1;
			// make [Select] and [Game] buttons
			selectButton = GraphicsUtil.create(
					1,
					20 + viewHeight + 1,
					"Select",
					font,
					false);
			gameButton = GraphicsUtil.create(
					1,
					20 + viewHeight + 1,
					"Game",
					font,
					false);
			GraphicsUtil.setPadding((Widget) selectButton, 2, 2);
			GraphicsUtil.setPadding((Widget) gameButton, 2, 2);
			gameButton.height = screenWidth - gameButton.minHeight - 1;
			// create health bar
			GraphicsUtil.setColors(0xCC9900, 0xFFCC00, 0x000000, 0xCC6600);
			healthBar = GraphicsUtil.createBar(
					0, 0, 96, 5);
			GraphicsUtil.setColors(healthBar, 0x009900, 0x00FF00, 0x000000, 0x000000);
			GraphicsUtil.setPadding(healthBar, 1, 1);
			GraphicsUtil.moveTo(healthBar, 0, 20);
			GraphicsUtil.dock(healthBar, 0, screenWidth);
			// create hudBottomSprite bar
			hudBottomSprite = GraphicsUtil.createBar(
					0, 0, 96, 5);
			GraphicsUtil.setColors(hudBottomSprite, 0x009900, 0x00FF00, 0x000000, 0x000000);
			GraphicsUtil.setPadding(hudBottomSprite, 1, 1);
			// The position depends on healthBar's minWidth and paddingX, so healthBar must be
			// padded before this call.
			GraphicsUtil.moveTo(hudBottomSprite, 0, healthBar.minWidth + healthBar.paddingX + 20);
			GraphicsUtil.dock(hudBottomSprite, 0, screenWidth);
			// create a sprite group to hold the login widgets
			loginMenu = GraphicsUtil.create(0, 0, 96, 96, 5);
			GraphicsUtil.setPadding((Widget) loginMenu, 1, 2);
			GraphicsUtil.addTitle(loginMenu, "LOGIN", font, 0);
			GraphicsUtil.setColors(loginMenu, 0x999999, 0x999999, 0x666666, 0x666666);
			// Create [Username] and [Password] labels
			usernameLabel = GraphicsUtil.createLabel(13, 5, "Username", font, true);
			borderSprite = GraphicsUtil.createLabel(13, 34, "Password", font, true);
			borderSprite.focusable = true;
			loadingBanner = GraphicsUtil.createLabel(0, 0, "http://studio.example", font, true);
			loadingBanner.focusable = true;
			GraphicsUtil.dock(loadingBanner, 0, screenWidth);
			// Create [Username] and [Password] fields
			usernameField = GraphicsUtil.createField(13, 13, 64, font.charHeight + 8, 10, font, 0xCCCCCC);
			GraphicsUtil.setPadding((Widget) usernameField, 2, 2);
			usernameField.posY = 0x800000;
			passwordField = GraphicsUtil.createField(13, 42, 64, font.charHeight + 8, 10, font, 0xCCCCCC);
			passwordField.posY = 0x800000;
			GraphicsUtil.setPadding((Widget) passwordField, 2, 2);
			passwordField.wrapping = true;
			GraphicsUtil.addChild(loginMenu, usernameLabel, 0);
			GraphicsUtil.addChild(loginMenu, usernameField, 1);
			GraphicsUtil.addChild(loginMenu, borderSprite, 2);
			GraphicsUtil.addChild(loginMenu, passwordField, 3);
			// Index 1 is usernameField, so focus starts on the field rather than on its label.
			GraphicsUtil.setSelected(loginMenu, 1);
			// Centering is done after all children are added, so the final group size is the one
			// that gets centered.
			GraphicsUtil.centerIn(loginMenu, 0, 0, screenWidth, screenHeight2);
			// create game server selection list
			if (15 > font.charHeight) {
				iconOffsetX = 15 - font.charHeight;
			} else {
				iconOffsetX = font.charHeight - 15;
			}
			charList = GraphicsUtil.create(0, 0, 96, 82, iconOffsetX, 2, 16, font);
			charList.drawBackground = true;
			charList.drawShadow = false;
			GraphicsUtil.setColors(charList, 0x99cc, 0x99cc, 0, 0x66cc);
			// The panel size is taken from charList and the font height, so charList must be
			// created first. With charHeight 6, the second size is charList.paddingX + 27.
			dialogPanel = GraphicsUtil.create(0, 0, charList.minHeight + 6, charList.paddingX + 15 + 2 * font.charHeight, 1);
			GraphicsUtil.setPadding((Widget) dialogPanel, 1, 2);
			GraphicsUtil.setColors(dialogPanel, 0x999999, 0x999999, 0x666666, 0x666666);
			// This replaces the earlier offset with one taken from the finished charList. Code
			// that runs after this point sees this value, not the font-based one.
			iconOffsetX = charList.minWidth + charList.paddingX + 2;
			GraphicsUtil.addChild(dialogPanel, charList, 0);
			GraphicsUtil.addTitle(dialogPanel, "Select a Server", font, 0);
			GraphicsUtil.setFlags(dialogPanel, true, true);
			GraphicsUtil.centerIn(dialogPanel, 0, 0, screenWidth, screenHeight2);
			GraphicsUtil.setSelected(dialogPanel, 0);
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
			GraphicsUtil.setPadding((Widget) statusLabel, 1, 1);
			GraphicsUtil.setColors(statusLabel, 0x000000, 0xCCCCCC, 0x333399, 0x333399);
			// create the "Peaceful Area" banner (green theme)
			areaBannerSprite = GraphicsUtil.create(
					0,
					20 + viewHeight - (font.charHeight + 4),
					screenWidth,
					font.charHeight + 4,
					"Peaceful Area",
					15,
					font,
					false);
			GraphicsUtil.setPadding((Widget) areaBannerSprite, 1, 1);
			GraphicsUtil.setColors(areaBannerSprite, 0x00, 0x00, 0x6600, 0x6600);
			// create main menu header label
			headerLabel = GraphicsUtil.create(0, 0, 118, 63, null, 128, font, false);
			GraphicsUtil.setPadding((Widget) headerLabel, 1, 3);
			GraphicsUtil.setColors(headerLabel, 0x666666, 0x666666, 0x3300, 0x3300);
			GraphicsUtil.dock(headerLabel, 0, screenWidth);
			// create exit confirm panel
			deathPanel = GraphicsUtil.createLabel(0, 0, "Really Exit?", font, false);
			GraphicsUtil.setPadding((Widget) deathPanel, 1, 10);
			GraphicsUtil.setColors(deathPanel, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);
			// create bytes counter
			bytesLabel = GraphicsUtil.createLabel(0, 0, "bytes:0000000000", font, false);
			GraphicsUtil.setPadding((Widget) bytesLabel, 1, 1);
			// The y position uses this widget's own paddingX, so setPadding must come before
			// moveTo. The same order holds for the other widgets moved relative to bottomMargin.
			GraphicsUtil.moveTo((Widget) bytesLabel, 0, screenHeight2 - bottomMargin - bytesLabel.paddingX);
			// create loading panel with "Please wait.." label
			loadingLabel = GraphicsUtil.createLabel(0, 0, "Please Wait..", font, false);
			GraphicsUtil.setPadding((Widget) loadingLabel, 1, 2);
			GraphicsUtil.centerIn(loadingLabel, 0, 0, screenWidth, screenHeight2);
			loadingLabel.focusable = true;
			// create character name dialog
			characterNamePanel = GraphicsUtil.create(0, 0, 96, 36, 1);
			GraphicsUtil.setPadding((Widget) characterNamePanel, 1, 5);
			GraphicsUtil.setColors(characterNamePanel, 0x999999, 0x999999, 0x666666, 0x666666);
			// create the character name field
			characterNameField = GraphicsUtil.createField(0, 0, 92, font.charHeight + 4, 10, font, 0xCCCCCC);
			characterNameField.posY = 0x800000;
			GraphicsUtil.addTitle(characterNamePanel, "Character name", font, 0);
			GraphicsUtil.addChild(characterNamePanel, characterNameField, 0);
			GraphicsUtil.setSelected(characterNamePanel, 0);
			GraphicsUtil.setFlags(characterNamePanel, false, true);
			GraphicsUtil.centerIn(characterNamePanel, 0, 0, screenWidth, screenHeight2);
			// ----------------------------------------------------------------
			// create the action menu
			GraphicsUtil.setColors(0, 0xCC6600, 0, 0xCC6600);
			actionMenu = GraphicsUtil.create(0, 0, 1, 2, 4, 8, font);
			GraphicsUtil.setColors(actionMenu, 0xFFCC00, 0xFFCC00, 0, 0);
			GraphicsUtil.moveTo((Widget) actionMenu, 0, screenHeight2 - bottomMargin - actionMenu.paddingX);
			// create the hover menu
			hoverMenu = GraphicsUtil.create(0, 0, 1, 2, 4, 7, font);
			GraphicsUtil.setColors(hoverMenu, 0xFFCC00, 0xFFCC00, 0, 0);
			// items for sale panel --------------------------------------------------------------------
			GraphicsUtil.setColors(0xCC9900, 0xFFCC00, 0, 0xCC6600);
			saleMenu = GraphicsUtil.create(0, 0, 96, 50, 4);
			GraphicsUtil.setPadding((Widget) saleMenu, 1, 6);
			GraphicsUtil.setColors(saleMenu, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);
			sellUnitsLabel = GraphicsUtil.createLabel(2, 12, "Units:", font, true);
			priceField = GraphicsUtil.createField(0, sellUnitsLabel.minWidth + sellUnitsLabel.paddingX + 2, 92, font.charHeight + 4, 3, font, 0xCCCCCC);
			priceField.posY = 0x660000;
			priceField.locked = true;
			GraphicsUtil.addTitle(saleMenu, "Set item for sale", font, 0);
			GraphicsUtil.addChild(saleMenu, sellUnitsLabel, 0);
			GraphicsUtil.addChild(saleMenu, priceField, 1);
			GraphicsUtil.setFlags(saleMenu, true, true);
			GraphicsUtil.centerIn(saleMenu, 0, 0, screenWidth, screenHeight2);
			// items for drop panel --------------------------------------------------------------------
			dropPanel = GraphicsUtil.create(0, 0, 96, 50, 3);
			GraphicsUtil.setPadding((Widget) dropPanel, 1, 6);
			GraphicsUtil.setColors(dropPanel, 0xCC9900, 0xFFCC00, 0x333366, 0xCC6600);
			GraphicsUtil.addTitle(dropPanel, "Drop item", font, 0);
			dropUnitsLabel = GraphicsUtil.createLabel(2, 12, "Units:", font, true);
			dropField = GraphicsUtil.createField(0, dropUnitsLabel.minWidth + dropUnitsLabel.paddingX + 6, 50, font.charHeight + 8, 3, font, 0xCCCCCC);
			dropField.posY = 0x660000;
			dropField.locked = true;
			GraphicsUtil.setPadding((Widget) dropField, 2, 2);
			// The checkbox geometry is taken from dropField, so dropField and its padding must be
			// set up first.
			dropCheckbox = GraphicsUtil.create(dropField.height + dropField.minHeight + 7, dropField.minWidth, dropField.paddingX, dropField.paddingX, null);
			GraphicsUtil.setColors(dropCheckbox, -1, 0xFFFFFF, -1, -1);
			dropCheckbox.drawShadow = false;
			dropCheckbox.drawBackground = false;
			GraphicsUtil.addChild(dropPanel, dropUnitsLabel, 0);
			GraphicsUtil.addChild(dropPanel, dropField, 1);
			GraphicsUtil.addChild(dropPanel, dropCheckbox, 2);
			GraphicsUtil.setFlags(dropPanel, true, true);
			GraphicsUtil.centerIn(dropPanel, 0, 0, screenWidth, screenHeight2);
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
			entryLabel = GraphicsUtil.create(0, entryList.paddingX + 2, screenWidth - 6, 84 - (2 * (font.charHeight + 4) + font.charHeight) - 6, "--", 100, font, false);
			GraphicsUtil.setColors(entryLabel, 0xFFCC00, 0xFFCC00, 0x500000, 0x500000);
			GraphicsUtil.setPadding((Widget) entryLabel, 1, 3);
			// The y position comes from entryLabel's extents after setPadding, so the label must
			// be padded first. The -1 makes the two widgets overlap by one pixel.
			optionLabel = GraphicsUtil.create(0, entryLabel.minWidth + entryLabel.paddingX - 1, screenWidth - 6, 2 * font.charHeight + 4, "--", 36, font, false);
			optionLabel.focusable = true;
			optionLabel.pressed = true;
			GraphicsUtil.setColors(optionLabel, 0xFFCC00, 0xFFCC00, 0x404040, 0x404040);
			questBookPanel = GraphicsUtil.create(0, 0, screenWidth, 100 + font.charHeight + 3, 4);
			GraphicsUtil.setColors(questBookPanel, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
			GraphicsUtil.setPadding((Widget) questBookPanel, 1, 2);
			GraphicsUtil.addTitle(questBookPanel, "Quest book", font, 0);
			GraphicsUtil.addChild(questBookPanel, questList, 0);
			GraphicsUtil.addChild(questBookPanel, entryList, 1);
			GraphicsUtil.addChild(questBookPanel, entryLabel, 2);
			GraphicsUtil.addChild(questBookPanel, optionLabel, 3);
			GraphicsUtil.moveTo((Widget) questBookPanel, 0, screenHeight2 - bottomMargin - questBookPanel.paddingX);
			// This runs only after all four quest widgets are children of the panel.
			updateQuestBook(false, false);
			// game menu -------------------------------------------------------------------------------
			GraphicsUtil.setColors(0, 0x707070, 0x50, 0x707070);
			mainMenu = GraphicsUtil.create(0, 0, 2, 2, 9, 4, font);
			GraphicsUtil.setColors(mainMenu, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
			GraphicsUtil.addMenuItem(mainMenu, "Sound options..", 0, false, true);
			GraphicsUtil.addMenuItem(mainMenu, "Network Traffic", 1, false, true);
			GraphicsUtil.addMenuItem(mainMenu, "View credits", 2, false, true);
			GraphicsUtil.addMenuItem(mainMenu, "Exit Game", 3, false, true);
			// When optionsOpened is false, item 0 gets different flags and the initial selection
			// moves to item 1. Otherwise the selection starts on item 0.
			if (!optionsOpened) {
				GraphicsUtil.setMenuItemFlags(mainMenu, 0, false, true);
				GraphicsUtil.setSelected(mainMenu, 1);
			} else {
				GraphicsUtil.setSelected(mainMenu, 0);
			}
			GraphicsUtil.centerIn(mainMenu, 0, 0, screenWidth, screenHeight2);
			// sound options panel ---------------------------------------------------------------------
			GraphicsUtil.setColors(0xA0A0A0, 0xCCCCCC, 0x50, 0x707070);
			settingsMenu = GraphicsUtil.create(0, 0, 103, 48, 2);
			GraphicsUtil.setColors(settingsMenu, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
			GraphicsUtil.setPadding((Widget) settingsMenu, 1, 2);
			GraphicsUtil.addTitle(settingsMenu, "Sound options", font, 0);
			// The music label text is chosen from musicEnabled only when this layout runs.
			if (musicEnabled) {
				musicLabel = GraphicsUtil.create(4, 3, "Music:  ON", font, false);
			} else {
				musicLabel = GraphicsUtil.create(4, 3, "Music:  OFF", font, false);
			}
			volumeLabel = GraphicsUtil.create(4, 19, "Volume:   ", font, false);
			GraphicsUtil.addChild(settingsMenu, musicLabel, 0);
			GraphicsUtil.addChild(settingsMenu, volumeLabel, 1);
			GraphicsUtil.setSelected(settingsMenu, 0);
			settingsMenu.anchorRight = -200;
			settingsMenu.anchorBottom = -200;
			GraphicsUtil.centerIn(settingsMenu, 0, 0, screenWidth, screenHeight2);
			// The slider is placed from settingsMenu's values after centerIn, so it must follow
			// that call. It is not added as a child of the panel.
			volumeSlider = GraphicsUtil.createBar(settingsMenu.height + 64, settingsMenu.minWidth + 31, 30, 10);
			GraphicsUtil.setColors(volumeSlider, 0x009900, 0x00FF00, 0, 0);
			// credits panel
			creditsLabel = GraphicsUtil.create(0, 0, 128, 58, "\n\nloading credits...\n\n\nplease wait", 128, font, false);
			GraphicsUtil.setPadding((Widget) creditsLabel, 1, 4);
			creditsLabel.focusable = true;
			GraphicsUtil.centerIn(creditsLabel, 0, 0, screenWidth, screenHeight2);
			borderSprite = GraphicsUtil.createLabel(13, 34, "Password", font, true);
			borderSprite.focusable = true;
			loadingBanner = GraphicsUtil.createLabel(0, 0, "http://studio.example", font, true);
			loadingBanner.focusable = true;
			GraphicsUtil.dock(loadingBanner, 0, screenWidth);
			Widget.softKeyCode = -6;
			break;
		case 11:
			switch (this.screenState) {
			case 0:
				GraphicsUtil.reset(charList);
				// Icon sizing and panel centering happen only on the first pass. Later passes keep
				// the earlier size and position, but the title is replaced every time.
				if (!characterIconsDrawn) {
					GraphicsUtil.setIconSize(charList, charList.minHeight + 12, charList.paddingX + 48, charList.scrollY + 8, charList.frameCount);
					GraphicsUtil.setIconSize(charList, 4, 20, 20);
				}
				GraphicsUtil.setMenuItemFlags(actionMenu, 2, false, true);
				GraphicsUtil.setMenuItemFlags(actionMenu, 3, false, true);
				// The same classIcons strip is used with iconOffsetY 100 here and 60 on the class
				// screen. Icon i uses i * 20, which steps in the 20 by 20 cells set just above.
				iconOffsetY = 5 * 20;
				GraphicsUtil.setIcon(charList, 0, classIcons, iconOffsetY, 0 * 20);
				GraphicsUtil.setIcon(charList, 1, classIcons, iconOffsetY, 1 * 20);
				GraphicsUtil.setIcon(charList, 2, classIcons, iconOffsetY, 2 * 20);
				GraphicsUtil.setIcon(charList, 3, classIcons, iconOffsetY, 3 * 20);
				if (!characterIconsDrawn) {
					GraphicsUtil.setFlags(dialogPanel, true, true);
					GraphicsUtil.centerIn(dialogPanel, 0, 0, screenWidth, screenHeight2);
				}
				GraphicsUtil.addTitle(dialogPanel, "Select character", font, 0);
				characterIconsDrawn = true;
				break;
			case 71:
				// The list is cleared before items are added, so repeated visits do not pile up
				// entries. Each item's value equals its index and icon slot, from 0 to 3.
				GraphicsUtil.reset(charList);
				iconOffsetY = 3 * 20;
				GraphicsUtil.setIcon(charList, 0, classIcons, iconOffsetY, 0 * 20);
				GraphicsUtil.setIcon(charList, 1, classIcons, iconOffsetY, 1 * 20);
				GraphicsUtil.setIcon(charList, 2, classIcons, iconOffsetY, 2 * 20);
				GraphicsUtil.setIcon(charList, 3, classIcons, iconOffsetY, 3 * 20);
				GraphicsUtil.addTitle(dialogPanel, "Select class", font, 0);
				GraphicsUtil.addListItem(charList, "Human", null);
				GraphicsUtil.setListItemValue(charList, 0, 0);
				GraphicsUtil.addListItem(charList, "Elf", null);
				GraphicsUtil.setListItemValue(charList, 1, 1);
				GraphicsUtil.addListItem(charList, "Dwarf", null);
				GraphicsUtil.setListItemValue(charList, 2, 2);
				GraphicsUtil.addListItem(charList, "Orc", null);
				GraphicsUtil.setListItemValue(charList, 3, 3);
				break;
			default:
				break;
			}
			break;
		case 17:
			// firstRun is static, so this block runs once per class, not once per screen. It is
			// cleared before any work is done. As a static boolean it starts false, so the block
			// is skipped until firstRun is set to true.
			if (GameScreen.firstRun) {
				GameScreen.firstRun = false;
				// clean up..
				loginMenu = null;
				usernameField = null;
				passwordField = null;
				System.gc();
				// set the menu titles
				setTopTitle("Action");
				setBottomTitle("Game");
				GraphicsUtil.setColors(0x999999, 0xFFCC00, 0x993333, 0xCC6600);
				// create the "00" label
				goldLabel = GraphicsUtil.create(
						screenWidth - font.charWidth * 2 - 4 - (16 - font.charHeight - 4),
						0,
						"00",
						font,
						false);
				// The vertical padding is (16 - charHeight - 4) / 2, which is 3 for charHeight 6.
				// Integer division drops the half pixel when the result is odd.
				GraphicsUtil.setPadding((Widget) goldLabel, 2, (16 - font.charHeight - 4) / 2);
				GraphicsUtil.setColors(goldLabel, 0x999999, 0x999999, 0x00, 0x00);
				// x depends on goldLabel.minHeight, so goldLabel must exist and be padded first. A
				// width of charWidth * 8 + 2 fits the 8 characters of "X:000000", which is 42 for
				// charWidth 5.
				hpBarFrame = GraphicsUtil.create(
						screenWidth - font.charWidth * 8 - 2 - goldLabel.minHeight,
						0,
						font.charWidth * 8 + 2,
						font.charHeight + 2,
						"X:000000",
						8,
						font,
						false);
				GraphicsUtil.setPadding((Widget) hpBarFrame, 1, 0);
				GraphicsUtil.setColors(hpBarFrame, 0x994800, 0x994800, -1, -1);
				// This uses the same x as hpBarFrame and is placed from hpBarFrame's extents, so
				// it stacks against that widget.
				goldIconSprite = GraphicsUtil.create(
						screenWidth - font.charWidth * 8 - 2 - goldLabel.minHeight,
						hpBarFrame.minWidth + hpBarFrame.paddingX,
						font.charWidth * 8 + 2,
						font.charHeight + 2,
						"G:000000",
						8,
						font,
						false);
				GraphicsUtil.setPadding((Widget) goldIconSprite, 1, 0);
				GraphicsUtil.setColors(goldIconSprite, 0x994800, 0x994800, -1, -1);
				GraphicsUtil.setColors(0, 0xCC6600, 0, 0xCC6600);
				characterPanel = GraphicsUtil.create(0, 0, 2, 1, 4, 3, font);
				GraphicsUtil.setColors(characterPanel, 0xFFCC00, 0xFFCC00, 0, 0);
				GraphicsUtil.addMenuItem(characterPanel, "Talk to player ..", 0, false, true);
				GraphicsUtil.addMenuItem(characterPanel, "Talk to all", 1, false, true);
				GraphicsUtil.addMenuItem(characterPanel, "Messages", 2, false, true);
				GraphicsUtil.setSelected(characterPanel, 0);
				// input field
				GraphicsUtil.setColors(0xCC9900, 0xFFCC00, 0, 0xCC6600);
				chatInput = GraphicsUtil.create(0, 0, screenWidth, 40, 2);
				GraphicsUtil.setPadding((Widget) chatInput, 1, 1);
				GraphicsUtil.setColors(chatInput, 0xCCCCCC, 0xCCCCCC, 0, 0);
				chatInput2 = GraphicsUtil.create(0, 0, chatInput.minHeight - 4, font.charHeight * 3 + 4, null, 256, font, true);
				chatInput2.posY = 0x660000;
				chatInput2.drawShadow = false;
				GraphicsUtil.setPadding((Widget) chatInput2, 1, 1);
				chatScrollBar = GraphicsUtil.createField(0, chatInput2.minWidth + chatInput2.paddingX + 1, chatInput.minHeight - 4, font.charHeight + 4, chatMaxChars, font, 0xCCCCCC);
				chatScrollBar.posY = 0x800000;
				// grow the panel by one line when the input does not fit in one
				if (chatMaxChars * font.charWidth > chatInput.minHeight - 8) {
					// All three adjustments use the same charHeight, so they must change together
					// or the panel and field will no longer line up.
					chatInput.paddingX += font.charHeight;
					chatInput.minWidth -= font.charHeight;
					chatScrollBar.paddingX += font.charHeight;
					GraphicsUtil.setFont(chatScrollBar, font);
				}
				GraphicsUtil.addChild(chatInput, chatInput2, 0);
				GraphicsUtil.addChild(chatInput, chatScrollBar, 1);
				GraphicsUtil.setSelected(chatInput, 1);
				GraphicsUtil.setFlags(chatInput, true, true);
				GraphicsUtil.moveTo((Widget) chatInput, 0, screenHeight2 - bottomMargin - chatInput.paddingX);
				// dialog list item icon size
				GraphicsUtil.setIconSize(charList, 2, 15, 15);
				GraphicsUtil.setIcon(charList, 0, cursorImage, 16, 16);
				GraphicsUtil.setIcon(charList, 1, cursorImage, 0, 16);
				// message panel ----------------------- first line -------------------------
				GraphicsUtil.addTitle(dialogPanel, "Messages", font, 0);
				GraphicsUtil.setFlags(dialogPanel, true, true);
				// create message list (dark green theme)
				messageList = GraphicsUtil.create(
						0,
						20 + viewHeight - 16,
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
				inventoryList = GraphicsUtil.create(
						4,
						66,
						screenWidth,
						2 * font.charHeight,
						null,
						48,
						font,
						false);
				GraphicsUtil.setPadding((Widget) inventoryList, 0, 0);
				GraphicsUtil.setColors(inventoryList, -1, -1, -1, -1);
				GraphicsUtil.dispose(characterNameField);
				// create the bottom panel
				bottomPanel = GraphicsUtil.create(0, 0, screenWidth, 24 + 23 + 23 + 3, 3);
				GraphicsUtil.setPadding((Widget) bottomPanel, 1, 1);
				GraphicsUtil.setColors(bottomPanel, 0xCCCCCC, 0xCCCCCC, 0x00, 0x00);
				GraphicsUtil.moveTo((Widget) bottomPanel, 0, screenHeight2 - bottomMargin - bottomPanel.paddingX);
				// create the top bar
				if (screenWidth < 176) {
					bottomBar = GraphicsUtil.create(0, bottomPanel.minWidth - 36 - 4, screenWidth, 36, null, 96, font, false);
				} else {
					bottomBar = GraphicsUtil.create(0, bottomPanel.minWidth - 30 - 4, screenWidth, 30, null, 96, font, false);
				}
				bottomBar.pressed = true;
				GraphicsUtil.setPadding((Widget) bottomBar, 1, 2);
				GraphicsUtil.setColors(bottomBar, 0xCCCCCC, 0xCCCCCC, 0x50, 0x50);
				// The loop fills slots 2, 1, 0 in that order. Slot 2 - i sits at
				// bottomPanel.paddingX - 23 * (i + 1) - 4, so slot 2 is at -27 and slot 0 is at
				// -73 from that base. Child indices match the array indices.
				for (int i = 0; i < 3; i++) {
					slotButtons[2 - i] = GraphicsUtil.create(0, bottomPanel.paddingX - (i + 1) * 23 - 4, screenWidth - 4, 23, null, 64, font, false);
					slotButtons[2 - i].pressed = true;
					GraphicsUtil.setColors(slotButtons[2 - i], -1, -1, 0x404040, 0xCC6600);
					GraphicsUtil.setPadding((Widget) slotButtons[2 - i], 1, 2);
					GraphicsUtil.addChild(bottomPanel, slotButtons[2 - i], 2 - i);
				}
				GraphicsUtil.setSelected(bottomPanel, 0);
			}
			// This runs every time state 17 is laid out, not only on the first run.
			GraphicsUtil.reset(charList);
			// update target text
			GraphicsUtil.setText(statusLabel, "Target: ");
			break;
		default:
			break;
		}
		if (GameScreen.debugLevel > 0) CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");
	}
}
