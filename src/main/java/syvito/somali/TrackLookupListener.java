package syvito.somali;

final class TrackLookupListener implements PlaybackListener {
    final Podcast9920 host;
    final AudioItem audioItem;

    TrackLookupListener(Podcast9920 host, AudioItem audioItem) {
        this.host = host;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResponse(final String url, final int code) {
        // Only codes NO_PAGE and BAD_PAGE keep the looked-up url on the host. Other codes are
        // ignored.
        if (code == HtmlInfoLoader.NO_PAGE || code == HtmlInfoLoader.BAD_PAGE) {
            host.lastBadStatusUrl = url;
        }
    }

    @Override
    public final void onTrackResult(final TrackResult result) {
        host.showTrackInfo(audioItem, result);
    }
}
