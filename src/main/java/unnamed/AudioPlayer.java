/*
 * Plays sounds held in a fixed set of slots, each with a resource path, an id, a loop count, a
 * state code and an MMAPI Player. allocate builds the slot arrays and must run before load, which
 * fills paths and ids. play and schedule only record one requested slot in pendingIndex. Each
 * later update call moves that request one stage on: realize, then prefetch, then start, freeing
 * other players through waitQueue and playQueue to make room. The code sets states to 1 after
 * realize, 2 after prefetch, 8 after start, 5 after stop and deallocate, and 0 after close.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Each loaded sound owns one slot across players, states, sources, ids and loopCounts.
 * super.updateStep steps the update switch: 2 serves pendingIndex, 3 refreshes states, then 4.
 */
public final class AudioPlayer extends MediaBase {
	/**
	 * Static, so it is shared by every instance; allocate resets it to 100, and play passes it on.
	 */
	public static int masterVolume;
	public Player[] players;
	private int[] states;
	private String[] sources;
	private int[] ids;
	private int[] loopCounts;
	public int count;
	/**
	 * Slot indices with the most recent at the front and -1 in empty places; allocate makes it
	 * zero-length, so every read of it first checks its length.
	 */
	private int[] waitQueue;
	/**
	 * Holds a single slot index, the last one prefetched or started, and that player is freed
	 * before another slot is prefetched.
	 */
	private int[] playQueue;
	/**
	 * Slot waiting to be played, or -1 when no request is open; any failure along the way resets
	 * it to -1.
	 */
	private int pendingIndex;
	private boolean autoStop = true;

	static {
int[] volumeLevels = new int[4];
volumeLevels[1] = 25;
volumeLevels[2] = 50;
volumeLevels[3] = 100;
String[] contentTypes = new String[5];
contentTypes[0] = "audio/amr";
contentTypes[1] = "audio/midi";
contentTypes[2] = "audio/mpeg";
contentTypes[3] = "audio/x-wav";
contentTypes[4] = "Nokia tone format";
	}

	public AudioPlayer()
	{
		// With step 0, update matches no case and does nothing until allocate and schedule have
		// run.
		super.updateStep = 0;
	}

	/**
	 * Creates no wait queue, so the branch of update that reads waitQueue is skipped.
	 */
	public final int initialize(int capacity) {
		return this.allocate(capacity, 0, capacity);
	}

	public final int allocate(int capacity, int waitQueueSize, int unused) {
		this.players = new Player[capacity];
		this.states = new int[capacity];
		for (int i = 0; i < this.states.length; ++i) {
			// 7 marks a slot that has never had a player; no method tests for it.
			this.states[i] = 7;
		}
		this.sources = new String[capacity];
		this.ids = new int[capacity];
		this.loopCounts = new int[capacity];
		this.waitQueue = new int[0];
		this.playQueue = new int[1];
		for (int i = 0; i < 1; ++i) {
			this.playQueue[i] = -1;
		}
		// Step 4 matches no case in update, so update idles until schedule sets step 2.
		super.updateStep = 4;
		this.count = 0;
		AudioPlayer.masterVolume = 100;
		return 0;
	}

	/**
	 * clearAll runs first because it needs the arrays that are nulled after it; allocate must run
	 * again before load.
	 */
	public final int release() {
		this.clearAll();
		this.players = null;
		this.states = null;
		this.sources = null;
		this.ids = null;
		this.loopCounts = null;
		super.updateStep = 0;
		return 0;
	}

	/**
	 * Example with pendingIndex 3 unloaded, an empty waitQueue and playQueue {1} where slot 1 is
	 * started: the first call releases slot 1, the second prefetches slot 3 (creating it) and
	 * makes playQueue {3}, and the third scans states, starts slot 3 and clears the request.
	 */
	public final int update() {
		int i;
		switch (super.updateStep) {
			case 2:
				if (this.pendingIndex != -1) {
					try {
						// This branch runs only when a wait queue exists and the requested slot
						// has no player yet.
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
							int canStart = 1;
							// Starting is held back while any slot in state 11 is still started; a
							// slot in state 8 ends the scan, releasing it first when its player is
							// still started and autoStop is set.
							for (i = this.firstIndex(this.pendingIndex); i <= this.lastIndex(this.pendingIndex) && canStart != 0; ++i) {
								if (this.states[i] == 8) {
									if (!this.isIdle(i)) {
										if (this.autoStop)
											this.releaseQuietly(i);
									} else {
										this.states[i] = 2;
									}
									canStart = 0;
								} else if (this.states[i] == 11) {
									if (this.isIdle(i)) {
										this.states[i] = 2;
									} else {
										canStart = 0;
									}
								}
							}
							// startPlayer returns -1 when the player is still started, leaving the
							// request open so it is retried on the next call.
							if (canStart != 0 && this.startPlayer(this.pendingIndex) == 0) {
								// This move needs two or more loaded sounds, and playQueue usually
								// holds pendingIndex already from its prefetch.
								if (this.playQueue.length < this.count && this.playQueue[0] != this.pendingIndex) {
									shiftQueue(this.playQueue, this.pendingIndex, 0);
								}
								this.pendingIndex = -1;
							}
						}
					} catch (Exception _ex) {
						// Any unexpected exception drops the request instead of retrying it
						// forever.
						this.pendingIndex = -1;
					}
				}
				break;
			case 3:
				this.refreshStates();
				super.updateStep = 4;
				break;
		}
		return 0;
	}

	/**
	 * The index is ignored; the scan always covers slots 0 to count - 1.
	 */
	private int firstIndex(int index) {
		return 0;
	}

	private int lastIndex(int index) {
		return this.count - 1;
	}

	// Mode 0 moves the index to the front of the queue; mode 1 removes it.
	private void shiftQueue(int[] queue, int needle, int mode) {
		// Mode 0 example: {5,2,7} with needle 2 becomes {2,5,7}; the shift stops once the needle
		// is met, and if the needle is absent the last entry drops off. Mode 1 example: {5,2,7}
		// with needle 2 becomes {5,7,-1}.
		try {
			if (queue.length > 0)
				if (mode == 0) {
					int i, displaced = -1, carry = needle;
					for (i = 0; i < queue.length && displaced != needle; ++i) {
						displaced = queue[i];
						queue[i] = carry;
						carry = displaced;
					}
				} else if (mode == 1) {
					int found = 0;
					if (queue[(queue.length - 1)] == needle) {
						found = 1;
					} else
						for (int i = 0; i < queue.length - 1; ++i) {
							if (queue[i] == needle) {
								found = 1;
							}
							if (found != 0) {
								queue[i] = queue[(i + 1)];
							}
						}
					if (found != 0)
						queue[(queue.length - 1)] = -1;
				}
		}
		catch (Exception ex) {}
	}

	/**
	 * True when the slot has no player or its player is not in the started state.
	 */
	public final boolean isFinished(int index) {
		if (isIdle(index))
			return true;
		return false;
	}

	/**
	 * Slots are filled in order, so slot i is the i-th path that was accepted; when soundIds is
	 * shorter than paths, that path is skipped. The count never exceeds the capacity set by
	 * allocate.
	 */
	public final int load(String[] paths, int[] soundIds) {
		int i = 0;
		if (this.count != 0) {
			this.clearAll();
		}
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
		// Pre-creates players only for slots from playQueue.length on, and no more than
		// waitQueue.length of them; with the sizes allocate uses, none are created.
		for (i = this.playQueue.length; i - this.playQueue.length < this.waitQueue.length && i < loaded; ++i) {
			if (this.createPlayer(i) == -1) {
				this.waitQueue[i - this.playQueue.length] = i;
			}
		}
		this.count = loaded;
		return 0;
	}

	/**
	 * Releases and forgets only the slots below count.
	 */
	public final int clearAll() {
		for (int i = 0; i < this.count; ++i) {
			this.releasePlayer(i);
			this.ids[i] = -1;
			this.sources[i] = null;
		}
		this.count = 0;
		return 0;
	}

	/**
	 * Stops every started player and returns idle slots marked 8 or 9 to 2, then cancels any open
	 * request.
	 */
	public final void resetAll() {
		for (int i = 0; i < this.count; ++i) {
			if (!isIdle(i)) {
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
		// When count is 0, the return above leaves the step untouched.
		super.updateStep = 2;
		// An out-of-range id still sets super.updateStep to 2 but leaves pendingIndex unchanged.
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
		// STARTED also counts as ready.
		if (index == -1 || index >= this.count || this.players[index] == null || this.players[index].getState() < Player.PREFETCHED) {
			return false;
		}
		return true;
	}

	private boolean isIdle(int index) {
		// Returns true when the slot has no player or its player is not started; isFinished
		// returns it as it is.
		if (index == -1 || index >= this.count || this.players[index] == null || this.players[index].getState() != Player.STARTED) {
			return true;
		}
		return false;
	}

	private int createPlayer(int index) {
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream(this.sources[index]);
			// Every path is opened with the content type "audio/midi".
			this.players[index] = Manager.createPlayer(stream, "audio/midi");
			this.players[index].realize();
			this.states[index] = 1;
			try {
				stream.close();
			}
			catch (Exception _ex) {}
		} catch (Exception _ex) {
			// the stream and a half-built player are let go
			try {
				stream.close();
			}
			catch (Exception _ex2) {}
			try {
				this.players[index].close();
			}
			catch (Exception _ex2) {}
			this.players[index] = null;
			// A failed create also cancels the open request.
			this.pendingIndex = -1;
			return -1;
		}
		return 0;
	}

	private int prefetchPlayer(int index) {
		// A slot without a player is created first, so prefetch can be asked for any loaded slot.
		if (!this.isLoaded(index)) {
			if (this.createPlayer(index) == -1) {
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
		if (!isIdle(index)) {
			this.states[index] = 8;
			return -1;
		}
		try {
			Thread.sleep(0L);
			// The loop count is applied before start; -1 in MMAPI means loop until stopped.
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
			// Touches ready players either marked playing or already started: the ones not started
			// go back to state 2, the started ones are released, and of those the looping ones
			// (count -1) are marked 9.
			if (this.isReady(i) && (this.states[i] == 8 || !isIdle(i))) {
				if (isIdle(i)) {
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

	/**
	 * Also catches runtime exceptions thrown out of releasePlayer and reports them as -1.
	 */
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
			// When stopPlayer falls back to closing, the second close finds the slot empty and
			// returns 0.
			if (this.stopPlayer(index) == 0) {
				return this.closePlayer(index);
			}
			return -1;
		}
	}

	private int stopPlayer(int index) {
		// Players not yet prefetched are left alone and reported as success.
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

	/**
	 * An empty slot is a no-op returning 0; on success the slot is empty and its state is 0.
	 */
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
