package net;

import java.io.DataOutputStream;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;

/**
 * Handles sending.
 */
public final class MessageSender {

	static {
		CalraRel.classLoaded("net.g");
	}

	private boolean failed;

	private DatagramConnection datagramConnection;

	private Datagram datagram;

	private String url;

	private StreamConnection streamConnection;

	private DataOutputStream output;

	private PacketQueue2 queue;

	private byte[] buffer;

	/**
	 * To connect with UDP (datagram).
	 * 
	 */
	public MessageSender(DatagramConnection connection, String host, int port) {
		datagramConnection = connection;
		// Datagrams are addressed on every send, so the host and port are kept as a URL.
		url = "datagram://" + host + ":" + port;
		failed = false;
	}

	/**
	 * To connect with TCP (socket).
	 */
	public MessageSender(StreamConnection connection, String host, int port) {
		streamConnection = connection;

		try {
			output = connection.openDataOutputStream();

			// Echoes the handshake that the stream poller's constructor read into PollThread.handshake, so
			// that poller must be built first. Any failure marks this sender not open.
			for (int pos = 0; pos < 6; ++pos) {
				output.write(PollThread.handshake[pos]);
			}

			output.flush();
			failed = false;
		}

		catch (Exception ex) {
			failed = true;
		}
	}

	/**
	 * To connect with HTTP (poll).
	 * 
	 * @param queue
	 *            Where to add all messages to be sent.
	 */
	public MessageSender(PacketQueue2 queue) {
		this.queue = queue;
	}

	/**
	 * Takes the message and sends it to the proper address.
	 * 
	 */
	public final synchronized void send(byte[] packet) {
		try {
			if (datagramConnection != null) {
				// Only packet[0] bytes are sent, even if the array is longer.
				datagram = datagramConnection.newDatagram(packet, packet[0], url);
				datagramConnection.send(datagram);
			}

			else if (streamConnection != null) {
				output.write(packet, 0, packet[0]);

				/**
				 * Flush immediately.
				 */
				output.flush();
			}

			else {
				// A copy of exactly packet[0] bytes is queued for the next HTTP poll, so later
				// changes to the caller's array do not reach it.
				buffer = new byte[packet[0]];
				System.arraycopy(packet, 0, buffer, 0, packet[0]);
				queue.enqueue(buffer);
			}

		}

		catch (Exception ex) {
			failed = true;
		}
	}

	/**
	 * Close opened streams.
	 */
	public final synchronized void close() {
		try {
			// Only one kind of connection is set, matching the constructor used; the HTTP sender
			// has nothing to close.
			if (datagramConnection != null) {
				datagramConnection.close();
			}

			else if (streamConnection != null) {
				/**
				 * Attempt to close both
				 */
				try {
					output.close();
				}

				finally {
					streamConnection.close();
				}
			}

		}

		catch (Exception ex) {
			failed = true;
		}
	}

	/**
	 * @return True if works.
	 */
	public final boolean isOpen() {
		if (!failed) {
			return true;
		}

		else {
			return false;
		}
	}

	/**
	 * Runs the static initialization again for CalraRel.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("net.g");
	}

	/**
	 * Clears the static state for CalraRel; there is none.
	 */
	public static void staticSuperCleaningRoutine() {
	}

}
