/*
 * Failure path of the track-info lookup: closes the progress dialog and shows a long toast saying
 * the track info could not be read.
 */
package syvito.somali;

import android.widget.Toast;

final class Audio54281_TrackInfoFailureRunnable implements Runnable {
    final Audio54281 host;

    Audio54281_TrackInfoFailureRunnable(Audio54281 host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.removeDialog(Audio54281.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
