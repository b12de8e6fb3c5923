/*
 * An IntentService that loads a saved audio cache map on its worker thread and reports the outcome
 * by local broadcast. onHandleIntent reads the file through read and picks the broadcast action
 * suffix from the exception thrown, if any. read is also used by AudioCacheUpdater to load a map
 * that is not registered.
 */
package syvito.somali;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers the map with
 * AudioCacheService.registerCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	static final String EXTRA_MERGE_AND_DELETE = "syvito.somali.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Stays LOADED unless a catch overwrites it; when read throws, registerCacheMap is
		// skipped, so a failed load registers nothing.
		String result = "LOADED";
		try {
			AudioCacheService.registerCacheMap(filename, read(this, filename));
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("syvito.somali.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The flag is passed through without being used here, and it is false when the extra is
		// absent.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Reads the cache file into a new map.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// The capacity comes from the service, so a loaded map trims like the live one. With
			// no listener, files of items evicted while reading are still deleted, but the
			// deletions are not reported.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			map.read(in);
			return map;
		}
	}
}
