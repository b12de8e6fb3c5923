/*
 * Robolectric tests that drive the Audio46880 screen against the AudioService bound in setUp.
 * Every test first goes through open(), which runs the feed server only while the screen builds
 * and then waits until the recycler shows rows. A click on the screen only starts an intent, so
 * service state is checked after deliverToService hands the intent over, and views are checked
 * after idle runs the next layout. controller and screen are replaced by reopen and recreate,
 * while service stays the same instance for the whole test.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio playlist screen, opened from the launcher and driving the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio46880Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One host per test instance; the service it binds in setUp is the one the screen's
     * bindService gets in open.
     */
    private final SystemHost host = new SystemHost();
    private ActivityController<Audio46880> controller;
    private Audio46880 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track, asset or stream, plays for 60 s once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Bound before any screen is built, so the screen connects to this instance and the tests
        // can read its state directly.
        service = host.bindAll(AudioService.class);
    }

    /**
     * The screens share the broadcasts of the process: a screen left open would answer the next
     * test's.
     */
    @After
    public void closeScreen() {
        // Acts on whichever controller is current, including one made by reopen or recreate.
        controller.pause().stop().destroy();
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndControls() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Position 1 of the launcher list is this screen; the started intent is captured rather
        // than run, so it can be opened through open().
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio46880.class.getName(), started.getComponent().getClassName());

        open(started);

        assertEquals("Audio 46880", screen.getSupportActionBar().getTitle().toString());
        // Six rows only once the podcast has been expanded into its episodes during open.
        assertEquals(6, trackList().getAdapter().getItemCount());
        assertEquals("High tone", rowText(1, R.id.row_title));
        assertEquals("A second bundled placeholder tone", rowText(1, R.id.row_description));
        // findViewHolderForAdapterPosition is null for a row that isn't laid out, so row 5 needs a
        // scroll and a layout pass first.
        trackList().scrollToPosition(5);
        idle();
        assertEquals("Episode 2: Numbers", rowText(5, R.id.row_title));
        assertTrue(screen.findViewById(R.id.track_title) instanceof ScrollingTextView);
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void playsATappedTrackPausesSkipsAndSeeks() throws Exception {
        open(new Intent(app, Audio46880.class));

        // The tap only starts an intent; nothing plays until deliverToService passes it on.
        row(0).performClick();
        deliverToService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Low tone", text(R.id.track_title));
        // The media info provider gives every source 60 000 ms, which is 60 s, shown as "1:00".
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(isMarked(0) && !isMarked(1));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // fromUser true stands for a drag. The elapsed label follows at once (30 000 ms is
        // "0:30"), while the seek reaches the service only after idle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        idle();
        // A range rather than an exact value, as the player's clock may move during the 50 ms
        // idle.
        assertTrue(service.getCurrentPosition() >= 30000 && service.getCurrentPosition() < 31000);

        screen.findViewById(R.id.pause).performClick();
        deliverToService();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        screen.findViewById(R.id.next).performClick();
        deliverToService();
        assertEquals("High tone", text(R.id.track_title));
        assertTrue(isMarked(1) && !isMarked(0));
        screen.findViewById(R.id.prev).performClick();
        deliverToService();
        assertEquals("Low tone", text(R.id.track_title));
        assertTrue(isMarked(0));
        // Skipping from the paused state leaves the service playing.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    /** Play with no track chosen yet plays the first one. */
    @Test
    public void playOnAFreshScreenPlaysTheFirstTrack() throws Exception {
        open(new Intent(app, Audio46880.class));
        screen.findViewById(R.id.play).performClick();
        deliverToService();
        assertEquals("Low tone", text(R.id.track_title));
    }

    /** After Shuffle the rows show the new order, and Next plays the track after the playing one. */
    @Test
    public void nextAfterShuffleFollowsTheNewOrder() throws Exception {
        open(new Intent(app, Audio46880.class));
        row(0).performClick();
        deliverToService();
        // Repeat all is set first, so Next from the last place wraps to the first, as the modulo
        // below expects.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        Playlist playlist = service.getPlaylist();
        // Shuffled until the playing track has moved, so that its old place would show.
        do {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        } while ("Low tone".equals(playlist.getItem(0).title));
        idle();
        // Only rows 0 to 2 are checked, the ones laid out without scrolling.
        for (int i = 0; i < 3; i++) {
            assertEquals(playlist.getItem(i).title, rowText(i, R.id.row_title));
        }
        // Shuffling reorders the list but keeps the playing track current.
        assertEquals("Low tone", service.getCurrentItem().title);

        screen.findViewById(R.id.next).performClick();
        deliverToService();
        // track1.ogg is Low tone's file, and its next place wraps: index 5 of 6 gives (5 + 1) % 6
        // = 0.
        assertEquals(playlist.getItem((playlist.indexOf("track1.ogg") + 1) % playlist.size()).title, text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedLeavesItsErrorOnThePlayer() throws Exception {
        // Registered before open, so playing the live url of row 2 fails; the expected text is
        // that url put into error_message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("unreachable"));
        open(new Intent(app, Audio46880.class));
        row(2).performClick();
        deliverToService();
        assertEquals(app.getString(R.string.error_message, "http://localhost:8765/live"), text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleModesShowAndAreKeptAcrossARestart() throws Exception {
        open(new Intent(app, Audio46880.class));
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);

        // From the default mode, one tap gives single-track repeat; the icon is checked through
        // the drawable's resource id.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Back to single track, so the modes saved on close are SHUFFLE and ONE_TRACK.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        reopen();

        repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The modes outlive the screen as enum names in this preferences file, whose name is not
        // the screen's class name.
        SharedPreferences prefs = app.getSharedPreferences("syvito.somali.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsAssetFieldsAndTheStationStatusOfTheLiveStream() throws Exception {
        open(new Intent(app, Audio46880.class));

        AlertDialog info = trackInfo(0);
        assertEquals("Low tone", dialogText(info, R.id.title_text));
        assertEquals("A bundled placeholder tone", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Each lookup in a newly opened screen: Robolectric prepares a managed dialog only once.
        reopen();
        // The server runs only for this lookup, so the status page can be read and its station
        // block shown.
        FeedServer server = FeedServer.start();
        try {
            info = trackInfo(2);
        } finally {
            server.stop();
        }
        // With station data, the title and the item's description are joined by a blank line.
        assertEquals("Somali Live\n\nLive placeholder tone", dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Online\n0 listening now (0 unique)"));

        // With the server gone the page can't be read: the item's own fields are shown.
        reopen();
        // No server now, so the same row shows only its own title.
        info = trackInfo(2);
        assertEquals("Somali Live", dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void goesToTheCurrentTrackStopsAndKeepsItsStateOnRotation() throws Exception {
        open(new Intent(app, Audio46880.class));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, going to the current track gives only a toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        deliverToService();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        // One delivery carries both Next intents, ending on row 2.
        deliverToService();
        // A list one row high, so that going to the last track has to scroll.
        ((LinearLayout.LayoutParams) trackList().getLayoutParams()).weight = 0;
        trackList().getLayoutParams().height = row(0).getHeight();
        trackList().requestLayout();
        idle();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        idle();
        // The jump puts the playing row at the top of the list.
        assertEquals(2, ((LinearLayoutManager) trackList().getLayoutManager()).findFirstVisibleItemPosition());

        trackInfo(2);
        // The info dialog is left open across recreate; the rebuilt screen shows it again, along
        // with the track title from the service.
        controller.recreate();
        screen = controller.get();
        // The rebuilt screen has no adapter until its own load is done, so the test waits for one
        // before reading views.
        host.runUntil(() -> trackList().getAdapter() != null);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Somali Live", dialogText(info, R.id.title_text));
        assertEquals("Somali Live", text(R.id.track_title));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliverToService();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the elapsed time to "0:00" and brings back Play.
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * A list saved by an earlier visit comes back as it was saved; Refresh reads the tracks and
     * the feed again.
     */
    @Test
    public void opensTheSavedListAndRefreshReadsTheFeedAgain() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // A one-row list is written under the screen's file before open, so a count of 1 after
        // open shows the saved list was used instead of a fresh build.
        builder.name = "Audio46880/playlist_0";
        new Playlist.PlaylistLoader(builder.addTracks(new String[] {"track1.ogg"}, new String[] {"Low tone"},
                new String[] {""}, new String[] {"ASSET"}).build()).save(app, "Audio46880_playlist.json");
        open(new Intent(app, Audio46880.class));
        assertEquals(1, trackList().getAdapter().getItemCount());

        FeedServer server = FeedServer.start();
        try {
            // Refresh runs while the server is up, so the podcast expands back to six rows.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.runUntil(() -> trackList().getAdapter().getItemCount() == 6);
        } finally {
            server.stop();
        }
        trackList().scrollToPosition(5);
        idle();
        assertEquals("Episode 2: Numbers", rowText(5, R.id.row_title));
    }

    /**
     * The remote file plays by its url, and its info shows its tags (the artist of tone.ogg on the
     * feed server, handed to Robolectric's retriever).
     */
    @Test
    public void playsTheRemoteFileAndShowsItsTags() throws Exception {
        // Metadata is keyed by the exact url the retriever will be given, so only tone.ogg gets an
        // artist.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/tone.ogg",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Syvito Radio");
        open(new Intent(app, Audio46880.class));
        // Scroll first, because row 3 is not laid out on opening.
        trackList().scrollToPosition(3);
        idle();

        row(3).performClick();
        deliverToService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Remote tone", text(R.id.track_title));

        AlertDialog info = trackInfo(3);
        assertEquals("Remote tone", dialogText(info, R.id.title_text));
        assertEquals("Syvito Radio", dialogText(info, R.id.artist_text));
        assertEquals("A tone on the feed server", dialogText(info, R.id.description_text));
    }

    private void reopen() throws Exception {
        // Same teardown as closeScreen, then a fresh screen on the same service.
        controller.pause().stop().destroy();
        open(new Intent(app, Audio46880.class));
    }

    /**
     * Starts the screen with the real AudioService handed to its bindService, and waits for the
     * list that its playlist manager loads, or expands from the feed server.
     */
    private void open(Intent intent) throws Exception {
        // The server lives only for the load; tests that need it afterwards start their own.
        FeedServer server = FeedServer.start();
        try {
            controller = Robolectric.buildActivity(Audio46880.class, intent).setup();
            screen = controller.get();
            // Both checks are needed: the adapter is null until the screen sets it, and an empty
            // list means the load hasn't finished.
            host.runUntil(() -> trackList().getAdapter() != null && trackList().getAdapter().getItemCount() > 0);
        } finally {
            server.stop();
        }
        // One more pass, so the new rows are laid out before any call to row().
        idle();
    }

    /** Hands the intents the screen started to the service, as the system would. */
    private void deliverToService() {
        host.deliver();
        idle();
    }

    private boolean isMarked(int row) {
        // The playing row is drawn activated.
        return row(row).isActivated();
    }

    /**
     * Long-presses the row, picks Track info and waits for the loader behind the "getting track
     * info" dialog to open the info dialog.
     */
    private AlertDialog trackInfo(int row) throws InterruptedException {
        // The long press opens a framework AlertDialog menu whose item 0 is Track info.
        row(row).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        shadowOf(((android.app.AlertDialog) menu).getListView()).performItemClick(0);
        // The progress dialog is checked before waiting, since the info dialog replaces it as the
        // latest.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The info dialog is the support AlertDialog, unlike the menu, so the type tells them
        // apart.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Null for a row that isn't laid out, which then throws here; callers scroll and idle
        // first.
        return trackList().findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView trackList() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rowText(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs what is due, including the list's next layout pass. */
    private static void idle() {
        // 50 ms of main-looper time, enough here for posted layout work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
