package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import data.KeyValueStore;

/** Issue 6 in set 1: the account jobs, one after another in one run of FantasyWorlds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FantasyWorldsAccountTest {
	static GameScreen s;
	static FantasyWorlds midlet;

	@BeforeClass
	public static void start() throws Exception {
		s = (GameScreen) Device.start("unnamed.FantasyWorlds", true);
		midlet = (FantasyWorlds) MIDletBridge.getMIDletAccess().midlet;
		Device.server.addAccount("knight", "right");
	}

	/** Waits for the error box with this text and dismisses it. */
	static void refused(String message) throws Exception {
		Device.waitFor("\"" + message + "\"", () -> s.screenState == 50 && Device.textOf(Device.peek(s, "messageBox")).startsWith(message));
		Device.press(-5);
	}

	@Test
	public void a_connectsAndChecksTheVersion() throws Exception {
		Device.press(-5);
		// the start server lists the game servers; choosing it checks the version (sgg -> sgi)
		Device.waitFor("the server list", () -> s.gameState == 6 && ((graphics.TileMap) Device.peek(s, "listBox")).entries.size() > 0);
		Device.press(-5);
		Device.waitFor("the login or register choice", () -> s.gameState == 1);
	}

	@Test
	public void b_malformedInputIsRefused() throws Exception {
		Device.press(-5); // Login
		Device.type("kn!ght");
		Device.press(-2);
		Device.type("right");
		Device.press(-6);
		refused("Username contains invalid characters");
		assertEquals(9, s.gameState);
	}

	@Test
	public void c_wrongPasswordIsRefused() throws Exception {
		Device.press(-1, -3, -3, -3, -3); // up to the name; four deletes leave "kn"
		Device.type("ight");
		Device.press(-2);
		Device.type("wrong");
		Device.press(-6);
		refused("Login failed.");
		assertEquals(1, s.gameState);
	}

	@Test
	public void d_takenNameIsRefused() throws Exception {
		Device.press(-2, -5, -1); // Register, then up to the name field
		Device.type("knight");
		Device.press(-2);
		Device.type("other");
		Device.press(-6);
		refused("User name already taken.");
		assertEquals("right", Device.server.account("knight").password);
	}

	@Test
	public void e_registersThenLogsIn() throws Exception {
		Device.press(-2, -5, -1);
		Device.type("hero");
		Device.press(-2);
		Device.type("secret");
		Device.press(-6);
		Device.waitFor("the character list", () -> s.gameState == 11);
		assertEquals("secret", Device.server.account("hero").password);
		assertTrue(((graphics.TextBox) Device.peek(s, "messageLabel")).visible);
	}

	@Test
	public void f_logsOutFromTheMenu() throws Exception {
		Device.press(-7); // the game menu
		Device.press(-2, -2, -2, -5); // Exit Game
		Device.press(-6); // Really Exit? yes
		Device.waitFor("the session to end", () -> Device.server.sessions.isEmpty());
		Device.waitFor("the MIDlet to end", () -> (Boolean) Device.peek(midlet, "destroyed"));
		KeyValueStore settings = new KeyValueStore("Fantasy Worlds");
		assertTrue(settings.open());
		assertEquals("hero", settings.getValue("clientname"));
		assertEquals("30", settings.getValue("soundvolume"));
	}
}
