/*
 * Robolectric tests of the Audio54281 screen against the AudioService bound in startAudioService.
 * Here the feed server is started once in startFeedServer and stays up until tearDown, so every
 * open, refresh and info lookup can reach it; when its port is already taken, whatever serves that
 * port is used instead. rowView scrolls a row into view and runs runServiceIntents before
 * returning it, so reading a row also delivers any pending service intents. Service state is read
 * through isPlaying, isPaused, isStopped and currentIndex.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The second audio list screen, opened from the launcher and driving the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio54281Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemHost host = new SystemHost();
    private ActivityController<Audio54281> controller;
    private Audio54281 screen;
    private AudioService service;
    /**
     * Null when the port was already bound at start, so tearDown has nothing of its own to stop.
     */
    private FeedServer feedServer;

    /** Every track, asset or stream, plays for 60 s once prepared. */
    @Before
    public void startAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Bound before the screen exists, so the screen's bindService gets this instance.
        service = host.bindAll(AudioService.class);
    }

    /**
     * The screens share the broadcasts of the process: a screen left open would answer the next
     * test's.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (feedServer != null) {
            feedServer.stop();
        }
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 2 of the launcher list is this screen.
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio54281.class.getName(), started.getComponent().getClassName());

        open(started);

        assertEquals("Audio 54281", screen.getSupportActionBar().getTitle().toString());
        assertEquals(6, trackList().getAdapter().getItemCount());
        // rowText goes through rowView, which scrolls, so rows beyond the first screenful can be
        // read.
        assertEquals("Syvito Live", rowText(2, R.id.row_title));
        assertEquals("Live stream", rowText(2, R.id.row_description));
        assertEquals("The Clever Herder", rowText(5, R.id.row_title));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsATappedTrackPausesAndSkips() throws Exception {
        open(new Intent(app, Audio54281.class));

        // getChildAt counts laid-out children, so child 1 is adapter position 1 only while the
        // list is still at the top.
        trackList().getChildAt(1).performClick();
        runServiceIntents();

        assertTrue(service.isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServiceIntents();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        runServiceIntents();
        assertTrue(service.isPlaying());
        assertEquals("Syvito Live", text(R.id.track_title));
        // Next from row 1 moves to index 2, the live stream.
        assertEquals(2, service.currentIndex);
    }

    @Test
    public void showsTrackInfoWithTheLiveStreamsStationData() throws Exception {
        open(new Intent(app, Audio54281.class));

        showTrackInfo(2);

        assertEquals("Syvito Live\n\nLive placeholder tone", dialogText(R.id.title_text));
        // The listener counts are those of the server's open streams.
        assertTrue(dialogText(R.id.shoutcast_text).matches(
                "Online\n\\d+ listening now \\(\\d+ unique\\)\nPeak listeners: \\d+\nMaximum listeners: 32\nBitrate: 20 kbps"));
        assertEquals("Live stream", dialogText(R.id.description_text));
        // A live stream shows no artist row.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // A bundled track's info comes from its tags; these placeholder tones have none.
        ShadowDialog.getLatestDialog().dismiss();
        showTrackInfo(0);
        assertEquals("Low tone", dialogText(R.id.title_text));
        assertEquals("A bundled placeholder tone", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void keepsRepeatAndShuffleForTheNextStart() throws Exception {
        open(new Intent(app, Audio54281.class));
        // One tap from the default mode gives single-track repeat.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        controller.pause().stop().destroy();
        // A fresh service instance, so the modes checked below can only come from what the screen
        // saved, not from the old service's memory.
        startAudioService();

        open(new Intent(app, Audio54281.class));
        screen.findViewById(R.id.play).performClick();
        runServiceIntents();

        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    /** A short screen shows only the first row, so going to the live stream must scroll. */
    @Test
    @Config(qualifiers = "w320dp-h340dp")
    public void goesToTheCurrentTrackAndStops() throws Exception {
        open(new Intent(app, Audio54281.class));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        // Each click is delivered on its own: Play starts row 0, and two Nexts reach row 2.
        for (int id : new int[] {R.id.play, R.id.next, R.id.next}) {
            screen.findViewById(id).performClick();
            runServiceIntents();
        }
        assertEquals("Syvito Live", text(R.id.track_title));
        LinearLayoutManager layout = (LinearLayoutManager) trackList().getLayoutManager();
        // Nothing has scrolled yet, and on this short screen row 2 is out of sight.
        assertEquals(0, layout.findFirstVisibleItemPosition());

        menu(R.id.goto_current_track);
        host.idle();
        // The jump scrolls just far enough for row 2 to be the last fully visible row.
        assertEquals(2, layout.findLastCompletelyVisibleItemPosition());

        menu(R.id.stop);
        runServiceIntents();
        assertTrue(service.isStopped());
        // After Stop, the title falls back to "No track".
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedLeavesItsErrorOnThePlayer() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("unreachable"));
        open(new Intent(app, Audio54281.class));
        // Child 2 is row 2 only because nothing has scrolled.
        trackList().getChildAt(2).performClick();
        runServiceIntents();
        assertEquals(app.getString(R.string.error_message, "http://localhost:8765/live"), text(R.id.track_title));
    }

    /**
     * A list saved by an earlier visit comes back as it was saved, though the feed is there;
     * Refresh reads the tracks and the feed again.
     */
    @Test
    public void opensTheSavedListAndRefreshReadsTheFeedAgain() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio54281/playlist_0";
        // A one-row list is saved under the screen's file before open; the count of 1 shows it was
        // used even though the server could expand the feed.
        new Playlist.PlaylistLoader(builder.addTracks(new String[] {"track1.ogg"}, new String[] {"Low tone"},
                new String[] {""}, new String[] {"ASSET"}).build()).save(app, "Audio54281_playlist.json");
        open(new Intent(app, Audio54281.class));
        assertEquals(1, trackList().getAdapter().getItemCount());

        menu(R.id.refresh);
        // Refresh reads the tracks and the feed again, giving six rows.
        host.runUntil(() -> trackList().getAdapter().getItemCount() == 6);
        assertEquals("The Clever Herder", rowText(5, R.id.row_title));
    }

    /**
     * The remote file plays by its url; with no tags read (Robolectric's retriever is given
     * none), its info is its title and description.
     */
    @Test
    public void playsTheRemoteFileAndShowsItsInfo() throws Exception {
        open(new Intent(app, Audio54281.class));
        // No metadata is registered for this url, so the retriever finds no tags.
        rowView(3).performClick();
        runServiceIntents();
        assertTrue(service.isPlaying());
        assertEquals("Remote tone", text(R.id.track_title));

        showTrackInfo(3);
        assertEquals("Remote tone", dialogText(R.id.title_text));
        assertEquals("A tone on the feed server", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    /**
     * The feed and live stream's server; another test run on this machine may already serve its
     * port.
     */
    @Before
    public void startFeedServer() throws IOException {
        try {
            feedServer = FeedServer.start();
        } catch (BindException e) {
            feedServer = null;
        }
    }

    /**
     * Starts the screen with the real AudioService handed to its bindService, and waits for the
     * list that its playlist manager loads or expands.
     */
    private void open(Intent intent) throws InterruptedException {
        // No server is started here; the one from startFeedServer is already up.
        controller = Robolectric.buildActivity(Audio54281.class, intent).setup();
        screen = controller.get();
        // Waits on the host until the load has filled at least one row.
        host.runUntil(() -> trackList().getAdapter().getItemCount() > 0);
    }

    /** Long-presses the row, picks Track info and waits for the lookup's dialog. */
    private void showTrackInfo(int row) throws InterruptedException {
        rowView(row).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        shadowOf(((android.app.AlertDialog) menu).getListView()).performItemClick(0);
        // Only the info dialog has title_text, so this waits past the menu and the progress
        // dialog.
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    /** Hands the intents the screen started to the service, as the system would, and lets it play. */
    private void runServiceIntents() {
        host.deliver();
        // 100 ms of main-looper time, for the service to act and the screen to follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView trackList() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rowText(int row, int id) {
        return ((TextView) rowView(row).findViewById(id)).getText().toString();
    }

    /**
     * The row of the track at this position, scrolled into view.
     */
    private View rowView(int position) {
        // Scroll, then a looper pass to lay the row out; this also delivers any pending service
        // intents.
        trackList().scrollToPosition(position);
        runServiceIntents();
        // Null if the row still isn't laid out.
        return trackList().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        // Always the most recently shown dialog, so a lookup must finish before its text is read.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
