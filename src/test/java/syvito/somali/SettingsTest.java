/*
 * Opens PodcastPreferences and checks that choosing the second play-mode entry in the
 * ListPreference dialog changes both the summary and what getDefaultPlayMode returns, and that Up
 * finishes the screen.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chosenPlayModeBecomesTheSummaryAndTheDefault() {
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice the summary shows Stream, the default entry.
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.performClick();
        // Idling lets the dialog show; after the click, idling again lets the choice be saved.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 1 is "Download first", which maps to PlayMode.DOWNLOAD.
        shadowOf(choices).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
    }

    @Test
    public void upClosesTheSettings() {
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // android.R.id.home is the action bar's Up button.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
