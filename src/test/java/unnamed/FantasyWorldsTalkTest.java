package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import graphics.GraphicsUtil;
import graphics.TileMap;
import server.GameServer;

/** Issue 10 in set 1: talk, NPC dialogue and quests, one job after another in one run of FantasyWorlds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FantasyWorldsTalkTest {
	static GameScreen s;
	static GameServer.Player me, other;
	static Socket[] visitor;

	@BeforeClass
	public static void start() throws Exception {
		s = (GameScreen) Device.start("unnamed.FantasyWorlds", true);
		me = Device.server.newPlayer("Talker", 0);
		Device.server.addAccount("talker", "secret").chars.add(me);
		other = Device.server.newPlayer("Visitor", 1);
		other.x = 70;
		Device.server.addAccount("visitor", "secret").chars.add(other);
		Device.logIn(s, "talker", true);
		visitor = Device.otherPlayer("visitor", "secret", other.id);
		Device.waitFor("the visitor on the map", () -> ((java.util.Hashtable<?, ?>) Device.peek(s, "characterTable")).containsKey("" + other.id));
	}

	/** From the map: the action menu's Talk, then the talk menu's entry. */
	static void talk(int entry) throws Exception {
		Device.press(-6, -2, -2, -2, -5);
		for (int i = 0; i < entry; i++)
			Device.press(-2);
		Device.press(-5);
	}

	/** Moves the choice of characters in reach on to the one with this name, and takes it. */
	static void choose(String name) throws Exception {
		for (int i = 0; i < 4 && !Device.textOf(Device.peek(s, "statusLabel")).startsWith(name); i++)
			Device.press(-4);
		assertTrue(Device.textOf(Device.peek(s, "statusLabel")).startsWith(name));
		Device.press(-5);
	}

	static String text(byte[] p, int length, int at) {
		return new String(p, at, p[length]);
	}

	@Test
	public void a_tellsAPlayerAndReadsTheAnswer() throws Exception {
		talk(0); // talk to a character in reach
		choose("Visitor");
		Device.type("hi");
		Device.press(-6);
		byte[] told = Device.receiveAs(visitor, "fts");
		assertEquals("hi", text(told, 12, 13));
		Device.press(-7); // out of the conversation
		Device.sendAs(visitor, "fts", new byte[] { 0, 0, 0, 0, (byte) (me.id >> 24), (byte) (me.id >> 16), (byte) (me.id >> 8), (byte) me.id, 5 }, "howdy".getBytes());
		TileMap messages = (TileMap) Device.peek(s, "listBox");
		Device.waitFor("the message, unread", () -> messages.entries.size() == 1 && GraphicsUtil.getEntryIcon(messages, 0) == 1);
		talk(2); // messages
		Device.press(-5); // read it
		assertEquals(0, GraphicsUtil.getEntryIcon(messages, 0));
		assertEquals("Visitor: howdy\n", Device.textOf(Device.peek(s, "chatHistory")));
		Device.press(-7);
		// a stranger's message, read, then the visitor's; the stranger leaves ('fro'): its row goes and
		// the visitor's row behind it still answers the visitor
		GameServer.Player stranger = Device.server.newPlayer("Stranger", 2);
		Device.server.addAccount("stranger", "secret").chars.add(stranger);
		Socket[] third = Device.otherPlayer("stranger", "secret", stranger.id);
		Device.server.tell(stranger.id, me.id, "one");
		Device.waitFor("the stranger's message listed", () -> messages.entries.size() == 2);
		talk(2);
		Device.press(-2, -5, -7);
		assertEquals(0, GraphicsUtil.getEntryIcon(messages, 1));
		Device.sendAs(visitor, "fts", new byte[] { 0, 0, 0, 0, (byte) (me.id >> 24), (byte) (me.id >> 16), (byte) (me.id >> 8), (byte) me.id, 2 }, "yo".getBytes());
		Device.waitFor("the visitor's second message listed", () -> messages.entries.size() == 3);
		third[1].close();
		third[0].close();
		Device.waitFor("the stranger's message gone", () -> messages.entries.size() == 2);
		talk(2);
		Device.press(-2, -5);
		assertEquals(other.id, (int) Device.<Integer> peek(s, "currentCharId"));
		Device.press(-7);
	}

	@Test
	public void b_saysSomethingToAll() throws Exception {
		talk(1); // Say
		Device.type("hello");
		Device.press(-6);
		// the stand-in sends it to everyone in the area: the other player hears it
		byte[] heard = Device.receiveAs(visitor, "fta");
		assertEquals("hello", text(heard, 9, 10));
		assertEquals("hello", new String(((Coin) Device.peek(s, "player")).speech));
	}

	@Test
	public void c_talksToTheElderToANewQuest() throws Exception {
		talk(0);
		choose("Elder");
		Device.waitFor("the Elder's answers", () -> s.screenState == 21);
		Device.press(-5); // "Any work for me?"
		Device.waitFor("the new quest", () -> s.overlayState == 1 && Device.textOf(Device.peek(s, "messageBox")).startsWith("A new quest was"));
		assertEquals("Guard duty", me.quests.get(0).title);
		Device.press(-5); // the notice
		Device.waitFor("the closing answer", () -> s.screenState == 21);
		Device.press(-5); // "Farewell."
		Device.waitFor("the map", () -> s.screenState == 0);
		TileMap quests = (TileMap) Device.peek(s, "questList");
		assertEquals("Guard duty", new String(GraphicsUtil.getEntryText(quests, 0)));
	}

	@Test
	public void d_readsAndDeletesTheQuest() throws Exception {
		Device.press(-6, -1, -5); // action menu: Quests (up from Fight)
		Device.waitFor("the quest book", () -> s.screenState == 23);
		Device.press(-5); // the quest's detail
		Device.waitFor("the detail", () -> s.screenState == 26);
		assertEquals(me.quests.get(0).text, Device.textOf(Device.peek(s, "questTextLabel")));
		Device.press(-7, -6, -2, -5); // back; options: Delete quest
		Device.press(-6); // Delete Quest? yes
		Device.waitFor("the quest gone", () -> me.quests.isEmpty() && ((TileMap) Device.peek(s, "questList")).entries.isEmpty());
	}
}
