package syvito.somali;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio46880 owner;

	TrackInfoErrorRunnable(Audio46880 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The getting-info dialog is dismissed before the failure is reported with a long toast.
		this.owner.removeDialog(Audio46880.GETTING_TRACK_INFO_DIALOG);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				       Toast.LENGTH_LONG).show();
	}
}
