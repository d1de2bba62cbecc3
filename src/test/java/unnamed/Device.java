package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GameServer;

/**
 * Runs a MIDlet headless in MicroEmulator, as the README's start does, against the stand-in server on
 * 127.0.0.1, and presses keys on it as a player would.
 */
final class Device {
	interface Condition {
		boolean holds() throws Exception;
	}

	static GameServer server;

	/** Starts the stand-in server (unless serverUp is false) and the MIDlet; returns its canvas. */
	static Canvas start(String midlet, boolean serverUp) throws Exception {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("calrarel.record", "host|127.0.0.1");
		if (serverUp) {
			server = new GameServer(15171, 15169);
			server.start();
		}
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midlet });
		waitFor("the canvas is shown", () -> display() != null && display().getCurrent() instanceof Canvas);
		return (Canvas) display().getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then gives the game a few frames to handle it. */
	static void press(int... keyCodes) throws InterruptedException {
		for (int keyCode : keyCodes) {
			display().keyPressed(keyCode);
			Thread.sleep(60);
			display().keyReleased(keyCode);
			Thread.sleep(250);
		}
	}

	/** Types text on the keypad of a desktop keyboard: each character is its own key code. */
	static void type(String text) throws InterruptedException {
		for (int i = 0; i < text.length(); i++)
			press(text.charAt(i));
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting until " + what);
			Thread.sleep(50);
		}
	}
}
