package com.cynelia.antidogbarking;

/**
 * Holds the callback of a stream status request.
 */
final class InfoLoaderTask {

	interface PlaylistCallback {
		void onPlaylistError(String html, int code);

		void onPlaylistResult(PlaylistResult result);
	}
}
