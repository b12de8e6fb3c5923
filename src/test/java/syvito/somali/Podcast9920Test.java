/*
 * Exercises the Podcast9920 list and episode screens end to end, with three episodes from
 * FeedServer and with the audio and cache services bound through SystemHost before any screen
 * opens. Every screen goes through open, which records its controller. tearDown can then pause,
 * stop and destroy each screen before it destroys the services and drops the static cache maps.
 * openList reaches the list through the launcher, waits for three adapter items and lays the
 * RecyclerView out so that its rows exist as children. openEpisode builds on openList by tapping a
 * row, and contextMenu picks entries by string resource. host.runUntil waits for each asynchronous
 * result before it is asserted.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The podcast list and episode screens, opened from the launcher with the feed server on
 * localhost, driving the real audio service, audio cache and playlist manager. Robolectric runs
 * no started service, so SystemHost hands each started intent to one instance per service class.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9920Test {
    /**
     * Named by feed position: EPISODE_2 is row 1 and EPISODE_3 is row 2, matching TRACK_INDEX
     * values 1 and 2.
     */
    private static final String EPISODE_2 = "http://localhost:8765/episodes/Podcast9920-2.ogg";
    private static final String EPISODE_3 = "http://localhost:8765/episodes/Podcast9920-3.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemHost host = new SystemHost();
    /**
     * Every screen opened through open, in order; the launcher is not in it, so index 0 is always
     * the first list screen.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private FeedServer server;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Every episode plays for 60 s once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = FeedServer.start();
        audio = host.bind(AudioService.class, "syvito.somali.audio.action.START");
        cache = host.bind(AudioCacheService.class, "syvito.somali.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Screens are closed before host.destroy, so their pause and stop run while the services
        // still exist.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.destroy();
        // The cache maps are static: drop them so no state reaches the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast9920_cache.dat", null);
        server.stop();
    }

    @Test
    public void theListShowsTheFeedsEpisodesStreamsOneGoesToItAndStops() throws Exception {
        Podcast9920 list = openList();

        assertEquals("Podcast 9920", list.getSupportActionBar().getTitle().toString());
        // Three rows; row 1 is EPISODE_2.
        assertEquals(3, rows(list).getAdapter().getItemCount());
        assertEquals("Week 2 digest", rowText(list, 1, R.id.row_title));
        assertEquals("The week in brief.", rowText(list, 1, R.id.row_description));

        // Streamed from the list's context menu, without opening the episode screen.
        contextMenu(rows(list).getChildAt(1), R.string.audio_context_menu_stream);
        host.runUntil(() -> audio.isPlaying());
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());

        // The foreground notification's tap must open the list screen; getSavedIntent reads the
        // intent wrapped in its PendingIntent.
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast9920.class.getName(), open.getComponent().getClassName());

        contextMenu(rows(list).getChildAt(2), R.string.audio_context_menu_stream);
        host.runUntil(() -> audio.isPlaying() && EPISODE_3.equals(audio.getCurrentItem().uri));
        // Switching to EPISODE_3 leaves EPISODE_2 in the default audio_cache.dat map as STOPPED
        // rather than dropping it.
        assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheService.findCacheMap("audio_cache.dat").getState(EPISODE_2));
        // Switching back shows that a stopped item can be streamed again.
        contextMenu(rows(list).getChildAt(1), R.string.audio_context_menu_stream);
        host.runUntil(() -> audio.isPlaying() && EPISODE_2.equals(audio.getCurrentItem().uri));

        // clickMenuItem reports whether the item was handled, so a missing menu entry fails here.
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast9920_Episode.class.getName(), episode.getComponent().getClassName());
        // Index 1, because EPISODE_2 is current again.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        assertTrue(shadowOf(list).clickMenuItem(R.id.stop));
        host.runUntil(() -> audio.isStopped());
    }

    @Test
    public void aTappedEpisodeOpensAndPlaysAndPausesThroughTheAudioService() throws Exception {
        Podcast9920_Episode episode = openEpisode(1);

        assertEquals("Week 2 digest", text(episode, R.id.title_text));
        // Track index 1 of three shows as "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2024"));
        assertEquals("The week in brief.", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        // Both the service and the button are awaited, since the screen changes only after the
        // service does.
        host.runUntil(() -> audio.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        // The default play mode streams, which the status shows as Streaming.
        assertEquals("Streaming", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        host.runUntil(() -> audio.isPaused() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals("Paused", text(episode, R.id.status_text));
        // Play after Pause resumes streaming; Stop from the menu then clears the status to empty
        // rather than setting a word.
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> "Streaming".equals(text(episode, R.id.status_text)));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        host.runUntil(() -> audio.isStopped() && text(episode, R.id.status_text).isEmpty());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeWhichThenPlaysFromTheFileAndCanBeDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage and the play mode are set before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast9920_Episode episode = openEpisode(1);

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        File file = new File(cache.getCachedFilePath(EPISODE_2));
        // A non-zero length shows that the download wrote data and didn't merely create the path.
        assertTrue(file.length() > 0);
        // In download mode the first Play only downloads.
        assertFalse(audio.isPlaying());

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocalFile());
        // A local file shows Playing, where a URL shows Streaming.
        host.runUntil(() -> "Playing".equals(text(episode, R.id.status_text)));

        contextMenu(episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
        // Delete sets the status to Deleted and removes the cached file.
        host.runUntil(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(file.exists());
    }

    /** Offline, a cache sync keeps a downloaded episode downloaded. */
    @Test
    public void offlineADownloadedEpisodeStaysDownloaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast9920_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        // No active network, so the device counts as offline from here on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The list's cache sync then runs as it connects, so it has run once the list is back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // screens.get(0) is the list opened by openEpisode; cycling it back to resume triggers its
        // sync, which the executor override runs inline.
        screens.get(0).pause().stop().start().resume();
        host.idle();

        // Still pinned and DOWNLOADED: the offline sync kept the file rather than resetting the
        // item.
        assertTrue(cache.getCacheItem(EPISODE_2).pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItemState(EPISODE_2));
    }

    /** Refresh while an episode streams keeps it playing and current in the refreshed playlist. */
    @Test
    public void refreshWhileStreamingKeepsTheEpisodeCurrent() throws Exception {
        Podcast9920 list = openList();
        contextMenu(rows(list).getChildAt(1), R.string.audio_context_menu_stream);
        host.runUntil(() -> audio.isPlaying());
        // Held by reference; the refresh is detected when the service holds a different Playlist
        // object.
        Playlist before = audio.getPlaylist();

        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        host.runUntil(() -> audio.getPlaylist() != before);
        // The refreshed playlist keeps EPISODE_2 current at index 1 and playback keeps running.
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());

        assertTrue(shadowOf(list).clickMenuItem(R.id.stop));
        host.runUntil(() -> audio.isStopped());
        // Stopping doesn't clear the current item.
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
    }

    /** Rewind in an episode screen acts on the episode shown, not on the one playing. */
    @Test
    public void rewindingAnotherEpisodeLeavesThePlayingOneAlone() throws Exception {
        Podcast9920 list = openList();
        contextMenu(rows(list).getChildAt(1), R.string.audio_context_menu_stream);
        host.runUntil(() -> audio.isPlaying());
        // Five seconds of looper time puts the playing episode at 5000 ms or more; EPISODE_3 gets
        // a stored 4000 to show and then reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        cache.setItemPosition(EPISODE_3, 4000);

        rows(list).getChildAt(2).performClick();
        Podcast9920_Episode episode = open(Podcast9920_Episode.class, shadowOf(list).getNextStartedActivity());
        host.runUntil(() -> "Week 3 digest".equals(text(episode, R.id.title_text)));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The seekbar starts from the stored position, 4000.
        assertEquals(4000, seekBar.getProgress());

        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        host.idle();
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, cache.getItemPosition(EPISODE_3));
        // EPISODE_2 kept playing past 5000 ms, so Rewind didn't seek the player.
        assertTrue(audio.isPlaying() && audio.getCurrentPosition() >= 5000);
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
    }

    private Podcast9920 openList() throws InterruptedException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) launcher.findViewById(R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf(entries).performItemClick(Arrays.asList(classes).indexOf(Podcast9920.class.getName()));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Checks that the launcher row picked by class name opened the list.
        assertEquals(Podcast9920.class.getName(), started.getComponent().getClassName());
        Podcast9920 list = open(Podcast9920.class, started);
        // A RecyclerView creates no children until it is measured and laid out; the 480 by 800
        // layout is what gives rows(list).getChildAt something to return.
        host.runUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 3);
        rows(list).measure(0, 0);
        rows(list).layout(0, 0, 480, 800);
        return list;
    }

    /** Opens the list and taps the episode's row. */
    private Podcast9920_Episode openEpisode(int row) throws InterruptedException {
        Podcast9920 list = openList();
        rows(list).getChildAt(row).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        // The tapped row's index must arrive as TRACK_INDEX.
        assertEquals(row, started.getIntExtra("TRACK_INDEX", -1));
        Podcast9920_Episode episode = open(Podcast9920_Episode.class, started);
        host.runUntil(() -> text(episode, R.id.title_text).length() > 0);
        return episode;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Every controller is recorded so tearDown can close it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Long-presses the view and picks the context menu entry with the label. */
    private void contextMenu(View view, int label) {
        // performLongClick returns false when nothing handles it, so a view without a context menu
        // fails here.
        assertTrue(view.performLongClick());
        host.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Compared with the resolved string resource, so the match follows the app's wording.
            if (items.getAdapter().getItem(i).toString().equals(app.getString(label))) {
                // The click goes through the ListView's item listener, and idle lets the chosen
                // action run before the helper returns.
                shadowOf(items).performItemClick(i);
                host.idle();
                return;
            }
        }
        // A missing label fails the test instead of clicking nothing.
        fail("no " + app.getString(label));
    }

    private static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rowText(Activity screen, int row, int id) {
        // Row is a child index, valid only for rows that are laid out.
        return ((TextView) rows(screen).getChildAt(row).findViewById(id)).getText().toString();
    }
}
