/*
 * Logs each screen view by name.
 */
package syvito.somali;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service's screen tracker: screen views go to the log.
 */
public final class AppAnalytics {

    private AppAnalytics() {
    }

    public static void logScreen(Activity activity, String screenName) {
        Log.i("AppAnalytics", "screen " + screenName);
    }
}
