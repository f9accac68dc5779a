package com.cynelia.antidogbarking;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio545299$19 implements Runnable {
	final Audio545299 audio;

	Audio545299$19(Audio545299 audio) { this.audio = audio; }
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
