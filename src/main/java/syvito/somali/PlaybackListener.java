package syvito.somali;

/**
 * Receives the station status of a live stream from HtmlInfoLoader, on the main thread.
 */
interface PlaybackListener {

    /**
     * Called first with the stream url that was looked up. code is the HTTP status of the status
     * page, or HtmlInfoLoader.NO_PAGE (-1) / HtmlInfoLoader.BAD_PAGE (-3) when it is unusable.
     */
    void onResponse(String url, int code);

    /**
     * Called next with the station data, or TrackResult.empty() when there is none.
     */
    void onTrackResult(TrackResult result);
}
