package com.cynelia.antidogbarking;

/**
 * Receives the result of a track's tag lookup; null when there is none.
 */
interface TrackInfoListener {
	/**
	 * Implementations must accept null, as TrackInfoLookupListener does.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
