import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// ========================================================
//  GameScreen2 — the main screen: menus, song list, rounds.
// ========================================================
public class GameScreen2 extends GameScreen implements Runnable {

    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int lastLevel = -1;
    public static int licenseCode = 0;
    public static int lastKey = -1;
    public static boolean keyHandled = false;
    public static boolean cheatUnlocked = false;
    public static int[][] mapCells = { { 26 }, { 57 }, { 88 }, { 119 }, { 150 } };
    public static BitmapFont[] sprites = new BitmapFont[4];
    public static String[] strings = new String[52];
    private static final int[] layout = {
            100, 110, 120, 0, 0, 0, 8, 0, 0, 0,
            0, 176, 100, -9000, -33000, -2, 0, 0, 0, 0,
            176, 74, 100, 140, 15, 0, 176, 0, 32 };

    private static final int MENU = 0;
    private static final int SONGS = 1;
    private static final int LEVEL = 2;
    private static final int LOADING = 3;
    private static final int ROUND = 4;
    private static final int PAUSE = 5;
    // menu entries: their texts in strings
    private static final int[] menu = { 0, 1, 3, 8 };

    public Scene scene = new Scene();
    public int loadState = 0;
    public MidiSongPlayer player;
    public RhythmEngine engine;
    // [4] level 1-5, [7] difficulty 1-5, [8..10] hit effects
    public int[] settings = { 0, 0, 0, 0, 3, 0, 0, 1, 0, 1, 2 };
    public int state = MENU;
    private int cursor = 0;
    private int song = 0;
    private int pressed = 0;
    private int softKey = 0;
    private boolean loaded;
    private boolean running;

    public GameScreen2(MIDlet midlet) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            TextResource text = new TextResource("/s/text", true);
            for (int i = 0; i < strings.length; i++) {
                strings[i] = text.get("" + i);
            }
        } catch (Exception e) {
        }
        sprites[3] = BitmapFont.load(midlet, "/f/font", 0xffffff, 0);
        addCommands();
        player = new MidiSongPlayer("/s/data.g", midlet, false);
    }

    public static int getLayoutValue(int index) {
        return layout[index];
    }

    /** the app property of that name as an int */
    public static int getIntProperty(String name, int defaultValue) {
        try {
            return Integer.parseInt(gameMIDlet.instance.getAppProperty(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String zeroPad(int value, int digits) {
        String s = "" + value;
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void destroy() {
        running = false;
        player.dispose2();
    }

    public void showNotify() {
    }

    public void hideNotify() {
        if (state == ROUND && RhythmEngine.gameState == -1) {
            pause();
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
            softKey = keyCode == leftSoftKey ? 4 : 6;
        } else {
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
            long wait = 70L - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 10L ? wait : 10L);
            } catch (InterruptedException e) {
            }
        }
    }

    private void pause() {
        player.stopPlayback();
        paused = true;
        state = PAUSE;
    }

    private void toSongs() {
        player.stopPlayback();
        paused = false;
        loadState = 0;
        engine = null;
        state = SONGS;
        cursor = song;
    }

    /** one frame of the game: the keys of the frame, then the round */
    public void tick() {
        int key = pressed;
        int soft = softKey;
        pressed = 0;
        softKey = 0;
        int action = key == 0 ? 0 : getGameAction(key);
        int rows = state == MENU ? menu.length : state == SONGS ? player.trackNames.length : 3;
        if (action == Canvas.UP) {
            cursor = (cursor + rows - 1) % rows;
        } else if (action == Canvas.DOWN) {
            cursor = (cursor + 1) % rows;
        }
        boolean select = soft == 4 || (action == Canvas.FIRE && state != ROUND);
        switch (state) {
            case MENU:
                if (select && menu[cursor] == 0) {
                    state = SONGS;
                    cursor = song;
                } else if (select && menu[cursor] == 1) {
                    SoundManager.ready = !SoundManager.ready;
                } else if (select && menu[cursor] == 3) {
                    SoundManager.vibrateEnabled = !SoundManager.vibrateEnabled;
                } else if (select && menu[cursor] == 8) {
                    gameMIDlet.instance.destroyApp(true);
                }
                break;
            case SONGS:
                if (select) {
                    song = cursor;
                    state = LEVEL;
                    cursor = 2;
                } else if (soft == 6) {
                    state = MENU;
                    cursor = 0;
                }
                break;
            case LEVEL:
                int row = cursor == 0 ? 4 : 7;
                if (cursor < 2 && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
                    settings[row] = (settings[row] + (action == Canvas.LEFT ? 3 : 0)) % 5 + 1;
                } else if (select) {
                    load();
                } else if (soft == 6) {
                    toSongs();
                }
                break;
            case LOADING:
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
                if (loadState == 666 || (soft != 0 && RhythmEngine.gameState == -1)) {
                    if (soft != 0) {
                        if (loadState == 666) {
                            toSongs();
                        } else {
                            pause();
                        }
                    }
                } else if (player.getStartTime() != 0L) {
                    int result = engine.update(soft);
                    int cue = engine.takeCue();
                    if (cue > 0) {
                        SoundManager.vibrate2(cue);
                    }
                    if (result == 1 || result == -1) {
                        toSongs();
                    }
                }
                break;
            case PAUSE:
                if (soft != 0) {
                    toSongs();
                }
                break;
        }
    }

    private void load() {
        state = LOADING;
        loaded = false;
        new Thread() {
            public void run() {
                try {
                    player.selectTrack(song);
                } catch (Exception e) {
                    player.loadError = e.toString();
                }
                loaded = true;
            }
        }.start();
    }

    private void text(Graphics g, String s, int x, int y, int anchor) {
        sprites[3].drawString(g, s, x, y, anchor);
    }

    public void drawFrame(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;
        g.setClip(0, 0, w, h);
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
                boolean off = (menu[i] == 1 && !SoundManager.ready) || (menu[i] == 3 && !SoundManager.vibrateEnabled);
                rows[i] = strings[menu[i] + (off ? 1 : 0)];
            }
        } else if (state == SONGS || state == LOADING) {
            rows = player.trackNames;
        } else {
            rows = new String[] { strings[15] + " " + settings[4], strings[16] + " " + settings[7], strings[17] };
        }
        text(g, strings[state == MENU ? 27 : state == LEVEL ? 15 : 26], w >> 1, 4, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < rows.length; i++) {
            int y = 30 + i * 18;
            if (i == cursor) {
                g.setColor(0x5030a0);
                g.fillRect(0, y - 2, w, 16);
            }
            text(g, rows[i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
        if (state == LOADING) {
            text(g, strings[14] + " " + player.loadProgress, w >> 1, h - 20, Graphics.HCENTER | Graphics.TOP);
        }
        text(g, strings[9], 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        text(g, strings[10], w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
