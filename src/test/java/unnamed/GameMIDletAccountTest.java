package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import data.KeyValueStoreAlt;

/** Issue 6 in the set-2 client: one GameMIDlet goes through the account screens of the stand-in, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletAccountTest {
	static GameCanvas canvas;
	static MIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		canvas = (GameCanvas) Device.start("unnamed.GameMIDlet", true);
		midlet = MIDletBridge.getCurrentMIDlet();
		Device.server.addAccount("bobby", "secret");
	}

	/** Types a name and a password into the login or register form and sends them with the left soft key. */
	static void submit(String name, String password) throws Exception {
		Device.press(-1);
		while (Device.<Integer> peek(canvas, "usernameField.cursor") > 0)
			Device.press(-8);
		Device.type(name);
		Device.press(-2);
		while (Device.<Integer> peek(canvas, "passwordField.cursor") > 0)
			Device.press(-8);
		Device.type(password);
		Device.press(-6);
	}

	/** Waits for the error box and returns its message; FIRE closes it. */
	static String message() throws Exception {
		Device.waitFor("a message", () -> canvas.subState == 50);
		String text = Device.textOf(Device.peek(canvas, "messageBox"));
		Device.press(-5);
		return text;
	}

	@Test
	public void a_connectsAndPassesTheVersionCheck() throws Exception {
		Device.server.version[1] = 15; // 1.1.5, older than the client's 1.2.0
		Device.press(-5);
		// 'sgs': the server list names the stand-in
		Device.waitFor("the server list", () -> canvas.screenState == 6 && Device.<Vector<?>> peek(canvas, "characterList.entryData").size() > 0);
		assertEquals("127.0.0.1", Device.<Vector<?>> peek(canvas, "characterList.entryData").get(0));
		Device.press(-5);
		// 'sgg' answered by 'sgi' with a version the client accepts, an older one: the login menu
		Device.waitFor("the login menu", () -> canvas.screenState == 1);
	}

	@Test
	public void b_refusesMalformedInput() throws Exception {
		Device.press(-5);
		Device.waitFor("the login form", () -> canvas.screenState == 9);
		submit("bob!by", "secret");
		assertEquals("Username contains invalid characters", message());
		submit("bobby", "abc");
		assertEquals("Password too short\nMin. 4 characters", message());
		assertEquals(9, canvas.screenState);
		assertNull(Device.server.sessions.get(0).account);
	}

	@Test
	public void c_refusesAWrongPassword() throws Exception {
		submit("bobby", "wrong");
		// 'flp' answered by 'fld'
		assertEquals("Login failed.", message());
		assertEquals(1, canvas.screenState);
		assertNull(Device.server.sessions.get(0).account);
	}

	@Test
	public void d_refusesATakenName() throws Exception {
		Device.press(-2, -5);
		Device.waitFor("the register form", () -> canvas.screenState == 12);
		submit("bobby", "other");
		// 'frp' answered by 'frf'
		assertEquals("User name already taken.", message());
		assertEquals(1, Device.server.accounts.size());
		assertEquals("secret", Device.server.account("bobby").password);
	}

	@Test
	public void e_registersAndLogsIn() throws Exception {
		Device.press(-2, -5);
		Device.waitFor("the register form", () -> canvas.screenState == 12);
		submit("alice", "wonder");
		// 'frs', then the client logs in ('flp' answered by 'flg') and shows its character list
		Device.waitFor("the character list", () -> canvas.screenState == 11 && Device.server.sessions.get(0).account != null);
		assertEquals("wonder", Device.server.account("alice").password);
		assertEquals("alice", Device.server.sessions.get(0).account.name);
	}

	@Test
	public void f_logsOutFromTheMenu() throws Exception {
		Device.press(-7); // "Game": the options
		Device.press(-2, -2, -2, -5); // Exit Game
		Device.press(-6); // Really Exit? Yes
		// 'slo' and the link closed, the settings saved, the MIDlet ended
		Device.waitFor("the session closed", () -> Device.server.sessions.isEmpty());
		Device.waitFor("the MIDlet ended", () -> Device.<Boolean> peek(midlet, "destroyed"));
		KeyValueStoreAlt settings = Device.peek(canvas, "settingsStore");
		assertEquals("ON", settings.getValue("sound"));
		assertEquals("30", settings.getValue("soundvolume"));
		assertTrue(canvas.active);
	}
}
