/*
 * Takes the callbacks of a track lookup for one item: status codes go to onResponse, and the final
 * result is handed with the item to host.showTrackInfo.
 */
package syvito.somali;

/**
 * Only the statuses HtmlInfoLoader.BAD_PAGE and NO_PAGE keep the looked-up url in
 * lastBadStatusUrl; every other status is ignored.
 */
final class Audio54281_TrackLookupListener implements PlaybackListener {
    final Audio54281 host;
    final AudioItem item;

    Audio54281_TrackLookupListener(Audio54281 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onResponse(String url, int code) {
        if (code == HtmlInfoLoader.BAD_PAGE || code == HtmlInfoLoader.NO_PAGE) {
            host.lastBadStatusUrl = url;
        }
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        // The result is passed on as it is, whatever status onResponse recorded.
        host.showTrackInfo(this.item, result);
    }
}
