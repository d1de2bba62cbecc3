/*
 * Stand-in for the CalraRel framework, the host that ran this game's classes. No registry serves
 * CalraRel, so this small replacement does what the game calls, handing on to the MIDP classes
 * of MicroEmulator, which is the device here.
 */
package calrarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;

public final class CalraRel {
	/** Where the game prints its messages. */
	public static PrintStream out = System.out;

	/** The keys of the classes loaded so far, for ClassManager's restart table. */
	public static final Vector loadedClasses = new Vector();

	public static void classLoaded(String key) {
		if (!loadedClasses.contains(key))
			loadedClasses.addElement(key);
	}

	public static Image createImage(String path, String key) throws IOException {
		return Image.createImage(path);
	}

	/** Names are relative to the root, as they were for the game's classes in the default package. */
	public static InputStream getResourceAsStream(Class c, String name, String key) {
		return c.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
	}

	/**
	 * Opens a record store. The host's setting "calrarel.record" (a system property of the form
	 * key|value) is written into each store it opens, in place of the record with the same key,
	 * so that a start can point the game's settings at this machine.
	 */
	public static RecordStore openRecordStore(String name, boolean create, String key) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, create);
		String record = System.getProperty("calrarel.record");
		if (record != null) {
			String prefix = record.substring(0, record.indexOf('|') + 1);
			byte[] data = record.getBytes();
			for (int id = 1; id <= store.getNumRecords(); id++) {
				if (new String(store.getRecord(id)).startsWith(prefix)) {
					store.setRecord(id, data, 0, data.length);
					return store;
				}
			}
			store.addRecord(data, 0, data.length);
		}
		return store;
	}

	public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
		canvas.__keyPressed(keyCode);
	}

	public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
		canvas.__keyReleased(keyCode);
	}

	public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
		canvas.__keyRepeated(keyCode);
	}
}
