/*
 * Defers an activity launch: run() starts the stored intent from the stored activity, whenever and
 * wherever the caller runs it.
 */
package syvito.somali;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdLoader.showInterstitial to run after the ad.
 */
public class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
