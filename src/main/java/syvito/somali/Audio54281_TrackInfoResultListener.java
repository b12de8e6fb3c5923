/*
 * Receives the tag read for one AudioItem, fills the host's track-info fields from the tags and
 * the item, and swaps the progress dialog for the track-info dialog. clearTrackInfo runs first and
 * every field is assigned before updateTrackInfoViews is called. showingTrackInfo is raised before
 * the dialog is shown.
 */
package syvito.somali;

final class Audio54281_TrackInfoResultListener implements TrackInfoListener {
    final Audio54281 host;
    final AudioItem item;

    Audio54281_TrackInfoResultListener(Audio54281 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        host.removeDialog(Audio54281.GETTING_TRACK_INFO_DIALOG);
        host.clearTrackInfo();
        // Title and description always come from the item, whatever the tag read returned.
        host.trackInfoTitle = this.item.title;
        // Null tags blank artist, album and year, so values from the previously shown track never
        // appear in this dialog.
        if (tags != null) {
            host.trackInfoArtist = tags.artist;
            host.trackInfoAlbum = tags.album;
            host.trackInfoYear = tags.year;
        } else {
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = this.item.description;
        host.updateTrackInfoViews();
        host.showingTrackInfo = true;
        // The progress is dismissed only after the views are refreshed and the flag is set.
        host.dismissTrackInfoProgress();
        host.showDialog(Audio54281.TRACK_INFO_DIALOG);
    }
}
