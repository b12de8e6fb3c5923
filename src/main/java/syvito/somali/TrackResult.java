/*
 * Holds the counts parsed from a stream's status page, plus its current title. The counts are open
 * fields, filled in after construction.
 */
package syvito.somali;

/**
 * Station status of a live stream, as read from its status page. status is non-zero when the
 * stream is online.
 */
class TrackResult {

    /**
     * Its counts start at 0, so its status reads as offline.
     */
    private static final TrackResult EMPTY = new TrackResult("");

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    TrackResult(String streamTitle) {
        // A null title is stored as an empty one, which keeps getStreamTitle non-null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The one "no data" result. Callers compare with it by reference.
     */
    static TrackResult empty() {
        return EMPTY;
    }

    /**
     * The title the station is playing now; never null.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
