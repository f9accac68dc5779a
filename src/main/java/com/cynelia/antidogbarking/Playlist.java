/*
 * Holds an ordered list of AudioItem tracks and moves a current index through it for previous and
 * next. Movement follows a sequential or shuffled order and the repeat mode. Builder makes a
 * playlist from parallel resource arrays of file names, titles, descriptions and types.
 * PlaylistExpander makes one by replacing each PLAYLIST entry with the lines of the M3U list it
 * fetches. PlaylistLoader reads a saved playlist from JSON in the app's files and writes one as
 * JSON to a stream, and the Playlist(PlaylistLoader, Context) constructor copies the loaded
 * playlist. The shuffle order is a list of item indexes that navigation rebuilds once its size
 * stops matching the items.
 */
package com.cynelia.antidogbarking;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The screen's list of tracks, with the position in it and the shuffle and repeat modes that
 * previous and next follow.
 */
public class Playlist {
	public enum Type { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * COMPLETED is a track that played to its end; MANUAL is the user's previous or next.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * One generator is shared by the shuffles of every playlist.
	 */
	private static final Random random = new Random();

	/**
	 * The same for the playlist built from resources, expanded, saved and loaded.
	 */
	public String playlistId;
	/**
	 * The assets folder of the ASSET tracks.
	 */
	public String folder;
	public String baseUrl;
	public String category;
	public int version;
	public Type type;
	public Builder.Source source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Item indexes in the order that SHUFFLE plays them.
	 */
	public List<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * These are the arrays the items were built from; they are saved and restored alongside the
	 * items.
	 */
	public String[] fileNames;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;
	public String ownerClass;
	/**
	 * -1 means no current item; setCurrentIndex stores -1 for any index out of range.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * The playlist that the loader read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		Playlist p = loader.playlist;
		// With no loaded playlist, this copy keeps the defaults: no items and no current index.
		if (p == null) return;
		playlistId = p.playlistId;
		folder = p.folder;
		baseUrl = p.baseUrl;
		category = p.category;
		version = p.version;
		type = p.type;
		source = p.source;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		// The items and shuffle order go into new lists, so navigating or shuffling this copy
		// leaves the loader's lists unchanged. The AudioItem objects and the string arrays are
		// shared.
		items = new ArrayList<>(p.items);
		shuffleOrder = p.shuffleOrder == null ? null : new ArrayList<>(p.shuffleOrder);
		playerState = p.playerState;
		fileNames = p.fileNames;
		titles = p.titles;
		descriptions = p.descriptions;
		trackTypes = p.trackTypes;
		ownerClass = p.ownerClass;
		// Copied directly, not through setCurrentIndex, so the index is not range-checked again.
		currentIndex = p.currentIndex;
	}

	/**
	 * Makes sure the class is initialised before the caller compares playlists.
	 */
	public static void ensureLoaded() {
	}

	/**
	 * True when the screen's arrays hold a remote playlist entry to fetch.
	 */
	public static boolean isExpandable(Context context) {
		// True if any track type names PLAYLIST; an empty array gives false.
		String[] types = context.getResources().getStringArray(R.array.Audio545299_track_types);
		for (String name : types)
			if (AudioItem.Type.fromString(name) == AudioItem.Type.PLAYLIST) return true;
		return false;
	}

	/**
	 * Builds one item per file name, and the path serves as both id and folder. Titles,
	 * descriptions or types that are shorter or null give empty strings for the missing entries,
	 * and null files give an empty playlist.
	 */
	private static Playlist fromArrays(String path, String[] files, String[] titles, String[] descriptions,
			String[] types) {
		Playlist playlist = new Playlist();
		playlist.playlistId = path;
		playlist.folder = path;
		playlist.fileNames = files;
		playlist.titles = titles;
		playlist.descriptions = descriptions;
		playlist.trackTypes = types;
		if (files != null)
			for (int i = 0; i < files.length; i++)
				playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.Type.fromString(entry(types, i))));
		return playlist;
	}

	private static String entry(String[] values, int i) {
		// Example: for an array of length 2, i = 3 gives "", as does a null entry.
		return (values != null && i < values.length && values[i] != null) ? values[i] : "";
	}

	/**
	 * A null items list counts as empty.
	 */
	public int size() { return items == null ? 0 : items.size(); }

	public boolean isValidIndex(int index) { return index >= 0 && index < size(); }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() { return currentIndex; }

	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

	/**
	 * -1 never matches, even when -1 is asked for.
	 */
	public boolean isCurrentIndex(int index) { return currentIndex != -1 && currentIndex == index; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public boolean isSameAs(Playlist other) {
		// Playlists count as the same when their ids are equal, including when both are null.
		return other != null && Objects.equals(playlistId, other.playlistId);
	}

	/**
	 * A new random order of all the items, starting with the current one.
	 */
	public void shuffle() {
		// The current item is left out before shuffling and then put back at place 0, so the new
		// order starts from it. Example: with 4 items and current 2, [0,1,3] shuffles to, say,
		// [3,0,1] and becomes [2,3,0,1]. With no valid current index, all items are shuffled.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			if (i != currentIndex) order.add(i);
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) order.add(0, currentIndex);
		shuffleOrder = order;
	}

	/**
	 * The index of the item at this place of the playing order.
	 */
	private int itemAt(int place) {
		// In SEQUENTIAL mode place and index are equal; in SHUFFLE mode the shuffle order must
		// already be long enough to hold place.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(place) : place;
	}

	/**
	 * The place of the current item in the playing order, -1 for none.
	 */
	private int currentPlace() {
		if (!isValidIndex(currentIndex)) return -1;
		if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
		// An order that is missing, the wrong size or lacking the current item is rebuilt first,
		// which moves the current item to place 0.
		if (shuffleOrder == null || shuffleOrder.size() != size() || !shuffleOrder.contains(currentIndex))
			shuffle();
		return shuffleOrder.indexOf(currentIndex);
	}

	/**
	 * Moves currentIndex to the next place and returns true when there is a track to play. Example
	 * in SEQUENTIAL mode with 3 items: from index 2, OFF returns false and keeps 2, while
	 * ALL_TRACKS goes to 0. Under ONE_TRACK a COMPLETED advance keeps the index, but a MANUAL next
	 * still moves on.
	 */
	public boolean next(AdvanceReason reason) {
		int count = size();
		if (count == 0) return false;
		int place = currentPlace();
		// This check is needed because currentPlace returns early without building an order when
		// no item is current, and itemAt below needs one.
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != count))
			shuffle();
		// With no current item, next starts at the first place of the order.
		if (place == -1) {
			currentIndex = itemAt(0);
			return true;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) return true;
		if (place + 1 < count) {
			currentIndex = itemAt(place + 1);
			return true;
		}
		// Past the last place, only ALL_TRACKS wraps around; otherwise the index stays and false
		// is returned.
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = itemAt(0);
			return true;
		}
		return false;
	}

	/**
	 * Mirrors next but ignores ONE_TRACK. With no current item it goes to the last place; from
	 * place 0 it wraps to the last place only under ALL_TRACKS.
	 */
	public boolean previous() {
		int count = size();
		if (count == 0) return false;
		int place = currentPlace();
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != count))
			shuffle();
		if (place == -1) {
			currentIndex = itemAt(count - 1);
			return true;
		}
		if (place > 0) {
			currentIndex = itemAt(place - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = itemAt(count - 1);
			return true;
		}
		return false;
	}

	/**
	 * savedAt is the time write passes in, and load reads it back as loadedAt. Null fields are
	 * left out by put, and fromJson reads them back as null because isNull is also true for a
	 * missing key.
	 */
	private JSONObject toJson(long savedAt) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("savedAt", savedAt);
		json.put("playlistId", playlistId);
		json.put("folder", folder);
		json.put("baseUrl", baseUrl);
		json.put("category", category);
		json.put("version", version);
		json.put("type", type == null ? null : type.name());
		json.put("source", source == null ? null : source.name());
		json.put("ownerClass", ownerClass);
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("fileNames", toJsonArray(fileNames));
		json.put("titles", toJsonArray(titles));
		json.put("descriptions", toJsonArray(descriptions));
		json.put("trackTypes", toJsonArray(trackTypes));
		JSONArray itemArray = new JSONArray();
		for (AudioItem item : items) {
			JSONObject itemJson = new JSONObject();
			itemJson.put("uri", item.uri);
			itemJson.put("title", item.title);
			itemJson.put("description", item.description);
			itemJson.put("artist", item.artist);
			itemJson.put("album", item.album);
			itemJson.put("year", item.year);
			itemJson.put("type", item.type == null ? null : item.type.name());
			itemArray.put(itemJson);
		}
		json.put("items", itemArray);
		json.put("currentIndex", currentIndex);
		// shuffleOrder is written only when one exists.
		if (shuffleOrder != null) json.put("shuffleOrder", new JSONArray(shuffleOrder));
		json.put("playerState", playerState == null ? null : playerState.name());
		return json;
	}

	/**
	 * Reverses toJson. shuffleMode, repeatMode and items are required, so a missing one throws
	 * JSONException, and an unknown enum name throws IllegalArgumentException from valueOf; load
	 * turns both into an IOException.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.playlistId = optString(json, "playlistId");
		playlist.folder = optString(json, "folder");
		playlist.baseUrl = optString(json, "baseUrl");
		playlist.category = optString(json, "category");
		playlist.version = json.optInt("version");
		String name = optString(json, "type");
		playlist.type = name == null ? null : Type.valueOf(name);
		name = optString(json, "source");
		playlist.source = name == null ? null : Builder.Source.valueOf(name);
		playlist.ownerClass = optString(json, "ownerClass");
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.fileNames = toStrings(json.optJSONArray("fileNames"));
		playlist.titles = toStrings(json.optJSONArray("titles"));
		playlist.descriptions = toStrings(json.optJSONArray("descriptions"));
		playlist.trackTypes = toStrings(json.optJSONArray("trackTypes"));
		JSONArray itemArray = json.getJSONArray("items");
		for (int i = 0; i < itemArray.length(); i++) {
			JSONObject itemJson = itemArray.getJSONObject(i);
			AudioItem item = new AudioItem(optString(itemJson, "uri"), optString(itemJson, "title"),
					optString(itemJson, "description"), AudioItem.Type.fromString(optString(itemJson, "type")));
			item.artist = optString(itemJson, "artist");
			item.album = optString(itemJson, "album");
			item.year = optString(itemJson, "year");
			playlist.items.add(item);
		}
		// Set after the items are added and through setCurrentIndex, so a saved index past the end
		// becomes -1.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		// The saved order is taken as written; currentPlace rebuilds it if its size does not match
		// the items.
		JSONArray order = json.optJSONArray("shuffleOrder");
		if (order != null) {
			playlist.shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++)
				playlist.shuffleOrder.add(order.getInt(i));
		}
		name = optString(json, "playerState");
		if (name != null) playlist.playerState = AudioService.State.valueOf(name);
		return playlist;
	}

	private static String optString(JSONObject json, String key) {
		// A missing key and a JSON null both give null, so absent fields stay null instead of
		// becoming text.
		return json.isNull(key) ? null : json.optString(key);
	}

	private static JSONArray toJsonArray(String[] values) {
		if (values == null) return null;
		JSONArray array = new JSONArray();
		for (String value : values)
			array.put(value == null ? JSONObject.NULL : value);
		return array;
	}

	private static String[] toStrings(JSONArray array) {
		if (array == null) return null;
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = array.isNull(i) ? null : array.optString(i);
		return values;
	}

	/**
	 * Collects the settings and the track arrays, which build then turns into a playlist through
	 * fromArrays.
	 */
	public static class Builder {
		public enum Source { RESOURCES }

		/**
		 * The assets folder, which also becomes the playlist's id.
		 */
		public String path;
		public Type type;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		public Source source;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public Builder(Context context) {
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		public Playlist build() {
			Playlist playlist = fromArrays(path, files, titles, descriptions, types);
			playlist.type = type;
			playlist.source = source;
			playlist.ownerClass = ownerClass;
			// A null mode in the builder leaves the playlist's default of SEQUENTIAL or OFF.
			if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
			if (repeatMode != null) playlist.repeatMode = repeatMode;
			// The order is made while no item is current, so every item is shuffled.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Reads and writes the playlist file, a JSON text in the app's files.
	 */
	public static class PlaylistLoader {
		public enum LoadState { LOADING, SAVING, DONE, CANCELLED, ERROR }

		/**
		 * Volatile, so a CANCELLED written from another thread is seen by the read loop in load.
		 */
		public volatile LoadState state;
		/**
		 * When the loaded copy was saved, in milliseconds since the epoch.
		 */
		public long loadedAt;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * True for a load that was cancelled and so ended without a playlist.
		 */
		public boolean isFinished() { return state == LoadState.CANCELLED; }

		/**
		 * Reads the whole file into memory and then parses it; state goes from LOADING to DONE,
		 * ERROR or CANCELLED. The previous playlist is dropped first, so after a failure or cancel
		 * the loader has none.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoadState.LOADING;
			playlist = null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(fileName);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// Setting state to CANCELLED from another thread stops the reading between
					// buffers, and the file is then not parsed.
					while ((n = in.read(buffer)) != -1 && state != LoadState.CANCELLED)
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				if (state == LoadState.CANCELLED) return;
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist loaded = fromJson(json);
				// savedAt is required, so a file without it fails as malformed.
				loadedAt = json.getLong("savedAt");
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.ERROR;
				throw new IOException("Malformed playlist file " + fileName, e);
			} catch (IOException e) {
				state = LoadState.ERROR;
				throw e;
			}
			// A cancel that arrives after parsing still overrides DONE, although the parsed
			// playlist stays set.
			if (state != LoadState.CANCELLED) state = LoadState.DONE;
		}

		/**
		 * Writes the playlist as UTF-8 JSON stamped with the current time, and throws when there
		 * is no playlist to write. The stream is not closed here.
		 */
		public void write(DataOutputStream out) throws IOException {
			if (playlist == null) throw new IOException("No playlist to write");
			try {
				out.write(playlist.toJson(System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Replaces each remote playlist entry by the tracks of the M3U list it names.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { STARTING, RUNNING, DONE, CANCELLED, ERROR }

		/**
		 * Used for both the connect and the read timeout of each list fetch, in milliseconds.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		/**
		 * cancel can write these from another thread while expand runs; volatile makes those
		 * writes visible to the running loops.
		 */
		public volatile ExpandState state = ExpandState.STARTING;
		/**
		 * The entries to start from when expand is given no arrays.
		 */
		public String[] fileNames;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;
		private final String playlistId;
		private final String baseUrl;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		private Playlist result;

		public PlaylistExpander(String playlistId, String baseUrl) {
			this.playlistId = playlistId;
			this.baseUrl = baseUrl;
		}

		/**
		 * Marks the expander cancelled and moves an unfinished state to CANCELLED; a DONE or ERROR
		 * state is left as it is. Disconnecting an open fetch lets a blocked read end with an
		 * IOException, which expand reports as cancelled.
		 */
		public void cancel() {
			cancelled = true;
			if (state == ExpandState.STARTING || state == ExpandState.RUNNING) state = ExpandState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}

		public boolean isCancelled() { return cancelled; }

		/**
		 * Builds the expanded track list in four parallel lists and returns this; build then
		 * yields the result. Null arrays fall back to the public fields. Entries not of type
		 * PLAYLIST are copied unchanged. Each PLAYLIST entry is fetched, and each non-empty line
		 * that is not a comment becomes a "url" track. Any IOException ends in ERROR with no
		 * result.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			result = null;
			state = ExpandState.RUNNING;
			// A cancel made before this call still wins, even though state was just set to
			// RUNNING.
			if (cancelled) return cancelled();
			if (files == null) files = fileNames;
			if (titles == null) titles = this.titles;
			if (descriptions == null) descriptions = this.descriptions;
			if (types == null) types = trackTypes;
			List<String> outFiles = new ArrayList<>();
			List<String> outTitles = new ArrayList<>();
			List<String> outDescriptions = new ArrayList<>();
			List<String> outTypes = new ArrayList<>();
			int count = files == null ? 0 : files.length;
			try {
				for (int i = 0; i < count; i++) {
					if (cancelled) return cancelled();
					if (AudioItem.Type.fromString(entry(types, i)) != AudioItem.Type.PLAYLIST) {
						outFiles.add(files[i]);
						outTitles.add(entry(titles, i));
						outDescriptions.add(entry(descriptions, i));
						outTypes.add(entry(types, i));
						continue;
					}
					// A relative entry and the relative lines of its list resolve against baseUrl, the
					// lines of an absolute entry against the entry's own address.
					String address = entry(files, i).trim();
					// An entry that begins with a scheme and a colon is absolute; anything else is
					// relative. With a null baseUrl, a relative entry throws MalformedURLException
					// and the whole expansion ends in ERROR.
					boolean relative = !address.matches("(?i)[a-z][a-z0-9+.-]*:.*");
					URL listUrl = relative ? new URL(new URL(baseUrl), address) : new URL(address);
					URL lineBase = relative ? new URL(baseUrl) : listUrl;
					String pendingTitle = null;
					for (String line : fetch(listUrl)) {
						line = line.trim();
						if (line.length() == 0) continue;
						// An #EXTINF line names the next track: the text after its first comma, so
						// "#EXTINF:180,Rain" gives "Rain". Every other # line is skipped.
						if (line.startsWith("#")) {
							if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1)
								pendingTitle = line.substring(line.indexOf(',') + 1).trim();
							continue;
						}
						outFiles.add(new URL(lineBase, line).toString());
						// The title is the #EXTINF title, else the entry's own title, else the
						// line itself.
						outTitles.add(pendingTitle != null ? pendingTitle
								: entry(titles, i).length() > 0 ? entry(titles, i) : line);
						outDescriptions.add(entry(descriptions, i));
						outTypes.add("url");
						// Cleared so that an #EXTINF title applies to one track only.
						pendingTitle = null;
					}
				}
			} catch (IOException e) {
				// An IOException caused by the disconnect in cancel reports CANCELLED, not ERROR.
				if (cancelled) return cancelled();
				e.printStackTrace();
				state = ExpandState.ERROR;
				return this;
			}
			if (cancelled) return cancelled();
			// The expanded playlist keeps the constructor's id and base address.
			Playlist playlist = fromArrays(playlistId, outFiles.toArray(new String[0]),
					outTitles.toArray(new String[0]), outDescriptions.toArray(new String[0]),
					outTypes.toArray(new String[0]));
			playlist.baseUrl = baseUrl;
			result = playlist;
			state = ExpandState.DONE;
			return this;
		}

		private PlaylistExpander cancelled() {
			state = ExpandState.CANCELLED;
			return this;
		}

		/**
		 * The expanded playlist, or null when the expansion failed or was cancelled.
		 */
		public Playlist build() { return result; }

		/**
		 * Returns the lines of one response, read as UTF-8; any final status other than 200
		 * throws. The connection is stored in connection so cancel can disconnect it, and the
		 * finally block clears and disconnects it in every case.
		 */
		private List<String> fetch(URL url) throws IOException {
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			connection = c;
			try {
				c.setConnectTimeout(TIMEOUT_MILLIS);
				c.setReadTimeout(TIMEOUT_MILLIS);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				List<String> lines = new ArrayList<>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				try {
					String line;
					// A cancel stops reading between lines. The lines read so far are returned,
					// but expand then sees cancelled and discards the result.
					while ((line = reader.readLine()) != null && !cancelled)
						lines.add(line);
				} finally {
					reader.close();
				}
				return lines;
			} finally {
				connection = null;
				c.disconnect();
			}
		}
	}
}
