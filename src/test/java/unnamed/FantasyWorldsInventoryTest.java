/*
 * Plays one FantasyWorlds session in a headless emulator against the in-process GameServer. The
 * player "Trader" logs in, and the tests, run in name order, use, sell, equip and drop its items,
 * then spend a point and buy. Client state is read through Device.peek and compared with the
 * server's Player and Item records. Each step waits for the server change before asserting, and
 * most close the window with -7 so the next starts from the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;

/** Issue 9 in set 1: backpack, character sheet and shop, one job after another in one run of FantasyWorlds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FantasyWorldsInventoryTest {
	static GameScreen s;
	static GameServer.Player me;
	static GameServer.Item potion, sword;

	@BeforeClass
	public static void start() throws Exception {
		s = (GameScreen) Device.start("unnamed.FantasyWorlds", true);
		me = Device.server.newPlayer("Trader", 0);
		// One attribute point, so the character-sheet test can spend exactly one.
		me.points = 1;
		// The first two items the server gives a new player are taken as the potion and the sword
		// that the tests act on.
		potion = me.items.get(0);
		sword = me.items.get(1);
		Device.server.addAccount("trader", "secret").chars.add(me);
		Device.logIn(s, "trader", true);
	}

	/**
	 * The client's backpack slots, read by reflection.
	 */
	static Enemy[] bag() throws Exception {
		return (Enemy[]) Device.peek(s, "inventory");
	}

	/** Opens the backpack from the map, moves right to slot, opens its options and moves down steps. */
	static void itemOption(int slot, int steps) throws Exception {
		Device.press(-6, -2, -5); // action menu: Inventory
		for (int i = 0; i < slot; i++)
			Device.press(-4);
		Device.press(-5);
		for (int i = 0; i < steps; i++)
			Device.press(-2);
		Device.press(-5);
	}

	@Test
	public void a_usesAPotion() throws Exception {
		itemOption(0, 0); // Use
		Device.waitFor("one potion less on the server", () -> potion.count == 2);
		assertEquals(2, bag()[0].amount);
		Device.press(-7); // close the backpack
	}

	@Test
	public void b_offersPotionsForSaleAndCancels() throws Exception {
		itemOption(0, 1); // Sale Offer..
		Device.waitFor("the amount box", () -> s.screenState == 90);
		// Confirms the amount as proposed, which is the whole stack of two.
		Device.press(-5); // the whole stack, as offered
		Device.waitFor("the offer on the server", () -> potion.forSale == 2);
		assertEquals(1, bag()[0].onSale);
		Device.press(-5, -2, -5); // options: Cancel Sale
		Device.waitFor("the offer withdrawn", () -> potion.forSale == 0);
		assertEquals(0, bag()[0].onSale);
		Device.press(-7);
	}

	@Test
	public void c_equipsAndUnequipsTheSword() throws Exception {
		itemOption(1, 0); // Equip
		Device.waitFor("the sword equipped on the server", () -> sword.equipped == 1);
		// The equipment slot must hold the very object from the backpack slot, not a copy.
		assertSame(bag()[1], ((Enemy[]) Device.peek(s, "equipment"))[0]);
		Device.press(-5, -5); // options: UnEquip
		Device.waitFor("the sword unequipped on the server", () -> sword.equipped == 0);
		assertEquals(null, ((Enemy[]) Device.peek(s, "equipment"))[0]);
		Device.press(-7);
	}

	@Test
	public void d_dropsThePotions() throws Exception {
		itemOption(0, 2); // Drop
		Device.waitFor("the amount box", () -> s.screenState == 94);
		Device.press(-5);
		Device.waitFor("the potions on the ground", () -> Device.server.ground.stream().anyMatch(it -> it.name.equals("Potion") && it.count == 2));
		// After the drop the sword moves up into slot 0, so the backpack closes gaps.
		assertEquals("Sword", bag()[0].name);
		assertTrue(!me.items.contains(potion));
		Device.press(-7);
	}

	@Test
	public void e_spendsAnAttributePoint() throws Exception {
		Coin player = (Coin) Device.peek(s, "player");
		Device.press(-6, -2, -2, -5); // action menu: Character
		Device.waitFor("the character sheet", () -> s.screenState == 77);
		Device.press(-6); // Add Point to health
		Device.waitFor("the point spent on the server", () -> me.points == 0);
		// The point raises maximum health to 110 on both sides, while current health stays at 100.
		assertEquals(110, me.maxHp);
		assertEquals(110, player.maxHealth);
		assertEquals(100, player.health);
		Device.press(-7);
	}

	@Test
	public void f_buysFromTheShop() throws Exception {
		Device.press(-6, -2, -2, -2, -2, -5); // action menu: Trade
		Device.waitFor("the owner choice", () -> s.screenState == 80);
		Device.press(-4, -5); // the next one: the Elder, who sells
		// Waits for the three entries of the Elder's stock to arrive.
		Device.waitFor("the shop list", () -> (Integer) Device.peek(s, "buyListCount") == 3);
		Device.press(-4, -5); // the potion
		Device.waitFor("the potion in the bag", () -> me.items.stream().anyMatch(it -> it.name.equals("Potion")));
		// Server and client must agree on the gold left after buying.
		assertEquals(90, me.gold);
		assertEquals(90, ((Coin) Device.peek(s, "player")).gold);
	}

	@Test
	public void g_cannotBuyWithoutTheGold() throws Exception {
		// Continues in the shop that the previous test left open, so this test depends on running
		// right after it.
		Device.press(-4, -5); // the helmet, 500 gold
		Device.waitFor("the refusal", () -> s.overlayState == 1 && Device.textOf(Device.peek(s, "messageBox")).equals("You don't have enough\ngold!"));
		// Leaves time for any purchase sent anyway to reach the server before checking that gold
		// and items are unchanged.
		Thread.sleep(500);
		assertEquals(90, me.gold);
		assertTrue(me.items.stream().noneMatch(it -> it.name.equals("Helmet")));
	}
}
