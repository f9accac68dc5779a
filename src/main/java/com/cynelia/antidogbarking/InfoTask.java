package com.cynelia.antidogbarking;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of one track's info in the background, executed with one source. Its result is
 * reported on the main thread, and nothing is reported once the task is cancelled.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Boolean> {

	public interface Listener {
		void onInfoLoaded(String title, String album, String artist, String year);

		void onInfoFailed();
	}

	private final Listener listener;
	/**
	 * Title, album, artist and year, as load found them.
	 */
	String[] tags;

	InfoTask(Listener listener) {
		this.listener = listener;
	}

	@SafeVarargs
	@Override
	protected final Boolean doInBackground(P... sources) {
		try {
			// Only the first source is loaded. A missing or null source fails without calling
			// load.
			return Boolean.valueOf(sources != null && sources.length > 0 && sources[0] != null
					&& load(sources[0]));
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Runs in the background and keeps what it finds for onLoaded. Returns false, or throws, when
	 * the info cannot be had.
	 */
	abstract boolean load(P source) throws Exception;

	@Override
	protected final void onPostExecute(Boolean loaded) {
		// loaded is never null here, since doInBackground returns only Boolean.valueOf or
		// Boolean.FALSE.
		if ( loaded.booleanValue() ) {
			onLoaded();
		} else {
			onFailed();
		}
	}

	void onLoaded() {
		// A successful load must have set tags to at least four entries.
		listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}

	void onFailed() {
		listener.onInfoFailed();
	}

	/**
	 * Title, album, artist and year, each null when the file has no such tag.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// The order matches onInfoLoaded's parameters.
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}
}
