/*
 * Checks KeyValueStore over an in-memory record store. A second put replaces the earlier value for
 * a key, and a missing key reads as null. Non-ASCII text comes back unchanged, and values survive
 * a close and reopen. KeyValueStoreAlt opened under the same store name also writes and reads back
 * a value.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

public class KeyValueStoreTest {
	@Test
	public void keepsPairsInARecordStore() {
		final RecordStoreManager records = new MemoryRecordStoreManager();
		// Routes every MicroEmulator call to the in-memory record store manager, so nothing
		// touches device files.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> records));

		KeyValueStore store = new KeyValueStore("Fantasy Worlds");
		assertTrue(store.open());
		store.putValue("sound", "ON");
		store.putValue("soundvolume", "30");
		store.putValue("sound", "OFF");
		assertEquals("OFF", store.getValue("sound"));
		assertEquals("30", store.getValue("soundvolume"));
		assertNull(store.getValue("host"));
		// A character outside ASCII checks that values are encoded and decoded without loss.
		store.putValue("name", "J\u00f6rg");
		assertEquals("J\u00f6rg", store.getValue("name"));

		store.close();
		// Reopening forces the value to be read back from the record store rather than from
		// anything held before close.
		assertTrue(store.open());
		assertEquals("OFF", store.getValue("sound"));

		KeyValueStoreAlt settings = new KeyValueStoreAlt("Fantasy Worlds");
		assertTrue(settings.open());
		settings.putValue("name", "J\u00f6rg");
		assertEquals("J\u00f6rg", settings.getValue("name"));
	}
}
