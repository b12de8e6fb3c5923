/*
 * Saves run on the IntentService worker thread, one intent at a time, and write is also used by
 * AudioCacheUpdater. A missing registered map and an IOException both end as ERROR. The foreground
 * notification is removed in onDestroy, which runs once the intent queue is empty.
 */
package syvito.somali;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that file of the
 * app's files and broadcasts SAVED or ERROR with FILENAME. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Each startForegroundService is answered with startForeground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so the notification is up before onHandleIntent
		// starts.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The foreground notification of the saver and the updater, on the cache service's channel.
	 */
	static void startForeground(Service service) {
		// AudioCacheUpdater calls this too, so both services post under the same notification id.
		service.startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = write(this, filename, AudioCacheService.findCacheMap(filename)) ? "SAVED" : "ERROR";
		Intent broadcast = new Intent("syvito.somali.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Writes the map to the file; false without a map or on a write error.
	 */
	static boolean write(Context context, String filename, AudioCacheMap map) {
		if (map == null)
			return false;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, MODE_PRIVATE)))) {
			map.write(out);
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
