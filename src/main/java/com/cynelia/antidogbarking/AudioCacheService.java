/*
 * Keeps an in-memory AudioCacheMap for the currently open cache file, starts the download, save,
 * load and update services, and relays their outcomes as AudioCache.broadcast.* intents over a
 * LocalBroadcastManager. Four receivers, registered in onCreate, react to broadcasts from
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. They update the map,
 * the pending URL set and the activeDownloads counter. The service runs in the foreground from the
 * moment a download is queued. When the counter falls back to zero, the map is saved if it changed
 * and the foreground notification is removed. A static registry maps file names to maps and is
 * shared by every instance, so a map handed to the saver or merged from another file stays
 * reachable by name.
 */
package com.cynelia.antidogbarking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Created lazily by registerMap and null until the first registration. Being static, entries
	 * outlive any one service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Null or empty keys are ignored. A null map removes the entry, so a single call can either
	 * publish or withdraw a map.
	 */
	public static void registerMap(String key, AudioCacheMap map) {
		if ( key != null && key.length() > 0 ) {
			if ( cacheMaps == null ) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if ( cacheMaps != null ) {
				if ( map != null ) {
					cacheMaps.put(key, map);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Writes "notfound_"+key as true in the private preferences file "AudioCacheService". apply()
	 * commits in the background, and a null or empty key writes nothing.
	 */
	private static void markNotFound(Context context, String key) {
		if ( key != null && key.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor edit = prefs.edit();
				if ( edit != null ) {
					edit.putBoolean("notfound_"+key, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes and falls back to false. The key must not be null,
	 * because length() is called on it without a check.
	 */
	static boolean isNotFound(Context context, String key) {
		boolean notFound = false;
		if ( key.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if ( prefs != null ) {
				notFound = prefs.getBoolean("notfound_"+key, false);
			}
		}

		return notFound;
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles loader results. In merge mode the loaded file is absorbed into the current cache.
	 * Otherwise the result only counts when it matches currentFile or loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.cynelia.antidogbarking.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");

				if ( filename != null && filename.length() > 0 ) {
					// Merge mode, for example with currentFile "a" and filename "b": the map
					// registered for "b" absorbs the in-memory map of "a" and becomes the cache.
					// It is then registered under "a", file "b" is deleted, "b" is flagged not
					// found and dropped from the registry, and LOADED("b") is sent.
					boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.antidogbarking.extra.MERGE_AND_DELETE",false);
					if ( mergeAndDelete ) {
						boolean doDelete = false;
						// Merging the current file into itself is ruled out, and so is a file
						// whose map was never registered, since getCacheMap then returns null.
						if ( filename != null && filename.length() > 0 && !filename.equals(currentFile) ) {
							AudioCacheMap otherMap = getCacheMap(filename);
							if ( otherMap != null ) {
								// Resolved in the app's private files directory, the same place
								// Context file streams use.
								File file = getFileStreamPath(filename);

								if ( otherMap != null ) {
									otherMap.deleteListener = deleteListener;
									otherMap.statusListener = statusListener;

									// merge is skipped when both names already point at the same
									// map object, or when no current map exists.
									if ( otherMap != cache && cache != null ) {
										otherMap.merge(cache);
									}

									cache = otherMap;

									// From here on the merged map stands for currentFile, so the
									// next save of currentFile writes the combined content.
									registerMap(currentFile,cache);
								}

								String path = file.getAbsolutePath();
								if ( file.exists() ) {
									// The callback ignores the outcome; whether or not the delete
									// works, the file is still flagged not found below.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
										@Override
										public void onComplete(boolean success) {
										}
									});

									deleteTask.execute(path);
								}

								markNotFound(AudioCacheService.this,filename);

								if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
									cacheMaps.remove(filename);
								}

								doDelete = true;
							}
						}
						// doDelete is only true when a registered map was merged, so nothing is
						// announced for unknown files.
						if ( doDelete ) {
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
					} else {
						if ( filename.equals(currentFile)) {
							// With merge set to true, the map registered for the file is adopted
							// and absorbs whatever the in-memory cache held before the load.
							setCurrent(filename, true);
							if ( filename != null && filename.equals(pendingFile) ) {
								pendingFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
						// loadingFile is cleared even for a file that is not current, so load()
						// accepts that name again afterwards.
						if ( filename.equals(loadingFile) ) {
							loadingFile = "";
						}
					}
				}
			} else if ( "com.cynelia.antidogbarking.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");
				// A cancel is only reported for the load this service started; stale cancels are
				// ignored.
				if ( filename != null && filename.equals(loadingFile) ) {
					sendCancelled(filename);
					loadingFile = "";
				}
			} else if ( "com.cynelia.antidogbarking.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.antidogbarking.extra.MERGE_AND_DELETE",false);
				// In merge mode a missing file is only flagged, and no error reaches listeners.
				if ( mergeAndDelete ) {
					markNotFound(AudioCacheService.this,filename);
				} else {
					if ( filename != null && filename.equals(loadingFile) ) {
						sendError();
						loadingFile = "";
					}
				}
			} else if ( "com.cynelia.antidogbarking.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.antidogbarking.extra.MERGE_AND_DELETE",false);
				// Errors during a merge load are silent. Only a failure of the tracked load
				// produces an ERROR broadcast.
				if ( !mergeAndDelete ) {
					if ( filename != null && filename.equals(loadingFile) ) {
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Reacts to the updater, which records downloads into cache files other than the current one.
	 * It shares the pending and counter bookkeeping used for downloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.cynelia.antidogbarking.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
				String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.KEY");
				if ( url != null && url.length() > 0 ) {
					String path = intent.getStringExtra("com.cynelia.antidogbarking.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.cynelia.antidogbarking.extra.AUTOPLAY",false);
					if ( autoplay ) {
						// The autoplay intent fires before any bookkeeping. A CanceledException
						// from a PendingIntent that is no longer valid is swallowed.
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT");
						if ( autoplayIntent != null ) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only URLs in pendingUrls take part in the counter. Others are still
					// announced as downloaded at the else branch.
					if ( isPendingUrl(url) ) {
						if ( pendingUrls != null ) {
							pendingUrls.remove(url);
							if ( pendingUrls.isEmpty() ) {
								// The set is dropped when it empties, and addPending recreates it
								// on demand.
								pendingUrls = null;
							}
						}
						sendDownloaded(url, path);
						activeDownloads--;
						// The counter is clamped at zero. When the last tracked download ends, the
						// map is saved if dirty and stopForeground(true) also removes the
						// notification.
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						sendDownloaded(url, path);
					}
				}
			} else if ( "com.cynelia.antidogbarking.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
				String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.KEY");
				if ( url != null && url.length() > 0 ) {
					// Cancellations for untracked URLs leave the counter unchanged and send no
					// broadcast.
					if ( isPendingUrl(url) ) {
						if ( pendingUrls != null ) {
							pendingUrls.remove(url);
							if ( pendingUrls.isEmpty() ) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ( "com.cynelia.antidogbarking.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
				String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.KEY");
				if ( url != null && url.length() > 0 ) {
					// Updater errors only release the tracked slot; unlike downloader errors, no
					// ERROR broadcast is sent.
					if ( isPendingUrl(url) ) {
						if ( pendingUrls != null ) {
							pendingUrls.remove(url);
							if ( pendingUrls.isEmpty() ) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Tracks downloads that the FileDownloader service reports. mine is true when the download was
	 * started for currentFile. Downloads for other files still update this cache whenever the URL
	 * is also present in it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.AUDIO_CACHE_FILENAME");
			boolean mine = filename != null && filename.equals(currentFile);

			if ("com.cynelia.antidogbarking.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( mine || cache.contains(url) ) {
						String path = intent.getStringExtra("com.cynelia.antidogbarking.extra.TO_PATH");
						cache.setStatus(url, CacheItem.Status.DOWNLOADING);
						// Registers the URL as pending so that its terminal broadcast later
						// releases a counter slot and triggers the save check.
						addPending(url);
						sendDownloading(url, path);
					}
				}
			} else if ("com.cynelia.antidogbarking.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( mine || cache.contains(url) ) {
						String path = intent.getStringExtra("com.cynelia.antidogbarking.extra.TO_PATH");
						// The entry is flagged cached before its status changes, so anyone
						// reacting to the DOWNLOADED status already sees isCached true.
						cache.setCached(url, true);
						cache.setStatus(url, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.cynelia.antidogbarking.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URL leaves pendingUrls below, because isPendingUrl
						// would return false afterwards.
						boolean doStopForeground = mine || isPendingUrl(url);

						if ( pendingUrls != null ) {
							pendingUrls.remove(url);
							if ( pendingUrls.isEmpty() ) {
								pendingUrls = null;
							}
						}
						sendDownloaded(url, path);

						if ( doStopForeground ) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// This runs even when the URL was also in the current cache, so a URL shared
					// by two files ends up recorded in both.
					if ( !mine ) {
						// downloaded for another cache file: let the updater record it there
						String path = intent.getStringExtra("com.cynelia.antidogbarking.extra.TO_PATH");
						// All three values must be non-empty, or the other file is not updated.
						if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
							Intent updaterIntent = new Intent("com.cynelia.antidogbarking.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// The original extras are copied first, so the three puts below
								// override any keys they share.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.cynelia.antidogbarking.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.cynelia.antidogbarking.extra.KEY", url);
							updaterIntent.putExtra("com.cynelia.antidogbarking.extra.PATH", path);

							// startForegroundService is used because the updater is started from
							// the background; on newer Android it must call startForeground soon
							// after.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.cynelia.antidogbarking.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( mine || cache.contains(url) ) {
						long bytesRead = intent.getLongExtra("com.cynelia.antidogbarking.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.cynelia.antidogbarking.extra.TOTAL_BYTES", 0);
						String path = intent
								.getStringExtra("com.cynelia.antidogbarking.extra.TO_PATH");
						String title = "";
						if (path != null) {
							title = path;
							// The title is the last path segment, split on '/' and then on '\\'.
							// For example, "/cache/audio/x1.mp3" gives "x1.mp3"; a path with
							// neither separator is used whole.
							int sepPos = path.lastIndexOf('/');
							if (sepPos < 0) {
								sepPos = path.lastIndexOf('\\');
							}
							if (sepPos >= 0) {
								title = path.substring(sepPos + 1);
							}
						}

						// The shared builder is updated and posted under the same id that
						// startForeground uses, so progress replaces the foreground notification.
						// Byte counts above Integer.MAX_VALUE are truncated by the int casts.
						Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) bytesTotal, (int) bytesRead, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.cynelia.antidogbarking.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( mine || cache.contains(url) ) {
						cache.setStatus(url, CacheItem.Status.CANCELLED);
						// A download for the current file releases a slot even when it was never
						// added to pendingUrls.
						if ( mine || isPendingUrl(url) ) {
							if ( pendingUrls != null ) {
								pendingUrls.remove(url);
								if ( pendingUrls.isEmpty() ) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.cynelia.antidogbarking.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( mine || cache.contains(url) ) {
						cache.setStatus(url, CacheItem.Status.ERROR);
						String err = intent.getStringExtra("com.cynelia.antidogbarking.extra.ERROR_MESSAGE");
						// The downloader's message is forwarded when present; otherwise the
						// generic error without a message is sent.
						if (err != null && err.length() > 0) {
							sendError(err);
						} else {
							sendError();
						}
						if ( mine || isPendingUrl(url) ) {
							if ( pendingUrls != null ) {
								pendingUrls.remove(url);
								if ( pendingUrls.isEmpty() ) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles saver results. Every outcome for the tracked save clears savingFile and then starts
	 * the deferred load of pendingFile, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.cynelia.antidogbarking.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");
				if ( filename != null && filename.equals(savingFile) ) {
					// Later compared with lastChangeTime and the map's positionChangeTime in
					// isChanged.
					lastSaveTime = System.currentTimeMillis();
					sendSaved(filename);
					savingFile = "";
					if ( pendingFile != null && pendingFile.length() > 0 ) {
						load(pendingFile);
						pendingFile = "";
					}
				}
			} else if ( "com.cynelia.antidogbarking.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");
				if ( filename != null && filename.equals(savingFile) ) {
					sendCancelled(filename);
					savingFile = "";
					if ( pendingFile != null && pendingFile.length() > 0 ) {
						load(pendingFile);
						pendingFile = "";
					}
				}
			} else if ( "com.cynelia.antidogbarking.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");
				if ( filename != null && filename.equals(savingFile) ) {
					sendError();
					savingFile = "";
					if ( pendingFile != null && pendingFile.length() > 0 ) {
						load(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Wall-clock times whose comparison decides whether saveIfChanged writes the map.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * File names of the save and load in progress, or "" when none is running. They stop the same
	 * file from being started twice.
	 */
	private String savingFile;
	private String loadingFile;
	private String pendingFile = "";

	public AudioCacheService() {
	}

	@Override
	public boolean download(String url) {
		// Starts a plain download: no overwrite, no autoplay.
		return download(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, when it is served from an existing cached
	 * file, or when a download was queued. It returns false when offline or when the URL is empty.
	 * The counter and foreground notification are set up only when a download is queued.
	 */
	public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;
		if ( isPendingUrl(url) ) {
			result = true;
		} else {
			if ( cache != null && url != null && url.length() > 0 ) {
				boolean doDownload = true;
				// An entry flagged cached whose file has disappeared falls through and is
				// downloaded again.
				if ( !overwrite && cache.isCached(url) ) {
					String currentPath = cache.getPath(url);
					File file = new File(currentPath);
					if ( file.exists() ) {
						cache.setStatus(url, CacheItem.Status.READY);
						doDownload = false;

						sendAlreadyInCache(url, currentPath);
						result = true;
					}
				}
				if ( doDownload ) {
					// When offline, the status is left alone and the method returns false.
					if ( ConnectivityChecker.isConnected() ) {
						cache.setStatus(url,CacheItem.Status.QUEUED);

						File dirInfo = new File(cache.getDirectory());
						// The cache directory may not exist yet, for example after the system has
						// cleared the cache.
						dirInfo.mkdirs();
						String path = cache.newPath(url);
						// The new path is stored before it is read back for TO_PATH, so the map
						// and the downloader agree on the target.
						cache.setPath(url, path);

						Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra("com.cynelia.antidogbarking.extra.FROM_URI", url);
						downloadIntent.putExtra("com.cynelia.antidogbarking.extra.TO_PATH", cache.getPath(url));
						downloadIntent.putExtra("com.cynelia.antidogbarking.extra.ACCEPT_HEADER", "audio/*");
						downloadIntent.putExtra("com.cynelia.antidogbarking.extra.AUTOPLAY", autoplay);
						// The downloader echoes this back, which is how FileDownloaderReceiver
						// decides mine.
						downloadIntent.putExtra("com.cynelia.antidogbarking.extra.AUDIO_CACHE_FILENAME", currentFile);
						downloadIntent.putExtra("com.cynelia.antidogbarking.extra.TIMESTAMP",System.currentTimeMillis());
						if (autoplayIntent != null) {
							downloadIntent.putExtra("com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						// The downloader is always told not to overwrite. The overwrite parameter
						// only decides whether the cached copy is skipped above.
						downloadIntent.putExtra("com.cynelia.antidogbarking.extra.OVERWRITE", false);
						// An HTML content type is refused, for example an error page served
						// instead of audio.
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						downloadIntent.putStringArrayListExtra("com.cynelia.antidogbarking.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

						Notification notification = getNotificationBuilder()
								.setContentText("")
								.build();
						// Each queued download adds one. Each terminal broadcast for a pending or
						// current-file URL subtracts one, and the foreground state ends at zero.
						activeDownloads++;
						startForeground(R.id.audio_download_notification, notification);
						startService(downloadIntent);

						// Added after the service starts, so a repeat request for the same URL
						// returns true at the first check instead of queueing again.
						addPending(url);
						result = true;
					}
				}
			}
		}


		return result;
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused, so setContentText calls on later progress updates persist on the
	 * shared builder. Channel "audio_cache" is the one created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Number of downloads holding the foreground state. pendingUrls holds the URLs being tracked
	 * and is null rather than empty when there are none.
	 */
	private int activeDownloads;
	private Set<String> pendingUrls;

	private void addPending(String url) {
		if ( pendingUrls == null ) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Null-safe on both the set and the URL; either one being null gives false.
	 */
	private boolean isPending(String url) {
		boolean result = false;
		if ( pendingUrls != null ) {
			if ( url != null ) {
				result = pendingUrls.contains(url);
			}
		}

		return result;
	}

	boolean isPendingUrl(String url) {
		return isPending(url);
	}

	/** support broadcast manager (not the system one!) */
	LocalBroadcastManager broadcastManager;

	void sendAlreadyInCache(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.ALREADY_IN_CACHE");
		// The category is added so that receivers whose filters require CATEGORY_DEFAULT match
		// these intents.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FROM_URI", url);
		intent.putExtra("com.cynelia.antidogbarking.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void sendDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FROM_URI", url);
		intent.putExtra("com.cynelia.antidogbarking.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The URL goes under the FILE extra, not FROM_URI like the other per-item broadcasts.
	 */
	void sendError(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.cynelia.antidogbarking.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	void sendError(String message) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * FILE is sent as "" and no ERROR_MESSAGE is attached.
	 */
	void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Callers pass cache file names here, and the value goes out under FILENAME.
	 */
	void sendCancelled(String url) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FILENAME", url);
		broadcastManager.sendBroadcast(intent);
	}

	void sendDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FROM_URI", url);
		intent.putExtra("com.cynelia.antidogbarking.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void sendDownloading(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FROM_URI", url);
		intent.putExtra("com.cynelia.antidogbarking.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void sendSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void sendLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is sent by its enum name, so receivers must rebuild it with valueOf.
	 */
	void sendStatusChanged(String url, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.antidogbarking.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.antidogbarking.extra.STATUS", status.name());
		intent.putExtra("com.cynelia.antidogbarking.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always saves currentFile with the live map. startSave ignores the call when currentFile is
	 * "" or a save of it is already running.
	 */
	private void saveIfChanged() {
		if ( isChanged() ) {
			startSave(currentFile, cache);
		}
	}

	private boolean isChanged() {
		// && binds tighter than ||. For example, with lastSaveTime 1000, lastChangeTime 900 and
		// positionChangeTime 1200, the result is true through the position clause.
		return lastChangeTime > lastSaveTime || cache != null && cache.positionChangeTime > lastSaveTime;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityChecker.init(this);
		// The directory is static for all maps. The external cache is preferred, internal storage
		// is the fallback, and both use a subfolder named "audio".
		AudioCacheMap.setDirectory(new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "audio").getPath());

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The channel is low importance and
		// hidden on the lock screen, so progress updates stay quiet.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already created a map; it is replaced only when it is missing or
		// is the shared EMPTY instance.
		if ( cache == null || cache == AudioCacheMap.EMPTY ) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListener;

		IntentFilter intentFilter;

		// Each receiver is registered at most once. The in-flight file names are reset alongside,
		// so a fresh instance starts idle.
		if ( downloaderReceiver == null ) {
			intentFilter = new IntentFilter("com.cynelia.antidogbarking.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.cynelia.antidogbarking.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.cynelia.antidogbarking.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.cynelia.antidogbarking.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.cynelia.antidogbarking.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if ( saverReceiver == null ) {
			intentFilter = new IntentFilter("com.cynelia.antidogbarking.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.cynelia.antidogbarking.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.cynelia.antidogbarking.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}

		if ( loaderReceiver == null ) {
			intentFilter = new IntentFilter("com.cynelia.antidogbarking.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.cynelia.antidogbarking.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.cynelia.antidogbarking.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.cynelia.antidogbarking.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		if ( updaterReceiver == null ) {
			intentFilter = new IntentFilter("com.cynelia.antidogbarking.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.cynelia.antidogbarking.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.cynelia.antidogbarking.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so that no broadcast reaches a service whose cache is about
		// to be nulled.
		if ( downloaderReceiver != null ) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if ( loaderReceiver != null ) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if ( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saving starts before the listeners are detached, while the map is still the current one.
		saveIfChanged();
		if ( cache != null ) {
			// The map can stay reachable through the static registry, so its callbacks are cut off
			// from this destroyed instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must be non-null, since equals is called on the action
		// directly.
		String action = intent.getAction();

		boolean autoplay = false;
		boolean overwrite = false;
		PendingIntent autoplayIntent = null;
		String url = null;
		String filename = null;
		// START only makes sure the service is created and its receivers are registered.
		if ( action.equals("com.cynelia.antidogbarking.AudioCache.action.START") ) {
		} else if ( action.equals("com.cynelia.antidogbarking.AudioCache.action.SAVE_CACHE") ) {
			filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");
			boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.antidogbarking.extra.ONLY_IF_CHANGED", false);

			// An empty FILENAME falls back to currentFile; if both are empty, save ignores the
			// request.
			if ( filename == null || filename.length() == 0 ) {
				if ( currentFile != null && currentFile.length() > 0 ) {
					filename = currentFile;
				}
			}

			// With ONLY_IF_CHANGED set, an unchanged map is not written.
			if (!onlyIfChanged || isChanged()) {
				save(filename);
			}
		} else if ( action.equals("com.cynelia.antidogbarking.AudioCache.action.LOAD_CACHE") ) {
			filename = intent.getStringExtra("com.cynelia.antidogbarking.extra.FILENAME");
			if ( filename == null || filename.length() == 0 ) {
				if ( currentFile != null && currentFile.length() > 0 ) {
					filename = currentFile;
				}
			}

			load(filename);
		} else if ( action.equals("com.cynelia.antidogbarking.AudioCache.action.SET_ITEM") ) {

		} else if ( action.equals("com.cynelia.antidogbarking.AudioCache.action.DOWNLOAD") ) {
			url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
			overwrite = intent.getBooleanExtra("com.cynelia.antidogbarking.extra.OVERWRITE", false);
			autoplay = intent.getBooleanExtra("com.cynelia.antidogbarking.extra.AUTOPLAY", false);
			autoplayIntent = intent.getParcelableExtra("com.cynelia.antidogbarking.extra.AUTOPLAY_INTENT");

			download(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.cynelia.antidogbarking.AudioCache.action.DELETE")) {
			url = intent.getStringExtra("com.cynelia.antidogbarking.extra.FROM_URI");
			delete(url);
		}

		// If killed, the service is not recreated until a new command or bind arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that exposes this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again.
		return true;
	}

	/**
	 * "" means no cache file is open. Downloads are then tagged with "", which no receiver treats
	 * as mine.
	 */
	String currentFile = "";

	/**
	 * Reports the outcome of map-initiated deletes as DELETED or as ERROR with a localized
	 * message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String url, String path, boolean success) {
			if (success) {
				sendDeleted(url, path);
			} else {
				sendError(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Nulled in onDestroy. Each accessor below checks for that and falls back to a default value.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	@Override
	public boolean contains(String url) {
		boolean result = false;

		if ( cache != null ) {
			result = cache.contains(url);
		}

		return result;
	}

	@Override
	public boolean isCached(String url) {
		boolean result = false;

		if ( cache != null ) {
			result = cache.isCached(url);
		}

		return result;
	}

	public CacheItem getItem(String url) {
		// Default returned when the cache is gone, instead of null.
		CacheItem result = CacheItem.empty();
		if ( cache != null ) {
			result = cache.getItem(url);
		}

		return result;
	}

	@Override
	public String getPath(String url) {
		String result = "";

		if ( cache != null ) {
			result = cache.getPath(url);
		}

		return result;
	}

	@Override
	public void setCached(String url, boolean isCached) {
		if ( cache != null ) {
			cache.setCached(url, isCached);
		}
	}

	public void setProgress(String url, int progress) {
		if ( cache != null ) {
			cache.setProgress(url, progress);
		}
	}

	public void setStatus(String url, CacheItem.Status status) {
		if ( cache != null ) {
			cache.setStatus(url, status);
		}
	}

	/**
	 * Unlike setCached and setProgress, this marks the cache dirty, so the next saveIfChanged
	 * writes it.
	 */
	public void setState(String url, CacheItem.State state) {
		if ( cache != null ) {
			cache.setState(url, state);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * The position from which AudioService starts the track next.
	 */
	public void setPlaybackPosition(String url, int position) {
		if ( cache != null ) {
			cache.setPosition(url, position);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * The full path of a cached file's name, as CacheItem.fileName holds it.
	 */
	String getCachePath(String fileName) {
		return AudioCacheMap.toFullPath(fileName);
	}

	private AudioCacheApi.StatusListener externalStatusListener;

	/**
	 * Every status change marks the cache dirty, broadcasts STATUS_CHANGE, and forwards to the
	 * external listener if one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			sendStatusChanged(url, status);

			if ( externalStatusListener != null ) {
				externalStatusListener.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * Returns true when the URL was cached and connectivity was present, whether or not the file
	 * delete has finished. It returns false when offline, when the cache is gone or when the URL
	 * is not cached.
	 */
	public boolean delete(String url) {
		boolean result = false;
		if ( cache != null ) {
			if ( url != null && url.length() > 0 ) {
				if ( ConnectivityChecker.isConnected() ) {
					if ( cache.isCached(url) ) {
						String path = cache.getPath(url);
						if ( path != null && path.length() > 0 ) {
							File file = new File(path);
							if ( file.exists() ) {
								// The map is held here, because the service may be destroyed before
								// the delete finishes.
								final AudioCacheMap map = cache;
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onComplete(boolean success) {
										if (success) {
											// Reaches the captured map even if the service has
											// since set cache to null.
											map.setCached(url, false);
											map.setStatus(url, CacheItem.Status.READY);
											sendDeleted(url, path);
										} else {
											sendError(url, getString(R.string.unable_to_delete_file, path));
										}
									}
								});

								deleteTask.execute(path);
							} else {
								// The file is already gone, so only the flags are reset and no
								// DELETED broadcast is sent.
								cache.setCached(url, false);
								cache.setStatus(url, CacheItem.Status.READY);
							}
						}

						result = true;
					}
				}
			}
		}

		return result;
	}

	void save(String filename) {
		startSave(filename, cache);
	}

	private void startSave(String filename, AudioCacheMap map) {
		// A second request for a file already being saved is dropped; a save of a different file
		// replaces savingFile.
		if ( filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile) ) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the file name, so the map is published in the static
			// registry for the saver to find.
			registerMap(filename,map);
			intent.putExtra("com.cynelia.antidogbarking.extra.FILENAME", filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * The service no longer has the file open. Its map stays registered, so a save already
	 * started still finds it.
	 */
	void closeCache(String filename) {
		if ( filename != null && filename.equals(currentFile) ) {
			currentFile = "";
		}
	}

	/**
	 * Returns null for a null or empty name, an unregistered name, or before any registration.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;

		if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
			result = cacheMaps.get(filename);
		}

		return result;
	}

	void load(String filename) {
		// A load of the file already loading is ignored. Unlike the saver, the loader is started
		// with startService.
		if ( filename != null && filename.length() > 0 && !filename.equals(loadingFile) ) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.cynelia.antidogbarking.extra.FILENAME", filename);

			// Set before the start, so results are matched by the receiver to this request.
			loadingFile = filename;

			startService(intent);
			if ( filename.equals(pendingFile) ) {
				pendingFile = "";
			}
		}
	}

	void setCurrent(String filename, boolean merge) {
		AudioCacheMap otherCache = getCacheMap(filename);
		// With no registered map, a new empty one is registered under the name and its load
		// starts; otherwise the existing map is adopted with this service's listeners.
		if ( otherCache == null ) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			registerMap(filename,cache);
			load(filename);
		} else {
			otherCache.deleteListener = deleteListener;
			otherCache.statusListener = this.statusListener;
			if ( merge && cache != null && otherCache != cache ) {
				// Entries from the previous in-memory map flow into the adopted map, not the other
				// way round.
				otherCache.merge(cache);
			}
			cache = otherCache;
		}
		// Set last, after the cache switch, so currentFile and cache always refer to the same file
		// once the method returns.
		currentFile = filename;
	}
}
