package com.cynelia.antidogbarking;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class ShowTrackInfoError implements Runnable {
	final Audio545299 audio;

	ShowTrackInfoError(Audio545299 audio) { this.audio = audio; }
	@Override
	public final void run() {
		// Removed before the toast so the progress dialog does not outlive the failure.
		audio.removeDialog(Audio545299.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
