/*
 * Shows the track-info dialog for an item when no tag data is used. Only the title and description
 * come from the item, and artist, album, year and Shoutcast are always blanked.
 */
package syvito.somali;

final class Audio54281_TrackInfoShowRunnable implements Runnable {
    final Audio54281 host;
    final AudioItem item;

    Audio54281_TrackInfoShowRunnable(Audio54281 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback path: same fields as a null tag read, but dismissTrackInfoProgress runs before
        // the fields are set, not after updateTrackInfoViews.
        host.removeDialog(Audio54281.GETTING_TRACK_INFO_DIALOG);
        host.clearTrackInfo();
        host.dismissTrackInfoProgress();
        host.trackInfoTitle = this.item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = this.item.description;
        host.updateTrackInfoViews();
        // The flag is set before showDialog, in the same order as on the tag path.
        host.showingTrackInfo = true;
        host.showDialog(Audio54281.TRACK_INFO_DIALOG);
    }
}
