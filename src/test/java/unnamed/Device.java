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
			DisplayAccess display = display(); // the key that ends the MIDlet is released on the display it was pressed on
			display.keyPressed(keyCode);
			Thread.sleep(60);
			display.keyReleased(keyCode);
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

	/** Holds a key down for a while, as a player walking does. */
	static void hold(int keyCode, long millis) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(millis);
		display().keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** Reads a field, or a path of fields ("localPlayer.posX"), private ones included. */
	@SuppressWarnings("unchecked")
	static <T> T peek(Object object, String path) throws Exception {
		for (String name : path.split("\\.")) {
			Class<?> c = object.getClass();
			while (!java.util.Arrays.asList(c.getDeclaredFields()).stream().anyMatch(f -> f.getName().equals(name)))
				c = c.getSuperclass();
			java.lang.reflect.Field field = c.getDeclaredField(name);
			field.setAccessible(true);
			object = field.get(object);
		}
		return (T) object;
	}

	/** The text a box shows (its buffer up to the cursor). */
	static String textOf(Object box) throws Exception {
		char[] text = peek(box, "text");
		return new String(text, 0, (Integer) peek(box, "cursor"));
	}

	/** Another player on a raw connection to the stand-in: the relay's token, its login, then character charId in the world. */
	static java.net.Socket[] otherPlayer(String name, String password, int charId) throws Exception {
		java.net.Socket down = new java.net.Socket("127.0.0.1", 15171), up = new java.net.Socket("127.0.0.1", 15169);
		byte[] token = new byte[6];
		new java.io.DataInputStream(down.getInputStream()).readFully(token);
		up.getOutputStream().write(token);
		java.net.Socket[] other = { down, up };
		byte[] login = (name + password).getBytes("ISO-8859-1");
		for (int k = 0; k < login.length; k++)
			login[k] ^= (k < name.length() ? k : k - name.length()) % 2 == 0 ? 0xAC : 0xB9; // the protocol's login XOR
		sendAs(other, "flp", name.length(), password.length(), login);
		sendAs(other, "fcc", new byte[] { (byte) (charId >> 24), (byte) (charId >> 16), (byte) (charId >> 8), (byte) charId });
		sendAs(other, "fam");
		return other;
	}

	/** Sends one packet as that player: [0] length, the opcode, then each byte (an Integer) or byte[] given. */
	static void sendAs(java.net.Socket[] other, String op, Object... parts) throws Exception {
		java.io.ByteArrayOutputStream p = new java.io.ByteArrayOutputStream();
		p.write(0);
		p.write(op.getBytes("ISO-8859-1"));
		for (Object part : parts) {
			if (part instanceof byte[])
				p.write((byte[]) part);
			else
				p.write((Integer) part);
		}
		byte[] packet = p.toByteArray();
		packet[0] = (byte) packet.length;
		other[1].getOutputStream().write(packet);
		Thread.sleep(200);
	}

	/** Waits for the next packet with this opcode that the other player receives; returns it. */
	static byte[] receiveAs(java.net.Socket[] other, String op) throws Exception {
		other[0].setSoTimeout(20000);
		java.io.DataInputStream in = new java.io.DataInputStream(other[0].getInputStream());
		while (true) {
			int len = in.readUnsignedByte();
			if (len == 0) { // the long form: image chunks, skipped
				in.skipBytes((in.readUnsignedShort() & 0x7FFF) - 3);
				continue;
			}
			byte[] p = new byte[len];
			in.readFully(p, 1, len - 1);
			if (new String(p, 1, 3, "ISO-8859-1").equals(op))
				return p;
		}
	}

	/** As start, with the record stores kept in files under user.home: a second start reads what the first one saved. */
	static Canvas startKeepingRecords(String midlet, boolean serverUp) throws Exception {
		javax.microedition.lcdui.Displayable before = display() == null ? null : display().getCurrent();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("calrarel.record", "host|127.0.0.1");
		if (serverUp && server == null) {
			server = new GameServer(15171, 15169);
			server.start();
		}
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", midlet });
		waitFor("the canvas is shown", () -> display() != null && display().getCurrent() instanceof Canvas && display().getCurrent() != before);
		return (Canvas) display().getCurrent();
	}

	/**
	 * Logs FantasyWorlds in from its intro to account name with password "secret" (made by the
	 * caller on the stand-in); with enter, chooses the first character and waits for the map.
	 */
	static void logIn(GameScreen s, String name, boolean enter) throws Exception {
		press(-5);
		waitFor("the server list", () -> s.gameState == 6 && ((graphics.TileMap) peek(s, "listBox")).entries.size() > 0);
		press(-5);
		waitFor("the login or register choice", () -> s.gameState == 1);
		press(-5);
		type(name);
		press(-2);
		type("secret");
		press(-6);
		waitFor("the character list", () -> s.gameState == 11);
		if (enter) {
			waitFor("a character in the list", () -> graphics.GraphicsUtil.getSelectedItem(peek(s, "listBox")) instanceof Coin);
			press(-5);
			waitFor("the map", () -> s.gameState == 17 && (Boolean) peek(s, "active"));
		}
	}

	/** Starts the ended MIDlet again on the same device, which keeps its record stores: a restart. */
	static Canvas restart() throws Exception {
		Object old = display().getCurrent();
		java.lang.reflect.Field common = org.microemu.app.Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((org.microemu.app.Common) common.get(null)).initMIDlet(true);
		waitFor("the new canvas", () -> display() != null && display().getCurrent() instanceof Canvas && display().getCurrent() != old);
		return (Canvas) display().getCurrent();
	}
}
