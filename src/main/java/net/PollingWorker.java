package net;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

/**
 * The <code>PollingWorker</code> class is a workker thread that repeatedly
 * polls one of several data connection modes and forwards the result
 * to a <code>PacketQueue</code>.
 */
public final class PollingWorker extends Thread {
    static {
        CalraRel.classLoaded("net.c");
    }

    /**
     * Each 4-bit value from 0 to 15 is written as one letter from a to p. appendHex shifts bytes
     * by +128 before encoding, so -128 becomes "aa", 0 becomes "ia" and 127 becomes "pp".
     */
    private static char[] hexDigits = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p' };
    /**
     * Static, so it is shared by every worker. A '0' in the first byte means there is no session
     * yet. The first HTTP response fills it in, and run resets it when an HTTP worker stops.
     */
    private static byte[] sessionId = new byte[] { '0', '0', '0', '0' };
    /**
     * Written by the stream constructor and echoed by the stream PacketSender, so the worker must
     * be constructed before the sender.
     */
    public static byte[] header;
    /**
     * Sequence number.
     */
    private int sequence;

    /**
     * The datagram connection fetching messages.
     */
    private DatagramConnection datagramConn;

    /**
     * The stream connection.
     */
    private StreamConnection streamConn;

    /**
     * Sink queue for binary byte arrays.
     */
    private PacketQueue sink;

    /**
     * Source queue for binary byte arrays.
     */
    private PacketQueue outQueue;

    /**
     * Has the worker been stopped?
     */
    private boolean stopped;

    /**
     * Has the worker stopped on an IO error?
     */
    private boolean failed;

    /**
     * Encoded request message appended to the HTTP request url.
     */
    private StringBuffer requestBody;

    /**
     * Response read from the HTTP connection, encoded with the letters a to p.
     */
    private StringBuffer responseHex;
    /**
     * Working values live in fields rather than locals. index is shared with appendHex and
     * parseHex, so a loop that calls either of them needs its own counter.
     */
    private int readChar;
    private byte[] response;
    private byte headerByte;
    private int byteValue;
    private DataInputStream input;
    private int packetLength;
    private int readOffset;
    private byte[] current;
    private byte[] packet;
    private Datagram datagram;
    private int index;
    private int packetIndex;
    private Vector pendingPackets;
    private HttpConnection httpConn;
    private StringBuffer requestUrl;
    private int urlBaseLength;
    private int packetCount;
    private int highChar;
    private int lowChar;
    private int failCount;

    public PollingWorker(PacketQueue newSink, DatagramConnection newConnection) {
        sink = newSink;
        datagramConn = newConnection;

        failed = false;
        stopped = false;
    }

    public PollingWorker(PacketQueue newSink, StreamConnection newConnection) {
        sink = newSink;
        streamConn = newConnection;

        stopped = false;

        try {
            input = streamConn.openDataInputStream();
            // read the 6 byte header
            header = new byte[6];
            // Blocks until 6 bytes arrive. At end of stream read returns -1, which is stored as a
            // header byte instead of raising an error.
            for (int i=0; i<6; i++) {
                header[i] = (byte) input.read();
            }

            failed = false;
        } catch (Exception e) {
            failed = true;
        }
    }

    public PollingWorker(PacketQueue newSink, PacketQueue newOutQueue, String url) {
        sink = newSink;
        outQueue = newOutQueue;

        requestBody = new StringBuffer();
        responseHex = new StringBuffer();

        pendingPackets = new Vector();

        requestUrl = new StringBuffer();
        requestUrl.append("http://" + url + RelayConnector.httpPath + "?msg=");
        urlBaseLength = requestUrl.length();

        sequence = 0;
    }

    public final void run() {
        setPriority(Thread.MAX_PRIORITY);

        try {
            // Ends once shutdown sets stopped. shutdown also closes the input or datagram
            // connection so that a blocked read returns.
            while (Thread.currentThread() == this && !stopped)  {
                if (datagramConn != null) {
                    current = receiveDatagram();
                } else if (streamConn != null) {
                    current = readStream();
                } else {
                    current = exchangeHttp();
                }

                if (current != null) {
                    sink.addPacket(current);
                } else if (failed && requestUrl == null) {
                    // A broken datagram or stream connection fails every read at once, so such a
                    // worker ends at its first failure.
                    break;
                }
            }

            if (datagramConn != null) {
                datagramConn.close();
            } else if (streamConn != null) {
                streamConn.close();
            } else if (requestUrl != null) {
                // send unsent messages
                if (outQueue != null) {
                    // stopped is already set, so each exchange makes a single attempt and sends at
                    // most maxPacketsPerPoll packets.
                    while (outQueue.size() > 0) {
                        exchangeHttp();
                    }
                }

                // reset the session id
                sessionId[0] = sessionId[1] = sessionId[2] = sessionId[3] = '0';
            }

        } catch (Exception e) {
        }
    }

    private synchronized byte[] receiveDatagram() {
        try {
            // The whole 128-byte buffer is returned, and byte 0 of the packet gives its real
            // length.
            datagram = datagramConn.newDatagram(128);
            datagramConn.receive(datagram);
            return datagram.getData();
        } catch (Exception e) {
            failed = true;
            return null;
        }
    }

    /**
     * Read a packet from the data stream.
     * @return the packet or <code>null</code> of the a network error occurred
     */
    private synchronized byte[] readStream() {
        response = null;

        try {
            // read the packet header
            headerByte = (byte) input.read();

            int headerLength = 0;
            int length;
            // A positive first byte is a length from 1 to 127 that counts itself. Zero or a
            // negative value announces a 3-byte header whose next two bytes hold a 15-bit length
            // that includes those 3 bytes. Example: 0, 0x01, 0x2C gives 300, leaving 297 body
            // bytes.
            if (headerByte > 0) {
                length = headerByte;
                response = new byte[length];
                response[0] = headerByte;
                headerLength = 1;
            } else {
                byte length1 = (byte) input.read();
                byte length2 = (byte) input.read();

                length = ((length1 & 0x7F) << 8) | (length2 & 0xFF);
                response = new byte[length];
                response[0] = 0;
                response[1] = length1;
                response[2] = length2;
                headerLength = 3;
            }

            // read the message body
            input.readFully(response, headerLength, length - headerLength);
        } catch (Exception e) {
            // After shutdown the closed stream makes the read fail, and that failure is not
            // recorded.
            if (!stopped) {
                failed = true;
            }
            return null;
        }

        return response;
    }


    /**
     * Sends the pending packets in one HTTP request and queues the
     * packets received in the response.
     * @return always <code>null</code>
     */
    private synchronized byte[] exchangeHttp() {

        failCount = 0;
        response = null;
        packet = null;

        // generate the request url
        requestBody.delete(0, requestBody.length());

        try {
            // collect the outgoing packets
            packetCount = outQueue.size();
            if (packetCount > RelayConnector.maxPacketsPerPoll) {
                packetCount = RelayConnector.maxPacketsPerPoll;
            }

            // The request header has 2 length bytes, 4 session id bytes, 1 sequence byte and 1
            // count byte, and the length covers this header plus all packets. The length is
            // written high byte first without the +128 shift, so 48 becomes "aada".
            packetLength = 6 + 2; // the header length
            for (index = 0; index < packetCount; index++) {
                // Measured in URL characters, two per byte. Example: a 40-character base plus the
                // 8-byte header gives 56, and a 20-byte packet adds 40 for 96, within 120. A
                // second 20-byte packet would reach 136, so it stays queued. httpSuffix is not
                // counted.
                packet = outQueue.pollPacketWithin(urlBaseLength + packetLength * 2, RelayConnector.maxUrlLength);

                if (packet == null) {
                    break;
                }

                pendingPackets.addElement(packet);

                packetLength += packet[0];
            }
            // only the packets that fitted are sent
            packetCount = index;

            // the request message is the packet length followed by the
            // session id, the sequence number and the packet count
	        requestBody.append(hexDigits[(packetLength / 256) / 16]);
	        requestBody.append(hexDigits[(packetLength / 256) % 16]);
	        requestBody.append(hexDigits[(packetLength % 256) / 16]);
	        requestBody.append(hexDigits[(packetLength % 256) % 16]);

	        appendHex(requestBody, sessionId, 0, 4);

	        // Sequence and count are also written without the shift, and only their low 8 bits are
	        // sent.
	        requestBody.append(hexDigits[(sequence % 256) / 16]);
	        requestBody.append(hexDigits[(sequence % 256) % 16]);

	        requestBody.append(hexDigits[(packetCount % 256) / 16]);
	        requestBody.append(hexDigits[(packetCount % 256) % 16]);

            // Uses packetIndex because appendHex overwrites index.
            for (packetIndex = 0; packetIndex < packetCount; packetIndex++) {
	            packet = (byte[])pendingPackets.elementAt(packetIndex);
                appendHex(requestBody, packet, 0, packet[0]);
            }

            requestUrl.delete(urlBaseLength, requestUrl.length());
            requestUrl.append(requestBody.toString());
            requestUrl.append(RelayConnector.httpSuffix);
        } catch (Exception e) {
        }

        // Makes up to maxRetries + 1 attempts, 500 ms apart, which is 5 attempts with the default
        // of 4. A stop request ends the retries early. Packets collected above are cleared
        // afterwards whether or not a request succeeded, and they are not put back on outQueue.
        do {
            try {
                // connect to the url
                httpConn = (HttpConnection)FakeConnector.open(requestUrl.toString());
                httpConn.setRequestMethod("GET");

                // get the response and read the packet length
                input = httpConn.openDataInputStream();

                responseHex.delete(0, responseHex.length());

                // The response starts with its byte length as 4 letters, high byte first and
                // unshifted. Example: "aaaj" means 9 bytes, 18 letters in all. End of stream reads
                // as -1, which fails the a-to-p check.
                highChar = input.read();
                if ((char)highChar >= 'a' && (char)highChar <= 'p') {
                    responseHex.append((char)highChar);
                } else {
                    throw new Exception("Invalid character error: " + (char)highChar);
                }
                lowChar = input.read();
                if ((char)lowChar >= 'a' && (char)lowChar <= 'p') {
                    responseHex.append((char)lowChar);
                } else {
                    throw new Exception("Invalid character error: " + (char)lowChar);
                }
                packetLength = (((char)highChar - 'a') * 16 + ((char)lowChar - 'a')) * 256;

                highChar = input.read();
                if ((char)highChar >= 'a' && (char)highChar <= 'p') {
                    responseHex.append((char)highChar);
                } else {
                    throw new Exception("Invalid character error: " + (char)highChar);
                }
                lowChar = input.read();
                if ((char)lowChar >= 'a' && (char)lowChar <= 'p') {
                    responseHex.append((char)lowChar);
                } else {
                    throw new Exception("Invalid character error: " + (char)lowChar);
                }
                packetLength += ((char)highChar - 'a') * 16 + ((char)lowChar - 'a');

                // read the rest of the response and transform it into a packet
                if (packetLength > 1) {
                    for (index = 4; index < packetLength * 2; index++) {
                    	readChar = input.read();
 	                    if ((char)readChar >= 'a' && (char)readChar <= 'p') {
	                        responseHex.append((char)readChar);
	                    } else {
	                        throw new Exception("Invalid character error: " + (char)readChar);
	                    }
                    }

                    if (responseHex.length() > 0) {
                        // Converts every letter, including the 4 length letters. The byte layout
                        // is: 0-1 length, 2-5 session id, 6 sequence, 7 packet count, then the
                        // packets. parseHex shifts each byte by -128, hence the +128 when header
                        // fields are read.
                        response = new byte[responseHex.length() / 2];
                        parseHex(responseHex, response);
                    } else {
                        response = null;
                    }
                } else {
                    // A length of 0 or 1 carries no body, so no packets are queued.
                    response = null;
                }

                input.close();
                httpConn.close();

                failed = false;
            } catch (Exception e) {
                failCount++;

                // release the stream and connection of the failed attempt
                try {
                    input.close();
                } catch (Exception e2) {   }
                try {
                    httpConn.close();
                } catch (Exception e2) {   }

                response = null;
                failed = true;
            }

            if (failed) {
                System.gc();
                try {
                    Thread.sleep(500);
                } catch (Exception e) {   }
            }
        } while (failed && !stopped && failCount <= RelayConnector.maxRetries);

        try {
            // The session id is taken only once, from the first response that arrives while none
            // is set.
            if (sessionId[0] == '0' && response != null) {
                for (index = 0; index < 4; index++) {
                    sessionId[index] = (byte)(response[2 + index] + 128);
                }
            }

            // skip the length, session id, sequence number and packet count
            readOffset =  4 + 2 + 2;

            // read all messages into the incoming queue
            if (response != null) {
                // Each packet's first byte is its own length, so the offset advances by that
                // amount.
                for (index = 0; index < response[7] + 128; index++) {
                    current = new byte[response[readOffset]];
                    System.arraycopy(response, readOffset, current, 0, response[readOffset]);
                    sink.addPacket(current);
                    readOffset += response[readOffset];
                }
            }

            if (response != null) {
                sequence = response[6] + 128;
                // The next request carries the response's sequence plus one, wrapping from 255 to 0.
                sequence = (sequence + 1) % 256;
            }
        } catch (Exception e) {
            response = null;
            failed = true;
        }

        // clear messages still pending
        pendingPackets.removeAllElements();

        current = null;
        packet = null;
        response = null;
        input = null;
        httpConn = null;
        System.gc();

        // Incoming packets already went to sink above, so run has nothing more to add.
        return null;
    }

    public final boolean isOk() {
        if (!failed) {
            return true;
        }  else {
            return false;
        }
    }

    /**
     * stopped is set before closing, so the read error the close causes in readStream is not
     * counted as a failure. A stream connection is closed by run, not here.
     */
    public final void shutdown() {
        stopped = true;

        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
        }

        if (datagramConn != null) {
            try {
                datagramConn.close();
            } catch (Exception e) {
            }
            datagramConn = null;
        }
    }

    /**
     * Appends a byte array to a StringBuffer in hex format.
     * @param s         the StringBuffer to append the hex formatted data to
     * @param data      the byte array
     * @param offset    the offset
     * @param length    the length
     */
    private void appendHex(
        StringBuffer s,
        byte[] data,
        int offset,
        int length
    ) {
        for (index = offset; index < offset + length; index++) {
        	byteValue = data[index] + 128;
            s.append(hexDigits[byteValue / 16]);
            s.append(hexDigits[byteValue % 16]);
        }
    }

    /**
     * Parses a byte array from a hex string.
     * @param s the string buffer containing the hex string
     * @param data the byte array that will be completely overwritten
     */
    private void parseHex(StringBuffer s, byte[] data) {
        // Inverse of appendHex: "ia" gives 8*16 + 0 - 128 = 0. A trailing odd letter is ignored.
        for (index = 0; index < s.length() / 2; index++) {
            data[index] = (byte)(
                (s.charAt(2 * index) - 'a') * 16
                + (s.charAt(2 * index + 1) - 'a') - 128
            );
        }
    }


	public static void staticClinitSuperClone() {
        CalraRel.classLoaded("net.c");
		hexDigits = new char[]{ 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p' };
		sessionId = new byte[] { '0', '0', '0', '0' };
	}

	public static void staticSuperCleaningRoutine() {
		hexDigits = null;
		sessionId = null;
		header = null;
	}
}
