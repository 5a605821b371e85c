// Stand-in for the phone: the JSR-135 MIDIControl interface, which MicroEmulator 2.0.4 lacks.
// Only the member the game calls. Not packed into the game's jar.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Declares only longMidiEvent; the JSR-135 MIDIControl also declares shortMidiEvent, setProgram,
 * setChannelVolume and other members.
 */
public interface MIDIControl extends Control {
    int longMidiEvent(byte[] data, int offset, int length);
}
