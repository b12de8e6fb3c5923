package syvito.somali;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Podcast9920 host;

    TrackInfoFailureRunnable(Podcast9920 host) {
        this.host = host;
    }
    
    @Override
    public final void run() {
        // On failure only the wait dialog is removed and a toast is shown. The track info dialog
        // stays closed.
        host.removeDialog(Podcast9920.DIALOG_TRACK_INFO_WAIT_ID);
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
