package syvito.somali;

final class AudioInfoCallback implements TrackInfoListener {
	final Audio46880 owner;
	final AudioItem  item;

	AudioInfoCallback(Audio46880 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The getting-info dialog is closed first. All trackInfo fields are filled before the
		// track info dialog is shown, so that dialog reads the current values.
		this.owner.removeDialog(Audio46880.GETTING_TRACK_INFO_DIALOG);

		this.owner.clearTrackInfo();

		this.owner.trackInfoTitle = this.item.title;

		if (info != null) {
			this.owner.trackInfoArtist      = info.artist;
			this.owner.trackInfoAlbum	    = info.album;
			this.owner.trackInfoYear	    = info.year;
		} else {
			// A null info blanks the fields so values from a previously shown track never appear.
			this.owner.trackInfoArtist      = "";
			this.owner.trackInfoAlbum	    = "";
			this.owner.trackInfoYear	    = "";
		}

		this.owner.trackInfoShoutcast       = "";
		this.owner.trackInfoDescription     = this.item.description;

		this.owner.updateTrackInfoViews();

		this.owner.showingTrackInfo			= true;

		this.owner.dismissTrackInfoProgress();

		this.owner.showDialog(Audio46880.TRACK_INFO_DIALOG);
	}
}
