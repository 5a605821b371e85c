/*
 * Runs the game's one canvas as a state machine: a loop thread calls tick and then repaintFrame
 * about every 70 ms. The key callbacks only record the last key or soft key, and tick uses them
 * once per frame to move the cursor and switch among menu, song list, level choice, loading,
 * round, pause, results and a text table. Choosing start on the level screen loads the track on a
 * background thread; the loading state waits for its loaded flag, then builds a RhythmEngine and
 * starts playback. A finished round ranks its score in a four-place table, and a name box inserts
 * it there.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// ========================================================
//  GameScreen2 — the main screen: menus, song list, rounds.
// ========================================================
public class GameScreen2 extends GameScreen implements Runnable {

    /**
     * Key codes taken as the two soft keys; any other code counts as a game key.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int lastLevel = -1;
    public static int licenseCode = 0;
    /**
     * The key being held: set on each press and cleared only when that same key is released, so
     * letting go of an earlier key leaves a later one in place.
     */
    public static int lastKey = -1;
    public static boolean keyHandled = false;
    public static boolean cheatUnlocked = false;
    /**
     * One x per lane, five lanes 31 px apart from 26 to 150; the projected hit line of each lane
     * lands on these.
     */
    public static int[][] laneX = { { 26 }, { 57 }, { 88 }, { 119 }, { 150 } };
    public static BitmapFont[] fonts = new BitmapFont[4];
    /**
     * Filled by decimal index from the text resource; if reading throws, the entries not yet read
     * stay null.
     */
    public static String[] strings = new String[52];
    private static final int[] layout = {
            100, 110, 120, 0, 0, 0, 8, 0, 0, 0,
            0, 176, 100, -9000, -33000, -2, 0, 0, 0, 0,
            176, 74, 100, 140, 15, 0, 176, 0, 32 };

    /**
     * The order of the states matters to tick and drawFrame: states up to LEVEL take the up and
     * down keys and highlight a row, and states above PAUSE take their heading from title.
     */
    private static final int MENU = 0;
    private static final int SONGS = 1;
    private static final int LEVEL = 2;
    private static final int LOADING = 3;
    private static final int ROUND = 4;
    private static final int PAUSE = 5;
    private static final int RESULTS = 6;
    private static final int TABLE = 7;
    // menu entries: their texts in strings
    private static final int[] menu = { 0, 1, 3, 5, 6, 7, 8 };

    public Scene scene = new Scene();
    public int loadState = 0;
    public MidiSongPlayer player;
    public RhythmEngine engine;
    // [4] level 1-5, [7] difficulty 1-5, [8..10] hit effects
    public int[] settings = { 0, 0, 0, 0, 3, 0, 0, 1, 0, 1, 2 };
    public int state = MENU;
    /**
     * Highlighted row on the menu, song list or level screen; it wraps at both ends.
     */
    private int cursor = 0;
    /**
     * Last chosen track; the song list reopens with it highlighted.
     */
    private int song = 0;
    /**
     * Written by the key callbacks and read and zeroed once per tick, so only the last press of a
     * frame counts; softKey holds 4 for the left soft key and 6 for the right.
     */
    private int pressed = 0;
    private int softKey = 0;
    /**
     * Set by the loading thread after selectTrack returns or throws; the LOADING state waits for
     * it.
     */
    private boolean loaded;
    /**
     * The loop runs while this is true, and start spawns a thread only when it is false, so a
     * resume does not add a second loop.
     */
    private boolean running;
    private MIDlet midlet;
    // the score table, best first
    public String[] names = new String[4];
    public int[] scores = new int[4];
    /**
     * Where the last round's score goes in the table, 0 to 3, or 4 when it makes no place.
     */
    private int place;
    private TextBox nameBox;
    // what the results and table screens show
    private int title;
    private String[] lines;

    public GameScreen2(MIDlet midlet) {
        this.midlet = midlet;
        // Preset scores fall by 100 per place: i = 0 gives 400, i = 3 gives 100.
        for (int i = 0; i < 4; i++) {
            names[i] = TextResource.presets[i];
            scores[i] = (4 - i) * 100;
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            TextResource text = new TextResource("/s/text", true);
            for (int i = 0; i < strings.length; i++) {
                strings[i] = text.get("" + i);
            }
        } catch (Exception e) {
        }
        fonts[3] = BitmapFont.load(midlet, "/f/font", 0xffffff, 0);
        addCommands();
        player = new MidiSongPlayer("/s/data.g", midlet, false);
    }

    /**
     * No bounds check: an index past 28 throws ArrayIndexOutOfBoundsException.
     */
    public static int getLayoutValue(int index) {
        return layout[index];
    }

    /** the app property of that name as an int */
    public static int getIntProperty(String name, int defaultValue) {
        // Any failure, whether a missing property or text that is not a number, gives
        // defaultValue; trim lets " 5 " read as 5.
        try {
            return Integer.parseInt(gameMIDlet.instance.getAppProperty(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String zeroPad(int value, int digits) {
        // Pads on the left with zeros up to digits characters: zeroPad(7, 3) gives "007", and a
        // longer value is kept whole.
        String s = "" + value;
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }

    /** starts the game loop; the MIDlet calls it again on each resume */
    public void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void destroy() {
        // The loop checks running before each frame, so it ends after the frame it is in.
        running = false;
        player.destroy();
    }

    public void showNotify() {
    }

    public void hideNotify() {
        // Hiding the canvas pauses a round only while gameState is -1, that is while the round is
        // still being played.
        if (state == ROUND && RhythmEngine.gameState == -1) {
            pause();
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
            softKey = keyCode == leftSoftKey ? 4 : 6;
        } else {
            // lastKey tracks the held key across frames, while pressed carries the press into this
            // frame's menu handling.
            lastKey = keyCode;
            keyHandled = true;
            pressed = keyCode;
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == lastKey) {
            lastKey = -1;
        }
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            tick();
            repaintFrame();
            // The sleep fills the rest of a 70 ms frame but is at least 10 ms: a 20 ms frame
            // sleeps 50, a 65 ms frame sleeps 10.
            long wait = 70L - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 10L ? wait : 10L);
            } catch (InterruptedException e) {
            }
        }
    }

    private void pause() {
        // A paused round does not resume: the next soft key goes to the song list.
        player.stopPlayback();
        paused = true;
        state = PAUSE;
    }

    private void toSongs() {
        // Drops the engine and resets loadState, so the 666 stop mark cannot carry into the next
        // round.
        player.stopPlayback();
        paused = false;
        loadState = 0;
        engine = null;
        state = SONGS;
        cursor = song;
    }

    /** one frame of the game: the keys of the frame, then the round */
    public void tick() {
        // Take this frame's key and soft key and clear them, so each press acts in one frame only.
        int key = pressed;
        int soft = softKey;
        pressed = 0;
        softKey = 0;
        int action = key == 0 ? 0 : getGameAction(key);
        // Row count used for wrapping: the menu entries, the track names, or 3 on the level screen
        // (level, difficulty, start).
        int rows = state == MENU ? menu.length : state == SONGS ? player.trackNames.length : 3;
        if (action == Canvas.UP && state <= LEVEL) {
            // Adding rows - 1 rather than subtracting 1 keeps the value from going negative: with
            // 7 rows, up from 0 gives 6.
            cursor = (cursor + rows - 1) % rows;
        } else if (action == Canvas.DOWN && state <= LEVEL) {
            cursor = (cursor + 1) % rows;
        }
        // The left soft key always selects, and FIRE selects too, except in a round, where it is a
        // play key.
        boolean select = soft == 4 || (action == Canvas.FIRE && state != ROUND);
        switch (state) {
            case MENU:
                // The branches test the string index held in menu, not the row number, so the rows
                // can be reordered freely.
                if (select && menu[cursor] == 0) {
                    state = SONGS;
                    cursor = song;
                } else if (select && menu[cursor] == 1) {
                    SoundManager.ready = !SoundManager.ready;
                } else if (select && menu[cursor] == 3) {
                    SoundManager.vibrateEnabled = !SoundManager.vibrateEnabled;
                } else if (select && menu[cursor] == 5) {
                    showTable(5, names, scores);
                } else if (select && menu[cursor] == 6) {
                    // The online exchange works on copies, so a failure leaves the local table as
                    // it was; on success the copies hold the merged table that is then shown.
                    String[] sentNames = new String[4];
                    int[] sentScores = new int[4];
                    System.arraycopy(names, 0, sentNames, 0, 4);
                    System.arraycopy(scores, 0, sentScores, 0, 4);
                    if (ScoreClient.postAndFetch(sentNames, sentScores, midlet.getAppProperty("Score-URL"), midlet, this)) {
                        showTable(6, sentNames, sentScores);
                    } else {
                        show(6, new String[] { strings[24] });
                    }
                } else if (select && menu[cursor] == 7) {
                    ScoreClient.openUrl(midlet.getAppProperty("Web-URL"));
                } else if (select && menu[cursor] == 8) {
                    gameMIDlet.instance.destroyApp(true);
                }
                break;
            case SONGS:
                if (select) {
                    song = cursor;
                    state = LEVEL;
                    // The level screen opens on row 2, the start row, so select again at once
                    // starts the round.
                    cursor = 2;
                } else if (soft == 6) {
                    state = MENU;
                    cursor = 0;
                }
                break;
            case LEVEL:
                // Row 0 edits the level in settings[4] and row 1 edits the difficulty in
                // settings[7]; row 2 ignores left and right.
                int row = cursor == 0 ? 4 : 7;
                if (cursor < 2 && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
                    // Cycles within 1 to 5: right gives (5 + 0) % 5 + 1 = 1 after 5, and left adds
                    // 3, which steps back one, so 1 gives (1 + 3) % 5 + 1 = 5 and 3 gives 2.
                    settings[row] = (settings[row] + (action == Canvas.LEFT ? 3 : 0)) % 5 + 1;
                } else if (select) {
                    load();
                } else if (soft == 6) {
                    toSongs();
                }
                break;
            case LOADING:
                // The round starts only if loading set no error and player.start does not throw;
                // either failure goes back to the song list.
                if (loaded && player.loadError == null) {
                    engine = new RhythmEngine(this, settings, player);
                    try {
                        player.start();
                        state = ROUND;
                    } catch (Exception e) {
                        toSongs();
                    }
                } else if (loaded) {
                    toSongs();
                }
                break;
            case ROUND:
                // 666 marks a round that the engine has halted, as in the 50-second trial stop;
                // after that only a soft key acts, and it leaves for the song list.
                if (loadState == 666) {
                    if (soft != 0) {
                        toSongs();
                    }
                } else if (soft != 0 && RhythmEngine.gameState == -1) {
                    pause();
                } else if (player.getStartTime() != 0L) {
                    int result = engine.update(soft);
                    int cue = engine.takeCue();
                    // A positive cue is passed on as the vibration length.
                    if (cue > 0) {
                        SoundManager.vibrate(cue);
                    }
                    if (result == 1 || result == -1) {
                        results();
                    }
                }
                break;
            case PAUSE:
            case TABLE:
                if (soft != 0) {
                    toSongs();
                }
                break;
            case RESULTS:
                // A score that makes the table opens a name box of at most 8 characters, whose OK
                // command reaches commandAction.
                if (soft != 0 && place < 4) {
                    nameBox = new TextBox(strings[23], "", 8, TextField.ANY);
                    nameBox.addCommand(new Command(strings[25], Command.OK, 1));
                    nameBox.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(nameBox);
                } else if (soft != 0) {
                    toSongs();
                }
                break;
        }
    }

    private void show(int titleText, String[] shown) {
        title = titleText;
        lines = shown;
        state = TABLE;
    }

    private void showTable(int titleText, String[] tableNames, int[] tableScores) {
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            shown[i] = tableNames[i] + " " + tableScores[i];
        }
        show(titleText, shown);
    }

    /** the round's figures, and the place its score makes in the table (4: none) */
    private void results() {
        int[] stats = engine.stats;
        place = 0;
        // Places with a score equal or higher come first, so a tie goes below: with 400, 300, 200,
        // 100 a score of 250 gives place 2, and a score of 100 gives 4, no place.
        while (place < 4 && scores[place] >= stats[0]) {
            place++;
        }
        show(28, new String[] { strings[18] + " " + stats[0], strings[19] + " " + stats[1], strings[20] + " " + stats[2],
                strings[21] + " " + stats[3], strings[22] + " " + stats[4] });
        // show sets TABLE, so this line must come after it.
        state = RESULTS;
    }

    /** the name for the table */
    public void commandAction(Command cmd, Displayable dsp) {
        // Commands from any source other than the name box go to the inherited handler.
        if (dsp != nameBox) {
            super.commandAction(cmd, dsp);
            return;
        }
        // Moves the entries below place down one and drops the fourth: place 0 turns ACE, BEAT,
        // CLAP, DRUM into new, ACE, BEAT, CLAP.
        for (int i = 3; i > place; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[place] = nameBox.getString();
        // engine is still set here, because toSongs has not run since the round ended.
        scores[place] = engine.stats[0];
        nameBox = null;
        Display.getDisplay(midlet).setCurrent(this);
        showTable(5, names, scores);
    }

    private void load() {
        // State and flag are set before the thread starts, so the next tick is already waiting on
        // this load.
        state = LOADING;
        loaded = false;
        new Thread() {
            public void run() {
                try {
                    player.selectTrack(song);
                } catch (Exception e) {
                    // A failure such as a wrong index is kept as text; loaded is set after it
                    // either way, so LOADING always gets an answer.
                    player.loadError = e.toString();
                }
                loaded = true;
            }
        }.start();
    }

    private void text(Graphics g, String s, int x, int y, int anchor) {
        fonts[3].drawString(g, s, x, y, anchor);
    }

    public void drawFrame(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;
        g.setClip(0, 0, w, h);
        // During a round and in pause the engine draws the whole screen; pause adds its message
        // and a back hint on top.
        if (state == ROUND || state == PAUSE) {
            engine.render(g, 0);
            if (state == PAUSE) {
                text(g, strings[11], w >> 1, h >> 1, Graphics.HCENTER | Graphics.TOP);
                text(g, strings[26], w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
            return;
        }
        g.setColor(0x100020);
        g.fillRect(0, 0, w, h);
        String[] rows;
        if (state == MENU) {
            rows = new String[menu.length];
            for (int i = 0; i < rows.length; i++) {
                // When sound or vibration is off, that entry shows the next string: entry 1 uses
                // string 2, and entry 3 uses string 4.
                boolean off = (menu[i] == 1 && !SoundManager.ready) || (menu[i] == 3 && !SoundManager.vibrateEnabled);
                rows[i] = strings[menu[i] + (off ? 1 : 0)];
            }
        } else if (state == SONGS) {
            rows = player.trackNames;
        } else if (state == LOADING) {
            rows = new String[0]; // the names are read again while the song loads
        } else if (state == LEVEL) {
            rows = new String[] { strings[15] + " " + settings[4], strings[16] + " " + settings[7], strings[17] };
        } else {
            rows = lines;
        }
        // Heading: string 27 on the menu, 15 on the level screen, title on the results and table
        // screens, and 26 on the song list and while loading.
        text(g, strings[state == MENU ? 27 : state == LEVEL ? 15 : state > PAUSE ? title : 26], w >> 1, 4, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < rows.length; i++) {
            // Rows sit 18 px apart from y = 30, and the 16 px highlight bar starts 2 px above the
            // text.
            int y = 30 + i * 18;
            if (i == cursor && state <= LEVEL) {
                g.setColor(0x5030a0);
                g.fillRect(0, y - 2, w, 16);
            }
            text(g, rows[i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
        if (state == LOADING) {
            text(g, strings[14] + " " + player.loadProgress, w >> 1, h - 20, Graphics.HCENTER | Graphics.TOP);
        }
        // where MicroEmulator puts the two commands
        text(g, strings[10], 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        text(g, strings[9], w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
