/*
 * Copies a track into the public folder for its sound kind and makes it a system default, on the
 * IntentService's worker thread, one intent at a time. onHandleIntent reads the track, its
 * playlist folder and the RingtoneManager type from the intent. setSound then checks them, builds
 * the media store row, opens the source through openSound, writes the copy with copy and sets the
 * default. Any IOException or RuntimeException on that path becomes the ERROR broadcast, so a
 * non-null intent ends in exactly one of the two broadcasts unless an Error escapes.
 */
package com.cynelia.antidogbarking;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The sound is copied into
 * the public folder of that kind on external storage (Ringtones, Notifications or Alarms),
 * registered with the media store as that kind, and made the default of its type. RINGTONE_SET or
 * ERROR is broadcast locally when done.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * These names are private, so a caller outside this class must spell out the same strings for
	 * the extras and for the two result actions.
	 */
	private static final String AUDIO_ITEM = "com.cynelia.antidogbarking.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.cynelia.antidogbarking.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.cynelia.antidogbarking.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.cynelia.antidogbarking.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.cynelia.antidogbarking.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is dropped without any broadcast.
		if (intent == null) return;
		AudioItem item = (AudioItem)intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// The RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result;
		try {
			setSound(item, folder, type);
			result = RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			result = ERROR;
		}
		Intent broadcast = new Intent(result);
		// Local broadcasts match only if every category of the intent is in the receiver's filter,
		// so receivers of RINGTONE_SET or ERROR must list CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Checked before any stream is opened, so a missing track fails at once and ends in the
		// ERROR broadcast.
		if (item == null || item.uri == null || item.uri.length() == 0)
			throw new IOException("No track");
		String directory;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			throw new IOException("Invalid type: " + type);
		}
		// The copy keeps the name at the end of the track's address: for .../sounds/bark.mp3 it is
		// bark.mp3. That name also feeds the title fallback and the MIME type.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0)
			throw new IOException("No file name in " + item.uri);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE,
				item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
		// Exactly one of the three kind flags is true, matching the type chosen above, and the
		// copy is not marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		// The source stream is closed when this block ends, before the default is set, whether the
		// write succeeds or fails.
		try (InputStream in = openSound(item, folder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 storage is scoped: the media store makes the file in the public
				// folder and hands out a stream to fill it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("The media store refused " + name);
				// openOutputStream may return null, and copy turns that into an IOException. On a
				// failed write the row just inserted is deleted, so no empty entry is left behind.
				try (OutputStream out = resolver.openOutputStream(uri)) {
					copy(in, out);
				} catch (IOException e) {
					resolver.delete(uri, null, null);
					throw e;
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot create " + dir);
				// An existing file of the same name in that folder is overwritten.
				File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				// Here the file is written first and then registered by its absolute path, the
				// reverse of the order in the scoped branch.
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
				if (uri == null)
					throw new IOException("The media store refused " + path);
			}
		}
		// Reached only after an insert returned a uri, since both branches throw on null.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null)
			throw new IOException("No stream to write to");
		// Copies in 8192-byte chunks until read returns -1; the caller owns and closes both
		// streams.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}

	/**
	 * An asset is read from the playlist folder; a web file from its cached copy when there is
	 * one, else from the web.
	 */
	private InputStream openSound(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Assets sit under the playlist's folder when one is given: folder sounds and address
			// bark.mp3 open sounds/bark.mp3.
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		// The map is null when no cache of that name is registered. A cached entry whose file is
		// gone falls through to the web.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map != null && map.isCached(item.uri)) {
			File cached = new File(map.getPath(item.uri));
			if (cached.isFile())
				return new FileInputStream(cached);
		}
		HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
		// Waits 15 s to connect and 30 s between reads.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		int code = connection.getResponseCode();
		// Any status other than 200 releases the connection and fails. On success the caller
		// closes the returned stream.
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	private static String mimeType(String name) {
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (type == null)
			type = URLConnection.guessContentTypeFromName(name);
		// The extension is lower-cased first. When neither lookup knows it, a name such as
		// tone.xyz gets audio/xyz.
		return type != null ? type : "audio/" + extension;
	}
}
