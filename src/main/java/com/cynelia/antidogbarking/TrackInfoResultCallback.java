/*
 * Hands a lookup result for one item to showTrackInfo; errors show nothing.
 */
package com.cynelia.antidogbarking;

final class TrackInfoResultCallback implements InfoLoaderTask.PlaylistCallback {
	final Audio545299 audio;
	final AudioItem item;

	TrackInfoResultCallback(Audio545299 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void onPlaylistError(String html, int code) { switch(code) {
	// Codes -3 and -1 keep the HTML in lastBadHtml; others are ignored.
	case -3:
	case -1:
		audio.lastBadHtml = html; break;
	case -2:
	default:
		return;
	} }
	@Override
	public final void onPlaylistResult(PlaylistResult result) { audio.showTrackInfo(item, result); }
}
