package syvito.somali;

final class AudioLoadListener implements PlaybackListener {
	final Audio46880 owner;
	final AudioItem  item;

	AudioLoadListener(Audio46880 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onResponse(String url, int result) {
		// Only results BAD_PAGE and NO_PAGE record the URL on the owner. Every other result is
		// ignored here.
		if (result == HtmlInfoLoader.BAD_PAGE || result == HtmlInfoLoader.NO_PAGE) {
			this.owner.lastBadStatusUrl = url;
		}
	}

	@Override
	public final void onTrackResult(final TrackResult result) {
		// The item is passed along so the owner shows the entry this listener was created for.
		this.owner.showTrackInfo(this.item, result);
	}
}
