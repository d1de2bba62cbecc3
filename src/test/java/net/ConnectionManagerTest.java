/*
 * Checks ConnectionManager's readiness: false before any connect, and true once a loopback relay
 * completes the two-socket handshake. It must turn false again after sends fail on a data socket
 * the relay has closed.
 */
package net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ConnectionManagerTest {
	@Test
	public void notReadyWithoutAConnection() {
		assertFalse(ConnectionManager.isReady());
	}

	@Test
	public void sendOnAClosedSocketIsNotReady() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (ServerSocket down = new ServerSocket(15171, 1, local); ServerSocket up = new ServerSocket(15169, 1, local)) {
			ConnectionManager.connect("127.0.0.1", 2);
			Socket control = down.accept();
			control.getOutputStream().write(new byte[6]);
			Socket data = up.accept();
			// Waits for connection state 1 before readiness is asserted.
			while (ConnectionManager.getConnectionState() != 1)
				Thread.sleep(10);
			assertTrue(ConnectionManager.isReady());

			data.close();
			byte[] packet = { 3, 1, 2 };
			// Sends repeatedly, up to 50 times 20 ms apart, because a write to a peer that has
			// just closed can still succeed until TCP reports the reset.
			for (int i = 0; i < 50 && ConnectionManager.isReady(); i++) {
				ConnectionManager.send(packet);
				Thread.sleep(20);
			}
			assertFalse(ConnectionManager.isReady());
			ConnectionManager.disconnect();
			control.close();
		}
	}
}
