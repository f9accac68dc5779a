/*
 * Chooses a ringtone or alarm item from a row's context menu and checks the outcome through the
 * system: the default URI RingtoneManager reports, the media store row it names, and the copied
 * file under external storage. Permission to write external storage is granted up front, or
 * refused through the activity's permission callback. settledDefault polls because the copy and
 * the registration run in SetRingtoneService after the menu choice.
 */
package com.cynelia.antidogbarking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The context menu's ringtone, notification and alarm items through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Host mounts external storage, which the copy into the shared folders needs.
	 */
	private final Host host = new Host();
	private Audio545299 activity;

	@Before
	public void launch() {
		activity = TrackListTest.launchOnAPhone(host);
	}

	private Uri settledDefault(int type) {
		// Gives up after 5000 ms; the return is then still null.
		host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null, 5000);
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	/** The file the media store row names, once the row says it is a sound of that kind. */
	private File soundFile(Uri uri, String kind) {
		// Reads the file path and the flag column for the kind; the row must exist and its flag
		// must be 1.
		try (Cursor row = host.app.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA, kind }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(1));
			return new File(row.getString(0));
		}
	}

	@Test
	public void ringtoneItemMakesTheAssetTheDefaultRingtone() throws Exception {
		// Granting before the choice means no permission request comes up and the service is
		// started directly.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TrackListTest.choose(activity, TrackListTest.contextMenu(activity, 0), R.string.audio_context_menu_ringtone);
		File file = soundFile(settledDefault(RingtoneManager.TYPE_RINGTONE), MediaStore.Audio.AudioColumns.IS_RINGTONE);
		// The copy sits directly in the shared Ringtones folder and is byte for byte the row 0
		// asset.
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), file.getParentFile());
		try (InputStream asset = host.app.getAssets().open("Audio545299/playlist_986849_856181_545299/tone_a.wav")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void alarmItemSetsTypeFour() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TrackListTest.choose(activity, TrackListTest.contextMenu(activity, 1), R.string.audio_context_menu_alarm_sound);
		// peekNextStartedService reads the queued intent before settling hands it to the service;
		// 4 is RingtoneManager.TYPE_ALARM.
		assertEquals(4, shadowOf(host.app).peekNextStartedService()
				.getIntExtra("com.cynelia.antidogbarking.SetRingtoneService.RINGTONE_TYPE", 0));
		File file = soundFile(settledDefault(RingtoneManager.TYPE_ALARM), MediaStore.Audio.AudioColumns.IS_ALARM);
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), file.getParentFile());
	}

	@Test
	public void refusedPermissionSetsNothing() {
		// Without the grant, the choice asks for the permission instead of starting the service.
		TrackListTest.choose(activity, TrackListTest.contextMenu(activity, 0), R.string.audio_context_menu_ringtone);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// After the refusal no service intent is queued, and once settled the default ringtone is
		// still unset.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}
}
