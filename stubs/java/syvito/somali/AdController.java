/*
 * Does nothing when a screen stops.
 */
package syvito.somali;

import android.app.Activity;

/**
 * Stand-in for the ad network's lifecycle hook: there is no ad to pause.
 */
public final class AdController {

    private AdController() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
