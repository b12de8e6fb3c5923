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
		// Only results -3 and -1 record the URL on the owner. Every other result is ignored here.
		if (result == -3 || result == -1) {
			this.owner.lastUrl = url;
		}
	}

	@Override
	public final void onTrackResult(final TrackResult result) {
		// The item is passed along so the owner shows the entry this listener was created for.
		this.owner.showTrackInfo(this.item, result);
	}
}
