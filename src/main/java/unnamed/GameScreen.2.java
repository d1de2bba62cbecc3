package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import data.KeyValueStore;
import graphics.BitmapFont;
import graphics.GraphicsUtil;
import graphics.SpriteGroup;
import graphics.TextBox;
import graphics.ThemedTextBox;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class GameScreen extends Canvas implements PublicKeys
{
	//network
	private String serverHost = "203.0.113.10";
	private static int debugLevel = 0;
	private static int screenWidth;
	private static int screenHeight;
	private static int screenHeight2;
	private static int bottomMargin;
	
	//graphics
	public int screenState;
	private Graphics screenGraphics;
	private Image cursorImage;
	private Image classIcons;
	
	//entities
	private GameSprite player = null;
	public long lastUpdateTime;
	private int viewX;
	private int viewY;
	private int lastAction;
	private Hashtable characterTable;
	private Hashtable floatingTextTable;
	
	//other
	public boolean needsRedraw;
	private String userName = null;
	private String password = null;
	private boolean blinkPhase = false;
	private byte[] buffer;
	private Image iconImage;
	private ThemedTextBox usernameField = null;
	private BitmapFont font;
	private int bankSelected;
	private int itemCount;
	private int goldItemCount;
	private CharacterInfo[] inventory;
	private CharacterInfo[] equipment;
	private boolean scrollable = false;
	private int scrollOffset = 0;
	private long lastActionTime2 = 0;
	private boolean resetPending = true;
	private int idleCounter = 0;
	
	private String soundSetting = null;
	private CharacterInfo currentItem = null;
	private int iconOffsetX, iconOffsetY, col, panelLeft, nameLength, lineIndex, barY, clipWidth, barOffsetX, centerY;
	private int selectedSlot, slotLimit, slotX;
	private boolean hasExtraLines, showingBank;
	
	/** character data **/
	private int healthBonus, manaBonus, damageBonus, attackBonus, defenseBonus, skillBonus, magicBonus;
	
	/** buffered char data **/
	SpriteGroup dialogA = null;
	SpriteGroup dialogB = null;
	String lastMessage = null;
	private char[] unitsText = "units 000".toCharArray();
	private char[] priceText = "price 000000".toCharArray();
	private char[] reqSkillText = "req. skill  000".toCharArray();
	private char[] reqMagicText = "req. magic  000".toCharArray();
	private char[] unitsLeftText = "units left  000".toCharArray();
	private char[] attackRateText = "attackrate  000".toCharArray();
	private char[] rangeText = "range       000".toCharArray();
	private char[] healthLabel = "health     +000.0".toCharArray();
	private char[] manaLabel = "mana       +000.0".toCharArray();
	private char[] damageLabel = "damage     +000.0".toCharArray();
	private char[] attackLabel = "attack     +000.0".toCharArray();
	private char[] defenseLabel = "defense    +000.0".toCharArray();
	private char[] skillLabel = "skill      +000.0".toCharArray();
	private char[] magicLabel = "magic      +000.0".toCharArray();
	private char[] healthFillText = "healthfill +000".toCharArray();
	private char[] manaFillText = "manafill   +000".toCharArray();
	private char[] levelLine = "Level  00".toCharArray();
	private char[] attributeLine = "Attribute points  000".toCharArray();
	private char[][] classNames = {"Human".toCharArray(), "Elf".toCharArray(), "Dwarf".toCharArray(), "Orc".toCharArray(), "Wizard".toCharArray()};
	private char[] classPrefix = "Class ".toCharArray();
	char[] defaultRecord = "1. PLAYERNAME  000000\n\n".toCharArray();
	
	int[] recentStats = new int[7];
	int errorCode2;
	
	/** item popup **/
	private char[] blankLine = new char[16];
	private char[] lineBuffer2 = new char[16];
	private char[][] lines = null;
	CharacterInfo activeWindow = null;
	int detailHeight;
	int bottomMargin2 = 89;
	int scrollOffset2;
	
	private TextBox inventoryList = null;	
	
	int buyCount = 0;
	
	/**preferences**/
	private KeyValueStore settings;
	private int soundVolume = 30;
	private boolean musicEnabled = true;
	
	/**double buffering**/
	private boolean doubleBuffered = false;
	
	private int checksum;
	
	
	
	/**
	 * Rebuilds the character-sheet text from player; nothing changes while player is null.
	 */
	private void refreshStatText()
	{		
		if(player != null)
		{
			// The level digits sit at positions 7 and 8 of "Level  00" and the attribute points at
			// 18 to 20. Stat values fill the "000.0" field at positions 12 to 16.
			writeDecimal(levelLine, player.level, 7, 8, false);
			writeDecimal(attributeLine, player.attributePoints, 18, 20, false);			
			writeDecimal(healthLabel, healthBonus, 12, 16, true);
			//no sign shown for the character's own values
			healthLabel[11] = ' ';
			writeDecimal(manaLabel, manaBonus, 12, 16, true);
			manaLabel[11] = ' ';
			writeDecimal(damageLabel, damageBonus, 12, 16, true);
			damageLabel[11] = ' ';
			writeDecimal(attackLabel, attackBonus, 12, 16, true);
			attackLabel[11] = ' ';
			writeDecimal(defenseLabel, defenseBonus, 12, 16, true);
			defenseLabel[11] = ' ';
			writeDecimal(skillLabel, skillBonus, 12, 16, true);
			skillLabel[11] = ' ';
			writeDecimal(magicLabel, magicBonus, 12, 16, true);
			magicLabel[11] = ' ';
		}
	}
	
	private synchronized void paintCharacterInfo()
	{
		if(player == null)
		{
			return;
		}
		barY = 20;
		screenGraphics.setClip(0, barY, 128, 124);
		screenGraphics.setColor(0, 0, 80);
		screenGraphics.fillRect(0, barY, 128, 124);
		screenGraphics.setColor(255, 204, 0);
		screenGraphics.drawRect(0, barY, 127, 123);
			
		barY += 5;
		font.drawCharArray(screenGraphics, player.name, 3, barY);
		barY += 12;
			
		screenGraphics.setClip(7, barY, 20, 20);
		// Shifts the class icon sheet so the wanted icon falls in the 20 x 20 clip.
		screenGraphics.drawImage(classIcons, 7 - player.iconColumn * 5 - 80, barY - player.iconRow * 5, 20);
		font.drawCharArray(screenGraphics, classPrefix, 33, barY);
		// characterClass must be 0 to 4 to index classNames.
		font.drawCharArray(screenGraphics, classNames[player.characterClass], 66, barY);
		barY += 10;
			
		font.drawCharArray(screenGraphics, levelLine, 33, barY);
		barY += 18;
		font.drawCharArray(screenGraphics, attributeLine, 3, barY);
		barY += 15;
			
		screenGraphics.setColor(80, 80, 80);
		screenGraphics.setClip(3, barY - 5, 122, 1);
		screenGraphics.drawLine(2, barY - 5, 126, barY - 5);
		// This is the highlight bar for the stat row chosen by errorCode2 (0 to 6, one per label
		// below, 9 px apart). It is filled before the labels so their text stays on top.
		clipWidth = barY + 9 * errorCode2 - 2;
		screenGraphics.setColor(0, 80, 160);
		screenGraphics.setClip(3, clipWidth, 122, 9);
		screenGraphics.fillRect(3, clipWidth, 122, 9);
			
		if(player.attributePoints > 0)
		{
			screenGraphics.setClip(92, clipWidth, 9, 9);
			screenGraphics.setColor(0, 160, 0);
			screenGraphics.fillRect(92, clipWidth, 9, 9);
			screenGraphics.setColor(208, 208, 208);
			screenGraphics.drawRect(92, clipWidth, 8, 8);
				
			font.drawChar(screenGraphics, '+', 95, clipWidth + 2);
			// Shown with one decimal, e.g. 25 as "2.5"; only values from 0 to 99 fit the single
			// digit before the point.
			font.drawChar(screenGraphics, (char) (recentStats[errorCode2] / 10 + 48), 105, clipWidth + 2);
			font.drawChar(screenGraphics, '.', 110, clipWidth + 2);
			font.drawChar(screenGraphics, (char) (recentStats[errorCode2] % 10 + 48), 115, clipWidth + 2);	
		}
		font.drawCharArray(screenGraphics, healthLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, manaLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, damageLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, attackLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, defenseLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, skillLabel, 3, barY);
		barY += 9;
		font.drawCharArray(screenGraphics, magicLabel, 3, barY);
	}

	private void showItemDetail(CharacterInfo item, boolean buyMode)
	{
		if(item == null)
		{
			return;
		}
		
		detailHeight = 0;
		hasExtraLines = false;
		lineIndex = 0;
		// Every slot is cleared first because paintItemPopup draws slots 0 to 6 whenever they are
		// non-null, and stops reading bonus rows at the first null from slot 7.
		for(int i = 0;i < lines.length;i++)
		{
			lines[i] = null;
		}
		GraphicsUtil.setTextBoxContent(inventoryList, item.description);
		// scrollOffset2 is the height of the name and description box in paintItemPopup; the
		// detail box starts right below it.
		if(inventoryList.maxLines > 1)
		{
			//2 lines
			scrollOffset2 = 30;
		}
		else
		{
			//1 line
			scrollOffset2 = 24;
		}
		if(item.requiredSkill > 0)
		{
			writeDecimal(reqSkillText, item.requiredSkill, 12, 14, false);
			lines[3] = reqSkillText;
			detailHeight += 8;
			hasExtraLines = true;
		}
		if(item.requiredMagic > 0)
		{
			writeDecimal(reqMagicText, item.requiredMagic, 12, 14, false);
			lines[4] = reqMagicText;
			detailHeight += 8;
			hasExtraLines = true;
		}
		if(item.attackRate > 0)
		{
			writeDecimal(attackRateText, item.attackRate, 12, 14, false);
			lines[5] = attackRateText;
			detailHeight += 8;
			hasExtraLines = true;
		}
		// A range row is added only for item types 2 and 3.
		if(item.range > 0 && item.itemType > 1 && item.itemType < 4)
		{
			writeDecimal(rangeText, item.range, 12, 14, false);
			lines[6] = rangeText;
			detailHeight += 8;
			hasExtraLines = true;
		}
		
		// Fixed slots are 0 units, 1 price, 2 units left, 3 required skill, 4 required magic, 5
		// attack rate and 6 range. Bonus rows follow from slot 7; equipment adds at most nine
		// (slots 7 to 15), which fits the 16 slots.
		lineIndex = 7;
		//equipment
		if(item.stock == -2)
		{
			if (item.healthBonus != 0)
			{
				setStatLine(item.healthBonus, healthLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.manaBonus != 0)
			{
				setStatLine(item.manaBonus, manaLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.damageBonus != 0)
			{
				setStatLine(item.damageBonus, damageLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.attackBonus != 0)
			{
				setStatLine(item.attackBonus, attackLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.defenseBonus != 0)
			{
				setStatLine(item.defenseBonus, defenseLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.skillBonus != 0)
			{
				setStatLine(item.skillBonus, skillLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.magicBonus != 0)
			{
				setStatLine(item.magicBonus, magicLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if(item.healthFill != 0)
			{
				if (item.healthFill > 0)
				{
					healthFillText[11] = '+';
				}
				else
				{
					healthFillText[11] = '-';
				}
				writeDecimal(healthFillText, item.healthFill, 12, 14, false);
				lines[lineIndex++] = healthFillText;
				detailHeight += 8;
			}
			if (item.manaFill != 0)
			{
				if (item.manaFill > 0)
				{
					manaFillText[11] = '+';
				}
				else
				{
					manaFillText[11] = '-';
				}
				writeDecimal(manaFillText, item.manaFill, 12, 14, false);
				lines[lineIndex++] = manaFillText;
				detailHeight += 8;
			}
		}
		//potion
		else if(item.stock > 0 || item.stock == -1)
		{
			// A stock of -1 passes the potion test but never gets a units-left line.
			if (buyMode && item.stock > 0)
			{
				//shop item
				writeDecimal(unitsLeftText, item.stock, 12, 14, false);
				lines[2] = unitsLeftText;
				detailHeight += 8;
				hasExtraLines = true;
			}
			if (item.healthRestore != 0)
			{
				setStatLine(item.healthRestore, healthLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}
			if (item.manaRestore != 0)
			{
				setStatLine(item.manaRestore, manaLabel, lineIndex);
				lineIndex++;
				detailHeight += 8;
			}							
		}
			
		if(!buyMode)
		{
			writeDecimal(unitsText, item.units, 6, 8, false);
			lines[0] = unitsText;
			writeDecimal(priceText, item.price, 6, 11, false);
			lines[1] = priceText;
			
			detailHeight += 10;
		}
		// For example, an item outside buy mode with a required skill and two bonuses gives 10 + 8
		// + 16 = 34, then +4 = 38 and +5 = 43, then is raised to the 48 minimum. A height of 0
		// means paintItemPopup draws no detail box.
		if(detailHeight > 0)
		{
			detailHeight += 4;
			//extra padding
			if (lineIndex > 7 && hasExtraLines)
			{
				detailHeight += 5;
			}
		}
		//minimum popup height
		if(detailHeight > 0 && detailHeight < 48)
		{
			detailHeight = 48;
		}
		// Remembering the item lets paintItemGrid skip rebuilding the lines on every frame while
		// the selection stays on the same object.
		activeWindow = item;
	}
	
	/**
	 * Writes a sign at position 11 and the magnitude into positions 12 to 16 (the "000.0" field)
	 * of a label buffer. The buffer is then stored in lines at the slot given by the third
	 * argument.
	 */
	private void setStatLine(int value, char[] buffer, int length)
	{
		// write +/-
		if(value >= 0)
		{
			buffer[11] = '+';
		}
		else
		{
			buffer[11] = '-';
			//make value positive
			value *= -1;
		}
		//write value at index 12
		writeDecimal(buffer, value, 12, 16, true);
		//set new buffered line
		lines[length] = buffer;
	}
	
	/**
	 * Draws a 2 x 11 grid of 16 px slots, so items needs at least 22 entries. Passing the
	 * inventory array itself (compared by reference) uses bankSelected and itemCount; any other
	 * array uses buyCount and goldItemCount.
	 */
	private void paintItemGrid(int startY, CharacterInfo[] items, boolean clear, boolean drawEquipment)
	{
		if(iconImage == null)
		{
			return;
		}
		//inventory or bank?
		if(items == inventory)
		{
			showingBank = true;
		}
		else
		{
			showingBank = false;
		}
		if(showingBank)
		{
			selectedSlot = bankSelected;
			slotLimit = itemCount;
		}
		else
		{
			selectedSlot = buyCount;
			slotLimit = goldItemCount;
		}
			
		GraphicsUtil.beginClip(screenGraphics);
		panelLeft = 176;
		nameLength = 100 - panelLeft;
		iconOffsetY = 0;
		if(scrollable)
		{
			// slotX is the right edge of the selected column, e.g. slot 14 is column 3, so slotX =
			// 64. The offset moves only as far as needed to bring that column fully on screen, in
			// either direction.
			slotX = (selectedSlot % 11 + 1) * 16;
			if(slotX > screenWidth + scrollOffset)
			{
				scrollOffset = slotX - screenWidth;
			}
			else if(slotX - 16 - scrollOffset < 0)
			{
				scrollOffset = slotX - 16;
			}
		}
			
		for(iconOffsetX = 0;iconOffsetX < 2;iconOffsetX++)
		{
			for(col = 0;col < 11;col++)
			{
				iconOffsetY = (iconOffsetX * 11) + col;
				screenGraphics.setClip(col * 16 - scrollOffset, iconOffsetX * 16 + startY, 16, 16);
				currentItem = items[iconOffsetY];
				paintSlot(currentItem, iconOffsetX, col, startY, iconOffsetY == selectedSlot, showingBank);
				// Slots at or past slotLimit get only a background, never an icon or a popup, even
				// if the array still holds an item there.
				if(currentItem != null && iconOffsetY < slotLimit)
				{
					screenGraphics.setClip(col * 16 + 1 - scrollOffset, iconOffsetX * 16 + 1 + startY, 15, 15);
					// The icon sheet is shifted by iconColumn*5 and iconRow*5 px so the wanted
					// icon falls inside the 15 x 15 clip. Anchor 20 is TOP | LEFT.
					screenGraphics.drawImage(iconImage, col * 16 + 1 - currentItem.iconColumn * 5 - scrollOffset, iconOffsetX * 16 + 1 + startY - currentItem.iconRow * 5, 20);
					if (showingBank && currentItem.price > 0 && (iconOffsetY != selectedSlot || !blinkPhase))
					{
						screenGraphics.setClip(col * 16 - scrollOffset, iconOffsetX * 16 + startY, 8, 8);
						screenGraphics.drawImage(cursorImage, col * 16 - 32 - scrollOffset, iconOffsetX * 16 + startY - 8, 20);
					}
					if(iconOffsetY == selectedSlot)
					{
						// The detail lines are rebuilt whenever the selection lands on a different
						// item, even when clear is false and no popup is painted.
						if (activeWindow != currentItem)
						{
							showItemDetail(currentItem, showingBank);
						}
						if(clear)
						{
							paintItemPopup(currentItem, 0, startY + 32, showingBank);
						}
					}
				}
				if(iconOffsetY == selectedSlot)
				{
					screenGraphics.setClip(col * 16 - scrollOffset, iconOffsetX * 16 + startY, 16, 16);
					if(blinkPhase)
					{
						screenGraphics.setColor(255, 204, 0);
					}
					else
					{
						screenGraphics.setColor(255, 255, 255);
					}
					screenGraphics.drawRect(col * 16 - scrollOffset, iconOffsetX * 16 + startY, 15, 15);
				}
			}	
			currentItem = null;
			GraphicsUtil.endClip(screenGraphics);
		}
		if(scrollable && blinkPhase)
		{
			// check scrolling arrow
			if(scrollOffset > 0)
			{
				screenGraphics.setClip(1, startY + 16 - 3, 5, 7);
				screenGraphics.drawImage(cursorImage, - 50, startY + 16 - 3, 20);	//left Arrow
			}
			// The grid is 176 px wide (11 slots of 16), so the right arrow shows only while part
			// of it lies past the right edge.
			if(176 - scrollOffset > screenWidth)
			{
				screenGraphics.setClip(screenWidth - 6, startY + 16 - 3, 5, 7);
				screenGraphics.drawImage(cursorImage, screenWidth - 61, startY + 16 - 3, 20);	//right Arrow
			}
		}
		if (drawEquipment)
		{
			paintEquipment(clear);
		}
	}
	
	/**
	 * Paints six equipment slots as 3 rows of 2 at the lower right. Row by row they show equipment
	 * indices 3, 5 / 0, 2 / 6, 4; index 1 is not drawn here.
	 */
	public final void paintEquipment(boolean updatePopup)
	{
		for(iconOffsetX = 0;iconOffsetX < 3;iconOffsetX++)
		{
			for(col = 0;col < 2;col++)
			{
				// With screenWidth 176 the columns sit at x 144 and 160, and the last row ends 20
				// px below screenHeight.
				clipWidth = screenWidth - (2 - col) * 16;
				barOffsetX = screenHeight + 20 - (3 - iconOffsetX) * 16;
				currentItem = null;
				
				switch(iconOffsetX * 2 + col)
				{
					case 0:
						if (equipment[3] != null)
						{
							currentItem = equipment[3];	
						}
						break;
					case 1:
						if (equipment[5] != null)
						{
							currentItem = equipment[5];	
						}						
						break;
					case 2:
						if (equipment[0] != null)
						{
							currentItem = equipment[0];	
						}					
						break;
					case 3:
						if (equipment[2] != null)
						{
							currentItem = equipment[2];	
						}
						break;
					case 4:
						if (equipment[6] != null)
						{
							currentItem = equipment[6];	
						}
						break;
					case 5:
						if (equipment[4] != null)
						{
							currentItem = equipment[4];	
						}
						break;
				}
				screenGraphics.setClip(clipWidth, barOffsetX, 16, 16);
				
				//hover effect when current item
				if (currentItem != null && currentItem == inventory[bankSelected])
				{
					screenGraphics.setColor(0, 240, 100);
					screenGraphics.fillRect(clipWidth, barOffsetX, 16, 16);
					screenGraphics.setColor(160, 160, 160);
					screenGraphics.drawRect(clipWidth, barOffsetX, 15, 15);
				}
				else
				{
				screenGraphics.setColor(80, 0, 0);
				screenGraphics.fillRect(clipWidth, barOffsetX, 16, 16);
				screenGraphics.setColor(128, 128, 128);
				screenGraphics.drawRect(clipWidth, barOffsetX, 15, 15);
				}
				if(currentItem != null)
				{
					screenGraphics.setClip(clipWidth + 1, barOffsetX + 1, 15, 15);
					screenGraphics.drawImage(iconImage, clipWidth + 1 - currentItem.iconColumn * 5, barOffsetX + 1 - currentItem.iconRow * 5, 20);
				}
				
			}
		}
	}
	
	/**
	 * offsetY is the grid row, offsetx the column and iconOffsetY the grid's top y as passed in.
	 * Locked items get green, a stock of -2 or 0 is drawn like an empty slot, and anything else is
	 * blue; selected slots use brighter or red fills.
	 */
	private void paintSlot(CharacterInfo item, int offsetY, int offsetx, int iconOffsetY, boolean select, boolean showingBank2)
	{
		if(item != null)
		{
			if(item.locked != 0)
			{
				if(!select)
				{
					screenGraphics.setColor(0, 160, 80);
				}
				else
				{
					screenGraphics.setColor(0, 240, 100);
				}
				screenGraphics.fillRect(offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 16, 16);
			}
			else if(item.stock == -2 || currentItem.stock == 0)
			{
				if(!select)
				{
					if(showingBank2)
					{
						screenGraphics.drawImage(cursorImage, offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 20);
					}
					else
					{
						screenGraphics.setColor(0, 0, 0);
						screenGraphics.fillRect(offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 16, 16);
						screenGraphics.setColor(128, 128, 128);
						screenGraphics.drawRect(offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 15, 15);
					}
				}
				else
				{
					screenGraphics.setColor(160, 0, 0);
					screenGraphics.fillRect(offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 16, 16);
				}
			}
			else
			{
				if(!select)
				{
					screenGraphics.setColor(0, 80, 160);
				}
				else
				{
					screenGraphics.setColor(0, 160, 255);
				}
				screenGraphics.fillRect(offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 16, 16);
			}
		}
		else
		{
			if(!select)
			{
				if(showingBank2)
				{
					screenGraphics.drawImage(cursorImage, offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 20);
				}
				else
				{
					screenGraphics.setColor(0, 0, 0);
					screenGraphics.fillRect(offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 16, 16);
					screenGraphics.setColor(128, 128, 128);
					screenGraphics.drawRect(offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 15, 15);
				}
			}
			else
			{
				screenGraphics.setColor(120, 0, 0);
				screenGraphics.fillRect(offsetx * 16 - scrollOffset, offsetY * 16 + iconOffsetY, 16, 16);
			}
		}
	}
	
	private void paintItemPopup(CharacterInfo item, int startX, int startY, boolean buyMode)
	{
		screenGraphics.setClip(0, 52, screenWidth, scrollOffset2);
		screenGraphics.setColor(0, 0, 80);
		screenGraphics.fillRect(0, 52, screenWidth, scrollOffset2);
		screenGraphics.setColor(255, 204, 0);
		screenGraphics.drawRect(0, 52, screenWidth - 1, scrollOffset2 - 1);
		//item name
		font.drawCharArray(screenGraphics, item.name, 4, 56);
		
		GraphicsUtil.alignTextBox(screenGraphics, inventoryList);
		
		//draw line
		screenGraphics.setClip(2, inventoryList.bottom - 3, screenWidth - 4, 1);
		screenGraphics.setColor(80, 80, 80);
		screenGraphics.drawLine(2, inventoryList.bottom - 3, screenWidth - 2, inventoryList.bottom - 3);
		
		//margin offset
		int textY = startY + scrollOffset2;
		if(detailHeight > 0)
		{
			// scrolling down/ introduction animation
			barOffsetX = idleCounter;
			long now = lastUpdateTime;
			long lastActionTime = lastActionTime2;
			if(now >  lastActionTime + 1500)
			{
				// Scrolling is needed only when the detail box overflows the space below the
				// description. The overflow is rounded up to a whole 8 px text row, e.g. -13 gives
				// (13/8+1)*8 = 16.
				barOffsetX = (screenHeight - 32) - scrollOffset2 - detailHeight;
				if(barOffsetX > 0)
				{
					barOffsetX = 0;
					//stop animation
					lastActionTime2 = 0x7fffffffffffffffL;
				}
				else
				{
					barOffsetX = ((-barOffsetX / 8) + 1) * 8;
					lastActionTime2 = lastUpdateTime;
					// Each step moves the offset by one 8 px row and bounces between 0 and the
					// rounded overflow. It climbs while resetPending is set and comes back down
					// once idleCounter reaches the limit. Because lastActionTime2 takes
					// lastUpdateTime, each step waits another 1500 ms.
					if(idleCounter <= 0)
					{
						resetPending = true;
						barOffsetX = 8;
					}
					else if(idleCounter >= barOffsetX)
					{
						resetPending = false;
						barOffsetX = idleCounter - 8;
					}
					else if(resetPending)
					{
						barOffsetX = idleCounter + 8;
					}
					else
					{
						barOffsetX = idleCounter - 8;
					}
					idleCounter = barOffsetX;
				}
			}
			// The box height shrinks by the scroll offset, so the bottom rows are cut off as the
			// text moves up.
			screenGraphics.setClip(startX, textY - 1, bottomMargin2, detailHeight + 1 - barOffsetX);
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(startX, textY - 1, bottomMargin2, detailHeight + 1 - barOffsetX);
			screenGraphics.setColor(255, 204, 0);
			screenGraphics.drawRect(startX, textY - 1, bottomMargin2 - 1, detailHeight - barOffsetX);
			if(!buyMode)
			{
				//units and price header
				screenGraphics.setClip(startX, textY - 1, screenWidth, 11);
				screenGraphics.setColor(0, 0, 80);
				screenGraphics.fillRect(startX + 1, textY - 1, screenWidth - 2, 10);
				screenGraphics.setColor(255, 204, 0);
				screenGraphics.drawRect(startX, textY - 1, screenWidth - 1, 10);	
				if(lines[0] != null)
				{
					font.drawCharArray(screenGraphics, lines[0], startX + 2, textY + 2);
				}
				if(lines[1] != null)
				{
					// The price column moves right on screens wider than 140 px.
					if(screenWidth > 140)
					{
						font.drawCharArray(screenGraphics, lines[1], startX + 88, textY + 2);
					}
					else
					{
						font.drawCharArray(screenGraphics, lines[1], startX + 67, textY + 2);
					}
				}
				textY += 10;
			}
			textY += 2;
			startX += 2;
			centerY = textY;
			// Rows pushed above centerY by the scroll offset are not drawn but still advance
			// textY, so every later row keeps its place.
			textY -= barOffsetX;
			if (lines[2] != null && buyMode)
			{
				//item units left (shop only)
				if(textY >= centerY)
				{
					font.drawCharArray(screenGraphics, lines[2], startX, textY);
				}
				textY += 8;
				hasExtraLines = true;
			}
			if(lines[3] != null)
			{
				//item required skill level
				if(textY >= centerY)
				{
					// Required levels are compared with the bonus times 10, e.g. a required skill
					// of 12 turns the row red while skillBonus is below 120.
					if(skillBonus < item.requiredSkill * 10)
					{
						paintRowBackground(startX, textY, false);
					}
					font.drawCharArray(screenGraphics, lines[3], startX, textY);
				}
				textY += 8;
				hasExtraLines = true;
			}
			if(lines[4] != null)
			{
				//item required magic level
				if(textY >= centerY)
				{
					if(magicBonus < item.requiredMagic * 10)
					{
						paintRowBackground(startX, textY, false);
					}
					font.drawCharArray(screenGraphics, lines[4], startX, textY);
				}
				textY += 8;
				hasExtraLines = true;
			}
			if(lines[5] != null)
			{
				//item attackrate
				if(textY >= centerY)
				{
					
						font.drawCharArray(screenGraphics, lines[5], startX, textY);
					
				}
				textY += 8;
				hasExtraLines = true;
			}
			if(lines[6] != null)
			{
				//item range
				if(textY >= centerY)
				{
					font.drawCharArray(screenGraphics, lines[6], startX, textY);
				}
				textY += 8;
				hasExtraLines = true;
			}
			if (hasExtraLines)
			{
				textY += 5;
			}
			clipWidth = 7;
			// Bonus rows run from slot 7 up to the first null. The sign at position 11 picks a
			// green or red background.
			while(clipWidth < lines.length && lines[clipWidth] != null)
			{
				if(textY >= centerY)
				{
					//green for a bonus, red for a malus
					paintRowBackground(startX, textY, lines[clipWidth][11] == '+'?true:false);
					font.drawCharArray(screenGraphics, lines[clipWidth], startX, textY);
				}
				textY += 8;
				clipWidth++;
			}
		}	
	}

	private void paintRowBackground(int x, int y, boolean green)
	{
		if(!green)
		{
			screenGraphics.setColor(128, 0, 0);
		}
		else
		{
			screenGraphics.setColor(0, 96, 0);
		}
		screenGraphics.setClip(x - 1, y, bottomMargin2 - 2, font.charHeight);
		screenGraphics.fillRect(x - 1, y, bottomMargin2 - 2, font.charHeight);
	}
	
	private void clearScreen()
	{
		if(screenGraphics != null)
		{
			//prepare screen
			screenGraphics.setColor(0, 0, 0);	
			screenGraphics.setClip(0, 0, screenWidth, screenHeight2);
			screenGraphics.fillRect(0, 0, screenWidth, screenHeight2);
		}
	}
	
	public GameScreen()
	{
		setFullScreenMode(true);
		if(debugLevel > 0)
		{
			CalraRel.out.println("Total Memory: " + Runtime.getRuntime().totalMemory() + " bytes");
		}
		screenWidth = 176;
		// With bottomMargin at 0 this gives 188; screenHeight2 keeps the full 208 that clearScreen
		// fills.
		screenHeight = 208 - bottomMargin - 20;
		screenHeight2 = 208;

		doubleBuffered = isDoubleBuffered();
		buffer = new byte[128];
		characterTable = new Hashtable();
		floatingTextTable = new Hashtable();
		
		viewX = 0;
		viewY = 0;
		lastAction = 3;
		inventory = new CharacterInfo[22];
		equipment = new CharacterInfo[7];	

		// These inner arrays are only placeholders, because showItemDetail nulls every slot and
		// then stores references to the label buffers.
		lines = new char[16][15];
		detailHeight = 34;
		for(int i = 0; i < 16;i++)
		{
			blankLine[i] = ' ';
		}
		System.arraycopy(blankLine, 0, lineBuffer2, 0, blankLine.length);
		
		//retrieve server ip and client login/usernames
		settings = new KeyValueStore("Fantasy Worlds");
		if(settings.open())
		{
			serverHost = settings.getValue("host");
			// A missing host is written back with the default so later reads find it.
			if(serverHost == null)
			{
				settings.putValue("host", "203.0.113.10");	//default address
				serverHost = "203.0.113.10";
			}
			userName = settings.getValue("clientname");
			password = settings.getValue("clientpass");
			
			// A non-numeric volume throws here, which also skips reading "sound" and leaves
			// musicEnabled at its default.
			try
			{
				soundSetting = settings.getValue("soundvolume");
				if(soundSetting != null)
				{
					selectedSlot = Integer.parseInt(soundSetting);
					// && binds tighter than ||, so the accepted values are 0 to 100 in steps of
					// 10, or -1. Anything else keeps the default of 30.
					if(selectedSlot >= 0 && selectedSlot <= 100 && selectedSlot % 10 == 0 || selectedSlot == -1)
					{
						soundVolume = selectedSlot;
					}	
				}
				soundSetting = settings.getValue("sound");
				if(soundSetting != null)
				{
					if(soundSetting.equals("ON"))
					{
						musicEnabled = true;	
					}
					else if(soundSetting.equals("OFF"))
					{
						musicEnabled = false;
					}
				}	
			}
			catch(Exception e)
			{
			}
		}
		checksum = computeChecksum();
	}
	
	/**
	 * Depends on no input, so every call returns the same value. A bit is set whenever flag is
	 * true; flag flips after each set bit and again after i = 2, 3, 4, 6, 9, 10, 12 and 14. For
	 * example, bits 0 and 3 are set, bits 1 and 2 are not.
	 */
	private int computeChecksum()
	{
		int result = 0;
		int bit = 1;
		boolean flag = true;
		for(int i = 0;i < 16;i++)
		{
			if(flag)
			{
				result |= bit;
				flag = flag==true ? false : true;
			}
			bit <<= 1;
			if(i == 2 || i == 3 || i == 4 || i == 6 || i == 9 || i == 10 || i == 12 || i == 14)
			{	
				flag = flag==true ? false : true;
			} 			
		}
		return result;
	}
}
