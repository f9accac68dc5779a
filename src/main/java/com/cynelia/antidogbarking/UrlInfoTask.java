package com.cynelia.antidogbarking;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web file from its address.
 */
public final class UrlInfoTask extends InfoTask<String> {
	private final InfoTask.Listener listener;
	private String[] tags;

	UrlInfoTask(InfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	boolean load(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that reads network addresses.
			retriever.setDataSource(url, new HashMap<String, String>());
			tags = readTags(retriever);
			return true;
		} finally {
			retriever.release();
		}
	}

	@Override
	void onLoaded() {
		listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}

	@Override
	void onFailed() {
		listener.onInfoFailed();
	}
}
