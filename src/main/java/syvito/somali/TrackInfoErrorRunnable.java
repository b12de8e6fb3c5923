package syvito.somali;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio46880 owner;

	TrackInfoErrorRunnable(Audio46880 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure is reported with a long toast.
		this.owner.removeDialog(3);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				       Toast.LENGTH_LONG).show();
	}
}
