/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as isLoading can query
 * it from outside the service. The loaded or expanded playlist is held in a static field that
 * later EXPAND and SAVE requests work on, so a LOAD or setCurrentPlaylist has to come first.
 * CANCEL is caught in onStartCommand on the main thread to flag and stop the loader or expander
 * mid-request.
 */
package com.cynelia.antidogbarking;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545299_PlaylistManager extends IntentService {
	/**
	 * Preference key under which setStatus stores the enum name and loadStatus reads it back.
	 */
	private static final String STATUS_PREFERENCE = "STATUS";
	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
	 * outlives any single service instance in the process.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; it is never reset, so after a CANCEL this instance refuses further loads and
	 * expands.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each request; volatile so onStartCommand and onDestroy on the main thread see
	 * the object the worker is using and can cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio545299_PlaylistManager() {
		super("Audio545299_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent("com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.LOAD", null, context, Audio545299_PlaylistManager.class);
		loadIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Every action and broadcast action string this service uses begins with this prefix.
	 */
	public static String getActionPrefix() { return "com.cynelia.antidogbarking.Audio545299.PlaylistManager."; }

	/**
	 * Returns a playlist only when the loader ends neither finished nor in ERROR and the data is
	 * not too old; exceptions and staleness leave a matching status, while other failures return
	 * null with the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) { try {
			// The time is taken before loading, so age runs from loadedAt to the start of this
			// call.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			if(!playlistLoader.isFinished() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.ERROR) {
				long age = now - playlistLoader.loadedAt;
				// Example: maxAgeMillis 86400000 and loadedAt 90000000 ms before now gives age
				// 90000000, so the result is STALE; a negative age, meaning loadedAt lies after
				// now, is stale too.
				if((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null; }
				playlist = new Playlist(playlistLoader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist; }
		} catch (FileNotFoundException notFoundException) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} }
		return playlist;
	}

	/**
	 * Reads the same preferences file setStatus writes and returns UNKNOWN when nothing is stored;
	 * valueOf accepts only enum names, which is all setStatus stores.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.cynelia.antidogbarking.Audio545299.PlaylistManager", Context.MODE_PRIVATE);
		if((preferences != null) && (preferences.contains(STATUS_PREFERENCE)))
			playlistStatus = PlaylistStatus.valueOf(preferences.
					getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A null playlist or a null or empty name ends at ERROR_SAVING without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String fileName) { if((playlist == null) || (fileName == null) || ("".equals(fileName))) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
		return; }
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) {
			return; }
		try {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVING;
			DataOutputStream outputStream = null;
			try {
				// Writes a private app file named fileName, replacing any earlier contents.
				outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
				playlistLoader.write(outputStream);
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.DONE;
			} catch (IOException writeException) {
				// The loader is marked ERROR and the exception rethrown to the outer catch, which
				// turns it into ERROR_SAVING and an error broadcast.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.ERROR;
				throw writeException;
			} finally {
				// The nested finally makes close run even when flush throws; an exception from
				// either also reaches the outer catch.
				if (outputStream != null) {
					try {
						outputStream.flush();
					} finally {
						outputStream.close();
					}
				}
			}
			// Reached only when writing and closing succeeded; the early return keeps the error
			// broadcast below from also firing.
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME", fileName);
			broadcaster.sendBroadcast(savedIntent);
			return;
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a loadStatus call elsewhere sees the new value once this
	 * returns; callers set the status before broadcastError because that method copies it.
	 */
	private void setStatus(PlaylistStatus newStatus) { status = newStatus;
	SharedPreferences preferences = getSharedPreferences("com.cynelia.antidogbarking.Audio545299.PlaylistManager", Context.MODE_PRIVATE);
	if(preferences != null) {
	SharedPreferences.Editor editor = preferences.edit();
	if(editor != null) {
	editor.putString(STATUS_PREFERENCE, newStatus.name());
	editor.commit(); }}
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String fileName, String playlistId) { Intent errorIntent = new Intent();
	errorIntent.setAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.ERROR");
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	errorIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.STATUS", status.name());
	if(fileName != null)
	errorIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME", fileName);
	if(playlistId != null)
	errorIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) { return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = loadStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = loadStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path depends on this being set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless the recorded status is SAVING, a loader still loading or saving is flagged
		// CANCELLED, and an expander still starting or running is cancelled.
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				((playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING) ||
						(playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING)))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if((playlistExpander != null) && (
				(playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) ||
						(playlistExpander.state == Playlist.PlaylistExpander.ExpandState.STARTING)))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) { if(intent != null) {
	String action = intent.getAction();
	if("com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.LOAD".equals(action)) {

		// LOADING holds while work runs and is then replaced by the outcome.
		setStatus(PlaylistStatus.LOADING);
		String fileName = intent.getStringExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME");
		long maxAgeMillis = intent.getLongExtra("com.cynelia.antidogbarking.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

		if((fileName != null) && (!"".equals(fileName))) {
			Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
			// The result counts only if no CANCEL arrived, the loader did not end finished and no
			// expander was cancelled; otherwise the outcome is CANCELLED_LOADING.
			if((!cancelled) && ((playlistLoader == null) ||
					(!playlistLoader.isFinished())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {

				// A null result goes out as PLAYLIST_NOT_LOADED carrying whatever status
				// loadPlaylist left, such as STALE or NOT_FOUND.
				if(loadedPlaylist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
				if(loadedPlaylist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current only on success, so a failed load keeps the
					// previous one.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME", fileName);
					loadedIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
					broadcaster.sendBroadcast(loadedIntent);
				}
				return;
			}

			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);
			return;
		}
		// A null or empty file name gives ERROR_LOADING.
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(fileName, null);
		return;
	}
	if("com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.EXPAND".equals(action)) {

		setStatus(PlaylistStatus.EXPANDING);
		// Expansion works on this snapshot, so a setCurrentPlaylist call during the request does
		// not change its source.
		Playlist originalPlaylist = currentPlaylist;
		String playlistId = null;
		if(originalPlaylist != null) {
		playlistId = originalPlaylist.playlistId;
		// All four array resource IDs must be supplied; the default 0 names no resource, so
		// getStringArray would throw.
		int filesResId = intent.getIntExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILES_RES_ID", 0);
		int titlesResId = intent.getIntExtra("com.cynelia.antidogbarking.PlaylistManager.extra.TITLES_RES_ID", 0);
		int descriptionsResId = intent.getIntExtra("com.cynelia.antidogbarking.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		int trackTypesResId = intent.getIntExtra("com.cynelia.antidogbarking.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		String fileName = intent.getStringExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME");
		// Only an empty name disables saving; a null name with SAVE_AFTER_EXPANDING set reaches
		// savePlaylist, which then reports ERROR_SAVING.
		boolean emptyFileName = "".equals(fileName);
		boolean saveAfterExpanding = false;
		if(!emptyFileName) {
			saveAfterExpanding = intent.getBooleanExtra("com.cynelia.antidogbarking.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		}
		Playlist expandedPlaylist = null;
		if(!cancelled) {
			if(originalPlaylist != null) {
			Resources resources = getResources();
			if(resources != null) {
			playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.baseUrl);
			if(playlistExpander != null) {
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			// The expander is seeded with the current playlist's four arrays before expand
			// receives the resource arrays; build yields a new Playlist.
			playlistExpander.fileNames = originalPlaylist.fileNames;
			playlistExpander.descriptions = originalPlaylist.descriptions;
			playlistExpander.titles = originalPlaylist.titles;
			playlistExpander.trackTypes = originalPlaylist.trackTypes;
			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			}}}
			} else {
			// A CANCEL received before expansion started ends here, reporting the original
			// playlist's id.
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, originalPlaylist.playlistId);
			return;
		}
		// A cancel during expand takes precedence over any result.
		if((playlistExpander != null) && (playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if(expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if(expandedPlaylist != null) {
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.cynelia.antidogbarking.Audio545299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				expandedIntent.putExtra("com.cynelia.antidogbarking.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
				broadcaster.sendBroadcast(expandedIntent);
			}
			// Saving runs in the same request after the broadcast, so its SAVED or error broadcast
			// follows PLAYLIST_EXPANDED.
			if(saveAfterExpanding) {
				savePlaylist(expandedPlaylist, fileName);
				return;
			}

		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
			return;
		}
		// Reached when there is no current playlist, so no id can be reported.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	}

	if("com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.SAVE".equals(action)) {
		// Saves whatever playlist is current at this moment; if none was loaded, expanded or set,
		// savePlaylist reports ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, intent.getStringExtra("com.cynelia.antidogbarking.PlaylistManager.extra.FILENAME"));
		return;
	}
	// Nothing to do here, because onStartCommand already acted on the CANCEL before queuing it.
	if("com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.CANCEL".equals(action))
			return;
}	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled on the main thread because onHandleIntent takes intents one at a time
		// and would only see it after the running request finished.
		if((intent != null) && ("com.cynelia.antidogbarking.Audio545299.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			// The intent still goes to super below, so it is queued as well and reaches
			// onHandleIntent, which ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
