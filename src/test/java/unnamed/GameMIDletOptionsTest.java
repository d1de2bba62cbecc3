package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import net.ConnectionManager;

/** Issue 11 in the set-2 client: the game menu's overlays in the world of the stand-in, then exits and a restart, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletOptionsTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void enter() throws Exception {
		// the record stores are files here, in a home of their own, so that the next start reads the settings
		System.setProperty("user.home", Files.createTempDirectory("gamemidlet").toString());
		canvas = (GameCanvas) Device.startKeepingRecords("unnamed.GameMIDlet", true);
		GameMIDletWorldTest.enterWorld(canvas, Device.server.newPlayer("Hero", 0));
	}

	/** Opens the game menu (right soft key) at a row: 0 sound, 1 network traffic, 2 credits, 3 exit. */
	static void menu(int row) throws Exception {
		Device.press(-7);
		for (int i = 0; i < row; i++)
			Device.press(-2);
		Device.press(-5);
	}

	static long traffic() throws Exception {
		return Device.<Long> peek(canvas, "bytesDone") + Device.<Long> peek(canvas, "bytesTotal") + ConnectionManager.getSentBytes();
	}

	@Test
	public void a_showsTheNetworkTraffic() throws Exception {
		long before = traffic() / 1000;
		menu(1);
		long after = traffic() / 1000;
		Matcher shown = Pattern.compile("Total Network Traffic:\n\n(\\d+) KB").matcher(Device.textOf(Device.peek(canvas, "messageBox")));
		assertTrue(shown.matches());
		long kilobytes = Long.parseLong(shown.group(1));
		assertTrue(kilobytes >= before && kilobytes <= after && kilobytes > 0);
		Device.press(-5);
	}

	@Test
	public void b_showsTheCredits() throws Exception {
		menu(2); // 'fgc', answered by 'fsc' pages
		Device.waitFor("the first page", () -> Device.textOf(Device.peek(canvas, "creditsLabel")).equals("Stand-in server\nfor local play"));
		Device.press(-5);
		Device.waitFor("the next page", () -> Device.textOf(Device.peek(canvas, "creditsLabel")).equals("It answers from\nmemory only"));
		Device.press(-7, -7);
		assertEquals(0, canvas.subState2);
	}

	@Test
	public void c_keepsMusicAndVolumeAcrossARestart() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		menu(0);
		Device.press(-5); // music off
		Device.press(-2, -4, -4, -4); // volume 30 -> 60
		assertFalse(Device.<Boolean> peek(canvas, "musicEnabled"));
		assertEquals(60, (int) Device.<Integer> peek(canvas, "soundVolume"));
		Device.press(-7, -2, -2, -2, -5); // back, Exit Game
		Device.press(-6); // Really Exit? Yes: 'slo', the settings saved, the MIDlet ended
		Device.waitFor("the session closed", () -> Device.server.sessions.isEmpty());
		Device.waitFor("the MIDlet ended", () -> Device.<Boolean> peek(midlet, "destroyed"));
		canvas = (GameCanvas) Device.startKeepingRecords("unnamed.GameMIDlet", false);
		assertFalse(Device.<Boolean> peek(canvas, "musicEnabled"));
		assertEquals(60, (int) Device.<Integer> peek(canvas, "soundVolume"));
		assertEquals("Music:  OFF", Device.textOf(Device.peek(canvas, "musicToggle")));
	}

	@Test
	public void d_showsServerConnectionFailedWhenTheServerGoes() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Device.press(-5);
		Device.waitFor("connected", () -> canvas.screenState == 6);
		Device.server.stop();
		Device.waitFor("Server connection failed", () -> canvas.subState == 50
				&& Device.textOf(Device.peek(canvas, "messageBox")).equals("Server connection failed.\nExit."));
		Device.press(-5); // Exit
		Device.waitFor("the MIDlet ended", () -> Device.<Boolean> peek(midlet, "destroyed"));
	}
}
