/*
 * Runs HTTP downloads on an IntentService worker, one request after another, and reports each step
 * by local broadcast. onStartCommand runs on the main thread for every intent. It stamps each
 * download request with a time and counts it per address in pending, and it records each cancel in
 * cancelTimes. The worker's onHandleIntent then calls download. download compares the address's
 * cancel time with the request's stamp before connecting and before each read, so a cancel stops
 * every request of that address stamped at or before it. Each finished request lowers its
 * address's count again, whatever its outcome.
 */
package com.cynelia.antidogbarking;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, reporting each step with a local
 * broadcast. FileDownloader.action.CANCEL stops that address's queued or running download.
 */
public class FileDownloader extends IntentService {

	/**
	 * A PROGRESS broadcast goes out once at least this many bytes (64 KiB) have arrived since the
	 * last one; with full 8192-byte reads that is every eighth read.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	/** The time of the latest cancel of each address; downloads asked for before it are cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/** How many downloads of each address are queued or running. */
	private final Map<String, Integer> pending = new HashMap<>();

	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is neither stamped nor counted; onHandleIntent ignores it.
		if ( intent != null ) {
			// The arrival time is the fallback stamp for both cancels and downloads.
			long now = System.currentTimeMillis();
			String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
			if ( "com.cynelia.antidogbarking.FileDownloader.action.CANCEL".equals(intent.getAction()) ) {
				// Marked here on the main thread, so the worker sees it between reads.
				if ( url != null ) {
					// A cancel carrying its own TIMESTAMP stops only requests stamped up to that
					// time; without one, it stops every request of the address received so far.
					// Only the latest cancel per address is kept.
					cancelTimes.put(url, intent.getLongExtra("com.cynelia.antidogbarking.extra.TIMESTAMP", now));
					// With no download of that address here, only its queued record is cancelled.
					if ( !isPending(url) ) {
						send(newBroadcast(intent, "com.cynelia.antidogbarking.FileDownloader.broadcast.CANCELLED"));
					}
				}
			} else {
				// A request that already carries a TIMESTAMP keeps it, because that stamp is what
				// a later cancel is compared with.
				if ( !intent.hasExtra("com.cynelia.antidogbarking.extra.TIMESTAMP") ) {
					intent.putExtra("com.cynelia.antidogbarking.extra.TIMESTAMP", now);
				}
				// Counted before the intent is queued, so a cancel arriving while the request
				// waits sees it as pending and leaves the CANCELLED broadcast to the worker.
				addPending(url, 1);
			}
		}
		// Cancels are queued too, so the service stops only once all its work is done.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Equal times count as cancelled. Example: for a request stamped 1000, a cancel at 1000 or
	 * 1200 stops it and a cancel at 900 does not.
	 */
	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelTimes.get(url);
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * Adds count (1 or -1 here) to the address's number and removes the key at zero or below, so
	 * containsKey means at least one request is queued or running. Null addresses are not counted.
	 * It is synchronized because the main thread and the worker both call it.
	 */
	private synchronized void addPending(String url, int count) {
		if ( url != null ) {
			Integer current = pending.get(url);
			count += current != null ? current : 0;
			if ( count > 0 ) {
				pending.put(url, count);
			} else {
				pending.remove(url);
			}
		}
	}

	private synchronized boolean isPending(String url) {
		return pending.containsKey(url);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancels reach the queue like downloads, but onStartCommand has already done all their
		// work.
		if ( intent == null || "com.cynelia.antidogbarking.FileDownloader.action.CANCEL".equals(intent.getAction()) ) {
			return;
		}
		// The count is lowered in finally, so a download that throws still stops being pending.
		try {
			download(intent);
		} finally {
			addPending(intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI"), -1);
		}
	}

	private void download(Intent intent) {
		String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
		String path = intent.getStringExtra("com.cynelia.antidogbarking.extra.TO_PATH");
		long timestamp = intent.getLongExtra("com.cynelia.antidogbarking.extra.TIMESTAMP", 0);
		// A request cancelled while it was queued is never opened; it only reports CANCELLED.
		if ( isCancelled(url, timestamp) ) {
			send(newBroadcast(intent, "com.cynelia.antidogbarking.FileDownloader.broadcast.CANCELLED"));
			return;
		}
		send(newBroadcast(intent, "com.cynelia.antidogbarking.FileDownloader.broadcast.DOWNLOADING"));

		File file = new File(path);
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Times are in milliseconds: 15 s to connect and 30 s per read. Either timeout throws
			// an IOException that becomes the ERROR message.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.cynelia.antidogbarking.extra.ACCEPT_HEADER");
			if ( accept != null && accept.length() > 0 ) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Keeps only the lower-case media type. Example: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", and a missing type becomes "". Entries of UNACCEPTABLE_MIME_TYPES
			// therefore match only as bare lower-case types.
			type = type == null ? "" : type.replaceFirst(";.*$", "").trim().toLowerCase(Locale.US);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cynelia.antidogbarking.extra.UNACCEPTABLE_MIME_TYPES");
			// code / 100 is 2 only for 200 to 299, so any other status, such as 304 or 404, is an
			// error.
			if ( code / 100 != 2 ) {
				error = "HTTP " + code + " " + url;
			} else if ( unacceptable != null && unacceptable.contains(type) ) {
				error = "Unacceptable content type " + type + ": " + url;
			} else {
				// This is -1 when the server sends no length. The completeness check below is then
				// skipped, and PROGRESS carries -1 as the total.
				long total = connection.getContentLengthLong();
				File parent = file.getParentFile();
				if ( parent != null ) {
					// The result of mkdirs is not checked; a directory that cannot be made shows
					// up as the FileOutputStream's IOException.
					parent.mkdirs();
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					long reported = 0;
					int count;
					// The cancel check comes before each read, so a cancel takes effect once the
					// current read returns. cancelled keeps the last check's result for the steps
					// below.
					while ( !(cancelled = isCancelled(url, timestamp)) && (count = in.read(buffer)) > 0 ) {
						out.write(buffer, 0, count);
						done += count;
						// Example with full 8192-byte reads: done reaches 65536 on the eighth
						// read, which reports and sets reported to 65536; the next report comes at
						// 131072.
						if ( done - reported >= PROGRESS_STEP ) {
							reported = done;
							Intent progress = newBroadcast(intent, "com.cynelia.antidogbarking.FileDownloader.broadcast.PROGRESS");
							progress.putExtra("com.cynelia.antidogbarking.extra.PROGRESS_BYTES", done);
							progress.putExtra("com.cynelia.antidogbarking.extra.TOTAL_BYTES", total);
							send(progress);
						}
					}
					// A short body is an error only when the length was known. Example: 1000000
					// bytes expected and 600000 received.
					if ( !cancelled && total >= 0 && done < total ) {
						error = "Download incomplete: " + url;
					}
				} finally {
					// These closes run even when a read or write throws; the exception then
					// reaches the outer catch.
					out.close();
					in.close();
				}
			}
		} catch (IOException e) {
			// Any IOException becomes the error text, including a timeout or a malformed address.
			error = e.toString();
		} finally {
			if ( connection != null ) {
				connection.disconnect();
			}
		}

		// Deleting here means no partial file is left at TO_PATH after a cancel or an error.
		if ( cancelled || error != null ) {
			file.delete();
		}
		// Each request that gets past the first cancel check ends with one final broadcast:
		// CANCELLED if cancelled, otherwise ERROR, otherwise DOWNLOADED.
		if ( cancelled ) {
			send(newBroadcast(intent, "com.cynelia.antidogbarking.FileDownloader.broadcast.CANCELLED"));
		} else if ( error != null ) {
			sendError(intent, error);
		} else {
			Intent downloaded = newBroadcast(intent, "com.cynelia.antidogbarking.FileDownloader.broadcast.DOWNLOADED");
			// AUTOPLAY and AUTOPLAY_INTENT are passed on to receivers only on success.
			downloaded.putExtra("com.cynelia.antidogbarking.extra.AUTOPLAY", intent.getBooleanExtra("com.cynelia.antidogbarking.extra.AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT");
			if ( autoplayIntent != null ) {
				downloaded.putExtra("com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			send(downloaded);
		}
	}

	/**
	 * Every broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request, so a
	 * receiver can tell which download it concerns.
	 */
	private Intent newBroadcast(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FROM_URI", request.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI"));
		intent.putExtra("com.cynelia.antidogbarking.extra.TO_PATH", request.getStringExtra("com.cynelia.antidogbarking.extra.TO_PATH"));
		intent.putExtra("com.cynelia.antidogbarking.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.cynelia.antidogbarking.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void sendError(Intent request, String message) {
		Intent intent = newBroadcast(request, "com.cynelia.antidogbarking.FileDownloader.broadcast.ERROR");
		intent.putExtra("com.cynelia.antidogbarking.extra.ERROR_MESSAGE", message);
		send(intent);
	}

	/**
	 * LocalBroadcastManager delivers only to receivers registered with it inside this app's
	 * process.
	 */
	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
