final class WorkerThread implements Runnable {
	boolean stopRequested;
	int pendingIndex;
	boolean idle;
	private Thread thread;
	final MidiSongPlayer owner;

	public WorkerThread(MidiSongPlayer owner) {
		this.owner = owner;
		stopRequested = false;
		pendingIndex = -1;
		idle = false;
		thread = null;
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public final void run() {
		try {
			while (!stopRequested) {
				if (owner.getHoldStart() == 0 && owner.getPendingData() == null) {
					idle = false;
					if (pendingIndex == -1) synchronized (this) {
						try {
							wait();
						}
						catch (InterruptedException e) {
						}
					}
					
					if (pendingIndex > -1) {
						owner.setChannelVolume(pendingIndex);
						pendingIndex = -1;
						continue;
					}
					else idle = true;
				}
				if (stopRequested) return;
				owner.updateHold();
				try {
					Thread.sleep(5);
				}
				catch (Exception e) {
				}
			}
		}
		finally {
			if (owner.getPendingData() != null) owner.releaseNotes(false);
		}
	}

	public final void stop() {
		synchronized (this) {
			stopRequested = true;
			notify();
		}
		try {
			thread.join();
		}
		catch (InterruptedException e) {
		}
		thread = null;
	}
}
