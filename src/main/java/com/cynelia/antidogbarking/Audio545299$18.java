package com.cynelia.antidogbarking;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio545299$18 implements Runnable {
	final Audio545299 audio;
	final AudioItem item;

	Audio545299$18(Audio545299 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Unlike the lookup path, the dialog is prepared before the fields are filled here.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
