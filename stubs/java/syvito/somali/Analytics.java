/*
 * Logs each tracked event.
 */
package syvito.somali;

import android.util.Log;

/**
 * Stand-in for the analytics service's event tracker: events go to the log.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
