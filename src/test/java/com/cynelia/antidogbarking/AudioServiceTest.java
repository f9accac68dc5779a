/*
 * Drives AudioService through the Audio545299 screen under Robolectric and checks the service's
 * state and current item, and the bar's views, after each step. Each test gets a fresh Host, which
 * hands started intents to one live instance per service class and registers that instance's
 * binder, so the screen and the test see the same AudioService object. Every tap or press is
 * followed by host.settle(), so the service's work and the screen's updates finish before the
 * assertions run. Playback time moves only when the main looper is idled, because the shadow media
 * player reports every track as Host.MEDIA_DURATION, 3000 ms, long.
 */
package com.cynelia.antidogbarking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback as its callers drive it: a tap on a row, the bar's buttons, a track's end, a PLAY that waits for its
 * playlist, and a track that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * JUnit builds a new test instance for each test, so each test gets its own Host and its own
	 * media info provider, mounted storage and binders.
	 */
	private final Host host = new Host();
	private ActivityController<Audio545299> controller;
	private Audio545299 activity;
	private AudioService service;

	@Before
	public void launch() {
		// The controller comes from the launcher intent and is already settled, so the service
		// below is the instance the screen is bound to.
		controller = host.launch();
		activity = controller.get();
		service = host.service(AudioService.class);
	}

	/**
	 * getChildAt counts only laid-out children, so a row number matches the track index only while
	 * the list's first row is on screen.
	 */
	private void tap(int row) {
		((ListView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
		host.settle();
	}

	private void press(int button) {
		activity.findViewById(button).performClick();
		host.settle();
	}

	/** Lets the playing track run to its end. */
	private void playToEnd() {
		// Advances the looper clock by 3000 + 100 = 3100 ms, past the reported duration, so the
		// player's completion reaches the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION + 100));
		host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tapPlaysTheRowAndTheBarsButtonsControlIt() {
		// Row 1 is the middle of three tracks; the total "0:03" is the 3000 ms duration shown as
		// minutes:seconds.
		tap(1);
		assertEquals("Middle Tone", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(AudioService.State.Playing, service.getState());
		press(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		// Pausing swaps the bar's buttons: play becomes visible and pause is gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		press(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Middle Tone", service.getCurrentItem().title);
		// Next from index 1 moves to index 2, "High Tone", and keeps the Playing state.
		press(R.id.next);
		assertEquals("High Tone", text(R.id.track_title));
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void aLaunchThatNamesATrackPlaysItAndARotationLeavesThePlayerAsItIs() {
		// The first screen is torn down so the one built with the "AutoPlayTrack" extra is the
		// only screen; the Host's service instance lives on across both.
		controller.pause().stop().destroy();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		controller = Robolectric.buildActivity(Audio545299.class, launch.putExtra("AutoPlayTrack", 1)).setup();
		activity = controller.get();
		host.settle();
		assertEquals("Middle Tone", service.getCurrentItem().title);
		press(R.id.pause);
		// recreate() runs a configuration change; a Paused state afterwards shows that the new
		// screen does not start the track again.
		controller.recreate();
		host.settle();
		assertEquals(AudioService.State.Paused, service.getState());
	}

	@Test
	public void theLastTracksEndStopsWithRepeatOffAndStartsOverWithRepeatAll() {
		// Row 2 is the last track and repeat is off by default, so its end stops the service and
		// the title falls back to the no_track string.
		tap(2);
		playToEnd();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		// With repeat-all chosen from the options menu, the same end wraps to index 0, "Low Tone",
		// and playback goes on.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		tap(2);
		playToEnd();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Low Tone", text(R.id.track_title));
	}

	@Test
	public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlays() {
		// The screen's playlist is saved and the screen goes away; the service is left without a playlist.
		controller.pause().stop();
		// SAVE writes the manager's current playlist, so it is set to the service's playlist
		// first; the wait then polls the status the manager records until it reads SAVED, for up
		// to 5000 ms.
		Audio545299_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
		host.app.startService(new Intent(Audio545299_PlaylistManager.getActionPrefix() + "action.SAVE", null, host.app,
				Audio545299_PlaylistManager.class).putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME",
				"Audio545299_playlist.json"));
		assertTrue(host.settleUntil(() -> Audio545299_PlaylistManager.loadStatus(host.app) == PlaylistStatus.SAVED, 5000));
		// With the service's playlist cleared, the PLAY below can get its tracks only through the
		// load PendingIntent it carries.
		service.setPlaylist(null);
		String extra = "com.cynelia.antidogbarking.extra.";
		Intent load = Audio545299_PlaylistManager.createLoadIntent(host.app, "Audio545299_playlist.json");
		// Asks for track 2 of the named playlist; the asserts show that the service runs the load
		// intent and then plays "High Tone" from the loaded list.
		host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra(extra + "TRACK_INDEX", 2)
				.putExtra(extra + "PLAYLIST_ID", "Audio545299/playlist_986849_856181_545299")
				.putExtra(extra + "PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		// Polls instead of settling once, because the load runs on background workers and may
		// finish after the looper is idle.
		assertTrue(host.settleUntil(service::isPlaying, 5000));
		assertEquals("High Tone", service.getCurrentItem().title);
		assertEquals("Audio545299/playlist_986849_856181_545299", service.getPlaylist().playlistId);
	}

	@Test
	public void aTrackThatCannotBePreparedBroadcastsErrorAndTheBarShowsIt() throws Exception {
		// The stand-in player names an asset's data source by its offset, so it can refuse the second tone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor fd = host.app.getAssets().openFd(
				"Audio545299/playlist_986849_856181_545299/tone_b.wav")) {
			// The registered IOException makes preparing tone_b fail, which is the track in row 1.
			ShadowMediaPlayer.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength()), new IOException("unreadable"));
		}
		final List<String> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.cynelia.antidogbarking.broadcast.ERROR");
		// A LocalBroadcastManager filter matches only if it holds every category of the intent, so
		// the default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.cynelia.antidogbarking.extra.ERROR_MESSAGE"));
			}
		}, filter);
		// The failed track gives exactly one ERROR broadcast; its message, built from
		// unable_to_play_track and the title, also replaces the bar's title.
		tap(1);
		String message = activity.getString(R.string.unable_to_play_track, "Middle Tone");
		assertEquals(List.of(message), errors);
		assertEquals(message, text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, service.getState());
		// A working track plays after the failure, so one bad track does not leave the service
		// stuck.
		tap(0);
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void aPausedPositionIsSavedWhenTheServicesEndAndPlaysFromThereOnTheNextStart() throws Exception {
		tap(0);
		// Lets 1200 ms of row 0 play, so the paused position is above zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		press(R.id.pause);
		int paused = service.getCurrentPosition();
		assertTrue(paused > 0);
		String uri = service.getCurrentItem().uri;
		controller.pause().stop().destroy();
		// Both services are ended by hand after the screen is destroyed; the cache service's
		// onDestroy is what leaves audio_cache.dat in the app's files.
		service.onDestroy();
		host.service(AudioCacheService.class).onDestroy();
		host.settle();
		try (InputStream in = new FileInputStream(host.app.getFileStreamPath("audio_cache.dat"))) {
			// The file holds the position at pause, keyed by the track's uri.
			assertEquals(paused, AudioCacheMap.read(in).getPosition(uri));
		}
		// The next start has only the file.
		AudioCacheService.registerMap("audio_cache.dat", null);
		// A new Host builds new service instances, so the second start shares no objects with the
		// first.
		Host next = new Host();
		((ListView) next.launch().get().findViewById(R.id.recycler)).getChildAt(0).performClick();
		next.settle();
		// Uses >= because playback may already have moved past the saved position when it is read.
		assertTrue(next.service(AudioService.class).getCurrentPosition() >= paused);
	}
}
