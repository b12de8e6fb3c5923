package syvito.somali;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Podcast9920 host;

    TrackInfoFailureRunnable(Podcast9920 host) {
        this.host = host;
    }
    
    @Override
    public final void run() {
        // On failure only dialog 3 is removed and a toast is shown. The track info dialog stays
        // closed.
        host.removeDialog(3);
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
