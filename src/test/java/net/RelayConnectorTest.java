/*
 * Plays the relay side for RelayConnector on two loopback server sockets. The client connects to
 * 15171 first, receives a 6-byte token there and echoes it on its connection to 15169. Afterwards
 * outgoing packets travel on the second socket and incoming ones arrive on the first. The second
 * test checks that the PollingWorker thread ends once the relay closes the first socket.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RelayConnectorTest {
	/**
	 * Builds a short-form packet: byte 0 is the total length and the rest count up from 1, so
	 * contents are checkable.
	 */
	private static byte[] packet(int length) {
		byte[] packet = new byte[length];
		packet[0] = (byte) length;
		for (int i = 1; i < length; i++)
			packet[i] = (byte) i;
		return packet;
	}

	/**
	 * Polls every 20 ms for up to 100 tries, about two seconds, and returns null if no message
	 * arrives.
	 */
	private static byte[] receive() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			byte[] message = RelayConnector.receive();
			if (message != null)
				return message;
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void talksToTheRelayOverTwoSockets() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (ServerSocket down = new ServerSocket(15171, 1, local); ServerSocket up = new ServerSocket(15169, 1, local)) {
			RelayConnector.connect("127.0.0.1", 2);
			Socket control = down.accept();
			byte[] token = { 9, 8, 7, 6, 5, 4 };
			control.getOutputStream().write(token);
			Socket data = up.accept();
			DataInputStream fromClient = new DataInputStream(data.getInputStream());
			byte[] echoed = new byte[6];
			fromClient.readFully(echoed);
			assertArrayEquals(token, echoed);
			while (RelayConnector.getConnectState() != 1)
				Thread.sleep(10);

			RelayConnector.send(packet(4));
			RelayConnector.send(packet(127));
			// 4 + 127 = 131 bytes; the second packet starts at offset 4, where its length byte 127
			// is expected.
			byte[] got = new byte[131];
			fromClient.readFully(got);
			assertEquals(4, got[0]);
			assertEquals(127, got[4]);
			assertEquals(131, RelayConnector.getBytesSent());

			OutputStream toClient = control.getOutputStream();
			toClient.write(packet(5));
			byte[] chunk = new byte[300];
			// Byte 0 stays 0, marking the long form; bytes 1 and 2 hold the big-endian length
			// 1*256 + 44 = 300, the whole chunk.
			chunk[1] = 1;
			chunk[2] = 44;
			chunk[299] = 77;
			toClient.write(chunk);
			toClient.flush();
			// Each message must come back whole and in order, although both were written back to
			// back on one stream.
			assertArrayEquals(packet(5), receive());
			assertArrayEquals(chunk, receive());

			RelayConnector.disconnect();
			assertFalse(RelayConnector.isHealthy());
			control.close();
			data.close();
		}
	}

	@Test
	public void workerEndsWhenTheRelayClosesTheControlSocket() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (ServerSocket down = new ServerSocket(15171, 1, local); ServerSocket up = new ServerSocket(15169, 1, local)) {
			RelayConnector.connect("127.0.0.1", 2);
			Socket control = down.accept();
			control.getOutputStream().write(new byte[6]);
			Socket data = up.accept();
			while (RelayConnector.getConnectState() != 1)
				Thread.sleep(10);
			control.close();
			// Waits up to 100 times 20 ms for every PollingWorker thread to end; this finds it
			// only because PollingWorker is a Thread subclass.
			for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof PollingWorker); i++)
				Thread.sleep(20);
			assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof PollingWorker));
			RelayConnector.disconnect();
			data.close();
		}
	}
}
