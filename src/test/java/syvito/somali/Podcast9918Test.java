/*
 * End-to-end tests of the Podcast9918 list and episode screens. openList goes through the launcher
 * and waits until the playlist manager has filled the RecyclerView. openEpisode taps a row and
 * builds the episode activity from the intent the list started, and clickContextItem picks an
 * entry from a long-press menu. SystemHost keeps one AudioService and one AudioCacheService
 * instance for the whole test, and each step drives them with runUntil until the expected service
 * or view state is reached. setUp fixes every media duration at 3 s, starts the feed server and
 * clears the cache map; tearDown destroys the services and stops the server.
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
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The podcast list screen Podcast9918 and its episode screen, opened from the launcher, with the
 * feed server on localhost and the real AudioService, AudioCacheService and playlist manager.
 * Robolectric runs no started service, so SystemHost hands each started intent to one instance
 * per service class, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9918Test {

    /** The second episode, whose screen the Rewind and download cases open. */
    private static final String SECOND = "http://localhost:8765/episodes/Podcast9918-2.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The looper's clock moves on as the services run, so the players get prepared. */
    private final SystemHost host = new SystemHost(Duration.ofMillis(10));
    private FeedServer server;
    /**
     * The instances SystemHost bound for the START actions; tests read playback state and cache
     * positions from them directly.
     */
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Every episode plays for 3 s once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        server = FeedServer.start();
        // The cache keeps its map in a static field, which would carry one test's episodes into the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // bind starts each service with its START action and returns the one instance the host
        // keeps for that class.
        player = host.bind(AudioService.class, "syvito.somali.audio.action.START");
        cache = host.bind(AudioCacheService.class, "syvito.somali.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
    }

    @Test
    public void opensFromTheLauncherWithTheFeedsEpisodes() throws Exception {
        Podcast9918 screen = openList();

        assertEquals("Podcast 9918", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The feed has two episodes; row 1 is the second.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Episode 2: Numbers", rowText(list, 1, R.id.row_title));
        assertEquals("Counting from one to ten.", rowText(list, 1, R.id.row_description));
    }

    @Test
    public void aTappedEpisodeOpensWithItsTitleDateAndDescription() throws Exception {
        Podcast9918_Episode episode = openEpisode(openList(), 1);

        assertEquals("Episode 2: Numbers", text(episode, R.id.title_text));
        // Row 1 is the second of two, shown as "2 of 2".
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // contains is used because the shown date text holds more than this date.
        assertTrue(text(episode, R.id.date_text).contains("Jan 8, 2024"));
        assertEquals("Counting from one to ten.", text(episode, R.id.description_text));
        // 0:03 comes from the 3000 ms duration setUp gives every episode.
        assertEquals("0:03", text(episode, R.id.time_total));
    }

    @Test
    public void playStreamsTheEpisodeAndTheControlsFollowTheService() throws Exception {
        Podcast9918_Episode episode = openEpisode(openList(), 0);

        episode.findViewById(R.id.play).performClick();
        // The click only sends a request to the service; runUntil keeps driving the services until
        // it reports playing.
        host.runUntil(() -> player.isPlaying());

        assertEquals("http://localhost:8765/episodes/Podcast9918-1.ogg", player.getCurrentItem().uri);
        // Without the DOWNLOAD preference the episode streams from the feed server.
        assertTrue(player.isStreaming());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // Pausing a stream leaves its cache entry in PAUSED.
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItemState(player.getCurrentItem().uri));
    }

    @Test
    public void downloadFirstPlaysTheDownloadedFileAndDeleteRemovesIt() throws Exception {
        // DOWNLOAD mode makes Play fetch the file first, and external storage is mounted for the
        // cached file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast9918_Episode episode = openEpisode(openList(), 1);
        String uri = "http://localhost:8765/episodes/Podcast9918-2.ogg";
        // A position saved by an earlier stream puts the episode in the cache map, without a file.
        cache.setItemPosition(uri, 0);

        episode.findViewById(R.id.play).performClick();
        // The first Play only downloads the file, so the player is not started yet.
        host.runUntil(() -> cache.hasCachedFile(uri));
        assertFalse(player.isPlaying());
        assertEquals("Downloaded", text(episode, R.id.status_text));

        // The second Play finds the cached file and plays it locally.
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        assertTrue(player.isPlayingLocalFile());
        assertEquals(uri, player.getCurrentItem().uri);

        File file = new File(cache.getCachedFilePath(uri));
        assertTrue(file.isFile());
        // A long press on Play opens the context menu that holds Delete.
        episode.findViewById(R.id.play).performLongClick();
        clickContextItem("Delete");
        host.runUntil(() -> !file.exists());
        assertFalse(cache.hasCachedFile(uri));
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void theListStreamsAnEpisodeGoesToItAndStops() throws Exception {
        Podcast9918 screen = openList();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        // The long press opens the row's context menu, from which Stream starts the second
        // episode.
        list.getChildAt(1).performLongClick();
        clickContextItem("Stream");
        host.runUntil(() -> player.isPlaying());
        assertEquals("Episode 2: Numbers", player.getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast9918_Episode.class.getName(), started.getComponent().getClassName());
        // goto_current_track opens the playing episode, index 1, not the first row.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> player.isStopped());
    }

    /** Rewind in the screen of an episode that is not playing rewinds that episode only. */
    @Test
    public void rewindActsOnTheShownEpisodeNotOnThePlayingOne() throws Exception {
        Podcast9918_Episode episode = openSecondWhileTheFirstStreams();
        // 0:02 comes from the 2000 ms position openSecondWhileTheFirstStreams saved, while the
        // first episode keeps playing.
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.play).performLongClick();
        clickContextItem("Rewind");

        // The playing first episode stays at or past 1000 ms, while only the shown second
        // episode's saved position goes back to 0.
        assertTrue(player.getCurrentPosition() >= 1000);
        assertEquals(0, cache.getItemPosition(SECOND));
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    /** "Go to current track" from a shorter episode shows the paused one at its saved position. */
    @Test
    public void goingToTheCurrentTrackShowsItsSavedPosition() throws Exception {
        Podcast9918 screen = openList();
        Podcast9918_Episode episode = openEpisode(screen, 1);
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        episode.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        // 2500 ms is saved for the paused episode before the other screen opens.
        cache.setItemPosition(player.getCurrentItem().uri, 2500);
        Podcast9918_Episode shorter = openEpisode(screen, 0);

        shadowOf(shorter).clickMenuItem(R.id.goto_current_track);

        // The seekbar's progress is in milliseconds, so 2500 matches the saved position.
        assertEquals(2500, ((SeekBar) shorter.findViewById(R.id.seekbar)).getProgress());
    }

    /** A download that ends while another episode plays keeps the saved position. */
    @Test
    public void aDownloadWhileAnotherEpisodePlaysKeepsTheSavedPosition() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast9918_Episode episode = openSecondWhileTheFirstStreams();

        episode.findViewById(R.id.play).performClick();
        // The player keeps streaming the first episode, so the wait is on the status text instead
        // of on playback.
        host.runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));

        // The 2000 ms saved before the download is still there once it ends.
        assertEquals(2000, cache.getItemPosition(SECOND));
    }

    /** The repeat mode chosen in the menu holds for the playlist the list loads next time. */
    @Test
    public void theRepeatModeChosenStaysWhenTheListLoadsAgain() throws Exception {
        shadowOf(openList()).clickMenuItem(R.id.repeat_mode_all);

        // The second openList loads the playlist again; the repeat mode must come from what was
        // chosen before.
        openList();

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    /** Streams the first episode for a second, saves 0:02 for the second and opens its screen. */
    private Podcast9918_Episode openSecondWhileTheFirstStreams() throws Exception {
        Podcast9918 screen = openList();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        clickContextItem("Stream");
        // Waiting until the stream is past 1 s lets the rewind case tell the first episode's
        // position apart from the second's.
        host.runUntil(() -> player.getCurrentPosition() >= 1000);
        cache.setItemPosition(SECOND, 2000);
        return openEpisode(screen, 1);
    }

    /** Clicks the item with this title in the context menu that a long-press opened. */
    private static void clickContextItem(String title) {
        // The latest dialog is the context menu the long press opened, shown as an AlertDialog
        // list.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched on their toString, which is the title shown.
            if (title.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        fail("no " + title + " in the context menu");
    }

    /** Taps the row and opens the episode screen the list starts. */
    private Podcast9918_Episode openEpisode(Podcast9918 list, int row) throws Exception {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        // The episode screen is told which row to show through TRACK_INDEX.
        assertEquals(row, started.getIntExtra("TRACK_INDEX", -1));
        Podcast9918_Episode episode = Robolectric.buildActivity(Podcast9918_Episode.class, started).setup().get();
        host.runUntil(() -> true);
        return episode;
    }

    /** Opens the list from the launcher and runs until the manager has expanded the feed. */
    private Podcast9918 openList() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) launcher.findViewById(R.id.list);
        // The row is found by class name in activity_000_classes, so the test does not depend on
        // the launcher's order.
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf(entries).performItemClick(Arrays.asList(classes).indexOf(Podcast9918.class.getName()));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Podcast9918 screen = Robolectric.buildActivity(Podcast9918.class, started).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits for three things: the adapter is set, it has items, and the rows are laid out so
        // getChildAt can return them.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
