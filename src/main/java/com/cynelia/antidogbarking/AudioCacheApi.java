/*
 * Declares the audio cache's operations, keyed by address: downloading, lookups of a copy and its
 * path, and status callbacks.
 */
package com.cynelia.antidogbarking;

public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String url, CacheItem.Status status);
	}

	boolean download(String url);

	boolean contains(String url);

	boolean isCached(String url);

	String getPath(String url);

	void setCached(String url, boolean isCached);
}
