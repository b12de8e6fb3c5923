/*
 * An IntentService that handles one intent at a time on its worker thread and ignores actions
 * other than SET_DOWNLOADED, without sending a broadcast. The map is found, loaded or created,
 * then changed and always written. The broadcast echoes the caller's path and autoplay extras, so
 * the receiver can go on with playback.
 */
package syvito.somali;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one: the
 * item KEY of the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new
 * one) is pinned and DOWNLOADED, and the map is written back. Broadcasts SAVED or ERROR with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String SET_DOWNLOADED = "syvito.somali.AudioCacheUpdater.action.SET_DOWNLOADED";

	static final String EXTRA_KEY = "syvito.somali.extra.KEY";
	static final String EXTRA_PATH = "syvito.somali.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Each startForegroundService is answered with startForeground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		try {
			// A registered map is changed in place, so the live map sees the change as well; a
			// loaded or new map belongs to this call only.
			if (map == null)
				map = AudioCacheLoader.read(this, filename);
		}
		catch (FileNotFoundException e) {
			// A missing file starts a new map with the service's capacity, so the first finished
			// download creates the file.
			map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		}
		catch (IOException | RuntimeException e) {
			// A null map makes write return false before it opens the file, so ERROR is sent and
			// the existing file is left as it is.
			map = null;
		}
		if (map != null) {
			// Pinning comes first, so any later trim skips this item.
			map.setPinned(key, true);
			map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
		}
		boolean saved = AudioCacheSaver.write(this, filename, map);
		Intent broadcast = new Intent("syvito.somali.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// The PendingIntent is forwarded unchanged, and it is null when the extra is absent.
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
