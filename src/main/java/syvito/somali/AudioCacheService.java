/*
 * Keeps an in-memory map of audio items, keyed by source URI and selected by a cache filename. It
 * runs the file work in other services: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater are started by intents, and their results come back as local broadcasts to
 * four inner receivers. Those receivers update the map, send this service's own status broadcasts,
 * and chain follow-up work, such as starting a loader after a save. Downloads are counted in
 * activeDownloads and remembered in pendingDownloads. The service enters the foreground when a
 * download starts, and when the count returns to zero it saves any changes and leaves the
 * foreground. A static registry, cacheMaps, holds maps by filename so that switching caches can
 * reuse a map instead of reloading it.
 */
package syvito.somali;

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
import android.os.Environment;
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

/**
 * Works both as a started service, driven by the action intents below, and as a bound one through
 * ServiceBinder. Both routes end in the same methods: for example DOWNLOAD and startDownload both
 * reach startDownloadWithOptions.
 */
public class AudioCacheService extends Service implements CacheStore {

	private static final String CLASSNAME = "syvito.somali.AudioCache";

	/**
	 * Actions read by onStartCommand, built by appending to CLASSNAME so they cannot collide with
	 * the worker services' action names.
	 */
	public static final String START = CLASSNAME + ".action.START";
	public static final String SET_ITEM = CLASSNAME +".action.SET_ITEM";
	public static final String DOWNLOAD = CLASSNAME +".action.DOWNLOAD";
	public static final String SAVE_CACHE = CLASSNAME +".action.SAVE_CACHE";
	public static final String LOAD_CACHE = CLASSNAME +".action.LOAD_CACHE";
	public static final String DELETE = CLASSNAME +".action.DELETE";

	/**
	 * Sent by itemStateListener for every item state change, with the enum name in EXTRA_STATUS
	 * and the item key in EXTRA_FILE.
	 */
	public static final String STATUS_CHANGE = CLASSNAME + ".broadcast.STATUS_CHANGE";

	/**
	 * Result broadcasts for clients, sent through LocalBroadcastManager, so they stay inside this
	 * process.
	 */
	public static final String ALREADY_IN_CACHE = CLASSNAME + ".broadcast.ALREADY_IN_CACHE";
	public static final String DELETED = CLASSNAME + ".broadcast.DELETED";
	public static final String DOWNLOADING = CLASSNAME + ".broadcast.DOWNLOADING";
	public static final String DOWNLOADED = CLASSNAME + ".broadcast.DOWNLOADED";
	public static final String CANCELLED = CLASSNAME + ".broadcast.CANCELLED";
	public static final String ERROR = CLASSNAME + ".broadcast.ERROR";
	public static final String SAVED = CLASSNAME + ".broadcast.SAVED";
	public static final String LOADED = CLASSNAME + ".broadcast.LOADED";

	/**
	 * Extra keys use a shared "syvito.somali.extra" prefix rather than CLASSNAME because the same
	 * keys are read back from FileDownloader broadcasts, for example EXTRA_FROM_URI and
	 * EXTRA_TO_PATH.
	 */
	static final String EXTRA_FILENAME = "syvito.somali.extra.FILENAME";
	static final String EXTRA_FROM_URI = "syvito.somali.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "syvito.somali.extra.TO_PATH";
	static final String EXTRA_STATUS = "syvito.somali.extra.STATUS";
	static final String EXTRA_FILE = "syvito.somali.extra.FILE";
	static final String EXTRA_ERROR_MESSAGE = "syvito.somali.extra.ERROR_MESSAGE";
	static final String EXTRA_ONLY_IF_CHANGED = "syvito.somali.extra.ONLY_IF_CHANGED";
	static final String EXTRA_OVERWRITE = "syvito.somali.extra.OVERWRITE";
	static final String EXTRA_AUTOPLAY = "syvito.somali.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "syvito.somali.extra.AUTOPLAY_INTENT";

	/**
	 * Passed to every AudioCacheMap this service creates; getCacheCapacity exposes it to other
	 * classes.
	 */
	private static final int CACHE_CAPACITY = 1024;

	/**
	 * Static, so it is shared by all instances and outlives onDestroy. It stays null until the
	 * first registerCacheMap call, and findCacheMap treats null as "no map".
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Empty means no cache has been chosen yet; setCurrentFile uses that to keep, rather than
	 * drop, entries gathered before the first selection.
	 */
	private String currentFilename = "";
	/**
	 * hasUnsavedChanges compares these two. Item state changes and completed loads move
	 * lastChangeTime; only a SAVED result from the saver moves lastSaveTime. Example: a change at
	 * 5000 ms after a save at 4000 ms counts as unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	LocalBroadcastManager broadcastManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Guards against starting a second load of the same file: startLoader returns early while this
	 * holds the name, and the loader receiver resets it to "" when the load ends.
	 */
	private String loadingFilename;
	private String pendingFilename = "";
	private CacheStore.CacheStateListener stateListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * The same single-flight guard for saves: startSaver skips a filename equal to this, and the
	 * saver receiver resets it on SAVED, CANCELLED or ERROR.
	 */
	private String savingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL = "audio_cache";
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by one for each download started through showForegroundNotification, and lowered by
	 * one for each tracked download that ends. It is clamped at zero, and reaching zero triggers a
	 * save and stopForeground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;

	/**
	 * Handles results from AudioCacheUpdater, which this service starts when a download finishes
	 * for a cache that is no longer current. The item is identified by the KEY extra, which holds
	 * the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("syvito.somali.extra.KEY");
				if (key != null && !(key.length() <= 0)) {
					String toPath = intent.getStringExtra("syvito.somali.extra.PATH");
					// Any autoplay PendingIntent passed along with the download is fired before
					// DOWNLOADED is broadcast; a cancelled PendingIntent is skipped without error.
					boolean playOnLoad = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (playOnLoad) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
								// ignore
							}
					}
					// Only downloads this instance is tracking lower the counter. For others,
					// DOWNLOADED is still broadcast so listeners learn of the finished file.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// The set is dropped when empty so isPendingDownload answers false at
							// once; trackPendingDownload recreates it on demand.
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, toPath);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Changes are saved before the foreground notification is removed,
							// once no tracked download remains.
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, toPath);
					}
				}
			}
			else if ("syvito.somali.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("syvito.somali.extra.KEY");
				if (key != null && !(key.length() <= 0)) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("syvito.somali.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("syvito.somali.extra.KEY");
				if (key != null && !(key.length() <= 0)) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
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

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a ServiceBinder holding this instance, through which clients call the
		// public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all have unbound.
		return true;
	}

	/**
	 * Results are accepted only when the filename matches savingFilename, so results for other
	 * saves are ignored. Every outcome clears the guard and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime, so after CANCELLED or ERROR the
					// changes still count as unsaved and the next saveIfChanged retries.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("syvito.somali.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("syvito.somali.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Loads flagged MERGE_AND_DELETE come from mergeCacheFile and fold
	 * another cache file into the current map; plain loads finish a selectCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && !(filename.length() <= 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("syvito.somali.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// lastChangeTime is bumped only when the merge happened, so the merged
						// entries get written by the next save.
						if (mergeLoadedFile(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// loadingFilename is cleared only after this call. If no map is registered
						// under the name, selectCache calls startLoader, which returns early while
						// loadingFilename still equals this name, so no second load starts.
						selectCache(filename, true);
						if (filename.equals(pendingFilename))
							pendingFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("syvito.somali.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("syvito.somali.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("syvito.somali.extra.MERGE_AND_DELETE", false);
				// Marking the file stops mergeCacheFile from requesting the same missing file
				// again.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("syvito.somali.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("syvito.somali.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast and without marking the
				// file, so a later mergeCacheFile may try it again.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	/**
	 * Handles FileDownloader results. AUDIO_CACHE_FILENAME names the cache the download was
	 * started for; startDownloadWithOptions and cancelDownload send currentFilename.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("syvito.somali.extra.AUDIO_CACHE_FILENAME");
			// When the download belongs to another cache, it is still applied here if the current
			// map knows the same URI.
			boolean sameCache = filename != null && filename.equals(currentFilename);

			if ("syvito.somali.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (sameCache || currentMap.isCached(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Downloads started from elsewhere become tracked here too. Adding an already
					// tracked URI changes nothing, because pendingDownloads is a set.
					currentMap.setState(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					trackPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("syvito.somali.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (sameCache || currentMap.isCached(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The finished file is pinned as well as marked DOWNLOADED.
						currentMap.setPinned(fromUri, true);
						currentMap.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						// PendingIntents may be registered for autoplay using FileDownloader
						boolean playOnLoad = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (playOnLoad) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null)
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
									// ignore
								}
						}
						// Computed before the URI is removed from pendingDownloads, because
						// afterwards isPendingDownload would answer false and the counter would
						// not be lowered.
						boolean incActiveDownloads = sameCache || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (incActiveDownloads) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The owning cache is not current, so AudioCacheUpdater is asked to record the
					// file in it. If the current map also had the URI, the block above already
					// removed it from pendingDownloads, so the updater's SAVED result only
					// re-broadcasts DOWNLOADED and does not lower the counter again.
					if (!sameCache) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 &&
								toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent("syvito.somali.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("syvito.somali.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("syvito.somali.extra.KEY", fromUri);
							updateIntent.putExtra("syvito.somali.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("syvito.somali.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Progress updates share one notification. Example: 500000 of 2000000 bytes shows
				// the bar a quarter full, with the file name taken from the end of the target
				// path.
				if (fromUri != null && fromUri.length() > 0 && (sameCache || currentMap.isCached(fromUri))) {
					long progressSize = intent.getLongExtra("syvito.somali.extra.PROGRESS_BYTES", 0L);
					long totalSize = intent.getLongExtra("syvito.somali.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = toPath != null ? getFileName(toPath) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalSize, (int) progressSize, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place rather than a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("syvito.somali.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (sameCache || currentMap.isCached(fromUri))) {
					// The CANCELLED state is set for any matching URI, but only tracked downloads
					// lower activeDownloads.
					currentMap.setState(fromUri, CacheItem.CacheStatus.CANCELLED);
					boolean incActiveDownloads = sameCache || isPendingDownload(fromUri);
					if (incActiveDownloads) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("syvito.somali.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (sameCache || currentMap.isCached(fromUri))) {
					currentMap.setState(fromUri, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A non-empty message goes out with the URI attached; otherwise the generic
					// ERROR carries an empty EXTRA_FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else
						broadcastError();
					boolean incActiveDownloads = sameCache || isPendingDownload(fromUri);
					if (incActiveDownloads) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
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

	/**
	 * Called once per started download. Repeated startForeground calls with the same id only
	 * replace the notification, while the counter records how many downloads must end before
	 * stopForeground.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		final int AUDIO_DOWNLOAD_NOTIFICATION = R.id.audio_download_notification;
		startForeground(AUDIO_DOWNLOAD_NOTIFICATION, notification);
	}

	/**
	 * Built once and reused, so progress updates and the reset of the text at each new download
	 * change the same builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Keeps the text after the last separator, for example "/data/audio/ep1.mp3" gives "ep1.mp3".
	 * A backslash is looked for only when there is no forward slash, and a path with neither comes
	 * back unchanged.
	 */
	private static String getFileName(String path) {
		if (path == null)
			return "";
		int slashpos = path.lastIndexOf('/');
		if (slashpos < 0)
			slashpos = path.lastIndexOf('\\');
		if (slashpos >= 0)
			path = path.substring(slashpos + 1);
		return path;
	}

	/**
	 * An empty name is ignored and a null map removes the entry, so passing null is how a
	 * registration is cleared.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null)
			return;
		if (map != null)
			cacheMaps.put(filename, map);
		else
			cacheMaps.remove(filename);
	}

	/**
	 * Records the name in the "AudioCacheService" preferences under "notfound_" + filename.
	 * apply() writes asynchronously, but later reads in this process see the new value at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putBoolean("notfound_" + filename, true);
			editor.apply();
		}
	}

	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		return prefs != null && prefs.getBoolean("notfound_" + filename, false);
	}

	/**
	 * Folds the entries of the current map into the map loaded from filename, then makes that map
	 * current and registers it under currentFilename, not under filename. It returns false when
	 * asked to merge the current file or when no map is registered under the name.
	 */
	private boolean mergeLoadedFile(String filename) {
		if (filename == null || filename.length() <= 0)
			return false;
		if (filename.equals(currentFilename))
			return false;
		AudioCacheMap loadedMap = findCacheMap(filename);
		if (loadedMap == null)
			return false;
		if (loadedMap != null) {
			loadedMap.listener = mapListener;
			loadedMap.stateListener = this.itemStateListener;
			if (loadedMap != currentMap && currentMap != null)
				loadedMap.mergeFrom(currentMap);
			currentMap = loadedMap;
			registerCacheMap(currentFilename, currentMap);
		}
		// The merged file lives in the app's private files directory; it is deleted in the
		// background and the outcome is ignored.
		File file = getFileStreamPath(filename);
		final String filepath = file.getAbsolutePath();
		if (file.exists()) {
			AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
				@Override
				public void onComplete(boolean result) {
				}
			});
			fileDeleter.execute(filepath);
		}
		// The file is marked and unregistered even after a successful merge, so it cannot be
		// merged a second time.
		markNotFound(this, filename);
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			cacheMaps.remove(filename);
		return true;
	}

	static int getCacheCapacity() {
		return CACHE_CAPACITY;
	}

	/**
	 * With no registered map, a placeholder is registered and a load from disk starts: with merge
	 * true the current map, so its entries are kept, otherwise an empty one. LOADED then calls this
	 * again with merge true. If a different map is registered under the name by then, entries
	 * added to the placeholder meanwhile are merged into it.
	 */
	private void selectCache(String filename, boolean merge) {
		AudioCacheMap map = findCacheMap(filename);
		if (map == null) {
			if (!merge || currentMap == null)
				currentMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);
			currentMap.stateListener = this.itemStateListener;
			registerCacheMap(filename, currentMap);
			startLoader(filename);
		}
		else {
			// The listeners are re-attached so that delete results and state changes from the
			// reused map reach this instance's broadcasts.
			map.listener = mapListener;
			map.stateListener = this.itemStateListener;
			if (merge && currentMap != null && map != currentMap)
				map.mergeFrom(currentMap);
			currentMap = map;
		}
		currentFilename = filename;
	}

	private void saveFile(String filename) {
		startSaver(filename, currentMap);
	}

	/**
	 * Saves directly through a bound instance, or otherwise sends SAVE_CACHE with
	 * EXTRA_ONLY_IF_CHANGED. On a freshly created instance both timestamps are 0 and
	 * currentFilename is empty, so such a request saves nothing.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null)
			service.saveIfChanged();
		else {
			Intent intent = new Intent(SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The URI is put under both EXTRA_FILE and EXTRA_FROM_URI, so listeners reading either key
	 * find it.
	 */
	void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		intent.putExtra(EXTRA_FROM_URI, file);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filemame) {
		Intent intent = new Intent();
		intent.setAction(SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filemame);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for failed loads, failed saves and download errors without a message; the empty
	 * EXTRA_FILE does not identify an item.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filemame) {
		Intent intent = new Intent();
		intent.setAction(LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filemame);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * URIs of downloads this instance waits on. Null whenever empty, and created lazily by
	 * trackPendingDownload.
	 */
	private Set<String> pendingDownloads;

	private void trackPendingDownload(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Turns AudioCacheMap delete results into DELETED or into an ERROR whose message includes the
	 * path.
	 */
	private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener() {
		@Override
		public void onDeleteResult(String fromUri, String toPath, boolean success) {
			if (success)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * Must come after mapListener, because field initializers run in textual order and mapListener
	 * would still be null here otherwise. itemStateListener is declared later and is attached in
	 * onCreate.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);

	private CacheStore.CacheStateListener itemStateListener = new CacheStore.CacheStateListener() {
		@Override
		public void onStateChanged(String key, CacheItem.CacheStatus status) {
			// Any item change bumps lastChangeTime, which is what makes saveIfChanged write the
			// cache later.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			if (stateListener != null)
				stateListener.onStateChanged(key, status);
		}
	};


	public static AudioCacheMap findCacheMap(String filename) {
		return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
	}

	public boolean hasCachedFile(String fromUri) {
		return currentMap != null && currentMap.hasFile(fromUri);
	}

	public void mergeCacheFile(String filename) {
		// Starts the loader directly rather than through startLoader, so merge loads neither set
		// nor are blocked by loadingFilename. Files already marked not found, and the current
		// file, are skipped.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra("syvito.somali.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Switching from "a" to "b" saves "a" and then selects "b" without merging, so entries of "a"
	 * do not leak into "b". The first selection, when no name is set yet, merges instead, keeping
	 * entries added before any cache was chosen. An empty name or the current name does nothing.
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentMap != null) {
				if (filename.equals(currentFilename))
					return;
				else if (currentFilename != null && currentFilename.length() > 0)
					saveCurrentCache();
				else {
					selectCache(filename, true);
					return;
				}
			}
			selectCache(filename, false);
		}
	}

	private void saveCurrentCache() {
		// Registering under its name keeps the outgoing map reachable through findCacheMap, so
		// switching back can reuse it without a reload.
		registerCacheMap(currentFilename, currentMap);
		saveFile(currentFilename);
	}

	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long timestamp = System.currentTimeMillis();
			saveFile(currentFilename);
		}
	}

	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// The intent carries only the name, and the map is registered under that name before the
		// saver starts. A second save of a file already being saved is dropped, not queued.
		if (filename == null || filename.length() <= 0 || cacheMap == null)
			return;
		if (filename.equals(savingFilename))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, cacheMap);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFilename = filename;
		// Started as a foreground service; on Android 8 and later the started service must call
		// startForeground soon after starting.
		ContextCompat.startForegroundService(this, intent);
	}

	void startLoader(String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		if (filename.equals(loadingFilename))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFilename = filename;
		startService(intent);
		// Clearing pendingFilename here stops the saver receiver from starting the same load again
		// after a save ends.
		if (filename.equals(pendingFilename))
			pendingFilename = "";
	}

	public void cancelDownload(String fromUri) {
		if (currentMap == null || fromUri == null || fromUri.length() <= 0)
			return;
		CacheItem.CacheStatus downloadStatus = currentMap.getState(fromUri);
		// Only queued or running downloads are cancelled; the result arrives as a FileDownloader
		// CANCELLED broadcast and is handled in FileDownloaderReceiver.
		if (downloadStatus == CacheItem.CacheStatus.QUEUED || downloadStatus == CacheItem.CacheStatus.DOWNLOADING) {
			Intent intent = new Intent("syvito.somali.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra("syvito.somali.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("syvito.somali.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	public boolean startDownload(String fromUri, boolean playOnLoad) {
		return startDownloadWithOptions(fromUri, false, playOnLoad, null);
	}

	public boolean startDownloadWithOptions(String fromUri, boolean overwrite, boolean playOnLoad, PendingIntent autoplayIntent) {
		// Returns true when the download is already tracked, when the file is already on disk, or
		// when a new download was queued. It returns false for an empty URI, when there is no map,
		// or when there is no network.
		if (isPendingDownload(fromUri))
			return true;
		if (currentMap == null || fromUri == null || fromUri.length() <= 0)
			return false;
		// An entry whose file has gone from disk falls through and is downloaded again; overwrite
		// forces a new download even when the file exists.
		if (!overwrite && currentMap.hasFile(fromUri)) {
			String toPath = currentMap.getFilePath(fromUri);
			File file = new File(toPath);
			if (file.exists()) {
				currentMap.setState(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}
		if (NetworkChecker.isNetworkAvailable()) {
			currentMap.setState(fromUri, CacheItem.CacheStatus.QUEUED);
			// The directory comes from AudioCacheMap.directory, set in onCreate; mkdirs is
			// harmless when the directory already exists.
			File dir = new File(currentMap.getDirectory());
			dir.mkdirs();
			// The temporary path is recorded as the item's pending path, while EXTRA_TO_PATH
			// carries the final path.
			String tmpPath = currentMap.createTempPath(fromUri);
			currentMap.setPendingPath(fromUri, tmpPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(fromUri));
			intent.putExtra("syvito.somali.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, playOnLoad);
			intent.putExtra("syvito.somali.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("syvito.somali.extra.TIMESTAMP", System.currentTimeMillis());

			// PendingIntent se puede utilizar para el descargador para invocar una acción de reproductor de medios
			if (autoplayIntent != null)
				intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			intent.putExtra(EXTRA_OVERWRITE, overwrite);
			ArrayList<String> badTypes = new ArrayList<>();
			badTypes.add("text/html");
			// Responses typed text/html are listed as unacceptable, so an HTML page served instead
			// of audio is not stored as the file.
			intent.putStringArrayListExtra("syvito.somali.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// The foreground notification, and with it the counter increment, come before the
			// downloader starts, so every end result finds a count to lower.
			showForegroundNotification(notification);
			startService(intent);
			trackPendingDownload(fromUri);
			return true;
		}
		// Without network the item's state is left unchanged.
		return false;
	}

	public boolean deleteCacheFile(String fromUri) {
		// Returns true whenever the map has the entry and the network is available, even if the
		// path is empty; the outcome of the delete arrives later as DELETED or ERROR.
		if (currentMap != null && (fromUri != null && fromUri.length() > 0) && NetworkChecker.isNetworkAvailable()) {
			if (currentMap.hasFile(fromUri)) {
				final String filename = fromUri;
				final String path = currentMap.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
							@Override
							public void onComplete(boolean result) {
								// On success the item is unpinned and reset to READY, so it stays
								// in the cache list without a local file.
								if (result) {
									currentMap.setPinned(filename, false);
									currentMap.setState(filename, CacheItem.CacheStatus.READY);
									broadcastDeleted(filename, path);
								}
								else
									broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
							}
						});
						fileDeleter.execute(path);
					}
					else {
						// The file is already gone, so the entry is just reset; no DELETED
						// broadcast is sent in this case.
						currentMap.setPinned(filename, false);
						currentMap.setState(filename, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public CacheItem.CacheStatus getItemState(String key) {
		// When there is no map, as after onDestroy, each getter below returns a neutral default
		// (NONE, -1, "", or an empty item) instead of failing.
		return currentMap != null ? currentMap.getState(key) : CacheItem.CacheStatus.NONE;
	}

	public void setItemState(String key, CacheItem.CacheStatus state) {
		if (currentMap != null)
			currentMap.setState(key, state);
	}

	@Override
	public int getItemPosition(String key) {
		return currentMap != null ? currentMap.getPosition(key) : -1;
	}

	public void setItemPosition(String key, int position) {
		if (currentMap != null)
			currentMap.setPosition(key, position);
	}

	public void setItemPositionAndState(String key, int position, CacheItem.CacheStatus state) {
		if (currentMap != null)
			currentMap.setPositionAndState(key, position, state);
	}

	public void setItemPinned(String key, boolean value) {
		if (currentMap != null)
			currentMap.setPinned(key, value);
	}

	public boolean isCached(String fromUri) {
		return currentMap != null && currentMap.isCached(fromUri);
	}

	public String getCachedFilePath(String fromUri) {
		return currentMap != null ? currentMap.getFilePath(fromUri) : "";
	}

	public CacheItem getCacheItem(String fromUri) {
		return currentMap != null ? currentMap.getItem(fromUri) : CacheItem.empty();
	}


	public String getItemDescription(String fromUri) {
		return currentMap != null ? currentMap.getDescription(fromUri) : "";
	}

	public String getCacheDirectory() {
		return currentMap != null ? currentMap.getDirectory() : "";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because the receivers and itemStateListener all send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);
		// Without external storage the downloads fail and end in ERROR.
		File podcasts = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		// Static, so it applies to every AudioCacheMap; an empty value results when external
		// storage is unavailable.
		AudioCacheMap.directory = podcasts != null ? podcasts.getPath() : "";

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only on Android 8 and later. Low importance with lights,
		// vibration and badge off keeps the download progress silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(AUDIO_MANAGER_NOTIFICATION_CHANNEL, channelName, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map still set to the shared EMPTY placeholder is replaced, so that state listeners are
		// never attached to the shared instance.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);

		currentMap.stateListener = this.itemStateListener;

		// Each receiver is registered only once, guarded by its null check; onDestroy unregisters
		// it and sets it back to null.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("syvito.somali.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("syvito.somali.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("syvito.somali.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("syvito.somali.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("syvito.somali.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("syvito.somali.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("syvito.somali.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("syvito.somali.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// The single-flight guards start from "" rather than null when their receivers are
				// set up.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("syvito.somali.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("syvito.somali.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("syvito.somali.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("syvito.somali.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("syvito.somali.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("syvito.somali.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("syvito.somali.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START does no work here beyond making sure the service is running. An empty
		// EXTRA_FILENAME in SAVE_CACHE or LOAD_CACHE falls back to the current cache.
		if (!action.equals(START)) {
			if (action.equals(SAVE_CACHE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
				boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// EXTRA_ONLY_IF_CHANGED turns the save into a no-op when nothing changed since the
				// last successful save.
				if (!onlyIfChanged || hasUnsavedChanges()) {
					saveFile(filename);
				}
			}
			else if (action.equals(LOAD_CACHE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
				startLoader(filename);
			}
			else if (!action.equals(SET_ITEM)) {
				if (action.equals(DOWNLOAD)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					startDownloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
				}
				else if (action.equals(DELETE)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					deleteCacheFile(fromUri);
				}
			}
		}
		// With START_NOT_STICKY the system does not restart the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so that no worker result runs against the map while it
		// is torn down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The final save is started while currentMap is still set. Its result is not observed
		// here, because the saver receiver is already unregistered.
		saveIfChanged();
		if (currentMap != null) {
			currentMap.stateListener = null;
			currentMap.listener = null;
		}
		// After this the instance methods fall back to their no-map defaults, but the map itself
		// stays reachable through the static registry.
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
