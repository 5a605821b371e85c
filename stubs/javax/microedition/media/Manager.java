// Stand-in for the phone's media manager (JSR-135), replacing MicroEmulator's, whose MIDI player
// has no MIDIControl and which has no "device://midi". It plays MIDI on the JDK's javax.sound.midi.
// Only the members the game calls. Not packed into the game's jar.
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {

    /** what it really plays */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] { "audio/midi" };
    }

    /** a song's player */
    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        if (!"audio/midi".equals(type)) {
            throw new MediaException("not supported: " + type);
        }
        return new SynthPlayer(stream);
    }

    /** "device://midi": the bare MIDI device */
    public static Player createPlayer(String locator) throws MediaException {
        if (!"device://midi".equals(locator)) {
            throw new MediaException("not supported: " + locator);
        }
        return new SynthPlayer(null);
    }
}
