/*
 * Drives one logged-in FantasyWorlds run through its game menu: the network traffic readout, the
 * credits pages, and sound settings that must outlast a restart. The tests share the static screen
 * and run in name order. Each of the first two closes what it opened, so the next starts from the
 * map. The last ends the MIDlet and swaps in the restarted screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import net.RelayConnector;

/** Issue 11 in set 1: the game menu, one job after another in one run of FantasyWorlds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FantasyWorldsOptionsTest {
	static GameScreen s;
	static FantasyWorlds midlet;

	@BeforeClass
	public static void start() throws Exception {
		s = (GameScreen) Device.start("unnamed.FantasyWorlds", true);
		midlet = (FantasyWorlds) MIDletBridge.getMIDletAccess().midlet;
		// The account and its character must exist on the server before the login below picks
		// them.
		Device.server.addAccount("player", "secret").chars.add(Device.server.newPlayer("Player", 0));
		Device.logIn(s, "player", true);
	}

	/** The game menu (right soft key) from the map, down to an entry, chosen. */
	static void menu(int entry) throws Exception {
		Device.press(-7);
		// One press per entry, so entry 0 chooses the first row.
		for (int i = 0; i < entry; i++)
			Device.press(-2);
		Device.press(-5);
	}

	static long traffic() throws Exception {
		// Adds both counters the screen keeps to the relay's sent bytes, giving an upper bound on
		// what the menu may report.
		return (Long) Device.peek(s, "bytesSentTotal") + (Long) Device.peek(s, "bytesReceivedTotal") + RelayConnector.getBytesSent();
	}

	@Test
	public void a_showsTheNetworkTraffic() throws Exception {
		long before = traffic();
		menu(1);
		String shown = Device.textOf(Device.peek(s, "messageBox"));
		assertTrue(shown, shown.startsWith("Total Network Traffic:\n\n") && shown.endsWith(" KB"));
		// The prefix is 24 characters, so "Total Network Traffic:\n\n12 KB" yields 12.
		long kb = Long.parseLong(shown.substring(24, shown.length() - 3));
		// The shown value must lie between the traffic before the menu opened and the traffic
		// after it, both in thousands of bytes.
		assertTrue(kb >= 1 && kb >= before / 1000 && kb <= traffic() / 1000); // the map and the images came in
		Device.press(-5);
	}

	@Test
	public void b_showsTheCreditsPageByPage() throws Exception {
		menu(2);
		Device.waitFor("the first page", () -> Device.textOf(Device.peek(s, "creditsLabel")).equals("Stand-in server\nfor local play"));
		Device.press(-5); // More
		Device.waitFor("the second page", () -> Device.textOf(Device.peek(s, "creditsLabel")).equals("It answers from\nmemory only"));
		Device.press(-7, -7); // back, and out of the menu
	}

	@Test
	public void c_keepsMusicAndVolumeAcrossARestart() throws Exception {
		menu(0); // Sound options
		Device.waitFor("the sound options", () -> s.overlayState == 3);
		Device.press(-5); // Music: OFF
		assertEquals("Music:  OFF", Device.textOf(Device.peek(s, "musicLabel")));
		// The two presses of -4 add 20 to the default 30, 10 each.
		Device.press(-2, -4, -4); // Volume: 30 + 20
		assertEquals(50, (int) Device.<Integer>peek(s, "soundVolume"));
		Device.press(-7, -2, -2, -2, -5, -6); // back; Exit Game, Really Exit? yes
		Device.waitFor("the logout", () -> Device.server.sessions.isEmpty());
		// Waiting for the end makes sure the settings were stored before the restart reads them.
		Device.waitFor("the MIDlet's end, the settings saved", () -> (Boolean) Device.peek(midlet, "destroyed"));
		// The restart makes a new screen, so s must be replaced before it is read again.
		s = (GameScreen) Device.restart();
		assertEquals(50, (int) Device.<Integer>peek(s, "soundVolume"));
		assertFalse((Boolean) Device.peek(s, "musicEnabled"));
		menu(0);
		Device.waitFor("the sound options", () -> s.overlayState == 3);
		assertEquals("Music:  OFF", Device.textOf(Device.peek(s, "musicLabel")));
	}
}
