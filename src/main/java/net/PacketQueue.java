package net;

import java.util.Vector;

import calrarel.CalraRel;

/**
 * The <code>PacketQueue</code> class is a lightweight thread-safe FIFO queue.
 */
public final class PacketQueue {
	/**
	 * Holds the packets.
	 */
	private Vector packets = new Vector();

	/**
	 * Scratch reference to the last head packet examined. It is only touched while holding the
	 * queue lock.
	 */
	private byte[] current = null;

	static {
		CalraRel.classLoaded("net.a");
	}
	
	/**
	 * Adds a new packet to the queue.
	 * @param packet	the packet to add
	 */
	public final synchronized void addPacket(byte[] packet) {
		packets.addElement(packet);
	}

	/**
	 * Polls for the first packet on the queue.
	 * @return	the packet at the head of the queue or <code>null</code> if
	 *				the queue is empty.
	 */
    public final synchronized byte[] pollPacket() {
        if (packets.size() > 0) {
            current = (byte[])packets.firstElement();
            packets.removeElement(current);
            return current;
        } else {
            return null;
        }
    }

	/**
	 * Polls for the first packet on the queue.
	 * @return	the packet at the head of the queue or <code>null</code> if
	 *				the queue is empty or the head packet is larger than the remaining
	 *				packet size.
	 */
    public final synchronized byte[] pollPacketWithin(int currentBytes, int maxBytes) {
        if (packets.size() > 0) {
            current = (byte[])packets.firstElement();
            // Byte 0 of a packet is its length, and hex encoding turns each byte into two
            // characters. Example: currentBytes 56 with a 20-byte head gives 96, which fits a
            // limit of 120. A head that does not fit stays queued and blocks the packets behind
            // it, so FIFO order is kept.
            if (currentBytes + current[0] * 2 <= maxBytes) {
                packets.removeElement(current);
                return current;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

	/**
	 * Get the size of the queue.
	 * @return	the number of elements in the queue.
	 */
    public final synchronized int size() {
        return packets.size();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("net.a");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
