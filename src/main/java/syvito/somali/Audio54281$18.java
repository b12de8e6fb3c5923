package syvito.somali;

final class Audio54281$18 implements Runnable {
    final Audio54281 outer;
    final /* synthetic */ AudioItem val$item;

    Audio54281$18(Audio54281 outer, AudioItem audioitem) {
        this.outer = outer;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback path: same fields as a null tag read, but dismissTrackInfoProgress runs before
        // the fields are set, not after updateTrackInfoViews.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.dismissTrackInfoProgress();
        outer.trackInfoTitle = this.val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.val$item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
