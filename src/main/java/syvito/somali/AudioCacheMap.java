/*
 * Keeps a capacity-bounded, access-ordered map from episode uri to CacheItem and keeps the
 * downloaded files in step with it. Every setter goes through obtain, which creates an item on
 * first use and then trims, so any setter can evict other items and delete their files. Lookups
 * such as getState, getPosition and getItem never create entries. State changes reach
 * stateListener outside the lock, and file deletions reach listener.
 */
package syvito.somali;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each episode uri, the downloaded files in the app's Podcasts
 * folder of external storage, and the file format that AudioCacheSaver and AudioCacheLoader use.
 * Over capacity, the least recently used unpinned item is dropped and its file deleted.
 */
public class AudioCacheMap {

	interface AudioCacheMapListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/**
	 * With capacity 0, trim removes each unpinned item as soon as it is added, so setters on EMPTY
	 * change only a detached item.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The folder of the downloaded files, set by AudioCacheService.onCreate.
	 */
	static String directory = "";

	AudioCacheMapListener listener;
	/**
	 * Told of every state change.
	 */
	CacheStore.CacheStateListener stateListener;

	private final int capacity;
	/**
	 * The true argument selects access order: get and put move an entry to the end, so trim's
	 * iteration starts at the least recently used entry. containsKey does not count as an access.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	AudioCacheMap(int capacity, AudioCacheMapListener listener) {
		this.capacity = capacity;
		this.listener = listener;
	}

	synchronized boolean isCached(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the key is in the map and its file is on disk.
	 */
	boolean hasFile(String key) {
		return isCached(key) && new File(getFilePath(key)).exists();
	}

	synchronized CacheItem.CacheStatus getState(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	void setState(String key, CacheItem.CacheStatus status) {
		CacheStore.CacheStateListener listener;
		// The listener is copied under the lock and called after the lock is released. An
		// unchanged status returns early, so the listener hears only real changes.
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item == null || item.status == status)
				return;
			item.status = status;
			// Only QUEUED and DOWNLOADING keep pendingPath. Any other state drops it, so
			// getDescription falls back to the final file path.
			if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
				item.pendingPath = null;
			listener = stateListener;
		}
		if (listener != null)
			listener.onStateChanged(key, status);
	}

	synchronized void setPinned(String key, boolean pinned) {
		CacheItem item = obtain(key);
		if (item != null)
			item.pinned = pinned;
	}

	/**
	 * The cache file of the key, the same path for the key as for its CacheItem.fileName.
	 */
	String getFilePath(String key) {
		// A null key gives an empty string, not a path in the directory.
		return key != null ? new File(getDirectory(), toFileName(key)).getPath() : "";
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * FileDownloader writes to this path and renames the file once it is in.
	 */
	String createTempPath(String key) {
		return getFilePath(key) + ".part";
	}

	synchronized void setPendingPath(String key, String path) {
		CacheItem item = obtain(key);
		if (item != null)
			item.pendingPath = path;
	}

	synchronized int getPosition(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.position : -1;
	}

	synchronized void setPosition(String key, int position) {
		CacheItem item = obtain(key);
		if (item != null)
			item.position = position;
	}

	void setPositionAndState(String key, int position, CacheItem.CacheStatus status) {
		setPosition(key, position);
		setState(key, status);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The state and the file, or the partial file while a download runs.
	 */
	synchronized String getDescription(String key) {
		CacheItem item = getItem(key);
		// For example, a QUEUED item with a pending path gives "QUEUED " followed by that path.
		return item.status.name() + " " + (item.pendingPath != null ? item.pendingPath : getFilePath(key));
	}

	/**
	 * Takes every item of the other map; its items replace those under the same key here.
	 */
	void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			synchronized (this) {
				// putAll stores the other map's CacheItem objects themselves, so both maps share
				// them afterwards. As puts, the merged entries also move to the most recently used
				// end.
				items.putAll(other.items);
				trim();
			}
		}
	}

	synchronized void write(DataOutputStream out) throws IOException {
		// Format: an int count, then for each entry in access order its UTF key, UTF status name,
		// int position and boolean pinned. pendingPath and fileName are not saved; obtain rebuilds
		// fileName on read.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().status.name());
			out.writeInt(entry.getValue().position);
			out.writeBoolean(entry.getValue().pinned);
		}
	}

	/**
	 * A download that was running when the map was saved is queued again.
	 */
	synchronized void read(DataInputStream in) throws IOException {
		// Entries are added to the current contents in their saved order, which rebuilds the
		// access order. Once the count passes capacity, obtain's trim drops the earliest unpinned
		// entries as later ones arrive.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = obtain(in.readUTF());
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			if (item.status == CacheItem.CacheStatus.DOWNLOADING)
				item.status = CacheItem.CacheStatus.QUEUED;
			item.position = in.readInt();
			item.pinned = in.readBoolean();
		}
	}

	private CacheItem obtain(String key) {
		// Null and empty keys get no item, and callers then do nothing.
		if (key == null || key.length() <= 0)
			return null;
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.fileName = toFileName(key);
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
		// The loop stops at capacity or when only pinned entries remain, so pinned items can hold
		// the map above capacity. Example: with capacity 2 and A pinned, B and C, adding D removes
		// B only.
		while (items.size() > capacity && entries.hasNext()) {
			Map.Entry<String, CacheItem> entry = entries.next();
			if (entry.getValue().pinned)
				continue;
			entries.remove();
			File file = new File(getFilePath(entry.getKey()));
			// A delete is attempted only when the file exists, and the listener hears whether each
			// attempt succeeded.
			if (file.exists()) {
				boolean deleted = file.delete();
				if (listener != null)
					listener.onDeleteResult(entry.getKey(), file.getPath(), deleted);
			}
		}
	}

	/**
	 * The uri with every character other than letters, digits, '.', '_' and '-' replaced by '_',
	 * shortened to a hash and its last 100 characters when long. A file name maps to itself.
	 */
	private static String toFileName(String key) {
		String name = key.replaceAll("[^A-Za-z0-9._-]", "_");
		return name.length() <= 120 ? name : Integer.toHexString(name.hashCode()) + "_" + name.substring(name.length() - 100);
	}
}
