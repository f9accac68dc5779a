/*
 * Saves a registered cache map to its app file on a worker thread while running as a foreground
 * service, and reports SAVED or ERROR by local broadcast. AudioCacheUpdater also uses writeFile
 * and calls showNotification from its own onCreate.
 */
package com.cynelia.antidogbarking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app file, answering SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started as a foreground service, so it shows the cache's notification while it works. */
	static void showNotification(android.app.Service service) {
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setOngoing(true)
						.build());
	}

	/** Written beside the file and renamed over it, so a reader never sees half a cache. */
	static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
		File file = context.getFileStreamPath(filename);
		File parent = file.getParentFile();
		if ( parent != null ) {
			parent.mkdirs();
		}
		File temp = new File(parent, filename + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		try {
			map.write(out);
			// The bytes are forced to storage before the rename, so the renamed file never holds
			// data that still sits only in buffers.
			out.getFD().sync();
		} finally {
			out.close();
		}
		// When the rename fails, the temp file is removed and the old file stays as it was.
		if ( !temp.renameTo(file) ) {
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null ) {
			return;
		}
		String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = "com.cynelia.antidogbarking.AudioCacheSaver.broadcast.SAVED";
		// A name with no registered map cannot be saved: nothing is written and the answer is
		// ERROR.
		if ( map == null ) {
			action = "com.cynelia.antidogbarking.AudioCacheSaver.broadcast.ERROR";
		} else {
			try {
				writeFile(this, filename, map);
			} catch (IOException e) {
				action = "com.cynelia.antidogbarking.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The name is echoed so a listener can tell which file the answer is for.
		result.putExtra("com.cynelia.antidogbarking.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
