// Stand-in for the phone's MIDI player and MIDI device (JSR-135), on the JDK's javax.sound.midi:
// a song plays on a sequencer; all players share one synthesizer, which MIDIControl.longMidiEvent
// also sends to. Only the members the game calls do work. Not packed into the game's jar.
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.MIDIControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

/**
 * Plays a MIDI stream on a sequencer wired to one shared synthesizer through JSR-135's player
 * states; unlike JSR-135, calls on a closed player throw nothing.
 */
final class SynthPlayer implements Player, MIDIControl, MetaEventListener {

    private static Synthesizer synthesizer;

    private final InputStream stream;
    private final Vector listeners = new Vector();
    private Sequence sequence;
    private Sequencer sequencer;
    private int state = UNREALIZED;
    private long startAt = 0L;
    private int loops = 1;

    /** fails when the synthesizer can't open: no sound device */
    SynthPlayer(InputStream stream) throws MediaException {
        this.stream = stream;
        try {
            synthesizer();
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    private static synchronized Synthesizer synthesizer() throws Exception {
        if (synthesizer == null) {
            synthesizer = MidiSystem.getSynthesizer();
            synthesizer.open();
        }
        return synthesizer;
    }

    public void realize() throws MediaException {
        if (state == UNREALIZED) {
            try {
                if (stream != null) {
                    sequence = MidiSystem.getSequence(stream);
                }
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            try {
                if (sequence != null) {
                    sequencer = MidiSystem.getSequencer(false);
                    sequencer.open();
                    sequencer.getTransmitter().setReceiver(synthesizer().getReceiver());
                    sequencer.setSequence(sequence);
                    sequencer.setMicrosecondPosition(startAt);
                    sequencer.addMetaEventListener(this);
                }
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            if (sequencer != null) {
                sequencer.setLoopCount(loops == -1 ? Sequencer.LOOP_CONTINUOUSLY : loops - 1);
                sequencer.start();
            }
            state = STARTED;
            tell(PlayerListener.STARTED, new Long(getMediaTime()));
        }
    }

    /**
     * Listeners get no STOPPED event here, unlike JSR-135.
     */
    public void stop() {
        if (state == STARTED) {
            if (sequencer != null) {
                sequencer.stop();
            }
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            startAt = getMediaTime();
            if (sequencer != null) {
                sequencer.close();
                sequencer = null;
            }
            state = REALIZED;
        }
    }

    /**
     * Listeners get no CLOSED event, unlike JSR-135.
     */
    public void close() {
        deallocate();
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        startAt = now;
        if (sequencer != null) {
            sequencer.setMicrosecondPosition(now);
        }
        return now;
    }

    public long getMediaTime() {
        return sequencer != null ? sequencer.getMicrosecondPosition() : startAt;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return sequence != null ? sequence.getMicrosecondLength() : TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/midi";
    }

    /**
     * A count of zero, or a started player, is accepted here, whereas JSR-135 throws.
     */
    public void setLoopCount(int count) {
        loops = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void tell(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    /** the sequencer's end of track */
    public void meta(MetaMessage message) {
        if (message.getType() == 47 && state == STARTED) {
            state = PREFETCHED;
            tell(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
        }
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return "javax.microedition.media.control.MIDIControl".equals(type) ? this : null;
    }

    /** sends the bytes, as 3-byte messages, to the synthesizer */
    public int longMidiEvent(byte[] data, int offset, int length) {
        try {
            // Unlike JSR-135, which sends the bytes as one long event such as system exclusive,
            // this sends 3-byte short messages and drops one or two trailing bytes.
            for (int i = offset; i + 2 < offset + length; i += 3) {
                synthesizer().getReceiver().send(new ShortMessage(data[i] & 0xff, data[i + 1] & 0xff, data[i + 2] & 0xff), -1L);
            }
        } catch (Exception e) {
            return -1;
        }
        return length;
    }
}
