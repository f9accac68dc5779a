package com.cynelia.antidogbarking;

/**
 * A live stream's status as its server reports it.
 */
public final class PlaylistResult {
	/**
	 * Zeros and an empty title. A parsed all-zero line is a different object, so it does not count
	 * as empty().
	 */
	private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 when the stream is up, 0 when it is down. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	private PlaylistResult(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for "no status"; callers compare it by identity.
	 */
	public static PlaylistResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses the page's text: current listeners, status, peak listeners, max listeners, unique
	 * listeners, bitrate and song title, separated by commas. The title is everything after the
	 * sixth comma, so it may hold commas itself. Returns null when the text is not of that form.
	 */
	static PlaylistResult parse(String text) {
		// The limit of 7 keeps later commas in the title: "5,1,9,100,7,128,A, B" gives the title
		// "A, B". Fewer than six commas gives null.
		String[] fields = text.trim().split(",", 7);
		if ( fields.length < 7 ) {
			return null;
		}
		int[] values = new int[6];
		try {
			// One bad number among the first six fields, including an empty one, rejects the whole
			// line.
			for ( int i = 0; i < 6; i++ ) {
				values[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new PlaylistResult(values[0], values[1], values[2], values[3], values[4], values[5],
				fields[6].trim());
	}
}
