/*
 * Reads a song data file that lists tracks, each with a block of timestamped notes grouped by
 * tick. The constructor reads only the track names and lengths, and selectTrack loads one track's
 * notes and opens a Player for its audio. After start, the caller polls getElapsedMillis for a
 * clock and passes the value to getNextNotes, which returns each note group once it is due and
 * then one end marker and one finalize marker. A MIDIControl, taken from either a separate device
 * MIDI player or the track player, carries live note and volume packets. setPendingNotes and
 * setPartAudible hand that data to a WorkerThread under its monitor, and static helpers that take
 * the player as an argument read the pending state and send the packets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.midlet.MIDlet;

/**
 * Plays one track of the song through the SoundManager base player and schedules its note groups
 * against a playback clock.
 */
public final class MidiSongPlayer extends SoundManager implements PlayerListener {
  /**
   * Load failures are not thrown here; they end up in loadError, with loadProgress set to -1.
   */
  public MidiSongPlayer(String midiPath, MIDlet midlet, boolean mediaRequired) {
    super(new String[0], 2, mediaRequired);
    players = null;
    loadError = null;
    // The MIDlet goes into a static SoundManager field, so every instance shares it.
    SoundManager.midlet = midlet;
    dataFilePath = midiPath;
    threadStopped = false;
    // A WorkerThread is created only if this obtains a MIDIControl.
    initMidi(true);

    gcPause();
    if (dataFilePath == null) {
      dataFilePath = "/s/data.g";
    }

    songDisposed = false;
    // -1 reads only the track list
    loadTrack(-1);
  }

  private static final byte[] magicHeader = new byte[] {82, 69, 88, 71};
  private static final byte[] headerM = new byte[] {82, 69, 88, 77};
  private static final byte[] header3 = new byte[] {82, 69, 88, 51};

  public String[] trackNames = null;
  public int[] trackLengths = null;
  /**
   * 0 to 100 while loading, 101 when done, -1 after a failure.
   */
  public int loadProgress = 101;
  public String loadError = null;
  /**
   * noteTimes and noteGroups are parallel: noteTimes[i] is the timestamp shared by every {note,
   * velocity} pair in noteGroups[i].
   */
  private int[] noteTimes = null;
  private int[][][] noteGroups = null;
  private WorkerThread playbackThread = null;
  private boolean threadStopped = false;
  private int channel = 0;
  private String dataFilePath = null;
  private Player midiPlayer = null;
  private MIDIControl midiEngine = null;
  /**
   * pendingData holds the notes for the worker to press; holdStart is 0 until they are pressed,
   * then the wall time of the press.
   */
  private byte[] pendingData = null;
  private long holdStart = 0L;
  private long startTime = 0L;
  private boolean useMediaTime = true;
  /**
   * Index of the next group to return; -1 before start and after stopPlayback, which makes
   * getNextNotes return null.
   */
  private int noteIndex = -1;
  private boolean endReached = false;
  private boolean endSent = false;
  private boolean introPassed = false;
  /**
   * Track length in milliseconds, or 600000 for compressed audio; the finalize marker may fire
   * 1000 ms after it.
   */
  private int introEnd = 0;
  private boolean songDisposed = false;
  /**
   * lastMediaTime is in microseconds, lastWallTime in wall milliseconds, and elapsedOffset in
   * milliseconds added to the wall clock after falling back from media time.
   */
  private long lastMediaTime = 0L;
  private long lastWallTime = 0L;
  private long elapsedOffset = 0L;

  public static boolean useLegacyTiming = false;

  public static boolean useMediaClock = true;

  /**
   * Milliseconds added to every group's timestamp, both when testing if it is due and in the time
   * reported through out[0].
   */
  public static int timeOffset = 0;

  /** set to false to never use PlayerListener for start timing. */
  public static boolean useListener = true;

  public static boolean enabled = true;

  /**
   * Sets the volume to 120 or 0 for the worker under its monitor and wakes it; the request is
   * silently dropped when the worker is stopping, sound is not ready, playback is disabled, the
   * format is compressed, or there is no MIDI engine.
   */
  public final void setPartAudible(boolean audible) {
    if (songDisposed) return;
    // After stopPlayback sets threadStopped, the next call rebuilds the device MIDI player and the
    // worker.
    if (threadStopped) {
      initMidi(true);
      threadStopped = false;
    }

    // Handle playback thread
    if (playbackThread != null) {
      WorkerThread worker = playbackThread;
      if (worker.stopRequested || !SoundManager.ready || !enabled) return;
      int volume = audible ? 120 : 0;
      boolean send = !SoundManager.compressedFormat && players != null && players[0] != null && midiEngine != null;
      if (send) {
        synchronized (worker) {
          worker.pendingVolume = volume;
          worker.notify();
        }
      }
    }
  }

  /**
   * Unlike setPartAudible, this also needs a non-idle worker and non-empty data; resetting
   * holdStart to 0 makes the worker press these notes on its next pass.
   */
  public final void setPendingNotes(byte[] data) {
    if (songDisposed) return;
    if (threadStopped) {
      initMidi(true);
      threadStopped = false;
    }
    if (playbackThread != null) {
      WorkerThread worker = playbackThread;
      boolean valid = !worker.stopRequested && !worker.idle && enabled && !SoundManager.compressedFormat && SoundManager.ready && midiEngine != null && data != null && data.length > 0;
      if (valid) {
        synchronized (worker) {
          pendingData = data;
          holdStart = 0L;
          worker.notify();
        }
      }
    }
  }

  /**
   * Valid indices come from the track list read by the constructor; loadTrack reports failures
   * only through loadError, so callers check that afterwards.
   */
  public final void selectTrack(int index) throws Exception {
    loadError = null;
    if (trackNames == null || index < 0 || index >= trackNames.length) {
      throw new Exception("wrong index");
    }
    loadTrack(index);
  }

  /**
   * Errors during teardown are swallowed, but the finally block always marks the song disposed and
   * drops the note arrays, so start throws until loadTrack loads a track again.
   */
  public final void releaseSong() {
    try {
      stopPlayback();
      if (players != null) {
        dispose();
      }
      releasePlayer();
    }
    catch (Throwable t) {
    }
    finally {
      songDisposed = true;
      threadStopped = true;
      noteGroups = null;
      noteTimes = null;
    }
  }

  public final void destroy() {
    releaseSong();
    if (playbackThread != null) {
      try {
        playbackThread.stop();
      }
      catch (Throwable e) {
      }
      playbackThread = null;
    }
  }

  /**
   * Requires a successfully loaded track. With the listener enabled, startTime stays 0 until the
   * STARTED event arrives, so the clock reads 0 until audio actually begins; without a player, the
   * wall clock drives the notes.
   */
  public final void start() throws Exception {
    if (noteGroups == null || loadError != null || songDisposed) {
      throw new Exception("manager is not ready " + loadError);
    }

    boolean usePlayer = SoundManager.ready && players != null && players[0] != null;
    if (usePlayer) {
      // playing mode
      if (useLegacyTiming) {
        useMediaTime = false;
      } else {
        useMediaTime = true;
      }

      if (useListener) {
        players[0].removePlayerListener(this);
        players[0].addPlayerListener(this);
        startTime = 0L;
      }

      // Goes to the superclass directly because this class's own play override starts nothing.
      super.play(0, 1);

      if (!useListener) {
        startTime = System.currentTimeMillis();
      }
    } else {
      // dummy mode
      useMediaTime = false;
      startTime = System.currentTimeMillis();
    }

    // reset for new playback
    noteIndex = 0;
    lastMediaTime = 0;
    lastWallTime = 0;
    elapsedOffset = 0;
    endReached = false;
    endSent = false;
    introPassed = false;
  }

  public final void stopPlayback() {
    if (useListener && players != null && players.length > 0 && players[0] != null) {
      players[0].removePlayerListener(this);
    }
    stop();
    threadStopped = true;
    lastMediaTime = 0L;
    lastWallTime = 0L;
    elapsedOffset = 0L;
    noteIndex = -1;
  }

  /**
   * Starts nothing; playback goes through start.
   */
  public final int play(int index, int loops) {
    // Return dummy value
    return 0;
  }

  /**
   * Returns milliseconds since start, from media time when allowed or else from wall time plus
   * elapsedOffset; each call records the wall time that the next call measures from.
   */
  public final long getElapsedMillis() {
	long timeNow = System.currentTimeMillis();
    long result;
    if (startTime > 0L) {
      // delta
      long wall = timeNow - startTime;
      if (useMediaTime && SoundManager.ready && players != null && players[0] != null) {

        long mt = players[0].getMediaTime();
        // Example: lastMediaTime is 5,000,000 µs, the last call was 40 ms ago, and mt reads
        // 5,400,000; the jump of 400,000 exceeds 199,000, so lastMediaTime becomes 5,040,000 and
        // the result is 5040.
        if (useMediaClock &&
          mt - lastMediaTime > 199 * 1000 && // too many ticks since last call
          wall > 300 && // but the game skips more than 300 ms
          isPlaying()
        ) { // broken MIDI player - use the wall clock
          lastMediaTime += (timeNow - lastWallTime) * 1000;
          result = lastMediaTime / 1000;
        }
        else if (useMediaClock && mt < lastMediaTime && wall > 0 && isPlaying()) { // media time went backwards
          // Continues from the last reported value: lastMediaTime 8,000,000 µs, 30 ms since the
          // last call and wall 7900 give an offset of 130, and the recursive call then takes the
          // wall branch and returns 8030.
          elapsedOffset = lastMediaTime / 1000 + (timeNow - lastWallTime) - wall;
          useMediaTime = false;
          return getElapsedMillis();
        }
        else {
          lastMediaTime = mt;
          result = mt / 1000;
        }
      }
      else {
        result = wall + elapsedOffset;
      }
    }
    else {
      result = 0L;
    }
    lastWallTime = timeNow;
    return result;
  }

  public final long getStartTime() {
    return startTime;
  }

  /**
   * Returns the group that is due, or null. out[0] gets that group's scheduled time, otherwise 0.
   * If playback stops after the first 3000 ms, the finalize marker can come before the last group.
   */
  public final int[][] getNextNotes(int[] out, long elapsedTime) throws Exception {
    out[0] = 0;
    if (loadError != null) {
      throw new Exception("getNextNotes - manager is not ready " + loadError);
    }

    if (songDisposed || noteGroups == null || noteIndex < 0 || (endReached && endSent)) return null;

    int[][] result = null;
    long now = elapsedTime;

    if (!introPassed && now > 3000L) introPassed = true;

    if (!endReached && noteIndex >= noteGroups.length) {
      result = new int[][]{{0, 1}}; // send end message once
      endReached = true;
    }
    else if (!endSent && introPassed && (!isPlaying() || now - introEnd > 1000)) {
      result = new int[][]{{1, 1}}; // finalize screen
      endSent = true;
    }
    else if (noteIndex < noteGroups.length) {
      // Example: a group at 2000 with timeOffset 0 fires at 1960 (delta -40) but not at 1940
      // (delta -60).
      long delta = now - (noteTimes[noteIndex] + timeOffset);
      // fire the group if we are within a small negative window, OR if
      // the clock reads 0 after the intro has passed.
      if (delta > -50L || now == 0L && introPassed) {
        result = noteGroups[noteIndex];
        out[0] = noteTimes[noteIndex] + timeOffset;
        noteIndex++;
      }
    }
    return result;
  }

  /**
   * Each state check re-reads the state, so a started player is stopped, then deallocated, then
   * closed in one call.
   */
  private void releasePlayer() {
    if (midiPlayer != null) {
      try {
        if (midiPlayer.getState() == Player.STARTED) midiPlayer.stop();
        if (midiPlayer.getState() == Player.PREFETCHED) midiPlayer.deallocate();
        if (midiPlayer.getState() == Player.REALIZED || midiPlayer.getState() == Player.UNREALIZED) midiPlayer.close();
      }
      catch (Exception e) {
      }
    }
    midiPlayer = null;
  }

  /**
   * Tries two resources named by a prefix plus the track index, MP3 first when it is supported.
   * For index 2 that is "/s/data3.2" as audio/mpeg, then "/s/datam.2" as audio/midi. It skips the
   * two header words, realizes the player and prefetches it only in mode 0 or MODE_LAST, and
   * throws if both attempts fail.
   */
  private Player createTrackPlayer(int index) throws Exception {
    Player pl = null;
    int trial = 0;
    String[] mediaTypes = new String[]{"audio/midi", "audio/mpeg"};
    String[] prefixes = new String[]{"/s/datam.", "/s/data3."};
    if (SoundManager.mp3Supported) {
      mediaTypes = new String[]{"audio/mpeg", "audio/midi"};
      prefixes = new String[]{"/s/data3.", "/s/datam."};
    }

    for (; pl == null && trial < mediaTypes.length; trial++) {
      DataInputStream dis = null;
      try {
        // Set before each attempt, so on success it describes the format that loaded.
        SoundManager.compressedFormat = prefixes[trial] == "/s/data3.";
        InputStream fs = getClass().getResourceAsStream(prefixes[trial] + index);
        dis = new DataInputStream(fs);
        byte[] header = new byte[4];
        dis.readFully(header);
        dis.readFully(header); // skip the second header word
        pl = Manager.createPlayer(dis, mediaTypes[trial]);
        if (pl == null) {
          dis.close();
        }
        else {
          if (SoundManager.mode == 0 || SoundManager.mode == MODE_LAST) {
            pl.prefetch();
          }
          pl.realize();
        }
      }
      catch (Exception ignored) { // not prepared: close it and try the next format
        if (pl != null) pl.close();
        pl = null;
        try {
          if (dis != null) dis.close();
        }
        catch (Exception e) {
        }
      }
    }
    if (pl == null) {
      throw new Exception("Didn't load: " + index);
    }
    return pl;
  }

  /**
   * true opens a separate device MIDI player; false closes that player and takes the MIDIControl
   * from the track player instead. Either way, the worker thread exists exactly when an engine was
   * obtained.
   */
  private void initMidi(boolean useDevice) {
    if (useDevice) {
      try {
        releasePlayer();
        midiPlayer = Manager.createPlayer("device://midi");
        midiPlayer.prefetch();
        midiEngine = (MIDIControl) midiPlayer.getControl("javax.microedition.media.control.MIDIControl");
      }
      catch (Throwable e) {
        midiEngine = null;
        midiPlayer = null;
      }
    }
    else {
      try {
        midiEngine = null;
        releasePlayer();
        midiEngine = (MIDIControl) players[0].getControl("javax.microedition.media.control.MIDIControl");
      }
      catch (Throwable e) {
        midiEngine = null;
      }
    }

    if (midiEngine == null) {
      if (playbackThread != null) {
        playbackThread.stop();
        playbackThread = null;
      }
    }
    else if (playbackThread == null) {
      playbackThread = new WorkerThread(this);
    }
    threadStopped = false;
  }

  /**
   * Example: pendingData {36, 38} becomes 0x99 36 120 0x99 38 120; a release sends the same notes
   * with velocity 0, which MIDI treats as note-off.
   */
  private void sendPendingNotes(boolean noteOn) {
    if (threadStopped || pendingData == null || pendingData.length < 1) return;
    // 3 bytes per note: note-on on channel 10 (0x99), note, velocity
    byte[] packet = new byte[pendingData.length * 3];
    int pos = 0;
    for (int i = 0; i < pendingData.length; i++) {
      packet[pos] = (byte) 0x99; pos++;
      packet[pos] = pendingData[i]; pos++;
      packet[pos] = (byte) (noteOn ? 120 : 0); pos++;
    }
    sendShortMsg(packet);
  }

  private void sendShortMsg(byte[] b) {
    try {
      if (midiEngine == null) return;
      // Same monitor as loadTrack and setVolume, so packets are not sent while a track is loading.
      synchronized (this) {
        // use longMidiEvent with our 3-byte-per-note format
        midiEngine.longMidiEvent(b, 0, b.length);
      }
    }
    catch (Throwable t) {
    }
  }

  /**
   * An index of -1, or sound that is not ready, reads only the names and lengths. Otherwise it
   * replaces the track player and then reads the selected track's notes. The file holds an int
   * magic number and a one-byte count, then for each track a UTF name, int channel, int length and
   * int block size, followed by the block itself.
   */
  private synchronized void loadTrack(int trackIndex) {
    DataInputStream dis = null;
    boolean compressed = false;
    loadProgress = 0;

    try {
      if (trackIndex > -1 && SoundManager.ready) {
        if (players != null && players[0] != null) players[0].close();
        players = new Player[1];
        players[0] = createTrackPlayer(trackIndex);
        if (players[0] == null || SoundManager.compressedFormat) {
          // Compressed audio has no MIDI control of its own, so live notes go through the device
          // player.
          initMidi(true);
        }
        else {
          initMidi(false);
        }
         compressed = players[0] != null && SoundManager.compressedFormat;
      }

      // Example: "/s/data.g" becomes "/s/data.g3" for compressed tracks.
      String actualPath = compressed ? (dataFilePath + "3") : dataFilePath;
      InputStream fs = getClass().getResourceAsStream(actualPath);
      dis = new DataInputStream(fs);

      int magic = dis.readInt();
      if (magic != bytesToInt(magicHeader, 0, 4)) {
        throw new Exception("wrong file");
      }
      // read returns -1 at end of stream, which this check also rejects.
      int trackCount = dis.read();
      if (trackCount < 1) {
        throw new Exception("< 1");
      }
      trackNames = new String[trackCount];
      trackLengths = new int[trackCount];
      for (int i = 0; i < trackCount; i++) {
        String name = dis.readUTF();
        int ch = dis.readInt();
        int len = dis.readInt();
        int blockSize = dis.readInt();

        trackNames[i] = name;
        trackLengths[i] = len;

        if (trackIndex > -1) { // loading single track
          if (i == trackIndex) {
            channel = ch;
            readNoteData(dis, blockSize);
            songDisposed = false;
            if (compressed) { // compressed audio uses a fixed length of ten minutes
          	  players[0].getDuration();
          	  introEnd = 600000;
            }
            else {
              introEnd = trackLengths[trackIndex];
            }
          }
          else {
            skipBytes(dis, blockSize);
          }
        }
        else { // loading all tracks names
          skipBytes(dis, blockSize);
          // Integer division: with 3 tracks the values are 33, 66 and 99, followed by 101 at the
          // end.
          loadProgress = 100 / trackCount * (i + 1);
        }
      }
    }
    catch (Throwable fatal) {
      // Catching Throwable turns any read or player failure into loadError and -1.
      loadError = fatal.toString();
      loadProgress = -1;
    }
    finally {
      try {
        if (dis != null) dis.close();
      }
      catch (Exception ignored) {
      }
    }

    gcPause();
    if (loadProgress != -1) {
      loadProgress = 101;
    }
  }

  /**
   * Reads size/9 records, each an int timestamp, one note byte and an int velocity. A record joins
   * the current group when its timestamp matches the previous record's, and otherwise starts a new
   * group. Example: (0,36), (0,38), (500,40) gives noteTimes {0, 500} and two groups holding two
   * notes and one note.
   */
  private void readNoteData(DataInputStream dis, int size) throws IOException {
    int count = size / 9;
    noteGroups = new int[0][][];
    noteTimes = new int[0];
    int prevTick = 0;
    for (int i = 0; i < count; i++) {
      int group = noteGroups.length - 1;
      int ts = dis.readInt();
      int note = dis.read();
      int velocity = dis.readInt();
      if (ts != prevTick || noteGroups.length == 0) {
        // resize arrays
        int[][][] oldGroups = noteGroups;
        noteGroups = new int[oldGroups.length + 1][0][];
        System.arraycopy(oldGroups, 0, noteGroups, 0, oldGroups.length);
        int[] oldTimes = noteTimes;
        noteTimes = new int[oldTimes.length + 1];
        System.arraycopy(oldTimes, 0, noteTimes, 0, oldTimes.length);
        group++;
        noteTimes[group] = ts;
      }
      int[][] oldNotes = noteGroups[group];
      noteGroups[group] = new int[oldNotes.length + 1][0];
      System.arraycopy(oldNotes, 0, noteGroups[group], 0, oldNotes.length);
      int nc = noteGroups[group].length - 1;
      noteGroups[group][nc] = new int[2];
      noteGroups[group][nc][0] = note;
      noteGroups[group][nc][1] = velocity;
      prevTick = ts;
      // Example: with 400 records, 100000/400 is 250, so the 4th record gives 250*4/1000 = 1.
      loadProgress = (((100000 / count) * (i + 1)) / 1000);
      if (loadProgress % 5 == 0) { // give other threads a chance
        try {
          Thread.sleep(10L);
        }
        catch (Exception ignored) {}
      }
    }
  }

  /**
   * Packs four bytes big-endian; masking with 255 keeps negative bytes from sign-extending.
   */
  private static int bytesToInt(byte[] b, int off, int len) {
    int result = 0;
    for (int i = 0; i < 4; i++) {
      result = result << 8 | b[i] & 255;
    }
    return result;
  }

  /**
   * Example: a count of 600 reads two 256-byte chunks and then one read for the remaining 88.
   */
  private static void skipBytes(InputStream in, int count) {
    int overall = 0;
    while (count - overall >= 256) {
      int x = 0;
      byte[] b = new byte[256];
      try {
        x = in.read(b);
      }
      catch (Exception ignored) {}
      if (x > 0) {
        overall += x;
      }
    }
    int left = count - overall;
    if (left > 0) {
      try {
        in.read(new byte[left]);
      }
      catch (Exception ignored) {}
    }
  }

  private static void gcPause() {
    System.gc();
    try {
      Thread.sleep(100L);
    }
    catch (Exception ignored) {}
  }

  /**
   * Timing starts at the STARTED event rather than at the play call.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (useListener && event == PlayerListener.STARTED) {
      startTime = System.currentTimeMillis();
    }
  }

  static long getHoldStart(MidiSongPlayer player) {
    return player.holdStart;
  }

  static byte[] getPendingData(MidiSongPlayer player) {
    return player.pendingData;
  }

  /**
   * Example: channel 3 gives the packet 0xB3 7 volume.
   */
  static void setVolume(MidiSongPlayer player, int volume) {
    // control change 7 (channel volume) on the track's channel
    byte status = (byte) (0xb0 | player.channel);
    byte[] packet = {status, 7, (byte) volume};
    try {
      if (player.midiEngine == null) return;
      synchronized (player) {
        player.midiEngine.longMidiEvent(packet, 0, packet.length);
      }
    }
    catch (Throwable t) {
    }
  }

  /**
   * The first call presses the notes and records the time; a later call at least 100 ms after that
   * releases them and clears the pending state.
   */
  static void updatePendingNotes(MidiSongPlayer player) {
    if (player.pendingData != null) {
      long timeNow = System.currentTimeMillis();
      if (player.holdStart == 0L) { // first call: press the notes
        player.sendPendingNotes(true);
        player.holdStart = timeNow;
        return;
      }
      if (timeNow - player.holdStart >= 100L) { // held long enough: release them
        player.sendPendingNotes(false);
        player.pendingData = null;
        player.holdStart = 0L;
      }
    }
  }

  /**
   * Sends velocity 0 for the pending notes without clearing pendingData or holdStart.
   */
  static void releasePendingNotes(MidiSongPlayer player) {
    player.sendPendingNotes(false);
  }
}
