package syvito.somali;

/**
 * Only statuses -3 and -1 keep the returned text in lastBadHtml; every other status is ignored.
 */
final class Audio54281$16 implements PlaybackListener {
    final Audio54281 outer;
    final /* synthetic */ AudioItem val$item;

    Audio54281$16(Audio54281 outer, AudioItem audioitem) {
        this.outer = outer;
        this.val$item = audioitem;
    }

    @Override
    public final void onResponse(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }

    @Override
    public final void onTrackResult(TrackResult trackInfo) {
        outer.showTrackInfo(this.val$item, trackInfo);
    }
}
