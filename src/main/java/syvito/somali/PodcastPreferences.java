/*
 * Hosts the podcast settings screen: it puts PodcastPreferencesFragment into the layout container,
 * uses the layout's toolbar as an action bar with Up enabled, and reports the screen's start and
 * stop to analytics and ads code.
 */
package syvito.somali;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;


    /**
     * Reads the play mode saved under DEFAULT_PLAY_MODE, the key the settings list writes, and
     * defaults to STREAM when it is unset. The stored text must be a PlayMode constant name, or
     * valueOf throws IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences != null) {
            mode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return mode;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Uses replace rather than add, so a recreated activity does not stack a second fragment
        // in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the screen, but the event still goes on to super, which supplies the return
        // value.
        if (id == android.R.id.home) {
            finish();    // Close the screen on Up navigation
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();
        AppAnalytics.logScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdController.onActivityStop(this);
    }

}
