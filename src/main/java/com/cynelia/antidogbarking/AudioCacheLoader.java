/*
 * Loads a saved cache file on the service's worker thread, registers the parsed map with
 * AudioCacheService under the file's name, and reports the outcome by local broadcast.
 */
package com.cynelia.antidogbarking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map registered under that name, answering LOADED,
 * FILE_NOT_FOUND or ERROR, each echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null ) {
			return;
		}
		String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");
		String action = "com.cynelia.antidogbarking.AudioCacheLoader.broadcast.LOADED";
		// A null or empty name never reaches getFileStreamPath and gives FILE_NOT_FOUND.
		File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
		if ( file == null || !file.exists() ) {
			action = "com.cynelia.antidogbarking.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					// The map is registered only after the whole file has parsed; a read failure
					// or bad JSON, which read turns into IOException, registers nothing and gives
					// ERROR.
					AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
				} finally {
					in.close();
				}
			} catch (IOException e) {
				action = "com.cynelia.antidogbarking.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cynelia.antidogbarking.extra.FILENAME", filename);
		// MERGE_AND_DELETE is only echoed back, false when absent, so the receiver decides what to
		// do with the loaded map.
		result.putExtra("com.cynelia.antidogbarking.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.cynelia.antidogbarking.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
