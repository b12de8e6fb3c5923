/*
 * A started service that queues every request on one worker thread, so downloads run strictly one
 * after another in the order they arrived. A CANCEL only adds the uri to a shared set, which
 * download checks before it starts, after each buffer and after the stream ends. Each outcome goes
 * out as a local broadcast tagged with the request's FROM_URI and AUDIO_CACHE_FILENAME. A counter
 * of unfinished requests decides when the service stops itself.
 */
package syvito.somali;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and reports through local
 * broadcasts. The file is written beside TO_PATH with ".part" appended and renamed once complete,
 * so TO_PATH only ever holds a whole file. CANCEL stops a queued or running download of FROM_URI.
 */
public class FileDownloader extends Service {

	private static final String CLASSNAME = "syvito.somali.FileDownloader";

	public static final String CANCEL = CLASSNAME + ".action.CANCEL";

	public static final String DOWNLOADING = CLASSNAME + ".broadcast.DOWNLOADING";
	public static final String DOWNLOADED = CLASSNAME + ".broadcast.DOWNLOADED";
	public static final String PROGRESS = CLASSNAME + ".broadcast.PROGRESS";
	public static final String CANCELLED = CLASSNAME + ".broadcast.CANCELLED";
	public static final String ERROR = CLASSNAME + ".broadcast.ERROR";

	static final String EXTRA_ACCEPT_HEADER = "syvito.somali.extra.ACCEPT_HEADER";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "syvito.somali.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "syvito.somali.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "syvito.somali.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "syvito.somali.extra.TOTAL_BYTES";

	/**
	 * PROGRESS goes out at most this often, and once more when the file is in.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the uris whose downloads should stop. The worker thread reads it while the main thread
	 * adds to it, so it has to be a concurrent set.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	/**
	 * Counts requests that have been accepted but have not finished; stopSelf runs only when it
	 * reaches zero.
	 */
	private final AtomicInteger downloads = new AtomicInteger();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (CANCEL.equals(intent.getAction())) {
			if (fromUri != null)
				cancelled.add(fromUri);
		}
		else {
			downloads.incrementAndGet();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent, fromUri);
					// The cancel applies to this run only. Clearing it lets a later request for
					// the same uri download again.
					cancelled.remove(fromUri);
					downloads.decrementAndGet();
					// Checked on the main thread, where a new request would already be counted.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (downloads.get() == 0)
								stopSelf();
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the running download and drops queued requests, which then send
		// no broadcast.
		executor.shutdownNow();
		super.onDestroy();
	}

	private void download(Intent request, String fromUri) {
		String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		File part = new File(toPath + ".part");
		// A request cancelled while it was still queued ends here, without opening a connection.
		if (cancelled.contains(fromUri)) {
			broadcast(result(CANCELLED, request));
			return;
		}
		broadcast(result(DOWNLOADING, request).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 2xx is an error: 404 / 100 gives 4 and the download is refused,
			// while 206 gives 2 and it goes ahead.
			if (code / 100 != 2)
				throw new IOException(getString(R.string.download_refused, code + " " + connection.getResponseMessage()));
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the content type is lower-cased, so the listed prefixes must be lower case. For
			// example "text/html" refuses "Text/HTML; charset=utf-8".
			if (type != null && unacceptable != null)
				for (String bad : unacceptable)
					if (type.toLowerCase().startsWith(bad))
						throw new IOException(getString(R.string.download_refused, type));
			// -1 (unknown) is sent as 0, which the readers take as unknown.
			long total = Math.max(connection.getContentLength(), 0);
			long bytes = 0;
			// Starting at 0 sends a PROGRESS for the first buffer at once; after that, one goes
			// out at most every PROGRESS_INTERVAL.
			long lastProgress = 0;
			// The .part file sits beside TO_PATH, so its folder is created first and the later
			// rename stays within one directory.
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int count; (count = in.read(buffer)) != -1; ) {
					// Checked after each read of up to 16 KB, so a cancel takes effect within one
					// buffer; the buffer just read is not written.
					if (cancelled.contains(fromUri))
						break;
					out.write(buffer, 0, count);
					bytes += count;
					if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = System.currentTimeMillis();
						broadcast(progress(request, toPath, bytes, total));
					}
				}
			}
			if (cancelled.contains(fromUri)) {
				part.delete();
				broadcast(result(CANCELLED, request));
				return;
			}
			// This last PROGRESS reports the final byte count even when the interval has not yet
			// passed.
			broadcast(progress(request, toPath, bytes, total));
			File file = new File(toPath);
			// Any older file at TO_PATH is removed first, so the rename does not depend on how the
			// platform treats an existing target.
			file.delete();
			if (!part.renameTo(file))
				throw new IOException(getString(R.string.unable_to_save_file, toPath));
			// DOWNLOADED carries every extra of the request, not only the two that result copies.
			broadcast(new Intent(DOWNLOADED).putExtras(request));
		}
		catch (IOException e) {
			// Every I/O failure, including the refusals thrown above, deletes the partial file and
			// reports ERROR with a message that is never null.
			part.delete();
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			broadcast(result(ERROR, request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static Intent result(String action, Intent request) {
		// Receivers match a broadcast to its request by these two extras.
		return new Intent(action)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
				.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
	}

	private static Intent progress(Intent request, String toPath, long bytes, long total) {
		return result(PROGRESS, request)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
				.putExtra(EXTRA_PROGRESS_BYTES, bytes)
				.putExtra(EXTRA_TOTAL_BYTES, total);
	}

	private void broadcast(Intent intent) {
		// Because of this category, a receiver's IntentFilter must also list CATEGORY_DEFAULT:
		// every category of the intent has to be in the filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
