package net;

import java.io.DataOutputStream;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;

/**
 * The <code>PacketSender</code> class sends packets over a datagram or
 * stream connection, or hands copies of them to a queue.
 */
public final class PacketSender {
    private Datagram datagram;
    private DatagramConnection datagramConn;
    private String remoteUrl;
    private StreamConnection streamConn;
    private DataOutputStream output;
    private boolean failed;
    private PacketQueue queue;
    private byte[] copy;

    static {
        CalraRel.classLoaded("net.d");
    }


    /**
     * Every datagram is addressed to remoteUrl, which is built once from host and port.
     */
    public PacketSender(
        DatagramConnection newDatagramConnection,
        String remoteHost, int remotePort) {

        datagramConn = newDatagramConnection;
        remoteUrl = "datagram://" + remoteHost + ":" + remotePort;
        failed = false;
    }

    /**
     * Constructs a message sender.
     *
     * @param newConnection the stream connection
     * @param remoteHost the remote host (not used by stream connections)
     * @param remotePort the remote port (not used by stream connections)
     */
    public PacketSender(
        StreamConnection newConnection,
        String remoteHost, int remotePort) {

        // Writes back the 6-byte header that the stream PollingWorker read from the control
        // connection. If PollingWorker.header is still null, the sender starts out failed.
        streamConn = newConnection;

        try {
            output = streamConn.openDataOutputStream();

            for (int i=0; i<6; i++) {
                output.write(PollingWorker.header[i]);
            }
            output.flush();

            failed = false;

        } catch (Exception e) {
            failed = true;
        }
    }

    /**
     * In this mode failed is set only by a packet that cannot be copied to the queue.
     */
    public PacketSender(PacketQueue queue) {
        this.queue = queue;
    }

    /**
     * Only the first packet[0] bytes are sent. A failed send makes isOk report false.
     */
    public final synchronized void send(byte[] packet) {
        try {
            if (datagramConn != null) {
                datagram = datagramConn.newDatagram(packet, packet[0], remoteUrl);
                datagramConn.send(datagram);
            } else if (streamConn != null) {
                output.write(packet, 0, packet[0]);
                output.flush();
            } else {
                // The queue gets a copy trimmed to the packet's length, so the caller may reuse
                // its array.
                copy = new byte[packet[0]];
                System.arraycopy(packet, 0, copy, 0, packet[0]);
                queue.addPacket(copy);
            }
        } catch (Exception e) {
            failed = true;
        }
    }

    /**
     * In queue mode there is nothing to close.
     */
    public final synchronized void close() {
        try {
            if (datagramConn != null) {
                datagramConn.close();
            } else if (streamConn != null) {
                try {
                    output.close();
                } finally {
                    streamConn.close();
                }
            }
        } catch (Exception e) {
            failed = true;
        }
    }

    public final boolean isOk() {
        if (!failed) {
            return true;
        }  else {
            return false;
        }
    }


	public static void staticClinitSuperClone() {
        CalraRel.classLoaded("net.d");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
