package net;

import javax.microedition.io.Connector;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

/**
 * Takes care of the connection management. Manages a poller thread and a
 * sender, and implements different connection methods (UDP datagrams, TCP
 * sockets or HTTP polling).
 * <P>
 * The poller and the sender encapsulate every connection method, acting as
 * interfaces between the high level communication code and the low level
 * communication methods.
 */
public final class ConnectionManager extends Thread {

	static {
		CalraRel.classLoaded("net.e");
	}

	public static String servletPath = "/GameBitsHTTPReadWrite";

	public static String httpSuffix = "";

	protected static long idleTimeout = 30;

	protected static long pollInterval = 3000;

	/**
	 * At most this many queued packets go into one HTTP request.
	 */
	public static int maxBatch = 6;

	/**
	 * A failing poll is retried while the retry count is at most this, so 4 allows 5 attempts.
	 */
	public static int maxRetries = 4;

	/**
	 * Limit in characters on the whole poll URL, base included, with the request hex-encoded.
	 */
	public static int maxUrlLength = 120;

	private static DatagramConnection datagramConnection;

	private static StreamConnection inStreamConnection;

	private static StreamConnection outStreamConnection;

	private static PacketQueue2 receiveQueue;

	private static PacketQueue2 sendQueue;

	private static PollThread poller;

	private static MessageSender sender;

	private static boolean connected;

	private static long lastPollTime;

	private static long lastReceiveTime;

	private static long lastActivityTime;

	private static long sentBytes;

	private static Thread connectThread = null;

	private static String remoteHost = null;

	private static int connectMode = 0;

	/**
	 * Sends a packet if connected.
	 * 
	 * @param packet
	 * @return True if connected.
	 */
	public static final synchronized boolean send(byte[] packet) {
		if (isConnected()) {
			sender.send(packet);
			lastActivityTime = System.currentTimeMillis();
			// Sending counts as a poll, which pushes back the next idle poll.
			lastPollTime = lastActivityTime;
			// The first byte of every packet holds its full length, counting itself; the sender
			// uses it as the number of bytes to send.
			sentBytes += packet[0];
		}
		return connected;
	}

	/**
	 * @return The number of sent bytes.
	 */
	public static final synchronized long getSentBytes() {
		return sentBytes;
	}

	/**
	 * @return A received packet.
	 */
	public static final synchronized byte[] receive() {
		byte[] packet;

		if (isConnected()) {
			if ((packet = receiveQueue.poll()) != null) {
				lastActivityTime = System.currentTimeMillis();
				lastReceiveTime = lastActivityTime;
			}

			return packet;
		}

		else {
			return null;
		}
	}

	/**
	 * Checks if there is an already running connection, in which case disconnects
	 * it, and connects to the given host with given mode.
	 * 
	 * @param host Host
	 * @param mode Use flags to specify the modes this connection can be establised
	 * with.
	 */
	public static final synchronized void connect(String host, int mode) {
		// Disconnecting first stops the old poller before the static connection fields are
		// overwritten.
		if (isConnected()) {
			disconnect();
		}

		// connectThread is set before start so that getConnectionState reports 0 (in progress) until run
		// clears it.
		connectThread = new ConnectionManager();
		remoteHost = host;
		connectMode = mode;
		connectThread.start();

		// Give it some time to connect.

		try {
			// The connection may still be in progress when this returns; callers should watch
			// getConnectionState.
			Thread.sleep(100);
		}

		catch (Exception ex) {
		}
	}

	/**
	 * Connects to host in given mode.
	 * 
	 */
	public final void run() {
		// Mode bits are tried in order: 1 is UDP, 2 is TCP and 4 is HTTP polling. The first that
		// opens wins; if none does, connected stays false.
		setPriority(Thread.MAX_PRIORITY);
		lastReceiveTime = System.currentTimeMillis();
		lastActivityTime = lastReceiveTime;
		lastPollTime = lastActivityTime;

		// If we were called to connect with UDP.
		if ((connectMode & 1) == 1) {
			datagramConnection = null;

			try {
				// Try to connect to datagram url
				datagramConnection = (DatagramConnection) FakeConnector
						.open("datagram://" + remoteHost + ":" + 15172);
				receiveQueue = new PacketQueue2();
				sender = new MessageSender(datagramConnection, remoteHost, 15172);
				poller = new PollThread(receiveQueue, datagramConnection);
				poller.start();
				connected = true;
				// Clearing remoteHost, connectMode and connectThread marks the attempt finished, so getConnectionState
				// reports 1.
				remoteHost = null;
				connectMode = 0;
				connectThread = null;
				return;
			} // End try

			catch (Exception ex) {
				datagramConnection = null;
			}

		} // End if UDP

		// Only reached when UDP was not requested or failed to open.
		if (datagramConnection == null && (connectMode & 2) == 2) {
			inStreamConnection = null;
			outStreamConnection = null;

			try {
				// Try to connect to streams.
				receiveQueue = new PacketQueue2();
				// The poller must be built before the sender: its constructor reads the 6-byte
				// handshake that the sender's constructor writes back.
				inStreamConnection = (StreamConnection) FakeConnector
						.open("socket://" + remoteHost + ":" + 15171, Connector.READ);
				poller = new PollThread(receiveQueue, inStreamConnection);
				outStreamConnection = (StreamConnection) FakeConnector
						.open("socket://" + remoteHost + ":" + 15169, Connector.WRITE);
				sender = new MessageSender(outStreamConnection, remoteHost, 15170);
				poller.start();
				connected = true;
				remoteHost = null;
				connectMode = 0;
				connectThread = null;
				return;
			} // End try

			catch (Exception ex) {
				CalraRel.out.println(ex);

				// Release the read connection if the write side failed after it opened.
				try {
					poller.shutdown();
					inStreamConnection.close();
				}

				catch (Exception ex2) {
				}

				inStreamConnection = null;
				outStreamConnection = null;
			}

		} // End if TCP.

		// HTTP mode opens nothing here, so once bit 4 is set and the others failed it cannot fail
		// at this point.
		if ((datagramConnection == null) && (inStreamConnection == null)
				&& (connectMode & 4) == 4) {
			receiveQueue = new PacketQueue2();
			sendQueue = new PacketQueue2();
			sender = new MessageSender(sendQueue);
			poller = new PollThread(receiveQueue, sendQueue, remoteHost);
			poller.start();
			connected = true;
			remoteHost = null;
			connectMode = 0;
			connectThread = null;
			return;
		}

		connected = false;
		remoteHost = null;
		connectMode = 0;
		connectThread = null;
	}

	/**
	 * Closes all the connections and stops threads.
	 * 
	 */
	public static final synchronized void disconnect() {
		// Cleared first so that isConnected already reports false while teardown proceeds.
		connected = false;

		if (poller != null) {
			// In HTTP mode the poller first sends every pending packet before it ends, so this
			// wait can span several requests.
			poller.shutdown();

			while (poller.isAlive()) {
				try {
					Thread.sleep(100);
				}

				catch (Exception ex) {
				}
			} // while poller is alive.

			poller = null;
		}

		if (sender != null) {
			sender.close();
			sender = null;
		}

		receiveQueue = null;
		sendQueue = null;
		datagramConnection = null;
		inStreamConnection = null;
		outStreamConnection = null;
		System.gc();
	}

	/**
	 * @return True if connected.
	 */
	public static final synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * @return True if ready.
	 */
	public static final synchronized boolean isReady() {
		// If pollthread is healthy...
		if (poller != null && sender != null && poller.isHealthy() && sender.isOpen()) {
			return true;
		}

		else {
			return false;
		}
	}

	/**
	 * @return last poll time
	 */
	public static final synchronized long getLastPollTime() {
		return lastPollTime;
	}

	/**
	 * @return last receive time.
	 */
	public static final synchronized long getLastReceiveTime() {
		return lastReceiveTime;
	}

	/**
	 * @return -1 if not connected, 0 if in progress and 1 if connected.
	 */
	public static final synchronized int getConnectionState() {
		if (connectThread == null && connected) {
			return 1;
		}

		else if (connectThread != null) {
			return 0;
		}

		else {
			return -1;
		}

	}

	/**
	 * Runs the static initialization again for CalraRel.
	 */
	public static void staticClinitSuperClone() {
		// Must restore the same defaults as the field initializers above.
		CalraRel.classLoaded("net.e");
		servletPath = "/GameBitsHTTPReadWrite";
		httpSuffix = "";
		idleTimeout = 30;
		pollInterval = 3000;
		maxBatch = 6;
		maxRetries = 4;
		maxUrlLength = 120;
		connectThread = null;
		remoteHost = null;
		connectMode = 0;
	}

	/**
	 * Clears the static state for CalraRel.
	 */
	public static void staticSuperCleaningRoutine() {
		servletPath = null;
		httpSuffix = null;
		idleTimeout = 0;
		pollInterval = 0;
		maxBatch = 0;
		maxRetries = 0;
		maxUrlLength = 0;
		datagramConnection = null;
		inStreamConnection = null;
		outStreamConnection = null;
		receiveQueue = null;
		sendQueue = null;
		poller = null;
		sender = null;
		connected = false;
		lastPollTime = 0;
		lastReceiveTime = 0;
		lastActivityTime = 0;
		sentBytes = 0;
		connectThread = null;
		remoteHost = null;
		connectMode = 0;
	}
}
