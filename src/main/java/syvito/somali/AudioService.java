/*
 * Plays one playlist at a time on a single MediaPlayer, which is released and created anew for
 * every track. Commands arrive as intents through onStartCommand: play and start load a track,
 * onPrepared starts it, and onCompletion picks the next one by the playlist's repeat and shuffle
 * modes. Every state change goes through setState, which syncs the playlist's current index and
 * state, records remote tracks in the shared audio cache, broadcasts STATE_CHANGED and runs the
 * once-a-second position broadcasts. Playlist managers hand over new playlists through static
 * calls that reach the running instance on the main thread.
 */
package syvito.somali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays or streams the playlist the screens hand over, on a MediaPlayer. Screens bind it with
 * action START, hand it their playlist, and drive it with PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents. It reports its state by local broadcasts, and shows what plays in a foreground
 * notification that opens the playlist's own list screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no track is loaded; hasTrack and the cache state rules depend on that.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "syvito.somali.audio.action.";
    private static final String BROADCAST_PREFIX = "syvito.somali.broadcast.";
    private static final String EXTRA_PREFIX = "syvito.somali.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Interval of the POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    /**
     * The latest playlist a manager handed on; Playlist.checkState drops it.
     */
    static Playlist pendingPlaylist;
    /**
     * The running service, which the manager callbacks update.
     */
    private static AudioService instance;
    /**
     * Static, so the static manager callbacks can post to the main thread without a service
     * instance.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Owner marker the screens write after every setPlaylist: 2 podcasts, 0 Audio46880.
     */
    public int playerType;
    /**
     * Index of the service's current track in its playlist, -1 for none.
     */
    public int currentIndex = -1;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Whether the next track follows at the end of a track when repeat is off.
     */
    private boolean userRequested;
    private MediaPlayer player;
    /**
     * Set by onPrepared and cleared by releasePlayer; position and duration queries check it
     * before they touch the player.
     */
    private boolean prepared;
    /**
     * The remote track plays from its downloaded copy in the screens' audio cache.
     */
    private boolean playingCachedFile;
    /**
     * The item loaded in the player.
     */
    private AudioItem item;
    /**
     * A seek in ms asked for before the player was prepared; onPrepared applies it when it is
     * above zero.
     */
    private int pendingSeek;
    /**
     * A PLAY that waits for its playlist to be loaded by the playlist manager.
     */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself only while Playing, so the loop ends by itself on any other state, and
     * releasePlayer removes a queued run.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
                intent.putExtra(EXTRA_PREFIX + "FILE", item.uri);
                broadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Notify the service that the playlist has been loaded and linked.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        pendingPlaylist = playlist;
        updateService(playlist);
    }

    /**
     * Notify the service that the playlist has been expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        pendingPlaylist = playlist;
        updateService(playlist);
    }

    /**
     * The managers call from their worker thread, so the running service takes the playlist on
     * the main thread: it replaces the one it holds when it is the same playlist, and it starts a
     * PLAY that waited for this playlist.
     */
    private static void updateService(final Playlist newPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || newPlaylist == null) {
                    return;
                }
                if (newPlaylist.isSame(service.playlist)) {
                    // The loaded track is looked up in the new copy, so a reordered or extended
                    // playlist keeps the same track at its new index; when the track isn't found,
                    // the index stays as it was.
                    int index = service.item != null ? newPlaylist.indexOf(service.item) : -1;
                    service.playlist = newPlaylist;
                    if (index != -1) {
                        service.currentIndex = index;
                        newPlaylist.setCurrentIndex(index);
                    }
                    // The new copy takes over the playback state, so screens that read it see the
                    // running state.
                    newPlaylist.state = service.state;
                } else if (service.pendingPlay != null
                        && newPlaylist.id != null
                        && newPlaylist.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    // The waiting PLAY is cleared before it runs; since the playlist now has the
                    // requested id, play won't send the load intent again.
                    service.setPlaylist(newPlaylist);
                    Intent play = service.pendingPlay;
                    service.pendingPlay = null;
                    service.play(play);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so updateService can reach this service; onDestroy clears it only while
        // it still points to this one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; the foreground notification is built
        // on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // Syncing first makes previous and next move from the loaded track's place, even
                // after a screen reordered the playlist; skipTo then restarts only when the index
                // changed.
                findCurrentIndex();
                playlist.previous();
                skipTo(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                findCurrentIndex();
                playlist.next(Playlist.AddMode.MANUAL);
                skipTo(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it, so playback resumes only on a
        // new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service's current track becomes the playlist's current one, and the playlist gets its state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null) {
            findCurrentIndex();
            playlist.state = state;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * True when playback goes on with the next track at the end of a track (play all).
     */
    public void setUserRequested(boolean userRequested) {
        this.userRequested = userRequested;
    }

    /**
     * May be null.
     */
    public AudioItem getCurrentItem() {
        // With a track loaded this is the loaded item; otherwise it is the playlist's item at
        // currentIndex, or null when there is no playlist.
        return hasTrack() ? item : playlist != null ? playlist.getItem(currentIndex) : null;
    }

    /**
     * A loaded track's place in the playlist as it is now, after a screen shuffled or replaced
     * it, becomes the current index of both.
     */
    private void findCurrentIndex() {
        // When the track isn't found, the old index is kept and still written back to the
        // playlist.
        int found = hasTrack() ? playlist.indexOf(item) : -1;
        if (found != -1) {
            currentIndex = found;
        }
        playlist.setCurrentIndex(currentIndex);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * A track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * The loaded track comes over the network: a remote file or a live stream.
     */
    public boolean isStreaming() {
        return hasTrack() && item.isRemote() && !playingCachedFile;
    }

    /**
     * The loaded track is an asset or a file on the device.
     */
    public boolean isPlayingLocalFile() {
        return hasTrack() && (!item.isRemote() || playingCachedFile);
    }

    /**
     * The loaded track's title, or no_track.
     */
    public String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        // An empty or missing title falls back to the uri, so the notification always names
        // something.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * In ms; -1 when there is no position.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 when unknown, as for a live stream.
     */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // Any duration of 0 or less becomes -1; for example, a player that reports 0 for a stream
        // gives -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            // Kept for onPrepared, which seeks there before starting.
            pendingSeek = ms;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * PLAY: a PendingIntent naming another playlist first has the manager load it. A paused track
     * resumes; another track starts, at SEEK_TO when given.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A PLAY for a different playlist is parked while the load intent goes out; updateService
        // replays it once the manager reports a playlist with that id. If the PendingIntent was
        // cancelled, the PLAY is dropped.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }
        // Missing extras keep the current player type and track index.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentIndex);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // An out-of-range index falls back to the current item's place, and Math.max turns a -1
        // from indexOf into 0, the first track.
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = Math.max(playlist.indexOf(getCurrentItem()), 0);
        }
        AudioItem target = playlist != null ? playlist.getItem(index) : null;
        if (target == null) {
            return;
        }
        // The same track, paused, resumes on its prepared player without reloading; a seekTo below
        // 0 means no seek was given.
        if (state == PlaybackState.Paused && target.matches(item)) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else if (!(state == PlaybackState.Playing || state == PlaybackState.Preparing) || !target.matches(item)) {
            start(index, Math.max(seekTo, 0));
        }
    }

    /**
     * Loads the playlist's track into a new player and prepares it; onPrepared starts it.
     */
    private void start(int index, int seekTo) {
        // At this point item is still the previous track, so its cache entry is marked STOPPED
        // before its player is released.
        recordState(PlaybackState.Stopped);
        releasePlayer();
        currentIndex = index;
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        // Reset before the cache lookup, so an asset never keeps the previous track's cached flag.
        playingCachedFile = false;
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder; for example, folder "lesson1"
                // and uri "a.mp3" open "lesson1/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                AudioCacheMap cache = audioCache();
                // A remote track with a downloaded copy plays from the copy's path; otherwise the
                // uri goes to the player as it is, so a remote track streams.
                playingCachedFile = cache != null && cache.hasFile(item.uri);
                player.setDataSource(playingCachedFile ? cache.getFilePath(item.uri) : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A data source that can't be set or prepared ends playback and reports ERROR, and
            // none of the new-track broadcasts below are sent.
            fail();
            return;
        }
        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        // Preparing is never written to the cache, because recordState skips it.
        setState(PlaybackState.Preparing);
        Intent textChanged = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textChanged);
        // Running in the foreground with this notification keeps the service alive while it plays;
        // stop removes the notification.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void skipTo(int index) {
        // Nothing restarts when the playlist's move left the index where it was, or out of range.
        if (playlist.isValidIndex(index) && index != currentIndex) {
            start(index, 0);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released before the state broadcast, so isPrepared and getCurrentPosition
        // already report no track to the receivers.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service; a screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The track can't be played: Stopped, then ERROR, whose message the screens keep.
     */
    private void fail() {
        // stop runs first, so the cache entry becomes STOPPED and the screens get STATE_CHANGED
        // before ERROR.
        stop();
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_message, item.uri));
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A pendingSeek of 0 starts from the beginning without a seek.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track per the playlist's modes: ONE_TRACK repeats the track; otherwise the next one
     * follows when playing all or repeating, and after the last track ALL_TRACKS starts over,
     * in a new order when shuffling.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Syncing first lets a reordered playlist decide what comes next from the finished track's
        // new place.
        findCurrentIndex();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int next = -1;
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            next = currentIndex;
        } else if (userRequested || repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            if (playlist.isValidIndex(currentIndex + 1)) {
                next = currentIndex + 1;
            } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                if (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                next = 0;
            }
        }
        if (next != -1) {
            start(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Records the state in the playlist, and for a remote track in the audio cache as the list
     * screens do, and broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        if (playlist != null) {
            findCurrentIndex();
            playlist.state = newState;
        }
        state = newState;
        // The state is set before the broadcast, so getCurrentItem, which depends on hasTrack,
        // picks the loaded item.
        recordState(newState);
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            // Removing first keeps a single position loop running, and the post sends the first
            // position at once.
            mainHandler.removeCallbacks(positionUpdater);
            mainHandler.post(positionUpdater);
        }
    }

    /**
     * Records a remote track's state in the audio cache, by the rule of the list screens' cache sync.
     */
    private void recordState(PlaybackState newState) {
        AudioCacheMap cache = audioCache();
        if (cache != null && newState != PlaybackState.Preparing) {
            // Playing maps to PLAYING from a cached copy and to STREAMING otherwise; Paused maps
            // to PAUSED and Stopped to STOPPED.
            cache.setState(item.uri, newState == PlaybackState.Playing
                    ? (playingCachedFile ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING)
                    : newState == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
        }
    }

    /**
     * The screens' audio cache, which holds the downloaded copies of remote tracks; null for a
     * track that isn't remote.
     */
    private AudioCacheMap audioCache() {
        // The map is looked up by its file name on every call, and the lookup itself may also give
        // null, which callers check.
        return item != null && item.isRemote() ? AudioCacheService.findCacheMap("audio_cache.dat") : null;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the track; opening it returns to the playlist's own list screen.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setOngoing(true);
        if (playlist.ownerName != null) {
            // ownerName is a class name relative to the app's package; the screen opens with
            // AutoPlayTrack -1 and fromNotification set, and SINGLE_TOP reuses it when it is
            // already on top.
            Intent open = new Intent().setClassName(this, getPackageName() + "." + playlist.ownerName);
            open.putExtra("AutoPlayTrack", -1);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
