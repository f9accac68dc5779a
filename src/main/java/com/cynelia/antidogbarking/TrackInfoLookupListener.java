package com.cynelia.antidogbarking;

/**
 * Fills the track info fields from a lookup for one item, then shows the track info dialog.
 */
final class TrackInfoLookupListener implements TrackInfoListener {
	final Audio545299 audio;
	final AudioItem item;

	TrackInfoLookupListener(Audio545299 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is closed first, so it does not stay under the info dialog.
		audio.removeDialog(Audio545299.DIALOG_GETTING_TRACK_INFO);
		// Clears the previous track's values before this item's are set.
		audio.resetTrackInfo();
		// The title always comes from the item, never from the tags.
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
		// A file lookup has no stream data, so this field is always empty.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		// The flag is set before the dialog is shown.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio545299.DIALOG_TRACK_INFO);
	}
}
