/*
 * Records what the game sends to the MIDI device and to the vibrator. It replaces the player's
 * midiEngine with a MIDIControl that logs each three-byte event, and the emulator device with a
 * proxy that logs vibrate calls and passes every call through. After each test, sound and
 * vibration are switched off and soft keys bring the screen back to the song list.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    static GameScreen2 screen;
    final Vector heard = new Vector();

    @BeforeClass
    public static void boot() throws Exception {
        screen = Phone.start();
    }

    @After
    public void leave() throws Exception {
        SoundManager.ready = false;
        SoundManager.vibrateEnabled = false;
        while (screen.state != 1) {
            Phone.soft(GameScreen2.leftSoftKey);
        }
    }

    /** the phone's MIDI device as the game reaches it, and its vibrator */
    void listen() throws Exception {
        Phone.set(screen.player, "midiEngine", new MIDIControl() {
            public int longMidiEvent(byte[] data, int offset, int length) {
                for (int i = offset; i < offset + length; i += 3) {
                    // Each three-byte message is logged as its status byte in hex and its two data
                    // bytes in decimal, for example "99 40 120"; 0x99 is a note-on on MIDI channel
                    // 10 and 0xb0 a control change on channel 1.
                    heard.addElement(Integer.toHexString(data[i] & 0xff) + " " + data[i + 1] + " " + data[i + 2]);
                }
                return length;
            }
        });
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            heard.addElement("vibrate " + args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
    }

    @Test
    public void aMissMutesThePartAndAHitBringsItBack() throws Exception {
        SoundManager.ready = true;
        SoundManager.vibrateEnabled = true;
        RhythmEngine engine = Phone.round(0, 5, 1);
        listen();
        // Playing begins only after "99 40 0" has been heard, so the first note is missed, and the
        // loop ends at the first hit.
        while (engine.stats[1] == 0 && RhythmEngine.gameState == -1) {
            if (heard.contains("99 40 0")) {
                Phone.play(engine);
            }
            Phone.frame();
        }
        // Leaves time for the note-off events that follow a hold.
        Thread.sleep(300);
        int miss = heard.indexOf("99 40 120");
        assertTrue("a miss sounds the drum", miss > -1);
        assertTrue("note off after the hold", heard.indexOf("99 40 0") > miss);
        // Controller 7 is MIDI channel volume: 0 mutes the part, and 120 brings it back.
        assertTrue("the part muted", heard.contains("b0 7 0"));
        assertTrue("vibrated", heard.contains("vibrate 200"));
        int hit = heard.indexOf("99 49 120");
        assertTrue("a hit sounds the other drum", hit > miss);
        assertTrue(heard.indexOf("99 49 0") > hit);
        assertTrue("and brings the part back", heard.lastIndexOf("b0 7 120") > heard.indexOf("b0 7 0"));
    }

    @Test
    public void theRoundRunsOnTheMusicsClock() throws Exception {
        SoundManager.ready = true;
        Phone.round(1, 3, 1);
        Player music = screen.player.players[0];
        for (int i = 0; i < 20; i++) {
            Phone.frame();
        }
        assertEquals(Player.STARTED, music.getState());
        long clock = screen.player.getElapsedMillis();
        // getMediaTime is in microseconds, so dividing by 1000 compares it with the clock in
        // milliseconds, within 30 ms.
        assertEquals(music.getMediaTime() / 1000L, clock, 30);
        music.stop();
        Thread.sleep(500);
        // Once the music is stopped, the game clock must stand still too.
        assertEquals("stands still with the music", clock, screen.player.getElapsedMillis(), 30);
    }

    @Test
    public void aReplacedPlayerIsClosed() throws Exception {
        SoundManager.ready = true;
        MidiSongPlayer player = new MidiSongPlayer("/s/data.g", Phone.midlet, false);
        // After stopPlayback and setPartAudible, the device player must be closed, and each
        // selectTrack must close the song player it replaces.
        Player device = (Player) Phone.get(player, "midiPlayer");
        player.stopPlayback();
        player.setPartAudible(true);
        assertEquals("the MIDI device", Player.CLOSED, device.getState());
        player.selectTrack(0);
        Player song = player.players[0];
        player.selectTrack(1);
        assertEquals("the first song", Player.CLOSED, song.getState());
        player.destroy();
    }
}
