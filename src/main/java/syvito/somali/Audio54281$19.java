package syvito.somali;

import android.widget.Toast;

final class Audio54281$19 implements Runnable {
    final Audio54281 outer;

    Audio54281$19(Audio54281 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
