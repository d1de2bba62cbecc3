package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import graphics.GraphicsUtil;
import graphics.TileMap;
import server.GameServer;

/** Issue 7 in set 1: the character list jobs and entering the world, in one run of FantasyWorlds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FantasyWorldsCharacterTest {
	static GameScreen s;
	static List<GameServer.Player> chars;

	@BeforeClass
	public static void start() throws Exception {
		s = (GameScreen) Device.start("unnamed.FantasyWorlds", true);
		chars = Device.server.addAccount("maker", "secret").chars;
		Device.logIn(s, "maker", false);
	}

	static int listed() throws Exception {
		return ((TileMap) Device.peek(s, "listBox")).entries.size();
	}

	@Test
	public void a_createsACharacter() throws Exception {
		Device.press(-6, -2, -5); // Options, New character
		Device.waitFor("the class choice", () -> s.screenState == 71);
		Device.press(-2, -5); // the second class
		Device.type("Arwen");
		Device.press(-6);
		Device.waitFor("the new character in the list", () -> listed() == 1);
		assertEquals("Arwen", chars.get(0).name);
		assertEquals(1, chars.get(0).cls);
	}

	@Test
	public void b_renamesIt() throws Exception {
		Device.press(-6, -2, -2, -5); // Options, Rename
		Device.press(-3, -3, -3, -3, -3);
		Device.type("Elwen");
		Device.press(-6);
		Device.waitFor("the new name on the server", () -> chars.get(0).name.equals("Elwen"));
		assertEquals("Elwen", new String(GraphicsUtil.getEntryText((TileMap) Device.peek(s, "listBox"), 0)));
	}

	@Test
	public void c_deletesIt() throws Exception {
		Device.press(-6, -2, -2, -2, -5); // Options, Delete
		Device.press(-6); // Really Delete? yes
		Device.waitFor("an empty list", () -> listed() == 0 && s.screenState == 0);
		assertTrue(chars.isEmpty());
	}

	@Test
	public void d_entersTheWorld() throws Exception {
		chars.add(Device.server.newPlayer("Borin", 2));
		Device.press(-6, -2, -5); // Options, New character, then Cancel: the list is asked for again
		Device.waitFor("the class choice", () -> s.screenState == 71);
		Device.press(-7);
		Device.waitFor("the character in the list", () -> listed() == 1);
		// the stand-in has no second tile set: its header announces no data, and the world opens without it
		Device.<java.util.Map<String, byte[]>>peek(Device.server, "images").put("back1.png", new byte[0]);
		Device.press(-5);
		Device.waitFor("the map", () -> s.gameState == 17 && (Boolean) Device.peek(s, "active"));
		assertEquals(chars.get(0).id, Device.server.sessions.get(0).player.id);
		// on the way: the top 5 from the stand-in and its tile set and enemy sheet
		assertTrue(Device.textOf(Device.peek(s, "topListLabel")).contains("Borin"));
		assertTrue(((java.util.Hashtable<?, ?>) Device.peek(s, "imageCache")).containsKey("back0.png"));
		assertTrue(((java.util.Hashtable<?, ?>) Device.peek(s, "imageCache")).containsKey("enemy0.png"));
		assertTrue(!((java.util.Hashtable<?, ?>) Device.peek(s, "imageCache")).containsKey("back1.png"));
	}
}
