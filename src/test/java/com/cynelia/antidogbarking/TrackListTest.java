/*
 * Robolectric tests of the Audio545299 screen's track list. Each test launches a fresh screen set
 * to a GSM phone, then works it through row views, the options menu and long-press context menus.
 * The static helpers take the activity and host as arguments: contextMenu builds a row's menu,
 * choose fires one of its items, and handOver installs a playlist. handOver then calls
 * host.settle() because the stub LocalBroadcastManager only posts delivery to the main looper, so
 * the screen's receiver has not run when sendBroadcast returns.
 */
package com.cynelia.antidogbarking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The track list of the screen: a long press offers the row's items, and the bar's modes. */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets its own Host.
	 */
	private final Host host = new Host();
	private Audio545299 activity;

	@Before
	public void launch() {
		// Runs before each test, so no test sees another's screen.
		activity = launchOnAPhone(host);
	}

	/** Launches the screen on a phone, where the ringtone items are offered. */
	static Audio545299 launchOnAPhone(Host host) {
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		return host.launch().get();
	}

	/** The context menu a long press on the row builds. */
	static ContextMenuBuilder contextMenu(Audio545299 activity, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((ListView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		return menu;
	}

	/** Chooses the menu's item with that title, as the window does when the user taps it. */
	static void choose(Audio545299 activity, ContextMenuBuilder menu, int title) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		// Reached only when no item matched, which fails the test and names the missing title.
		throw new AssertionError("no item " + activity.getString(title));
	}

	/** Hands the screen a playlist of these tracks, as the playlist manager does once it holds one. */
	static void handOver(Host host, Audio545299 activity, String[] uris, String[] titles, String[] descriptions,
			String[] types) {
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.path = "Audio545299/playlist_986849_856181_545299";
		builder.setTracks(uris, titles, descriptions, types);
		Audio545299_PlaylistManager.setCurrentPlaylist(builder.build());
		// IntentFilter.match needs every category of the intent to appear in the filter, so the
		// screen's receiver must list CATEGORY_DEFAULT for this to match.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_LOADED")
						.addCategory(Intent.CATEGORY_DEFAULT));
		host.settle();
	}

	@Test
	public void opensWithARowForEachTrackAndNoTrackInTheBar() {
		ListView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio545299_track_titles);
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		assertEquals(activity.getString(R.string.no_track),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void longPressOffersTheRowsItems() {
		// Row 2 is the third bundled track, "High Tone"; each item carries the row index 2 as its
		// id, so the handler can tell which row was pressed.
		ContextMenuBuilder menu = contextMenu(activity, 2);
		assertEquals("High Tone", menu.getHeaderTitle().toString());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			assertEquals(2, item.getItemId());
			titles.add(item.getTitle().toString());
		}
		List<String> expected = new ArrayList<>();
		for (int id : new int[] { R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
				R.string.audio_context_menu_share })
			expected.add(activity.getString(id));
		assertEquals(expected, titles);
	}

	@Test
	public void shareItemSendsTheTrack() {
		// Row 1 is "Middle Tone", which the shared text embeds through the listening_to format.
		choose(activity, contextMenu(activity, 1), R.string.audio_context_menu_share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.listening_to, "Middle Tone"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void repeatButtonCyclesAndANewScreenReadsTheModeBack() {
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// A second launch shows the repeat-one icon, so the mode outlives the first screen; the
		// cycle then runs one, all, off.
		Audio545299 next = host.launch().get();
		ImageView repeat = next.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals(next.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals(next.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gotoCurrentTrackScrollsToThePlayingRowOrShowsItsToast() {
		// Before any playlist is handed over nothing is current, so the item only shows the
		// no_current_track toast.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		String[] uris = new String[40], titles = new String[40], types = new String[40];
		for (int i = 0; i < 40; i++) {
			// The uris cycle through three assets by i % 3: for example, track 30 gets 'a', so it
			// is tone_a.wav, titled "Tone 30". The descriptions are 40 nulls.
			uris[i] = "tone_" + (char) ('a' + i % 3) + ".wav";
			titles[i] = "Tone " + i;
			types[i] = "asset";
		}
		handOver(host, activity, uris, titles, new String[40], types);
		ListView list = activity.findViewById(R.id.recycler);
		list.setSelection(30);
		host.settle();
		// Child index is 30 minus the first visible position; clicking row 30 makes it the row the
		// goto item looks for.
		list.getChildAt(30 - list.getFirstVisiblePosition()).performClick();
		// Scrolls back to the top so the final check shows that the goto item itself brought row
		// 30 into view.
		list.setSelection(0);
		host.settle();
		// Cleared so that a null latest toast proves the item showed no toast this time.
		ShadowToast.reset();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		host.settle();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertTrue(list.getFirstVisiblePosition() <= 30 && 30 <= list.getLastVisiblePosition());
	}
}
