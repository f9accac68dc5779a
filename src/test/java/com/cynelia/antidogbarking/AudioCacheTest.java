/*
 * Robolectric tests that drive the audio cache services end to end. Each test starts services by
 * intent, lets Host run them, and checks the map, the files on disk and the local broadcasts. A
 * local HTTP server supplies the track bytes. A receiver records each broadcast in events in
 * arrival order, so tests wait for an event name rather than a fixed time. The cache maps are
 * static and registered by file name, so setUp clears both names before every test.
 */
package com.cynelia.antidogbarking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every extra name the services read.
	 */
	private static final String X = "com.cynelia.antidogbarking.extra.";
	private static final String NAME = "audio_cache.dat";
	private static final String OTHER = "Audio545299_cache.dat";
	/**
	 * Only the length of this body and byte-for-byte equality with it matter.
	 */
	private static final byte[] TONE = new byte[100000];
	private Host host;
	private AudioCacheService service;
	private HttpServer server;
	private String base;
	private final List<String> events = new ArrayList<>();
	private final List<Intent> startedAtDownloaded = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		AudioCacheService.registerMap(NAME, null);
		AudioCacheService.registerMap(OTHER, null);
		host = new Host();
		service = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "SAVED", "LOADED", "DELETED" })
			filter.addAction("com.cynelia.antidogbarking.AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Keeps only the last dot-separated part of the action. STATUS_CHANGE is recorded as its
		// STATUS extra, which is how ERROR and CANCELLED reach events.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction().replaceFirst(".*\\.", "");
				events.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(X + "STATUS") : name);
				// Snapshots the services started up to the moment the download finishes, so the
				// test can check that the autoplay intent was sent by then.
				if (name.equals("DOWNLOADED")) startedAtDownloaded.addAll(shadowOf(host.app).getAllStartedServices());
			}
		}, filter);

		// Port 0 asks the system for a free port; base is built from the one it picks.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A path ending in .html answers as a web page. A path starting with /slow sends the
			// tone 100 times with 100 ms pauses, about 10 s, so a cancel can land mid-transfer.
			boolean html = path.endsWith(".html"), slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length matches the bytes written: 10000000 for slow paths, 100000 for
			// the rest.
			exchange.sendResponseHeaders(200, slow ? 100 * TONE.length : TONE.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (slow ? 100 : 1); i++) {
					out.write(TONE);
					if (slow) Thread.sleep(100);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void download(String url, PendingIntent autoplay) {
		Intent intent = new Intent("com.cynelia.antidogbarking.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
		intent.putExtra(X + "FROM_URI", url);
		// AUTOPLAY is true only when a PendingIntent is passed.
		intent.putExtra(X + "AUTOPLAY", autoplay != null);
		intent.putExtra(X + "AUTOPLAY_INTENT", autoplay);
		host.app.startService(intent);
	}

	@Test
	public void downloadCachesTheTrackAndAutoplaysIt() throws Exception {
		Intent play = new Intent("com.cynelia.antidogbarking.audio.action.PLAY", null, host.app, AudioService.class);
		String url = base + "/dog.mp3";
		// The PendingIntent wraps a PLAY intent for AudioService, which the test later looks for
		// among the started services.
		download(url, PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		assertTrue(host.settleUntil(() -> events.contains("DOWNLOADED"), 10000));

		assertTrue(service.isCached(url));
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
		File file = new File(service.getPath(url));
		assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
		assertTrue(file.getName().endsWith(".mp3"));
		assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
		// filterEquals compares action, data, type, component and categories, but not extras.
		assertTrue(startedAtDownloaded.stream().anyMatch(i -> play.filterEquals(i)));
	}

	@Test
	public void htmlAnswerEndsInError() {
		String url = base + "/page.html";
		download(url, null);
		// The failure shows up as an ERROR status, and no file is left at the path the cache would
		// use.
		assertTrue(host.settleUntil(() -> events.contains("ERROR"), 10000));
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getPath(url)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() {
		String url = base + "/slow.mp3";
		download(url, null);
		// Waits until some bytes are on disk, so the cancel hits a download that is still running.
		assertTrue(host.settleUntil(() -> new File(service.getPath(url)).length() > 0, 10000));
		File file = new File(service.getPath(url));
		Intent cancel = new Intent("com.cynelia.antidogbarking.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
		cancel.putExtra(X + "FROM_URI", url);
		cancel.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
		host.app.startService(cancel);
		assertTrue(host.settleUntil(() -> events.contains("CANCELLED"), 5000));
		assertFalse(file.exists());
		// The cancelled item goes back to NONE.
		assertEquals(CacheItem.State.NONE, service.getItem(url).state);
	}

	@Test
	public void savedCacheLoadsWithTheSameItems() {
		service.setCurrent(NAME, false);
		host.settle();
		AudioCacheMap map = service.cache;
		map.setPath("http://a/1.mp3", AudioCacheMap.getDirectory() + "/1.mp3");
		map.setCached("http://a/1.mp3", true);
		map.setState("http://a/2.mp3", CacheItem.State.QUEUED);
		map.setPosition("http://a/3.mp3", 1234);
		host.app.startService(new Intent("com.cynelia.antidogbarking.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		assertTrue(host.settleUntil(() -> events.contains("SAVED"), 5000));

		// Clearing the registration and closing the cache make setCurrent read the saved file
		// instead of reusing the map in memory; the last assertion confirms a new map.
		AudioCacheService.registerMap(NAME, null);
		service.closeCache(NAME);
		service.setCurrent(NAME, false);
		assertTrue(host.settleUntil(() -> events.contains("LOADED"), 5000));
		for (String url : new String[] { "http://a/1.mp3", "http://a/2.mp3", "http://a/3.mp3" }) {
			CacheItem saved = map.getItem(url), loaded = service.getItem(url);
			// Joining the four fields compares them all in one assertion.
			assertEquals(saved.cached + saved.fileName + saved.state + saved.position,
					loaded.cached + loaded.fileName + loaded.state + loaded.position);
		}
		assertTrue(service.cache != map);
	}

	@Test
	public void mergeAndDeleteFoldsTheOtherFileIn() throws Exception {
		service.setCurrent(NAME, false);
		host.settle();
		service.setPlaybackPosition("http://a/mine.mp3", 10);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPosition("http://a/other.mp3", 20);
		// The other file is written straight to disk, as if another cache had saved it.
		AudioCacheSaver.writeFile(host.app, OTHER, other);
		File otherFile = host.app.getFileStreamPath(OTHER);

		Intent merge = new Intent(host.app, AudioCacheLoader.class);
		merge.putExtra(X + "FILENAME", OTHER);
		merge.putExtra(X + "MERGE_AND_DELETE", true);
		host.app.startService(merge);
		// Waits both for the merge to finish and for its source file to be gone.
		assertTrue(host.settleUntil(() -> events.contains("LOADED") && !otherFile.exists(), 5000));

		assertEquals(10, service.cache.getPosition("http://a/mine.mp3"));
		assertEquals(20, service.cache.getPosition("http://a/other.mp3"));
		assertTrue(AudioCacheService.getCacheMap(NAME) == service.cache);
		// Once merged and deleted, the other file counts as not found.
		assertTrue(AudioCacheService.isNotFound(host.app, OTHER));
	}

	@Test
	public void aLoadOfAnotherFileCanBeAskedForAgain() throws Exception {
		service.setCurrent(NAME, false);
		host.settle();
		AudioCacheSaver.writeFile(host.app, OTHER, new AudioCacheMap(null));
		// Each pass clears the OTHER registration, so the second request for the same file must
		// load it again.
		for (int i = 0; i < 2; i++) {
			AudioCacheService.registerMap(OTHER, null);
			host.app.startService(new Intent("com.cynelia.antidogbarking.AudioCache.action.LOAD_CACHE", null, host.app,
					AudioCacheService.class).putExtra(X + "FILENAME", OTHER));
			assertTrue(host.settleUntil(() -> AudioCacheService.getCacheMap(OTHER) != null, 5000));
		}
	}

	/** Gives the cache a copy of the track, as a finished download leaves it. */
	private File cachedCopy(String url) throws Exception {
		// newPath gives the file's place in the cache directory, whose folder may not exist yet.
		File file = new File(service.cache.newPath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), TONE);
		service.cache.setPath(url, file.getPath());
		service.setCached(url, true);
		return file;
	}

	@Test
	public void aDownloadOfACachedTrackLeavesTheNextDownloadToBeSaved() throws Exception {
		service.setCurrent(NAME, false);
		host.settle();
		cachedCopy("http://a/dog.mp3");
		// The first download finds the track already cached. The second, from the server, must
		// still end up in the saved cache file.
		download("http://a/dog.mp3", null);
		String url = base + "/cat.mp3";
		download(url, null);
		assertTrue(host.settleUntil(() -> events.contains("SAVED"), 10000));
		// Reads the saved file straight from disk, so the check does not depend on the map in
		// memory.
		try (InputStream in = new FileInputStream(host.app.getFileStreamPath(NAME))) {
			assertTrue(AudioCacheMap.read(in).isCached(url));
		}
	}

	@Test
	public void deleteClearsTheCopy() throws Exception {
		String url = "http://a/dog.mp3";
		File file = cachedCopy(url);

		Intent delete = new Intent("com.cynelia.antidogbarking.AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
		delete.putExtra(X + "FROM_URI", url);
		host.app.startService(delete);
		// DELETED is awaited before the file and the map are checked.
		assertTrue(host.settleUntil(() -> events.contains("DELETED"), 5000));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}
}
