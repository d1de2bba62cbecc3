/*
 * Drives GraphicsUtil's widget helpers with key input as the emulator delivers it. A game action
 * (Canvas UP, DOWN, LEFT, FIRE or 0) is passed together with the raw key code. The widgets are a
 * form of two text fields, a list and a menu, all over a BitmapFont whose sheet image only reports
 * its width, since no pixels are read. Results are read back through GraphicsUtil getters or the
 * widgets' public fields.
 */
package graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GraphicsUtilTest {
	/** A font over a sheet of 72 glyph cells of 5x6 (no pixels are needed). */
	private static BitmapFont font() {
		// A width of 360 holds 72 cells of 5 pixels in one row, matching the 72 glyphs of 5x6
		// given to the font.
		BitmapFont font = new BitmapFont(new Image() {
			public int getWidth() {
				return 360;
			}
		}, 72, 5, 6, 26);
		// Fills charIndices, which the masked-drawing check below uses to find the glyph for '*'.
		font.mapStandardCharset(true);
		return font;
	}

	private static String typed(ThemedTextBox field) {
		return new String(GraphicsUtil.getInputChars(field));
	}

	@Test
	public void typingIntoTheFocusedField() {
		BitmapFont font = font();
		SpriteGroup form = GraphicsUtil.create(0, 0, 96, 40, 2);
		ThemedTextBox name = GraphicsUtil.createField(2, 2, 64, 14, 5, font, 0xCCCCCC);
		ThemedTextBox password = GraphicsUtil.createField(2, 20, 64, 14, 5, font, 0xCCCCCC);
		GraphicsUtil.addChild(form, name, 0);
		GraphicsUtil.addChild(form, password, 1);
		GraphicsUtil.setSelectedIndex(form, 0);

		// multi-tap: 4 4 4 is "i", then another key starts a new letter; 8 (and LEFT) deletes
		for (int key : new int[] { '4', '4', '4', '2', '2' })
			GraphicsUtil.processKey(form, 0, key);
		// Multi-tap trace: 4,4,4 cycles to "i"; the first 2 starts a new letter "a", and the
		// second 2 cycles it to "b".
		assertEquals("ib", typed(name));
		// Resetting the last key time makes the next 2 count as a new press after the multi-tap
		// pause, so it appends "a" instead of turning "b" into "c".
		ThemedTextBox.lastUpdateTime = 0;
		GraphicsUtil.processKey(form, 0, '2');
		assertEquals("iba", typed(name));
		GraphicsUtil.processKey(form, Canvas.LEFT, -3);
		GraphicsUtil.processKey(form, 0, -8);
		// LEFT and the raw code -8 each remove one character: "iba" becomes "i".
		assertEquals("i", typed(name));
		// keyboard letters go in as they are, up to the field's maximum length
		for (char c : "Xy_Z9w".toCharArray())
			GraphicsUtil.processKey(form, 0, c);
		// The field's maximum length of 5 keeps "i" plus "Xy_Z"; the "9" and "w" are dropped.
		assertEquals("iXy_Z", typed(name));

		// DOWN moves to the password field, whose characters are drawn as '*'
		assertEquals(true, GraphicsUtil.processKey(form, Canvas.DOWN, -2));
		for (char c : "abc".toCharArray())
			GraphicsUtil.processKey(form, 0, c);
		// Masking is set after typing to show it only changes drawing: the text read back below is
		// still "abc".
		password.masked = true;
		final StringBuffer drawn = new StringBuffer();
		// This Graphics records the clip origin and turns each drawImage call back into a glyph
		// index: the clip's offset from the sheet origin divided by 5 gives the column, and
		// divided by 6 gives the row, which is weighted by 72 cells per row.
		GraphicsUtil.drawWidget(new Graphics() {
			int clipX, clipY;

			public void setClip(int x, int y, int w, int h) {
				clipX = x;
				clipY = y;
			}

			public void drawImage(Image img, int x, int y, int anchor) {
				drawn.append((clipX - x) / 5 + (clipY - y) / 6 * 72).append(' ');
			}
		}, password, true);
		int star = font.charIndices['*'];
		assertEquals(star + " " + star + " " + star + " ", drawn.toString());
		assertEquals("abc", typed(password));
		// Unlike DOWN, FIRE on a text field is reported as not handled.
		assertEquals(false, GraphicsUtil.processKey(form, Canvas.FIRE, -5));
	}

	@Test
	public void listSelectionMovesByKeys() {
		BitmapFont font = font();
		TileMap list = GraphicsUtil.create(0, 0, 96, 82, 9, 2, 16, font);
		GraphicsUtil.addEntry(list, "Human", "h");
		GraphicsUtil.addEntry(list, "Elf", "e");
		GraphicsUtil.addEntry(list, "Dwarf".toCharArray(), "d");
		GraphicsUtil.setListIndex(list, 0);

		// Three DOWNs from the first of three entries stop at index 2, so the selection does not
		// wrap past the end.
		for (int i = 0; i < 3; i++)
			GraphicsUtil.handleListKey(list, Canvas.DOWN, -2);
		assertEquals(2, GraphicsUtil.getListIndex(list));
		GraphicsUtil.handleListKey(list, Canvas.UP, -1);
		assertEquals(1, GraphicsUtil.getListIndex(list));
		// getSelectedItem returns the value attached to the entry, and getSelectedText returns its
		// label as chars.
		assertEquals("e", GraphicsUtil.getSelectedItem(list));
		assertArrayEquals("Elf".toCharArray(), GraphicsUtil.getSelectedText(list));
	}

	@Test
	public void menuKeyReturnsTheIdAndPassesOverDisabledItems() {
		BitmapFont font = font();
		SpriteGroup menu = GraphicsUtil.create(0, 0, 1, 2, 4, 4, font);
		GraphicsUtil.addMenuItem(menu, "Use", 0, false, true);
		GraphicsUtil.addMenuItem(menu, "Equip", 1, false, true);
		GraphicsUtil.addMenuItem(menu, "Drop", 2, false, true);
		GraphicsUtil.disableMenuItem(menu, 1, false, true);
		GraphicsUtil.setSelectedIndex(menu, 0);
		// Makes the raw code -6 act as the soft key that confirms the current menu item.
		Widget.softKeyCode = -6;

		// DOWN from Use passes over the disabled Equip and lands on Drop; navigation returns -1
		// because nothing was chosen yet.
		assertEquals(-1, GraphicsUtil.handleMenuKey(menu, Canvas.DOWN, -2));
		assertEquals(2, GraphicsUtil.handleMenuKey(menu, Canvas.FIRE, -5));
		assertEquals(-1, GraphicsUtil.handleMenuKey(menu, Canvas.UP, -1));
		// UP passed over Equip back to Use, so the soft key returns id 0.
		assertEquals(0, GraphicsUtil.handleMenuKey(menu, 0, -6));
		// Adding id 1 again with null text makes Equip selectable: DOWN from Use now stops on it
		// and FIRE returns 1.
		GraphicsUtil.addMenuItem(menu, null, 1, false, true);
		GraphicsUtil.handleMenuKey(menu, Canvas.DOWN, -2);
		assertEquals(1, GraphicsUtil.handleMenuKey(menu, Canvas.FIRE, -5));
	}
}
