package syvito.somali;

import android.os.AsyncTask;

/**
 * Base of the track-info loaders. The screens hold them by this raw type and stop them with
 * cancel(true), which interrupts the loader's thread; a cancelled task calls no listener. Results
 * reach the listeners in onPostExecute, on the main thread.
 */
abstract class ItemTask<P, R> extends AsyncTask<P, Integer, R> {
}
