/*
 * Runnable that shows the track info dialog for one item from its title and description alone,
 * closing the progress dialog first and blanking the artist, album, year and shoutcast fields.
 */
package com.cynelia.antidogbarking;

final class ShowItemInfo implements Runnable {
	final Audio545299 audio;
	final AudioItem item;

	ShowItemInfo(Audio545299 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void run() {
		audio.removeDialog(Audio545299.DIALOG_GETTING_TRACK_INFO);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio545299.DIALOG_TRACK_INFO);
	}
}
