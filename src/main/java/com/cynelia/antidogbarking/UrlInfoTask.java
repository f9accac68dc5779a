package com.cynelia.antidogbarking;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web file from its address.
 */
public final class UrlInfoTask extends InfoTask<String> {
	UrlInfoTask(InfoTask.Listener listener) {
		super(listener);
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
			// Released in finally so a failed setDataSource does not hold the retriever. The
			// failure still propagates out of load.
			retriever.release();
		}
	}
}
