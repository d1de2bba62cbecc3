package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** Issue 9 in the set-2 client: the backpack, the character sheet and the Elder's shop, in the world of the stand-in. */
public class GameMIDletInventoryTest {
	static GameCanvas canvas;
	static GameServer.Player hero;
	static GameServer.Item potion, sword, stones, gem;

	@BeforeClass
	public static void enter() throws Exception {
		canvas = (GameCanvas) Device.start("unnamed.GameMIDlet", true);
		hero = Device.server.newPlayer("Hero", 0);
		hero.hp = 80;
		hero.points = 3;
		potion = hero.items.get(0);
		sword = hero.items.get(1);
		hero.items.add(stones = Device.server.newItem("Stone", 1, 1, 12));
		hero.items.add(gem = Device.server.newItem("Gem", 1, 30, 2));
		hero.items.add(Device.server.newItem("Axe", 2, 40, 1));
		hero.items.add(Device.server.newItem("Helmet", 5, 500, 1));
		GameMIDletWorldTest.enterWorld(canvas, hero);
	}

	@After
	public void backToTheMap() throws Exception {
		Device.press(-7);
		Device.waitFor("the map", () -> canvas.subState == 0 && canvas.subState2 == 0);
	}

	static Bonus slot(int index) throws Exception {
		return (Bonus) Device.<Object[]> peek(canvas, "backpackSlots")[index];
	}

	/** Opens the backpack (key 3), moves to the slot and chooses the row of its item menu. */
	static void choose(int index, int row) throws Exception {
		if (canvas.subState != 10)
			Device.press('3');
		while (Device.<Integer> peek(canvas, "backpackCursor") < index)
			Device.press(-4);
		while (Device.<Integer> peek(canvas, "backpackCursor") > index)
			Device.press(-3);
		Device.press(-5);
		for (int i = 0; i < 7 && Device.<Integer> peek(canvas, "itemMenu.selection") != row; i++)
			Device.press(-2);
		Device.press(-5);
	}

	/** Opens the Elder's shop from the action bar (Trade), with its goods listed ('fbr' answered by 'fbl' and 'fle'). */
	static void openShop() throws Exception {
		Device.press(-6);
		while (Device.<Integer> peek(canvas, "actionBarSlot") != 4)
			Device.press(-4);
		Device.press(-5);
		while (!Device.textOf(Device.peek(canvas, "targetLabel")).startsWith("Elder"))
			Device.press(-4);
		Device.press(-5);
		Device.waitFor("the goods", () -> Device.<Integer> peek(canvas, "shopCount") == 3);
	}

	@Test
	public void usesAnItem() throws Exception {
		int potions = potion.count;
		choose(0, 0); // the potion: Use ('frti')
		Device.waitFor("the stand-in used it", () -> potion.count == potions - 1);
		assertEquals(90, hero.hp);
		assertEquals(potions - 1, slot(0).count);
		Device.waitFor("the health gained ('fpi')", () -> Device.<Integer> peek(canvas, "localPlayer.health") == 90);
	}

	@Test
	public void equipsAndUnequips() throws Exception {
		choose(1, 1); // the sword: Equip ('fqa')
		Device.waitFor("equipped on the stand-in", () -> sword.equipped == 1);
		assertSame(slot(1), Device.<Object[]> peek(canvas, "equipSlots")[0]);
		choose(1, 2); // UnEquip ('fqr')
		Device.waitFor("unequipped on the stand-in", () -> sword.equipped == 0);
		assertNull(Device.<Object[]> peek(canvas, "equipSlots")[0]);
	}

	@Test
	public void swapsAWeaponKeepingWhatNeedsItsSkill() throws Exception {
		// the stand-in's records carry no skill: here the Sword and the Axe each give 10 and the Helmet needs 20 (2 * 10)
		slot(1).skill = 10;
		slot(4).skill = 10;
		slot(5).requiredSkill = 2;
		choose(1, 1); // the Sword: Equip, skill 10 + 10
		choose(5, 1); // the Helmet: Equip
		choose(4, 1); // the Axe in the Sword's place: skill 20 again, the Helmet stays
		assertSame(slot(4), Device.<Object[]> peek(canvas, "equipSlots")[0]);
		assertSame(slot(5), Device.<Object[]> peek(canvas, "equipSlots")[2]);
		choose(4, 2); // UnEquip the Axe: the Helmet goes with it
		assertNull(Device.<Object[]> peek(canvas, "equipSlots")[2]);
	}

	@Test
	public void dropsAnAmount() throws Exception {
		choose(2, 5); // the 12 stones: Drop, the amount filled in with the stack
		assertEquals("12", Device.textOf(Device.peek(canvas, "dropUnitsField")));
		Device.press(-2); // DOWN: 10
		Device.press(-5); // 'fdi'
		Device.waitFor("the stand-in dropped 10", () -> stones.count == 2);
		assertEquals(2, slot(2).count);
		GameServer.Item dropped = Device.server.ground.get(Device.server.ground.size() - 1);
		assertEquals("Stone", dropped.name);
		assertEquals(10, dropped.count);
	}

	@Test
	public void offersForSaleAndCancels() throws Exception {
		choose(3, 3); // the 2 gems: Sale Offer.., the amount filled in with the stack
		assertEquals("2", Device.textOf(Device.peek(canvas, "saleUnitsField")));
		Device.press(-6); // 'fio'
		Device.waitFor("on sale at the stand-in", () -> gem.forSale == 2);
		assertEquals(1, slot(3).forSale);
		choose(3, 4); // Cancel Sale ('foc', answered by 'fic')
		Device.waitFor("off sale at the stand-in", () -> gem.forSale == 0);
		assertEquals(0, slot(3).forSale);
		assertEquals(2, slot(3).count);
	}

	@Test
	public void spendsAnAttributePoint() throws Exception {
		Device.press('7'); // the character sheet, on its first row: health
		assertEquals(77, canvas.subState);
		Device.press(-5); // 'fia'
		assertEquals(110, (int) Device.<Integer> peek(canvas, "localPlayer.maxHealth"));
		assertEquals(2, (int) Device.<Integer> peek(canvas, "localPlayer.attributePoints"));
		Device.waitFor("the stand-in raised it", () -> hero.maxHp == 110 && hero.points == 2);
	}

	@Test
	public void buysFromTheShop() throws Exception {
		int potions = potion.count;
		openShop();
		Device.press(-4); // the potion, 10 gold
		Device.press(-5); // 'fbo', answered by 'fuic' (onto the stack)
		Device.waitFor("the stand-in sold it", () -> hero.gold == 90 && potion.count == potions + 1);
		assertEquals(90, (int) Device.<Integer> peek(canvas, "localPlayer.gold"));
		Device.waitFor("the stack grown", () -> slot(0).count == potions + 1);
	}

	@Test
	public void refusesToBuyWithoutEnoughGold() throws Exception {
		int gold = hero.gold;
		openShop();
		Device.press(-4, -4); // the helmet, 500 gold
		Device.press(-5);
		assertEquals("You don't have enough\ngold!", Device.textOf(Device.peek(canvas, "messageBox")));
		Device.press(-5);
		assertEquals(gold, (int) Device.<Integer> peek(canvas, "localPlayer.gold"));
		assertEquals(gold, hero.gold);
		assertEquals(6, hero.items.size());
	}
}
