package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Each loaded sound owns one slot across players, states, sources, ids and loopCounts. super.count
 * steps the update switch: 2 serves pendingIndex, 3 refreshes states, then 4.
 */
public final class AudioPlayer extends MediaBase {
	public static int masterVolume;
	public Player[] players;
	private int[] states;
	private String[] sources;
	private int[] ids;
	private int[] loopCounts;
	public int count;
	private int[] waitQueue;
	private int[] playQueue;
	private int pendingIndex;
	private boolean autoStop = true;

	static {
int[] nya = new int[4];
nya[1] = 25;
nya[2] = 50;
nya[3] = 100;
String[] inu = new String[5];
inu[0] = "audio/amr";
inu[1] = "audio/midi";
inu[2] = "audio/mpeg";
inu[3] = "audio/x-wav";
inu[4] = "Nokia tone format";
	}

	public AudioPlayer()
	{
		super.count = 0;
	}

	public final int initialize(int capacity) {
		// No wait queue is kept: waitQueueSize and the third argument are ignored, and waitQueue
		// always has length zero.
		return this.allocate(capacity, 0, capacity);
	}

	public final int allocate(int capacity, int waitQueueSize, int unused) {
		this.players = new Player[capacity];
		this.states = new int[capacity];
		for (int i = 0; i < this.states.length; ++i) {
			this.states[i] = 7;
		}
		this.sources = new String[capacity];
		this.ids = new int[capacity];
		this.loopCounts = new int[capacity];
		this.waitQueue = new int[0];
		// playQueue holds one slot, so only the last started sound is tracked as current.
		this.playQueue = new int[1];
		for (int i = 0; i < 1; ++i) {
			this.playQueue[i] = -1;
		}
		super.count = 4;
		this.count = 0;
		AudioPlayer.masterVolume = 100;
		return 0;
	}

	public final int release() {
		this.clearAll();
		this.players = null;
		this.states = null;
		this.sources = null;
		this.ids = null;
		this.loopCounts = null;
		super.count = 0;
		return 0;
	}

	public final int update() {
		int i;
		switch (super.count) {
			case 2:
				if (this.pendingIndex != -1) {
					try {
						// With the empty waitQueue this branch is never taken.
						if (this.waitQueue.length > 0 && !this.isLoaded(this.pendingIndex)) {
							i = this.waitQueue[this.waitQueue.length - 1];
							if (!this.isLoaded(i)) {
								this.waitQueue[this.waitQueue.length - 1] = -1;
								if (this.createPlayer(this.pendingIndex) == 0) {
									shiftQueue(this.waitQueue, this.pendingIndex, 0);
								}
							}
							else if (this.states[i] != 0) {
								this.closePlayer(i);
							}
						}
						else if (!this.isReady(this.pendingIndex)) {
							// The current playQueue entry must give way before another sound is
							// prefetched; this runs again over several update calls until
							// pendingIndex is ready.
							i = this.playQueue[this.playQueue.length - 1];
							if (!this.isReady(i)) {
								if (this.states[this.pendingIndex] != 2 && this.prefetchPlayer(this.pendingIndex) == 0) {
									shiftQueue(this.playQueue, this.pendingIndex, 0);
									shiftQueue(this.waitQueue, this.pendingIndex, 1);
								}
							} else if (this.states[i] != 5 && this.states[i] != 0) {
								if (this.waitQueue.length == 0) {
									this.releasePlayer(i);
								} else {
									int waiting = this.waitQueue[this.waitQueue.length - 1];
									if (!this.isLoaded(waiting)) {
										this.waitQueue[this.waitQueue.length - 1] = -1;
										if (this.stopPlayer(i) == 0) {
											shiftQueue(this.waitQueue, i, 0);
										}
									} else if (this.states[waiting] != 0) {
										this.closePlayer(waiting);
									}
								}
							}
						} else {
							int j = 1;
							// Starting is held back while any slot in state 11 is still active; a
							// slot in state 8 ends the scan, releasing it first when no longer
							// active and autoStop is set.
							for (i = this.firstIndex(this.pendingIndex); i <= this.lastIndex(this.pendingIndex) && j != 0; ++i) {
								if (this.states[i] == 8) {
									if (!this.isActive(i)) {
										if (this.autoStop)
											this.releaseQuietly(i);
									} else {
										this.states[i] = 2;
									}
									j = 0;
								} else if (this.states[i] == 11) {
									if (this.isActive(i)) {
										this.states[i] = 2;
									} else {
										j = 0;
									}
								}
							}
							if (j != 0 && this.startPlayer(this.pendingIndex) == 0) {
								// playQueue length 1 is never below count once one sound is
								// loaded, so this move usually does not happen.
								if (this.playQueue.length < this.count && this.playQueue[0] != this.pendingIndex) {
									shiftQueue(this.playQueue, this.pendingIndex, 0);
								}
								this.pendingIndex = -1;
							}
						}
					} catch (Exception _ex) {
						// Any failure drops the request rather than retrying on every update.
						this.pendingIndex = -1;
					}
				}
				break;
			case 3:
				this.refreshStates();
				super.count = 4;
				break;
		}
		return 0;
	}

	private int firstIndex(int index) {
		return 0;
	}

	private int lastIndex(int index) {
		return this.count - 1;
	}

	// Mode 0 moves the index to the front of the queue; mode 1 removes it.
	private void shiftQueue(int[] queue, int needle, int mode) {
		try {
			if (queue.length > 0)
				if (mode == 0) {
					int inu, neko = -1, carry = needle;
					// Shifts entries right until the needle's old slot is reached, so the needle
					// ends at index 0 without a duplicate.
					for (inu = 0; inu < queue.length && neko != needle; ++inu) {
						neko = queue[inu];
						queue[inu] = carry;
						carry = neko;
					}
				} else if (mode == 1) {
					int nya = 0;
					// When the needle is last only that slot is cleared; otherwise later entries
					// shift left over it.
					if (queue[(queue.length - 1)] == needle) {
						nya = 1;
					} else
						for (int inu = 0; inu < queue.length - 1; ++inu) {
							if (queue[inu] == needle) {
								nya = 1;
							}
							if (nya != 0) {
								queue[inu] = queue[(inu + 1)];
							}
						}
					if (nya != 0)
						queue[(queue.length - 1)] = -1;
				}
		}
		catch (Exception ex) {}
	}

	public final boolean isFinished(int index) {
		if (isActive(index))
			return true;
		return false;
	}

	public final int load(String[] paths, int[] soundIds) {
		int i = 0;
		if (this.count != 0) {
			this.clearAll();
		}
		// Stops at the slot capacity given to allocate; a failing pair is skipped without using a
		// slot.
		for (int k = 0; k < paths.length && i < this.ids.length; ++k) {
			try {
				this.ids[i] = soundIds[k];
				this.sources[i] = paths[k];
				++i;
			} catch (Exception ex) {
				continue;
			}
		}
		int loaded = i;
		this.pendingIndex = -1;
		for (i = 0; i < this.playQueue.length; ++i) {
			this.playQueue[i] = -1;
		}
		for (i = 0; i < this.waitQueue.length; ++i) {
			this.waitQueue[i] = -1;
		}
		// Players are built ahead of time only for slots past playQueue; with an empty waitQueue
		// none are.
		for (i = this.playQueue.length; i - this.playQueue.length < this.waitQueue.length && i < loaded; ++i) {
			if (this.createPlayer(i) == -1) {
				this.waitQueue[i - this.playQueue.length] = i;
			}
		}
		this.count = loaded;
		return 0;
	}

	public final int clearAll() {
		for (int i = 0; i < this.count; ++i) {
			this.releasePlayer(i);
			this.ids[i] = -1;
			this.sources[i] = null;
		}
		this.count = 0;
		return 0;
	}

	public final void resetAll() {
		for (int i = 0; i < this.count; ++i) {
			if (!isActive(i)) {
				releaseQuietly(i);
			} else if (this.states[i] == 8 || this.states[i] == 9) {
				this.states[i] = 2;
			}
		}
		this.pendingIndex = -1;
	}

	public final void play(int soundId, int loopCount) {
		this.schedule(soundId, AudioPlayer.masterVolume, loopCount);
	}

	public final void schedule(int soundId, int volume, int loopCount) {
		if (this.count == 0) {
			return;
		}
		super.count = 2;
		// An out-of-range id still sets super.count to 2 but leaves pendingIndex unchanged.
		if (soundId > -1 && soundId < this.count) {
			this.loopCounts[soundId] = loopCount;
			this.pendingIndex = soundId;
		}
	}

	private boolean isLoaded(int index) {
		if (index == -1 || index >= this.count || this.players[index] == null) {
			return false;
		}
		return true;
	}

	private boolean isReady(int index) {
		// 300 is Player.PREFETCHED; STARTED (400) also counts as ready.
		if (index == -1 || index >= this.count || this.players[index] == null || this.players[index].getState() < 300) {
			return false;
		}
		return true;
	}

	private boolean isActive(int index) {
		// Returns true when the player is not started (state 400), so callers reading it as
		// "playing" get the inverse; isFinished returns it as it is.
		if (index == -1 || index >= this.count || this.players[index] == null || this.players[index].getState() != 400) {
			return true;
		}
		return false;
	}

	private int createPlayer(int index) {
		InputStream nya = null;
		try {
			nya = getClass().getResourceAsStream(this.sources[index]);
			// Every source is opened as MIDI whatever its file type.
			this.players[index] = Manager.createPlayer(nya, "audio/midi");
			this.players[index].realize();
			this.states[index] = 1;
			try {
				nya.close();
			}
			catch (Exception _ex) {}
		} catch (Exception _ex) {
			// the stream and a half-built player are let go
			try {
				nya.close();
			}
			catch (Exception _ex2) {}
			try {
				this.players[index].close();
			}
			catch (Exception _ex2) {}
			this.players[index] = null;
			this.pendingIndex = -1;
			return -1;
		}
		return 0;
	}

	private int prefetchPlayer(int index) {
		if (!this.isLoaded(index)) {
			int i;
			if ((i = this.createPlayer(index)) == -1) {
				return -1;
			}
		}
		try {
			this.players[index].prefetch();
			this.states[index] = 2;
		} catch (Exception _ex) {
			this.pendingIndex = -1;
			return -1;
		}
		return 0;
	}

	private int startPlayer(int index) {
		if (!isActive(index)) {
			// Reached when the player is already started; marks it as playing and reports failure
			// so the request is retried.
			this.states[index] = 8;
			return -1;
		}
		try {
			Thread.sleep(0L);
			this.players[index].setLoopCount(this.loopCounts[index]);
			this.players[index].start();
			this.states[index] = 8;
		} catch (Exception _ex) {
			return -1;
		}
		return 0;
	}

	private int refreshStates() {
		for (int i = 0; i < this.count; ++i) {
			// Touches ready players either marked playing or already started: the playing ones go
			// back to state 2, the started ones are released, and looping ones (count -1) are
			// marked 9.
			if (this.isReady(i) && (this.states[i] == 8 || !isActive(i))) {
				if (isActive(i)) {
					this.states[i] = 2;
				} else {
					this.releaseQuietly(i);
					if (this.loopCounts[i] == -1) {
						this.states[i] = 9;
					}
				}
			}
		}
		return 0;
	}

	private int releaseQuietly(int index) {
		try {
			this.releasePlayer(index);
		} catch (Exception _ex) {
			return -1;
		}
		return 0;
	}

	private int releasePlayer(int index) {
		let: {
			int i;
			// Close follows only a clean stop; a failed stop already tried closing in stopPlayer.
			if ((i = this.stopPlayer(index)) == 0) {
				return this.closePlayer(index);
			}
			return -1;
		}
	}

	private int stopPlayer(int index) {
		if (this.isReady(index)) {
			try {
				this.players[index].stop();
				this.players[index].deallocate();
				this.states[index] = 5;
			} catch (Exception _ex) {
				return this.closePlayer(index);
			}
		}
		return 0;
	}

	private int closePlayer(int index) {
		if (this.isLoaded(index)) {
			try {
				this.players[index].close();
				this.players[index] = null;
				this.states[index] = 0;
			} catch (Exception _ex) {
				return -1;
			}
		}
		return 0;
	}

	
}
