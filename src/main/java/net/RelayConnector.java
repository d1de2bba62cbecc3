package net;

import javax.microedition.io.DatagramConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

/**
 * The <code>RelayConnector</code>class is a proxy to the relay.
 * <p>
 * It manages the connection setup and teardown over a datagram, socket or
 * http connection.
 * <p>
 * Use {@link #connect connect} to establish a connection and
 * {@link #disconnect disconnect} to close a connection.
 * Use {@link #isConnected isConnected} to determine whether
 * a connection has been established.
 * <p>
 * To send or retrieve messages use {@link #send send} and {@link #receive
 * receive}.
 */
public final class RelayConnector extends Thread {
	static {
		CalraRel.classLoaded("net.b");
	}

	/**
	 * The http connection path.
	 */
	public static String httpPath = "/GameBitsHTTPReadWrite";

	/**
	 * The http connetion suffix. Usually empty.
	 */
	public static String httpSuffix = "";

	/**
	 * How many seconds to poll the server to keep the relay alive.
	 */
	protected static long keepAliveSeconds = 30;

	/**
	 * The number of milliseconds to wait beteen two http polls.
	 */
	protected static long pollIntervalMs = 3000;

	/**
	 * The maximum number of packets to send in each http request.
	 */
	public static int maxPacketsPerPoll  = 6;

	/**
	 * The maximum number of request failures.
	 */
    public static int maxRetries = 4;

	/**
	 * The maximum length of a poll URL, in characters.
	 */
	public static int maxUrlLength = 120;

	/**
	 * The datagram connection to the relay.
	 */
	private static DatagramConnection datagramConnection;

	/**
	 * The relay relay control connection.
	 */
	private static StreamConnection controlConnection;

	/**
	 * The relay relay data connection.
	 */
	private static StreamConnection dataConnection;

	/**
	 * A queue holding all the incoming packets.
	 */
	private static PacketQueue incoming;

	/**
	 * A queue holding all the outgoing packets to be sent by the
	 * worker. Used by the http connection mode.
	 */
	private static PacketQueue outgoing;

	/**
	 * The polling worker used to retrieve packets from the proxy.
	 */
	private static PollingWorker worker;

	/**
	 * The sender that sends the messages over the datagram or stream
	 * connection, or hands them to the <code>outgoing</code> queue in
	 * http mode.
	 */
	private static PacketSender sender;

	/**
	 * Is the connection established?
	 */
	private static boolean connected = false;

	/**
	 * Time stamp of last successful send.
	 */
	private static long lastSendTime = 0;

	/**
	 * Time stamp of last successful receive.
	 */
	private static long lastReceiveTime = 0;

	/**
	 * Time stamp of last receive or send operation.
	 */
	private static long lastActivityTime = 0;

	/**
	 * The bytes sent so far.
	 */
	private static long bytesSent = 0;

	/**
	 * The connection thread.
	 */
	private static Thread connectThread = null;

	/**
	 * The remote host.
	 */
	private static String remoteHost = null;

	/**
	 * The connect mode.
	 */
	private static int connectMode = 0;


	/**
	 * Send a message.
	 * @param message	the message to send
	 * @return <code>true</code> if the message has been handed over to the
	 * 		sender, or <code>false</code> if the connection is closed.
	 */
	public static final synchronized boolean send(byte[] message) {
		// The byte count added below is the packet's first byte, which holds its length.
		if (isConnected()) {
			sender.send(message);
			lastActivityTime = lastSendTime = System.currentTimeMillis();
            bytesSent += message[0];
		}
		// Synchronized like disconnect, so the sender cannot be released while the message is
		// handed over.
		return connected;
	}

	public static final synchronized long getBytesSent() {
        return bytesSent;
	}

	/**
	 * Receive a message.
	 * @return	the message or <code>null</code> if there is no message pending.
	 */
	public static final synchronized byte[] receive() {
		if (isConnected()) {
			byte[] message;

			if((message = incoming.pollPacket()) != null) {
				lastActivityTime = lastReceiveTime = System.currentTimeMillis();
			}
			return message;
		} else {
			return null;
		}
	}


	/**
	 * Closes any existing connection, starts the attempt on a new thread and returns after a 100
	 * ms pause, usually before the outcome is known. Poll getConnectState for the result.
	 */
	public static final synchronized void connect(
		String host,
		int mode
	) {
		if (isConnected()) {
			disconnect();
		}

		connectThread = new RelayConnector();
		remoteHost = host;
		connectMode = mode;
		connectThread.start();

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Connection thread.
	 */
	public final void run() {
		// Tries the modes selected in connectMode in a fixed order: bit 1 datagram, bit 2 two
		// sockets, bit 4 HTTP. The first mode that succeeds wins. Every exit clears remoteHost,
		// connectMode and connectThread, which is what lets getConnectState move away from 0.
		setPriority(Thread.MAX_PRIORITY);

        lastReceiveTime = lastActivityTime = lastSendTime = System.currentTimeMillis();

        if ((connectMode & 1) == 1) {
            // first try a UDP connection
            datagramConnection = null;
            try {
                String dataUrl = "datagram://" + remoteHost + ":" + 15172;

                // try UDP
                datagramConnection = (DatagramConnection)FakeConnector.open(dataUrl);

                incoming = new PacketQueue();

                sender = new PacketSender(datagramConnection, remoteHost, 15172);
                worker = new PollingWorker(incoming, datagramConnection);
                worker.start();

                connected = true;
                remoteHost = null;
                connectMode = 0;
                connectThread = null;
                return;
            } catch (Exception e) {
                datagramConnection = null;
            }
        }

        // try stream connection
        if (datagramConnection == null && (connectMode & 2) == 2) {
            controlConnection = null;
            dataConnection = null;

            try {
                // initialize the connections
                incoming = new PacketQueue();
                String controlUrl = "socket://" + remoteHost + ":" + 15171;
                controlConnection = (StreamConnection)FakeConnector.open(controlUrl, javax.microedition.io.Connector.READ);
                // The worker must be built before the sender. Its constructor reads a 6-byte
                // header from the control connection into PollingWorker.header, and the
                // PacketSender constructor writes that header back on the data connection.
                worker = new PollingWorker(incoming, controlConnection);

                String dataUrl = "socket://" + remoteHost + ":" + 15169;
                dataConnection = (StreamConnection)FakeConnector.open(dataUrl, javax.microedition.io.Connector.WRITE);
                sender = new PacketSender(dataConnection, remoteHost, 15170);

                worker.start();

                connected = true;
                remoteHost = null;
                connectMode = 0;
                connectThread = null;
                return;
            } catch (Exception e) {
                CalraRel.out.println(e);
                // release the control connection if the data side failed after it opened
                try {
                    worker.shutdown();
                    controlConnection.close();
                } catch (Exception e2) {
                }
                controlConnection = null;
                dataConnection = null;
            }
        }

        // try http connection
        if (datagramConnection == null && controlConnection == null && (connectMode & 4) == 4) {
            incoming = new PacketQueue();
            outgoing = new PacketQueue();

            sender = new PacketSender(outgoing);
            worker = new PollingWorker(incoming, outgoing, remoteHost);
            worker.start();

            connected = true;
            remoteHost = null;
            connectMode = 0;
            connectThread = null;
            return;
        }

        // connection negotiation failed
        connected = false;
        remoteHost = null;
        connectMode = 0;
        connectThread = null;
	}

	/**
	 * Disconnect by stopping the polling thread and closing the sender.
	 * This method waits until the polling thread has terminated.
	 */
	public static final synchronized void disconnect() {
        // Cleared first so that send and receive stop using the sender and queues before those are
        // released below.
        connected = false;

        if (worker != null) {
            worker.shutdown();

            // Waits with no time limit. In HTTP mode the worker first sends everything left in the
            // outgoing queue, so this can span several requests.
            while (worker.isAlive()) {
                try {Thread.sleep(100);} catch (Exception e) {}
            }
            worker = null;
        }

        if (sender != null) {
            sender.close();
            sender = null;
        }

        incoming = null;
        outgoing = null;

        datagramConnection = null;
        controlConnection = null;
        dataConnection = null;

        System.gc();
	}

	/**
	 * Is application connected to the mainserver?
	 * @return	<code>true</code> if a connection has been established
	 */
	public static final synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * Is the connection to the relay still healthy?
	 * @return <code>true</code> if neither the polling worker nor the
	 *				sender reports an error
	 */
	public static final synchronized boolean isHealthy() {
		// Reports false while not connected, when worker and sender are null.
		if (worker != null && sender != null && worker.isOk() && sender.isOk()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the timestamp of the latest send operation.
	 * @return	a long value representing the time a packet was last
	 * 				handed over to the sender.
	 */
	public static final synchronized long getLastSendTime() {
		return lastSendTime;
	}

	/**
	 * Get the timestamp when a new message was received.
	 * @return a long value representing the time a message was last taken
	 * 			from the receive queue
	 */
	public static final synchronized long getLastReceiveTime() {
		return lastReceiveTime;
	}

	/**
	 * @return 1 when connected, 0 while connecting, -1 otherwise
	 */
	public static final synchronized int getConnectState() {
        if (connectThread == null && connected) {
            return 1;
        } else if (connectThread != null) {
            return 0;
        } else {
            return -1;
        }
	}

    /**
     * Restores the values set by the static initializers. The connection state and time stamps are
     * left as they are.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("net.b");
        httpPath = "/GameBitsHTTPReadWrite";
        httpSuffix = "";
        keepAliveSeconds = 30;
        pollIntervalMs = 3000;
        maxPacketsPerPoll = 6;
        maxRetries = 4;
        maxUrlLength = 120;
        connectThread = null;
        remoteHost = null;
        connectMode = 0;
    }

    public static void staticSuperCleaningRoutine() {
        httpPath = null;
        httpSuffix = null;
        keepAliveSeconds = 0;
        pollIntervalMs = 0;
        maxPacketsPerPoll = 0;
        maxRetries = 0;
        maxUrlLength = 0;
        datagramConnection = null;
        controlConnection = null;
        dataConnection = null;
        incoming = null;
        outgoing = null;
        worker = null;
        sender = null;
        connected = false;
        lastSendTime = 0;
        lastReceiveTime = 0;
        lastActivityTime = 0;
        bytesSent = 0;
        connectThread = null;
        remoteHost = null;
        connectMode = 0;
    }
}
