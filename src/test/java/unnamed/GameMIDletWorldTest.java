package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** Issue 8 in the set-2 client: in the world of the stand-in, walking, a trigger tile, another player, picking up, fighting, dying. */
public class GameMIDletWorldTest {
	static GameCanvas canvas;
	static GameServer.Player hero;

	/** From the intro through the server list and the login form ("player", "secret") to a list of this many characters. */
	static void logIn(GameCanvas canvas, int characters) throws Exception {
		Device.press(-5);
		Device.waitFor("the server list ('sgs')", () -> canvas.screenState == 6 && Device.<java.util.Vector<?>> peek(canvas, "characterList.entries").size() > 0);
		Device.press(-5);
		Device.waitFor("the login menu", () -> canvas.screenState == 1);
		Device.press(-5);
		Device.type("player");
		Device.press(-2);
		Device.type("secret");
		Device.press(-6);
		Device.waitFor("the character list ('fcg', 'fca')", () -> canvas.screenState == 11
				&& Device.<java.util.Vector<?>> peek(canvas, "characterList.entryData").size() == characters
				&& Device.<java.util.Vector<?>> peek(canvas, "characterList.entryData").lastElement() instanceof Powerup);
	}

	/**
	 * Logs in with a new account holding the one character given (set up on the stand-in by the caller) and chooses
	 * it; returns when the character stands on the map and takes keys.
	 */
	static GameCanvas enterWorld(GameCanvas canvas, GameServer.Player hero) throws Exception {
		Device.server.addAccount("player", "secret").chars.add(hero);
		logIn(canvas, 1);
		Device.press(-5);
		Device.waitFor("the map", () -> canvas.screenState == 17 && canvas.subState == 0 && Device.<Boolean> peek(canvas, "inWorld")
				&& Device.<Integer> peek(canvas, "mapUpdateCount") == 0 && Device.peek(canvas, "backpackSlots") != null
				&& Device.<Object[]> peek(canvas, "backpackSlots")[hero.items.size() - 1] != null);
		return canvas;
	}

	@BeforeClass
	public static void enter() throws Exception {
		canvas = (GameCanvas) Device.start("unnamed.GameMIDlet", true);
		// Below the wall of row 0, left of the trigger tile (column 6, row 2), with the herb at its feet and the guard near.
		hero = Device.server.newPlayer("Hero", 0);
		hero.x = 130;
		hero.y = 40;
		hero.items.get(1).equipped = 1; // the Sword in hand
		Device.server.ground.get(0).x = 130;
		Device.server.ground.get(0).y = 50;
		Device.server.guard.x = 100;
		Device.server.guard.y = 70;
		enterWorld(canvas, hero);
	}

	static int[] position() throws Exception {
		return new int[] { Device.<Integer> peek(canvas, "localPlayer.posX"), Device.<Integer> peek(canvas, "localPlayer.posY") };
	}

	@Test
	public void walksUpUntilTheWallStopsIt() throws Exception {
		int y;
		do { // up until a hold moves it no more
			y = position()[1];
			Device.hold(-1, 1500);
		} while (position()[1] != y);
		// Row 0 (y 0 to 23) is blocked: the box stopped less than one 3-px step below it.
		assertTrue("stopped at " + y, y >= 23 && y < 26);
		// the stand-in got the moves ('fmo')
		int stop = y;
		Device.waitFor("the stand-in has the position", () -> hero.y == stop && hero.x == position()[0]);
	}

	@Test
	public void steppingOnTheTriggerTileFiresIt() throws Exception {
		Device.hold(-2, 1500);
		// 'frtp' with the tile, answered by 'ftt' 500
		Device.waitFor("the trigger's message", () -> Device.textOf(Device.peek(canvas, "noticeBox")).equals("You have pressed a button."));
	}

	@Test
	public void seesAnotherPlayerComeMoveAndLeave() throws Exception {
		GameServer.Player visitor = Device.server.newPlayer("Visitor", 1);
		Device.server.addAccount("visitor", "secret").chars.add(visitor);
		Socket[] other = Device.otherPlayer("visitor", "secret", visitor.id);
		Hashtable<?, ?> actors = Device.peek(canvas, "actorsById");
		Device.waitFor("the visitor shown", () -> actors.containsKey("" + visitor.id));
		Device.sendAs(other, "fmo", 0, 0, 0, 0, 1, 0, 70, 0, 60);
		Device.waitFor("the visitor moved", () -> Device.<Integer> peek(actors.get("" + visitor.id), "posX") == 70);
		other[1].close();
		other[0].close();
		Device.waitFor("the visitor gone ('fro')", () -> !actors.containsKey("" + visitor.id));
	}

	@Test
	public void picksUpTheItemAtItsFeet() throws Exception {
		GameServer.Item herb = Device.server.ground.get(0);
		Device.press(-5);
		// 'fti' answered by 'fro' and 'fai': the herb is in the bag on both sides
		Device.waitFor("the herb in the bag", () -> Device.<Object[]> peek(canvas, "backpackSlots")[2] != null);
		assertEquals(herb.id, ((Bonus) Device.<Object[]> peek(canvas, "backpackSlots")[2]).id);
		assertTrue(hero.items.contains(herb));
		assertFalse(Device.server.ground.contains(herb));
	}

	@Test
	public void attacksTheGuardToAKill() throws Exception {
		Device.press(-6, -5); // the action bar, then Fight: choose a target
		while (!Device.textOf(Device.peek(canvas, "targetLabel")).startsWith("Guard"))
			Device.press(-4);
		Device.press(-5);
		assertEquals(30, canvas.subState);
		assertEquals("Sword", ((Bonus) Device.<Object[]> peek(canvas, "equipSlots")[0]).name);
		for (int hit = 0; hit < 8 && hero.exp == 0; hit++) {
			Device.press(-5); // 'fap'; the stand-in answers with hits ('fhp') and, at the end, the kill ('fck')
			Thread.sleep(1200);
		}
		// experience for the kill ('fpi') and a level up ('fil')
		Device.waitFor("the experience", () -> Device.<Integer> peek(canvas, "localPlayer.experience") == 300);
		assertEquals(2, (int) Device.<Integer> peek(canvas, "localPlayer.level"));
		assertEquals(5, (int) Device.<Integer> peek(canvas, "localPlayer.attributePoints"));
		assertFalse(Device.<Hashtable<?, ?>> peek(canvas, "actorsById").containsKey("" + Device.server.guard.id));
		Device.press(-7, -7);
	}

	@Test
	public void diesAndRevives() throws Exception {
		GameServer.Player killer = Device.server.newPlayer("Killer", 3);
		Device.server.addAccount("killer", "secret").chars.add(killer);
		Socket[] other = Device.otherPlayer("killer", "secret", killer.id);
		hero.hp = 1;
		Device.sendAs(other, "fap", 0, 0, 0, 0, hero.id >> 24, hero.id >> 16, hero.id >> 8, hero.id);
		// killed ('fck' with its own id): the death screen
		Device.waitFor("You died", () -> canvas.screenState == 24 && Device.textOf(Device.peek(canvas, "messageBox")).equals("You died"));
		Device.press(-5);
		// 'frr', answered by 'fpr': back on the map with full health
		Device.waitFor("revived", () -> canvas.screenState == 17);
		assertEquals(hero.maxHp, (int) Device.<Integer> peek(canvas, "localPlayer.health"));
		assertEquals(hero.maxHp, hero.hp);
		other[1].close();
		other[0].close();
	}
}
