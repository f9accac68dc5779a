package com.cynelia.antidogbarking;

/**
 * Fills the track info fields from a lookup for one item, then shows dialog 2.
 */
final class Audio545299$17 implements TrackInfoListener {
	final Audio545299 audio;
	final AudioItem item;

	Audio545299$17(Audio545299 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed first, so it does not stay under the info dialog.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null lookup still opens the dialog, with title and description from the item and empty
		// fields for the rest.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		// The flag is set before the dialog is shown.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
