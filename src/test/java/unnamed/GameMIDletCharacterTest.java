package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;

/** Issue 7 in the set-2 client: the character list of an account on the stand-in, then into the world, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletCharacterTest {
	static GameCanvas canvas;
	static GameServer.Account account;

	@BeforeClass
	public static void logIn() throws Exception {
		canvas = (GameCanvas) Device.start("unnamed.GameMIDlet", true);
		account = Device.server.addAccount("player", "secret");
		account.chars.add(Device.server.newPlayer("Keeper", 0));
		account.chars.add(Device.server.newPlayer("Spare", 2));
		account.chars.get(0).exp = 500;
		GameMIDletWorldTest.logIn(canvas, 2);
	}

	/** The names in the client's character list. */
	static List<String> names() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object row : Device.<Vector<?>> peek(canvas, "characterList.entries"))
			names.add(new String((char[]) row));
		return names;
	}

	/** Moves the list's selection to this character, then opens the action menu at the given row. */
	static void act(String name, int row) throws Exception {
		Device.press(-1, -1, -1);
		while (Device.<Integer> peek(canvas, "characterList.selection") < names().indexOf(name))
			Device.press(-2);
		Device.press(-6);
		for (int i = 0; i < row; i++)
			Device.press(-2);
		Device.press(-5);
	}

	@Test
	public void a_createsACharacter() throws Exception {
		act("Keeper", 1); // Create New: 'fcp' answered by 'fco'
		Device.waitFor("the class list", () -> canvas.subState == 71);
		Device.press(-2, -5); // Elf
		Device.type("Rowan");
		Device.press(-6); // 'fcn', then 'fcg' for the list again
		Device.waitFor("the new character listed", () -> names().contains("Rowan"));
		assertEquals(3, account.chars.size());
		assertEquals("Rowan", account.chars.get(2).name);
		assertEquals(1, account.chars.get(2).cls);
	}

	@Test
	public void b_renamesACharacter() throws Exception {
		act("Rowan", 2); // Rename, with the name filled in
		assertEquals(73, canvas.subState);
		for (int i = 0; i < 5; i++)
			Device.press(-8);
		Device.type("Ash");
		Device.press(-6); // 'fcr'
		assertEquals("[Keeper, Spare, Ash]", names().toString());
		Device.waitFor("the stand-in renamed it", () -> account.chars.get(2).name.equals("Ash"));
	}

	@Test
	public void c_deletesACharacter() throws Exception {
		act("Spare", 3); // Delete: Really Delete?
		Device.press(-6); // 'fcd', answered by 'fcd', then the list again
		Device.waitFor("the character gone", () -> names().equals(java.util.Arrays.asList("Keeper", "Ash")));
		assertEquals(2, account.chars.size());
	}

	@Test
	public void d_entersTheWorld() throws Exception {
		GameServer.Player keeper = account.chars.get(0);
		act("Keeper", 0); // Select: 'fcc' answered by 'apci', then the loading screen
		Device.waitFor("the map", () -> canvas.screenState == 17 && Device.<Boolean> peek(canvas, "inWorld"));
		// the tile sets and the enemy sheet downloaded ('ais'), the top 5 ('fhr') and the map ('apr') received
		assertNotNull(Device.peek(canvas, "backgroundImage"));
		assertNotNull(Device.peek(canvas, "backImage1"));
		assertNotNull(Device.<Object[]> peek(canvas, "enemyImages")[0]);
		assertTrue(Device.textOf(Device.peek(canvas, "topFiveBox")).startsWith("1. Keeper"));
		byte[][] tiles = Device.peek(canvas, "tileFlags");
		for (int row = 0; row < GameServer.MAP_H; row++)
			for (int column = 0; column < GameServer.MAP_W; column++)
				assertEquals(Device.server.map[row][column], tiles[column][row]);
		// the own character ('fam' answered by its 'fao') where the stand-in has it
		assertEquals(keeper.x, (int) Device.<Integer> peek(canvas, "localPlayer.posX"));
		assertEquals(keeper.y, (int) Device.<Integer> peek(canvas, "localPlayer.posY"));
		assertEquals(keeper.id, (int) Device.<Integer> peek(canvas, "localPlayer.id"));
	}

	@Test
	public void e_entersAfterARestartThoughTheServerHasNoEnemySheet() throws Exception {
		// 'ail' announces the sheet with size 0 and no data follows: the loading goes on without it
		Device.<java.util.Map<String, byte[]>> peek(Device.server, "images").put("enemy0.png", new byte[0]);
		Device.press(-7, -2, -2, -2, -5, -6); // the game menu: Exit Game, Yes
		canvas = (GameCanvas) Device.restart();
		Device.press(-5);
		Device.waitFor("the server list", () -> canvas.screenState == 6 && names().size() > 0);
		Device.press(-5);
		Device.waitFor("the login menu", () -> canvas.screenState == 1);
		Device.press(-5, -6); // the login form, with the name and password of the last start
		Device.waitFor("the character list", () -> canvas.screenState == 11 && names().size() == 2);
		act("Keeper", 0);
		Device.waitFor("the map", () -> canvas.screenState == 17 && Device.<Boolean> peek(canvas, "inWorld"));
		assertNotNull(Device.peek(canvas, "backImage1"));
		assertNull(Device.<Object[]> peek(canvas, "enemyImages")[0]);
	}
}
