package com.cynelia.antidogbarking;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records, keyed by address. Safe to use from the service's thread and from the
 * background threads of the sync, the saver and the player.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String url, String path, boolean success);
	}

	/**
	 * A shared map with no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Where the cached files live; AudioCacheService sets it when created. */
	private static volatile String directory = "";

	/**
	 * Called outside the lock, on the thread that set the status.
	 */
	public AudioCacheApi.StatusListener statusListener;
	public DeleteListener deleteListener;

	/**
	 * Concurrent, so contains can read without the lock; changes that read and then write still
	 * take the monitor.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	/**
	 * When a playback position last changed. AudioCacheService saves the map when this is later
	 * than its last save.
	 */
	volatile long positionChangeTime;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static String getDirectory() {
		return directory;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	/** A name relative to the directory becomes a full path; an absolute one is kept. */
	static String toFullPath(String fileName) {
		// Callers read an empty path as no file.
		if ( fileName == null || fileName.length() == 0 ) {
			return "";
		}
		File file = new File(fileName);
		// With the directory "/d", "a.mp3" gives "/d/a.mp3" and "/x/a.mp3" stays as it is.
		return file.isAbsolute() ? file.getPath() : new File(directory, fileName).getPath();
	}

	public boolean contains(String url) {
		return url != null && items.containsKey(url);
	}

	public synchronized boolean isCached(String url) {
		CacheItem item = url != null ? items.get(url) : null;
		return item != null && item.cached;
	}

	/** A copy, so readers on other threads see one consistent record. */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = url != null ? items.get(url) : null;
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized String getPath(String url) {
		CacheItem item = url != null ? items.get(url) : null;
		return item != null ? toFullPath(item.fileName) : "";
	}

	/**
	 * Creates the record on first use. Callers hold the monitor, so two threads cannot each create
	 * one for the same address.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if ( item == null ) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/**
	 * A new file is not a copy until its download ends. The item's former file, if any, is
	 * deleted.
	 */
	public void setPath(String url, String path) {
		if ( url == null ) {
			return;
		}
		String dir = directory + File.separator;
		// A path inside the directory is stored relative: "/d/x.mp3" with the directory "/d"
		// stores "x.mp3". A null path stores an empty name.
		String fileName = path == null ? "" : path.startsWith(dir) ? path.substring(dir.length()) : path;
		String oldPath = "";
		synchronized (this) {
			CacheItem item = item(url);
			// Setting the same file again keeps the cached flag and deletes nothing.
			if ( !fileName.equals(item.fileName) ) {
				oldPath = toFullPath(item.fileName);
				item.fileName = fileName;
				item.cached = false;
			}
		}
		// The file is deleted and the listener called outside the lock, so disk work and listener
		// code never hold the map.
		File oldFile = new File(oldPath);
		if ( oldPath.length() > 0 && oldFile.exists() ) {
			boolean success = oldFile.delete();
			DeleteListener listener = deleteListener;
			if ( listener != null ) {
				listener.onDeleted(url, oldPath, success);
			}
		}
	}

	public synchronized void setCached(String url, boolean cached) {
		if ( url != null ) {
			item(url).cached = cached;
		}
	}

	public synchronized void setProgress(String url, int progress) {
		if ( url != null ) {
			item(url).progress = progress;
		}
	}

	public void setStatus(String url, CacheItem.Status status) {
		if ( url == null || status == null ) {
			return;
		}
		// The state is stored before the listener runs, so a listener that reads the map sees the
		// new state.
		setState(url, status.state);
		AudioCacheApi.StatusListener listener = statusListener;
		if ( listener != null ) {
			listener.onStatusChanged(url, status);
		}
	}

	public synchronized void setState(String url, CacheItem.State state) {
		if ( url != null && state != null ) {
			item(url).state = state;
		}
	}

	public synchronized CacheItem.State getState(String url) {
		CacheItem item = url != null ? items.get(url) : null;
		return item != null ? item.state : CacheItem.State.NONE;
	}

	public synchronized int getPosition(String url) {
		CacheItem item = url != null ? items.get(url) : null;
		return item != null ? item.position : 0;
	}

	public synchronized void setPosition(String url, int position) {
		if ( url != null ) {
			item(url).position = position;
			positionChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * The other map's records win, except that a record without a copy never replaces one with
	 * a copy.
	 */
	public void merge(AudioCacheMap other) {
		if ( other == null || other == this ) {
			return;
		}
		// The other map is copied first, so two maps merging into each other cannot deadlock.
		Map<String, CacheItem> others = new HashMap<>();
		synchronized (other) {
			for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
				others.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			for ( Map.Entry<String, CacheItem> entry : others.entrySet() ) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				// Mine is kept only when mine has a copy and theirs has none.
				if ( mine == null || theirs.cached || !mine.cached ) {
					items.put(entry.getKey(), theirs);
				}
			}
		}
	}

	/** A new file in the directory for the address, with the address's extension if it has one. */
	public String newPath(String url) {
		String extension = "";
		if ( url != null ) {
			String name = url.replaceFirst("[?#].*$", "");
			name = name.substring(name.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			// One to eight letters or digits count as an extension.
			if ( dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,8}") ) {
				extension = name.substring(dot);
			}
		}
		File file;
		// Random names are drawn until one is unused at the time of the check.
		do {
			file = new File(directory, UUID.randomUUID().toString() + extension);
		} while ( file.exists() );
		return file.getPath();
	}

	/** The file form: a JSON object with one object an address. */
	public synchronized void write(OutputStream out) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
				CacheItem item = entry.getValue();
				JSONObject record = new JSONObject();
				record.put("cached", item.cached);
				record.put("fileName", item.fileName);
				// Stored by enum name; read turns an unknown name into NONE, so renaming a
				// constant resets saved states.
				record.put("state", item.state.name());
				record.put("progress", item.progress);
				record.put("position", item.position);
				json.put(entry.getKey(), record);
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static AudioCacheMap read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// Stops at the end of the stream, where read returns -1.
		while ( (count = in.read(buffer)) > 0 ) {
			bytes.write(buffer, 0, count);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for ( Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String url = keys.next();
				// Every value must be an object; anything else fails the whole read with an
				// IOException.
				JSONObject record = json.getJSONObject(url);
				CacheItem item = new CacheItem();
				// Missing fields read as false, empty or zero.
				item.cached = record.optBoolean("cached");
				item.fileName = record.optString("fileName");
				try {
					item.state = CacheItem.State.valueOf(record.optString("state"));
				} catch (IllegalArgumentException e) {
					item.state = CacheItem.State.NONE;
				}
				// A download cut off when the app ended is queued again, so the sync resumes it.
				if ( item.state == CacheItem.State.DOWNLOADING ) {
					item.state = CacheItem.State.QUEUED;
				}
				item.progress = record.optInt("progress");
				item.position = record.optInt("position");
				map.items.put(url, item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return map;
	}
}
