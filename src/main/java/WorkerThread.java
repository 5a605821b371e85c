/**
 * A background loop for a MidiSongPlayer. When nothing is held or pending, it sleeps on its own
 * monitor until a volume change or stop. It applies pendingVolume through setVolume, otherwise
 * calls updatePendingNotes every 5 ms, and on exit releases any pending notes. stop sets the flag,
 * notifies and joins.
 */
final class WorkerThread implements Runnable {
	boolean stopRequested;
	int pendingVolume;
	boolean idle;
	private Thread thread;
	final MidiSongPlayer owner;

	public WorkerThread(MidiSongPlayer owner) {
		this.owner = owner;
		stopRequested = false;
		pendingVolume = -1;
		idle = false;
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public final void run() {
		try {
			while (!stopRequested) {
				if (MidiSongPlayer.getHoldStart(owner) == 0 && MidiSongPlayer.getPendingData(owner) == null) {
					idle = false;
					if (pendingVolume == -1) synchronized (this) {
						try {
							// checked again under the lock, so that a notify from stop() or new notes is not missed
							if (pendingVolume == -1 && !stopRequested && MidiSongPlayer.getPendingData(owner) == null) wait();
						}
						catch (InterruptedException e) {
						}
					}
					
					if (pendingVolume > -1) {
						MidiSongPlayer.setVolume(owner, pendingVolume);
						pendingVolume = -1;
						// After a volume change the state is checked again and the note update is
						// skipped for this pass.
						continue;
					}
					else idle = true;
				}
				if (stopRequested) return;
				MidiSongPlayer.updatePendingNotes(owner);
				try {
					Thread.sleep(5);
				}
				catch (Exception e) {
				}
			}
		}
		finally {
			if (MidiSongPlayer.getPendingData(owner) != null) MidiSongPlayer.releasePendingNotes(owner);
		}
	}

	public final void stop() {
		synchronized (this) {
			stopRequested = true;
			notify();
		}
		try {
			// join blocks the caller until run has finished, including its release of pending
			// notes.
			thread.join();
		}
		catch (InterruptedException e) {
		}
		thread = null;
	}
}
