/*
 * Loads a list of sounds as Players, trying audio formats in an order chosen from the content
 * types the platform reports. In modes below MODE_STREAM, play only records the next player and
 * marks it pending, and a low-priority thread waiting on lock starts it. In the higher modes play
 * starts the player on the caller's thread. startPlayer handles prefetching and restarting per
 * mode, stop releases the current player, and dispose closes every player and wakes the thread so
 * it exits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SoundManager implements Runnable {
	public static int MODE_DEFAULT = 0;
	private static int MODE_PREFETCH = 1;
	private static int MODE_RESTART = 2;
	private static int MODE_STREAM = 3;
	public static int MODE_LAST = 4;
	
	/**
	 * mode and allowRestart are static, so building another instance changes them for existing
	 * instances as well.
	 */
	protected static int mode = MODE_DEFAULT;
	
	private static boolean allowRestart = false;
	private Thread thread;
	private boolean pending = false;
	
	public Player[] players = null;

	private Player currentPlayer;
	private Player nextPlayer;
	private int loopCount = 1;
	
	private boolean running;
	
	public static MIDlet midlet = null;
	
	public static boolean mp3Supported = false;
	private static boolean amrSupported = false;
	public static boolean compressedFormat = false;
	
	public static boolean ready = false;
	
	public static boolean vibrateEnabled = false;

	private Object lock = new Object();
	
	static {
		// The supported types are checked once, when the class loads; any failure leaves both
		// flags false, so createPlayer uses its default format order.
		mp3Supported = false;
		amrSupported = false;
		try {
			String[] types;
			if ((types = Manager.getSupportedContentTypes(null)) != null) {
				for (int i = 0;i < types.length;i++) {
					if (types[i] != null) {
						if (types[i].equals("audio/mpeg")) {mp3Supported = true;}
						else if (types[i].equals("audio/amr")) {amrSupported = true;}
					}
				}
			}
		}
		catch (Throwable t) {
			mp3Supported = false;
			amrSupported = false;
		}
	}
	
	public SoundManager(String[] fileNames, int initialVolume, boolean mAllowRestart) {
		// The public constructor always selects MODE_RESTART and passes no MIDlet.
		this(null, null, fileNames, MODE_RESTART, mAllowRestart);
	}
	
	private SoundManager(MIDlet mMidlet, Canvas canvas, String[] fileNames, int mMode, boolean mAllowRestart) {
		// The static midlet is cleared here, so vibrate returns early until it is assigned again.
		midlet = null;
		mode = mMode;
		// An out-of-range mode falls back to MODE_DEFAULT.
		if (mode < 0 || mode > MODE_LAST) mode = MODE_DEFAULT;
		
		allowRestart = mAllowRestart;
		
		// create players
		players = new Player[fileNames.length];
		for (int i = 0;i < fileNames.length;i++) {
			players[i] = createPlayer(fileNames[i]);
		}
		
		// create and start thread
		if (mode < MODE_STREAM) {
			// Only DEFAULT, PREFETCH and RESTART get the thread; STREAM and LAST start players
			// directly in play.
			running = true;
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	
	private void wakeThread() {
		synchronized(lock) {
			lock.notify();
		}
	}
	
	public void run() {
		while (running) {
			if (!pending) {
				synchronized (lock) {
					try {
						// pending is checked again while holding lock, and wakeThread notifies
						// under the same lock, so a wake between the outer check and wait cannot
						// be lost.
						if (!pending && running) lock.wait(); // wait until next event
					}
					catch (InterruptedException e) {
					}
				}
				if (!running) {return;} // dispose was called
			}
			if (pending) {
				// If startPlayer refuses, for example because another player is still started and
				// restarts are not allowed, pending stays true and the loop retries every 10 ms.
				if (startPlayer(nextPlayer)) {
					pending = false;
					nextPlayer = null;
				}
			}
			
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
			}
		}
	}
	
	private Player createPlayer(String fileName) {
		Player player = null;
		compressedFormat = false;
		int count = 0;
		// By default MIDI is tried first; the reordered lists put MP3 or AMR first when the
		// platform supports them.
		String[] types = {"audio/midi", "audio/mmf", "audio/mpeg", "audio/amr", "audio/x-wav"};
		String[] extensions = {".mid", ".mmf", ".mp3", ".amr", ".wav"};
		if (mp3Supported) {
			types = new String[] {"audio/mpeg", "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};
			extensions = new String[] {".mp3", ".mid", ".amr", ".wav", ".mmf"};
		}
		else if (amrSupported) {
			types = new String[] {"audio/amr", "audio/midi", "audio/x-wav", "audio/mmf", "audio/mpeg"};
			extensions = new String[] {".amr", ".mid", ".wav", ".mmf", ".mp3"};
		}
		
		while (player == null && count < types.length) {
			try {
				// compressedFormat is static and reset on each call, so it reflects only the last
				// player created.
				compressedFormat = (extensions[count] == ".mp3" || extensions[count] == ".amr");
				player = Manager.createPlayer(getClass().getResourceAsStream(fileName + extensions[count]), types[count]);
				// DEFAULT and LAST prefetch when the player is created; the other modes prefetch
				// in startPlayer.
				if (mode == MODE_DEFAULT || mode == MODE_LAST) player.prefetch();
				player.realize();
			}
			catch (Exception e) { // not prepared: close it and try the next format
				// A player that fails to prepare is closed before the next format is tried.
				if (player != null) player.close();
				player = null;
			}
			count++;
		}
		if (player == null) compressedFormat = false;
		
		return player;
	}
	
	public final boolean isPlaying() {
		if (currentPlayer != null) {
			// A loop count of -1 (endless) counts as playing even when the state is not STARTED.
			if (loopCount == -1) return true;
			if (currentPlayer.getState() == Player.STARTED) return true;
		}
		return false;
	}
	
	public int play(int index, int loops) {
		// Returns -1 when ready is false, the slot has no player, or a direct start fails;
		// otherwise returns 0.
		if (ready && players[index] != null) {
			if (mode == MODE_PREFETCH) stop();
			loopCount = loops;
			nextPlayer = players[index];
			pending = true;
			// Modes above MODE_RESTART (STREAM and LAST) start the player synchronously.
			if (mode > MODE_RESTART) {
				if (!startPlayer(nextPlayer)) return -1;
			}
			else {
				wakeThread();
			}
			return 0;
		}
		return -1;
	}
	
	private boolean startPlayer(Player player) {
		// A start happens only if restarts are allowed, nothing is current, or the current player
		// is not STARTED; otherwise false is returned and play keeps the request pending.
		if (allowRestart || currentPlayer == null || currentPlayer.getState() != Player.STARTED) {
			if (mode == MODE_PREFETCH) { // restart
				try {
					player.prefetch();
				}
				catch (Exception e) {
					// Making the failing player current lets stop release its resources.
					currentPlayer = player;
					stop(); // something went wrong, release resources
					return false;
				}
			}
			else if (mode == MODE_RESTART || mode == MODE_STREAM) { // restart - but also prefetch from the beginning
				if (player != currentPlayer) {
					stop();
					try {
						player.prefetch();
					}
					catch (Exception e) {
						currentPlayer = player;
						stop();
						return false;
					}
				}
				else if (player.getState() == Player.STARTED) { // Restart from the beginning.
					try {
						player.stop();
						player.setMediaTime(0);
					}
					catch (Exception e) {
						currentPlayer = player;
						stop(); // something went wrong, release resources
						return false;
					}
				}
			}
			try {
				// The loop count is applied only in DEFAULT, STREAM and LAST modes.
				if (mode != MODE_PREFETCH && mode != MODE_RESTART) player.setLoopCount(loopCount);
				player.start();
				currentPlayer = player;
				return true;
			}
			catch (Exception e) {
				currentPlayer = player;
				stop(); // something went wrong, release resources
				return false;
			}
		}
		return false;
	}
	
	public final void stop() {
		pending = false;
		if (currentPlayer != null) {
			loopCount = 1;
			if (currentPlayer.getState() == Player.STARTED) {
				try {
					currentPlayer.stop();
				}
				catch (MediaException e) {
				}
			}
			// Deallocating returns the player to REALIZED; DEFAULT and LAST keep their prefetched
			// resources.
			if (mode == MODE_PREFETCH || mode == MODE_RESTART ||  mode == MODE_STREAM) {
				if (currentPlayer.getState() == Player.PREFETCHED) {
					currentPlayer.deallocate();
				}
			}
			currentPlayer = null;
		}
	}
	
	public final void dispose() {
		stop();
		running = false;
		for (int i = 0;i < players.length;i++) {
			if (players[i] != null) {
				try {
					// The checks run in sequence: a stopped player becomes PREFETCHED, deallocate
					// brings it to REALIZED, and close then runs, so a playing player is shut down
					// in one pass.
					if (players[i].getState() == Player.STARTED) players[i].stop();
					if (players[i].getState() == Player.PREFETCHED) players[i].deallocate();
					if (players[i].getState() == Player.REALIZED || players[i].getState() == Player.UNREALIZED) players[i].close();
				}
				catch (Exception e) {
				}
			}
			players[i] = null;
		}
		currentPlayer = null;
		nextPlayer = null;
		players = null;
		
		if (thread != null) {
			try {
				pending = false;
				// running is already false, so the woken thread leaves run at its post-wait check.
				wakeThread();
			}
			catch (Exception e) {
			}
			thread = null;
		}

		System.gc();
	}

	public final void setThreadPriority(String pri) {
		int priority;
		// An unrecognised name leaves the priority unchanged.
		if (pri.equals("NORM_PRIORITY")) priority = Thread.NORM_PRIORITY;
		else if (pri.equals("MIN_PRIORITY")) priority = Thread.MIN_PRIORITY;
		else if (pri.equals("MAX_PRIORITY")) priority = Thread.MAX_PRIORITY;
		else return;
		
		if (thread != null) thread.setPriority(priority);
	}

	public static void vibrate(int vibraLen) {
		if (!vibrateEnabled) return;
		if (midlet == null) return;

		try {
			Display.getDisplay(midlet).vibrate(vibraLen);
		}
		catch (Exception e) {
		}
	}
}
