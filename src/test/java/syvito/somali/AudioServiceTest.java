/*
 * Drives AudioService through Robolectric's ServiceController with the intents the screens send,
 * and checks it as a screen would. ShadowMediaPlayer makes every data source last 3000 ms and
 * become ready after 100 ms, and idle() moves the main looper clock forward so preparation, track
 * ends and position updates run on demand. Broadcasts are recorded in order, and names() reduces
 * them to short "ACTION State" strings so a whole sequence is checked in one assertion. The
 * service is fetched through its own binder, so direct calls and intents reach the same instance.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio service started and bound as the screens do, driven by their intents, and checked by
 * what a screen sees: its state, its broadcasts and its current item.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the extras read from and put into intents below.
     */
    private static final String EXTRA = "syvito.somali.extra.";
    /**
     * The live stream track; it also serves as the cache key in aDownloadedTrackPlaysFromTheCache.
     */
    private static final String LIVE = "http://localhost:8765/live";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    /** Each track lasts 3 s and is ready after 100 ms. */
    @Before
    public void bindService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("syvito.somali.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        Intent start = new Intent("syvito.somali.audio.action.START", null, app, AudioService.class);
        // Only created here; every command arrives later through send, which starts it with
        // startId 1.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceRef yields the instance, and assertSame confirms it is the one the
        // controller handles.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        assertSame(controller.get(), service);
    }

    @Test
    public void playsTheScreensAssetTrackSeeksItAndShowsItInTheNotification() {
        Playlist playlist = audioPlaylist();
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setUserRequested(false);

        send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0));
        // The state changes as soon as the command is handled, before the looper runs the 100 ms
        // preparation.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        idle(200);

        assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Playing, POSITION_CHANGED]", names());
        assertEquals(1, sent.get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
        // Index 2 is NOW_PLAYING_TEXT_CHANGED; index 3, the Playing STATE_CHANGED, carries the
        // current item.
        assertEquals("High tone", sent.get(2).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        AudioItem current = sent.get(3).getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals("track2.ogg", current.uri);
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, service.currentIndex);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertTrue(service.isPlaying() && service.isPrepared() && service.hasTrack() && service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
        assertEquals("High tone", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());

        // From 1500 ms, another 1000 ms of play should take the last reported position to 2500;
        // the check allows 2000 because updates come at intervals.
        service.seekTo(1500);
        idle(1000);
        Intent position = sent.get(sent.size() - 1);
        assertEquals("track2.ogg", position.getStringExtra(EXTRA + "FILE"));
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", 0) >= 2000);

        // The notification opens the playlist's detail screen with AutoPlayTrack -1, marked as
        // coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("High tone", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("syvito.somali.Audio46880", open.getComponent().getClassName());
        assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesSkipsStreamsAndStops() {
        assertEquals("syvito.somali.audio.action.PLAY", service.getPlayAction());
        assertEquals("syvito.somali.audio.action.PAUSE", service.getPauseAction());
        assertEquals("syvito.somali.audio.action.STOP", service.getStopAction());
        service.setPlaylist(audioPlaylist());
        // Starts at 1000 ms through SEEK_TO, so after 200 ms the position is at least 1000.
        play(0, 1000);
        idle(200);
        assertTrue(service.getCurrentPosition() >= 1000);

        send(new Intent(service.getPauseAction()));
        idle(1000);
        int paused = service.getCurrentPosition();
        assertTrue(service.isPaused());
        // A seekTo of -1 adds no SEEK_TO extra, so the pause position is kept.
        play(0, -1);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getCurrentPosition());

        send(new Intent(service.getNextAction()));
        idle(200);
        // The previous item being "Low tone" proves the index moved from 0 to 1.
        assertEquals("Low tone", service.getPlaylist().getItem(service.currentIndex - 1).title);
        send(new Intent(service.getNextAction()));
        idle(200);
        assertEquals(2, service.currentIndex);
        // Index 2 is the LIVE_STREAM track, so the service is now streaming.
        assertTrue(service.isPlaying() && service.isStreaming());
        send(new Intent(service.getPreviousAction()));
        idle(200);
        assertEquals("High tone", service.getCurrentItem().title);

        send(new Intent(service.getStopAction()));
        // Stop takes effect at once: no track, position -1, the no-track text and foreground
        // ended.
        assertTrue(service.isStopped() && !service.hasTrack() && !service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** At the end of a track: per RepeatMode, and on to the next only when playing all. */
    @Test
    public void aFinishedTrackIsFollowedPerTheRepeatMode() {
        // Two asset tracks with no detail class, so index 1 is the last track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio46880/tones";
        Playlist tones = builder.addTracks(new String[] {"track1.ogg", "track2.ogg"}, new String[] {"Low", "High"},
                new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
        service.setPlaylist(tones);
        play(0, -1);
        // 3200 ms passes the 3000 ms track end; without a user request playback stops there.
        idle(3200);
        assertTrue(service.isStopped());

        service.setUserRequested(true);
        play(0, -1);
        idle(3200);
        // With the user request the finished track 0 is followed by track 1.
        assertEquals(1, service.currentIndex);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the finished track 1 instead of moving on.
        idle(3200);
        assertEquals(1, tones.getCurrentIndex());
        assertTrue(service.hasTrack());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track back to index 0.
        idle(3200);
        assertEquals(0, service.currentIndex);
        assertTrue(service.hasTrack());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1, -1);
        // With repeat OFF, the end of the last track stops playback.
        idle(3200);
        assertTrue(service.isStopped());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void reportsATrackThatCannotBePlayed() {
        // Setting the live URL as data source now throws, so playback fails before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("unreachable"));
        service.setPlaylist(audioPlaylist());
        play(2, -1);

        assertEquals("[STATE_CHANGED Stopped, ERROR]", names());
        // The message is the error_message string formatted with the track's URL.
        assertEquals(app.getString(R.string.error_message, LIVE), sent.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    /** A pause and resume within one interval leave one position updater. */
    @Test
    public void aQuickPauseAndResumeKeepsOnePositionUpdater() {
        service.setPlaylist(audioPlaylist());
        play(0, -1);
        idle(200);
        send(new Intent(service.getPauseAction()));
        // Resumes with no looper time in between, so the old updater cannot have run out first.
        play(0, -1);
        idle(10);
        sent.clear();
        // Over 1500 ms exactly one update appears; a second updater would add a second broadcast.
        idle(1500);
        assertEquals("[POSITION_CHANGED]", names());
    }

    /** The notification's PLAY PendingIntent reaches a service that lost its playlist. */
    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItThroughTheManagerFirst() throws Exception {
        Playlist saved = audioPlaylist();
        new Playlist.PlaylistLoader(saved).save(app, "Audio46880_playlist.json");
        Intent load = Audio46880_PlaylistManager.createLoadIntent(app, "Audio46880_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "syvito.somali.Audio46880.PlaylistManager.")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        // The service has no playlist yet; it fires the load intent instead of playing.
        assertNull(service.getPlaylist());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // The manager is run here by hand, since Robolectric does not run started services.
        Robolectric.buildService(Audio46880_PlaylistManager.class, started).create().startCommand(0, 1);
        // Up to 500 rounds of looper time and real sleep, as the load may finish on another
        // thread.
        for (int i = 0; i < 500 && !service.isPlaying(); i++) {
            idle(10);
            Thread.sleep(10);
        }

        assertTrue(service.isPlaying());
        assertTrue(saved.isSame(service.getPlaylist()));
        assertEquals("High tone", service.getCurrentItem().title);
    }

    /** A manager's playlist replaces the service's only when it is the same playlist. */
    @Test
    public void managerCallbacksUpdateOnlyTheSamePlaylist() {
        service.setPlaylist(audioPlaylist());
        play(1, -1);
        idle(200);

        Playlist expanded = audioPlaylist();
        // The expanded playlist has the same name, so it replaces the current one and keeps index
        // 1 and the Playing state.
        AudioService.onPlaylistExpanded(expanded);
        Playlist other = playlist("Audio54281/playlist_0");
        // A playlist with another name leaves the current one in place and is kept in
        // pendingPlaylist.
        AudioService.onPlaylistLoaded(other);
        idle(10);

        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.state);
        assertSame(other, AudioService.pendingPlaylist);
    }

    /** A remote track that the audio cache holds plays from the downloaded file. */
    @Test
    public void aDownloadedTrackPlaysFromTheCache() throws IOException {
        Playlist playlist = audioPlaylist();
        // Set before the map is built, so its file paths fall inside the app cache directory.
        AudioCacheMap.directory = app.getCacheDir().getPath();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setState(LIVE, CacheItem.CacheStatus.DOWNLOADED);
        // The map's file for the live URL must exist for playback to use it.
        new java.io.File(cache.getFilePath(LIVE)).createNewFile();
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        service.setPlaylist(playlist);
        play(2, 0);
        idle(200);
        // The map is registered statically, so it is removed again before later tests run.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        assertTrue(service.isPlaying() && service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
    }

    private Playlist audioPlaylist() {
        return playlist("Audio46880/playlist_0");
    }

    /** The Audio46880 tracks (two asset tones and the live stream) as that screen builds them. */
    private Playlist playlist(String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = name;
        builder.detailClassName = "syvito.somali.Audio46880";
        return builder.addTracks(new String[] {"track1.ogg", "track2.ogg", LIVE}, new String[] {"Low tone", "High tone", "Somali Live"},
                new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "LIVE_STREAM"}).build();
    }

    private void play(int index, int seekTo) {
        Intent intent = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index);
        if (seekTo >= 0) {
            intent.putExtra(EXTRA + "SEEK_TO", seekTo);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Each command is delivered with flags 0 and startId 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static void idle(long ms) {
        // Moves the main looper clock forward by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String names() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : sent) {
            String action = intent.getAction();
            String state = intent.getStringExtra(EXTRA + "STATE");
            // Keeps the action's last dot segment and appends the STATE extra when one is present.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? " " + state : ""));
        }
        return names.toString();
    }
}
