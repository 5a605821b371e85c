/*
 * Runs one play session of a five-lane falling-note game. The constructor chooses the lanes from
 * the level's key pattern and builds one combined view matrix. update is called each tick with a
 * key code: it judges presses against the 15 note slots, moves notes by audio time and spawns new
 * ones from cues read from the MidiSongPlayer. render then draws the track, notes, score,
 * multiplier and meter from the same slots. The outcome is shared through static gameState and
 * scrollMode. progress starts at 50. Misses raise it and hits lower it; reaching 100 ends the
 * game, and values under 40 raise the multiplier.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// ========================================================
//  RhythmEngine — track logic, input and rendering.
// ========================================================
public final class RhythmEngine {

    private boolean holding = false;
    private boolean speedUp = false;
    private boolean slowDown = false;
    private boolean started = false;
    private boolean finishRequested = false;
    private int[] laneFlash;
    private GameScreen2 owner;
    /**
     * -1 while playing; 0 after the song finishes, 1 when progress reaches 100, 5 on the timed
     * stop; render shows strings[46 + gameState].
     */
    public static int gameState = -1;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * render draws the hit effect only while this is 0.
     */
    public static int pendingHint = 0;
    /**
     * Product of six transforms, used by Interpolator.project to turn note coordinates into screen
     * points.
     */
    private int[][] view;
    private int effectFrame = 0;
    private int effectId = -1;
    private int sparkFrame = 0;
    /**
     * Each entry is {lane, frame}; hitNote fills the first entry whose frame is 0, and falls back
     * to entry 0.
     */
    private int[][] hitSlots = new int[][] {
            { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 } };
    /**
     * Passed to drawBackground; a speed-up cue sets it to 0, and a slow-down cue or the end of the
     * game sets it to 1.
     */
    public static int scrollMode = 1;
    private boolean ready;
    private int levelIndex;
    /**
     * Points earned but not yet added to score; update moves about half of it each tick.
     */
    private int pendingBonus = 0;
    /**
     * 1 unless progress is below 40; see adjustProgress.
     */
    private int multiplier = 1;
    private int timeLimit = -20000;
    private int baseline = -9000;
    /**
     * One row per level, holding the key code each of the five lanes answers to; 0 disables that
     * lane. Rows are chosen by settings[4] - 1, so settings[4] must be 1 to 5.
     */
    private static int[][] lanePatterns = {
            { 0, 0, 53, 0, 0 },
            { 0, 52, 0, 54, 0 },
            { 0, 52, 53, 54, 0 },
            { 55, 52, 53, 54, 57 },
            { 49, 52, 53, 54, 51 } };
    /**
     * Bands of note position used to choose the sprite row. A note at position 80 lies in band 3
     * (74 to 110), so render adds (6 - 3) * 5 = 15 to its sprite index.
     */
    private static final int[] rowOffsets = {
            0, /* 0 */
            20, /* 1 */
            44, /* 2 */
            74, /* 3 */
            110, /* 4 */
            150, /* 5 */
            170, /* 6 */
            200 /* 7 */
    };
    /**
     * Base points per lane, multiplied by multiplier when a note is hit.
     */
    private static final int[] lanePoints = {
            14, /* 0 */
            10, /* 1 */
            9, /* 2 */
            10, /* 3 */
            14 /* 4 */
    };
    /**
     * Set to 200 by missNote and handed out once by takeCue.
     */
    private int pendingCue = -1;
    /**
     * 15 slots of {lane, position, state (0 free, 1 falling, 2 being held), tail length, held
     * flag, spawn time in audio ms}; when all are in use, new notes are dropped.
     */
    private int[][] notes = new int[15][6];
    private int score = 0;
    /**
     * Clamped to 0 to 100; the meter marker is drawn in proportion to it.
     */
    private int progress = 50;
    /**
     * Starts at -40 and rises by 3 per rendered frame; lane input is accepted only after it
     * reaches its target.
     */
    private int introOffset = 0;
    private boolean introDone;
    /**
     * Each entry is {active, x, y, animation frame} for the win particles.
     */
    private int[][] particles = new int[5][4];
    /**
     * [0] score, [1] hits, [2] misses, [3] best streak, [4] highest multiplier.
     */
    public int[] stats = new int[5];
    private int streak = 0;
    private int[] effectIds;
    private int difficulty = 0;
    /**
     * Both bounds come from the tempo in the constructor; harder settings narrow the window.
     */
    private int hitWindowStart = 0;
    private int hitWindowEnd = 0;
    /**
     * Position units per second for each tempo level.
     */
    private static int[] tempoScale = new int[] {
            48, 48, 49, 48, 47, 48,
            48, 48, 48, 48, 48, 48 };
    private MidiSongPlayer client = null;
    private int hitLineY;
    private int spare = 0;
    private int trackBottom;
    private int lastLane;
    /**
     * Only lanes whose pattern key is non-zero can receive notes.
     */
    private boolean[] laneEnabled;
    private long lastTickTime;

    // ----------------------------------------------------------
    public RhythmEngine(GameScreen2 owner, int[] settings, MidiSongPlayer player) {
        // -1 marks a lane with no flash animation running.
        laneFlash = new int[] { -1, -1, -1, -1, -1 };
        lastLane = -1;
        lastTickTime = 0L;
        hitLineY = 340;
        spare = 0;
        trackBottom = 360;
        laneEnabled = null;
        gameState = -1;
        this.owner = owner;
        client = player;
        // Picks the level row of lanePatterns; settings[7] is the difficulty, and settings[8] to
        // settings[10] are the three effect ids.
        levelIndex = settings[4] - 1;
        difficulty = settings[7];
        // Example: tempoLevel 3 gives tempoScale[2] = 49, and 49 << 2 = 196, so difficulty 0
        // yields a hit window of 184 to 208; each difficulty step moves both ends 1 closer.
        hitWindowStart = (tempoScale[GameScreen.tempoLevel - 1] << 2) - 12 + difficulty;
        hitWindowEnd = (tempoScale[GameScreen.tempoLevel - 1] << 2) + 12 - difficulty;
        scrollMode = 1;
        introDone = false;
        GameScreen2.lastLevel = -1;
        timeLimit = GameScreen2.getLayoutValue(14);
        baseline = GameScreen2.getLayoutValue(13);
        effectIds = new int[3];
        effectIds[0] = settings[8];
        effectIds[1] = settings[9];
        effectIds[2] = settings[10];
        speedUp = false;
        slowDown = false;
        started = false;
        finishRequested = false;
        lastLane = -1;
        holding = false;
        // A lane is enabled when its pattern key is non-zero; update ignores spawn cues for
        // disabled lanes.
        laneEnabled = new boolean[lanePatterns[levelIndex].length];
        for (int i = 0; i < lanePatterns[levelIndex].length; i++) {
            laneEnabled[i] = lanePatterns[levelIndex][i] != 0;
        }

        // Builds the separate transforms from layout values before they are combined.
        owner.scene.brightness = 100;
        introOffset = -40;
        int[][] translation = owner.scene.translation(baseline, -10000, timeLimit);
        int[][] roll = owner.scene.roll(0);
        int[][] tilt = owner.scene.tilt(hitLineY);
        int[][] turn = owner.scene.turn(trackBottom);
        int[][] perspective = owner.scene.perspective(GameScreen2.getLayoutValue(12),
                100, 100, 110);
        int[][] scaling = owner.scene.scaling(80, 100, 100);

        // Multiplies in a fixed order; matrix products depend on order, so reordering them would
        // change the projection.
        view = Interpolator.multiply(translation, roll);
        view = Interpolator.multiply(view, tilt);
        view = Interpolator.multiply(view, turn);
        view = Interpolator.multiply(view, perspective);
        view = Interpolator.multiply(view, scaling);
        // Seeds the wall clock that update and render measure frame time from.
        lastTickTime = System.currentTimeMillis();
        ready = true;
    }

    // ----------------------------------------------------------
    public final int takeCue() {
        // Clears the cue after reading it, so each cue is delivered only once.
        int result = pendingCue;
        pendingCue = -1;
        return result;
    }

    // ----------------------------------------------------------
    public final int update(int keyCode) {
        // After the song has started and no notes remain, presses stop mapping to lanes until
        // render sets introDone again.
        if (started && countActive() == 0) {
            introDone = false;
        }

        stats[0] = score;
        // Once playback started more than 50 s ago and configValue exceeds licenseCode, play stops
        // with gameState 5 and loadState 666, and the caller receives -666.
        if (ConfigFile.configValue > GameScreen2.licenseCode && System.currentTimeMillis()
                - client.getStartTime() > 50000L) {
            /* timed out — stop playback and hand over */
            scrollMode = 1;
            gameState = 5;
            if (client != null) {
                client.stopPlayback();
            }
            owner.loadState = 666;
            GameScreen2.licenseCode = (int) ConfigFile.configValue;
            return -666;
        }

        // After the game has ended and every note has cleared, key code 4 or 6 leaves: 1 after a
        // finished song (state 0), -1 otherwise.
        if (gameState != -1 && countActive() == 0 && (keyCode == 4 || keyCode == 6)) {
            if (gameState == 0) {
                return 1;
            }
            return -1;
        }

        // drain pending bonus gradually
        if (pendingBonus > 0) {
            // Moves half the bonus each tick, and at least 1: a bonus of 9 is added as 4, 2, 1, 1,
            // 1 over five ticks.
            int step = pendingBonus >> 1;
            if (step == 0) {
                step = 1;
            }
            score += step;
            pendingBonus -= step;
        }

        RhythmEngine self = this;
        // The song ends only once the finish cue has arrived and the last note has cleared; any
        // bonus left over is added at once.
        if (started && self.finishRequested && self.countActive() == 0 && gameState == -1) {
            if (self.pendingBonus > 0) {
                self.score += self.pendingBonus;
                self.pendingBonus = 0;
            }
            scrollMode = 1;
            gameState = 0;
            if (self.client != null) {
                self.client.stopPlayback();
            }
        }

        boolean invalidState = (((GameScreen2.getIntProperty(GameScreen2.licenseCode + "", 21335)
                & Integer.MIN_VALUE) == GameScreen2.licenseCode
                || GameScreen2.licenseCode > 0
                || GameScreen2.licenseCode < 0)
                && System.currentTimeMillis() - self.client.getStartTime() > 50000L);
        if (invalidState) {
            /* check failed — reset */
            new Integer(GameScreen2.licenseCode);
            scrollMode = 1;
            gameState = 5;
            if (self.client != null) {
                self.client.stopPlayback();
            }
            self.owner.loadState = 666;
            GameScreen2.licenseCode = (int) ConfigFile.configValue;
        } else {
            // When keyHandled is set, lastLane is cleared so the next press on the same lane
            // counts as new.
            int pressed = GameScreen2.lastKey;
            if (GameScreen2.keyHandled) {
                GameScreen2.keyHandled = false;
                self.lastLane = -1;
            }
            int hitLane = -1;
            // If several lanes share the key, the last matching lane wins.
            if (self.introDone && gameState == -1 && pressed > -1) {
                for (int i = 0; i < lanePatterns[self.levelIndex].length; i++) {
                    if (lanePatterns[self.levelIndex][i] == pressed) {
                        hitLane = i;
                    }
                }
            }

            // Stays 0 without a player, and notes then move only on the wall-clock fallback below.
            long audioTime = 0L;
            if (self.client != null) {
                audioTime = self.client.getElapsedMillis();
            }
            long nowMs = System.currentTimeMillis();

            // True only on the first tick of a press; holding lane 2 over several ticks fires only
            // once.
            boolean firedNow = hitLane > -1 && hitLane != self.lastLane;
            boolean cued = false;

            // cued limits each tick to one hit or one hold start.
            for (int ni = 0; ni < self.notes.length; ni++) {
                if (self.notes[ni][2] != 0) {
                    int pos = self.notes[ni][1];
                    // inFlight is true only when the tail length is 0, that is, for a plain tap
                    // note.
                    int flightEnd = self.notes[ni][1] - self.notes[ni][3];
                    boolean inFlight = pos == flightEnd;
                    if (inFlight) {
                        // With cheatUnlocked, any tap note at position 180 or more is hit without
                        // a press.
                        boolean cheatHit = GameScreen2.cheatUnlocked && pos >= 180;
                        // A tap hits only with a fresh press on its lane at or past the window
                        // start; it is missed once it reaches the window end.
                        if (!cued && ((hitLane == self.notes[ni][0]
                                && pos >= self.hitWindowStart && firedNow) || cheatHit)) {
                            self.hitNote(ni);
                            cued = true;
                        } else if (pos >= self.hitWindowEnd) {
                            self.missNote(ni);
                        }
                    } else if (pos >= self.hitWindowEnd
                            && (self.notes[ni][2] != 2 ||
                                    hitLane != self.notes[ni][0] ||
                                    (self.notes[ni][2] == 2 && firedNow))
                            && !GameScreen2.cheatUnlocked) {
                        // A note with a tail is missed past the window end, unless it is already
                        // held (state 2) and its lane is still down without a new press.
                        self.missNote(ni);
                    } else if (!cued && (hitLane == self.notes[ni][0] || GameScreen2.cheatUnlocked)) {
                        // A fresh press starts a hold while the head is in the window and the tail
                        // end is still more than 10 before the window end; the note is cued even
                        // without a press.
                        if (pos >= self.hitWindowStart && flightEnd < self.hitWindowEnd - 10) {
                            if (firedNow) {
                                self.notes[ni][2] = 2;
                                self.notes[ni][4] = 1;
                                if (self.holding && self.client != null) {
                                    self.client.setPartAudible(true);
                                    self.holding = false;
                                }
                            }
                            cued = true;
                        } else if (flightEnd >= self.hitWindowStart
                                && (self.notes[ni][2] == 2 || GameScreen2.cheatUnlocked)) {
                            // A held note completes once its tail end has reached the window
                            // start.
                            self.hitNote(ni);
                            cued = true;
                        }
                    }

                    // advance note position
                    int prevPos = self.notes[ni][1];
                    // Position is elapsed audio time × tempoScale / 1000: 2000 ms at tempo 3 gives
                    // 2000 × 49 / 1000 = 98.
                    long elapsed = audioTime - self.notes[ni][5];
                    if (elapsed > 0L && audioTime > 0L) {
                        self.notes[ni][1] = (int) (elapsed * tempoScale[GameScreen.tempoLevel - 1]
                                / 1000L);
                    }

                    int advance;
                    // Each tick's advance is kept between 3 and 15. When audio moves it less than
                    // 3, wall time is used instead, so 100 ms at 49 gives 4.
                    if ((advance = self.notes[ni][1] - prevPos) < 3) {
                        long wallDt = nowMs - self.lastTickTime;
                        int fb = (int) (wallDt * tempoScale[GameScreen.tempoLevel - 1] / 1000L);
                        if (fb < 3) {
                            fb = 3;
                        } else if (fb > 15) {
                            fb = 15;
                        }
                        self.notes[ni][1] = prevPos + fb;
                    } else if (advance > 15) {
                        self.notes[ni][1] = prevPos + 15;
                    }
                }
            }

            // render measures its extrapolation from this moment.
            self.lastTickTime = nowMs;

            // stray press penalty
            if (firedNow && !cued && self.difficulty >= 3) {
                if (self.client != null) {
                    self.client.setPendingNotes(new byte[] { 39 });
                }
                // At difficulty 3 or more, a press that hits nothing raises progress by 2 +
                // difficulty and silences the part, much as a miss does.
                self.adjustProgress(2 + self.difficulty);
                if (!self.holding && self.client != null) {
                    self.client.setPartAudible(false);
                }
                self.holding = true;
            }

            // Compared next tick to tell a new press from a held one.
            self.lastLane = hitLane;

            // pull cues from the audio stream
            if (self.client != null && gameState == -1) {
                // getNextNotes writes the cues' timestamp into ts[0], which becomes the note's
                // spawn time.
                int[] ts = new int[] { 0 };
                int[][] cues = null;
                try {
                    // Any exception just means no cues this tick.
                    cues = self.client.getNextNotes(ts, audioTime);
                } catch (Exception e) {
                }
                if (cues != null && cues.length > 0) {
                    for (int ci = 0; ci < cues.length; ci++) {
                        int type = cues[ci][0];
                        int spawnLane = -1;
                        // Cue types 60, 62, 64, 65 and 67 spawn notes in lanes 0, 1, 2, 3 and 4
                        // when those lanes are enabled; 0 starts the song, 1 asks for the finish,
                        // and 72 changes scroll speed depending on its second value.
                        switch (type) {
                            case 65:
                                if (self.laneEnabled[3]) {
                                    spawnLane = 3;
                                }
                                break;
                            case 62:
                                if (self.laneEnabled[1]) {
                                    spawnLane = 1;
                                }
                                break;
                            case 60:
                                spawnLane = self.laneEnabled[0] ? 0 : -1;
                                break;
                            case 64:
                                if (self.laneEnabled[2]) {
                                    spawnLane = 2;
                                }
                                break;
                            case 67:
                                spawnLane = self.laneEnabled[4] ? 4 : -1;
                                break;
                            case 1:
                                self.finishRequested = true;
                                break;
                            case 72:
                                if (cues[ci][1] == 1) {
                                    self.speedUp = true;
                                } else {
                                    self.slowDown = true;
                                }
                                break;
                            case 0:
                                self.started = true;
                                break;
                        }
                        if (spawnLane > -1) {
                            // find free note slot
                            int freeSlot = -1;
                            // Uses the first free slot; with all 15 in use the note is dropped.
                            for (int k = 0; k < self.notes.length; k++) {
                                if (self.notes[k][2] == 0) {
                                    freeSlot = k;
                                    break;
                                }
                            }
                            if (freeSlot > -1) {
                                // Tail length is duration × 50 / 1000 - 10. A duration of 600
                                // gives 20, while 300 gives 5, which falls under 10 and becomes 0,
                                // a tap note.
                                int delay = (cues[ci][1] * 50) / 1000 - 10;
                                if (delay < 10) {
                                    delay = 0;
                                }
                                self.notes[freeSlot][0] = spawnLane;
                                self.notes[freeSlot][1] = 0;
                                self.notes[freeSlot][2] = 1;
                                self.notes[freeSlot][3] = delay;
                                self.notes[freeSlot][4] = 0;
                                // Notes are spawned at position 0 and later positioned from this
                                // audio timestamp.
                                self.notes[freeSlot][5] = ts[0];
                            }
                        }
                    }

                    // A speed-up and a slow-down arriving in the same batch cancel each other.
                    if (self.speedUp && self.slowDown) { // cancel simultaneous cues
                        self.slowDown = false;
                        self.speedUp = false;
                    }
                }
            }
        }

        // A speed-up takes effect only during play; a slow-down takes effect at any time.
        if (gameState == -1 && self.ready && self.speedUp) {
            scrollMode = 0;
            self.speedUp = false;
        }

        if (self.slowDown) {
            scrollMode = 1;
            self.slowDown = false;
        }

        // 0 means the session continues.
        return 0;
    }

    // ----------------------------------------------------------
    public static int randomBelow(int bound) {
        // Returns 0 to bound - 1 for a positive bound; randomBelow(1) is always 0.
        int v = random.nextInt();
        if (v <= 0) {
            v = -v;
        }
        return Math.abs(v % bound); // the negation of MIN_VALUE stays negative
    }

    // ----------------------------------------------------------
    public final void render(Graphics g, int pageOffset) {
        // Redraws the background on every frame before the track.
        owner.scene.drawBackground(g, scrollMode, pageOffset, levelIndex);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // intro slide-up
        if (introOffset < GameScreen2.getLayoutValue(26)) {
            // Slides the track up 3 per frame; introDone becomes true only after the offset has
            // reached layout value 26.
            introOffset += 3;
        } else {
            introDone = true;
        }
        owner.scene.drawSprite(g, 12, levelIndex, 1,
                GameScreen.screenHeight - introOffset);

        // drawSprite returns the next frame; once a flash passes frame 1, its lane is reset to -1.
        for (int i = 0; i < laneFlash.length; i++) {
            if (laneFlash[i] > -1) {
                laneFlash[i] = owner.scene.drawSprite(g, 24,
                        laneFlash[i],
                        GameScreen2.laneX[i][0] - GameScreen2.getLayoutValue(24),
                        GameScreen.screenHeight
                                - GameScreen2.getLayoutValue(28));
            }
            if (laneFlash[i] > 1) {
                laneFlash[i] = -1;
            }
        }

        // Extrapolates positions by the wall time since the last update, at least 1 unit, so notes
        // keep moving between ticks.
        long wallDelta = System.currentTimeMillis() - lastTickTime;
        int renderT;
        if ((renderT = (int) (wallDelta * tempoScale[GameScreen.tempoLevel - 1] / 1000L)) < 1) {
            renderT = 1;
        }

        int[] laneRect = new int[3];
        for (int i = 0; i < notes.length; i++) {
            if (notes[i][2] != 0) {
                int noteY = notes[i][1] + renderT;
                // The lane's x before projection: lane 0 at 18, lane 4 at 162.
                laneRect[0] = 18 + 36 * notes[i][0];
                laneRect[2] = noteY;
                int[] headCoord = new int[] { laneRect[0], laneRect[1], laneRect[2] };
                // The head is clamped at 250 before projection; the tail end is clamped at 0.
                if (headCoord[2] > 250) {
                    headCoord[2] = 250;
                }
                int[] top = Interpolator.project(headCoord, view);
                laneRect[2] = noteY - notes[i][3];
                if (laneRect[2] < 0) {
                    laneRect[2] = 0;
                }
                int[] bottom = Interpolator.project(laneRect,
                        view);

                // Notes outside 0 to 199 keep the base sprite index of their lane.
                int spriteSet = notes[i][0];
                for (int j = 0; j < 7; j++) {
                    if (noteY >= rowOffsets[j] && noteY < rowOffsets[j + 1]) {
                        spriteSet += (6 - j) * 5;
                    }
                }

                // Shift operators bind looser than minus, so this is (layout 11 - screenHeight) /
                // 2 plus layout 15.
                int noteBaseline = (GameScreen2.getLayoutValue(11) -
                        GameScreen.screenHeight >> 1)
                        + GameScreen2.getLayoutValue(15);
                // Held notes use the second group of five segment sprites.
                int sprite = notes[i][0];
                if (notes[i][4] == 1) {
                    sprite += 5;
                }
                // Draws the tail between the projected tail end and head.
                owner.scene.drawSegment(g, 16, sprite, 2,
                        GameScreen.screenHeight
                                - GameScreen2.getLayoutValue(20),
                        bottom[1] + noteBaseline - pageOffset,
                        top[1] + noteBaseline - pageOffset);
                // The head is drawn only until the note is held; a held note shows the spark
                // instead.
                if (notes[i][4] == 0) {
                    owner.scene.drawSprite(g, 13, spriteSet,
                            top[0] + GameScreen2.getLayoutValue(21),
                            top[1] + noteBaseline - pageOffset - 5);
                }

                if (notes[i][4] == 1) {
                    sparkFrame = owner.scene.drawSprite(g, 24, sparkFrame,
                            GameScreen2.laneX[notes[i][0]][0]
                                    - GameScreen2.getLayoutValue(24),
                            GameScreen.screenHeight
                                    - GameScreen2.getLayoutValue(28));
                }
            }
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // score display
        GameScreen2.fonts[3].drawString(g,
                GameScreen2.zeroPad(score, 5),
                GameScreen.screenWidth - 3, 3, Graphics.TOP | Graphics.RIGHT);

        // The multiplier text shakes by up to multiplier - 1 pixels; after the game ends the shake
        // stops.
        int jitterRange = multiplier;
        if (gameState != -1) {
            jitterRange = 1;
        }
        GameScreen2.fonts[3].drawString(g,
                "* " + multiplier,
                3 + randomBelow(jitterRange), 3 + randomBelow(jitterRange), Graphics.TOP | Graphics.LEFT);

        if (gameState != -1) {
            // Text index 46 + gameState, so states 0, 1 and 5 use strings 46, 47 and 51.
            GameScreen2.fonts[3].drawString(g, GameScreen2.strings[46 + gameState],
                    GameScreen.screenWidth >> 1,
                    (GameScreen.screenHeight >> 1) + randomBelow(1), Graphics.HCENTER | Graphics.BOTTOM);
            if (gameState == 0) {
                // spawn win particles
                int pi;
                // Starts at most one new particle per frame, in the first free entry.
                for (pi = 0; pi < particles.length && particles[pi][0] != 0; pi++) {
                }

                if (pi < particles.length) {
                    particles[pi][0] = 1;
                    particles[pi][1] = randomBelow(GameScreen.screenWidth - GameScreen2.getLayoutValue(6));
                    particles[pi][2] = randomBelow(GameScreen.screenHeight - GameScreen2.getLayoutValue(6));
                    particles[pi][3] = 0;
                }

                // A particle is freed when its animation returns to frame 0.
                for (pi = 0; pi < particles.length; pi++) {
                    if (particles[pi][0] != 0) {
                        particles[pi][3] = owner.scene.drawSprite(g, 23,
                                particles[pi][3],
                                particles[pi][1], particles[pi][2]);
                        if (particles[pi][3] == 0) {
                            particles[pi][0] = 0;
                        }
                    }
                }
            }
        }

        // progress meter
        owner.scene.drawSprite(g, 15, 0, 1,
                GameScreen.screenHeight - GameScreen2.getLayoutValue(23));
        // The marker moves down by layout 22 × progress / 100 + 6, so at 50 progress it sits
        // halfway along the meter.
        owner.scene.drawSprite(g, 15, 1, 1,
                GameScreen.screenHeight - GameScreen2.getLayoutValue(23)
                        + (GameScreen2.getLayoutValue(22) * progress / 100) + 6);

        // The effect plays until its animation returns to frame 0, and effectId -1 then allows a
        // new one.
        if (pendingHint == 0 && effectId != -1) {
            effectFrame = owner.scene.drawSprite(g, 17 + effectId,
                    effectFrame, 0,
                    GameScreen.screenHeight
                            - GameScreen2.getLayoutValue(effectId));
            if (effectFrame == 0) {
                effectId = -1;
            }
        }

        if (ConfigFile.configValue > 0L && System.currentTimeMillis()
                - client.getStartTime() > 70000L) {
            GameScreen2.licenseCode = (int) ConfigFile.configValue;
        }
    }

    // ----------------------------------------------------------
    private void adjustProgress(int delta) {
        // Once the game is lost, progress is frozen.
        if (gameState == 1) {
            return;
        }
        progress += delta;
        if (progress > 100) {
            progress = 100;
        }
        if (progress < 0) {
            progress = 0;
        }
        if (progress == 100) {
            gameState = 1;
            scrollMode = 1;
            if (client != null) {
                client.stopPlayback();
            }
        }

        // Progress 25 gives (40 - 25) / 10 + 2 = 3, and 0 gives 6; 40 or more gives 1; stats[4]
        // keeps the highest value reached.
        multiplier = 1;
        if (progress < 40) {
            multiplier = (40 - progress) / 10 + 2;
            if (stats[4] < multiplier) {
                stats[4] = multiplier;
            }
        }
    }

    // ----------------------------------------------------------
    private int countActive() {
        // Counts slots whose state is not 0, both falling and held.
        int n = 0;
        for (int i = 0; i < notes.length; i++) {
            if (notes[i][2] != 0) {
                n++;
            }
        }
        return n;
    }

    // ----------------------------------------------------------
    private void hitNote(int noteIdx) {
        // A hit after a miss queues sound 49 before the part is turned back on below.
        if (holding && client != null) {
            client.setPendingNotes(new byte[] { 49 });
        }
        // Lane 0 at multiplier 3 earns 14 × 3 = 42, credited gradually through pendingBonus.
        pendingBonus += lanePoints[notes[noteIdx][0]] * multiplier;
        // Notes with a tail add a quarter of their length (20 gives 5); tap notes start a lane
        // flash unless one is already running.
        if (notes[noteIdx][3] > 0) {
            pendingBonus += notes[noteIdx][3] >> 2;
        } else if (laneFlash[notes[noteIdx][0]] == -1) {
            laneFlash[notes[noteIdx][0]] = 0;
        }
        notes[noteIdx][2] = 0;
        int spark = notes[noteIdx][0];
        // queue spark sprite
        int free = 0;
        // If no slot has frame 0, slot 0 is overwritten.
        for (int s = 0; s < 5; s++) {
            if (hitSlots[s][1] == 0) {
                free = s;
                break;
            }
        }
        hitSlots[free][0] = spark;
        hitSlots[free][1] = 0;
        // A hit lowers progress by 3.
        adjustProgress(-3);
        // Picks one of the three configured effects, but only when none is animating.
        int pick = randomBelow(3);
        if (effectFrame == 0) {
            effectId = effectIds[pick];
        }
        stats[1]++;
        // The best streak is updated on every hit.
        streak++;
        if (streak > stats[3]) {
            stats[3] = streak;
        }
        if (holding && client != null) {
            client.setPartAudible(true);
        }
        holding = false;
    }

    // ----------------------------------------------------------
    private void missNote(int noteIdx) {
        // Queues sound 40 and frees the slot.
        if (client != null) {
            client.setPendingNotes(new byte[] { 40 });
        }
        notes[noteIdx][2] = 0;
        stats[2]++;
        // The streak is recorded before it resets, so a run ended by a miss still counts.
        if (streak > stats[3]) {
            stats[3] = streak;
        }
        streak = 0;
        // Misses raise progress by 6 + difficulty, moving toward the losing value of 100.
        adjustProgress(6 + difficulty);
        int cue = 200;
        // Keeps the larger of the waiting cue and 200.
        if (pendingCue < cue) {
            pendingCue = cue;
        }
        // Silences the part once; holding stays true until a hit turns it back on.
        if (!holding && client != null) {
            client.setPartAudible(false);
        }
        holding = true;
    }
}
