package com.cynelia.antidogbarking;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Displays a list of audio files for the user to select from. Touching an item
 * in the list starts the audio streaming or plays the file.
 */
public class Audio545299 extends AndromoActivity implements View.OnClickListener,
		TrackAdapter.OnTrackClickListener,
		TrackAdapter.OnTrackContextMenuListener {
	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog API. DIALOG_GETTING_TRACK_INFO
	 * is a progress dialog whose prepare step starts the info lookup, and the lookup's result then
	 * opens DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The MENUITEM codes are used as context-menu group ids, while each item's id carries the
	 * playlist position; onContextItemSelected reads both back. The ringtone, notification and
	 * alarm codes double as runtime-permission request codes, so they must stay distinct from
	 * other request codes this activity uses.
	 */
	private static final int MENUITEM_TRACK_INFO = 6;
	private static final int MENUITEM_RINGTONE = 1;
	private static final int MENUITEM_NOTIFICATION = 2;
	private static final int MENUITEM_ALARM = 3;
	private static final int MENUITEM_SHARE = 4;
	private static final int MENUITEM_PLAY = 14;
	private static final int MENUITEM_RESUME = 15;
	private static final int MENUITEM_PAUSE = 16;
	private static final int MENUITEM_STOP = 17;
	private static final int MENUITEM_RESTART = 18;
	private static final int MENUITEM_REMOVE_CACHED_TRACK = 19;
	private static final int MENUITEM_CACHE_AND_PLAY = 11;
	private static final int MENUITEM_CACHE_TRACK = 12;
	private static final int MENUITEM_STOP_CACHING = 13;
	private static boolean firstRun = true;
	/**
	 * Static, so the ad decision is worked out once and shared by every instance in the process.
	 */
	private static AndromoActivity.AdState adState = new AndromoActivity.AdState();
	/**
	 * Text last written to the track title view, kept even when the view is missing so
	 * onSaveInstanceState can store it. Several checks compare it with the no_track string to
	 * decide whether a title is currently shown.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheApi audioCacheApi;
	/**
	 * Set from the bindService return value in onStart as well as from the connection callbacks,
	 * so it is true while a connection is still pending.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private SyncCacheTask syncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, saved across recreation and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what the info dialog displays; onSaveInstanceState stores each one
	 * so a recreated activity can redraw an open dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while an info lookup is pending; it is saved as "GettingTrackInfo", and onCreate
	 * treats a restored value as a dialog still in progress.
	 */
	AudioItem trackInfoItem;
	InfoTask infoTask;
	/**
	 * Uri of the last stream whose info lookup failed; isNewHtml returns false for it, so that
	 * stream is not queried again. Declared volatile so a write from a task callback is visible to
	 * other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is managed by the playlist-manager service (load, expand, save)
	 * rather than built from resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to start the refresh animation made before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh action stays in the options menu; only expandable playlists keep
	 * it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	/**
	 * Position of this class inside the activity_000_classes array, or -1 when absent; used to
	 * look up the title for share text fallbacks.
	 */
	int activityIndex = -1;
	/**
	 * pendingType (a MENUITEM code) and pendingItem (a playlist position) survive the permission
	 * dialog, the system settings screen and the permission callback; every path that ends the
	 * flow puts both back to -1.
	 */
	private int pendingType = -1;
	private int pendingItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBindRequested stops a second bind while the first is still pending; onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on every blink tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private int backgroundColor;
	/**
	 * Track index from the launch intent, or -1. Whichever of onServiceConnected and refreshList
	 * first has both a playlist and a service plays it and clears it, so the track starts once.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only holds a reference to the service; get() can return null, which is
			// why the code below checks audioService before use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// A service that is already paused on this playlist makes the time label blink at
			// once, matching what the Paused broadcast would do.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startProgressBlinking();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist takes ours without starting playback. If the service
				// holds the same playlist, the activity adopts the service's instance so the index
				// and player state on screen are those of the running playback. A different
				// playlist in the service is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setPlayOnPrepared(false);
				} else if (currentPlaylist.isSameAs(servicePlaylist)) {
					currentPlaylist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setPlayOnPrepared(false);
					TrackAdapter adapter = (TrackAdapter)recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An explicit track from the launch intent wins over autoPlayPending, which starts
				// from the first track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn from preferences because the service's modes may have changed
			// while unbound.
			updateModeIndicators();
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheApi = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef
					.get();
			cacheBound = true;
			// Opens the shared cache file in the service when none is open. When another file is
			// current, that file is saved and closed before switching, so its entries are not
			// lost.
			String cacheFile = "audio_cache.dat";
			if (cacheFile.length() > 0) {
				if (audioCacheService.cache == null) {
					audioCacheService.setCurrent(cacheFile, false);
				} else if (!cacheFile.equals(audioCacheService.currentFile)) {
					if (audioCacheService.currentFile != null
							&& audioCacheService.currentFile.length() > 0) {
						audioCacheService.save(audioCacheService.currentFile);
						audioCacheService.closeCache(audioCacheService.currentFile);
						audioCacheService.setCurrent(cacheFile, false);
					} else {
						audioCacheService.setCurrent(cacheFile, true);
					}
				}
			}
			// An older per-activity cache file, when present and not the current one, is handed to
			// AudioCacheLoader to be merged into the shared cache and deleted.
			String mergeFile = "Audio545299_cache.dat";
			if (mergeFile.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, mergeFile)
					&& !mergeFile.equals(audioCacheService.currentFile)) {
				Intent intent = new Intent(audioCacheService,
						AudioCacheLoader.class);
				intent.putExtra("com.cynelia.antidogbarking.extra.FILENAME",
						mergeFile);
				intent.putExtra(
						"com.cynelia.antidogbarking.extra.MERGE_AND_DELETE",
						true);
				audioCacheService.startService(intent);
			}
			// A fresh SyncCacheTask runs after every cache bind; onStop cancels it. It holds the
			// activity in a plain field, so it reads activity state from its worker thread.
			syncTask = new SyncCacheTask();
			syncTask.activity = Audio545299.this;
			syncTask.execute();
		}
	};
	/**
	 * Each tick flips the time label's visibility; startProgressBlinking and stopProgressBlinking
	 * post and remove this runnable through the blinker's own handler and running flag.
	 */
	private ProgressBlinker progressBlinker = new ProgressBlinker(
			new Runnable() {

				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView
								.setVisibility(blinkVisible ? View.VISIBLE
										: View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it ends by itself
	 * after pause or stop. A position of -1 is passed to setProgress, which clamps it to the bar's
	 * minimum, and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null || seekBar == null) return;
			int i = audioService.getCurrentPosition();
			if (i != -1) {
				seekBar.setProgress(i);
				setCurrentTimeText(TimeFormatter.format(i));
			} else {
				seekBar.setProgress(i);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
		}
	};

	/**
	 * Builds share text for an item. A non-empty title gets its details in brackets: artist "Ann",
	 * no album and year "Y" give "T (Ann, Y)", and album "B" alone gives "T (B)". A shareable uri
	 * is appended after a space. Without a title the uri alone is used, and a null item gives an
	 * empty string. The result is always wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String s = audioItem.title;
			if (s != null && s.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistFlag = artist != null && artist.length() > 0;
				boolean albumFlag = album != null && album.length() > 0;
				boolean yearFlag = year != null && year.length() > 0;
				if (artistFlag || albumFlag || yearFlag) {
					String details = s + " (";
					if (artistFlag) {
						details = details + artist;
						if (albumFlag) details = details + ", " + album;
						if (yearFlag) details = details + ", " + year;
					} else if (!albumFlag) {
						if (yearFlag) details = details + year;
					} else {
						details = details + album;
						if (yearFlag) details = details + ", " + year;
					}
					s = details + ")";
				}
				if (audioItem.isShareableUrl()) {
					text = (s.length() > 0 ? s + " " : s) + audioItem.uri;
				} else {
					text = s;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Reconciles cache entries with the files on storage and with what the service is playing, off
	 * the main thread. doInBackground returns a Boolean that is true when any entry changed, and
	 * only then does onPostExecute redraw the list.
	 */
	final class SyncCacheTask extends AsyncTask {

		Audio545299 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean infoChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Read-only media still counts as available because this task only checks that
				// cached files exist.
				String state = Environment.getExternalStorageState();
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean connected = ConnectivityChecker.isConnected();
				if (activity.audioService != null) {
					// When the service plays a different playlist, an empty item stands in for its
					// current track, so no track below can match it.
					boolean match = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (match)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.currentPlaylist.size();
					for (int pos = 0; pos < count && !isCancelled(); pos++) {
						AudioItem track = activity.currentPlaylist.getItem(pos);
						if (track == null) continue;
						String trackUri = track.uri;
						boolean equalAudio;
						// Tracks match the service's current item when their normalized uris are
						// equal ignoring case; a missing uri on either side means no match.
						if (currentItem != null && track.uri != null && currentItem.uri != null)
							equalAudio = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(
									AudioItem.normalizeUri(currentItem.uri));
						else
							equalAudio = false;
						// A cached flag is cleared when its file is gone. A DOWNLOADED entry is
						// marked cached when its file exists and reset to NONE otherwise.
						if (activity.audioCacheService.contains(trackUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
							if (cacheItem.cached) {
								if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setCached(trackUri, false);
									infoChanged = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setCached(trackUri, true);
								} else {
									activity.audioCacheService.setState(trackUri, CacheItem.State.NONE);
								}
								infoChanged = true;
							}
							CacheItem.State cacheState = cacheItem.state;
							// Queued entries resume downloading only while connected and only for
							// cacheable non-stream tracks. An entry still marked PLAYING or
							// STREAMING that is not the service's current track is set to STOPPED.
							if (connected && cacheState == CacheItem.State.QUEUED) {
								if (track.isCacheable() && !track.type.isStream()) {
									activity.audioCacheService.download(track.uri);
								}
							} else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
									&& (!match || !equalAudio)) {
								activity.audioCacheService.setState(trackUri, CacheItem.State.STOPPED);
								infoChanged = true;
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// service; when it is neither playing nor paused, its entry is left
						// unchanged.
						if (match && equalAudio) {
							CacheItem.State newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.State.STREAMING;
								} else {
									newState = CacheItem.State.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.State.PAUSED;
							}
							activity.audioCacheService.setState(trackUri, newState);
							infoChanged = true;
						}
					}
				} else {
					// Without a bound audio service only the file checks run; playback states are
					// not touched.
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.currentPlaylist.getItem(i);
						if (track == null)
							continue;
						String trackUri = track.uri;
						if (!activity.audioCacheService.contains(trackUri))
							continue;
						CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
						if (cacheItem.cached) {
							if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
								continue;
							activity.audioCacheService.setCached(trackUri, false);
						} else {
							if (cacheItem.state != CacheItem.State.DOWNLOADED)
								continue;
							if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setCached(trackUri, true);
							} else {
								activity.audioCacheService.setState(trackUri,
										CacheItem.State.NONE);
							}
						}
						infoChanged = true;
					}
				}
			}
			return infoChanged;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean bool = (Boolean)obj;
			// A cancelled task does not touch the list, since the activity may have stopped.
			if (!isCancelled() && bool && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; the argument goes in as
	 * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long expandDelay) {

		Intent intent = new Intent(
				"com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.LOAD",
				null, this, Audio545299_PlaylistManager.class);
		intent.putExtra(
				"com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME",
				"Audio545299_playlist.json");
		intent.putExtra(
				"com.cynelia.antidogbarking.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expandDelay);
		startService(intent);
	}

	/**
	 * With a non-empty result the title becomes the item title, a blank line and the current song
	 * title, and the status text lists online state, listeners, peak, maximum and bitrate on
	 * separate lines. Otherwise only the title is set and the status text is empty. Artist, album
	 * and year are always cleared for streams.
	 */
	private void setStreamTrackInfo(AudioItem item, PlaylistResult result) {
		String shoutcast;
		if (result != null && result != PlaylistResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + separator + separator + result.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							result.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							result.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending-lookup state at once, then posts the dialog work to mainHandler, which
	 * was created with the activity and so runs it on the main thread.
	 */
	void showTrackInfo(final AudioItem trackInfoItem,
			final PlaylistResult result) {
		infoTask = null;
		this.trackInfoItem = null;
		if (mainHandler != null) mainHandler.post(new Runnable() {

			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				setStreamTrackInfo(trackInfoItem, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(trackInfoItem.uri);
			}
		});
	}

	/**
	 * Clears every text the info dialog would show.
	 */
	void resetTrackInfo() {
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	/**
	 * The fields now hold the lookup's result, so no lookup is pending any more.
	 */
	void refreshTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the dimmer secondary colour and SHUFFLE in the primary
	 * colour, so the colour alone signals the mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int color;
		ImageButton imagebutton = findViewById(R.id.indicator_shuffle);
		if (imagebutton == null) return;
		switch (shuffleMode) {
		case SEQUENTIAL:
			imagebutton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;
		case SHUFFLE:
			color = primaryColor;
			break;
		default:
			imagebutton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			imagebutton.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
			return;
		}
		imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's. When shuffling, the
	 * service copies the activity's shuffle order if the sizes match or the service list is empty,
	 * so both play the same order; an order of 5 with 7 service items instead makes the service
	 * shuffle on its own. The mode is stored under PLAYLIST_MODE with a synchronous commit, and a
	 * toast appears only for a non-empty message, which the menu paths never pass.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		boolean copied;
		Playlist servicedPlaylist;

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		if (audioService != null)
			servicedPlaylist = audioService.getPlaylist();
		else
			servicedPlaylist = null;

		if (servicedPlaylist != null) {
			servicedPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				copied = false;
				if (currentPlaylist != null
						&& currentPlaylist.shuffleOrder != null
						&& (servicedPlaylist.items == null
								|| servicedPlaylist.items.size() == 0 || currentPlaylist.shuffleOrder
								.size() == servicedPlaylist.items.size())) {
					servicedPlaylist.shuffleOrder = new ArrayList<>(
							currentPlaylist.shuffleOrder);
					copied = true;
				}
				if (!copied)
					servicedPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences
					.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message == null || message.length() <= 0)
			return;
		else
			showToast(message);
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color;

		ImageView imageview = findViewById(R.id.indicator_repeat);
		if (imageview == null)
			return;
		switch (repeatMode) {
		case OFF:
			imageview.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;
		case ONE_TRACK:
			imageview.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
			color = primaryColor;
			break;
		case ALL_TRACKS:
			imageview.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));

			imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = primaryColor;
			break;
		default:
			imageview.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
			return;
		}
		imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Repeat mode is set on the service directly and on the activity's playlist, then stored under
	 * REPEAT_MODE; toasts work as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences
					.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message == null || message.length() <= 0)
			return;
		showToast(message);
	}

	/**
	 * The same click listener serves both buttons, so it must tell them apart by the which
	 * argument; the cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String s,
			DialogInterface.OnClickListener onclicklistener,
			DialogInterface.OnCancelListener oncancellistener) {
		new AlertDialog.Builder(this)
				.setMessage(s)
				.setPositiveButton(
						android.R.string.ok,
						onclicklistener)
				.setNegativeButton(
						android.R.string.cancel,
						onclicklistener)
				.setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only while the service is
	 * playing this screen's playlist, so playback of another list leaves the play button here.
	 */
	private void updatePlayPauseButtons(boolean servicePlaying) {
		boolean playing = servicePlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks
	 * that the file exists at the path the service gives.
	 */
	boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * False for null and for the uri of the last stream whose lookup failed.
	 */
	private boolean isNewHtml(String s) {
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * type is the context-menu code: MENUITEM_RINGTONE, MENUITEM_NOTIFICATION or MENUITEM_ALARM. It
	 * is also the permission request code. setAsSound receives the RingtoneManager type, so the
	 * alarm code maps to TYPE_ALARM.
	 */
	private void requestRingtonePermission(int type, int position) {
		// Three outcomes: without permission and with a rationale due, a confirm dialog comes
		// first and OK requests the permission; without permission otherwise, it is requested
		// directly; with permission, the sound is set at once. In both request paths the answer
		// reaches onRequestPermissionsResult with the menu code as request code.
		pendingType = type;
		pendingItem = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio545299.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingType);
									return;
								default:
									pendingType = -1;
									pendingItem = -1;
									return;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingItem = -1;
							}
						});
				return;
			}
			ActivityCompat
					.requestPermissions(this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							type);
			return;
		}
		switch (type) {
		case MENUITEM_RINGTONE:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case MENUITEM_NOTIFICATION:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MENUITEM_ALARM:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingType = -1;
		pendingItem = -1;
	}

	/**
	 * Static helper used by the service receiver; looks the seek bar up again when onStop has
	 * dropped it.
	 */
	static void resetProgress(Audio545299 activity) {
		if (activity.seekBar == null)
			activity.seekBar = activity.findViewById(R.id.seekbar);
		if (activity.seekBar != null)
			activity.seekBar.setProgress(0);
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Hands a playlist to the service without losing its place. When the activity's list is a
	 * different object or differs in any field from the service's, and the service's list is the
	 * same playlist, the service's current item is looked up in the new list: first by the
	 * service's own index, then by equals, then by case-insensitive uri. A service at index 3
	 * playing "a.mp3", found at 5 in a reloaded list, moves the new list to 5. A service holding a
	 * different playlist is left unchanged.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService == null || playlist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureLoaded();
			Playlist current = currentPlaylist;
			boolean same = true;
			if (current != servicePlaylist) {
				// A null activity playlist fails the instanceof test and so counts as different.
				if (!(current instanceof Playlist)
						|| !compareRemainingState(servicePlaylist, current)) {
					same = false;
				}
			}
			if (!same) {
				if (!servicePlaylist.isSameAs(playlist)) {
					return;
				}
				int curPos = servicePlaylist.getCurrentIndex();
				if (curPos == -1
						|| !AudioItem.isSame(servicePlaylist.getItem(curPos),
								audioService.getCurrentItem())) {
					AudioItem audioitem = audioService.getCurrentItem();
					curPos = -1;
					if (audioitem != null) {
						if (playlist.items != null) {
							int size = playlist.items.size();
							for (int k = 0; k < size; k++) {
								if (audioitem.equals(playlist.items.get(k))) {
									curPos = k;
									break;
								}
							}
						}
						if (curPos == -1) {
							String uri = audioitem.uri;
							if (playlist.items != null && uri != null) {
								int size = playlist.items.size();
								for (int k = 0; k < size; k++) {
									if (uri.equalsIgnoreCase(playlist.items.get(k).uri)) {
										curPos = k;
										break;
									}
								}
							}
						}
					}
				}
				if (playlist.isValidIndex(curPos)) playlist.setCurrentIndex(curPos);
			}
			// The new list also takes the service's player state, which savePlaybackState later
			// stores.
			playlist.playerState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the previous one; null and empty
	 * messages are ignored.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Most controls act on the service only when it plays this screen's playlist; this check is
	 * the gate.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && currentPlaylist != null
				&& currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means a device without telephony. If there is no manager,
		// phone service is assumed.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the check passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * OK opens the system screen for this package with request code 50; onActivityResult checks
	 * again and continues with requestRingtonePermission using the saved pending values.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingItem = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.cynelia.antidogbarking"));
							startActivityForResult(intent, 50);
							return;
						default:
							pendingType = -1;
							pendingItem = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItem = -1;
					}
				});

	}

	/**
	 * The view is looked up lazily and kept; when it cannot be found, the text is dropped.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView == null) return;
		currentTimeView.setText(s);
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView == null) return;
		totalTimeView.setText(s);
	}

	/**
	 * A textColor of -1 means take the text colour from the toolbar theme; when no theme is set,
	 * the field's starting value stays. The secondary colour follows the primary unless the theme
	 * supplies one. Shuffle and repeat get the secondary colour here, and the mode indicators
	 * recolour them later.
	 */
	private void applyThemeColors(int textColor) {
		int themeId = 0;
		if (textColor == -1) {
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				primaryColor = ThemeUtils
						.getTextColor(ThemeUtils
								.themedContext(this, themeId));
		} else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			secondaryColor = ThemeUtils
					.getSecondaryTextColor(ThemeUtils.themedContext(
							this, themeId), primaryColor);
		ImageView imageview = findViewById(R.id.play);
		if (imageview != null)
			imageview.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		imageview = findViewById(R.id.pause);
		if (imageview != null)
			imageview.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		TextView textview = findViewById(R.id.track_title);
		if (textview != null) textview.setTextColor(primaryColor);
		textview = findViewById(R.id.time_current);
		if (textview != null) textview.setTextColor(primaryColor);
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) prevView.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) nextView.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) shuffleView.setColorFilter(secondaryColor,
				PorterDuff.Mode.SRC_IN);
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) repeatView.setColorFilter(secondaryColor,
				PorterDuff.Mode.SRC_IN);
		textview = findViewById(R.id.time_total);
		if (textview != null) textview.setTextColor(primaryColor);
	}

	/**
	 * Takes a RingtoneManager type, not the menu code. Any other value throws.
	 */
	private String soundTypeName(int type) {
		int i = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			i = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			i = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			i = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(i);
	}

	/**
	 * statusText is updated even when the view is missing, so the text can still be saved.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView == null) return;
		trackTitleView.setText(text);
	}

	/**
	 * Checks run in order: mounted storage (read-only storage fails here), a playlist, a valid
	 * position, a non-stream track, and a phone for ringtones. Each failure shows a toast and
	 * stops. SetRingtoneService then does the work and answers with RINGTONE_SET or ERROR to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (currentPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioitem = null;
		if (currentPlaylist.isValidIndex(position))
			audioitem = currentPlaylist.getItem(position);
		if (audioitem == null) {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (audioitem.type.isStream()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_live_stream,
							soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
				"com.cynelia.antidogbarking.SetRingtoneService.AUDIO_ITEM",
				audioitem);
		intent.putExtra(
				"com.cynelia.antidogbarking.SetRingtoneService.AUDIO_FOLDER",
				currentPlaylist.folder);
		intent.putExtra(
				"com.cynelia.antidogbarking.SetRingtoneService.RINGTONE_TYPE",
				type);
		startService(intent);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty AUTOMATIC playlist carrying the path and the saved modes and hands it to the
	 * manager through its static setCurrentPlaylist before the intent is sent, since the intent
	 * carries only resource ids and the file name. The manager fills and saves it, then broadcasts
	 * PLAYLIST_EXPANDED; the refresh animation runs until then or until an error status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio545299_PlaylistManager.class);

		Playlist.Builder expander = new Playlist.Builder(
				this);
		expander.path = "Audio545299/playlist_986849_856181_545299";

		expander.type = Playlist.Type.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClass = getClass()
				.getName();
		Audio545299_PlaylistManager.setCurrentPlaylist(expander.build());
		intent
				.putExtra(
						"com.cynelia.antidogbarking.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio545299_track_files);
		intent
				.putExtra(
						"com.cynelia.antidogbarking.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio545299_track_titles);
		intent
				.putExtra(
						"com.cynelia.antidogbarking.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio545299_track_descriptions);
		intent
				.putExtra(
						"com.cynelia.antidogbarking.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio545299_track_types);
		intent.putExtra(
				"com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME",
				"Audio545299_playlist.json");
		intent
				.putExtra(
						"com.cynelia.antidogbarking.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
	 * the saved listIndex. Auto-play fires only when the service is stopped, or paused on a
	 * different list, so a track already playing or paused in this list is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) recyclerView
				.setAdapter(new TrackAdapter(this,
						this, this,
						currentPlaylist));
		else {
			TrackAdapter trackadapter = (TrackAdapter)recyclerView.getAdapter();
			if (trackadapter != null) trackadapter
					.setPlaylist(currentPlaylist);
		}
		SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
		if (sharedpreferences != null) {
			int listIndex = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !sameList): paused on this same list does
				// not play, and a playing service does not play either.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) return;
				boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named file that any activity using the same name shares, unlike getPreferences, which is
	 * private to this activity class and holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.cynelia.antidogbarking.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF; valueOf throws IllegalArgumentException on a stored name
	 * that is not a constant. The fallbacks below are reached only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) result = Playlist.RepeatMode.valueOf(sharedpreferences
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (result == null) {
			if (currentPlaylist != null) result = currentPlaylist.repeatMode;
			else if (audioService != null) result = audioService.getRepeatMode();
			else result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) result = Playlist.ShuffleMode.valueOf(sharedpreferences
				.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (result == null) {
			if (currentPlaylist != null) result = currentPlaylist.shuffleMode;
			else if (audioService != null) result = audioService.getShuffleMode();
			else result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, with a synchronous commit.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		int i = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (i == -1) i = 0;
		SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
		if (sharedpreferences == null) return;
		SharedPreferences.Editor editor = sharedpreferences
				.edit();
		if (editor == null) return;
		editor.putInt("listIndex", i);
		if (currentPlaylist != null) {
			editor.putString("playerState", currentPlaylist.playerState.name());
			editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * The running flag keeps the runnable from being posted twice.
	 */
	private void startProgressBlinking() {
		if (progressBlinker != null) {
			if (!progressBlinker.running) {
				progressBlinker.handler.postDelayed(progressBlinker.runnable, progressBlinker.delay);
				progressBlinker.running = true;
			}
		}
	}

	/**
	 * Both indicators are drawn from the stored modes, not from the playlist objects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * The playlist goes to the manager through its static setter, and only the file name travels
	 * in the intent; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.SAVE",
				null, this,
				Audio545299_PlaylistManager.class);
		intent
				.putExtra(
						"com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME",
						"Audio545299_playlist.json");
		Audio545299_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Without a menu item the request is kept in refreshPending and replayed in
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			refreshPending = false;
		} else refreshPending = true;

	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) android.support.v4.view.g.a(refreshMenuItem);
		refreshPending = false;
	}

	/**
	 * With no service, or a service playing another list, the controls go idle: disabled bar, 0:00
	 * times, "no track" title and no blinking. Otherwise the bar's maximum is the duration, the
	 * position and times come from the service, and progressUpdater starts if playing. The seek
	 * bar is looked up on every call because onStop drops it.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopProgressBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled(true);
			if (!audioService.hasTrack()) {
				seekBar.setProgress(0);
			} else {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when none is shown yet, so now-playing text set by
				// broadcasts is not overwritten; playTrack drops trackTitleView to force an
				// update.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) setTrackTitleText(audioService
						.getNowPlayingText());
				int i = audioService.getCurrentPosition();
				if (i != -1) {
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				i = audioService.getDuration();
				if (i != -1) setTotalTimeText(TimeFormatter.format(i));
				else setTotalTimeText("0:00");
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar bar,
						int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it plays this list;
					// otherwise only the time label follows the thumb.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter
								.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void stopProgressBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.handler.removeCallbacks(progressBlinker.runnable);
			progressBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getString(R.string.Audio545299_activity_title);
	}

	/**
	 * A background of -1 keeps the current colour; the text colour always goes through
	 * applyThemeColors.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout linearlayout = findViewById(R.id.music_controls);
			if (linearlayout != null)
				linearlayout.setBackgroundColor(backgroundColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * Each entry uses the action code as group id and the track position as item id. Track info is
	 * offered only when the item exists, and the ringtone entry only on devices with phone
	 * service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextmenu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {

			AudioItem audioitem = currentPlaylist.getItem(position);
			if (audioitem != null) {
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(MENUITEM_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else contextmenu
					.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneService())
				contextmenu.add(MENUITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				contextmenu.add(MENUITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				contextmenu.add(MENUITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				contextmenu.add(MENUITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio545299_activity_title);
	}

	/**
	 * Computed on first call and cached in the static adState, so it is shared by every instance.
	 */
	@Override
	protected final boolean isAdSupported() {
		AndromoActivity.AdState state = adState;
		if (!state.resolved) {
			boolean flag = !"none".equals("none");
			state.enabled = flag || AdNetwork.getProvider(this) != null;
			state.resolved = true;
		}
		return state.enabled;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdsHelper.loadContentAd(this,
				findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request 50 is the write-settings screen. If the right is now granted and a request is
	 * pending, the storage permission step follows; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItem != -1)
					requestRingtonePermission(pendingType, pendingItem);
			} else {
				pendingType = -1;
				pendingItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.show();
			actionbar.setTitle(R.string.Audio545299_activity_title);
		}

		// The player controls are inflated from a stub, and the button lookups below depend on
		// that inflation.
		ViewStub viewstub = findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it.
			viewstub.setInflatedId(View.NO_ID);
			if (viewstub.inflate() == null)
				viewstub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Linear search for this class in activity_000_classes by package-qualified name; with
		// entries ["Main", "Audio545299"] the index is 1, and no match gives -1.
		if (activityIndex == -1) {
			String classes[] = getResources()
					.getStringArray(
							R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int count = classes.length;
			int index = 0;
			do {
				if (index >= count) {
					activityIndex = -1;
					break;
				}
				if (className.equals(prefix + classes[index])) {
					activityIndex = index;
					break;
				}
				index++;
			} while (true);
		}
		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the info dialog was showing or a lookup was still
		// pending at save time.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) setTrackTitleText(statusText);
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// A recreated screen has already played the launch's track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved JSON, and any other playlist is built from the resource arrays and shown at once.
		// When a load is under way, for example after recreation during one, only the flags are
		// set and the coming broadcast supplies the list.
		if (!Audio545299_PlaylistManager
				.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A first launch that is not restoring the track-info dialog passes one day as the
				// maximum playlist age. When a dialog is being shown or restored, it passes zero
				// instead.
				long expandDelay = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(expandDelay);
			} else {
				Playlist.Builder expander = new Playlist.Builder(
						this);
				expander.path = "Audio545299/playlist_986849_856181_545299";

				expander.source = Playlist.Builder.Source.RESOURCES;

				Resources resources = getResources();
				String files[] = resources
						.getStringArray(R.array.Audio545299_track_files);
				String titles[] = resources
						.getStringArray(R.array.Audio545299_track_titles);
				String descriptions[] = resources
						.getStringArray(R.array.Audio545299_track_descriptions);
				String types[] = resources
						.getStringArray(R.array.Audio545299_track_types);
				expander.setTracks(files, titles, descriptions, types);
				expander.type = Playlist.Type.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClass = getClass().getName();
				currentPlaylist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio545299_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// The volume keys control the music stream, so they set the playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsHelper.loadContentAd(this,
				findViewById(R.id.contentAdLayout));
		// The rotation is read once here.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
		// -1 takes the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. OK and cancel both clear showingTrackInfo.
	 * Cancelling the progress dialog stops the task and removes the dialog, so the next showDialog
	 * builds it again and runs its prepare step.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(
								DialogInterface dialoginterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(
								DialogInterface dialoginterface) {
							showingTrackInfo = false;
						}
					}).create();

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialoginterface) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			return progressdialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Each section of the info dialog (artist, album, year, stream status, description) is shown
	 * with its heading and divider only when its text is non-empty, and hidden as a group
	 * otherwise. A missing title is replaced with the track_has_no_title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				boolean hasText = trackInfoTitle != null
						&& trackInfoTitle.length() > 0;
				String s;
				if (hasText) s = trackInfoTitle;
				else s = getString(R.string.track_has_no_title);
				TextView t = trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					t.setText(s);
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View view1 = trackInfoView.findViewById(R.id.artist_line);
				TextView text = trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);

					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (view1 != null)
						view1.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				view = trackInfoView
						.findViewById(R.id.album_heading);
				view1 = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (view1 != null) view1.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (view1 != null) view1.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				view = trackInfoView
						.findViewById(R.id.year_heading);
				view1 = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);

					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);

					if (view1 != null)
						view1.setVisibility(View.GONE);

					if (text != null) text.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view1 = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);

					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);

					if (view1 != null)
						view1.setVisibility(View.GONE);

					if (text != null) text.setVisibility(View.GONE);
				}
				view = trackInfoView
						.findViewById(R.id.description_heading);
				view1 = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);

					if (view1 != null)
						view1.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollview = trackInfoView
								.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the description has been laid out;
						// scrolling earlier has no height to scroll into.
						if (scrollview != null) scrollview.post(new Runnable() {

							@Override
							public final void run() {
								scrollview
										.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (view1 != null)
						view1.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A stream not known to fail gets a StreamInfoTask; a stream that failed before
				// shows the dialog at once with an empty result, that is, title and description
				// only.
				if (item.type.isStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {

							@Override
							public void onInfoLoaded(PlaylistResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onInfoFailed() {
								// Storing the failed uri makes isNewHtml reject this stream on the
								// next attempt.
								lastBadHtml = item.uri;
								showTrackInfo(item, PlaylistResult.empty());
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, PlaylistResult.empty());
					return;
				}
				// Non-streams use tag lookups: AssetInfoTask for bundled assets, UrlInfoTask
				// otherwise. A failed lookup clears the pending state and runs ShowTrackInfoError.
				trackInfoItem = item;
				InfoTask.Listener listener = new InfoTask.Listener() {

					@Override
					public void onInfoLoaded(String title, String album,
							String artist, String year) {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						infoTask = null;
						trackInfoItem = null;
						trackInfoTitle = title != null && title.length() > 0 ? title
								: item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}

					@Override
					public void onInfoFailed() {
						infoTask = null;
						trackInfoItem = null;
						new ShowTrackInfoError(Audio545299.this).run();
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetinfotask = new AssetInfoTask(listener);
					infoTask = assetinfotask;
					try {
						String uri = item.uri;
						// Asset paths are relative to the playlist folder when one is set. A playlist
						// still loading has none, and the lookup then fails as an unreadable item.
						String foldername = currentPlaylist != null ? currentPlaylist.folder : null;
						String path = foldername != null && !"".equals(foldername)
								? foldername + "/" + uri : uri;
						assetinfotask.execute(getAssets().openFd(path));
						return;
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						// The dialog removal and toast are posted to mainHandler, just like the
						// success path.
						if (mainHandler != null) mainHandler
								.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showToast(getString(R.string.error_could_not_get_selected_item));
									}
								});
						return;
					}
				}
				UrlInfoTask urlTask = new UrlInfoTask(listener);
				infoTask = urlTask;
				urlTask.execute(item.uri);
				return;
			}
			// With no pending item the progress dialog is simply removed.
			if (mainHandler != null) mainHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Share becomes an always-shown action icon when enabled. Refresh is kept only for expandable
	 * playlists and replays a pending animation, because the menu item did not exist when the
	 * animation was asked for.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuitem != null) {
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.buildOptionsMenu(menuinflater, menu);
	}

	/**
	 * A running info task is cancelled so its callback does not reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {

		boolean handled = false;
		switch (menuitem.getItemId()) {
		// Scrolls to the service's current index only when the service plays or pauses this list;
		// otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (isPlayingCurrentPlaylist() && layoutManager != null
					&& (audioService.isPlaying() || audioService.isPaused()))
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getString(R.string.Audio545299_activity_title);
			handled = true;
			break;

		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		// Share text prefers the service's now-playing text plus a shareable uri; without a track
		// in the service it uses this list's current item; if both yield nothing, it says the user
		// is listening to this screen's title.
		case R.id.share: {
			String songText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					songText = getString(R.string.listening_to, title);
				AudioItem audioitem = audioService.getCurrentItem();
				if (audioitem != null && audioitem.isShareableUrl()) {
					if (songText.length() > 0) songText = songText + " ";
					songText = songText + audioitem.uri;
				}
			} else if (currentPlaylist != null
					&& currentPlaylist.getCurrentIndex() != -1)
				songText = buildNowPlayingText(currentPlaylist.getCurrentItem());
			String text = songText.length() == 0 ? getString(
					R.string.listening_to,
					ActivityTitles.getTitle(this, activityIndex)) : songText;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) startService(new Intent(
					audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		default:
			break;
		}
		if (!handled) return super.onOptionsItemSelected(menuitem);
		else return true;
	}

	/**
	 * For expandable playlists the manager's status decides: EXPANDED runs the expansion again,
	 * SAVED reloads the file with a one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsHelper.reset();
			PlaylistStatus playliststatus = Audio545299_PlaylistManager
					.loadStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playliststatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scroll position and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Checks the submenu entries that match the stored modes, so the menu agrees with the
	 * indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the menu codes, mapped here to RingtoneManager types; only a granted
	 * first result sets the sound. Pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENUITEM_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
			break;
		case MENUITEM_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MENUITEM_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingItem = -1;
	}

	/**
	 * Binds the audio service with a START intent unless bound or pending, binds the cache
	 * service, and registers the three receivers. onStop sets each receiver to null, so each start
	 * registers fresh ones. The final refresh shows idle controls until the connection callback
	 * refreshes them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.cynelia.antidogbarking.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra(
					"com.cynelia.antidogbarking.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.cynelia.antidogbarking.broadcast.STATE_CHANGED");
			intentfilter
					.addAction("com.cynelia.antidogbarking.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter
					.addAction("com.cynelia.antidogbarking.broadcast.POSITION_CHANGED");
			intentfilter
					.addAction("com.cynelia.antidogbarking.broadcast.TRACK_CHANGED");
			intentfilter
					.addAction("com.cynelia.antidogbarking.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager
					.registerReceiver(audioServiceReceiver,
							intentfilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.cynelia.antidogbarking.SetRingtoneService.RINGTONE_SET");
			intentfilter
					.addAction("com.cynelia.antidogbarking.SetRingtoneService.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(
					setRingtoneReceiver, intentfilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter
					.addAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter
					.addAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter
					.addAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter
					.addAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(
					playlistManagerReceiver, intentfilter);
		}
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services and unregisters all receivers. The cached views are dropped
	 * so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio545299_PlaylistManager
				.isSavingOrExpanding(this)) savePlaylist();
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The scroll offset is read from the live dialog view. Each key here must match the one read
	 * in onCreate, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) bundle.putParcelable(
				"GettingTrackInfo", trackInfoItem);
		bundle.putString(
				"LastBad7Html", lastBadHtml);
		bundle.putBoolean(
				"ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView
					.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription",
				trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		bundle.putBoolean("NeedRefreshAction",
				needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Set when the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Play gives the service this playlist and starts at its current index. Previous and next go
	 * through the service only while it plays this list; otherwise they just move this list's
	 * index and redraw, so the highlight moves without playing. The repeat button cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int i = view.getId();
		if (i == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int j = 0;
				if (currentPlaylist != null) j = currentPlaylist
						.getCurrentIndex();
				intent
						.putExtra(
								"com.cynelia.antidogbarking.extra.TRACK_INDEX",
								j);
				intent
						.putExtra(
								"com.cynelia.antidogbarking.extra.PLAYER_TYPE",
								0);
				startService(intent);
				getAnalyticsEventName();
				getString(R.string.Audio545299_activity_title);
			}
		} else if (i == R.id.pause) {
			if (audioService != null) startService(new Intent(
					audioService.getPauseAction(), null, this, audioService.getClass()));

		} else if (i == R.id.stop) {
			if (audioService != null) startService(new Intent(
					audioService.getStopAction(), null, this, audioService.getClass()));

		} else if (i == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (i == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (i == R.id.indicator_shuffle) {
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (i == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets the index, then takes the item from the adapter's playlist and does nothing without one
	 * or without a service. The same play intent is used to bind when unbound, so the connection
	 * callback refreshes the UI; when bound, the UI is refreshed here. Dropping trackTitleView
	 * makes refreshPlayerUi write the new track's title.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) currentPlaylist.setCurrentIndex(position);
		AudioItem trackitem = null;
		TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
		if (adapter != null && adapter.playlist != null) trackitem = adapter.playlist.getItem(position);
		if (trackitem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setPlayOnPrepared(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.cynelia.antidogbarking.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else refreshPlayerUi();
		}
	}

	/**
	 * Both LOADED and EXPANDED decide whether the service may take the new list before
	 * currentPlaylist is replaced: not when there is no service, nor when it holds a different
	 * non-null list. The new list gets the stored modes, is synced into the service and shown.
	 * Only LOADED saves it and refreshes the player, and only EXPANDED stops the refresh
	 * animation. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean serviceTakesPlaylist = true;
			String s = intent.getAction();
			if ("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(s)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(currentPlaylist)) serviceTakesPlaylist = false;
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loaded = Audio545299_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					currentPlaylist = loaded;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startProgressBlinking();
					}
				}
				return;
			}
			if ("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(s)) {
				expandPlaylist();
				return;
			}
			if ("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(s)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(currentPlaylist)) serviceTakesPlaylist = false;
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist expanded = Audio545299_PlaylistManager
						.getCurrentPlaylist();
				if (expanded != null) {
					currentPlaylist = expanded;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(s)
					&& "com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.ERROR"
							.equals(s)) {
				// Expansion errors and cancellations stop the refresh animation; saving and
				// loading errors leave the screen as it is. valueOf throws on a status that is not
				// a PlaylistStatus constant.
				String status = intent
						.getStringExtra("com.cynelia.antidogbarking.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
					case CANCELLED_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (!"com.cynelia.antidogbarking.SetRingtoneService.RINGTONE_SET"
					.equals(s)) {
				"com.cynelia.antidogbarking.SetRingtoneService.ERROR"
						.equals(s);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String s = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.cynelia.antidogbarking.broadcast.STATE_CHANGED"
					.equals(s)) {
				String state = intent
						.getStringExtra("com.cynelia.antidogbarking.extra.STATE");

				intent.getIntExtra("com.cynelia.antidogbarking.extra.PLAYER_TYPE",
						0);

				// valueOf throws on a missing or unknown state name. Preparing shows the pause
				// button and resets the progress, Stopped clears the title if one was shown,
				// Playing refreshes the whole player, and Paused starts the blinking label.
				switch (AudioService.State.valueOf(state)) {
				case Preparing:
					if (audioService != null)
						setTrackTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopProgressBlinking();
					if (seekBar != null) seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetProgress(Audio545299.this);
					updatePlayPauseButtons(false);
					stopProgressBlinking();
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track)))
						setTrackTitleText("");
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopProgressBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startProgressBlinking();
					break;

				default:
					break;
				}
				// The list is redrawn so each row's playing or paused marker follows the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.cynelia.antidogbarking.broadcast.POSITION_CHANGED"
					.equals(s)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.cynelia.antidogbarking.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter
							.format(position));
				}
			} else if ("com.cynelia.antidogbarking.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(s)) {
				s = intent
						.getStringExtra("com.cynelia.antidogbarking.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. When the service has stopped while a title
				// is shown, the title is blanked instead of updated.
				if (s == null || s.length() == 0) s = getString(
						R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					s = "";
				setTrackTitleText(s);
			} else if (!"com.cynelia.antidogbarking.broadcast.TRACK_CHANGED".equals(s)
					&& "com.cynelia.antidogbarking.broadcast.ERROR".equals(s)) {
				// Error messages replace the title; track-change broadcasts need nothing here.
				s = intent
						.getStringExtra("com.cynelia.antidogbarking.extra.ERROR_MESSAGE");
				if (s != null) setTrackTitleText(s);
			}
		}
	}

	/**
	 * The item id is the playlist position, and -1 means the item did not come from the track
	 * menu. Track info stores the item and shows the progress dialog, whose prepare step starts
	 * the lookup. The sound entries take the write-settings step first when needed, then the
	 * storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int playlistIndex = menuitem.getItemId();
		if (playlistIndex == -1) return super.onContextItemSelected(menuitem);
		int groupId = menuitem.getGroupId();
		if (groupId == MENUITEM_TRACK_INFO) {
			if (currentPlaylist != null) {
				AudioItem audioitem = currentPlaylist.getItem(playlistIndex);
				if (audioitem != null) {
					audioitem.type.isStream();
					trackInfoItem = audioitem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		// set when the action should be reported for analytics
		boolean logEvent = false;
		switch (groupId) {

		case MENUITEM_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(MENUITEM_RINGTONE, playlistIndex);
				} else {
					requestWriteSettingsPermission(MENUITEM_RINGTONE, playlistIndex);
				}
			}
			break;

		case MENUITEM_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(MENUITEM_NOTIFICATION, playlistIndex);
				} else {
					requestWriteSettingsPermission(MENUITEM_NOTIFICATION, playlistIndex);
				}
			}
			break;

		case MENUITEM_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(MENUITEM_ALARM, playlistIndex);
				} else {
					requestWriteSettingsPermission(MENUITEM_ALARM, playlistIndex);
				}
			}
			break;

		case MENUITEM_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (currentPlaylist != null) {
					AudioItem shareItem = currentPlaylist
							.getItem(playlistIndex);
					if (shareItem != null) {
						String text = buildNowPlayingText(shareItem);
						if (text.length() == 0) text = getString(
								R.string.listening_to,
								ActivityTitles.getTitle(
										this, activityIndex));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Builds a PendingIntent that plays the track once its download finishes, carrying the
		// playlist id, the manager's action prefix and a PendingIntent that reloads the playlist,
		// so the service can rebuild it after this screen is gone. Each PendingIntent gets its own
		// request code from IdGenerator, since a matching request code would make the system reuse
		// an existing PendingIntent.
		case MENUITEM_CACHE_AND_PLAY:
			if (currentPlaylist != null) {
				AudioItem audioitem = currentPlaylist.getItem(playlistIndex);
				if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isStream()) {
					int reqCode = IdGenerator.next();
					Playlist playlist = currentPlaylist;
					String title = audioitem.title;
					Intent playIntent = new Intent(
							"com.cynelia.antidogbarking.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.TRACK_INDEX",
									playlistIndex);
					playIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.PLAYER_TYPE",
									0);
					if (playlist != null) playIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.PLAYLIST_ID",
									playlist.playlistId);
					playIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.PLAYLIST_MANAGER_PREFIX",
									Audio545299_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) playIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.TITLE",
									title);
					Intent loadIntent = Audio545299_PlaylistManager
							.createLoadIntent(this, "Audio545299_playlist.json");
					playIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this,
							reqCode, playIntent, 0);
					if (autoPlayIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise a DOWNLOAD intent starts
					// it with the same autoplay data.
					if (audioCacheService != null) {
						audioCacheService.download(audioitem.uri, false, true,
								autoPlayIntent);
					} else {
						Intent downloadIntent = new Intent(
								"com.cynelia.antidogbarking.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent
								.putExtra(
										"com.cynelia.antidogbarking.extra.FROM_URI",
										audioitem.uri);
						downloadIntent
								.putExtra(
										"com.cynelia.antidogbarking.extra.AUTOPLAY",
										true);
						downloadIntent
								.putExtra(
										"com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
						startService(downloadIntent);
					}
					logEvent = true;
				}
			}
			break;

		// Like cache-and-play but without autoplay; the direct call returns at once.
		case MENUITEM_CACHE_TRACK:
			if (currentPlaylist != null) {
				AudioItem audioitem = currentPlaylist.getItem(playlistIndex);
				if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isStream()) {
					if (audioCacheService != null) {
						audioCacheService
								.download(audioitem.uri);
						return true;
					}
					Intent cacheIntent = new Intent(
							"com.cynelia.antidogbarking.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					cacheIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.FROM_URI",
									audioitem.uri);
					cacheIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.AUTOPLAY",
									false);
					startService(cacheIntent);
				}
			}
			break;

		// Only queued or downloading entries are cancelled, by a CANCEL intent to FileDownloader
		// that names the cache file the entry belongs to.
		case MENUITEM_STOP_CACHING:
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem audioitem = currentPlaylist.getItem(playlistIndex);
				if (audioitem != null) {
					String audioUri = audioitem.uri;
					if (audioCacheService.cache != null
							&& audioUri != null
							&& audioUri.length() > 0) {
						CacheItem.State stateCache = audioCacheService.cache
								.getState(audioUri);
						if (stateCache == CacheItem.State.QUEUED
								|| stateCache == CacheItem.State.DOWNLOADING) {
							Intent intentCache = new Intent(
									"com.cynelia.antidogbarking.FileDownloader.action.CANCEL",
									null, audioCacheService.getApplicationContext(),
									FileDownloader.class);
							intentCache
									.putExtra(
											"com.cynelia.antidogbarking.extra.FROM_URI",
											audioUri);
							intentCache
									.putExtra(
											"com.cynelia.antidogbarking.extra.TIMESTAMP",
											System.currentTimeMillis());
							intentCache
									.putExtra(
											"com.cynelia.antidogbarking.extra.AUDIO_CACHE_FILENAME",
											audioCacheService.currentFile);
							audioCacheService.startService(intentCache);
						}
					}
				}
			}
			break;

		case MENUITEM_PLAY:
		case MENUITEM_RESUME:
			playTrack(playlistIndex);
			logEvent = true;
			break;

		// Pause and stop act only when the position is the current track of this list in the
		// service.
		case MENUITEM_PAUSE:
			if (audioService != null && currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(playlistIndex)) {
				audioService.retryCount = 0;
				audioService.setPlayOnPrepared(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case MENUITEM_STOP:
			if (audioService != null && currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(playlistIndex)) {
				audioService.retryCount = 0;
				audioService.setPlayOnPrepared(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(stopIntent);
			}
			break;

		// For the current track the service seeks to 0 and the stored resume position is reset;
		// for any other track only the stored position is reset, so its next play starts from the
		// beginning.
		case MENUITEM_RESTART:
			if (audioService != null && currentPlaylist != null) {
				boolean restarted = false;
				if (currentPlaylist.isSameAs(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(playlistIndex)) {
					audioService.retryCount = 0;
					audioService.setPlayOnPrepared(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(
								currentPlaylist.getUri(playlistIndex), 0);
					}
					restarted = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(
							currentPlaylist.getUri(playlistIndex), 0);
					restarted = true;
				}
				if (restarted) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes the cached copy, through the bound service when there is one, otherwise with a
		// DELETE intent.
		case MENUITEM_REMOVE_CACHED_TRACK:
			if (currentPlaylist != null) {
				AudioItem audioitem = currentPlaylist.getItem(playlistIndex);
				if (audioitem != null) {
					if (audioCacheService != null) {
						audioCacheService
								.delete(audioitem.uri);
						return true;
					}
					Intent removeIntent = new Intent(
							"com.cynelia.antidogbarking.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					removeIntent
							.putExtra(
									"com.cynelia.antidogbarking.extra.FROM_URI",
									audioitem.uri);
					startService(removeIntent);
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuitem);
		}
		if (logEvent) {
			getAnalyticsEventName();
			getString(R.string.Audio545299_activity_title);
		}
		return true;
	}

	/**
	 * Field-by-field equality; Objects.equals accepts nulls on either side, and items and
	 * shuffleOrder are compared element by element through List.equals.
	 */
	private static boolean compareRemainingState(Playlist playlist,
			Playlist other) {
		return Objects.equals(playlist.type, other.type)
				&& Objects.equals(playlist.playlistId, other.playlistId)
				&& Objects.equals(playlist.source, other.source)
				&& Objects.equals(playlist.folder, other.folder)
				&& Objects.equals(playlist.shuffleMode, other.shuffleMode)
				&& Objects.equals(playlist.category, other.category)
				&& Objects.equals(playlist.repeatMode, other.repeatMode)
				&& Objects.equals(playlist.version, other.version)
				&& Objects.equals(playlist.items, other.items)
				&& Objects.equals(playlist.shuffleOrder, other.shuffleOrder);
	}

}
