package com.cynelia.antidogbarking;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

	/**
	 * Holds static lookups only, so it has no instances.
	 */
	private PodcastPreferences() {
	}

	/**
	 * The app plays every track through the one player type there is.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
