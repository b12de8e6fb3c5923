/*
 * Tells how a track is fetched and shown. Only LIVE_STREAM answers true to isLiveStream, which is
 * the check for handling a stream apart from files.
 */
package syvito.somali;

/**
 * The kind of a track, as named in the {@code <Screen>_track_types} arrays.
 */
public enum TrackType {
    /**
     * A file bundled in the app's assets, under the playlist folder.
     */
    ASSET,
    /**
     * A remote file, fetched over http.
     */
    REMOTE_FILE,
    /**
     * A live stream: never cached, and station info is shown instead of tags.
     */
    LIVE_STREAM,
    /**
     * A podcast feed, expanded by the playlist manager into its episodes.
     */
    PODCAST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
