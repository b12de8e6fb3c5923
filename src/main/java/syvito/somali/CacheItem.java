/*
 * Holds one audio-cache entry: its pin, file name, status, saved position and pending download
 * path, along with the status labels the screens show.
 */
package syvito.somali;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the episode's uri in AudioCacheMap.
 */
public class CacheItem {

    /**
     * A pinned item keeps its downloaded file.
     */
    public boolean pinned;
    /**
     * Name of the cached file inside the cache directory.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The saved playback position in ms, -1 when none is stored.
     */
    int position = -1;
    /**
     * Where a running download writes, until it is in.
     */
    String pendingPath;

    static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /**
         * The text the screens show for this state.
         */
        public String getLabel(Context context) {
            // The labels are looked up by ordinal, so the string array must list one label per
            // state, in the enum's order.
            return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
        }
    }
}
