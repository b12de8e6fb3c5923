package syvito.somali;

final class Audio54281$17 implements TrackInfoListener {
    final Audio54281 outer;
    final /* synthetic */ AudioItem val$item;

    Audio54281$17(Audio54281 outer, AudioItem audioitem) {
        this.outer = outer;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Title and description always come from the item, whatever the tag read returned.
        outer.trackInfoTitle = this.val$item.title;
        // Null tags blank artist, album and year, so values from the previously shown track never
        // appear in this dialog.
        if (tags != null) {
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.val$item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.dismissTrackInfoProgress();
        outer.showDialog(2);
    }
}
