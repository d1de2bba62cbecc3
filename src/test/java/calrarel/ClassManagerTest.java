/*
 * Checks that ClassManager resets the mutable statics of six classes. The test first drives each
 * class so its statics hold live values: a record store write through a proxied emulator, a clip
 * rectangle, and one relay session on each net stack over loopback sockets. Then, for each class,
 * a key with an "x" prefix must leave the statics untouched. The real key must clear every one to
 * null, 0 or false. Reinit must then restore exactly what a fresh load of the class's own bytecode
 * computes.
 */
package calrarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

import data.KeyValueStore;
import graphics.GraphicsUtil;
import net.ConnectionManager;
import net.PollThread;
import net.PollingWorker;
import net.RelayConnector;

public class ClassManagerTest {
	/** The values of a class's static fields that are not constants, in declaration order. */
	private static Object[] statics(Class<?> c) throws Exception {
		// Only static, non-final fields are collected; constants cannot be cleaned, so including
		// them would make the later null/0/false check fail.
		List<Object> values = new ArrayList<Object>();
		for (Field f : c.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				// Needed because most of these statics are private; get(null) is valid since each
				// field is static.
				f.setAccessible(true);
				values.add(f.get(null));
			}
		return values.toArray();
	}

	/** The class as a fresh load has it: its own bytes defined and initialised in a new loader. */
	private static Class<?> freshLoad(final Class<?> c) throws Exception {
		// Reads the compiled class file beside the class; Paths.get on this URI works only when
		// the class is loaded from a directory rather than a jar.
		final byte[] code = Files.readAllBytes(Paths.get(c.getResource(c.getSimpleName() + ".class").toURI()));
		// The loader defines just this one class from its own bytes and delegates every other name
		// to the parent, so the copy shares its dependencies with the class under test; passing
		// true runs its static initialiser.
		return Class.forName(c.getName(), true, new ClassLoader(c.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				return name.equals(c.getName()) ? defineClass(name, code, 0, code.length) : super.loadClass(name, resolve);
			}
		});
	}

	/** Connects one net stack over TCP to a relay on 127.0.0.1 (the 6-byte token), then disconnects. */
	private static void useRelay(boolean set2) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// The client must reach 15171 first, where the relay writes the 6-byte token, and then
		// open 15169; a backlog of 1 is enough for one client per port.
		try (ServerSocket down = new ServerSocket(15171, 1, local); ServerSocket up = new ServerSocket(15169, 1, local)) {
			if (set2) ConnectionManager.connect("127.0.0.1", 2); else RelayConnector.connect("127.0.0.1", 2);
			Socket control = down.accept();
			control.getOutputStream().write(new byte[] { 9, 8, 7, 6, 5, 4 });
			Socket data = up.accept();
			// Polls until the chosen stack reports connected, so the handshake has stored its
			// statics before the disconnect.
			while (!(set2 ? ConnectionManager.isConnected() : RelayConnector.isConnected()))
				Thread.sleep(10);
			if (set2) ConnectionManager.disconnect(); else RelayConnector.disconnect();
			control.close();
			data.close();
		}
	}

	@Test
	public void cleanThenReinitLeavesTheStaticsOfAFreshLoad() throws Exception {
		final RecordStoreManager records = new MemoryRecordStoreManager();
		// Every MicroEmulator method answers with the in-memory manager, so record stores live
		// only in memory for this test.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> records));
		KeyValueStore store = new KeyValueStore("Fantasy Worlds");
		assertTrue(store.open());
		store.putValue("sound", "ON");
		store.close();
		GraphicsUtil.setClip(0, 0, 176, 208);
		useRelay(false);
		useRelay(true);
		// Both sessions must have filled these statics; otherwise a clean that does nothing to
		// them would still pass.
		assertNotNull(PollingWorker.header);
		assertNotNull(PollThread.handshake);

		// Keys and classes are index-aligned pairs: keys[i] is the name ClassManager is given for
		// classes[i].
		String[] keys = { "net.b", "net.c", "net.e", "net.f", "data.a", "graphics.e" };
		Class<?>[] classes = { RelayConnector.class, PollingWorker.class, ConnectionManager.class, PollThread.class,
				KeyValueStore.class, GraphicsUtil.class };
		for (int i = 0; i < keys.length; i++) {
			Object[] used = statics(classes[i]);
			// An unknown key, formed by prefixing "x", must be a no-op, which the next assertion
			// checks against the values read just before.
			ClassManager.cleanClass("x" + keys[i]);
			ClassManager.reinitClass("x" + keys[i]);
			assertArrayEquals(keys[i], used, statics(classes[i]));

			ClassManager.cleanClass(keys[i]);
			for (Object value : statics(classes[i]))
				assertTrue(keys[i], Arrays.asList("null", "0", "false").contains(String.valueOf(value)));
			ClassManager.reinitClass(keys[i]);
			// The expected values come from a freshly loaded copy, so reinit must rerun the same
			// static initialisation rather than just leave zeros.
			assertArrayEquals(keys[i], statics(freshLoad(classes[i])), statics(classes[i]));
		}
	}
}
