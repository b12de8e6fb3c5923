/*
 * Logs each ad request and runs an interstitial's starter at once.
 */
package syvito.somali;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner and interstitial loader: no ad is fetched, the ad layout
 * stays empty, and showInterstitial runs the starter at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Context context, LinearLayout adLayout) {
        loadAd(context, adLayout, AdSettings.Placement.CONTENT);
    }

    public static void loadAd(Context context, LinearLayout adLayout, AdSettings.Placement placement) {
        Log.d("AdLoader", "no ad for " + placement + " in " + context.getClass().getSimpleName());
    }

    public static void resume() {
    }

    public static void showInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }
}
