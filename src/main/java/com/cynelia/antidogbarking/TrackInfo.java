package com.cynelia.antidogbarking;

/**
 * A track's tags.
 */
final class TrackInfo {
	/**
	 * Fields start null. TrackInfoLookupListener copies them as they are.
	 */
	String artist;
	String album;
	String year;
}
