package syvito.somali;

final class TrackInfoResultListener implements TrackInfoListener {
    final Podcast9920 host;
    final AudioItem audioItem;

    TrackInfoResultListener(Podcast9920 host, AudioItem audioItem) {
        this.host = host;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The track info dialog is shown only after every field is set and the views are
        // refreshed. A null result still shows it, with artist, album and year blank.
        host.removeDialog(Podcast9920.DIALOG_TRACK_INFO_WAIT_ID);
        host.clearTrackInfo();
        host.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            host.trackInfoArtist = trackInfo.artist;
            host.trackInfoAlbum = trackInfo.album;
            host.trackInfoYear = trackInfo.year;
        } else {
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = audioItem.description;
        host.updateTrackInfoViews();
        host.showingTrackInfo = true;
        host.dismissTrackInfoProgress();
        host.showDialog(Podcast9920.DIALOG_TRACK_INFO_ID);
    }
}
