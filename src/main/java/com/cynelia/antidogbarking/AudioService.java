/*
 * Plays one playlist on the main thread. Start commands pick a track, startTrack builds a fresh
 * MediaPlayer for it from an asset, a cached copy or the network, and the prepared, completion and
 * error listeners drive each following step. A PLAY for a playlist the service does not hold fires
 * the load intent that came with it and waits; the playlist manager then hands the loaded playlist
 * back through the static instance. Playback positions are kept in the shared audio_cache.dat map
 * so that a track resumes where it stopped. Each state change is mirrored into the playlist and
 * sent as a local broadcast.
 */
package com.cynelia.antidogbarking;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist, one MediaPlayer at a time. It is started with the actions
 * below and bound by the screen, and reports through local broadcasts.
 */
public class AudioService extends Service {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.cynelia.antidogbarking.audio.action.";
	private static final String BROADCAST_PREFIX = "com.cynelia.antidogbarking.broadcast.";
	private static final String EXTRA_PREFIX = "com.cynelia.antidogbarking.extra.";
	/**
	 * fail restarts a network source only while retryCount is below this; since retryCount only
	 * grows, at most three restarts are made.
	 */
	private static final int MAX_RETRIES = 3;

	/** The running instance, which the playlist manager hands loaded playlists to. */
	private static volatile AudioService instance;

	public int retryCount;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	/**
	 * True only after the current player has called onPrepared; position, duration and seek calls
	 * give -1 or do nothing until then.
	 */
	private boolean prepared;
	/**
	 * Set when the current track plays from its network address rather than from an asset or a
	 * cached file; only such tracks are retried.
	 */
	private boolean streaming;
	private AudioItem currentItem;
	private State state = State.Stopped;
	// A PLAY for a playlist the service does not hold waits here until the playlist is handed over.
	private boolean playOnPrepared;
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/**
	 * Expanded playlists take the same path as loaded ones.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	/** The playlist manager calls from its worker thread, so the service takes it on the main one. */
	private static void handOver(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.takePlaylist(loaded);
			}
		});
	}

	/**
	 * Takes the playlist it waits for, or a fresh copy of the one it holds (keeping the playing
	 * track current), or any playlist when it holds none.
	 */
	private void takePlaylist(Playlist loaded) {
		// The playlist a waiting PLAY expects is always taken; otherwise a playlist that differs
		// from the one held is refused.
		boolean waited = playOnPrepared && loaded.playlistId != null
				&& loaded.playlistId.equals(pendingPlaylistId);
		if (!waited && playlist != null && !playlist.isSameAs(loaded)) return;
		// Points the fresh copy at the track now playing, so a reload does not jump to another
		// track; with no match the copy keeps its own index.
		if (currentItem != null) {
			for (int i = 0; i < loaded.size(); i++) {
				if (AudioItem.isSame(loaded.getItem(i), currentItem)) {
					loaded.setCurrentIndex(i);
					break;
				}
			}
		}
		setPlaylist(loaded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer(true);
		// Cleared only when no newer instance has taken its place, so handOver never reaches a
		// destroyed service.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action, START among them, changes nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// NEXT and PREVIOUS start a track only when the playlist reports a move; otherwise
			// nothing changes.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				startTrack(playlist.getCurrentIndex());
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous())
				startTrack(playlist.getCurrentIndex());
		}
		// START only keeps the service running.
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent) {
		// Without TRACK_INDEX the current index is used, or -1 with no playlist; play turns -1
		// into 0.
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
				playlist != null ? playlist.getCurrentIndex() : -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// A different playlist id defers the play: the index is kept, the load intent is sent, and
		// setPlaylist plays the track once that playlist arrives. Without a load intent the
		// request is dropped.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent == null) return;
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			playOnPrepared = true;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent leaves nothing to wait for, so the waiting play is
				// dropped.
				playOnPrepared = false;
			}
			return;
		}
		play(index);
	}

	private void play(int index) {
		// With no current track the first one plays.
		if (index < 0) index = 0;
		if (playlist == null || !playlist.isValidIndex(index)) return;
		// Picking the loaded track again does not restart it: a paused track resumes, or goes back
		// to Preparing if its player is not ready yet, and a playing track carries on.
		if (player != null && AudioItem.isSame(playlist.getItem(index), currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == State.Paused) {
				if (prepared) player.start();
				setState(prepared ? State.Playing : State.Preparing);
			}
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		// The old player is released first, with its position saved, so at most one player exists
		// at a time.
		releasePlayer(true);
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		if (currentItem == null) {
			stop();
			return;
		}
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			if (currentItem.isAsset()) {
				// Asset paths are relative to the playlist's folder; for example, folder "tracks"
				// and uri "a.mp3" open "tracks/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				// Streams always play from the network; other web tracks use a cached copy when
				// one exists, and streaming is set only when there is none.
				String source = currentItem.type.isStream() ? null : cachedPath(currentItem.uri);
				streaming = source == null;
				player.setDataSource(source != null ? source : currentItem.uri);
			}
		} catch (Exception e) {
			// Any failure to open the source goes through fail, which may retry a network source
			// or stop with an error broadcast.
			fail();
			return;
		}
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcastText("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
		// Preparation runs asynchronously; preparedListener starts playback later unless a pause
		// comes first.
		player.prepareAsync();
	}

	/** The full path of the track's copy in the shared cache, or null when there is none. */
	private static String cachedPath(String uri) {
		// The shared cache is found by its file name; while no map is registered under it, web
		// tracks stream.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map == null || !map.isCached(uri)) return null;
		String path = map.getPath(uri);
		// A record marked cached whose file no longer exists is ignored, so the track streams
		// instead.
		return path != null && path.length() > 0 && new File(path).exists() ? path : null;
	}

	private void pause() {
		if (state == State.Playing) {
			// Pausing saves the position, so a later fresh player for this track resumes from
			// there.
			player.pause();
			recordPosition(player.getCurrentPosition());
			setState(State.Paused);
		} else if (state == State.Preparing) {
			// There is nothing to pause yet; the new state is enough, because onPrepared starts
			// playback only while the state is still Preparing.
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer(true);
		currentItem = null;
		setState(State.Stopped);
		broadcastText("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "");
		// Stopping also ends the service itself.
		stopSelf();
	}

	/** Reports that the current track cannot be played, retrying a network source a few times. */
	private void fail() {
		// Only network sources are retried, by rebuilding the player for the same index; assets
		// and cached files fail at once.
		if (streaming && playlist != null && retryCount < MAX_RETRIES) {
			retryCount++;
			startTrack(playlist.getCurrentIndex());
			return;
		}
		// The title is read before stop clears the current track, because the error message needs
		// it.
		String title = getNowPlayingText();
		// A failed player is released without saving its position, and stop then finds no player
		// left to release.
		releasePlayer(false);
		stop();
		broadcastText("ERROR", "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
	}

	private void releasePlayer(boolean record) {
		if (player == null) return;
		// Only a prepared player has a position worth saving.
		if (record && prepared) recordPosition(player.getCurrentPosition());
		player.release();
		player = null;
		prepared = false;
	}

	private void recordPosition(int ms) {
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map != null && currentItem != null) map.setPosition(currentItem.uri, ms);
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Callbacks from a player that has already been replaced are ignored.
			if (mp != player) return;
			prepared = true;
			AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
			int position = map != null ? map.getPosition(currentItem.uri) : 0;
			// A stored position resumes the track, for example at 42000 ms of a 180000 ms track;
			// 0, or a position at or past the end, starts from the beginning.
			if (position > 0 && position < mp.getDuration()) mp.seekTo(position);
			// A pause while preparing leaves the track ready but not playing.
			if (state != State.Preparing) return;
			mp.start();
			setState(State.Playing);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) return;
			// A finished track starts from the beginning next time.
			recordPosition(0);
			// The finished player is dropped without saving, which would otherwise overwrite the 0
			// just stored.
			releasePlayer(false);
			// next with COMPLETED decides whether playback goes on; when it reports no move, the
			// service stops.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
				startTrack(playlist.getCurrentIndex());
			else
				stop();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player) fail();
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	private void setState(State newState) {
		state = newState;
		// The playlist carries the state as well, so code that reads the playlist sees the same
		// value.
		if (playlist != null) playlist.playerState = newState;
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
	}

	private void broadcastText(String action, String extra, String text) {
		broadcast(new Intent(BROADCAST_PREFIX + action).putExtra(EXTRA_PREFIX + extra, text));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void seekTo(int ms) {
		// A seek before onPrepared is ignored and sends no broadcast.
		if (!prepared) return;
		player.seekTo(ms);
		broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
				.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/** True when the current track plays from its address on the network. */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public int getCurrentPosition() {
		// -1 means the value is unknown because the player is not prepared yet.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** The current track's title, else its address; empty with no track. */
	public String getNowPlayingText() {
		if (currentItem == null) return "";
		String title = currentItem.title;
		return title != null && title.length() > 0 ? title : currentItem.uri;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Also plays the waiting track when this is the playlist a PLAY waits for. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		// The flag is cleared before play, so the waiting request runs only once.
		if (playOnPrepared && newPlaylist != null && newPlaylist.playlistId != null
				&& newPlaylist.playlistId.equals(pendingPlaylistId)) {
			playOnPrepared = false;
			play(pendingIndex);
		}
	}

	/** False drops a PLAY that waits for its playlist. */
	public void setPlayOnPrepared(boolean play) {
		playOnPrepared = play;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, the last mode passed to setRepeatMode is reported; setRepeatMode
		// keeps both copies in step.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * onStartCommand compares each incoming action with these getters, and it reacts only to the
	 * five they return.
	 */
	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}
}
