/*
 * Shows the track info dialog for an audio item without any lookup. It closes the wait dialog and
 * progress, takes title and description from the item, blanks artist, album, year and the
 * remaining field, refreshes the views and then opens the dialog.
 */
package syvito.somali;

final class TrackInfoShowRunnable implements Runnable {
    final Podcast9920 host;
    final AudioItem audioItem;

    TrackInfoShowRunnable(Podcast9920 host, AudioItem audioItem) {
        this.host = host;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        host.removeDialog(Podcast9920.DIALOG_TRACK_INFO_WAIT_ID);
        host.clearTrackInfo();
        host.dismissTrackInfoProgress();
        host.trackInfoTitle = audioItem.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = audioItem.description;
        host.updateTrackInfoViews();
        host.showingTrackInfo = true;
        host.showDialog(Podcast9920.DIALOG_TRACK_INFO_ID);
    }
}
