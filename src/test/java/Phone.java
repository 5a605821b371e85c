import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Starts MicroEmulator without a window and the game's MIDlet in it; plays frames as the game loop does. */
public class Phone {
    static gameMIDlet midlet;
    static GameScreen2 screen;

    static synchronized GameScreen2 start() throws Exception {
        if (screen == null) {
            // Starts the emulator once per JVM with the game's jad properties. A non-null screen
            // marks it as started.
            org.microemu.app.Headless.main(new String[] { "--propertiesjad", "src/main/jad/rhythm.jad" });
            midlet = new gameMIDlet();
            // screen is private in gameMIDlet, so it is read by reflection.
            screen = (GameScreen2) get(midlet, "screen");
            Display.getDisplay(midlet).setCurrent(screen);
        }
        return screen;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static void frame() throws Exception {
        screen.tick();
        screen.repaintFrame();
        // Real time has to pass between frames for time-based game state and the sound threads to
        // move on.
        Thread.sleep(70);
    }

    static void soft(int key) throws Exception {
        screen.keyPressed(key);
        frame();
    }

    /** from the menu or the song list to a round of the song at the level and difficulty */
    static RhythmEngine round(int song, int level, int difficulty) throws Exception {
        // Index 4 holds the level and index 7 the difficulty.
        screen.settings[4] = level;
        screen.settings[7] = difficulty;
        // State 1 is the song list.
        while (screen.state != 1) {
            soft(GameScreen2.leftSoftKey);
        }
        // The cursor is set directly instead of stepping through the list.
        Phone.set(screen, "cursor", new Integer(song));
        soft(GameScreen2.leftSoftKey);
        soft(GameScreen2.leftSoftKey);
        // The round is built over several frames.
        while (screen.engine == null) {
            frame();
        }
        return screen.engine;
    }

    static final int[] LEVEL5_KEYS = { 49, 52, 53, 54, 51 };

    /** a player at level 5: holds the key of the lane whose note is in the hit window */
    static void play(RhythmEngine engine) throws Exception {
        int[][] notes = (int[][]) get(engine, "notes");
        int lane = -1;
        for (int i = 0; i < notes.length; i++) {
            // The first live note at 186 or beyond picks the lane.
            if (notes[i][2] != 0 && notes[i][1] >= 186 && lane == -1) {
                lane = notes[i][0];
            }
        }
        // A key is released when no note is due, and pressed only when the lane changes, so a held
        // key is not pressed again.
        if (lane == -1 && GameScreen2.lastKey != -1) {
            screen.keyReleased(GameScreen2.lastKey);
        } else if (lane != -1 && GameScreen2.lastKey != LEVEL5_KEYS[lane]) {
            screen.keyPressed(LEVEL5_KEYS[lane]);
        }
    }
}
