/*
 * Stand-in for the CalraRel framework's connector: hands on to the MIDP Connector of
 * MicroEmulator.
 */
package calrarel.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class FakeConnector {
	public static Connection open(String name) throws IOException {
		return Connector.open(name);
	}

	public static Connection open(String name, int mode) throws IOException {
		return Connector.open(name, mode);
	}
}
