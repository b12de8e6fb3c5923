/*
 * Runs the per-screen playlist manager services directly with the EXPAND, SAVE and LOAD intents
 * the list screens send. The tests check the local broadcasts the managers answer with and the
 * playlist left in each manager's static field and in AudioService.pendingPlaylist. They also
 * check the JSON file written and the status readStatus reports. run starts a service with
 * Robolectric and registers a LocalBroadcastManager receiver for the manager's broadcast actions.
 * SystemHost then runs until the expected broadcast arrives. Cases that fetch feeds start
 * FeedServer first, and stopServer stops it after each test.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers started as the list screens start them, with the feed server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read and write, e.g. EXTRA + "STATUS".
     */
    private static final String EXTRA = "syvito.somali.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that run without a feed, which is why stopServer checks it.
     */
    private FeedServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void expandFetchesTheFeedEpisodesSavesAndHandsThemOn() throws Exception {
        server = FeedServer.start();
        // EXPAND starts from the manager's current playlist, so that playlist is set first, as the
        // list screens do.
        Podcast9920_PlaylistManager.setCurrentPlaylist(builder("Podcast9920/podcast_playlist_6").build());

        List<String> sent = run(Podcast9920_PlaylistManager.class, expandIntent("Podcast9920"), "PLAYLIST_SAVED");

        // With SAVE_AFTER_EXPANDING true, the manager sends PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, and run stops at the latter.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent.toString());
        Playlist expanded = Podcast9920_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioItem episode = expanded.getItem(1);
        assertEquals("Week 2 digest", episode.title);
        assertEquals("Fri, 12 Jan 2024 12:00:00 +0000", episode.pubDate);
        assertEquals(3, episode.duration);
        assertEquals("http://localhost:8765/episodes/Podcast9920-2.ogg", episode.uri);
        assertEquals("Syvito Newsroom", episode.artist);
        assertEquals("Somali News Digest", episode.album);
        // Feed episodes are remote but not live streams, unlike the current item of the Audio46880
        // list in the load test.
        assertTrue(episode.isRemote() && !episode.source.isLiveStream());
        // assertSame: the service receives the very object the manager now holds.
        assertSame(expanded, AudioService.pendingPlaylist);
        // getFileStreamPath resolves the FILENAME extra inside the app's private files directory.
        assertTrue(app.getFileStreamPath("Podcast9920_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Podcast9920_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandReportsAFeedThatCannotBeRead() throws Exception {
        // No feed server is running.
        Podcast9919_PlaylistManager.setCurrentPlaylist(builder("Podcast9919/podcast_playlist_5").build());

        List<Intent> sent = new ArrayList<Intent>();
        // Without a feed server the fetch fails, and the manager sends a single ERROR broadcast.
        run(Podcast9919_PlaylistManager.class, expandIntent("Podcast9919"), "ERROR", sent);

        assertEquals(1, sent.size());
        assertEquals("ERROR_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // SAVE_AFTER_EXPANDING was true, so the missing file shows that a failed expand skips the
        // save.
        assertFalse(app.getFileStreamPath("Podcast9919_playlist.json").exists());
    }

    /** The other managers too hand the service the list they built, not the one they expanded. */
    @Test
    public void expandHandsTheServiceTheExpandedList() throws Exception {
        // Three managers run in a row. Each assertSame runs before the next run overwrites
        // pendingPlaylist.
        server = FeedServer.start();
        Audio46880_PlaylistManager.setCurrentPlaylist(builder("Audio46880/playlist_0").build());
        run(Audio46880_PlaylistManager.class, expandIntent("Audio46880"), "PLAYLIST_SAVED");
        assertSame(Audio46880_PlaylistManager.getCurrentPlaylist(), AudioService.pendingPlaylist);
        Audio54281_PlaylistManager.setCurrentPlaylist(builder("Audio54281/playlist_0").build());
        run(Audio54281_PlaylistManager.class, expandIntent("Audio54281"), "PLAYLIST_SAVED");
        assertSame(Audio54281_PlaylistManager.getCurrentPlaylist(), AudioService.pendingPlaylist);
        // This manager exposes setPlaylist/getPlaylist rather than setCurrentPlaylist.
        Podcast9918_PlaylistManager.setPlaylist(builder("Podcast9918/podcast_playlist_4").build());
        run(Podcast9918_PlaylistManager.class, expandIntent("Podcast9918"), "PLAYLIST_SAVED");
        assertSame(Podcast9918_PlaylistManager.getPlaylist(), AudioService.pendingPlaylist);
    }

    @Test
    public void loadReadsBackTheSavedPlaylist() throws Exception {
        server = FeedServer.start();
        // The playlist is built from the resource arrays rather than expanded, so the fields set
        // next are all the round trip has to preserve.
        Playlist playlist = builder("Audio46880/playlist_0").fromResources(app, R.array.Audio46880_track_files,
                R.array.Audio46880_track_titles, R.array.Audio46880_track_descriptions,
                R.array.Audio46880_track_types).build();
        // The index, state and shuffle mode are each asserted after the load, so each must survive
        // the save and the load.
        playlist.setCurrentIndex(2);
        playlist.state = AudioService.PlaybackState.Paused;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Audio46880_PlaylistManager.setCurrentPlaylist(playlist);
        run(Audio46880_PlaylistManager.class, new Intent("syvito.somali.Audio46880.PlaylistManager.action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio46880_playlist.json"), "PLAYLIST_SAVED");
        // Clearing the field means the loaded playlist can only come from the file.
        Audio46880_PlaylistManager.setCurrentPlaylist(null);

        List<String> sent = run(Audio46880_PlaylistManager.class,
                Audio46880_PlaylistManager.createLoadIntent(app, "Audio46880_playlist.json"), "PLAYLIST_LOADED");

        Playlist loaded = Audio46880_PlaylistManager.getCurrentPlaylist();
        assertEquals("[PLAYLIST_LOADED]", sent.toString());
        // The loaded list must pass both isSame and isEqualTo against the original.
        assertTrue(loaded.isSame(playlist) && loaded.isEqualTo(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.state);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Audio46880", loaded.ownerName);
        // The item at index 2 of this list is a live stream.
        assertTrue(loaded.getCurrentItem().source.isLiveStream());
        assertSame(loaded, AudioService.pendingPlaylist);
        // A load leaves the status FRESH, whereas the expand-and-save case leaves it SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio46880_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        List<Intent> sent = new ArrayList<Intent>();
        String load = "syvito.somali.Audio54281.PlaylistManager.action.LOAD";
        // No file has been saved yet, so LOAD answers PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
        run(Audio54281_PlaylistManager.class, new Intent(load).putExtra(EXTRA + "FILENAME", "Audio54281_playlist.json"),
                "PLAYLIST_NOT_LOADED", sent);
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        Audio54281_PlaylistManager.setCurrentPlaylist(builder("Audio54281/playlist_0").build());
        run(Audio54281_PlaylistManager.class, new Intent("syvito.somali.Audio54281.PlaylistManager.action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio54281_playlist.json"), "PLAYLIST_SAVED");
        // Sleeping 10 ms makes the saved file older than the MAX_AGE_MILLISECS of 5 sent next, so
        // that load reports STALE.
        Thread.sleep(10);
        sent.clear();
        run(Audio54281_PlaylistManager.class, new Intent(load).putExtra(EXTRA + "FILENAME", "Audio54281_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L), "PLAYLIST_NOT_LOADED", sent);
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** The builder as the list screens set it up before a build or an EXPAND. */
    private static Playlist.PlaylistBuilder builder(String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = name;
        // Example: "Podcast9920/podcast_playlist_6" gives "syvito.somali.Podcast9920_Episode".
        builder.detailClassName = "syvito.somali." + name.split("/")[0] + "_Episode";
        return builder;
    }

    /** EXPAND with the screen's four arrays, as the list screens send it. */
    private Intent expandIntent(String screen) {
        // Example: "Podcast9920" gives the action
        // "syvito.somali.Podcast9920.PlaylistManager.action.EXPAND".
        return new Intent("syvito.somali." + screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String name) {
        // getIdentifier returns 0 when no array of that name exists, and 0 would then be sent as
        // the resource id.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /**
     * Returns only the last segment of each action, e.g. "...broadcast.PLAYLIST_SAVED" becomes
     * "PLAYLIST_SAVED".
     */
    private List<String> run(Class<? extends Service> manager, Intent intent, String until) throws InterruptedException {
        List<Intent> sent = new ArrayList<Intent>();
        run(manager, intent, until, sent);
        List<String> names = new ArrayList<String>();
        for (Intent broadcast : sent) {
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Starts the manager with the intent and collects its broadcasts into sent until one ends
     * with until.
     */
    private void run(Class<? extends Service> manager, Intent intent, String until, final List<Intent> sent)
            throws InterruptedException {
        // Example: "syvito.somali.Audio46880.PlaylistManager.action.LOAD" gives
        // "syvito.somali.Audio46880.PlaylistManager.broadcast.". An action without ".action."
        // makes indexOf return -1 and substring throw.
        String prefix = intent.getAction().substring(0, intent.getAction().indexOf(".action.")) + ".broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        // A filter with a category still matches intents that carry no category, and this one also
        // matches broadcasts that carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                sent.add(broadcast);
            }
        };
        // The receiver is registered before the service starts, so no broadcast sent during
        // startCommand is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        // Broadcasts that come before the awaited one, such as PLAYLIST_EXPANDED, stay in sent.
        new SystemHost().runUntil(() -> !sent.isEmpty() && sent.get(sent.size() - 1).getAction().endsWith(until));
        // Unregistering leaves each later run's receiver as the only one filling its own list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
