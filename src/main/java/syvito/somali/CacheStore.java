/*
 * Read-only contract of the audio cache, keyed by a string: lookups of an item's state and saved
 * position, plus a callback through which the cache announces state changes.
 */
package syvito.somali;

/**
 * What a list adapter reads of the audio cache: the state and the saved playback position of an
 * item. AudioCacheService implements it.
 */
public interface CacheStore {

    CacheItem.CacheStatus getItemState(String key);

    /**
     * The saved playback position in ms, -1 when none is stored.
     */
    int getItemPosition(String key);

    interface CacheStateListener {
        void onStateChanged(String key, CacheItem.CacheStatus status);
    }
}
