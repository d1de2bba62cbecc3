/*
 * Stand-in for the CalraRel framework's key interface: the framework hands key events to a
 * canvas through these methods.
 */
package calrarel.misc;

public interface PublicKeys {
	void __keyPressed(int keyCode);

	void __keyReleased(int keyCode);

	void __keyRepeated(int keyCode);
}
