package com.cynelia.antidogbarking;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the map of the cache file AUDIO_CACHE_FILENAME,
 * which is not the one the cache service has open, and saves that file. Answers SAVED or ERROR,
 * echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions are ignored and get no reply.
		if ( intent == null || !"com.cynelia.antidogbarking.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) ) {
			return;
		}
		String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.AUDIO_CACHE_FILENAME");
		String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.KEY");
		String path = intent.getStringExtra("com.cynelia.antidogbarking.extra.PATH");
		String action = "com.cynelia.antidogbarking.AudioCacheUpdater.broadcast.SAVED";
		try {
			// A map still registered holds the newest records; otherwise the file has them.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if ( map == null ) {
				File file = getFileStreamPath(filename);
				if ( file.exists() ) {
					FileInputStream in = new FileInputStream(file);
					try {
						map = AudioCacheMap.read(in);
					} finally {
						in.close();
					}
				} else {
					// With no file yet, an empty map is used and the save below creates the file.
					map = new AudioCacheMap(null);
				}
			}
			// The path goes first, because setPath clears the cached flag when the file changes;
			// setCached has to follow it.
			map.setPath(url, path);
			map.setCached(url, true);
			map.setState(url, CacheItem.State.DOWNLOADED);
			// Saved even when the map is the registered one, so the file matches it.
			AudioCacheSaver.writeFile(this, filename, map);
		} catch (IOException e) {
			// A failed read or write answers ERROR, though a registered map may already hold the
			// new record.
			action = "com.cynelia.antidogbarking.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cynelia.antidogbarking.extra.KEY", url);
		result.putExtra("com.cynelia.antidogbarking.extra.PATH", path);
		result.putExtra("com.cynelia.antidogbarking.extra.AUTOPLAY",
				intent.getBooleanExtra("com.cynelia.antidogbarking.extra.AUTOPLAY", false));
		PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT");
		// Passed on only when the request carried one.
		if ( autoplayIntent != null ) {
			result.putExtra("com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
