/*
 * Keeps one application context in a static field and answers connectivity and storage questions
 * from it. Every network check needs init to have run first, because the context starts out null.
 */
package syvito.somali;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network and storage checks. The screens call them while AudioCacheService runs, whose onCreate
 * hands over the application context.
 */
final class NetworkChecker {

    private static Context context;

    static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field never
        // holds on to a service or an activity.
        NetworkChecker.context = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True while a network is connected.
     */
    static boolean isNetworkAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads restart on their own only over an unmetered network such as Wi-Fi.
     */
    static boolean isAutoDownloadEnabled() {
        return isNetworkAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reads as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
