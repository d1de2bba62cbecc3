package unnamed;

import graphics.Renderer;
import graphics.SpriteGroupAlt;
import graphics.TextBoxFont;
import graphics.TileMapFont;
import graphics.WidgetAlt;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;
import net.ConnectionManager;

/**
 * Main game canvas. It holds the screen state machine, the world view and the player's bars,
 * items, target marker and connection checks. Positions are world pixels on a 24 px tile grid, and
 * screen y carries a 20 px HUD band on top.
 */
public final class GameCanvas extends Canvas implements PublicKeys {

	public long clockOffset;

	public long frameStartTime;

	public boolean paused;

	private static int screenWidth;

	private static int viewHeight;

	public boolean active = false;

	private static int viewMode;

	private int tickCount;

	public int screenState;

	public int subState;

	private Graphics backGraphics2;

	private Graphics activeGraphics;

	private Image backgroundImage;

	private Image backImage1;

	private Image effectImage;

	private Image[] enemyImages = new Image[128];

	private byte[][] tileFlags;

	private String worldName = null;

	private int mapWidth;

	private int mapHeight;

	private boolean areaChanged = false;

	private Entity localPlayer = null;

	private int viewX;

	private int viewY;

	private int barX;

	private int barY;

	private int actionMode;

	private boolean actionPending;

	private int castSlot;

	private int animFrame;

	private int mapUpdateCount;

	private Hashtable itemsById;

	private boolean modeChanged;

	private boolean blinkOn = false;

	private boolean areaHint = false;

	int packetsThisFrame = 0;

	private int previousTarget = -1;

	private WidgetAlt loginTopPanel = null;

	private WidgetAlt loginBottomPanel = null;

	private TextBoxFont chatDialog = null;

	private TextBoxFont areaLabel = null;

	private TextBoxFont hudIconA = null;

	private TextBoxFont hudPanel = null;

	private TextBoxFont goldLabel = null;

	private TextBoxFont frameLayer = null;

	private TextBoxFont borderLayer = null;

	private TileMapFont characterList = null;

	private int inventoryScroll;

	private int inventoryCount;

	private int secondaryCount;

	private Item[] backpackSlots;

	private Item[] equipSlots;

	private byte playerTileX;

	private byte playerTileY;

	private static boolean connectLocked;

	private static boolean connectFailed;

	private Entity[] entityList = new Entity[16];

	private int selectedSlot3;

	private Entity currentPlayer = null;

	private Item currentItem = null;

	private int prevX;

	private int mapStartCol;

	private int drawX;

	private int drawY;

	private int hpBarWidth;

	private int barTop;

	private int clipWidth;

	private int centerX;

	private int centerY;

	private int maxMana;

	private int arrowDir;

	private boolean hasExtraLines;

	private boolean connectionOk = false;

	private long now;

	private long lastPingTime;

	private boolean busy2 = false;

	private int menuCursor = 0;

	private long messageTimer;

	private long alertTimer;

	private int healthBonus;

	private int manaBonus;

	private boolean chatDisabled;

	TextBoxFont chatWindow = null;

	int[] statValues = new int[7];

	int counter;

	Item activeMenu = null;

	int choiceIndex;

	int defaultSlotY = 89;

	int choiceCount;

	private Item[] itemSlots = new Item[22];

	int menuCursor2 = 0;

	int progressValue;

	int lastCursor;

	boolean busy;

	private TextBoxFont loadingLabel = null;

	private long cooldown = 0L;

	private byte[] enemyGfxIds = null;

	private int enemyGfxCount;

	private int enemyGfxIndex;

	private int frameCounter2 = 10;

	private byte[] backGfxIds = new byte[2];

	private SpriteGroupAlt bottomPanel = null;

	private int npcId;

	private int doneProgress;

	SpriteGroupAlt dialogLayer = null;

	private boolean connectTimedOut = false;

	private int areaType = 0;

	/**
	 * Loads at most one asset per call, so loading is spread over frames and the progress label
	 * changes between them. frameCounter2 walks the two background steps (0 and 1), then
	 * enemyGfxIndex walks enemyGfxIds, and the call after the last image moves to screen state 16.
	 * With frameCounter2 at its initial 10 the background steps are skipped.
	 */
	private void loadNextAsset() {
        if (frameCounter2 < 2) {
            // Load Background 1, 2
            if(frameCounter2 == 0 && backGfxIds[0] >= 0)
                backgroundImage = loadImage("back" + backGfxIds[0] + ".png", true);
            else if(backGfxIds[1] >= 0)
                backImage1 = loadImage("back" + backGfxIds[1] + ".png", true);

            frameCounter2++;

            if(frameCounter2 < 2)
            {
                Renderer.setText(loadingLabel, "Loading background gfx 1", false);
                Renderer.centerText(loadingLabel, 0, screenWidth);
            }
            else
            {
                Renderer.setText(loadingLabel, "Loading enemy gfx 0", false);
                Renderer.centerText(loadingLabel, 0, screenWidth);
            }
        } else if (enemyGfxIndex < enemyGfxCount) {
            // Load monster images from enemyGfxIds
            if(enemyGfxIds[enemyGfxIndex] >= 0 && enemyImages[enemyGfxIds[enemyGfxIndex]] == null)
                enemyImages[enemyGfxIds[enemyGfxIndex]] = loadImage("enemy" + enemyGfxIds[enemyGfxIndex] + ".png", true);

            enemyGfxIndex++;

            if(enemyGfxIndex < enemyGfxCount)
            {
                Renderer.setText(loadingLabel, "Loading enemy gfx " + enemyGfxIndex, false);
                Renderer.centerText(loadingLabel, 0, screenWidth);
            }
            else
            {
                Renderer.setText(loadingLabel, "All gfx loaded", false);
                Renderer.centerText(loadingLabel, 0, screenWidth);
            }
        } else {
            // Only reached once every background and enemy image step has run.
            screenState = 16;
            subState = 0;

            if(worldName != null && !worldName.equals(""))
                sendRegisterRequest(worldName);
        }
    }

	private void applyAreaChange() {
        // Applies the new area only once all mapHeight rows have arrived. The counter and flag are
        // reset at the end so the next area starts from zero.
        if(areaChanged && mapUpdateCount == mapHeight)
        {
            areaHint = false;
            screenState = 17;
            prepareScreen();
            buildScreen();
            sendAreaMove();

            // Tests the tile under the centre of the 20 px player box. World y is viewY + barY -
            // 20 because barY includes the HUD band. A tile with flag 0x10 counts as peaceful.
            if(isSolid(viewX + barX + 10,
                    viewY + barY - 20 + 10))
            {
                areaType = 1;
                Renderer.setCaption(areaLabel, "Peaceful Area");
                Renderer.setColors(areaLabel, 0, 0, 0x6600, 0x6600);
                alertTimer = 10000;
            }
            else
            {
                areaType = 2;
                Renderer.setCaption(areaLabel, "Fighting Area");
                Renderer.setColors(areaLabel, 0, 0, 0x660000, 0x660000);
                alertTimer = 10000;
            }

            mapUpdateCount = 0;
            areaChanged = false;
        }
    }

	private void showConnectionError() {
        if(connectTimedOut)
            showError("Connection to start server failed!\n" +
                    "Networking could not be started.\n\nPlease try again.", 0, 1);
        else
            showError("Connection to selected server failed!\n" +
                    "Networking could not be started.\n\nPlease try again.", 0, 1);

        showTopMessage("Select");
        disconnect();
        connectFailed = false;
        screenState = 7;
        menuCursor = 0;
    }

	private void drawLayers() {
        if(activeGraphics == null)
            return;

        Renderer.drawText(activeGraphics, frameLayer, true);
        Renderer.drawProgress(activeGraphics, loginTopPanel, mapUpdateCount, mapHeight);
        // The total is enemyGfxCount + 2 because the two background steps count toward the bar.
        // For example, with 3 enemy images, 2 backgrounds done and 1 enemy loaded, the bar shows 3
        // of 5.
        Renderer.drawProgress(activeGraphics, loginBottomPanel, enemyGfxIndex + frameCounter2,
                enemyGfxCount + 2);
        Renderer.drawText(activeGraphics, borderLayer, true);
        Renderer.drawText(activeGraphics, loadingLabel, true);
        Renderer.drawText(activeGraphics, chatWindow, true);
    }

	private void checkConnection() {
        if(!ConnectionManager.isReady())
        {
            screenState = 24;
            busy2 = false;
            showBottomMessage("Exit");
            showError("Server connection failed.\nExit.", 20, 0);
            connectionOk = false;
            return;
        }

        now = System.currentTimeMillis();

        // No data for over 60 s drops the session to the exit screen.
        if(now - ConnectionManager.getLastReceiveTime() > 60000L)
        {
            screenState = 24;
            showBottomMessage("Exit");
            showError("Server connection timed out.\nExit.", 20, 0);
            connectionOk = false;
            menuCursor = 0;
            connectFailed = false;
            return;
        }

        // After 35 s of silence on either receive or poll, a request is sent at most every 5 s.
        // For example, with silence from 0 s, sends go out at about 35, 40, 45, 50 and 55 s, and
        // at 60 s the session ends.
        if((now - ConnectionManager.getLastReceiveTime() > 35000L)
                || (now - ConnectionManager.getLastPollTime() > 35000L))
        {
            if(((now - lastPingTime) > 5000L))
            {
                sendShopInfo();
                lastPingTime = now;
            }
        }
    }

	private void drawCornerIcon() {

        if (effectImage == null) {
            return;
        }

        // The clip shows only a 16x16 cell. The image is drawn at y -16, so rows 16..31 of
        // effectImage fill it.
        activeGraphics.setClip(0, 0, 16, 16);
        activeGraphics.drawImage(effectImage, 0, -16, Graphics.LEFT | Graphics.TOP);
    }

	private void drawTargetMarker() {

        if (selectedSlot3 < 0) {
            return;
        }

        // selectedSlot3 indexes entityList (16 entries). An empty slot resets the selection to 0
        // below.
        currentPlayer = entityList[selectedSlot3];

        if (currentPlayer != null) {
            Renderer.saveClip(activeGraphics);

            // Entity size is in 5 px units, so size 4 is a 20 px box. The +20 shifts world y past
            // the HUD band.
            drawX = currentPlayer.posX - viewX;
            drawY = currentPlayer.posY - viewY + 20;
            // The target counts as off-screen when its box does not overlap the view minus a 2 px
            // border, or when it sits under the 27 px top region.
            if (drawY >= viewHeight + 20 - 2 || drawY + currentPlayer.size * 5 <= 27
                    || drawX >= screenWidth - 2 || drawX + currentPlayer.size * 5 <= 2) {
                // target marker is off screen: point an arrow at it from the screen border
                drawX += currentPlayer.size * 5 / 2;
                drawY += currentPlayer.size * 5 / 2;
                // The arrow centre is kept 9 px inside each edge. At the top it must also clear
                // the chat line, hence 33 + fontHeight.
                if (screenWidth - drawX < 9) {
                    // right hand side
                    drawX = screenWidth - 9;
                    arrowDir = 1;
                } else if (drawX < 9) {
                    // left hand side
                    drawX = 9;
                    arrowDir = 3;
                }

                if (viewHeight + 20 - drawY < 9) {
                    // bottom side
                    drawY = viewHeight + 20 - 9;
                    arrowDir = 2;
                } else if (drawY < 33 + chatDialog.fontHeight) {
                    // top side
                    drawY = 33 + chatDialog.fontHeight;
                    arrowDir = 0;
                }

                // Alternates between yellow and white with blinkOn.
                if (blinkOn) {
                    Renderer.drawArrow(activeGraphics, arrowDir, drawX, drawY, 5,
                            0xffcc00);
                    return;
                }
                Renderer.drawArrow(activeGraphics, arrowDir, drawX, drawY, 5,
                        0xffffff);
                return;
            }

            // The clip rectangle adds 3 px around the box for the frame lines, is clamped to x >=
            // 0, and is trimmed at the right screen edge.
            barTop = drawX - 3;
            if (barTop < 0) {
                barTop = 0;
            }

            clipWidth = currentPlayer.size * 5 + 6;
            if (drawX - 3 + clipWidth > screenWidth) {
                clipWidth = screenWidth - drawX + 3;
            }
            activeGraphics.setClip(barTop, drawY - 3, clipWidth, currentPlayer.size * 5 + 6);

            // Substate 29 draws a crosshair-style frame, 30 draws corner brackets, and any other
            // substate draws a double box.
            if (subState == 29) {
                maxMana = currentPlayer.size * 5;
                centerX = drawX + maxMana / 2;
                centerY = drawY + maxMana / 2;
                activeGraphics.setColor(255, 255, 255);
                activeGraphics.drawLine(centerX - 6, drawY - 3, centerX + 5, drawY - 3);
                activeGraphics.drawLine(drawX - 3, centerY - 6, drawX - 3, centerY + 5);
                activeGraphics.drawLine(drawX + maxMana + 2, centerY - 6, drawX + maxMana + 2, centerY + 5);
                activeGraphics.drawLine(centerX - 6, drawY + maxMana + 2, centerX + 5, drawY + maxMana + 2);
                activeGraphics.drawRect(drawX - 2, drawY - 2, currentPlayer.size * 5 + 3, currentPlayer.size * 5 + 3);
            } else if (subState == 30) {
                // corner brackets around the target
                if (canEquipAt(currentPlayer, equipSlots[0])) {
                    activeGraphics.setColor(0, 255, 128);
                    hasExtraLines = false;
                } else {
                    activeGraphics.setColor(255, 192, 0);
                    hasExtraLines = true;
                }
                // Each bracket arm is 7 px long and 2 px thick, drawn as two parallel lines.
                activeGraphics.drawLine(drawX - 3, drawY - 3, drawX + 3, drawY - 3);
                activeGraphics.drawLine(drawX - 3, drawY - 2, drawX + 3, drawY - 2);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 - 4, drawY - 3,
                        drawX + currentPlayer.size * 5 + 2, drawY - 3);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 - 4, drawY - 2,
                        drawX + currentPlayer.size * 5 + 2, drawY - 2);

                activeGraphics.drawLine(drawX - 3, drawY - 3, drawX - 3, drawY + 3);
                activeGraphics.drawLine(drawX - 2, drawY - 3, drawX - 2, drawY + 3);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 + 2, drawY - 3,
                        drawX + currentPlayer.size * 5 + 2, drawY + 3);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 + 1, drawY - 3,
                        drawX + currentPlayer.size * 5 + 1, drawY + 3);

                activeGraphics.drawLine(drawX - 3, drawY + currentPlayer.size * 5 + 2,
                        drawX + 3, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX - 3, drawY + currentPlayer.size * 5 + 1,
                        drawX + 3, drawY + currentPlayer.size * 5 + 1);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 - 4, drawY + currentPlayer.size * 5 + 2,
                        drawX + currentPlayer.size * 5 + 2, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 - 4, drawY + currentPlayer.size * 5 + 1,
                        drawX + currentPlayer.size * 5 + 2, drawY + currentPlayer.size * 5 + 1);

                activeGraphics.drawLine(drawX - 3, drawY + currentPlayer.size * 5 - 4,
                        drawX - 3, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX - 2, drawY + currentPlayer.size * 5 - 4,
                        drawX - 2, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 + 2, drawY + currentPlayer.size * 5 - 4,
                        drawX + currentPlayer.size * 5 + 2, drawY + currentPlayer.size * 5 + 2);
                activeGraphics.drawLine(drawX + currentPlayer.size * 5 + 1, drawY + currentPlayer.size * 5 - 4,
                        drawX + currentPlayer.size * 5 + 1, drawY + currentPlayer.size * 5 + 2);

                if (hasExtraLines && isSolid(currentPlayer.posX + currentPlayer.size * 5 / 2,
                        currentPlayer.posY + currentPlayer.size * 5 / 2)) {
                    centerX = currentPlayer.size * 5 / 2;
                    drawX = currentPlayer.posX + centerX - viewX - 5;
                    drawY = currentPlayer.posY - viewY - 8 + 20;
                    // A 10x6 clip above the target. Drawing the image at -32,-23 shows its region
                    // x 32..41, y 23..28.
                    activeGraphics.setClip(drawX, drawY, 10, 6);
                    activeGraphics.drawImage(effectImage, drawX - 32, drawY - 23, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                activeGraphics.setColor(255, 255, 255);
                activeGraphics.drawRect(drawX - 2, drawY - 2, currentPlayer.size * 5 + 3, currentPlayer.size * 5 + 3);
                activeGraphics.drawRect(drawX - 3, drawY - 3, currentPlayer.size * 5 + 5, currentPlayer.size * 5 + 5);
            }

            Renderer.restoreClip(activeGraphics);
        } else {
            // The selected entity is gone, so the selection falls back to slot 0.
            selectedSlot3 = 0;
            updateTargetInfo();
        }

        currentPlayer = null;
    }

	private void drawHud() {
        drawBackground();

        if(localPlayer == null)
            return;

        activeGraphics.setClip(0, 0, screenWidth, 16);
        Renderer.drawText(activeGraphics, hudIconA, true);
        Renderer.drawText(activeGraphics, hudPanel, true);
        Renderer.drawText(activeGraphics, goldLabel, true);

        drawX = 19;
        // The bar length is the panel width minus the 19 px icon column and 3 px margin, capped at
        // 50. Bars are skipped when the result is 11 px or less.
        drawY = hudPanel.width - drawX - 3;
        if (drawY > 11) {
            if (drawY > 50) {
                drawY = 50;
            }

            // health fullness
            hpBarWidth = ((localPlayer.health * drawY) / healthBonus);

            if (hpBarWidth > drawY) {
                hpBarWidth = drawY;
            }

            // magic fullness
            barTop = ((localPlayer.mana * drawY) / manaBonus);
            if (barTop > drawY) {
                barTop = drawY;
            }

            // health background
            activeGraphics.setColor(64, 0, 0);
            activeGraphics.fillRect(drawX, 2, drawY, 5);
            // health
            activeGraphics.setColor(255, 0, 0);
            activeGraphics.fillRect(drawX, 2, hpBarWidth, 5);
            // magic background
            activeGraphics.setColor(0, 0, 64);
            activeGraphics.fillRect(drawX, 9, drawY, 5);
            // magic
            activeGraphics.setColor(0, 0, 255);
            activeGraphics.fillRect(drawX, 9, barTop, 5);
        }

        // cover corner icon background - just a dark blue
        activeGraphics.setColor(0, 0, 96);
        activeGraphics.fillRect(0, 0, 17, 15);
        // draw cover rectangle
        activeGraphics.setColor(128, 128, 128);
        // The corner icon only blinks while characterList holds sprites.
        if (characterList.sprites.size() > 0 && blinkOn) {
            // draw corner icon
            drawCornerIcon();
        }
        activeGraphics.setClip(0, 0, 16, 15);
        activeGraphics.drawRect(0, 0, 15, 14);
    }

	private void drawProgressBar() {
        Renderer.drawText(activeGraphics, chatDialog, true);
        // A 4 px track along the bottom of bottomPanel.
        drawY = bottomPanel.height - 4;
        if (doneProgress < npcId && npcId > 0) {
            barTop = ((doneProgress + 1) * screenWidth / npcId);
        } else {
            barTop = 0;
        }

        activeGraphics.setColor(0, 0, 0);
        activeGraphics.setClip(0, drawY, screenWidth, 4);
        activeGraphics.fillRect(0, drawY, screenWidth, 4);
        activeGraphics.setColor(64, 64, 64);
        activeGraphics.fillRect(1, drawY + 1, screenWidth - 2, 2);
    }

	private void updateMovement() {
        // Moves only when the cooldown has run out and a move is pending. animFrame alternates 0/1
        // for the walk cycle.
        if(cooldown <= 0L && actionPending && localPlayer != null)
        {
            animFrame = (animFrame+1)%2;
            // prevX and mapStartCol keep the previous world position for the area-change check
            // below.
            prevX = viewX + barX;
            mapStartCol = viewY + barY;

            // actionMode 0 is up, 2 down, 3 left and 1 right, each by castSlot pixels. The player
            // box moves inside the view until it nears the margin (70 px, or 50 px on the left),
            // then the view scrolls. At the map edge the box moves again up to the view border.
            if(actionMode == 0)
            {
                // The check always uses the 20x20 box at the target world position. Note the 20 px
                // HUD offset in barY.
                if(canStandAt(viewX + barX,
                        viewY + barY - 20 - castSlot))
                {
                    if(barY - castSlot >= 70)
                        barY -= castSlot;
                    else if(viewY >= 0 + castSlot)
                    {
                        viewY -= castSlot;
                    }
                    else
                    {
                        if(barY - castSlot >= 20)
                            barY -= castSlot;
                        else
                            barY = 20;
                    }
                }
            }
            else if(actionMode == 2)
            {
                if(canStandAt(viewX + barX,
                        viewY + barY - 20 + castSlot))
                {
                    if(barY + castSlot <= viewHeight + 20 - 70)
                        barY += castSlot;
                    else if(viewY + viewHeight + castSlot < mapHeight * 24)
                        viewY += castSlot;
                    else
                    {
                        if(barY + castSlot < viewHeight + 20 - 20)
                            barY += castSlot;
                        else
                            barY = viewHeight + 20 - 20 - 1;
                    }
                }
            }
            else if(actionMode == 3)
            {
                if(canStandAt(viewX + barX - castSlot,
                        viewY + barY - 20))
                {
                    if(barX - castSlot >= 50)
                        barX -= castSlot;
                    else if(viewX >= 0 + castSlot)
                    {
                        viewX -= castSlot;
                    }
                    else
                    {
                        if(barX - castSlot >= 0)
                            barX -= castSlot;
                        else
                            barX = 0;
                    }
                }
            }
            else if(actionMode == 1)
            {
                if(canStandAt(viewX + barX + castSlot,
                        viewY + barY - 20))
                {
                    if(barX + castSlot < screenWidth - 70)
                        barX += castSlot;
                    else if(viewX + screenWidth + castSlot < mapWidth * 24)
                        viewX += castSlot;
                    else
                    {
                        if(barX + castSlot < screenWidth - 20)
                            barX += castSlot;
                        else
                            barX = screenWidth - 20 - 1;
                    }
                }
            }

            // Area messages appear only when the move crosses between peaceful and fighting tiles,
            // not on every step.
            if(viewX + barX != prevX || viewY + barY != mapStartCol)
            {
                modeChanged = true;

                if(isSolid(viewX + barX + 10,
                        viewY + barY - 20 + 10))
                {
                    areaType = 1;
                    if(!isSolid(prevX + 10,
                            mapStartCol - 20 + 10))
                    {
                        alertTimer = 10000;
                        Renderer.setCaption(areaLabel, "Peaceful Area");
                        Renderer.setColors(areaLabel, 0, 0, 0x6600, 0x6600);
                    }
                }
                else
                {
                    if(isSolid(prevX + 10,
                            mapStartCol - 20 + 10))
                    {
                        areaType = 2;
                        alertTimer = 10000;
                        Renderer.setCaption(areaLabel, "Fighting Area");
                        Renderer.setColors(areaLabel, 0, 0, 0x660000, 0x660000);
                    }
                }
            }
        }

        // Position and action are copied to localPlayer on every call, even without a move.
        if(localPlayer != null)
        {
            localPlayer.action = actionMode;
            localPlayer.posX = viewX + barX;
            localPlayer.posY = viewY + barY - 20;
        }
    }

	/**
	 * True when the tile holding world pixel (px, py) has flag 0x10. There is no bounds check, so
	 * callers must pass coordinates inside the map.
	 */
	public final boolean isSolid(int px, int py) {
        if(tileFlags == null)
            return false;

        if((tileFlags[px / 24][py / 24] & 0x10) == 16)
            return true;

        return false;
    }

	/**
	 * True when the 20x20 box at (px, py) lies inside the map and none of its corner tiles has
	 * flag 0x20. Tiles with flag 0x40 fire onActivate even if the move is then refused.
	 */
	public final boolean canStandAt(int px, int py) {
        final int playerSize = 20;

        boolean isBlockeda = false, isBlockedb = false, isBlockedc = false, isBlockedd = false;
        if(tileFlags == null)
            return false;

        if(px < 0 || px + playerSize > mapWidth * 24
                || py < 0 || py + playerSize > mapHeight * 24)
            return false;

        // the player may overlap up to four tiles
        final int left = (px + 1) / 24;
        final int top = (py + 1) / 24;
        final int right = (px - 1 + playerSize - 1) / 24;
        final int bottom = (py - 1 + playerSize - 1) / 24;

        final byte aFlag = (byte)(tileFlags[left][top] & 0x70);
        final byte bFlag = (byte)(tileFlags[right][top] & 0x70);
        final byte cFlag = (byte)(tileFlags[left][bottom] & 0x70);
        final byte dFlag = (byte)(tileFlags[right][bottom] & 0x70);

        if((aFlag & 0x20) == 32)
        {
            isBlockeda = true;
        }
        if((bFlag & 0x20) == 32)
        {
            isBlockedb = true;
        }
        if((cFlag & 0x20) == 32)
        {
            isBlockedc = true;
        }
        if((dFlag & 0x20) == 32)
        {
            isBlockedd = true;
        }

        // Triggers only fire while connectLocked is set and chat is not disabled. playerTileX/Y
        // are set before each onActivate so it can read the tile. Tile indexes are stored as
        // bytes.
        if(connectLocked && !chatDisabled)
        {
            if((aFlag & 0x40) == 64)
            {
                playerTileX = (byte)left;
                playerTileY = (byte)top;
                onActivate(aFlag);
            }
            if((bFlag & 0x40) == 64)
            {
                playerTileX = (byte)right;
                playerTileY = (byte)top;
                onActivate(bFlag);
            }
            if((cFlag & 0x40) == 64)
            {
                playerTileX = (byte)left;
                playerTileY = (byte)bottom;
                onActivate(cFlag);
            }
            if((dFlag & 0x40) == 64)
            {
                playerTileX = (byte)right;
                playerTileY = (byte)bottom;
                onActivate(dFlag);
            }
        }
        // check if they are blocked
        if(!isBlockeda && !isBlockedb && !isBlockedc && !isBlockedd)
            return true;

        return false;
    }

	private void useNearestItem() {
        if(localPlayer == null)
            return;

        int id;
        if((id = findNearestItemId()) != 0)
        {
            // itemsById is keyed by the decimal string of the id.
            currentItem = (Item)itemsById.get("" + id);
            if(currentItem != null)
            {
                pickUpItem(currentItem);
                currentItem = null;
            }
        }
    }

	/**
	 * Returns the id of the closest item whose centre lies within 32 px (1024 = 32 squared) of the
	 * player's centre, or 0 when none. Item boxes are 14 px (+7) and the player box is 20 px
	 * (+10). On ties, the first one found wins.
	 */
	private int findNearestItemId() {
        // -1 while no item within range has been found
        int bestDist = -1;
        int dx, dy;
        Object best = null;
        Sprite selected = null;
        Enumeration e = itemsById.elements();
        Item item;
        while(e.hasMoreElements())
        {
            item = (Item)e.nextElement();
            dx = item.posX + 7 - (localPlayer.posX + 10);
            dy = item.posY + 7 - (localPlayer.posY + 10);

            if(dx * dx + dy * dy < 1024)
            {
                if(dx * dx + dy * dy < bestDist || bestDist == -1)
                {
                    selected = item;
                    bestDist = dx * dx + dy * dy;
                }
            }
        }

        if(selected != null)
        {
            return selected.id;
        }
        else
            return 0;
    }

	private void consumeItem(int slot, int amount) {
        if(backpackSlots[slot] != null)
        {
            // The request is sent before the local count drops, so it carries the item's current
            // position and id.
            sendDialogInfo(backpackSlots[slot].id, viewX + barX,
                    viewY + barY - 20, amount);
            reduceItemDurability(slot, amount, false, false);
            activeMenu = null;
        }
    }

	private void applyItemEffect(int slot) {
        // A durability of -1 means unlimited. Otherwise the item must have uses left, and useId
        // must be 1..1023.
        if(backpackSlots[slot] == null || backpackSlots[slot].durability <= 0 && backpackSlots[slot].durability != -1 
             || backpackSlots[slot].useId <= 0 || backpackSlots[slot].useId >= 1024) 
            return;

        sendTransfer(backpackSlots[slot].useId, backpackSlots[slot].id, 0);

        if (backpackSlots[slot].durability != -1) {
            reduceItemDurability(slot, 1, false, false);
        }

        activeMenu = null;
    }

	/**
	 * Lowers durability by amount, clamped at 0. An amount of -1 removes the item outright. A
	 * negative durability with a positive amount also drops to 0 and removes it. A removed
	 * equipped item is unequipped first. Returns true when the slot was removed.
	 */
	private boolean reduceItemDurability(int slot, int amount, boolean checkEquipRequirements, boolean broadcastMessage) {

        boolean deleted = false;

        if(amount > 0)
        {
            if(backpackSlots[slot].durability > 0)
            {
                backpackSlots[slot].durability -= amount;
                if(backpackSlots[slot].durability < 0)
                    backpackSlots[slot].durability = 0;
            }
            else if(backpackSlots[slot].durability < 0)
            {
                backpackSlots[slot].durability = 0;
            }
        }

        if(backpackSlots[slot].durability == 0 || amount == -1)
        {
            if(backpackSlots[slot].equipSlot > 0)
            {
                unequipItem(backpackSlots[slot],
                    checkEquipRequirements, true);
            }
            backpackSlots[slot] = null;
            deleted = true;
        }
        else if(backpackSlots[slot].durability > 0
                && backpackSlots[slot].maxDurability
                > backpackSlots[slot].durability)
        {
            resetSlot(slot, broadcastMessage);
        }

        if(deleted)
        {
            // item died, directly update game data
            for(int i = slot;i < inventoryCount - 1;i ++)
                backpackSlots[i] = backpackSlots[i + 1];
            if(inventoryCount != 0)
                backpackSlots[inventoryCount - 1] = null;
            inventoryCount --;
            // adjust inventory scroll
            if((slot < inventoryScroll || inventoryScroll == inventoryCount)
                    && inventoryScroll > 0)
                inventoryScroll --;
        }

        activeMenu = null;
        return deleted;
    }

	/**
	 * Appends to the backpack or to the 22-entry itemSlots list. Returns the new index, or -1 when
	 * full.
	 */
	private int addItem(Item item, boolean bag) {
        if(bag) {
            if(inventoryCount < 22) {
                backpackSlots[inventoryCount] = item;
                inventoryCount ++;
                return inventoryCount - 1;
            }
        }
        else {
            if(secondaryCount < 22) {
                itemSlots[secondaryCount] = item;
                secondaryCount ++;
                return secondaryCount - 1;
            }
        }

        return -1;
    }

	private void pickUpItem(Item item) {
        // items of type 14 are taken even when the backpack is full
        if(item.type == 14 || inventoryCount < 22)
        {
            sendToggle(item.id, false);
            messageTimer = 1000;
            Renderer.setCaption(chatDialog, "Taking item...");
        }
        else
        {
            sendToggle(item.id, true);
        }
    }

	/**
	 * Finds a backpack item with uses left whose every attribute, name and description match i.
	 * Returns -1 when none, or when i has no uses left.
	 */
	private int findMatchingItem(Item i) {
        if(i.durability <= 0)
            return -1;

        Item slot;
        for(int j = 0;j < inventoryCount;j ++) {
            slot = backpackSlots[j];
            if(slot != null && slot.durability > 0 && slot.useId == i.useId 
            		&& slot.type == i.type && slot.subType == i.subType 
            		&& slot.reqLevel == i.reqLevel && slot.reqStat == i.reqStat 
            		&& slot.modA == i.modA && slot.modB == i.modB && slot.modC == i.modC 
            		&& slot.modD == i.modD && slot.modE == i.modE && slot.modF == i.modF 
            		&& slot.modG == i.modG && slot.modH == i.modH && slot.modI == i.modI 
            		&& slot.modJ == i.modJ && slot.modK == i.modK && slot.attackBonus == i.attackBonus 
            		&& slot.defenseBonus == i.defenseBonus && slot.magicBonus == i.magicBonus 
            		&& slot.weight == i.weight && slot.name.equals(i.name) && slot.description.equals(i.description))
                return j;
        }

        return -1;
    }

	private void buyShopItem(int slot) {
        if(slot < 0 || slot >= itemSlots.length || itemSlots[slot] == null)
            return;

        if(localPlayer.gold < itemSlots[slot].price)
        {
            appendMessage("You don't have enough\ngold!");
            return;
        }

        int existingItem;
        // A full backpack still allows the purchase when a matching item is already held.
        if(inventoryCount == 22
                && (existingItem = findMatchingItem(itemSlots[slot])) == -1)
        {
            appendMessage("Inventory full!");
            return;
        }

        sendBox(itemSlots[slot].id, previousTarget,
                itemSlots[slot].price,
                itemSlots[slot].maxDurability);

        // Gold is taken locally right after the request is sent, and the label is refreshed.
        localPlayer.gold -= itemSlots[slot].price;
        setNumber(goldLabel.text, localPlayer.gold, 2, 7);

        itemSlots[slot] = null;

        // The shop list is compacted the same way as the backpack, and the cursor steps back when
        // it falls past the end or the list gets short.
        for(int i = slot;i < secondaryCount - 1;i ++)
            itemSlots[i] = itemSlots[i + 1];
        if(secondaryCount != 0)
            itemSlots[secondaryCount - 1] = null;
        secondaryCount --;
        // adjust menuCursor2, scrolling
        if((secondaryCount < 3 || menuCursor2 == secondaryCount) && menuCursor2 > 0)
        {
            menuCursor2 --;
        }
    }
}
