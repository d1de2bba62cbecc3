package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** Issue 10 in the set-2 client: saying, telling, the message list, the Elder's dialogue and the quest book, on the stand-in. */
public class GameMIDletTalkTest {
	static GameCanvas canvas;
	static GameServer.Player hero, visitor;
	static Socket[] other;

	@BeforeClass
	public static void enter() throws Exception {
		canvas = (GameCanvas) Device.start("unnamed.GameMIDlet", true);
		hero = Device.server.newPlayer("Hero", 0);
		GameServer.Quest quest = new GameServer.Quest();
		quest.id = 9000;
		quest.title = "Lost ring";
		quest.text = "Find the ring.";
		quest.location = GameServer.WORLD;
		hero.quests.add(quest);
		GameMIDletWorldTest.enterWorld(canvas, hero);
		visitor = Device.server.newPlayer("Visitor", 1);
		visitor.x = 70;
		visitor.y = 60;
		Device.server.addAccount("visitor", "secret").chars.add(visitor);
		other = Device.otherPlayer("visitor", "secret", visitor.id);
	}

	@After
	public void backToTheMap() throws Exception {
		if (canvas.subState != 0)
			Device.press(-7);
		Device.waitFor("the map", () -> canvas.subState == 0 && canvas.subState2 == 0);
	}

	/** Opens the talk menu (key 9) at a row: 0 talk to a player, 1 talk to all, 2 messages. */
	static void talk(int row) throws Exception {
		Device.press('9');
		for (int i = 0; i < row; i++)
			Device.press(-2);
		Device.press(-5);
	}

	/** In the choice of a player, moves to the one of this name and chooses it. */
	static void choose(String name) throws Exception {
		while (!Device.textOf(Device.peek(canvas, "targetLabel")).startsWith(name))
			Device.press(-4);
		Device.press(-5);
	}

	static String text(byte[] packet, int length, int from) {
		return new String(packet, from, packet[length]);
	}

	@Test
	public void saysSomethingToAll() throws Exception {
		talk(1);
		Device.type("hello");
		Device.press(-6); // 'fta': a bubble over the own character, sent to everyone near
		assertEquals("hello", new String(Device.<char[]> peek(canvas, "localPlayer.text")));
		byte[] said = Device.receiveAs(other, "fta");
		assertEquals(hero.id, GameCanvas.readInt(said[4], said[5], said[6], said[7]));
		assertEquals("hello", text(said, 9, 10));
	}

	/** Reads the message in this row of the message list: the chat with its sender opens. */
	static void read(int row) throws Exception {
		talk(2);
		while (Device.<Integer> peek(canvas, "characterList.selection") < row)
			Device.press(-2);
		Device.press(-5);
		assertEquals(13, canvas.subState);
	}

	@Test
	public void tellsAPlayerAndReadsTheAnswersInTheMessageList() throws Exception {
		talk(0);
		choose("Visitor");
		Device.type("hi");
		Device.press(-6); // 'fts'
		byte[] told = Device.receiveAs(other, "fts");
		assertEquals("hi", text(told, 12, 13));
		Device.press(-7);
		// a stranger's message, read; then the visitor's, unread
		GameServer.Player stranger = Device.server.newPlayer("Stranger", 2);
		Device.server.addAccount("stranger", "secret").chars.add(stranger);
		Socket[] third = Device.otherPlayer("stranger", "secret", stranger.id);
		Device.server.tell(stranger.id, hero.id, "one");
		Vector<?> messages = Device.peek(canvas, "characterList.entries");
		Device.waitFor("the stranger's message listed", () -> messages.size() == 1);
		assertEquals(1, Device.<int[]> peek(canvas, "characterList.entryIcons")[0]); // unread
		read(0);
		assertEquals(0, Device.<int[]> peek(canvas, "characterList.entryIcons")[0]);
		Device.press(-7);
		Device.sendAs(other, "fts", 0, 0, 0, 0, hero.id >> 24, hero.id >> 16, hero.id >> 8, hero.id, 2, "yo".getBytes());
		Device.waitFor("the visitor's message listed", () -> messages.size() == 2);
		// the stranger leaves ('fro'): its read message goes, the visitor's stays, still from the visitor
		third[1].close();
		third[0].close();
		Device.waitFor("the stranger's message gone", () -> messages.size() == 1);
		assertEquals(1, Device.<int[]> peek(canvas, "characterList.entryIcons")[0]);
		read(0);
		assertEquals(visitor.id, (int) Device.<Integer> peek(canvas, "chatTargetId"));
		assertEquals("Visitor: yo\n", Device.textOf(Device.peek(canvas, "chatHistory")));
	}

	@Test
	public void talksWithTheElderToANewQuest() throws Exception {
		talk(0);
		choose("Elder"); // 'fdg', answered by 'fbp' and the options ('fcp')
		Device.waitFor("the Elder's words", () -> canvas.subState == 21);
		assertEquals("Greetings, traveller.", Device.textOf(Device.peek(canvas, "npcText")));
		assertEquals("Any work for me?", Device.textOf(Device.<Object[]> peek(canvas, "answerLines")[0]));
		Device.press(-5); // 'fdg' with the option's quest, answered by 'fqo'
		Device.waitFor("the new quest", () -> canvas.subState2 == 1);
		assertEquals("A new quest was\nadded to your\n quest book!", Device.textOf(Device.peek(canvas, "messageBox")));
		assertEquals("Guard duty", hero.quests.get(hero.quests.size() - 1).title);
		Device.press(-5);
		Device.waitFor("the closing words", () -> Device.textOf(Device.<Object[]> peek(canvas, "answerLines")[0]).equals("Farewell."));
		Device.press(-5);
		Device.waitFor("the dialogue ended", () -> canvas.subState == 0);
	}

	@Test
	public void showsAQuestsDetailAndDeletesIt() throws Exception {
		Device.press(-6);
		while (Device.<Integer> peek(canvas, "actionBarSlot") != 5)
			Device.press(-3);
		Device.press(-5); // Quests: the quest book
		assertEquals(23, canvas.subState);
		Vector<?> quests = Device.peek(canvas, "questList.entries");
		while (!new String((char[]) quests.get(Device.<Integer> peek(canvas, "questList.selection"))).equals("Lost ring"))
			Device.press(-2);
		Device.press(-5); // 'fqd'
		Device.waitFor("the detail", () -> canvas.subState == 26);
		assertEquals("Find the ring.", Device.textOf(Device.peek(canvas, "questText")));
		Device.press(-7, -6, -2, -5); // back to the list, its menu: Delete
		Device.press(-6); // Delete Quest? Yes: 'fql'
		Device.waitFor("the quest deleted", () -> hero.quests.stream().noneMatch(q -> q.id == 9000));
		Device.waitFor("the quest gone from the book", () -> quests.size() == hero.quests.size());
		for (Object title : quests)
			assertFalse(new String((char[]) title).equals("Lost ring"));
		assertTrue(Device.textOf(Device.peek(canvas, "messageBox")).startsWith("Quest deleted!"));
		Device.press(-5);
	}
}
