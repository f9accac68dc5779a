package com.cynelia.antidogbarking;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a packaged asset. The descriptor is closed when the lookup ends.
 */
public final class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	AssetInfoTask(InfoTask.Listener listener) {
		super(listener);
	}

	@Override
	boolean load(AssetFileDescriptor descriptor) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the asset out of the packaged file it lives in.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			tags = readTags(retriever);
			return true;
		} finally {
			// Both are freed even when reading fails, so the caller must not use the descriptor
			// afterwards.
			retriever.release();
			descriptor.close();
		}
	}
}
