/*
 * Drives the Podcast9919 list and episode screens end to end under Robolectric, asserting only on
 * what the launcher, the local FeedServer and the two services bound through SystemHost show.
 * setUp fixes the shadow player's duration and binds the audio and cache services before any
 * screen exists, so the screens each test opens reach those same instances. tearDown destroys them
 * and then stops the server. Each test starts with openList, which goes through the launcher's
 * list. It then either long-presses a row through pick or taps into an episode screen with
 * openEpisode, and waits with host.runUntil wherever a result arrives later than the click that
 * caused it.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The Podcast9919 list and episode screens, opened from the launcher with the feed server on
 * localhost and the real audio, cache and playlist services. Robolectric does not run started
 * services, so SystemHost hands each started intent to one instance per service class.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9919Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One host per test instance, so every test binds fresh services and tearDown destroys only
     * its own.
     */
    private final SystemHost host = new SystemHost();
    /**
     * Set in setUp, or by openList and openEpisode; a second openList replaces list, and each
     * openEpisode replaces episode, so the helpers always read the screen opened last.
     */
    private FeedServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast9919 list;
    private Podcast9919_Episode episode;

    @Before
    public void setUp() throws Exception {
        // Every episode plays for 3 s once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = FeedServer.start();
        // Bound before any screen opens, so the intents that screens start with these actions
        // reach the returned instances.
        audio = host.bind(AudioService.class, "syvito.somali.audio.action.START");
        cache = host.bind(AudioCacheService.class, "syvito.somali.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
    }

    @Test
    public void opensFromTheLauncherWithTheFeedsEpisodes() throws Exception {
        openList();

        assertEquals("Podcast 9919", list.getSupportActionBar().getTitle().toString());
        // The feed yields two episodes; row 1 is the second one, the same episode the later tests
        // open.
        assertEquals(2, episodes().getAdapter().getItemCount());
        assertEquals("The Clever Herder", rowText(1, R.id.row_title));
        assertEquals("A second folk tale.", rowText(1, R.id.row_description));
        // Loading the list writes the playlist file and hands AudioService the very playlist
        // object the manager holds, which is checked by identity, not equality.
        assertTrue(app.getFileStreamPath("Podcast9919_playlist.json").isFile());
        assertSame(Podcast9919_PlaylistManager.getCurrentPlaylist(), AudioService.pendingPlaylist);
    }

    @Test
    public void aTappedEpisodeOpensWithItsTitleDateAndDescription() throws Exception {
        openList();
        // Tapping row 1 sends TRACK_INDEX 1, the zero-based index that the episode screen shows as
        // "2 of 2".
        episodes().getChildAt(1).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        openEpisode(started);

        assertEquals("The Clever Herder", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        // Only the year is checked, so the assertion holds whatever date format the screen uses.
        assertTrue(text(R.id.date_text).contains("2024"));
        assertEquals("A second folk tale.", text(R.id.description_text));
    }

    @Test
    public void playStreamsTheEpisodeAndTheControlsFollowTheService() throws Exception {
        openSecondEpisode();

        episode.findViewById(R.id.play).performClick();
        // The click returns before playback starts; waiting on the pause button shows that the
        // screen followed the service's state change.
        host.runUntil(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("The Clever Herder", audio.getCurrentItem().title);
        // Streaming, because no play mode was set and the default plays from the URL.
        assertTrue(audio.isStreaming());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        host.runUntil(() -> episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void downloadFirstPlaysTheEpisodeFromItsFileAndDeleteRemovesIt() throws Exception {
        // commit rather than apply, so the preference is written before the episode screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Marked mounted so the cache has external storage to write the episode file to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openSecondEpisode();
        // The key the cache uses for the second episode, served by the local feed server.
        String uri = "http://localhost:8765/episodes/Podcast9919-2.ogg";

        episode.findViewById(R.id.play).performClick();
        // In download mode the first Play only downloads: the status turns to Downloaded while the
        // player stays stopped.
        host.runUntil(() -> "Downloaded".equals(text(R.id.status_text)));
        File file = new File(cache.getCachedFilePath(uri));
        assertTrue(file.isFile());
        assertTrue(audio.isStopped());

        // The second Play finds the cached file and plays it locally instead of streaming.
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocalFile());

        pick(episode.findViewById(R.id.buttons), "Delete");
        // Both the removal and the toast are awaited, since deletion completes after the menu
        // click returns.
        host.runUntil(() -> !file.exists());
        host.runUntil(() -> "Downloaded file deleted.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theListPlaysALongPressedEpisodeGoesToItAndStops() throws Exception {
        openList();

        // Row 0 is streamed straight from the list's context menu, without opening the episode
        // screen.
        pick(episodes().getChildAt(0), "Stream");
        host.runUntil(() -> audio.isPlaying());
        assertEquals("The Camel and the Well", audio.getCurrentItem().title);

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast9919_Episode.class.getName(), started.getComponent().getClassName());
        // The menu opens the episode screen at the playing item, index 0.
        assertEquals(0, started.getIntExtra("TRACK_INDEX", -1));

        shadowOf(list).clickMenuItem(R.id.stop);
        host.runUntil(() -> audio.isStopped());
    }

    /** Opens the list from the launcher and runs its playlist manager until the episodes show. */
    private void openList() throws Exception {
        // setup runs create, start and resume, so the launcher's list is filled before it is
        // clicked.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher row is found by the class name's position in activity_000_classes, so
        // reordering that array doesn't break the test.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast9919.class.getName());
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(row);
        list = Robolectric.buildActivity(Podcast9919.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Waits for an adapter and for two child rows, because the tests reach rows through
        // getChildAt, which needs laid-out views and not just adapter items.
        host.runUntil(() -> episodes().getAdapter() != null && episodes().getChildCount() == 2);
    }

    /** Viewing one episode while another plays, Rewind rewinds the one shown and leaves the player alone. */
    @Test
    public void rewindActsOnTheShownEpisodeNotOnThePlayingOne() throws Exception {
        openList();
        pick(episodes().getChildAt(0), "Stream");
        host.runUntil(() -> audio.isPlaying());
        // One second of main-looper time gives the playing episode a position above zero; the
        // shown episode gets a stored 1500 ms so Rewind has something to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int position = audio.getCurrentPosition();
        String shown = "http://localhost:8765/episodes/Podcast9919-2.ogg";
        cache.setItemPosition(shown, 1500);
        episodes().getChildAt(1).performClick();
        openEpisode(shadowOf(list).getNextStartedActivity());

        pick(episode.findViewById(R.id.buttons), "Rewind");

        assertEquals(0, cache.getItemPosition(shown));
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        // The playing episode's position never goes back, so Rewind touched only the shown
        // episode's stored position.
        assertTrue(position > 0 && audio.getCurrentPosition() >= position);
    }

    /** The repeat mode chosen in the menu holds when the list loads its playlist again. */
    @Test
    public void theRepeatModeChosenStaysWhenTheListLoadsAgain() throws Exception {
        openList();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);

        // The second openList builds a new list screen that loads the playlist again; the chosen
        // repeat mode must still reach the service after that.
        openList();

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    /** Opens the list, then taps its second episode. */
    private void openSecondEpisode() throws Exception {
        openList();
        episodes().getChildAt(1).performClick();
        openEpisode(shadowOf(list).getNextStartedActivity());
    }

    private void openEpisode(Intent intent) throws Exception {
        episode = Robolectric.buildActivity(Podcast9919_Episode.class, intent).setup().get();
        // A non-empty title means the screen has loaded its episode.
        host.runUntil(() -> text(R.id.title_text).length() > 0);
    }

    /** Long-presses the view and picks the entry with this label from its context menu. */
    private void pick(View view, String label) {
        // The long press opens the context menu as an AlertDialog, and idle lets it show before it
        // is read.
        view.performLongClick();
        host.idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text, so the label must equal the menu
            // wording exactly.
            if (label.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // A missing entry fails the test instead of silently clicking nothing.
        throw new AssertionError("no " + label + " in the menu");
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private RecyclerView episodes() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private String rowText(int row, int id) {
        // Row indexes are child positions, which match adapter positions only while no row has
        // scrolled off.
        return ((TextView) episodes().getChildAt(row).findViewById(id)).getText().toString();
    }
}
