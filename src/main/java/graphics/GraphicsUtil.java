package graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Static helper that creates, lays out, drives and draws the widgets of both game canvases.
 * Widgets hold only state; all logic is here. Children are placed relative to the content area of
 * their parent (inside padding and title). Widget.selection is the selected index of a panel, menu or
 * list.
 */
public class GraphicsUtil
{
	/** Letters of the keypad keys 0..9, in multi-tap order. */
	private static final String[] KEYS = {" 0", "._-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	
	private static int screenX, screenY, screenWidth, screenHeight;	///< rectangle of setClip
	private static int border, focusBorder, background, focusBackground;	///< colors for new widgets
	private static int clipX, clipY, clipWidth, clipHeight;	///< clip stored by saveClip
	private static int drawX, drawY, drawWidth, drawHeight;	///< clip when drawWidget started
	private static ThemedTextBox tapField;	///< field of the last multi-tap key
	private static int tapKey;				///< last multi-tap key
	private static int widest;				///< longest line found by the last layout
	
	static
	{
		CalraRel.classLoaded("graphics.e");
	}
	
	// ---- set-up ------------------------------------------------------------------------------
	
	public static void setClip(int x, int y, int w, int h)
	{
		screenX = x;
		screenY = y;
		screenWidth = w;
		screenHeight = h;
	}
	
	public static void init()
	{
		setColors(0, 0xCC6600, 0, 0xCC6600);
		tapField = null;
		tapKey = 0;
	}
	
	public static void setColors(int border, int focusBorder, int background, int focusBackground)
	{
		GraphicsUtil.border = border;
		GraphicsUtil.focusBorder = focusBorder;
		GraphicsUtil.background = background;
		GraphicsUtil.focusBackground = focusBackground;
	}
	
	// ---- creation ----------------------------------------------------------------------------
	
	private static Widget start(Widget w, int x, int y, int width, int height)
	{
		w.x = x;
		w.y = y;
		w.width = width;
		w.height = height;
		setColors(w, border, focusBorder, background, focusBackground);
		w.visible = true;
		w.enabled = true;
		return w;
	}
	
	/** Label or button sized to its text; a transparent one has no frame and takes no focus. */
	public static TextBox createLabel(int x, int y, String text, BitmapFont font, boolean transparent)
	{
		TextBox box = (TextBox) start(new TextBox(), x, y, 0, 0);
		box.font = font;
		box.lineHeight = font.charHeight + 1;
		box.text = new char[0];
		setText(box, text, false);
		if(transparent)
			box.drawBorder = box.drawBackground = box.drawShadow = box.enabled = false;
		return box;
	}
	
	/** Panel holding up to capacity children. */
	public static SpriteGroup create(int x, int y, int w, int h, int capacity)
	{
		SpriteGroup group = (SpriteGroup) start(new SpriteGroup(), x, y, w, h);
		group.children = new Widget[capacity];
		return group;
	}
	
	/** List of up to maxEntries entries; rows are charHeight + rowPadding high, text indented. */
	public static TileMap create(int x, int y, int w, int h, int rowPadding, int indent, int maxEntries, BitmapFont font)
	{
		TileMap list = (TileMap) start(new TileMap(), x, y, w, h);
		list.rowPadding = rowPadding;
		list.indent = indent;
		list.entryIcons = new int[maxEntries];
		list.font = font;
		list.selectionColor = focusBackground;
		return list;
	}
	
	/** Fixed-size text box with a buffer of bufferSize chars; a log keeps its end in view. */
	public static TextBox create(int x, int y, int w, int h, String text, int bufferSize, BitmapFont font, boolean log)
	{
		TextBox box = (TextBox) start(new TextBox(), x, y, w, h);
		box.font = font;
		box.lineHeight = font.charHeight + 1;
		box.bufferSize = bufferSize;
		box.text = new char[bufferSize];
		box.wrapping = true;
		box.log = log;
		box.enabled = !log;
		setText(box, text);
		return box;
	}
	
	/** One-line input field for up to maxChars characters. */
	public static ThemedTextBox createField(int x, int y, int w, int h, int maxChars, BitmapFont font, int background)
	{
		ThemedTextBox field = (ThemedTextBox) start(new ThemedTextBox(), x, y, w, h);
		field.font = font;
		field.lineHeight = font.charHeight + 1;
		field.bufferSize = maxChars;
		field.text = new char[maxChars];
		field.editable = true;
		field.backgroundColor = field.focusBackgroundColor = background;
		return field;
	}
	
	public static Widget createBar(int x, int y, int w, int h)
	{
		return start(new Widget(), x, y, w, h);
	}
	
	/** Small frame, e.g. next to the drop amount field. */
	public static Widget create(int x, int y, int w, int h, Image icon)
	{
		return start(new Widget(), x, y, w, h);
	}
	
	/** Menu of up to maxItems items, each charHeight + rowPadding high. */
	public static SpriteGroup create(int x, int y, int paddingX, int paddingY, int rowPadding, int maxItems, BitmapFont font)
	{
		SpriteGroup menu = create(x, y, 0, 0, maxItems);
		menu.paddingX = paddingX;
		menu.paddingY = paddingY;
		menu.minHeight = font.charHeight + rowPadding;
		menu.font = font;
		return menu;
	}
	
	// ---- layout ------------------------------------------------------------------------------
	
	public static void setPadding(Widget w, int paddingX, int paddingY)
	{
		w.paddingX = paddingX;
		w.paddingY = paddingY;
		if(w instanceof TextBox && isLabel((TextBox) w))
			fit((TextBox) w, false);
		else if(w instanceof TextBox)
			refresh((TextBox) w);
	}
	
	/** Colors -1 are not drawn. The focus colors are used while the widget has the focus. */
	public static void setColors(Widget w, int border, int focusBorder, int background, int focusBackground)
	{
		w.foregroundColor = border;
		w.focusForegroundColor = focusBorder;
		w.backgroundColor = background;
		w.focusBackgroundColor = focusBackground;
	}
	
	public static void moveTo(Widget w, int x, int y)
	{
		w.x = x;
		w.y = y;
	}
	
	public static void centerHorizontally(Widget w, int left, int width)
	{
		w.x = left + (width - w.width) / 2;
	}
	
	public static void centerIn(Widget w, int x, int y, int width, int height)
	{
		w.x = x + (width - w.width) / 2;
		w.y = y + (height - w.height) / 2;
	}
	
	public static void setFont(TextBox box, BitmapFont font)
	{
		box.font = font;
		box.lineHeight = font.charHeight + 1;
		refresh(box);
	}
	
	/** Lays the text out again, e.g. after a size change. */
	public static void refresh(TextBox box)
	{
		box.textLines = layout(null, box, 0, 0, columns(box));
	}
	
	// ---- panels and menus --------------------------------------------------------------------
	
	/** Puts child at index (null removes the child there). */
	public static void addChild(SpriteGroup group, Widget child, int index)
	{
		if(group.children[index] != null)
			group.children[index].parent = null;
		group.children[index] = child;
		if(child != null)
			child.parent = group;
		if(index >= group.childCount)
			group.childCount = index + 1;
	}
	
	/** Sets the title, drawn centred at the top (every caller passes alignment 0). */
	public static void addTitle(SpriteGroup group, String title, BitmapFont font, int alignment)
	{
		group.title = title.toCharArray();
		group.font = font;
	}
	
	public static void setSelectedIndex(SpriteGroup group, int index)
	{
		group.selection = index;
	}
	
	public static int getSelectedIndex(SpriteGroup group)
	{
		return group.selection;
	}
	
	/** Sizes the panel around its title and children, in width and/or height. */
	public static void fitToContent(SpriteGroup group, boolean fitWidth, boolean fitHeight)
	{
		int right = group.title == null ? 0 : group.title.length * group.font.charWidth + 4;
		int bottom = 0;
		for(int i = 0; i < group.childCount; i++)
		{
			Widget c = group.children[i];
			if(c == null)
				continue;
			right = Math.max(right, c.x + c.width);
			bottom = Math.max(bottom, c.y + c.height);
		}
		if(fitWidth)
			group.width = right + 2 * (group.paddingX + 1);
		if(fitHeight)
			group.height = bottom + contentY(group) + group.paddingY + 1;
	}
	
	/**
	 * Key for a panel or menu: keys for the focused field or list go there; otherwise UP and DOWN
	 * move the focus over the enabled children. Returns whether the key was used.
	 */
	public static boolean processKey(SpriteGroup group, int gameAction, int keyCode)
	{
		Widget focused = group.selection >= 0 && group.selection < group.childCount ? group.children[group.selection] : null;
		if(focused instanceof ThemedTextBox && typeKey((ThemedTextBox) focused, gameAction, keyCode))
			return true;
		if(focused instanceof TileMap && (gameAction == Canvas.UP || gameAction == Canvas.DOWN))
		{
			handleListKey((TileMap) focused, gameAction, keyCode);
			return true;
		}
		if(gameAction == Canvas.UP)
			return moveFocus(group, -1);
		if(gameAction == Canvas.DOWN)
			return moveFocus(group, 1);
		return false;
	}
	
	private static boolean moveFocus(SpriteGroup group, int step)
	{
		for(int i = group.selection + step; i >= 0 && i < group.childCount; i += step)
		{
			Widget c = group.children[i];
			if(c != null && c.enabled && c.visible)
			{
				group.selection = i;
				return true;
			}
		}
		return false;
	}
	
	/** Moves the menu selection on UP/DOWN; on FIRE or the select soft key returns the id of the selected item, else -1. */
	public static int handleMenuKey(SpriteGroup menu, int gameAction, int keyCode)
	{
		if(gameAction == Canvas.FIRE || keyCode == Widget.softKeyCode)
			return menu.selection >= 0 && menu.selection < menu.childCount && menu.children[menu.selection] != null
				&& menu.children[menu.selection].enabled ? menu.selection : -1;
		processKey(menu, gameAction, keyCode);
		return -1;
	}
	
	/** Adds item id, or with text null enables it again. The two flags change nothing. */
	public static void addMenuItem(SpriteGroup menu, String text, int id, boolean a, boolean b)
	{
		if(text != null)
		{
			TextBox item = createLabel(0, 0, text, menu.font, false);
			item.drawShadow = false;
			addChild(menu, item, id);
		}
		menu.children[id].enabled = true;
		layoutMenu(menu);
	}
	
	/** A disabled item is hidden and passed over by the selection. */
	public static void disableMenuItem(SpriteGroup menu, int id, boolean a, boolean b)
	{
		if(menu.children[id] == null)
			return;
		menu.children[id].enabled = false;
		layoutMenu(menu);
	}
	
	public static void resetMenu(SpriteGroup menu, boolean a, boolean b)
	{
		for(int i = 0; i < menu.children.length; i++)
			menu.children[i] = null;
		menu.childCount = 0;
		menu.selection = -1;
		layoutMenu(menu);
	}
	
	/** Stacks the enabled items, gives them one width, sizes the menu and keeps the selection on an enabled item. */
	private static void layoutMenu(SpriteGroup menu)
	{
		int y = 0, w = 0;
		for(int i = 0; i < menu.childCount; i++)
		{
			TextBox item = (TextBox) menu.children[i];
			if(item == null)
				continue;
			item.visible = item.enabled;
			if(!item.enabled)
				continue;
			fit(item, false);
			item.x = 0;
			item.y = y;
			y += menu.minHeight;
			w = Math.max(w, item.width);
		}
		for(int i = 0; i < menu.childCount; i++)
			if(menu.children[i] != null)
			{
				menu.children[i].width = w;
				menu.children[i].height = menu.minHeight;
			}
		menu.width = w + 2 * (menu.paddingX + 1);
		menu.height = y + 2 * (menu.paddingY + 1);
		if(menu.selection < 0 || menu.selection >= menu.childCount || menu.children[menu.selection] == null
			|| !menu.children[menu.selection].enabled)
		{
			menu.selection = -1;
			moveFocus(menu, 1);
		}
	}
	
	// ---- text --------------------------------------------------------------------------------
	
	/** Sets the text of a box of fixed size. */
	public static void setText(TextBox box, String text)
	{
		setChars(box, text == null ? null : text.toCharArray());
	}
	
	/** Sets the text and sizes the box to it; keepRight keeps its right edge in place. */
	public static void setText(TextBox box, String text, boolean keepRight)
	{
		setText(box, text);
		fit(box, keepRight);
	}
	
	public static void appendText(TextBox box, String text)
	{
		appendText(box, text.toCharArray());
	}
	
	/** Appends; a label grows, and a full box of fixed size drops its oldest text. */
	public static void appendText(TextBox box, char[] text)
	{
		if(isLabel(box) && box.cursor + text.length > box.text.length)
		{
			char[] grown = new char[box.cursor + text.length];
			System.arraycopy(box.text, 0, grown, 0, box.cursor);
			box.text = grown;
		}
		int n = Math.min(text.length, box.text.length);
		int drop = box.cursor + n - box.text.length;
		if(drop > 0)
		{
			System.arraycopy(box.text, drop, box.text, 0, box.cursor - drop);
			box.cursor -= drop;
		}
		System.arraycopy(text, text.length - n, box.text, box.cursor, n);
		box.cursor += n;
		refresh(box);
	}
	
	/** Empties the box (also what releasing the name field does: the field is used again later). */
	public static void clearText(TextBox box)
	{
		box.cursor = 0;
		box.textLines = 0;
	}
	
	/** Sets the text from chars (null empties it); a label's buffer is the text, a fixed buffer keeps what fits. */
	public static void setChars(TextBox box, char[] text)
	{
		int n = text == null ? 0 : text.length;
		if(isLabel(box) && n != box.text.length)
			box.text = new char[n];
		n = Math.min(n, box.text.length);
		if(n > 0)
			System.arraycopy(text, 0, box.text, 0, n);
		box.cursor = n;
		refresh(box);
	}
	
	/** A copy of what was typed into the field. */
	public static char[] getInputChars(ThemedTextBox field)
	{
		char[] s = new char[field.cursor];
		System.arraycopy(field.text, 0, s, 0, field.cursor);
		return s;
	}
	
	/**
	 * Types a key into the field: keys 0..9 by multi-tap (digits only when numeric), other
	 * printable key codes as they are, and -8, 8 or LEFT deletes the last character. Returns
	 * whether the key was used.
	 */
	private static boolean typeKey(ThemedTextBox field, int gameAction, int keyCode)
	{
		if(!field.editable)
			return false;
		long now = System.currentTimeMillis();
		if(keyCode >= '0' && keyCode <= '9' && !field.numeric)
		{
			String keys = KEYS[keyCode - '0'];
			if(field == tapField && keyCode == tapKey && now - ThemedTextBox.lastUpdateTime < 1000 && field.cursor > 0)
				field.text[field.cursor - 1] = keys.charAt((keys.indexOf(field.text[field.cursor - 1]) + 1) % keys.length());
			else if(field.cursor < field.text.length)
				field.text[field.cursor++] = keys.charAt(0);
			tapField = field;
			tapKey = keyCode;
			ThemedTextBox.lastUpdateTime = now;
			return true;
		}
		tapKey = 0;
		if(keyCode == -8 || keyCode == 8 || (keyCode < 0 && gameAction == Canvas.LEFT))
		{
			if(field.cursor > 0)
				field.cursor--;
			return true;
		}
		if(keyCode >= 32 && keyCode < 256 && (!field.numeric || (keyCode >= '0' && keyCode <= '9')))
		{
			if(field.cursor < field.text.length)
				field.text[field.cursor++] = (char) keyCode;
			return true;
		}
		return false;
	}
	
	/** A label is sized to its text; boxes of fixed size wrap, and fields are fixed too. */
	private static boolean isLabel(TextBox box)
	{
		return !box.wrapping && !(box instanceof ThemedTextBox);
	}
	
	/** Characters that fit in a line of the box (a label has 2 more pixels of margin on each side). */
	private static int columns(TextBox box)
	{
		return Math.max(1, (box.width - 2 * box.paddingX - (box.wrapping ? 2 : 6)) / box.font.charWidth);
	}
	
	private static void fit(TextBox box, boolean keepRight)
	{
		int lines = layout(null, box, 0, 0, Integer.MAX_VALUE);
		int w = widest * box.font.charWidth + 2 * box.paddingX + 6;
		if(keepRight)
			box.x += box.width - w;
		box.width = w;
		box.height = Math.max(lines, 1) * box.lineHeight - 1 + 2 * box.paddingY + 4;
		box.textLines = lines;
	}
	
	/**
	 * Breaks the text into lines of at most cols characters (at '\n', or at the last space that fits)
	 * and counts them; with g set it draws them from (x, y), skipping the first lines of a log
	 * that does not fit.
	 */
	private static int layout(Graphics g, TextBox box, int x, int y, int cols)
	{
		BitmapFont font = box.font;
		int n = box.text == null ? 0 : box.cursor;
		int rows = (box.height - 2 * box.paddingY - 1) / box.lineHeight;
		int skip = g != null && box.log ? Math.max(0, box.textLines - rows) : 0;
		int line = 0;
		widest = 0;
		for(int i = 0; i < n; line++)
		{
			int end = i, space = -1;
			while(end < n && box.text[end] != '\n' && end - i < cols)
			{
				if(box.text[end] == ' ')
					space = end;
				end++;
			}
			int next = end;
			if(end < n && box.text[end] == '\n')
				next = end + 1;
			else if(end < n && space > i)
				next = (end = space) + 1;
			widest = Math.max(widest, end - i);
			if(g != null && line >= skip)
				for(int j = i; j < end; j++)
					font.drawChar(g, box.text[j], x + (j - i) * font.charWidth, y + (line - skip) * box.lineHeight);
			i = next;
		}
		return line;
	}
	
	// ---- lists -------------------------------------------------------------------------------
	
	public static void reset(TileMap list)
	{
		list.entries.removeAllElements();
		list.entryData.removeAllElements();
		list.selection = 0;
	}
	
	public static void addEntry(TileMap list, String text, Object data)
	{
		addEntry(list, text.toCharArray(), data);
	}
	
	/** Adds an entry with icon 0; a full list takes no more. */
	public static void addEntry(TileMap list, char[] text, Object data)
	{
		int n = list.entries.size();
		if(n >= list.entryIcons.length)
			return;
		list.entries.addElement(text);
		list.entryData.addElement(data);
		list.entryIcons[n] = 0;
	}
	
	public static void setEntryIcon(TileMap list, int entry, int icon)
	{
		list.entryIcons[entry] = icon;
	}
	
	public static void setIconImage(TileMap list, int icon, Image image, int srcX, int srcY)
	{
		list.iconImages[icon] = image;
		list.iconOffsets[icon][0] = srcX;
		list.iconOffsets[icon][1] = srcY;
	}
	
	/** Makes room for count icons of w x h pixels. */
	public static void setIconSize(TileMap list, int count, int w, int h)
	{
		list.iconImages = new Image[count];
		list.iconOffsets = new int[count][2];
		list.iconWidth = w;
		list.iconHeight = h;
	}
	
	public static void resizeList(TileMap list, int w, int h, int rowPadding, int indent)
	{
		list.width = w;
		list.height = h;
		list.rowPadding = rowPadding;
		list.indent = indent;
	}
	
	public static Object getSelectedItem(TileMap list)
	{
		return list.selection < list.entryData.size() ? list.entryData.elementAt(list.selection) : null;
	}
	
	/** Index of the selected entry, -1 when the list is empty. */
	public static int getListIndex(TileMap list)
	{
		return list.entries.isEmpty() ? -1 : list.selection;
	}
	
	public static char[] getSelectedText(TileMap list)
	{
		return list.selection < list.entries.size() ? (char[]) list.entries.elementAt(list.selection) : null;
	}
	
	public static void setListIndex(TileMap list, int index)
	{
		list.selection = index;
	}
	
	public static Object getEntryData(TileMap list, int entry)
	{
		return list.entryData.elementAt(entry);
	}
	
	public static char[] getEntryText(TileMap list, int entry)
	{
		return (char[]) list.entries.elementAt(entry);
	}
	
	/** The entry's icon: 1 for an unread message. */
	public static int getEntryIcon(TileMap list, int entry)
	{
		return list.entryIcons[entry];
	}
	
	/** Marks the entry read. */
	public static void markEntryRead(TileMap list, int entry)
	{
		list.entryIcons[entry] = 0;
	}
	
	public static void removeEntry(TileMap list, int entry)
	{
		list.entries.removeElementAt(entry);
		list.entryData.removeElementAt(entry);
		System.arraycopy(list.entryIcons, entry + 1, list.entryIcons, entry, list.entryIcons.length - entry - 1);
		if(list.selection > 0 && list.selection >= list.entries.size())
			list.selection = list.entries.size() - 1;
	}
	
	public static void setEntryText(TileMap list, char[] text, int entry)
	{
		list.entries.setElementAt(text, entry);
	}
	
	public static void handleListKey(TileMap list, int gameAction, int keyCode)
	{
		if(gameAction == Canvas.UP && list.selection > 0)
			list.selection--;
		else if(gameAction == Canvas.DOWN && list.selection < list.entries.size() - 1)
			list.selection++;
	}
	
	// ---- drawing -----------------------------------------------------------------------------
	
	/** Top of a panel's content area, below its padding and title. */
	private static int contentY(SpriteGroup group)
	{
		return group.paddingY + 1 + (group.title == null ? 0 : group.font.charHeight + 4);
	}
	
	private static int originX(Widget w)
	{
		int x = 0;
		for(Widget p = w.parent; p != null; p = p.parent)
			x += p.x + p.paddingX + 1;
		return x;
	}
	
	private static int originY(Widget w)
	{
		int y = 0;
		for(Widget p = w.parent; p != null; p = p.parent)
			y += p.y + contentY((SpriteGroup) p);
		return y;
	}
	
	/** Draws the widget and what it holds if it is visible; active draws the focus. */
	public static void drawWidget(Graphics g, Widget w, boolean active)
	{
		drawX = g.getClipX();
		drawY = g.getClipY();
		drawWidth = g.getClipWidth();
		drawHeight = g.getClipHeight();
		paint(g, w, originX(w), originY(w), active, active);
		g.setClip(drawX, drawY, drawWidth, drawHeight);
	}
	
	private static void clip(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(drawX, drawY, drawWidth, drawHeight);
		g.clipRect(x, y, w, h);
	}
	
	private static void paint(Graphics g, Widget w, int ox, int oy, boolean focused, boolean active)
	{
		if(w == null || !w.visible)
			return;
		int x = ox + w.x, y = oy + w.y;
		int bg = focused ? w.focusBackgroundColor : w.backgroundColor;
		int fg = focused ? w.focusForegroundColor : w.foregroundColor;
		clip(g, x, y, w.width + 2, w.height + 2);
		if(w.drawShadow && bg != -1)
		{
			g.setColor(0);
			g.fillRect(x + 2, y + 2, w.width, w.height);
		}
		if(w.drawBackground && bg != -1)
		{
			g.setColor(bg);
			g.fillRect(x, y, w.width, w.height);
		}
		if(w.drawBorder && fg != -1)
		{
			g.setColor(fg);
			g.drawRect(x, y, w.width - 1, w.height - 1);
		}
		if(w instanceof SpriteGroup)
		{
			SpriteGroup group = (SpriteGroup) w;
			if(group.title != null)
			{
				clip(g, x, y, w.width, w.height);
				group.font.drawCharArray(g, group.title, x + (w.width - group.title.length * group.font.charWidth) / 2, y + group.paddingY + 2);
			}
			for(int i = 0; i < group.childCount; i++)
				paint(g, group.children[i], x + group.paddingX + 1, y + contentY(group), active && i == group.selection, active);
		}
		else if(w instanceof TileMap)
			paintList(g, (TileMap) w, x, y, focused);
		else if(w instanceof TextBox)
			paintText(g, (TextBox) w, x, y, focused);
	}
	
	private static void paintText(Graphics g, TextBox box, int x, int y, boolean focused)
	{
		if(box.text == null)
			return;
		clip(g, x, y, box.width, box.height);
		BitmapFont font = box.font;
		if(box instanceof ThemedTextBox)
		{
			ThemedTextBox field = (ThemedTextBox) box;
			int cols = Math.max(1, (field.width - 2 * (field.paddingX + 1)) / font.charWidth - 1);
			int tx = x + field.paddingX + 1, ty = y + (field.height - font.charHeight) / 2;
			int i = Math.max(0, field.cursor - cols);
			for(int j = i; j < field.cursor; j++)
				font.drawChar(g, field.masked ? '*' : field.text[j], tx + (j - i) * font.charWidth, ty);
			if(focused && field.editable)
			{
				clip(g, x, y, box.width, box.height);
				g.setColor(field.textColor);
				g.fillRect(tx + (field.cursor - i) * font.charWidth, ty, 1, font.charHeight);
			}
			return;
		}
		if(box.wrapping)
			layout(g, box, x + box.paddingX + 1, y + box.paddingY + 1, columns(box));
		else
			layout(g, box, x + box.paddingX + 3, y + box.paddingY + 2, columns(box));
	}
	
	private static void paintList(Graphics g, TileMap list, int x, int y, boolean focused)
	{
		BitmapFont font = list.font;
		int rowHeight = font.charHeight + list.rowPadding;
		int rows = Math.max(1, (list.height - 2 * (list.paddingY + 1)) / rowHeight);
		int first = Math.max(0, list.selection - rows + 1);
		int tx = x + list.paddingX + 1, ty = y + list.paddingY + 1;
		int iconWidth = list.iconImages == null ? 0 : list.iconWidth;
		for(int i = first; i < list.entries.size() && i < first + rows; i++, ty += rowHeight)
		{
			if(focused && i == list.selection && list.selectionColor != -1)
			{
				clip(g, x, y, list.width, list.height);
				g.setColor(list.selectionColor);
				g.fillRect(tx, ty, list.width - 2 * (list.paddingX + 1), rowHeight);
			}
			int icon = list.entryIcons[i];
			if(iconWidth > 0 && icon < list.iconImages.length && list.iconImages[icon] != null)
			{
				int iy = ty + (rowHeight - list.iconHeight) / 2;
				clip(g, tx, iy, list.iconWidth, list.iconHeight);
				g.drawImage(list.iconImages[icon], tx - list.iconOffsets[icon][0], iy - list.iconOffsets[icon][1], Graphics.TOP | Graphics.LEFT);
			}
			clip(g, x, y, list.width, list.height);
			font.drawCharArray(g, (char[]) list.entries.elementAt(i), tx + iconWidth + list.indent, ty + (rowHeight - font.charHeight) / 2);
		}
	}
	
	/** Draws only the text of the box. */
	public static void drawText(Graphics g, TextBox box)
	{
		drawX = g.getClipX();
		drawY = g.getClipY();
		drawWidth = g.getClipWidth();
		drawHeight = g.getClipHeight();
		paintText(g, box, originX(box) + box.x, originY(box) + box.y, false);
		g.setClip(drawX, drawY, drawWidth, drawHeight);
	}
	
	/** Draws the bar with value / max of its inside filled in its focus border color. */
	public static void drawProgressBar(Graphics g, Widget bar, int value, int max)
	{
		drawWidget(g, bar, false);
		if(!bar.visible || max <= 0)
			return;
		int x = originX(bar) + bar.x + bar.paddingX + 1, y = originY(bar) + bar.y + bar.paddingY + 1;
		g.setColor(bar.focusForegroundColor);
		g.fillRect(x, y, (bar.width - 2 * (bar.paddingX + 1)) * value / max, bar.height - 2 * (bar.paddingY + 1));
	}
	
	/** Filled triangle around (x, y) pointing 0 up, 1 right, 2 down or 3 left. */
	public static void drawArrow(Graphics g, int direction, int x, int y, int size, int rgb)
	{
		int dx = direction == 1 ? 1 : direction == 3 ? -1 : 0;
		int dy = direction == 2 ? 1 : direction == 0 ? -1 : 0;
		g.setColor(rgb);
		g.fillTriangle(x + dx * size, y + dy * size, x - dx * size + dy * size, y - dy * size + dx * size,
			x - dx * size - dy * size, y - dy * size - dx * size);
	}
	
	public static void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}
	
	/** Sets the clip saved last; may be called more than once per save. */
	public static void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/** Sets the clip back to the rectangle given to setClip. */
	public static void resetClip(Graphics g)
	{
		g.setClip(screenX, screenY, screenWidth, screenHeight);
	}
	
	/**
	 * Re-runs the static initialization (CalraRel hook).
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("graphics.e");
	}
	
	/**
	 * Releases static state (CalraRel hook).
	 */
	public static void staticSuperCleaningRoutine()
	{
		screenX = screenY = screenWidth = screenHeight = 0;
		border = focusBorder = background = focusBackground = 0;
		clipX = clipY = clipWidth = clipHeight = 0;
		drawX = drawY = drawWidth = drawHeight = 0;
		tapField = null;
		tapKey = 0;
		widest = 0;
	}
}
