/*
 * Stand-in for the CalraRel framework's MIDlet base class: a plain MIDP MIDlet, run by
 * MicroEmulator.
 */
package calrarel;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
