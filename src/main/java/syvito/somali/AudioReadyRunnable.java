/*
 * Runs on the owner's behalf to show a track info dialog for one item without artist, album, year
 * or stream details. It closes the pending progress dialogs, refills the owner's track info fields
 * from the item's title and description, and then opens the dialog.
 */
package syvito.somali;

final class AudioReadyRunnable implements Runnable {
	final Audio46880 owner;
	final AudioItem  item;

	AudioReadyRunnable(Audio46880 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio46880.GETTING_TRACK_INFO_DIALOG);

		this.owner.clearTrackInfo();
		this.owner.dismissTrackInfoProgress();

		this.owner.trackInfoTitle = this.item.title;

		// Blanked rather than left alone, so the dialog shows no values from an earlier track.
		this.owner.trackInfoArtist      = "";
		this.owner.trackInfoAlbum	    = "";
		this.owner.trackInfoYear	    = "";
		this.owner.trackInfoShoutcast   = "";

		this.owner.trackInfoDescription = this.item.description;

		this.owner.updateTrackInfoViews();

		this.owner.showingTrackInfo  = true;

		// The fields are set before this call so the track info dialog reads this item's values.
		this.owner.showDialog(Audio46880.TRACK_INFO_DIALOG);
	}
}
