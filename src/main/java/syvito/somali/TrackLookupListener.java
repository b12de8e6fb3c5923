package syvito.somali;

final class TrackLookupListener implements PlaybackListener {
    final Podcast9920 host;
    final AudioItem audioItem;

    TrackLookupListener(Podcast9920 host, AudioItem audioItem) {
        this.host = host;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResponse(final String html, final int code) {
        // Only codes -1 and -3 keep the response HTML on the host. Other codes are ignored.
        if (code == -1 || code == -3) {
            host.lastBadStatusUrl = html;
        }
    }

    @Override
    public final void onTrackResult(final TrackResult result) {
        host.showTrackInfo(audioItem, result);
    }
}
