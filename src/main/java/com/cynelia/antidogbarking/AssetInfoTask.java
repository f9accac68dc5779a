package com.cynelia.antidogbarking;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a packaged asset. The descriptor is closed when the lookup ends.
 */
public final class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	private final InfoTask.Listener listener;
	private String[] tags;

	AssetInfoTask(InfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	boolean load(AssetFileDescriptor descriptor) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			tags = readTags(retriever);
			return true;
		} finally {
			retriever.release();
			descriptor.close();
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
