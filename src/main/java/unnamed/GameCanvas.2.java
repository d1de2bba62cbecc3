package unnamed;

import graphics.BitmapFontAlt;
import graphics.TextBoxFont;
import graphics.Renderer;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class GameCanvas extends Canvas implements PublicKeys {
    public long currentTime;
    public long clockOffset;
    private static int debugLevel;
    private String serverHost = "203.0.113.10";
    private static int screenWidth;
    private static int viewHeight;
    private static int screenHeight;
    private static int barHeight;
    public boolean active = false;
    public int subState;
    private Graphics activeGraphics;
    private Image effectImage;
    private Image classIcons;
    private Entity localPlayer = null;
    private int viewX;
    private int viewY;
    private int castSlot;
    private Hashtable actorsById;
    private Hashtable itemsById;
    private String userName = null;
    private String password = null;
    private boolean blinkOn = false;
    private byte[] buffer;
    private Image itemImage;
    private BitmapFontAlt font;
    private int inventoryScroll;
    private int inventoryCount;
    private int secondaryCount;
    private Item[] backpackSlots;
    private Item[] equipSlots;
    private boolean scrollEnabled = false;
    private int scrollX = 0;
    private long lastScrollTime = 0L;
    private boolean scrollRight = true;
    private int scrollPos = 0;
    private String settingValue = null;
    private Item currentNpc = null;
    private int iconOffsetX;
    private int iconOffsetY;
    private int col;
    private int mapStartCol;
    private int mapStartRow;
    private int lineIndex;
    private int barTop;
    private int clipWidth;
    private int centerX;
    private int centerY;
    private int selectedIdx;
    private int visibleCount;
    private int selX;
    private boolean hasExtraLines;
    private boolean isBackpack;
    private int currentSkill;
    private int currentMagic;
    String errorText = null;
    private char[] unitsLabel = "units 000".toCharArray();
    private char[] priceLabel = "price 000000".toCharArray();
    private char[] reqSkillLabel = "req. skill  000".toCharArray();
    private char[] reqMagicLabel = "req. magic  000".toCharArray();
    private char[] unitsLeftLabel = "units left  000".toCharArray();
    private char[] attackRateLabel = "attackrate  000".toCharArray();
    private char[] rangeLabel = "range       000".toCharArray();
    private char[] healthLabel = "health     +000.0".toCharArray();
    private char[] manaLabel = "mana       +000.0".toCharArray();
    private char[] damageLabel = "damage     +000.0".toCharArray();
    private char[] attackLabel = "attack     +000.0".toCharArray();
    private char[] defenseLabel = "defense    +000.0".toCharArray();
    private char[] skillLabel = "skill      +000.0".toCharArray();
    private char[] magicLabel = "magic      +000.0".toCharArray();
    private char[] healthFillLabel = "healthfill +000".toCharArray();
    private char[] manaFillLabel = "manafill   +000".toCharArray();
    private char[] levelLabel = "Level  00".toCharArray();
    private char[] attributePointsLabel = "Attribute points  000".toCharArray();
    private char[][] classNames = {"Human".toCharArray(), "Elf".toCharArray(), "Dwarf".toCharArray(), "Orc".toCharArray(),
            "Wizard".toCharArray()};
    private char[] classPrefix = "Class ".toCharArray();
    char[] playerNameLine = "1. PLAYERNAME  000000\n\n".toCharArray();
    int[] statValues = new int[7];
    int counter;
    private char[] blankLine = new char[16];
    private char[] blankLineCopy = new char[16];
    private char[][] lines = (char[][]) null;
    Item activeMenu = null;
    int choiceIndex;
    int defaultSlotY = 89;
    int choiceCount;
    private TextBoxFont messagePanel = null;
    int secondaryCursor = 0;
    private data.KeyValueStoreAlt settingsStore;
    private int soundVolume = 30;
    private boolean musicEnabled = true;
    private boolean deferredDraw = false;
    private int checksum;

    private synchronized void drawDetailPanel() {
        // Nothing is drawn until a local player exists.
        if (localPlayer == null) {
            return;
        }
        barTop = 20;
        activeGraphics.setClip(0, barTop, 128, 124);
        activeGraphics.setColor(0, 0, 80);
        activeGraphics.fillRect(0, barTop, 128, 124);
        activeGraphics.setColor(255, 204, 0);
        activeGraphics.drawRect(0, barTop, 127, 123);
        barTop += 5;
        font.drawCharArray(activeGraphics, localPlayer.name, 3, barTop);
        barTop += 12;
        activeGraphics.setClip(7, barTop, 20, 20);
        // The clip exposes a 20x20 window, and the sheet is shifted so the class icon falls inside
        // it.
        activeGraphics.drawImage(classIcons, 7 - localPlayer.iconColumn * 5 - 80, barTop - localPlayer.iconRow * 5, 20);
        font.drawCharArray(activeGraphics, classPrefix, 33, barTop);
        font.drawCharArray(activeGraphics, classNames[localPlayer.classIndex], 66, barTop);
        barTop += 10;
        font.drawCharArray(activeGraphics, levelLabel, 33, barTop);
        barTop += 18;
        font.drawCharArray(activeGraphics, attributePointsLabel, 3, barTop);
        barTop += 15;
        activeGraphics.setColor(80, 80, 80);
        activeGraphics.setClip(3, barTop - 5, 122, 1);
        activeGraphics.drawLine(2, barTop - 5, 126, barTop - 5);
        // This is the highlight row for the stat at index counter, at 9 pixels per row; counter
        // must be 0 to 6 to index statValues.
        clipWidth = barTop + 9 * counter - 2;
        activeGraphics.setColor(0, 80, 160);
        activeGraphics.setClip(3, clipWidth, 122, 9);
        activeGraphics.fillRect(3, clipWidth, 122, 9);
        if (localPlayer.attributePoints > 0) {
            activeGraphics.setClip(92, clipWidth, 9, 9);
            activeGraphics.setColor(0, 160, 0);
            activeGraphics.fillRect(92, clipWidth, 9, 9);
            activeGraphics.setColor(208, 208, 208);
            activeGraphics.drawRect(92, clipWidth, 8, 8);
            font.drawChar(activeGraphics, '+', 95, clipWidth + 2);
            // The pending gain is shown in tenths with one digit on each side of the point; 48 is
            // '0', so 15 draws "1.5". Only values 0 to 99 come out as plain digits.
            font.drawChar(activeGraphics, (char) (statValues[counter] / 10 + 48), 105, clipWidth + 2);
            font.drawChar(activeGraphics, '.', 110, clipWidth + 2);
            font.drawChar(activeGraphics, (char) (statValues[counter] % 10 + 48), 115, clipWidth + 2);
        }
        font.drawCharArray(activeGraphics, healthLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, manaLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, damageLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, attackLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, defenseLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, skillLabel, 3, barTop);
        barTop += 9;
        font.drawCharArray(activeGraphics, magicLabel, 3, barTop);
    }

    private void showItemDetails(Item item, boolean compact) {
        if (item == null) {
            return;
        }
        choiceIndex = 0;
        hasExtraLines = false;
        lineIndex = 0;
        // Clears every row so rows from the previous item cannot survive into this one.
        while (lineIndex < lines.length) {
            lines[lineIndex] = null;
            lineIndex++;
        }
        Renderer.layoutText(messagePanel, item.description);
        // The tooltip panel is 30 pixels high when the description needs more than one line, else
        // 24.
        if (messagePanel.maxLines > 1) {
            choiceCount = 30;
        } else {
            choiceCount = 24;
        }
        // Rows 0 to 6 have fixed slots: units, price, units left, req. skill, req. magic, attack
        // rate and range. Stat rows follow from 7 upward. choiceIndex accumulates the list height
        // at 8 pixels per row.
        if (item.requiredSkill > 0) {
            writeNumber(reqSkillLabel, item.requiredSkill, 12, 14, false);
            lines[3] = reqSkillLabel;
            choiceIndex += 8;
            hasExtraLines = true;
        }
        if (item.requiredMagic > 0) {
            writeNumber(reqMagicLabel, item.requiredMagic, 12, 14, false);
            lines[4] = reqMagicLabel;
            choiceIndex += 8;
            hasExtraLines = true;
        }
        if (item.attackRate > 0) {
            writeNumber(attackRateLabel, item.attackRate, 12, 14, false);
            lines[5] = attackRateLabel;
            choiceIndex += 8;
            hasExtraLines = true;
        }
        // Range is shown only for categories 2 and 3.
        if (item.range > 0 && item.category > 1 && item.category < 4) {
            writeNumber(rangeLabel, item.range, 12, 14, false);
            lines[6] = rangeLabel;
            choiceIndex += 8;
            hasExtraLines = true;
        }
        lineIndex = 7;
        // Items with uses == -2 list their stat bonuses and fills; items with uses > 0 or -1 list
        // their restore amounts instead.
        if (item.uses == -2) {
            if (item.healthBonus != 0) {
                formatSignedStat(item.healthBonus, healthLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
            if (item.manaBonus != 0) {
                formatSignedStat(item.manaBonus, manaLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
            if (item.damageBonus != 0) {
                formatSignedStat(item.damageBonus, damageLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
            if (item.attackBonus != 0) {
                formatSignedStat(item.attackBonus, attackLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
            if (item.defenseBonus != 0) {
                formatSignedStat(item.defenseBonus, defenseLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
            if (item.skillBonus != 0) {
                formatSignedStat(item.skillBonus, skillLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
            if (item.magicBonus != 0) {
                formatSignedStat(item.magicBonus, magicLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
            if (item.healthFill != 0) {
                // Index 11 is the sign column of the label, and digits occupy indices 12 to 14.
                if (item.healthFill > 0) {
                    healthFillLabel[11] = '+';
                } else {
                    healthFillLabel[11] = '-';
                }
                writeNumber(healthFillLabel, item.healthFill, 12, 14, false);
                lines[lineIndex++] = healthFillLabel;
                choiceIndex += 8;
            }
            if (item.manaFill != 0) {
                if (item.manaFill > 0) {
                    manaFillLabel[11] = '+';
                } else {
                    manaFillLabel[11] = '-';
                }
                writeNumber(manaFillLabel, item.manaFill, 12, 14, false);
                lines[lineIndex++] = manaFillLabel;
                choiceIndex += 8;
            }
        } else if (item.uses > 0 || item.uses == -1) {
            if (compact && item.uses > 0) {
                writeNumber(unitsLeftLabel, item.uses, 12, 14, false);
                lines[2] = unitsLeftLabel;
                choiceIndex += 8;
                hasExtraLines = true;
            }
            if (item.healthRestore != 0) {
                formatSignedStat(item.healthRestore, healthLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
            if (item.manaRestore != 0) {
                formatSignedStat(item.manaRestore, manaLabel, lineIndex);
                lineIndex++;
                choiceIndex += 8;
            }
        }
        if (!compact) {
            writeNumber(unitsLabel, item.units, 6, 8, false);
            lines[0] = unitsLabel;
            writeNumber(priceLabel, item.price, 6, 11, false);
            lines[1] = priceLabel;
            // The units and price header row takes 10 pixels.
            choiceIndex += 10;
        }
        // Adds 4 pixels of padding, plus 5 for the gap between fixed rows and bonus rows when both
        // are present. For example, a non-compact item with a skill requirement and two bonuses
        // gives 10 + 8 + 16 + 4 + 5 = 43, which is then raised to 48.
        if (choiceIndex > 0) {
            choiceIndex += 4;
            if (lineIndex > 7 && hasExtraLines) {
                choiceIndex += 5;
            }
        }
        // Any non-empty list is at least 48 pixels tall; zero means no list is drawn.
        if (choiceIndex > 0 && choiceIndex < 48) {
            choiceIndex = 48;
        }
        // Recorded so drawItemGrid can skip rebuilding until the selection changes.
        this.activeMenu = item;
    }

    private void formatSignedStat(int value, char[] chars, int row) {
        if (value >= 0) {
            chars[11] = '+';
        } else {
            chars[11] = '-';
            // The value is made positive so only its magnitude goes into digit columns 12 to 16;
            // the sign already sits at index 11.
            value *= -1;
        }
        writeNumber(chars, value, 12, 16, true);
        lines[row] = chars;
    }

    private void drawItemGrid(int offsetY, Item[] items, boolean showTooltip, boolean refreshEquipment) {
        if (itemImage == null) {
            return;
        }
        // This is an identity test. Only the backpackSlots array itself uses the backpack cursor
        // and count; any other array uses secondaryCursor and secondaryCount.
        if (items == backpackSlots) {
            isBackpack = true;
        } else {
            isBackpack = false;
        }
        if (isBackpack) {
            selectedIdx = inventoryScroll;
            visibleCount = inventoryCount;
        } else {
            selectedIdx = secondaryCursor;
            visibleCount = secondaryCount;
        }
        Renderer.saveClip(activeGraphics);
        col = 176;
        mapStartRow = 100 - col;
        mapStartCol = 0;
        if (scrollEnabled) {
            // selX is the right edge of the selected column, at 16 pixels per slot, and scrollX
            // moves just enough to keep that slot on screen. At a width of 128, selecting column 9
            // gives selX 160 and scrollX 32. At the width of 176 set in the constructor, all 11
            // columns fit and scrollX stays 0.
            selX = (selectedIdx % 11 + 1) * 16;
            if (selX > screenWidth + scrollX) {
                scrollX = selX - screenWidth;
            } else if (selX - 16 - scrollX < 0) {
                scrollX = selX - 16;
            }
        }
        iconOffsetX = 0;
        // The grid is 2 rows of 11 slots, so items needs at least 22 entries; a slot's index is
        // row * 11 + column.
        while (iconOffsetX < 2) {
            iconOffsetY = 0;
            while (iconOffsetY < 11) {
                mapStartCol = iconOffsetX * 11 + iconOffsetY;
                activeGraphics.setClip(iconOffsetY * 16 - scrollX, iconOffsetX * 16 + offsetY, 16, 16);
                // Must be assigned before drawSlotBackground runs, since that method reads this
                // field.
                currentNpc = items[mapStartCol];
                drawSlotBackground(currentNpc, iconOffsetX, iconOffsetY, offsetY, mapStartCol == selectedIdx, isBackpack);
                // Slots at or beyond visibleCount show only their background, even if an item is
                // stored there.
                if (currentNpc != null && mapStartCol < visibleCount) {
                    activeGraphics.setClip(iconOffsetY * 16 + 1 - scrollX, iconOffsetX * 16 + 1 + offsetY, 15, 15);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. The sheet is shifted so the
                    // wanted icon lands in the clipped 15x15 window.
                    activeGraphics.drawImage(itemImage, iconOffsetY * 16 + 1 - currentNpc.iconColumn * 5 - scrollX, iconOffsetX * 16 + 1 + offsetY - currentNpc.iconRow * 5, 20);
                    // On the selected slot the price marker is hidden while blinkOn is set, so it
                    // flashes.
                    if (isBackpack && currentNpc.price > 0 && (mapStartCol != selectedIdx || !blinkOn)) {
                        activeGraphics.setClip(iconOffsetY * 16 - scrollX, iconOffsetX * 16 + offsetY, 8, 8);
                        activeGraphics.drawImage(effectImage, iconOffsetY * 16 - 32 - scrollX, iconOffsetX * 16 + offsetY - 8, 20);
                    }
                    if (mapStartCol == selectedIdx) {
                        // Details are rebuilt only when the selected item changes; showItemDetails
                        // rewrites the shared label arrays and lines.
                        if (activeMenu != currentNpc) {
                            showItemDetails(currentNpc, isBackpack);
                        }
                        if (showTooltip) {
                            drawItemTooltip(currentNpc, 0, offsetY + 32, isBackpack);
                        }
                    }
                }
                if (mapStartCol == selectedIdx) {
                    activeGraphics.setClip(iconOffsetY * 16 - scrollX, iconOffsetX * 16 + offsetY, 16, 16);
                    if (blinkOn) {
                        activeGraphics.setColor(255, 204, 0);
                    } else {
                        activeGraphics.setColor(255, 255, 255);
                    }
                    activeGraphics.drawRect(iconOffsetY * 16 - scrollX, iconOffsetX * 16 + offsetY, 15, 15);
                }
                iconOffsetY++;
            }
            currentNpc = null;
            Renderer.restoreClip(activeGraphics);
            iconOffsetX++;
        }
        // Scroll arrows appear on blink frames only: the left one when scrolled right, the right
        // one when the 176-pixel row still extends past the screen.
        if (scrollEnabled && blinkOn) {
            if (scrollX > 0) {
                activeGraphics.setClip(1, offsetY + 16 - 3, 5, 7);
                activeGraphics.drawImage(effectImage, -50, offsetY + 16 - 3, 20);
            }
            if (176 - scrollX > screenWidth) {
                activeGraphics.setClip(screenWidth - 6, offsetY + 16 - 3, 5, 7);
                activeGraphics.drawImage(effectImage, screenWidth - 61, offsetY + 16 - 3, 20);
            }
        }
        if (refreshEquipment) {
            drawEquipmentSlots(showTooltip);
        }
    }

    public final void drawEquipmentSlots(boolean refresh) {
        iconOffsetX = 0;
        while (iconOffsetX < 3) {
            iconOffsetY = 0;
            while (iconOffsetY < 2) {
                // Three rows of two slots hug the right edge, with the bottom row ending at
                // viewHeight + 20. With screenWidth 176 the columns start at x 144 and 160.
                clipWidth = screenWidth - (2 - iconOffsetY) * 16;
                centerX = viewHeight + 20 - (3 - iconOffsetX) * 16;
                currentNpc = null;
                // Grid cells map to equipSlots as follows: row 0 to 3 and 5, row 1 to 0 and 2, row
                // 2 to 6 and 4.
                switch (iconOffsetX * 2 + iconOffsetY) {
                    case 0:
                        if (equipSlots[3] != null) {
                            currentNpc = equipSlots[3];
                        }
                        break;
                    case 1:
                        if (equipSlots[5] != null) {
                            currentNpc = equipSlots[5];
                        }
                        break;
                    case 2:
                        if (equipSlots[0] != null) {
                            currentNpc = equipSlots[0];
                        }
                        break;
                    case 3:
                        if (equipSlots[2] != null) {
                            currentNpc = equipSlots[2];
                        }
                        break;
                    case 4:
                        if (equipSlots[6] != null) {
                            currentNpc = equipSlots[6];
                        }
                        break;
                    case 5:
                        if (equipSlots[4] != null) {
                            currentNpc = equipSlots[4];
                        }
                        break;
                    default:
                        break;
                }
                activeGraphics.setClip(clipWidth, centerX, 16, 16);
                // This is an object identity test: the slot lights up when it holds the very item
                // selected in the backpack. For that, inventoryScroll must stay within 0 to 21.
                if (currentNpc != null && currentNpc == backpackSlots[inventoryScroll]) {
                    activeGraphics.setColor(0, 240, 100);
                    activeGraphics.fillRect(clipWidth, centerX, 16, 16);
                    activeGraphics.setColor(160, 160, 160);
                    activeGraphics.drawRect(clipWidth, centerX, 15, 15);
                } else {
                    activeGraphics.setColor(80, 0, 0);
                    activeGraphics.fillRect(clipWidth, centerX, 16, 16);
                    activeGraphics.setColor(128, 128, 128);
                    activeGraphics.drawRect(clipWidth, centerX, 15, 15);
                }
                if (currentNpc != null) {
                    activeGraphics.setClip(clipWidth + 1, centerX + 1, 15, 15);
                    activeGraphics.drawImage(itemImage, clipWidth + 1 - currentNpc.iconColumn * 5, centerX + 1 - currentNpc.iconRow * 5, 20);
                }
                iconOffsetY++;
            }
            iconOffsetX++;
        }
    }

    private void drawSlotBackground(Item item, int row, int col, int offsetY, boolean selected, boolean showIcon) {
        if (item != null) {
            // The order of precedence is equipped items first, then items with uses other than -2
            // and 0, then everything else.
            if (item.equipped != 0) {
                if (!selected) {
                    activeGraphics.setColor(0, 160, 80);
                } else {
                    activeGraphics.setColor(0, 240, 100);
                }
                activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
                return;
            }
            // This test reads the field currentNpc, not the item argument, so the caller must set
            // currentNpc to this same item beforehand; drawItemGrid does so just before each call.
            if (item.uses != -2 && currentNpc.uses != 0) {
                if (!selected) {
                    activeGraphics.setColor(0, 80, 160);
                } else {
                    activeGraphics.setColor(0, 160, 255);
                }
                activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
                return;
            }
            if (!selected) {
                if (showIcon) {
                    activeGraphics.drawImage(effectImage, col * 16 - scrollX, row * 16 + offsetY, 20);
                    return;
                }
                activeGraphics.setColor(0, 0, 0);
                activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
                activeGraphics.setColor(128, 128, 128);
                activeGraphics.drawRect(col * 16 - scrollX, row * 16 + offsetY, 15, 15);
                return;
            }
            activeGraphics.setColor(160, 0, 0);
            activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
            return;
        }
        if (!selected) {
            if (showIcon) {
                activeGraphics.drawImage(effectImage, col * 16 - scrollX, row * 16 + offsetY, 20);
                return;
            }
            activeGraphics.setColor(0, 0, 0);
            activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
            activeGraphics.setColor(128, 128, 128);
            activeGraphics.drawRect(col * 16 - scrollX, row * 16 + offsetY, 15, 15);
            return;
        }
        activeGraphics.setColor(120, 0, 0);
        activeGraphics.fillRect(col * 16 - scrollX, row * 16 + offsetY, 16, 16);
    }

    private void drawItemTooltip(Item item, int x, int y, boolean compact) {
        activeGraphics.setClip(0, 52, screenWidth, choiceCount);
        activeGraphics.setColor(0, 0, 80);
        activeGraphics.fillRect(0, 52, screenWidth, choiceCount);
        activeGraphics.setColor(255, 204, 0);
        activeGraphics.drawRect(0, 52, screenWidth - 1, choiceCount - 1);
        font.drawCharArray(activeGraphics, item.name, 4, 56);
        Renderer.drawTextBox(activeGraphics, messagePanel);
        activeGraphics.setClip(2, messagePanel.bottomY - 3, screenWidth - 4, 1);
        activeGraphics.setColor(80, 80, 80);
        activeGraphics.drawLine(2, messagePanel.bottomY - 3, screenWidth - 2, messagePanel.bottomY - 3);
        int rowY = y + choiceCount;
        if (choiceIndex > 0) {
            // centerX is reused as the scroll offset; between steps it stays at scrollPos.
            centerX = scrollPos;
            long timer = this.currentTime;
            long lastScroll = this.lastScrollTime;
            // the stat list scrolls by one line every 1.5 seconds when it does not fit
            if (timer > lastScroll + 1500L) {
                // A negative result is how many pixels the stat list overflows the space left
                // under the panel.
                centerX = viewHeight - 32 - choiceCount - choiceIndex;
                if (centerX > 0) {
                    centerX = 0;
                    this.lastScrollTime = Long.MAX_VALUE;
                } else {
                    // Rounds the overflow up to whole 8-pixel lines. For example, an overflow of
                    // 20 gives (2 + 1) * 8 = 24 as the largest offset.
                    centerX = (-centerX / 8 + 1) * 8;
                    this.lastScrollTime = this.currentTime;
                    // The offset bounces between 8 and the largest offset in 8-pixel steps,
                    // reversing direction at either end.
                    if (scrollPos <= 0) {
                        scrollRight = true;
                        centerX = 8;
                    } else if (scrollPos >= centerX) {
                        scrollRight = false;
                        centerX = scrollPos - 8;
                    } else if (scrollRight) {
                        centerX = scrollPos + 8;
                    } else {
                        centerX = scrollPos - 8;
                    }
                    scrollPos = centerX;
                }
            }
            // The box shrinks by the scroll offset, so its bottom edge stays put while rows move
            // up.
            activeGraphics.setClip(x, rowY - 1, defaultSlotY, choiceIndex + 1 - centerX);
            activeGraphics.setColor(0, 0, 0);
            activeGraphics.fillRect(x, rowY - 1, defaultSlotY, choiceIndex + 1 - centerX);
            activeGraphics.setColor(255, 204, 0);
            activeGraphics.drawRect(x, rowY - 1, defaultSlotY - 1, choiceIndex - centerX);
            if (!compact) {
                activeGraphics.setClip(x, rowY - 1, screenWidth, 11);
                activeGraphics.setColor(0, 0, 80);
                activeGraphics.fillRect(x + 1, rowY - 1, screenWidth - 2, 10);
                activeGraphics.setColor(255, 204, 0);
                activeGraphics.drawRect(x, rowY - 1, screenWidth - 1, 10);
                if (lines[0] != null) {
                    font.drawCharArray(activeGraphics, lines[0], x + 2, rowY + 2);
                }
                if (lines[1] != null) {
                    // The price sits further right on screens wider than 140 pixels.
                    if (screenWidth > 140) {
                        font.drawCharArray(activeGraphics, lines[1], x + 88, rowY + 2);
                    } else {
                        font.drawCharArray(activeGraphics, lines[1], x + 67, rowY + 2);
                    }
                }
                rowY += 10;
            }
            rowY += 2;
            x += 2;
            centerY = rowY;
            int lineY = rowY - centerX;
            if (lines[2] != null && compact) {
                // Rows shifted above the first row after the header are skipped rather than drawn
                // over it.
                if (lineY >= centerY) {
                    font.drawCharArray(activeGraphics, lines[2], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (lines[3] != null) {
                if (lineY >= centerY) {
                    // The requirement is scaled by 10 to compare with currentSkill, and the bar
                    // turns red when the player falls short.
                    if (currentSkill < item.requiredSkill * 10) {
                        drawHighlightBar(x, lineY, false);
                    }
                    font.drawCharArray(activeGraphics, lines[3], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (lines[4] != null) {
                if (lineY >= centerY) {
                    if (currentMagic < item.requiredMagic * 10) {
                        drawHighlightBar(x, lineY, false);
                    }
                    font.drawCharArray(activeGraphics, lines[4], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (lines[5] != null) {
                if (lineY >= centerY) {
                    font.drawCharArray(activeGraphics, lines[5], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (lines[6] != null) {
                if (lineY >= centerY) {
                    font.drawCharArray(activeGraphics, lines[6], x, lineY);
                }
                lineY += 8;
                hasExtraLines = true;
            }
            if (hasExtraLines) {
                lineY += 5;
            }
            clipWidth = 7;
            // Bonus rows start at index 7 and must be contiguous; the first null ends the list,
            // which is why showItemDetails clears every row first.
            while (clipWidth < lines.length && lines[clipWidth] != null) {
                if (lineY >= centerY) {
                    // Index 11 of every bonus label holds its sign, so positive bonuses get a
                    // green bar and others a red one.
                    drawHighlightBar(x, lineY, lines[clipWidth][11] == '+');
                    font.drawCharArray(activeGraphics, lines[clipWidth], x, lineY);
                }
                lineY += 8;
                clipWidth++;
            }
        }
    }

    private void drawHighlightBar(int x, int y, boolean highlighted) {
        if (!highlighted) {
            activeGraphics.setColor(128, 0, 0);
        } else {
            activeGraphics.setColor(0, 96, 0);
        }
        // The bar height equals the font's character height, so it covers exactly one text row.
        activeGraphics.setClip(x - 1, y, defaultSlotY - 2, font.charHeight);
        activeGraphics.fillRect(x - 1, y, defaultSlotY - 2, font.charHeight);
    }

    private void clearScreen() {
        if (activeGraphics != null) {
            activeGraphics.setColor(0, 0, 0);
            activeGraphics.setClip(0, 0, screenWidth, screenHeight);
            activeGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        if (debugLevel > 0) {
            CalraRel.out.println(new StringBuffer().append("Total Memory: ").append(Runtime.getRuntime().totalMemory())
                    .append(" bytes").toString());
        }
        screenWidth = 176;
        // viewHeight uses barHeight as it stands at construction time.
        viewHeight = 208 - barHeight - 20;
        screenHeight = 208;
        deferredDraw = isDoubleBuffered();
        buffer = new byte[128];
        actorsById = new Hashtable();
        itemsById = new Hashtable();
        viewX = 0;
        viewY = 0;
        castSlot = 3;
        backpackSlots = new Item[22];
        equipSlots = new Item[7];
        // Each row may later be replaced by a label array rather than written into.
        lines = new char[16][15];
        choiceIndex = 34;
        for (int k = 0; k < 16; k++) {
            blankLine[k] = ' ';
        }
        // The copy is taken after filling, so both arrays hold 16 spaces.
        System.arraycopy(blankLine, 0, blankLineCopy, 0, blankLine.length);
        settingsStore = new data.KeyValueStoreAlt("Fantasy Worlds");
        if (settingsStore.open()) {
            serverHost = settingsStore.getValue("host");
            // A missing host is written back, so later reads find the default.
            if (serverHost == null) {
                settingsStore.putValue("host", "203.0.113.10");
                serverHost = "203.0.113.10";
            }
            userName = settingsStore.getValue("clientname");
            password = settingsStore.getValue("clientpass");
            try {
                settingValue = settingsStore.getValue("soundvolume");
                if (settingValue != null) {
                    selectedIdx = Integer.parseInt(settingValue);
                    // Accepted volumes are 0 to 100 in steps of 10, or -1; anything else keeps the
                    // default of 30. selectedIdx is only used as scratch here.
                    if (selectedIdx >= 0 && selectedIdx <= 100 && selectedIdx % 10 == 0 || selectedIdx == -1) {
                        soundVolume = selectedIdx;
                    }
                }
                settingValue = settingsStore.getValue("sound");
                if (settingValue != null) {
                    // Any value other than "ON" or "OFF" leaves musicEnabled unchanged.
                    if (settingValue.equals("ON")) {
                        musicEnabled = true;
                    } else if (settingValue.equals("OFF")) {
                        musicEnabled = false;
                    }
                }
            } catch (Exception ex) {}
        }
        checksum = computeChecksum();
    }

    // Builds a fixed 16-bit mask; inclusion of each bit toggles at set positions.
    private int computeChecksum() {
        // This method reads no state, so it always returns the same value: bits 0, 3, 4, 5, 7, 10,
        // 11, 13 and 15 set, which is 0xACB9 (44217).
        int result = 0;
        int bit = 1;
        int flip = 1;
        for (int bitIndex = 0; bitIndex < 16; bitIndex++) {
            if (flip != 0) {
                result |= bit;
                // Within this branch flip is always nonzero, so this toggle always clears it; only
                // the index list below can set it again for a later bit.
                flip = flip == 0 ? 1 : 0;
            }
            bit <<= 1;
            if (bitIndex == 2 || bitIndex == 3 || bitIndex == 4 || bitIndex == 6 || bitIndex == 9 || bitIndex == 10 || bitIndex == 12 || bitIndex == 14) {
                flip = flip == 0 ? 1 : 0;
            }
        }
        return result;
    }
}
