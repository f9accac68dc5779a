/*
 * Runs the "track info" context item for a stream, assets and a web URL, and checks the info
 * dialog's lines, the toasts on failure and what a rotation does. A stream's status page comes
 * from a local HttpServer whose handler counts requests and answers with the volatile status.
 * Asset tags come from ShadowMediaMetadataRetriever, keyed the way the descriptor transform keys
 * asset descriptors. trackInfo waits for the info dialog and checks that any other dialog shown
 * before it has closed.
 */
package com.cynelia.antidogbarking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The context item "track info": the lookup its progress dialog starts and the dialog that shows the result. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The expected dialog text joins its parts with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");
	private final Host host = new Host();
	private ActivityController<Audio545299> controller;
	private HttpServer server;
	/**
	 * The handler runs on the server's thread, so the request count is atomic and the status is
	 * volatile.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private volatile int status = 200;
	private String streamUri;

	@Before
	public void launch() {
		controller = host.launch();
	}

	@After
	public void stop() {
		// DataSource.reset() puts back the default descriptor keying that tagAsset changes.
		if (server != null) server.stop(0);
		DataSource.reset();
	}

	/** Chooses "track info" in the row's context menu and waits for the info dialog. */
	private Dialog trackInfo(int row) {
		TrackListTest.choose(controller.get(), TrackListTest.contextMenu(controller.get(), row),
				R.string.audio_context_menu_track_info);
		// Waits up to 10000 ms, because the lookup runs in the background after the progress
		// dialog appears.
		assertTrue(host.settleUntil(this::infoShowing, 10000));
		// Every earlier dialog, such as the progress dialog, must be closed by the time the info
		// dialog shows.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertTrue(shown == ShadowDialog.getLatestDialog() || !shown.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private boolean infoShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the info dialog has title_text, which tells it apart from the progress dialog.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden line reads as null, so the asserts treat it as absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Starts the stream's server and hands the screen a playlist of that one live stream. */
	private void streamPlaylist() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			// The asserts pair 3 and 2 with the current-listeners line, 7 with the peak, 100 with
			// the maximum and 128 with the bitrate; the song is everything after the sixth comma,
			// so the comma inside it stays.
			byte[] body = "<html><body>3,1,7,100,2,128,Band - Song, Part 2</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The playlist names only the server root; the status page the handler serves is at
		// "/7.html" under it.
		streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		onePlaylist(streamUri, "Radio", "Live radio", "stream");
	}

	/** Hands the screen a playlist of that one track. */
	private void onePlaylist(String uri, String title, String description, String type) {
		TrackListTest.handOver(host, controller.get(), new String[] { uri }, new String[] { title },
				new String[] { description }, new String[] { type });
	}

	/** Gives the stand-in retriever tags for the asset's data, keyed as it keys asset descriptors. */
	private void tagAsset(String file) throws Exception {
		// The same keying is used when the screen opens the asset, so the tags added for this key
		// are the ones it reads.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor fd = controller.get().getAssets().openFd("Audio545299/playlist_986849_856181_545299/" + file);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
	}

	@Test
	public void streamShowsTheSongAndItsStatus() throws Exception {
		streamPlaylist();
		Dialog dialog = trackInfo(0);
		Audio545299 a = controller.get();
		// The title line is the track title, a blank line, then the song from the status page.
		assertEquals("Radio" + NL + NL + "Band - Song, Part 2", text(dialog, R.id.title_text));
		assertEquals(a.getString(R.string.metadata_status_online) + NL
				+ a.getString(R.string.metadata_current_listeners, 3, 2) + NL
				+ a.getString(R.string.metadata_peak_listeners, 7) + NL
				+ a.getString(R.string.metadata_max_listeners, 100) + NL
				+ a.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
		assertEquals("Live radio", text(dialog, R.id.description_text));
	}

	@Test
	public void failedStatusPageIsRememberedAndNotAskedAgain() throws Exception {
		// A 500 answer leaves only the plain title and no status line, and the screen records the
		// stream's address in lastBadHtml.
		status = 500;
		streamPlaylist();
		Dialog dialog = trackInfo(0);
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
		assertEquals(streamUri, controller.get().lastBadHtml);
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle();
		status = 200;
		// After the rotation the same stream's lookup shows no status line and sends no second
		// request, so the count stays 1.
		controller.recreate();
		onePlaylist(streamUri, "Radio", "Live radio", "stream");
		dialog = trackInfo(0);
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void assetTagsFillTheirLinesAndTheNextRowShowsItsOwn() throws Exception {
		tagAsset("tone_a.wav");
		Dialog dialog = trackInfo(0);
		assertEquals("Low Tone", text(dialog, R.id.title_text));
		assertEquals("Ann Artist", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Row 2 has no tags and an empty description, so every tag line, its heading and the
		// description are hidden.
		dialog = trackInfo(2);
		assertEquals("High Tone", text(dialog, R.id.title_text));
		for (int id : new int[] { R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
				R.id.year_heading, R.id.year_text, R.id.description_text })
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
	}

	@Test
	public void anUnreachableWebTrackSaysSo() {
		// Port 9 on loopback has no server; the registered exception is keyed by the URL with
		// empty headers.
		String url = "http://127.0.0.1:9/unreachable.mp3";
		// What the device's retriever does with an address it cannot reach.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
				new IllegalArgumentException("unreachable"));
		onePlaylist(url, "Far Tone", "", "url");
		TrackListTest.choose(controller.get(), TrackListTest.contextMenu(controller.get(), 0),
				R.string.audio_context_menu_track_info);
		String failed = controller.get().getString(R.string.unable_to_get_track_info);
		assertTrue(host.settleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The failure shows the unable_to_get_track_info toast and leaves the progress dialog
		// closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRotationDuringALookupWhileThePlaylistLoadsEndsTheLookup() {
		// The lookup is slower than the rotation.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		TrackListTest.choose(controller.get(), TrackListTest.contextMenu(controller.get(), 1),
				R.string.audio_context_menu_track_info);
		// What the playlist manager records while it loads.
		host.app.getSharedPreferences("com.cynelia.antidogbarking.Audio545299.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		controller.recreate();
		host.settle();
		assertEquals(controller.get().getString(R.string.error_could_not_get_selected_item),
				ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rotationBringsTheDialogBackWithTheSameLines() throws Exception {
		tagAsset("tone_b.wav");
		trackInfo(1);
		// After the rotation the info dialog shows again, owned by the new activity, with the same
		// lines, including row 1's description from the array.
		controller.recreate();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(infoShowing());
		assertSame(controller.get(), dialog.getOwnerActivity());
		assertEquals("Middle Tone", text(dialog, R.id.title_text));
		assertEquals("Ann Artist", text(dialog, R.id.artist_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		assertEquals(controller.get().getResources().getStringArray(R.array.Audio545299_track_descriptions)[1],
				text(dialog, R.id.description_text));
	}
}
