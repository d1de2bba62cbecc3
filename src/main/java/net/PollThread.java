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
 * Handles polling and receiving messages.
 */
public final class PollThread extends Thread {

	static {
		CalraRel.classLoaded("net.f");
	}

	/**
	 * Letters 'a' to 'p' stand for nibble values 0 to 15; decoding subtracts 97 ('a').
	 */
	private static char[] hexDigits = { 'a', 'b', 'c', 'd', 'e', 'f', 'g',
			'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p' };

	/**
	 * '0' in the first byte means no session yet; the first response fills it and the HTTP poller
	 * resets it when it stops. It is static, so every poller shares it.
	 */
	private static byte[] sessionId = { '0', '0', '0', '0' };

	/**
	 * Static so that the stream sender can echo it back.
	 */
	public static byte[] handshake;

	private DatagramConnection datagramConnection;

	private Datagram datagram;

	private StreamConnection streamConnection;

	private byte[] packet;

	private byte[] lastPacket;

	private DataInputStream input;

	private HttpConnection httpConnection;

	private byte[] received;

	private byte headerByte;

	private PacketQueue2 receiveQueue;

	private boolean failed;

	private boolean stopped;

	private StringBuffer requestBuilder;

	private StringBuffer responseHex;

	private PacketQueue2 pendingQueue;

	private int offset;

	private int index;

	private int pollIndex;

	private int readValue;

	private int firstChar;

	private int secondChar;

	private int length;

	private int count;

	private int byteValue;

	private int retryCount;

	private int sequence;

	private StringBuffer url;

	private int urlBaseLength;

	private Vector packets;

	/**
	 * @param receiver
	 *            Queue for received packets.
	 * @param connection
	 *            Datagram connection used for receiving.
	 */
	public PollThread(PacketQueue2 receiver, DatagramConnection connection) {
		receiveQueue = receiver;
		datagramConnection = connection;
		failed = false;
		stopped = false;
	}

	/**
	 * Reads the 6-byte handshake from the stream.
	 * 
	 * @param receiver
	 *            Queue for received packets.
	 * @param connection
	 *            Stream connection used for receiving.
	 */
	public PollThread(PacketQueue2 receiver, StreamConnection connection) {
		receiveQueue = receiver;
		streamConnection = connection;
		stopped = false;

		try {
			input = connection.openDataInputStream();
			PollThread.handshake = new byte[6];

			// Reads exactly 6 bytes; at end of stream read returns -1, which is stored as byte -1
			// rather than failing.
			for (int pos = 0; pos < 6; ++pos) {
				PollThread.handshake[pos] = (byte) input.read();
			}

			failed = false;
		} // end try

		catch (Exception ex) {
			failed = true;
		} // end catch
	}

	/**
	 * @param receiver
	 *            Queue for received packets.
	 * @param sending
	 *            Queue of packets to send with each poll.
	 * @param host
	 *            Host of the servlet.
	 */
	public PollThread(PacketQueue2 receiver, PacketQueue2 sending, String host) {
		receiveQueue = receiver;
		pendingQueue = sending;
		requestBuilder = new StringBuffer();
		responseHex = new StringBuffer();
		packets = new Vector();
		url = new StringBuffer();
		url.append("http://" + host + ConnectionManager.servletPath + "?msg=");
		// Each poll truncates the URL back to this length before appending the new request.
		urlBaseLength = url.length();
		sequence = 0;
	}

	/**
	 * Receives packets until stopped, or until a datagram or stream read fails.
	 */
	public final void run() {
		setPriority(Thread.MAX_PRIORITY);

		try {
			// Loops only when running as this thread's own body, not when run is called directly.
			while (Thread.currentThread() == this && !stopped) {
				if (datagramConnection != null) {
					received = receiveDatagram();
				}

				else if (streamConnection != null) {
					received = readStreamPacket();
				}

				else {
					received = pollHttp();
				}

				// If we received something... enqueue it.
				if (received != null) {
					receiveQueue.enqueue(received);
				}

				// A broken datagram or stream connection fails every read at once, so such a
				// poller ends at its first failure.
				else if (failed && url == null) {
					break;
				}
			}

			/**
			 * Close opened connections once stopped.
			 */
			if (datagramConnection != null) {
				datagramConnection.close();
			}

			else if (streamConnection != null) {
				streamConnection.close();
			}

			else if (url != null) {
				// Send the packets still waiting before leaving.
				if (pendingQueue != null) {
					// Each pollHttp call removes up to ConnectionManager.maxBatch packets that fit the URL limit.
					while (pendingQueue.size() > 0) {
						this.pollHttp();
					}
				}

				sessionId[0] = '0';
				sessionId[1] = '0';
				sessionId[2] = '0';
				sessionId[3] = '0';
			}

		}

		catch (Exception ex) {
		}
	}

	/**
	 * Use this method in the case we're using a DatagramConnection as a
	 * receiving means, and literally read whatever it received.
	 * 
	 * @return whatever it received.
	 */
	private synchronized byte[] receiveDatagram() {
		try {
			// getData returns the whole 128-byte buffer; the packet's first byte tells how much of
			// it is used.
			datagram = datagramConnection.newDatagram(128);
			datagramConnection.receive(datagram);
			return datagram.getData();
		}

		catch (Exception ex) {
			failed = true;
		}

		return null;
	}

	/**
	 * Use this method in the case we're using StreamConnection as a receiving
	 * means, and literally read a packet from the stream input.
	 * 
	 * @return A packet sent by the server.
	 */
	private synchronized byte[] readStreamPacket() {
		packet = null;

		try {
			int size;
			int headerLength;
			// A positive byte is the total length of a short packet; zero or negative means the
			// next two bytes hold a 15-bit length. Example: 0x01, 0x2C gives 300 bytes, header
			// included.
			headerByte = (byte) input.read();

			// If it's a short packet
			if (headerByte > 0) {
				size = headerByte;
				headerLength = 1;
				packet = new byte[size];
				// Save the only length byte we have.
				packet[0] = headerByte;
			} // end if

			// Else it's a large packet.
			else {
				byte first = (byte) input.read();
				byte second = (byte) input.read();
				size = ((first & 0x7F) << 8) | (second & 0xFF);
				headerLength = 3;
				packet = new byte[size];
				// We signalize a large packet and set its size, to reassemble
				// it at the receiver.
				packet[0] = 0;
				packet[1] = first;
				packet[2] = second;
			} // end else

			// size counts the header bytes already stored, so only the rest is read.
			input.readFully(packet, headerLength, size - headerLength);
		} // end try

		catch (Exception ex) {
			// If we're not stopped, we had a failure.
			if (!stopped) {
				// After shutdown the stream is closed on purpose, so the exception is not a
				// failure.
				failed = true;
			}

			return null;
		} // end catch

		return packet;
	}

	/**
	 * Use this method if we're using poll as receiving means, and literally read
	 * a packet from the proper servlet.
	 * 
	 * @return Always null; received packets are enqueued directly.
	 */
	private synchronized byte[] pollHttp() {
		retryCount = 0;
		packet = null;
		lastPacket = null;
		requestBuilder.delete(0, requestBuilder.length());

		try {
			count = pendingQueue.size();

			if (count > ConnectionManager.maxBatch) {
				count = ConnectionManager.maxBatch;
			}

			// Accumulated message length in bytes, starting with the 8-byte
			// header (length, session id, sequence and packet count).
			length = 8;
			// 8 header bytes: 2 for length, 4 for session id, 1 for sequence and 1 for packet
			// count, which is 16 hex digits.
			index = 0;

			/**
			 * Fill the request with as many queued packets as fit, up to
			 * ConnectionManager.maxBatch.
			 */
			// While there are still packets to include.
			while (index < count) {
				// Take the next packet only if the URL, with the packet
				// hex-encoded, stays within ConnectionManager.maxUrlLength characters.
				lastPacket = pendingQueue.pollFitting(urlBaseLength + length * 2,
						ConnectionManager.maxUrlLength);

				// A packet that does not fit stays at the head of the queue for a later poll.
				if (lastPacket == null)
					break;

				else {
					packets.addElement(lastPacket);
					// Example: one 10-byte packet gives length 18, sent as "aabc".
					length += lastPacket[0];
				}

				++index;
			} // End while.

			// Only the packets actually taken are sent.
			count = index;

			/**
			 * Now we have all the packets that fit, lets create the request string.
			 */
			// Length as Hex
			requestBuilder.append(hexDigits[(length / 256) / 16]);
			requestBuilder.append(hexDigits[(length / 256) % 16]);
			requestBuilder.append(hexDigits[(length % 256) / 16]);
			requestBuilder.append(hexDigits[(length % 256) % 16]);
			// Append session id in hex.
			this.appendHex(requestBuilder, sessionId, 0, 4);
			// Sequence id in hex.
			requestBuilder.append(hexDigits[(sequence % 256) / 16]);
			// Sequence and count each take one byte, so both are reduced modulo 256.
			requestBuilder.append(hexDigits[(sequence % 256) % 16]);
			// Packet count in hex.
			requestBuilder.append(hexDigits[(count % 256) / 16]);
			requestBuilder.append(hexDigits[(count % 256) % 16]);
			// pollIndex, not index, drives this loop because appendHex overwrites index.
			pollIndex = 0;

			// Append payload.
			while (pollIndex < count) {
				lastPacket = (byte[]) packets.elementAt(pollIndex);
				// The whole packet is sent, its own length byte included.
				this.appendHex(requestBuilder, lastPacket, 0, lastPacket[0]);
				++pollIndex;
			}

			url.delete(urlBaseLength, url.length());
			url.append(requestBuilder.toString());
			url.append(ConnectionManager.httpSuffix);
		} // End try.

		catch (Exception ex) {
		} // End catch.

		/**
		 * Now perform the request, retrying while it fails.
		 */

		do {

			try {
				// A retry resends the same URL; the request is not rebuilt.
				httpConnection = (HttpConnection) FakeConnector.open(url
						.toString());
				httpConnection.setRequestMethod("GET");
				input = httpConnection.openDataInputStream();
				// Clean previous response if any.
				responseHex.delete(0, responseHex.length());
				// The first four digits give the total response length in bytes, these two length
				// bytes included. Any character outside 'a'..'p', including -1 at end of stream,
				// throws and counts as a failed attempt.
				firstChar = input.read();

				if ((char) firstChar < 'a' || (char) firstChar > 'p') {
					throw new Exception("Invalid character error: "
							+ (char) firstChar);
				}

				// Save first byte of 4
				responseHex.append((char) firstChar);

				// Second byte.
				secondChar = input.read();

				if ((char) secondChar < 'a' || (char) secondChar > 'p') {
					throw new Exception("Invalid character error: "
							+ (char) secondChar);
				}

				responseHex.append((char) secondChar);

				// Server sends payload length in MSB order.
				// compile length.
				length = (((char) firstChar - 97) * 16 + ((char) secondChar - 97)) * 256;
				firstChar = input.read();

				if ((char) firstChar < 'a' || (char) firstChar > 'p') {
					throw new Exception("Invalid character error: "
							+ (char) firstChar);
				}

				responseHex.append((char) firstChar);
				secondChar = input.read();

				if ((char) secondChar < 'a' || (char) secondChar > 'p') {
					throw new Exception("Invalid character error: "
							+ (char) secondChar);
				}

				responseHex.append((char) secondChar);
				// compile LSB and add to length.
				length += ((char) firstChar - 97) * 16 + ((char) secondChar - 97);

				// If we have payload.
				if (length > 1) {
					// The four length digits are already stored. Example: "aabc" means 18 bytes,
					// so reading continues until 36 digits.
					index = 4;

					/**
					 * Read as Hex and store.
					 */
					while (index < length * 2) {
						readValue = input.read();

						if ((char) readValue < 'a' || (char) readValue > 'p') {
							throw new Exception("Invalid character error: "
									+ (char) readValue);
						}

						responseHex.append((char) readValue);
						++index;
					}

					if (responseHex.length() > 0) {
						// The decoded packet keeps the two length bytes at its start, so its
						// layout matches the request header.
						packet = new byte[(responseHex.length() / 2)];
						decodeHex(responseHex, packet);
					}

					else {
						packet = null;
					}

				}

				else {
					packet = null;
				}

				input.close();
				httpConnection.close();
				failed = false;
			}

			catch (Exception ex) {
				// Increment retry count.
				++retryCount;

				// Release the stream and connection of the failed attempt.
				try {
					input.close();
				}

				catch (Exception ex2) {
				}

				try {
					httpConnection.close();
				}

				catch (Exception ex2) {
				}

				packet = null;
				failed = true;
			}

			// If we failed, take a short break, and if not stopped, retry.
			if (failed) {
				// A failed attempt waits 500 ms before the loop decides whether to retry.
				System.gc();

				try {
					Thread.sleep(500);
				}

				catch (Exception ex) {
				}
			}

		} while (failed && !stopped
				&& retryCount <= ConnectionManager.maxRetries);

		/**
		 * On the first response, take the session id from it.
		 */
		try {
			// Decoded layout: [0..1] length, [2..5] session id, [6] sequence, [7] packet count,
			// then the packets from offset 8. Decoding subtracts 128, so adding 128 restores the
			// byte.
			if (sessionId[0] == '0' && packet != null) {
				// Get session id from packet.
				index = 0;

				while (index < 4) {
					// Bytes travel offset by 128.
					sessionId[index] = (byte) (packet[2 + index] + 128);
					++index;
				} // end while.

			} // End if.

			/**
			 * Now enqueue packets in receiving queue.
			 */
			offset = 8;

			if (packet != null) {
				index = 0;

				// Each inner packet begins with its own length byte, which also advances offset to
				// the next one.
				while (index < packet[7] + 128) {
					/**
					 * Extract the packet.
					 */
					received = new byte[packet[offset]];
					System.arraycopy(packet, offset, received, 0, packet[offset]);
					receiveQueue.enqueue(received);
					offset += packet[offset]; // Go to next packet length.
					++index;
				}
			}

			/**
			 * Update sequence number.
			 */
			if (packet != null) {
				sequence = packet[6] + 128;
				// The next request carries the server's sequence plus one, wrapping 255 to 0.
				sequence = (sequence + 1) % 256;
			}
		} // End try.

		catch (Exception ex) {
			packet = null;
			failed = true;
		} // End catch.
		packets.removeAllElements();
		received = null;
		lastPacket = null;
		packet = null;
		input = null;
		httpConnection = null;
		System.gc();
		return packet;
	}

	/**
	 * @return True if works.
	 */
	public final boolean isHealthy() {
		if (!failed) {
			return true;
		}

		else {
			return false;
		}
	}

	/**
	 * Stops the poller and closes necessary streams.
	 */
	public final void shutdown() {
		// Closing the input or datagram connection unblocks a pending read so run can see stopped.
		stopped = true;

		if (input != null) {
			try {
				input.close();
			}

			catch (Exception ex) {
			}

			input = null;
		}

		if (datagramConnection != null) {
			try {
				datagramConnection.close();
			}

			catch (Exception ex) {
			}

			datagramConnection = null;
		}
	}

	/**
	 * Appends given count of bytes from data to the StringBuffer given as first
	 * argument, as hex digits. Bytes are read from offset.
	 * 
	 * @param buffer
	 * @param data
	 * @param offset
	 * @param count
	 */
	private void appendHex(StringBuffer buffer, byte[] data, int offset,
			int count) {
		index = offset;

		while (index < offset + count) {
			// Offsetting by 128 maps -128..127 to 0..255, two digits each. Example: byte -1
			// becomes 127, written "hp".
			byteValue = data[index] + 128;
			buffer.append(hexDigits[byteValue / 16]);
			buffer.append(hexDigits[byteValue % 16]);
			++index;
		}
	}

	/**
	 * Decodes each pair of hex digits in the StringBuffer into one byte of the
	 * byte buffer.
	 */
	private void decodeHex(StringBuffer buffer, byte[] data) {
		index = 0;

		while (index < buffer.length() / 2) {
			// Inverse of appendHex: "hp" gives 127 - 128 = -1. A trailing odd digit is ignored.
			data[index] = (byte) (((buffer.charAt(2 * index) - 97) * 16 + (buffer
					.charAt(2 * index + 1) - 97)) - 128);
			++index;
		}
	}

	/**
	 * Runs the static initialization again for CalraRel.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("net.f");
		// Must restore the same values as the field initializers above.
		hexDigits = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
				'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p' };
		sessionId = new byte[] { '0', '0', '0', '0' };
	}

	/**
	 * Clears the static state for CalraRel.
	 */
	public static void staticSuperCleaningRoutine() {
		hexDigits = null;
		sessionId = null;
		handshake = null;
	}
}
