package com.cynelia.antidogbarking;

public class CacheItem {

	public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * What the cache service reports about a download. Each status stands for the item state it
	 * leaves behind, so the state the screen reads is the one the service set.
	 */
	public enum Status {
		READY(State.NONE), QUEUED(State.QUEUED), DOWNLOADING(State.DOWNLOADING), DOWNLOADED(State.DOWNLOADED),
		/**
		 * A cancelled or failed download leaves the item in NONE, the same as READY, so the screen
		 * cannot tell these three apart from the state alone.
		 */
		CANCELLED(State.NONE), ERROR(State.NONE);

		final State state;

		Status(State state) {
			this.state = state;
		}
	}

	public boolean cached;
	/** Relative to the cache directory. */
	public String fileName = "";
	public State state = State.NONE;
	public int progress;
	public int position;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * A field-by-field copy. fileName is a String and the rest are values or enums, so changing a
	 * field of the copy never changes the original.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.fileName = fileName;
		item.state = state;
		item.progress = progress;
		item.position = position;
		return item;
	}
}
