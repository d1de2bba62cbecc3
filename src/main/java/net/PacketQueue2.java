package net;

import java.util.Vector;

import calrarel.CalraRel;

/**
 * First-in-first-out queue of packets, synchronized so the poller thread and other threads can
 * share it.
 */
public final class PacketQueue2 {

	static {
		CalraRel.classLoaded("net.h");
	}

	private Vector packets;

	private byte[] current;

	public PacketQueue2() {
		packets = new Vector();
		this.current = null;
	}

	public final synchronized void enqueue(byte[] packet) {
		packets.addElement(packet);
	}

	public final synchronized byte[] poll() {
		if (packets.size() > 0) {
			this.current = (byte[]) packets.firstElement();
			packets.removeElement(this.current);
			return this.current;
		} // End if

		else {
			return null;
		}
	}

	/**
	 * Removes and returns the first packet if it fits the given limit.
	 * 
	 * @param currentBytes
	 *            Space already used.
	 * @param maxBytes
	 *            Limit that the used space plus twice the packet length must
	 *            not exceed.
	 * @return Returns null if the first element doesn't fit the given limit, but
	 *         not removing it, mantaining it on the top so that it is sent first
	 *         later.
	 */
	public final synchronized byte[] pollFitting(int currentBytes, int maxBytes) {
		if (packets.size() > 0) {
			this.current = (byte[]) packets.firstElement();

			// The used space plus twice the packet's length byte must stay within the limit.
			// Example: used 56 with a 30-byte packet gives 116 <= 120, which fits; a 33-byte
			// packet gives 122 and stays at the head, so order is kept.
			if (currentBytes + this.current[0] * 2 <= maxBytes) {
				packets.removeElement(this.current);
				return this.current;
			} // End if
		} // End if

		// Null both when the queue is empty and when the head does not fit.
		return null;
	}

	public final synchronized int size() {
		return packets.size();
	}

	/**
	 * Runs the static initialization again for CalraRel.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("net.h");
	}

	/**
	 * Clears the static state for CalraRel; there is none.
	 */
	public static void staticSuperCleaningRoutine() {
	}

}
