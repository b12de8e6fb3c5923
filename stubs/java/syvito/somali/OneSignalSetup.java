/*
 * Logs each change of the push preference and accepts it, so the new value is stored.
 */
package syvito.somali;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

/**
 * Stand-in for the push service's settings hook: it binds the push preference of
 * one_signal_preferences, whose value is only stored and logged; nothing registers for push.
 */
public final class OneSignalSetup {

    private OneSignalSetup() {
    }

    public static void bindPreferences(PreferenceFragmentCompat fragment) {
        Preference push = fragment.findPreference("PUSH_NOTIFICATIONS");
        if (push != null) {
            push.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.i("OneSignalSetup", "push notifications " + newValue + " (not registered)");
                    return true;
                }
            });
        }
    }
}
