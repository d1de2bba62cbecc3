package unnamed;

import graphics.ListWidget;
import graphics.Renderer;
import graphics.SpriteGroupAlt;
import graphics.TileMapFont;
import graphics.WidgetAlt;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Game canvas; builds and holds the UI widgets.
 */
public final class GameCanvas extends Canvas implements PublicKeys {

    /**
     * Offset of the content area from the top of the screen.
     */
    private static final int TOP_EDGE = 20;

    public long startTime;
    public long lastTime;
    private static int debugLevel;
    private static int screenWidth;
    private static int viewHeight;
    private static int screenHeight;
    private static int barHeight;
    public boolean active = false;
    private static int visibleChars;
    public int screenState;
    public int subState;
    private Graphics backGraphics2;
    private Image effectImage;
    private Image classIcons;
    private WidgetAlt loginTopPanel = null;
    private WidgetAlt loginBottomPanel = null;
    private SpriteGroupAlt loginPanel2 = null;
    private SpriteGroupAlt inputBar2 = null;
    private TileMapFont chatInput = null;
    private graphics.ThemedTextBoxFont chatOutput = null;
    private graphics.ThemedTextBoxFont usernameField = null;
    private graphics.ThemedTextBoxFont passwordField = null;
    private TileMapFont chatLog = null;
    private TileMapFont targetLabel = null;
    private TileMapFont areaLabel = null;
    private TileMapFont hudIconA = null;
    private TileMapFont hudPanel = null;
    private TileMapFont goldLabel = null;
    private TileMapFont waitLabel = null;
    private TileMapFont usernameLabel = null;
    private TileMapFont passwordLabel = null;
    private TileMapFont frameLayer = null;
    private TileMapFont borderLayer = null;
    private TileMapFont hintA = null;
    private TileMapFont closeButton = null;
    private SpriteGroupAlt listPanel = null;
    private SpriteGroupAlt optionsMenu = null;
    private TileMapFont exitLabel = null;
    private SpriteGroupAlt inputBar = null;
    private graphics.ThemedTextBoxFont characterNameField = null;
    private SpriteGroupAlt salePanel = null;
    private SpriteGroupAlt dropPanel = null;
    private graphics.ThemedTextBoxFont saleUnitsField = null;
    private TileMapFont saleUnitsLabel = null;
    private graphics.ThemedTextBoxFont dropUnitsField = null;
    private TileMapFont dropUnitsLabel = null;
    private WidgetAlt dropIcon = null;
    private ListWidget characterList = null;
    private SpriteGroupAlt menuPanel;
    private graphics.BitmapFontAlt font;
    private Image chatFontImage = null;
    private static boolean pendingGameLoad;
    private boolean listPopulated = false;
    private int iconOffsetX;
    private int iconOffsetY;
    SpriteGroupAlt actionMenu = null;
    SpriteGroupAlt drawer = null;
    private TileMapFont fadeLayerA = null;
    private TileMapFont fadeLayerB = null;
    private TileMapFont fadeLayerC = null;
    private TileMapFont bytesLabel = null;
    TileMapFont chatWindow = null;
    int selectedIndex;
    private TileMapFont messagePanel = null;
    int tickCount = 0;
    private SpriteGroupAlt soundPanel = null;
    private TileMapFont musicLabel = null;
    private TileMapFont volumeLabel = null;
    private WidgetAlt volumeBar;
    private boolean soundSupported = false;
    private boolean musicOn = true;
    private TileMapFont creditsLabel = null;
    private TileMapFont loadingLabel = null;
    private TileMapFont statusBox = null;
    private TileMapFont[] messageLines = new TileMapFont[3];
    private SpriteGroupAlt messageDialog = null;
    SpriteGroupAlt bottomBar = null;
    ListWidget backgroundSprite = null;
    ListWidget optionsPanel = null;
    TileMapFont dialogLayer = null;
    TileMapFont questFooter = null;

    /**
     * Constructs the screen's UI
     */
    private void buildScreen() {
        switch (screenState) {
            case 0:
                try {
                    // On IOException chatFontImage keeps its previous value (null on the first
                    // build), and the font below is still built from it.
                    chatFontImage = CalraRel.createImage("/chatfont.png", "g");
                } catch (IOException ex) {
                    if (debugLevel > 0) {
                        CalraRel.out.println("error loading image");
                    }
                }
                font = new graphics.BitmapFontAlt(chatFontImage, 72, 5, 6, 26);
                font.mapStandardCharset(true);
                Renderer.setScreen(0, 0, screenWidth, screenHeight);
                Renderer.reset();
                Renderer.setDefaultColors(0xcccccc, 0xcccccc, 0x80, 0x80);

                // Soft key buttons
                fadeLayerA = Renderer.createButton(1, TOP_EDGE + viewHeight + 1, " OK ", font, false);
                fadeLayerB = Renderer.createButton(1, TOP_EDGE + viewHeight + 1, " YES ", font, false);
                fadeLayerC = Renderer.createButton(1, TOP_EDGE + viewHeight + 1, " NO ", font, false);
                Renderer.setPadding(fadeLayerA, 2, 2);
                Renderer.setPadding(fadeLayerB, 2, 2);
                Renderer.setPadding(fadeLayerC, 2, 2);
                // screenWidth minus the button's minHeight minus 1. For example, 128 and 20 give
                // 107. The same formula is used for closeButton and borderLayer.
                fadeLayerC.height = screenWidth - fadeLayerC.minHeight - 1;
                hintA = Renderer.createButton(1, TOP_EDGE + viewHeight + 1, "Select", font, false);
                closeButton = Renderer.createButton(1, TOP_EDGE + viewHeight + 1, "Close", font, false);
                Renderer.setPadding(hintA, 2, 2);
                Renderer.setPadding(closeButton, 2, 2);
                closeButton.height = screenWidth - closeButton.minHeight - 1;
                frameLayer = Renderer.createButton(1, TOP_EDGE + viewHeight + 1, "Select", font, false);
                borderLayer = Renderer.createButton(1, TOP_EDGE + viewHeight + 1, "Game", font, false);
                Renderer.setPadding(frameLayer, 2, 2);
                Renderer.setPadding(borderLayer, 2, 2);
                borderLayer.height = screenWidth - borderLayer.minHeight - 1;

                Renderer.setDefaultColors(0xcc9900, 0xffcc00, 0, 0xcc6600);

                // Login screen
                loginTopPanel = Renderer.createBar(0, 0, 96, 5);
                Renderer.setColors(loginTopPanel, 0x9900, 0xff00, 0, 0);
                Renderer.setPadding(loginTopPanel, 1, 1);
                Renderer.setPosition(loginTopPanel, 0, 20);
                Renderer.centerHorizontally(loginTopPanel, 0, screenWidth);
                loginBottomPanel = Renderer.createBar(0, 0, 96, 5);
                Renderer.setColors(loginBottomPanel, 0x9900, 0xff00, 0, 0);
                Renderer.setPadding(loginBottomPanel, 1, 1);
                // Placed 20 beyond the top panel's minWidth plus paddingX.
                Renderer.setPosition(loginBottomPanel, 0, loginTopPanel.minWidth + loginTopPanel.paddingX + 20);
                Renderer.centerHorizontally(loginBottomPanel, 0, screenWidth);
                loginPanel2 = Renderer.createPanel(0, 0, 96, 96, 5);
                Renderer.setPadding(loginPanel2, 1, 2);
                Renderer.setTitle(loginPanel2, "LOGIN", font, 0);
                Renderer.setColors(loginPanel2, 0x999999, 0x999999, 0x666666, 0x666666);
                usernameLabel = Renderer.createLabel(13, 5, "Username", font, true);
                passwordLabel = Renderer.createLabel(13, 34, "Password", font, true);
                passwordLabel.focusable = true;
                loadingLabel = Renderer.createLabel(0, 0, "http://gamestudio.example", font, true);
                loadingLabel.focusable = true;
                Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
                usernameField = Renderer.createTextField(13, 13, 64, font.charHeight + 8, 10, font, 0xcccccc);
                Renderer.setPadding(usernameField, 2, 2);
                usernameField.textColor = 8388608;
                passwordField = Renderer.createTextField(13, 42, 64, font.charHeight + 8, 10, font, 0xcccccc);
                passwordField.textColor = 8388608;
                Renderer.setPadding(passwordField, 2, 2);
                passwordField.passwordMode = true;
                Renderer.addChild(loginPanel2, usernameLabel, 0);
                Renderer.addChild(loginPanel2, usernameField, 1);
                Renderer.addChild(loginPanel2, passwordLabel, 2);
                Renderer.addChild(loginPanel2, passwordField, 3);
                // Child 1 is usernameField, so input starts there rather than on the label.
                Renderer.setFocus(loginPanel2, 1);
                Renderer.centerIn(loginPanel2, 0, 0, screenWidth, screenHeight);

                // Selection list
                if (15 > font.charHeight) {
                    iconOffsetX = 15 - font.charHeight;
                } else {
                    iconOffsetX = font.charHeight - 15;
                }
                characterList = Renderer.createList(0, 0, 96, 82, iconOffsetX, 2, 16, font);
                characterList.bordered = true;
                characterList.showScrollBar = false;
                Renderer.setColors(characterList, 0x99cc, 0x99cc, 0, 0x66cc);
                menuPanel = Renderer.createPanel(0, 0, characterList.minHeight + 6,
                        characterList.paddingX + 15 + 2 * font.charHeight, 1);
                Renderer.setPadding(menuPanel, 1, 2);
                Renderer.setColors(menuPanel, 0x999999, 0x999999, 0x666666, 0x666666);
                // Reuses iconOffsetX as characterList's minWidth plus paddingX plus 2.
                iconOffsetX = characterList.minWidth + characterList.paddingX + 2;
                Renderer.addChild(menuPanel, characterList, 0);
                Renderer.setTitle(menuPanel, "Select a Server", font, 0);
                Renderer.setButtons(menuPanel, true, true);
                Renderer.centerIn(menuPanel, 0, 0, screenWidth, screenHeight);
                Renderer.setFocus(menuPanel, 0);

                targetLabel = Renderer.createTextBox(0, 20, screenWidth, font.charHeight + 4, "Player: ", 30, font, false);
                Renderer.setPadding(targetLabel, 1, 1);
                Renderer.setColors(targetLabel, 0, 0xcccccc, 0x333399, 0x333399);
                areaLabel = Renderer.createTextBox(0, TOP_EDGE + viewHeight - (font.charHeight + 4), screenWidth,
                        font.charHeight + 4, "Peaceful Area", 15, font, false);
                Renderer.setPadding(areaLabel, 1, 1);
                Renderer.setColors(areaLabel, 0, 0, 0x6600, 0x6600);
                chatWindow = Renderer.createTextBox(0, 0, 118, 63, null, 128, font, false);
                Renderer.setPadding(chatWindow, 1, 3);
                Renderer.setColors(chatWindow, 6710886, 6710886, 13056, 13056);
                Renderer.centerHorizontally(chatWindow, 0, screenWidth);
                exitLabel = Renderer.createLabel(0, 0, "Really Exit?", font, false);
                Renderer.setPadding(exitLabel, 1, 10);
                Renderer.setColors(exitLabel, 0xcc9900, 0xffcc00, 0x333366, 0xcc6600);
                bytesLabel = Renderer.createLabel(0, 0, "bytes:0000000000", font, false);
                Renderer.setPadding(bytesLabel, 1, 1);
                // screenHeight minus barHeight minus the widget's own paddingX. For example, 160 -
                // 20 - 10 gives 130. actionMenu, bottomBar, inputBar2 and messageDialog use the
                // same formula.
                Renderer.setPosition(bytesLabel, 0, screenHeight - barHeight - bytesLabel.paddingX);
                waitLabel = Renderer.createLabel(0, 0, "Please Wait..", font, false);
                Renderer.setPadding(waitLabel, 1, 2);
                Renderer.centerIn(waitLabel, 0, 0, screenWidth, screenHeight);
                waitLabel.focusable = true;

                // Character name dialog
                inputBar = Renderer.createPanel(0, 0, 96, 36, 1);
                Renderer.setPadding(inputBar, 1, 5);
                Renderer.setColors(inputBar, 0x999999, 0x999999, 0x666666, 0x666666);
                characterNameField = Renderer.createTextField(0, 0, 92, font.charHeight + 4, 10, font, 0xcccccc);
                characterNameField.textColor = 8388608;
                Renderer.setTitle(inputBar, "Character name", font, 0);
                Renderer.addChild(inputBar, characterNameField, 0);
                Renderer.setFocus(inputBar, 0);
                Renderer.setButtons(inputBar, false, true);
                Renderer.centerIn(inputBar, 0, 0, screenWidth, screenHeight);

                Renderer.setDefaultColors(0, 0xcc6600, 0, 0xcc6600);
                actionMenu = Renderer.createMenu(0, 0, 1, 2, 4, 8, font);
                Renderer.setColors(actionMenu, 0xffcc00, 0xffcc00, 0, 0);
                Renderer.setPosition(actionMenu, 0, screenHeight - barHeight - actionMenu.paddingX);
                drawer = Renderer.createMenu(0, 0, 1, 2, 4, 7, font);
                Renderer.setColors(drawer, 0xffcc00, 0xffcc00, 0, 0);
                Renderer.setDefaultColors(0xcc9900, 0xffcc00, 0, 0xcc6600);

                // Sale dialog
                salePanel = Renderer.createPanel(0, 0, 96, 50, 4);
                Renderer.setPadding(salePanel, 1, 6);
                Renderer.setColors(salePanel, 0xcc9900, 0xffcc00, 0x333366, 0xcc6600);
                saleUnitsLabel = Renderer.createLabel(2, 12, "Units:", font, true);
                // The field is positioned from the label's minWidth plus paddingX plus 2, so the
                // label must be created first.
                saleUnitsField = Renderer.createTextField(0, saleUnitsLabel.minWidth + saleUnitsLabel.paddingX + 2, 92,
                        font.charHeight + 4, 3, font, 0xcccccc);
                saleUnitsField.textColor = 6684672;
                saleUnitsField.numericOnly = true;
                Renderer.setTitle(salePanel, "Set item for sale", font, 0);
                Renderer.addChild(salePanel, saleUnitsLabel, 0);
                Renderer.addChild(salePanel, saleUnitsField, 1);
                Renderer.setButtons(salePanel, true, true);
                Renderer.centerIn(salePanel, 0, 0, screenWidth, screenHeight);

                // Drop dialog
                dropPanel = Renderer.createPanel(0, 0, 96, 50, 3);
                Renderer.setPadding(dropPanel, 1, 6);
                Renderer.setColors(dropPanel, 0xcc9900, 0xffcc00, 0x333366, 0xcc6600);
                Renderer.setTitle(dropPanel, "Drop item", font, 0);
                dropUnitsLabel = Renderer.createLabel(2, 12, "Units:", font, true);
                dropUnitsField = Renderer.createTextField(0, dropUnitsLabel.minWidth + dropUnitsLabel.paddingX + 6, 50,
                        font.charHeight + 8, 3, font, 0xcccccc);
                dropUnitsField.textColor = 6684672;
                dropUnitsField.numericOnly = true;
                Renderer.setPadding(dropUnitsField, 2, 2);
                // Reads dropUnitsField's fields, so it must follow the setPadding call on the line
                // above.
                dropIcon = Renderer.createIconBox(dropUnitsField.height + dropUnitsField.minHeight + 7,
                        dropUnitsField.minWidth, dropUnitsField.paddingX, dropUnitsField.paddingX, null);
                Renderer.setColors(dropIcon, -1, 0xffffff, -1, -1);
                dropIcon.showScrollBar = false;
                dropIcon.bordered = false;
                Renderer.addChild(dropPanel, dropUnitsLabel, 0);
                Renderer.addChild(dropPanel, dropUnitsField, 1);
                Renderer.addChild(dropPanel, dropIcon, 2);
                Renderer.setButtons(dropPanel, true, true);
                Renderer.centerIn(dropPanel, 0, 0, screenWidth, screenHeight);

                // Quest book
                backgroundSprite = Renderer.createList(0, 0, screenWidth - 6, 94, 10, 12, 10, font);
                backgroundSprite.bordered = true;
                backgroundSprite.showScrollBar = false;
                optionsPanel = Renderer.createList(0, 3, screenWidth - 6, 22, 2, 4, 1, font);
                optionsPanel.bordered = false;
                optionsPanel.showScrollBar = false;
                Renderer.setColors(optionsPanel, 0xffcc00, 0xffcc00, 4210752, 4210752);
                dialogLayer = Renderer.createTextBox(0, optionsPanel.paddingX + 2, screenWidth - 6,
                        84 - (2 * (font.charHeight + 4) + font.charHeight) - 6, "--", 100, font, false);
                Renderer.setColors(dialogLayer, 0xffcc00, 0xffcc00, 5242880, 5242880);
                Renderer.setPadding(dialogLayer, 1, 3);
                // Placed one less than the sum of dialogLayer's minWidth and paddingX.
                questFooter = Renderer.createTextBox(0, dialogLayer.minWidth + dialogLayer.paddingX - 1, screenWidth - 6,
                        2 * font.charHeight + 4, "--", 36, font, false);
                questFooter.focusable = true;
                questFooter.pressed = true;
                Renderer.setColors(questFooter, 0xffcc00, 0xffcc00, 4210752, 4210752);
                // Height 100 plus one font height plus 3, for example 109 with charHeight 6.
                bottomBar = Renderer.createPanel(0, 0, screenWidth, 100 + font.charHeight + 3, 4);
                Renderer.setColors(bottomBar, 0xcccccc, 0xcccccc, 80, 80);
                Renderer.setPadding(bottomBar, 1, 2);
                Renderer.setTitle(bottomBar, "Quest book", font, 0);
                Renderer.addChild(bottomBar, backgroundSprite, 0);
                Renderer.addChild(bottomBar, optionsPanel, 1);
                Renderer.addChild(bottomBar, dialogLayer, 2);
                Renderer.addChild(bottomBar, questFooter, 3);
                Renderer.setPosition(bottomBar, 0, screenHeight - barHeight - bottomBar.paddingX);
                // Called only after all four quest book children are attached to bottomBar.
                updateQuestBook(false, false);

                // Options menu
                Renderer.setDefaultColors(0, 0x707070, 80, 0x707070);
                optionsMenu = Renderer.createMenu(0, 0, 2, 2, 9, 4, font);
                Renderer.setColors(optionsMenu, 0xcccccc, 0xcccccc, 80, 80);
                Renderer.addMenuItem(optionsMenu, "Sound options..", 0, false, true);
                Renderer.addMenuItem(optionsMenu, "Network Traffic", 1, false, true);
                Renderer.addMenuItem(optionsMenu, "View credits", 2, false, true);
                Renderer.addMenuItem(optionsMenu, "Exit Game", 3, false, true);
                // When sound is unsupported, entry 0 is disabled and focus starts on entry 1, so
                // initial focus never lands on a disabled entry.
                if (!soundSupported) {
                    Renderer.setMenuItemState(optionsMenu, 0, false, true);
                    Renderer.setFocus(optionsMenu, 1);
                } else {
                    Renderer.setFocus(optionsMenu, 0);
                }
                Renderer.centerIn(optionsMenu, 0, 0, screenWidth, screenHeight);

                // Sound options dialog
                Renderer.setDefaultColors(0xa0a0a0, 0xcccccc, 80, 0x707070);
                soundPanel = Renderer.createPanel(0, 0, 103, 48, 2);
                Renderer.setColors(soundPanel, 0xcccccc, 0xcccccc, 80, 80);
                Renderer.setPadding(soundPanel, 1, 2);
                Renderer.setTitle(soundPanel, "Sound options", font, 0);
                // The label reflects musicOn only when this state is built.
                if (musicOn) {
                    musicLabel = Renderer.createButton(4, 3, "Music:  ON", font, false);
                } else {
                    musicLabel = Renderer.createButton(4, 3, "Music:  OFF", font, false);
                }
                volumeLabel = Renderer.createButton(4, 19, "Volume:   ", font, false);
                Renderer.addChild(soundPanel, musicLabel, 0);
                Renderer.addChild(soundPanel, volumeLabel, 1);
                Renderer.setFocus(soundPanel, 0);
                // Set before centerIn, so any position centerIn assigns comes after these values.
                soundPanel.offsetX = -200;
                soundPanel.offsetY = -200;
                Renderer.centerIn(soundPanel, 0, 0, screenWidth, screenHeight);
                // Must follow centerIn, because the bar's position is read from soundPanel's
                // fields after centering.
                volumeBar = Renderer.createBar(soundPanel.height + 64, soundPanel.minWidth + 31, 30, 10);
                Renderer.setColors(volumeBar, 0x9900, 0xff00, 0, 0);

                // Credits screen
                creditsLabel = Renderer.createTextBox(0, 0, 128, 58, "\n\nloading credits...\n\n\nplease wait", 128, font, false);
                Renderer.setPadding(creditsLabel, 1, 4);
                creditsLabel.focusable = true;
                Renderer.centerIn(creditsLabel, 0, 0, screenWidth, screenHeight);

                // These replace the objects held by the two fields. The passwordLabel attached to
                // loginPanel2 above is the earlier instance.
                passwordLabel = Renderer.createLabel(13, 34, "Password", font, true);
                passwordLabel.focusable = true;
                loadingLabel = Renderer.createLabel(0, 0, "http://gamestudio.example", font, true);
                loadingLabel.focusable = true;
                Renderer.centerHorizontally(loadingLabel, 0, screenWidth);
                // A static field, so it applies to every WidgetAlt. It is set only after every
                // widget in this state exists.
                WidgetAlt.unsetValue = -6;
                break;

            case 11:
                switch (subState) {
                    case 0:
                        Renderer.clearList(characterList);
                        // Guards the resize, which grows the list by 12, 48 and 8 from its current
                        // values. Re-entering state 11 without the flag would grow it again each
                        // time.
                        if (!listPopulated) {
                            Renderer.resizeList(characterList, characterList.minHeight + 12, characterList.paddingX + 48,
                                    characterList.scrollY + 8, characterList.frameCount);
                            Renderer.setIconSize(characterList, 4, 20, 20);
                        }
                        Renderer.setMenuItemState(actionMenu, 2, false, true);
                        Renderer.setMenuItemState(actionMenu, 3, false, true);
                        // The four icons are 20x20 and sit 20 apart in classIcons.
                        // Server/character mode reads them at 100; class selection reads them at
                        // 60.
                        iconOffsetY = 100;
                        Renderer.setIconImage(characterList, 0, classIcons, iconOffsetY, 0);
                        Renderer.setIconImage(characterList, 1, classIcons, iconOffsetY, 20);
                        Renderer.setIconImage(characterList, 2, classIcons, iconOffsetY, 40);
                        Renderer.setIconImage(characterList, 3, classIcons, iconOffsetY, 60);
                        if (!listPopulated) {
                            Renderer.setButtons(menuPanel, true, true);
                            Renderer.centerIn(menuPanel, 0, 0, screenWidth, screenHeight);
                        }
                        Renderer.setTitle(menuPanel, "Select character", font, 0);
                        // Set only after the first population, so the resize and the centering of
                        // menuPanel happen once.
                        listPopulated = true;
                        break;
                    case 71:
                        Renderer.clearList(characterList);
                        iconOffsetY = 60;
                        Renderer.setIconImage(characterList, 0, classIcons, iconOffsetY, 0);
                        Renderer.setIconImage(characterList, 1, classIcons, iconOffsetY, 20);
                        Renderer.setIconImage(characterList, 2, classIcons, iconOffsetY, 40);
                        Renderer.setIconImage(characterList, 3, classIcons, iconOffsetY, 60);
                        Renderer.setTitle(menuPanel, "Select class", font, 0);
                        // Each class entry i uses icon i, so the list order must match the icon
                        // order set above.
                        Renderer.addListItem(characterList, "Human", null);
                        Renderer.setItemIcon(characterList, 0, 0);
                        Renderer.addListItem(characterList, "Elf", null);
                        Renderer.setItemIcon(characterList, 1, 1);
                        Renderer.addListItem(characterList, "Dwarf", null);
                        Renderer.setItemIcon(characterList, 2, 2);
                        Renderer.addListItem(characterList, "Orc", null);
                        Renderer.setItemIcon(characterList, 3, 3);
                        break;
                    default:
                        break;
                }
                break;

            case 17:
                // Free the login resources and build the in-game widgets once
                if (pendingGameLoad) {
                    pendingGameLoad = false;
                    loginPanel2 = null;
                    usernameField = null;
                    passwordField = null;
                    System.gc();

                    showTopMessage("Action");
                    showBottomMessage("Game");

                    Renderer.setDefaultColors(0x999999, 0xffcc00, 0x993333, 0xcc6600);
                    // With charWidth 5 and charHeight 6 on a 128-wide screen, x is 128 - 10 - 4 -
                    // 6 = 108 and the vertical padding below is (16 - 6 - 4) / 2 = 3.
                    hudIconA = Renderer.createButton(screenWidth - font.charWidth * 2 - 4 - (16 - font.charHeight - 4),
                            0, "00", font, false);
                    Renderer.setPadding(hudIconA, 2, (16 - font.charHeight - 4) / 2);
                    Renderer.setColors(hudIconA, 0x999999, 0x999999, 0, 0);
                    // Width charWidth * 8 + 2 holds the 8-character "X:000000". With charWidth 5
                    // this is 42, placed left of hudIconA by its minHeight.
                    hudPanel = Renderer.createTextBox(screenWidth - font.charWidth * 8 - 2 - hudIconA.minHeight, 0,
                            font.charWidth * 8 + 2, font.charHeight + 2, "X:000000", 8, font, false);
                    Renderer.setPadding(hudPanel, 1, 0);
                    Renderer.setColors(hudPanel, 0x994800, 0x994800, -1, -1);
                    // Same column as hudPanel, stacked below it at hudPanel's minWidth plus
                    // paddingX.
                    goldLabel = Renderer.createTextBox(screenWidth - font.charWidth * 8 - 2 - hudIconA.minHeight,
                            hudPanel.minWidth + hudPanel.paddingX, font.charWidth * 8 + 2, font.charHeight + 2,
                            "G:000000", 8, font, false);
                    Renderer.setPadding(goldLabel, 1, 0);
                    Renderer.setColors(goldLabel, 0x994800, 0x994800, -1, -1);

                    Renderer.setDefaultColors(0, 0xcc6600, 0, 0xcc6600);
                    listPanel = Renderer.createMenu(0, 0, 2, 1, 4, 3, font);
                    Renderer.setColors(listPanel, 0xffcc00, 0xffcc00, 0, 0);
                    Renderer.addMenuItem(listPanel, "Talk to player ..", 0, false, true);
                    Renderer.addMenuItem(listPanel, "Talk to all", 1, false, true);
                    Renderer.addMenuItem(listPanel, "Messages", 2, false, true);
                    Renderer.setFocus(listPanel, 0);

                    Renderer.setDefaultColors(0xcc9900, 0xffcc00, 0, 0xcc6600);

                    // Chat panel
                    inputBar2 = Renderer.createPanel(0, 0, screenWidth, 40, 2);
                    Renderer.setPadding(inputBar2, 1, 1);
                    Renderer.setColors(inputBar2, 0xcccccc, 0xcccccc, 0, 0);
                    chatInput = Renderer.createTextBox(0, 0, inputBar2.minHeight - 4, font.charHeight * 3 + 4,
                            null, 256, font, true);
                    chatInput.textColor = 6684672;
                    chatInput.showScrollBar = false;
                    Renderer.setPadding(chatInput, 1, 1);
                    chatOutput = Renderer.createTextField(0, chatInput.minWidth + chatInput.paddingX + 1,
                            inputBar2.minHeight - 4, font.charHeight + 4, visibleChars, font, 0xcccccc);
                    chatOutput.textColor = 8388608;
                    // Make room for a second input line when the text does not fit in one
                    if (visibleChars * font.charWidth > inputBar2.minHeight - 8) {
                        // Shifts the panel and the field by one font height together so the two
                        // stay aligned.
                        inputBar2.paddingX += font.charHeight;
                        inputBar2.minWidth -= font.charHeight;
                        chatOutput.paddingX += font.charHeight;
                        Renderer.setFont(chatOutput, font);
                    }
                    Renderer.addChild(inputBar2, chatInput, 0);
                    Renderer.addChild(inputBar2, chatOutput, 1);
                    Renderer.setFocus(inputBar2, 1);
                    Renderer.setButtons(inputBar2, true, true);
                    Renderer.setPosition(inputBar2, 0, screenHeight - barHeight - inputBar2.paddingX);

                    // From here characterList shows two 15x15 icons from effectImage for the
                    // Messages list instead of the class icons.
                    Renderer.setIconSize(characterList, 2, 15, 15);
                    Renderer.setIconImage(characterList, 0, effectImage, 16, 16);
                    Renderer.setIconImage(characterList, 1, effectImage, 0, 16);
                    Renderer.setTitle(menuPanel, "Messages", font, 0);
                    Renderer.setButtons(menuPanel, true, true);
                    chatLog = Renderer.createTextBox(0, TOP_EDGE + viewHeight - 16, screenWidth, 16, null, 68, font, false);
                    Renderer.setColors(chatLog, 0xcccccc, 0xcccccc, 0x4800, 0x4800);
                    chatLog.focusable = true;
                    chatLog.pressed = true;
                    messagePanel = Renderer.createTextBox(4, 66, screenWidth, 2 * font.charHeight, null, 48, font, false);
                    Renderer.setPadding(messagePanel, 0, 0);
                    Renderer.setColors(messagePanel, -1, -1, -1, -1);
                    // The character name field is removed once the game widgets exist.
                    Renderer.removeField(characterNameField);

                    // Message dialog
                    messageDialog = Renderer.createPanel(0, 0, screenWidth, 73, 3);
                    Renderer.setPadding(messageDialog, 1, 1);
                    Renderer.setColors(messageDialog, 0xcccccc, 0xcccccc, 0, 0);
                    Renderer.setPosition(messageDialog, 0, screenHeight - barHeight - messageDialog.paddingX);
                    // Screens narrower than 176 get a 36-high status box instead of 30. Both end 4
                    // short of messageDialog's minWidth.
                    if (screenWidth < 176) {
                        statusBox = Renderer.createTextBox(0, messageDialog.minWidth - 36 - 4, screenWidth, 36, null, 96, font, false);
                    } else {
                        statusBox = Renderer.createTextBox(0, messageDialog.minWidth - 30 - 4, screenWidth, 30, null, 96, font, false);
                    }
                    statusBox.pressed = true;
                    Renderer.setPadding(statusBox, 1, 2);
                    Renderer.setColors(statusBox, 0xcccccc, 0xcccccc, 80, 80);
                    // Fills messageLines from the bottom up, each line 23 high with array index
                    // equal to child slot. With messageDialog.paddingX 100, index 2 sits at 73,
                    // index 1 at 50 and index 0 at 27.
                    for (int line = 0; line < 3; line++) {
                        messageLines[2 - line] = Renderer.createTextBox(0, messageDialog.paddingX - (line + 1) * 23 - 4,
                                screenWidth - 4, 23, null, 64, font, false);
                        messageLines[2 - line].pressed = true;
                        Renderer.setColors(messageLines[2 - line], -1, -1, 4210752, 0xcc6600);
                        Renderer.setPadding(messageLines[2 - line], 1, 2);
                        Renderer.addChild(messageDialog, messageLines[2 - line], 2 - line);
                    }
                    // Slot 0 holds messageLines[0], the topmost line, so focus starts there.
                    Renderer.setFocus(messageDialog, 0);
                }
                // Runs on every entry into state 17, unlike the one-time block above.
                Renderer.clearList(characterList);
                Renderer.setText(targetLabel, "Target: ");
                break;

            default:
                break;
        }
        if (debugLevel > 0) {
            CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");
        }
    }

    /**
     * Fills the action menu with the entries for the given menu type.
     *
     * @param index the menu type
     */
    private void buildActionMenu(final int index) {
        Renderer.setDefaultColors(0, 0xcc6600, 0, 0xcc6600);
        // Cleared on every call, so entries from the previous menu type never remain.
        Renderer.clearMenu(actionMenu, false, true);
        switch (index) {
            case 0:
                Renderer.addMenuItem(actionMenu, "Select", 0, false, true);
                Renderer.addMenuItem(actionMenu, "Create New", 1, false, true);
                return;
            case 1:
                Renderer.addMenuItem(actionMenu, "Show", 0, false, true);
                Renderer.addMenuItem(actionMenu, "Delete", 1, false, true);
                return;
            case 2:
                Renderer.addMenuItem(actionMenu, "Show info ..", 0, false, true);
                Renderer.addMenuItem(actionMenu, "Delete quest", 1, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the inventory menu with the entries for the given menu type.
     *
     * @param index the menu type
     */
    private void buildInventoryMenu(final int index) {
        Renderer.setDefaultColors(0, 0xcc6600, 0, 0xcc6600);
        // Cleared with the same false/false flags used for the entries added below.
        Renderer.clearMenu(drawer, false, false);
        switch (index) {
            case 0:
                Renderer.addMenuItem(drawer, "Use", 0, false, false);
                Renderer.addMenuItem(drawer, "Equip", 1, false, false);
                Renderer.addMenuItem(drawer, "UnEquip", 2, false, false);
                Renderer.addMenuItem(drawer, "Sale Offer..", 3, false, false);
                Renderer.addMenuItem(drawer, "Cancel Sale", 4, false, false);
                Renderer.addMenuItem(drawer, "Drop", 5, false, false);
                Renderer.addMenuItem(drawer, "Sort Inv.", 6, false, false);
                return;
            case 1:
                Renderer.addMenuItem(drawer, "Character Stats", 0, false, false);
                Renderer.addMenuItem(drawer, "Edit Details", 1, false, false);
                // Only the type-1 menu is recentered; the type-0 menu keeps its previous position.
                Renderer.centerIn(drawer, 0, 0, screenWidth, screenHeight);
                break;
            default:
                break;
        }
    }
}
