package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;

/** Issue 8 in set 1: in the world, one job after another in one run of FantasyWorlds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FantasyWorldsWorldTest {
	static GameScreen s;
	static GameServer.Player me, guest;
	static java.net.Socket[] guestLink;

	@BeforeClass
	public static void start() throws Exception {
		s = (GameScreen) Device.start("unnamed.FantasyWorlds", true);
		me = Device.server.newPlayer("Walker", 0);
		me.items.get(1).equipped = 1; // the Sword in hand
		Device.server.map[1][12] = (byte) (0x80 | 0x20 | 1); // a wall in row 1, for fa_ and fb_
		Device.server.addAccount("walker", "secret").chars.add(me);
		Device.logIn(s, "walker", true);
	}

	static Coin player() throws Exception {
		return (Coin) Device.peek(s, "player");
	}

	static Hashtable<?, ?> characters() throws Exception {
		return (Hashtable<?, ?>) Device.peek(s, "characterTable");
	}

	@Test
	public void a_picksUpTheItemAtItsFeet() throws Exception {
		GameServer.Item herb = Device.server.ground.get(0);
		Device.waitFor("the herb on the ground", () -> ((Hashtable<?, ?>) Device.peek(s, "itemTable")).containsKey("" + herb.id));
		Device.press(-5);
		Device.waitFor("the herb in the bag", () -> me.items.contains(herb));
		Device.waitFor("the herb in the inventory", () -> ((Enemy[]) Device.peek(s, "inventory"))[2] != null);
		assertEquals("Herb", ((Enemy[]) Device.peek(s, "inventory"))[2].name);
		assertFalse(Device.server.ground.contains(herb));
	}

	@Test
	public void b_diesAndRevives() throws Exception {
		me.hp = 1; // the guard's blow back kills
		Device.press(-6, -5); // action menu: Fight
		Device.waitFor("the target choice", () -> s.screenState == 29);
		Device.press(-5, -5);
		Device.waitFor("death", () -> s.gameState == 24 && s.overlayState == 5);
		assertEquals(0, player().health);
		Device.press(-5); // REVIVE
		Device.waitFor("the game again", () -> s.gameState == 17 && (Boolean) Device.peek(s, "active"));
		assertEquals(me.maxHp, player().health);
	}

	@Test
	public void c_attacksTheGuardToAKill() throws Exception {
		String guard = "" + Device.server.guard.id;
		Device.press(-6, -5); // action menu: Fight
		Device.waitFor("the target choice", () -> s.screenState == 29);
		Device.press(-5); // the guard, the only one in reach
		Device.waitFor("the attack", () -> s.screenState == 30);
		assertEquals("Sword", ((Enemy[]) Device.peek(s, "equipment"))[0].name);
		for (int i = 0; i < 30 && characters().containsKey(guard); i++)
			Device.press(-5); // attack, as often as the weapon allows
		Device.waitFor("the kill", () -> !characters().containsKey(guard));
		Device.waitFor("the experience and level", () -> player().level == 2);
		assertEquals(300, player().experience);
		assertEquals(5, player().attributePoints);
	}

	@Test
	public void d_triggersATile() throws Exception {
		// right along row 2 until the box reaches the trigger tile (6, 2): frtp, answered by ftt
		Device.display().keyPressed(-4);
		Device.waitFor("the trigger's answer", () -> Device.textOf(Device.peek(s, "messageList")).equals("You have pressed a button."));
		Device.display().keyReleased(-4);
		assertTrue(player().posX + 19 >= 6 * 24);
	}

	@Test
	public void e_walksUntilAWallStopsIt() throws Exception {
		Device.hold(-1, 3000); // up, towards the map's edge: a row of blocked tiles
		Device.waitFor("the move on the server", () -> me.y == player().posY);
		assertEquals(23, player().posY); // one step more would enter the blocked row 0
	}

	@Test
	public void f_seesAnotherPlayerComeMoveAndLeave() throws Exception {
		GameServer.Player other = Device.server.newPlayer("Visitor", 1);
		Device.server.addAccount("visitor", "secret").chars.add(other);
		String id = "" + other.id;
		java.net.Socket[] visitor = Device.otherPlayer("visitor", "secret", other.id);
		Device.waitFor("the visitor on the map", () -> characters().containsKey(id));
		Device.sendAs(visitor, "fmo", new byte[] { 0, 0, 0, 0, 1, 0, 60, 0, 40 });
		Device.waitFor("the visitor's step", () -> ((Coin) characters().get(id)).posX == 60);
		visitor[1].close();
		visitor[0].close();
		Device.waitFor("the visitor gone", () -> !characters().containsKey(id));
	}

	@Test
	public void fa_doesNotHitThroughAWall() throws Exception {
		Device.press(-7, -7); // out of the fight's target choice, still open since c_
		Device.display().keyPressed(-4); // right along row 1 until the wall (12, 1) stops it
		Device.waitFor("the wall", () -> player().posX + 18 >= 12 * 24 - 3);
		Device.display().keyReleased(-4);
		guest = Device.server.newPlayer("Guest", 1);
		Device.server.addAccount("guest", "secret").chars.add(guest);
		guestLink = Device.otherPlayer("guest", "secret", guest.id);
		int x = player().posX + 48, y = player().posY; // in the Sword's reach, on the wall's far side
		Device.sendAs(guestLink, "fmo", new byte[] { 0, 0, 0, 0, 3, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y });
		Device.waitFor("the guest beyond the wall", () -> characters().containsKey("" + guest.id) && ((Coin) characters().get("" + guest.id)).posX == x);
		Device.press(-6, -5, -5); // action menu: Fight, the guest
		Device.waitFor("the attack", () -> s.screenState == 30);
		Device.press(-5);
		Thread.sleep(1000);
		assertTrue((Boolean) Device.peek(s, "cannotAttack"));
		assertEquals(guest.maxHp, guest.hp);
	}

	@Test
	public void fb_keepsTheTargetChoiceWhenEveryoneWalksOff() throws Exception {
		Device.press(-7); // back to the target choice
		Device.waitFor("the target choice", () -> s.screenState == 29);
		Device.sendAs(guestLink, "fmo", new byte[] { 0, 0, 0, 0, 3, 0, 30, 0, (byte) 200 }); // far out of view
		Device.waitFor("no one left in the choice", () -> java.util.Arrays.stream((Coin[]) Device.peek(s, "actorSlots")).allMatch(c -> c == null));
		Device.press(-4); // the next one
		assertTrue((Integer) Device.peek(s, "selectedIndex") < 16);
		Device.press(-7);
		Device.waitFor("the map", () -> s.screenState == 0);
	}

	/** Issue 11's last job: with the server gone, the client tells so after its own check. */
	@Test
	public void g_tellsWhenTheServerIsGone() throws Exception {
		Device.server.stop();
		Device.waitFor("the failure", () -> s.screenState == 50 && Device.textOf(Device.peek(s, "messageBox")).equals("Server connection failed.\nExit."));
		Device.press(-5);
		Device.waitFor("the end", () -> s.gameState == 20);
	}
}
