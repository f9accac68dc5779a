/*
 * Exercises Audio545299_PlaylistManager's SAVE, LOAD, EXPAND and CANCEL actions through started
 * intents, and Playlist's expander, navigation and shuffle directly. The manager's results arrive
 * as local broadcasts that the receiver appends to received. send() clears that list, starts one
 * action and settles until the last broadcast is the expected one, so each step sees only its own
 * broadcasts. The expander test serves an M3U file from a local HttpServer on a free port, and the
 * navigation tests use in-memory playlists from playlist() with no service involved.
 */
package com.cynelia.antidogbarking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The action and broadcast names carry the screen's prefix, while the extras use the manager's
	 * shared prefix; the intents and the filter below are built only from these strings.
	 */
	private static final String ACTION = "com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.";
	private static final String BROADCAST = "com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.cynelia.antidogbarking.PlaylistManager.extra.";
	private static final String PATH = "Audio545299/playlist_986849_856181_545299";
	private Host host;
	private final List<Intent> received = new ArrayList<>();

	/**
	 * A new Host per test, so the manager and the services start fresh; the filter takes five
	 * broadcast names plus the default category, which LocalBroadcastManager needs before it will
	 * match intents that carry it.
	 */
	@Before
	public void setUp() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(BROADCAST + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { received.add(intent); }
		}, filter);
	}

	/** Starts the manager with the action and waits for the broadcast that ends it. */
	private Intent send(String action, String fileName, long maxAge, String expected) {
		Intent intent = new Intent(ACTION + action, null, host.app, Audio545299_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		// EXPAND also needs the resource ids of the four track arrays, plus the flag that makes it
		// save, which is why the tests expect PLAYLIST_SAVED as its final broadcast.
		if ("EXPAND".equals(action)) {
			intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545299_track_files);
			intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545299_track_titles);
			intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545299_track_descriptions);
			intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545299_track_types);
			intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		}
		// Cleared before starting, so last() cannot return a broadcast left from an earlier step.
		received.clear();
		host.app.startService(intent);
		// The expected name is the failure message; the manager gets up to 10000 ms.
		assertTrue(expected, host.settleUntil(() -> last() != null && last().getAction().equals(BROADCAST + expected), 10000));
		return last();
	}

	/**
	 * Returns null while nothing has arrived, which the wait in send() checks before reading the
	 * action.
	 */
	private Intent last() { return received.isEmpty() ? null : received.get(received.size() - 1); }

	private Playlist playlist(String... files) {
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.path = PATH;
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) types[i] = files[i].startsWith("http") ? "url" : "asset";
		builder.setTracks(files, files.clone(), new String[files.length], types);
		return builder.build();
	}

	@Test
	public void savedPlaylistLoadsBackAndGoesStale() throws Exception {
		// The middle item is a URL, so the round trip also carries the type and the cacheable
		// flag.
		Playlist saved = playlist("tone_a.wav", "http://example.invalid/b.mp3", "tone_c.wav");
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(1);
		Audio545299_PlaylistManager.setCurrentPlaylist(saved);
		send("SAVE", "list.json", 0L, "PLAYLIST_SAVED");
		// Clearing the in-memory playlist makes the LOAD below read from the file.
		Audio545299_PlaylistManager.setCurrentPlaylist(null);

		// A maximum age of 60000 ms accepts a file saved a moment ago.
		Intent loaded = send("LOAD", "list.json", 60000L, "PLAYLIST_LOADED");
		assertEquals(PATH, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio545299_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.items, playlist.items);
		assertTrue(playlist.getItem(1).isCacheable());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

		// After sleeping 20 ms the file is older than the 5 ms allowed on the next load, so the
		// status is STALE.
		Thread.sleep(20);
		Intent stale = send("LOAD", "list.json", 5L, "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void missingOrMalformedFileIsNotLoaded() throws Exception {
		assertEquals("NOT_FOUND", send("LOAD", "none.json", 0L, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		try (OutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// The JSON is cut off after its opening bracket, so parsing fails and the status is
			// ERROR_LOADING rather than NOT_FOUND.
			out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("ERROR_LOADING", send("LOAD", "bad.json", 0L, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandBuildsFromTheArraysAndSaves() {
		// Starts from an empty playlist; EXPAND fills it from the three-track arrays and hands the
		// result to the service as well.
		Audio545299_PlaylistManager.setCurrentPlaylist(playlist());
		send("EXPAND", "list.json", 0L, "PLAYLIST_SAVED");
		// The first broadcast is EXPANDED with the playlist's id, and the last one is SAVED.
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals(PATH, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Audio545299_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("tone_a.wav", expanded.getUri(0));
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals(3, host.service(AudioService.class).getPlaylist().size());

		// The CANCEL is queued ahead of the EXPAND, and settling starts them in that order; the
		// expansion then ends with one ERROR broadcast and the status CANCELLED_EXPANDING.
		host.app.startService(new Intent(ACTION + "CANCEL", null, host.app, Audio545299_PlaylistManager.class));
		send("EXPAND", "list.json", 0L, "ERROR");
		host.settle();
		assertEquals(1, received.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio545299_PlaylistManager.loadStatus(host.app));
	}

	@Test
	public void expanderReplacesM3uEntriesByTheirTracks() throws Exception {
		// Port 0 takes a free port, which is read back to build base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio/list.m3u", exchange -> {
			// The list has a header line, an EXTINF line that titles the next entry "First", a
			// relative entry, a blank line and an absolute URL; the asserts show the relative
			// entry resolved against base, the absolute one kept, and the blank line skipped, so 1
			// asset + 2 tracks = 3 items.
			byte[] body = "#EXTM3U\n#EXTINF:-1,First\none.mp3\n\nhttp://127.0.0.1/abs/two.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PATH, base);
			expander.fileNames = new String[] { "tone_a.wav", base + "list.m3u" };
			expander.titles = new String[] { "A", "Radio" };
			expander.trackTypes = new String[] { "asset", "playlist" };
			// Passing nulls makes expand use the arrays set on the fields above.
			Playlist playlist = expander.expand(null, null, null, null).build();
			assertEquals(Playlist.PlaylistExpander.ExpandState.DONE, expander.state);
			assertEquals(PATH, playlist.playlistId);
			assertEquals(3, playlist.size());
			assertEquals("tone_a.wav", playlist.getUri(0));
			assertEquals(base + "one.mp3", playlist.getUri(1));
			assertEquals("First", playlist.getItem(1).title);
			assertEquals(AudioItem.Type.URL, playlist.getItem(1).type);
			assertEquals("http://127.0.0.1/abs/two.mp3", playlist.getUri(2));

			expander = new Playlist.PlaylistExpander(PATH, base);
			// missing.m3u resolves against base to a path the server has no context for, so the
			// expansion fails, build() returns null and the state is ERROR.
			assertNull(expander.expand(new String[] { "missing.m3u" }, null, null, new String[] { "playlist" }).build());
			assertEquals(Playlist.PlaylistExpander.ExpandState.ERROR, expander.state);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		Playlist p = playlist("a", "b", "c");
		// The first next() on a new playlist lands on index 0; previous() from 0 with repeat off
		// fails.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		p.setCurrentIndex(2);
		// With repeat off, completing the last track fails and the index stays at 2.
		assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK repeats the same index on completion, but a manual next at the end still
		// fails.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));

		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleModeFollowsTheShuffleOrder() {
		Playlist p = playlist("a", "b", "c", "d");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling with index 2 current puts 2 first in the order, and the order holds all four
		// indices once each.
		p.setCurrentIndex(2);
		p.shuffle();
		List<Integer> order = p.shuffleOrder;
		assertEquals(2, (int) order.get(0));
		assertEquals(4, new java.util.HashSet<>(order).size());
		for (int i = 1; i < 4; i++) {
			assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals(order.get(i), (Integer) p.getCurrentIndex());
		}
		// With repeat off the end of the order stops next(); previous steps back from order[3] to
		// order[2].
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.previous());
		assertEquals(order.get(2), (Integer) p.getCurrentIndex());
		// With repeat-all, next from the last entry of the order wraps to its first entry.
		p.setCurrentIndex(order.get(3));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(0), (Integer) p.getCurrentIndex());
	}
}
