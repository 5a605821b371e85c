/*
 * Drives the game screen inside a headless emulator through Phone, which plays frames and soft
 * keys, and reads private engine and player fields by reflection. The tests share one screen and
 * the static RhythmEngine.gameState, so the round tests press soft keys at the end until the song
 * list is back, where Phone.round can start the next round.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    static GameScreen2 screen;

    @BeforeClass
    public static void boot() throws Exception {
        screen = Phone.start();
    }

    @Test
    public void songListAndNotesComeFromTheData() throws Exception {
        MidiSongPlayer player = new MidiSongPlayer("/s/data.g", Phone.midlet, false);
        assertArrayEquals(new String[] { "FIRST STEPS", "NIGHT DRIVE" }, player.trackNames);
        player.selectTrack(1);
        player.start();
        boolean[] seen = new boolean[128];
        boolean longNote = false, fast = false, slow = false;
        int[] time = new int[1];
        int last = -1;
        int[][] group;
        while ((group = player.getNextNotes(time, 60000L)) != null) {
            // Groups whose first note number is below 2 are exempt from the order check; all
            // others must not go back in time.
            assertTrue("in time order", group[0][0] < 2 || time[0] >= last);
            last = time[0];
            for (int i = 0; i < group.length; i++) {
                seen[group[i][0]] = true;
                // A lane note below 72 counts as long when its length gives at least 10: 400 * 50
                // / 1000 - 10 = 10, and 399 gives only 9.
                longNote |= group[i][0] < 72 && group[i][1] * 50 / 1000 - 10 >= 10;
                // Note 72 must appear both with length 1 and with some other length.
                fast |= group[i][0] == 72 && group[i][1] == 1;
                slow |= group[i][0] == 72 && group[i][1] != 1;
            }
        }
        assertTrue(seen[60] && seen[62] && seen[64] && seen[65] && seen[67]);
        assertTrue(longNote && fast && slow);
        assertTrue(player.trackLengths[1] < 50000);
    }

    @Test
    public void aWrongTrackIndexIsRefused() throws Exception {
        try {
            // Only two tracks exist, so index 2 is refused with the message "wrong index".
            screen.player.selectTrack(2);
            fail();
        } catch (Exception e) {
            assertEquals("wrong index", e.getMessage());
        }
    }

    @Test(timeout = 10000)
    public void textLinesMayBeEmptyAndReplacementsEnd() throws Exception {
        // Writes the two entries into the test class path so that the resource /lines finds them;
        // "0: PLAY" must read back trimmed, and "1:" as an empty line.
        DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/lines"));
        out.writeUTF("0: PLAY");
        out.writeUTF("1:");
        out.close();
        TextResource text = new TextResource("/lines", true);
        assertEquals("PLAY", text.get("0"));
        assertEquals("", text.get("1"));
        assertEquals("LEVEL 10", TextResource.replace("LEVEL 1", "1", "10"));
        // An empty search text must return the input unchanged rather than loop forever.
        assertEquals("LEVEL", TextResource.replace("LEVEL", "", "1"));
    }

    @Test
    public void hittingEveryNoteWinsTheRound() throws Exception {
        // Song 0 at level 5 and difficulty 1; Phone.play holds the right lane key each frame, so
        // no note is missed.
        RhythmEngine engine = Phone.round(0, 5, 1);
        while (RhythmEngine.gameState == -1) {
            Phone.play(engine);
            Phone.frame();
        }
        assertEquals(0, RhythmEngine.gameState);
        assertEquals(0, engine.stats[2]);
        assertEquals(24, engine.stats[1]);
        assertTrue(engine.stats[0] > 24 * 9);
        assertEquals("best streak", 24, engine.stats[3]);
        assertTrue("the multiplier grew", engine.stats[4] > 1);
        Phone.soft(GameScreen2.rightSoftKey);
        assertEquals("the results", 6, screen.state);
        Phone.soft(GameScreen2.rightSoftKey);
        TextBox name = (TextBox) Display.getDisplay(Phone.midlet).getCurrent();
        name.setString("WIN");
        // Calls the handler directly with the box as source, as its OK command would.
        screen.commandAction(null, name);
        assertArrayEquals(new String[] { "WIN", "ACE", "BEAT", "CLAP" }, screen.names);
        // The new score takes place 0, the others move down one, and DRUM drops out.
        assertArrayEquals(new int[] { engine.stats[0], 400, 300, 200 }, screen.scores);
        Phone.soft(GameScreen2.rightSoftKey);
        assertEquals("back to the song list", 1, screen.state);
    }

    @Test
    public void missedNotesFillTheMeterAndFailTheRound() throws Exception {
        // Difficulty 5 with no key pressed: misses fill the meter to 100 and gameState becomes 1.
        RhythmEngine engine = Phone.round(0, 5, 5);
        while (RhythmEngine.gameState == -1) {
            Phone.frame();
        }
        assertEquals(1, RhythmEngine.gameState);
        assertEquals(0, engine.stats[1]);
        assertEquals(100, ((Integer) Phone.get(engine, "progress")).intValue());
        while (screen.state != 1) {
            Phone.soft(GameScreen2.leftSoftKey);
        }
    }

    @Test
    public void withNoLicenceTheRoundStopsAt50Seconds() throws Exception {
        Phone.round(1, 3, 1);
        Phone.frame();
        assertEquals(-1, RhythmEngine.gameState);
        // Moves the player's start time back past 50 s, so the next frame halts the round, with
        // message strings[51].
        Phone.set(screen.player, "startTime", new Long(System.currentTimeMillis() - 50001L));
        Phone.frame();
        assertEquals(666, screen.loadState);
        assertEquals(5, RhythmEngine.gameState);
        assertEquals("TRIAL OVER", GameScreen2.strings[46 + RhythmEngine.gameState]);
        Phone.soft(GameScreen2.leftSoftKey);
        assertEquals(1, screen.state);
    }

    @Test
    public void notesComeDownTheirLanesToTheHitLine() throws Exception {
        RhythmEngine engine = Phone.round(1, 5, 1);
        int[][] view = (int[][]) Phone.get(engine, "view");
        for (int lane = 0; lane < 5; lane++) {
            // Lane centres are 36 apart starting at 18; z 0 is the far end and z 196 the hit line.
            int[] far = Interpolator.project(new int[] { 18 + 36 * lane, 0, 0 }, view);
            int[] hit = Interpolator.project(new int[] { 18 + 36 * lane, 0, 196 }, view);
            // After the layout offsets, each hit point must fall within 1 px of its laneX entry
            // and of y 150.
            assertEquals(GameScreen2.laneX[lane][0], hit[0] + GameScreen2.getLayoutValue(21) + 14, 1);
            assertEquals(150, hit[1] + GameScreen2.getLayoutValue(15), 1);
            assertTrue("far notes are higher", far[1] < hit[1] - 60);
            assertTrue("and closer to the middle", Math.abs(far[0]) < Math.abs(hit[0]) / 2 + 1);
        }
        Phone.soft(GameScreen2.leftSoftKey);
        Phone.soft(GameScreen2.leftSoftKey);
    }
}
