/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. The screen is kept in step with two bound services: AudioService for
 * playback and AudioCacheService for downloaded files and saved positions. The episode shown is
 * the pair playlist plus trackIndex, and getCurrentFile derives its uri from them; the download
 * and cache receivers ignore per-file broadcasts for any other uri. onStart takes the playlist
 * from Podcast9920_PlaylistManager, shows the track, binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them. The
 * ServiceConnection callbacks reconcile this playlist with the audio service's, while buttons, a
 * long-press context menu and the options menu all lead into startPlayback, pausePlayback or cache
 * service calls.
 */
package syvito.somali;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Displays the interface for playing an episode of a podcast.
 */
public class Podcast9920_Episode extends AndromoActivity {

    // Whether download options are offered for remote episodes
    private static boolean downloadEnabled;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Ids we will use to keep track of context menu items.
    private static final int CONTEXT_MENU_PLAY = 15;
    /**
     * These ids only need to differ from each other and from the options menu ids. addMenuItem
     * uses them to avoid adding the same item twice, and onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_PAUSE = 16;

    /**
     * Read in onCreateOptionsMenu: when false the share item is removed from the inflated menu,
     * otherwise it is pinned to the action bar with a share icon.
     */
    private boolean showShare = false; // Whether to show the share icon in the
                                       // action bar

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;

    /**
     * -1 means the id has not been looked up yet. onCreate fills it from Catalog, and showTrack
     * passes it to Catalog.getName to build the analytics category.
     */
    int podcastId = -1; // An id for the current podcast

    // The current track index in the playlist.
    private int trackIndex = -1;

    // The current playlist
    private Playlist playlist;

    // Play mode (audio streaming vs. download and play is configurable in
    // preferences)
    private PlayMode playbackMode = PlayMode.STREAM;

    // Fields for managing status updates
    private final Handler handler = new Handler();
    /**
     * Flipped by the blink runnable on every tick, so its value decides whether the next tick
     * shows or hides the current time text.
     */
    private boolean blinkVisible;

    // The accent and tint colors for this activity.
    private int accentColor;
    /**
     * applyThemeColor overwrites this with the color it is given, or, when given -1, with the
     * toolbar theme's text color if that theme attribute resolves.
     */
    private int tintColor = -536870913; // Reset this when we know
                                        // theme details, if we can

    // Manager used to register the broadcast receivers
    private LocalBroadcastManager broadcastManager;

    // Receivers for audio control/status broadcasts
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Click listeners for the play and pause buttons
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * One listener of each kind is kept so updatePlayPauseButtons can swap the listener on the
     * controls container without allocating a new one on every state change.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Handle everything in the activity through action-specific intents
    @Override
    public void onNewIntent(Intent intent) {
        // A null intent is ignored. The playlist is replaced only when the manager has one, so an
        // existing playlist survives a null result. A TRACK_INDEX extra of -1, or a missing one,
        // leaves the shown track unchanged.
        if (intent != null) {
            // Keep the new intent so that getIntent() returns it.
            setIntent(intent);

            // Check if we've been handed a playlist.
            Playlist newPlaylist = Podcast9920_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Find out if we've been told to show a particular track
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Starts playback in playbackMode, which onStart refreshes from PodcastPreferences, and then
     * records a play event with fixed category, action and label strings.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            // Track the play event.
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode",
                    "Play", "Podcast9920");
        }
    }

    /**
     * pausePlayback acts only when the audio service holds this playlist and sits on the shown
     * track, so tapping pause for another episode does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reacts to the audio service's local broadcasts. State changes update buttons, blinking, the
     * seek bar and status text. Position changes move the seek bar and persist the position. Track
     * changes switch the shown episode, and errors show an error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change is applied to the controls only when four things hold: it comes from
            // player type 2, it concerns the item the playlist marks as current, and that current
            // index is the shown track. Any other state change resets the controls to a stopped
            // look.
            if ("syvito.somali.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("syvito.somali.extra.STATE");
                int playerType = intent.getIntExtra("syvito.somali.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("syvito.somali.extra.CURRENT_ITEM");

                // If the notification matches our current track, make
                // adjustments to match what's going on with the audio
                // service. Otherwise, just reset controls to look
                // stopped and be at the start.
                if (
                    (playerType == 2) &&
                    (playlist != null) &&
                    (currentItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    (currentItem.matches(playlist.getCurrentItem()))
                ) {
                    // The STATE extra must hold the exact name of an AudioService.PlaybackState
                    // constant for valueOf to return a value.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                    // Pause shows only for Playing. Paused, Stopped and Preparing all show the
                    // play button and give the container the play listener.
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing) {
                        // While playing, the cache's own status wins over PLAYING. For example, if
                        // the cache reports STREAMING for this uri, STREAMING is shown; if it
                        // reports NONE or is unbound, PLAYING is shown.
                        setupSeekBar();
                        stopBlinking();
                        // Update status text
                        String currentFilename = getCurrentFile();
                        CacheItem.CacheStatus status = resolveCacheStatus(currentFilename, CacheItem.CacheStatus.PLAYING);
                        updateStatus(status);
                        // Update the optionsMenu
                        updateGotoTrackVisibility();
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        // The paused time text blinks until a later Playing, Stopped or Preparing
                        // state calls stopBlinking.
                        startBlinking();
                        // Update status text
                        updateStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        // Stopped returns the bar and time to the start; the status falls back to
                        // STOPPED, which updateStatus renders as empty text.
                        resetSeekBar();
                        stopBlinking();
                        // Update status text
                        String currentFilename = getCurrentFile();
                        CacheItem.CacheStatus status = resolveCacheStatus(currentFilename, CacheItem.CacheStatus.STOPPED);
                        updateStatus(status);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        // The buffering message appears only for a remote item with no cached
                        // copy, because a cached file plays from disk without buffering.
                        stopBlinking();
                        // Update status text
                        if (playlist != null) {
                            AudioItem thisItem = playlist.getItem(trackIndex);
                            if (thisItem != null) {
                                if (thisItem.isRemote()) {
                                    if ((cacheService == null) || (! cacheService.hasCachedFile(thisItem.uri))) {
                                        showStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A broadcast for another player type, playlist or track must not leave this
                    // screen looking busy, so it shows play, position zero and no blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("syvito.somali.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file are applied. The position is also stored in
                // the cache so restoreSeekProgress can restore it when the episode is shown again.
                String file = intent.getStringExtra("syvito.somali.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("syvito.somali.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setItemPosition(file, seekPosition);
                    }
                }

            } else if ("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for this activity
            } else if ("syvito.somali.broadcast.TRACK_CHANGED".equals(action)) {
                // The track is switched only when the broadcast index differs from the one on
                // screen, which avoids redrawing the same episode.
                int changedTrackIndex = intent.getIntExtra("syvito.somali.extra.TRACK_INDEX", -1);
                if (changedTrackIndex != trackIndex) {
                    showTrack(changedTrackIndex);
                }
            } else if ("syvito.somali.broadcast.ERROR".equals(action)) {
                // An error status is shown only while the audio service is bound; the broadcast
                // carries no file, so it is not matched against the shown episode.
                if (audioService != null) {
                    updateStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * audioConnected is set in onServiceConnected and cleared on disconnect or onStop.
     * audioBindPending is set when bindService is called and cleared only in onStop, so it marks
     * that an unbind is owed.
     */
    private boolean audioConnected;
    private boolean audioBindPending;

    private AudioService audioService;

    /**
     * Runs on the main thread once bindService succeeds, and reconciles this screen's playlist
     * with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The binder exposes the service through serviceRef; when get() yields null nothing
            // else runs and audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioConnected = true;

            // Initialize the seek bar
            setupSeekBar();

            // Four cases. The service has no playlist: it gets ours. It holds the same playlist:
            // we adopt its instance so indexes and state are shared. It holds another one that is
            // preparing, playing or paused: it is left alone. It holds another idle one: it gets
            // ours.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    // The audio service hasn't been initialized with a
                    // playlist, so pass it the one we're holding onto.
                    audioService.setPlaylist(playlist);
                    // Setting playerType to 2 is what lets the state receiver and the pickup
                    // branch below recognise this service as driven by this kind of player.
                    audioService.playerType = 2;
                } else if (playlist.isSame(audioServicePlaylist)) {
                    // They're the same playlist, so pick up the pieces...
                    playlist = audioServicePlaylist;
                } else if (
                    (audioServicePlaylist.state == AudioService.PlaybackState.Preparing) ||
                    (audioServicePlaylist.state == AudioService.PlaybackState.Playing) ||
                    (audioServicePlaylist.state == AudioService.PlaybackState.Paused)
                ) {
                    // The other playlist is playing or loading, so leave it alone
                } else {
                    // The other playlist is idle, so hand the service ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Now that we've synched up with the service's playlist, make sure the options menu is updated
                supportInvalidateOptionsMenu();

                // Blink the time if the current track is paused
                if (
                    (audioService != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                ) {
                    // The paused time blinks only when the service's item matches the playlist's
                    // current item, so a paused episode elsewhere does not make this one blink.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && (currentItem.matches(audioService.getCurrentItem()))) {
                        startBlinking();
                    }
                }
            } else {
                // If the service is already playing a playlist of this
                // activity, pick it up.
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist of our own, the service's list is adopted only if it is
                // non-empty, driven by player type 2, and owned by this activity; the episode it
                // is on is then shown.
                if (
                    (serviceList != null) &&
                    (serviceList.size() > 0) &&
                    (audioService.getPlayerType() == 2)
                ) {
                    String myClassName = getClass().getName();
                    // Ownership matches either by exact class name or when this class name
                    // contains the playlist's ownerName.
                    if (myClassName.equals(serviceList.ownerClassName) || myClassName.contains(serviceList.ownerName)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away; clearing the reference makes every later
            // audioService check take its not-bound path.
            audioConnected = false;
            audioService = null;
        }

    };

    /**
     * Same meaning as the audio pair: cacheBound follows the live connection, and cacheBindPending
     * records that bindService was called until onStop unbinds.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // cacheBound is set even when get() returns null, so onStart will not bind again while
            // the connection stays open.
            cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is selected as current and the podcast's own cache file is
                // merged into it; the same two calls run in onStart whenever the service is
                // already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast9920_cache.dat");

                // Initialize seek bar info
                if (playlist != null) {
                    AudioItem currentItemInfo = playlist.getItem(trackIndex);
                    if (currentItemInfo != null) {
                        updateStatusFor(currentItemInfo.uri);
                        // The saved position is restored only when the audio service is not on
                        // this exact track; otherwise setupSeekBar already shows the live playback
                        // position.
                        if ((audioService == null) || (! playlist.isSame(audioService.getPlaylist())) || (audioService.currentIndex != trackIndex)) {
                            restoreSeekProgress(currentItemInfo.uri);
                        }
                    }
                    // Download, cancel and delete menu items depend on cache state, which is known
                    // only from this point on.
                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }

    };

    // The BlinkTimer blinks the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            // Each run shows or hides timeCurrentText according to blinkVisible and then flips the
            // flag, so successive runs alternate; BlinkTimer decides when runs happen.
            public void run() {
                if (timeCurrentText != null) {
                    if (blinkVisible) {
                        timeCurrentText.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentText.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = ! blinkVisible;
                }
            }
        }
    );

    /**
     * Handles AudioCacheService broadcasts. Most carry a FROM_URI or FILE extra and are ignored
     * unless it equals the shown episode's uri; an empty or missing uri never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED matters only for the two cache files this screen merges; once either is
            // loaded the download menu items can be computed.
            if ("syvito.somali.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("syvito.somali.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast9920_cache.dat")) {
                        updateOptionsMenu();
                    }
                }
            } else if ("syvito.somali.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download of the shown file has begun, so the menu is refreshed to drop the
                // download entry.
                String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // Hide the download option
                    updateOptionsMenu();
                }
            } else if (
                "syvito.somali.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
            ) {
                String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // Both a finished download and a file already in the cache leave the episode
                    // stored locally. The progress bar goes away, the menu swaps download for
                    // delete, and the status reads DOWNLOADED.
                    hideDownloadProgress();
                    // Hide the download option
                    updateOptionsMenu();
                    updateStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if ((cacheService != null) && (playlist != null)) {
                        // -1 marks "no position". Unless the audio service is on this track,
                        // only the DOWNLOADED state is stored, and the saved position is kept.
                        int savePos = -1;
                        if (isPlayingCurrentTrack()) {
                            savePos = audioService.getCurrentPosition();
                        }
                        if (savePos != -1) {
                            cacheService.setItemPositionAndState(fromUri, savePos, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setItemState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("syvito.somali.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // The deleted message stays for 4500 ms. After that the status is recomputed:
                    // PLAYING or PAUSED from the audio service when bound, otherwise the cache's
                    // state for the current file, and the menu is refreshed.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // Hide the deleted status in a few seconds
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            updateStatus(cacheService.getItemState(
                                                getCurrentFile()
                                            ));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        updateStatus(cacheService.getItemState(
                                            getCurrentFile()
                                        ));
                                    }
                                }
                                updateOptionsMenu();
                            }
                        }, 4500);
                    }
                    // The toast is shown right away alongside the status text, independent of the
                    // delayed status refresh.
                    Toast.makeText(Podcast9920_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("syvito.somali.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED and restores the download menu entry.
                String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    updateStatus(CacheItem.CacheStatus.CANCELLED);
                    updateOptionsMenu();
                }
            } else if ("syvito.somali.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // A non-empty message from the service is shown through the error_message
                    // format; without one the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheStatus.ERROR);
                    }
                    // Reset the download options
                    updateOptionsMenu();
                }
            } else if ("syvito.somali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the new status as the name of a CacheItem.CacheStatus
                // constant; it is shown and the menu is refreshed only for the shown file.
                String fileName = intent.getStringExtra("syvito.somali.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("syvito.somali.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            updateStatus(status);
                            updateOptionsMenu();
                        }
                    }
                }

            }
        }
    }

    // Handle file download broadcasts for the episode
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Progress for the shown file updates the status text and the progress bar. When the
            // total size is unknown, reported as 0 or less, only the byte count is shown and the
            // bar is left as is.
            if ("syvito.somali.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileInfo = intent.getStringExtra("syvito.somali.extra.FROM_URI");
                if ((fileInfo != null) && (fileInfo.length() > 0) && (fileInfo.equals(getCurrentFile()))) {
                    long byteCount = intent.getLongExtra("syvito.somali.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("syvito.somali.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {

                        showStatusMessage(
                            TimeFormat.formatProgress(
                                context, byteCount, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)
                            )
                        );
                        // Both byte counts go through the same TimeFormat.toProgressValue
                        // conversion so they share a scale for the bar; once the converted
                        // progress reaches the converted total the bar is hidden.
                        int progress = TimeFormat.toProgressValue(byteCount);
                        int total = TimeFormat.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress<total?View.VISIBLE:View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormat.formatSize(context, byteCount, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Hide or show the download option
                    updateOptionsMenu();
                }
            } else if ("syvito.somali.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The progress bar is hidden and the menu refreshed so the download option comes
                // back.
                String fileDownloaderFrom = intent.getStringExtra("syvito.somali.extra.FROM_URI");
                if ((fileDownloaderFrom != null) && (fileDownloaderFrom.length() > 0) && (fileDownloaderFrom.equals(getCurrentFile()))) {
                    updateStatus(CacheItem.CacheStatus.CANCELLED);
                    // Reset the download options
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            } else if ("syvito.somali.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same message rule as the cache error: the service's text when present, otherwise
                // the generic ERROR label; then the progress bar is hidden.
                String fileDownloaderFrom = intent.getStringExtra("syvito.somali.extra.FROM_URI");
                if ((fileDownloaderFrom != null) && (fileDownloaderFrom.length() > 0) && (fileDownloaderFrom.equals(getCurrentFile()))) {
                    String errorMessage = intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheStatus.ERROR);
                    }
                    // Reset the download options
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            }
        }
    }

    /**
     * Polls the audio service once a second while it plays. The bar moves only when the service
     * holds this playlist on the shown track, and nothing runs when the seek bar has not been
     * looked up.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null) {
                if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isSamePlaylist = ((playlist != null) && (playlist.isSame(audioService.getPlaylist())));
                    // A position of 0 or less, such as before the first frame, is shown as 0:00.
                    boolean playingCurrent = (isSamePlaylist) && (audioService.currentIndex == trackIndex);
                    if (playingCurrent) {
                        int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // The updater re-posts itself only while playing, so a paused player gets one
                    // last update and then polling stops until setupSeekBar posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Cache the seek bar
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached. onStop clears statusText and seekBar so they
     * are found again after a restart.
     */
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;

    /**
     * Assigned in onCreateOptionsMenu and null before the menu exists, so updateOptionsMenu and
     * updateGotoTrackVisibility do nothing until then.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Menu items that can be enabled or disabled
    private MenuItem gotoTrackItem;


    /*
     * Private util methods
     */

    // Return the seek bar, if needed, after trying to look it up
    private SeekBar getSeekBar() {
        // Lazy lookup; callers still check for null because the layout may lack the bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Return the cached status of a file, or the default value if the cache has none
    private CacheItem.CacheStatus resolveCacheStatus(
        String currentFilename, CacheItem.CacheStatus defaultValue
    ) {
        // The cache's state wins unless it is NONE. For example, with the cache reporting
        // DOWNLOADED and defaultValue PLAYING the result is DOWNLOADED; with NONE, or no cache
        // service, it is PLAYING.
        CacheItem.CacheStatus status;
        if (cacheService != null) {
            status = cacheService.getItemState(currentFilename);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultValue;
        }
        return status;
    }

    // Update button/widget colors with the tintColor
    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's text color. If the theme attribute does not resolve, -1
        // is not stored and tintColor keeps its previous value.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // Change the colors of buttons, etc. programmatically
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView!= null) {
            trackTextView.setTextColor(tintColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView!= null) {
            dateTextView.setTextColor(tintColor);
        }

    }

    // Start the audio playback service
    private void startAudioService(Intent intent) {
        // startService keeps the service running past unbinding. The first call binds as well, and
        // onServiceConnected then sets up the seek bar; later calls only refresh the seek bar.
        startService(intent);
        if (! audioConnected) {
            // If we're not yet connected, bind and set up the seek bar once connected.
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * findItem guards against duplicates, because the same id may be added from more than one
     * branch of onCreateContextMenu.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int menuTextId) {
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem == null)
            menu.add(0, menuId, 0, menuTextId);
    }


    // Update the status text
    private void updateStatus(CacheItem.CacheStatus status) {
        // STOPPED and READY clear the status text; every other status shows its label from
        // getLabel.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (
                (status != CacheItem.CacheStatus.STOPPED) &&
                (status != CacheItem.CacheStatus.READY)
            ) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    // Player state callers

    private void startPlayback(PlayMode playMode) {
        // Nothing happens without a playlist or with a trackIndex the playlist rejects, such as
        // the initial -1.
        if ((playlist!= null) && (playlist.isValidIndex(trackIndex))) {
            // A bound service gets this playlist every time, and is flagged as user-requested and
            // driven by player type 2 before the PLAY intent arrives.
            if (audioService != null) {
                // Make sure the player is set up properly
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUserRequested(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // Assets and local files always play directly, whatever playMode says. The PLAY
                // intent carries the track index, the player type and the current seek bar
                // position.
                if ((currentItem.isAsset()) || (currentItem.isLocalFile())) {
                    Intent intent = new Intent("syvito.somali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("syvito.somali.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes the start point. For example, a bar left at
                    // 30000 sends SEEK_TO 30000, and the same value is stored in the cache for
                    // that uri.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("syvito.somali.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        // Update cache item info for potential status update
                        cacheService.setItemPosition(currentItem.uri, seekPosition);
                    }

                    updateStatus(CacheItem.CacheStatus.PLAYING);

                    startAudioService(intent);
                } else if (currentItem.isContent()) {
                    // Nothing to do for this kind of item
                } else if (currentItem.isRemote()) {
                    // Check cache status file to see if this should be streaming or playing from cache
                    if (cacheService != null) {
                        // A cached remote file plays from disk even in stream mode, and the method
                        // returns so neither the streaming nor the download path runs.
                        if (cacheService.hasCachedFile(currentItem.uri)) {
                            // Play from disk cache
                            Intent intent = new Intent("syvito.somali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("syvito.somali.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("syvito.somali.extra.SEEK_TO", seekPosition);
                            // Update cache item info for potential status update
                            cacheService.setItemPosition(currentItem.uri, seekPosition);

                            // The status reads STREAMING only when the service is already
                            // streaming this same file, otherwise PLAYING.
                            CacheItem.CacheStatus resumeStatus = CacheItem.CacheStatus.PLAYING;
                            if (
                                (audioService == null) ||
                                (audioService.getCurrentItem() == null) ||
                                (! isCurrentFile(audioService.getCurrentItem().uri)) ||
                                (! audioService.isStreaming())
                            ) {
                                updateStatus(resumeStatus);
                            } else {
                                resumeStatus = CacheItem.CacheStatus.STREAMING;
                                updateStatus(resumeStatus);
                            }
                            startAudioService(intent);
                            return;
                        }
                        // Streaming is the mirror case: it reads PLAYING only when the service is
                        // already playing this file from a local copy, otherwise STREAMING.
                        if (playMode == PlayMode.STREAM) {
                            // Start streaming playback
                            Intent intent = new Intent("syvito.somali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("syvito.somali.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("syvito.somali.extra.SEEK_TO", seekPosition);
                            // Update cache item info for status
                            cacheService.setItemPosition(currentItem.uri, seekPosition);

                            CacheItem.CacheStatus resumeStatus = CacheItem.CacheStatus.STREAMING;
                            if (
                                (audioService == null) ||
                                (audioService.getCurrentItem() == null) ||
                                (! isCurrentFile(audioService.getCurrentItem().uri)) ||
                                (! audioService.isPlayingLocalFile())
                            ) {
                                updateStatus(resumeStatus);
                            } else {
                                resumeStatus = CacheItem.CacheStatus.PLAYING;
                                updateStatus(resumeStatus);
                            }

                            startAudioService(intent);
                        } else if (canDownload(currentItem.uri)) {
                            // Download and play
                            String fromUri = currentItem.uri;
                            // Download-and-play needs a non-empty uri and external storage; the
                            // position is stored first so playback of the downloaded file can
                            // resume there. A false from startDownload shows a toast.
                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                if (NetworkChecker.isExternalStorageAvailable()) {
                                    // Update the cache item info for any status updates
                                    cacheService.setItemPosition(currentItem.uri, getSeekPosition());
                                    if (! cacheService.startDownload(fromUri, true)) {
                                        Toast.makeText(
                                            this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG
                                        ).show();
                                    }
                                } else {
                                    Toast.makeText(
                                        this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    } else {
                        // Remote items need the cache service to choose between disk and network,
                        // so without it nothing plays and only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The container's listener follows the state: pause while playing, play otherwise, so a tap
     * anywhere on the controls does the expected thing.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            if (playerIsPlaying) {
                controlsView.setOnClickListener(pauseClickListener);
            } else {
                controlsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playerIsPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playerIsPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Download methods and cache state

    private boolean canDownload(String filename) {
        // Without a bound cache service the answer is false. A download is offered unless the file
        // is already queued, downloading, downloaded or playing, so NONE, CANCELLED and ERROR all
        // allow one.
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheItemState = cacheService.getItemState(filename);
        return (
            (cacheItemState != CacheItem.CacheStatus.QUEUED) &&
            (cacheItemState != CacheItem.CacheStatus.DOWNLOADING) &&
            (cacheItemState != CacheItem.CacheStatus.DOWNLOADED) &&
            (cacheItemState != CacheItem.CacheStatus.PLAYING)
        );
    }

    /**
     * Only DOWNLOADING counts here; QUEUED does not, unlike isQueuedOrDownloading below.
     */
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheItemState = cacheService.getItemState(filename);
        return (cacheItemState == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * True for QUEUED or DOWNLOADING, and false whenever the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheItemState = cacheService.getItemState(filename);
        return (
            (cacheItemState == CacheItem.CacheStatus.QUEUED) ||
            (cacheItemState == CacheItem.CacheStatus.DOWNLOADING)
        );
    }

    // State methods

    private boolean isCurrentTrack() {
        // Compares the index the playlist marks as current with the shown one; the audio service
        // is not consulted.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the bound service holds this same playlist and sits on the shown index, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return (
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSame(audioService.getPlaylist())) &&
            (audioService.currentIndex == trackIndex)
        );
    }


    /**
     * Like isPlayingCurrentTrack but without the track check: any track of this playlist counts.
     */
    private boolean isPlaylistActive() {
        return (
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSame(audioService.getPlaylist()))
        );
    }

    /**
     * NONE stands in for any file while the cache service is unbound.
     */
    private CacheItem.CacheStatus getDownloadStatus(String filename) {
        if (cacheService != null) {
            return cacheService.getItemState(filename);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * PAUSED is written to the cache before the PAUSE intent is sent, so status lookups through
     * the cache already see the pause.
     */
    private void pausePlayback() {
        if (
            (audioService != null) &&
            (playlist != null) &&
            ((playlist.isSame(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex))
        ) {
            if (cacheService != null) {
                cacheService.setItemState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            startService(
                new Intent("syvito.somali.audio.action.PAUSE", null, getApplicationContext(), AudioService.class)
            );
        }
    }


    /**
     * An empty string stands for no episode, either because there is no playlist or because the
     * index has no item.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Rejects null and empty names before comparing, so an empty getCurrentFile never matches
     * anything.
     */
    private boolean isCurrentFile(String fileToTest) {
        return (
            (fileToTest != null) &&
            (fileToTest.length() > 0) &&
            (fileToTest.equals(getCurrentFile()))
        );
    }


    /**
     * Shows free text such as buffering or download progress, unlike updateStatus, which shows a
     * CacheStatus label.
     */
    private void showStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * trackIndex changes only after the item is found, so an out-of-range index leaves the screen
     * as it was.
     */
    private void showTrack(int trackIndex) {
        // Make sure the playlist is initialized
        if (playlist == null) {
            return;
        }

        // Find the details for the argument trackIndex
        AudioItem trackInfo = playlist.getItem(trackIndex);
        if (trackInfo == null) {
            return;
        }

        // Keep the access to the current track up to date
        this.trackIndex = trackIndex;

        // Update the controls to show the episode
        String trackTitle = trackInfo.title;
        String trackDescription = trackInfo.description;
        String trackDate = "";
        // A date the parser accepts is shown relative to now at minute resolution with abbreviated
        // units and month; one it cannot parse is shown as the raw string.
        if ((trackInfo.pubDate != null) && (trackInfo.pubDate.length() > 0)) {
            Date pubDate = DateParser.parse(trackInfo.pubDate);
            Date now = new Date();
            if (pubDate != null) {
                trackDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                trackDate = trackInfo.pubDate;
            }
        }

        // Update UI bits
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(trackTitle);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        // The count is 1-based. For example, trackIndex 2 in a playlist of 10 passes 3 and 10 to
        // the x_of_y string.
        if ((this.trackIndex != -1) && (playlist != null)) {
            String countText = getString(
                R.string.x_of_y, this.trackIndex + 1, playlist.size()
            );
            if (trackTextView != null) {
                trackTextView.setText(countText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        // An empty date hides the date field rather than leaving a blank line.
        if ((trackDate != null) && (trackDate.length() > 0)) {
            if (dateTextView != null) {
                dateTextView.setText(trackDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description is replaced by the no_description string; an empty one is shown
            // as is.
            if (trackDescription != null) {
                descriptionTextView.setText(trackDescription);
            } else {
                descriptionTextView.setText(getString(R.string.no_description));
            }
        }

        // Handle optional artist field
        String artistName = "";

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // The heading, divider and text of the artist block are shown or hidden together,
        // following whether artistName has text.
        if (artistName.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Update the statusText entry
        updateStatusFor(trackInfo.uri);
        // The progress bar stays only when this episode is downloading, so a bar left from another
        // episode disappears.
        if (getDownloadStatus(trackInfo.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Update the total time field
        if (trackInfo.duration > 0) {
            // A positive duration sets the total time and the bar maximum; for example, 300 gives
            // a maximum of 300000, the scale the saved positions use.
            setTotalTimeText(TimeFormat.formatDuration(trackInfo.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(trackInfo.duration * 1000);
            }
        }

        // Restored after the max is set, so the max does not clamp the saved position.
        restoreSeekProgress(trackInfo.uri);

        // Make sure the playlist control is up to date.
        updateGotoTrackVisibility();

        // Make sure download options match download state of episode
        updateOptionsMenu();

        // Make sure the playback controls match the state of the audio player
        syncPlayerState();

        // Update analytics
        getActivityTitleForAnalytics();

        // The category wraps the catalog name of this podcast, for example "Podcast (name)", and
        // the label is the episode title.
        Analytics.trackEvent(
            "Podcast ("
                + Catalog.getName(this, podcastId)
                + ")", "Show Track", trackTitle);
    }

    // Update the status text and download progress for the episode

    private void updateStatusFor(String fileName) {
        // Without a bound cache service the status text is left unchanged.
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getItemState(fileName);
            updateStatus(status);
        }
    }

    // Clear the progress bar for downloads

    private void hideDownloadProgress() {
        // Looks the bar up lazily, like the other cached views.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Restore the seekbar position for an episode

    private void restoreSeekProgress(String fileName) {
        // Only a positive saved position is applied; 0 or less leaves the bar where it is.
        if (cacheService != null) {
            // Update the seek bar and time info for this item
            int savedSeekPosition = cacheService.getItemPosition(fileName);
            if (savedSeekPosition > 0) {
                // Update the progress bar info with the saved position of this item
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedSeekPosition);
                    // Update the time field as well
                    setCurrentTimeText(TimeFormat.formatTime(savedSeekPosition));
                }
            }
        }
    }

    // Options menu helpers

    private void updateGotoTrackVisibility() {
        // Show the "go to current track" item only when another track of this playlist is playing
        if (gotoTrackItem == null) {
            return;
        }
        // Shown only when the service is bound, a track is shown, this playlist is the service's,
        // and the playlist's current track differs from the shown one. The menu is invalidated
        // only on a real change.
        boolean currentVisibility = gotoTrackItem.isVisible();
        boolean newVisibility = (
            (audioService != null) &&
            (trackIndex != -1) &&
            (isPlaylistActive()) &&
            (! isCurrentTrack())
        );

        if (currentVisibility != newVisibility) {
            gotoTrackItem.setVisible(newVisibility);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazy lookup of the total time view, then set its text.
     */
    private void setTotalTimeText(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    // Display download status for an episode in the options menu
    private void updateOptionsMenu() {
        // Counts how many items change visibility, so the menu is rebuilt only when at least one
        // does.
        int updateCount = 0;
        if ((cacheService != null) && (playlist != null)) {
            String fromUri = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Only remote episodes without a cached copy can be downloaded or cancelled; delete is
            // offered only for remote episodes that are cached.
            boolean downloadCandidate = (
                (currentItem != null) && (currentItem.isRemote()) && (! cacheService.hasCachedFile(fromUri))
            );
            if (downloadItem != null) {
                boolean enableDownload = downloadCandidate && (canDownload(fromUri));
                if (enableDownload != downloadItem.isVisible()) {
                    downloadItem.setVisible(enableDownload);
                    updateCount++;
                }
            }
            if (cancelDownloadItem != null) {
                // In this method, cancel is shown only while the cache reports DOWNLOADING.
                boolean enableCancelDownload = downloadCandidate && (isDownloading(fromUri));
                if (enableCancelDownload != cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(enableCancelDownload);
                    updateCount++;
                }
            }
            if (deleteItem != null) {
                boolean enableDelete = (currentItem != null) && (currentItem.isRemote()) && (cacheService.hasCachedFile(getCurrentFile()));
                if (enableDelete != deleteItem.isVisible()) {
                    deleteItem.setVisible(enableDelete);
                    updateCount++;
                }
            }
        } else {
            // Without the cache service or a playlist no download state is known, so all three
            // items are hidden.
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                updateCount++;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                updateCount++;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                updateCount++;
            }
        }
        if (updateCount > 0) {
            supportInvalidateOptionsMenu();
        }
    }

    // Time updaters

    private void setCurrentTimeText(String timeText) {
        // Lazy lookup of the current time view, then set its text.
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }

    // Seek bar helpers

    private int getSeekPosition() {
        // 0 when the layout has no seek bar, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    // Match the controls to the state of the audio service

    private void syncPlayerState() {
        // Applies the bound service's state to the controls with the same rules as the state
        // broadcast. Nothing changes while the service is unbound.
        if (audioService != null) {
            // Update play/pause buttons, ui click listeners, and seek bar
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState audioServiceState = audioService.getPlaybackState();
            if (audioServiceState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                // Update status text
                String currentFilename = getCurrentFile();
                CacheItem.CacheStatus status = resolveCacheStatus(currentFilename, CacheItem.CacheStatus.PLAYING);
                updateStatus(status);
            } else if (audioServiceState == AudioService.PlaybackState.Paused) {
                startBlinking();
                // Update status text
                updateStatus(CacheItem.CacheStatus.PAUSED);
            } else if (audioServiceState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                // Update status text
                String currentFilename = getCurrentFile();
                CacheItem.CacheStatus status = resolveCacheStatus(currentFilename, CacheItem.CacheStatus.STOPPED);
                updateStatus(status);
            } else if (audioServiceState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                // Update status text
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null) {
                        if (thisItem.isRemote()) {
                            if ((cacheService == null) || (! cacheService.hasCachedFile(thisItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    // Reset the seek bar and current time to the original values
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Update the seek bar.
    private void setupSeekBar() {
        // The view is looked up again on every call rather than through getSeekBar, since onStop
        // clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isSamePlaylist = (playlist != null) && (playlist.isSame(audioService.getPlaylist()));
                boolean playingCurrent = (isSamePlaylist) && (audioService.currentIndex == trackIndex);
                // Live values are used only when the service is prepared and on this track; then
                // the bar maximum comes from the service's duration.
                if ((audioService.isPrepared()) && (playingCurrent)) {
                    // Connect the seek bar to the playback service
                    seekBar.setMax(audioService.getDuration());
                    // Get the initial position, setting up the progressUpdater when possible.
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration > 0) {
                        setTotalTimeText(TimeFormat.formatTime(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The once-a-second progress updater starts only when the service is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Otherwise the bar shows the position saved in the cache for this episode, or
                    // 0 without a cache service or saved position.
                    AudioItem currentItem = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                    }
                    if ((cacheService != null) && (currentItem != null)) {
                        // Just show the saved position of this item.
                        int savedPosition = cacheService.getItemPosition(currentItem.uri);
                        if (savedPosition > 0) {
                            seekBar.setProgress(savedPosition);
                            setCurrentTimeText(TimeFormat.formatTime(savedPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // No matter if the player is connected or not, set a seek change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; programmatic setProgress calls from the updater
                        // also land here and must not feed back into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isSamePlaylist = (playlist != null) && (playlist.isSame(audioService.getPlaylist()));
                                boolean playingCurrent = (isSamePlaylist) && (audioService.currentIndex == trackIndex);
                                // The player seeks only when it is on this track; either way the
                                // time text and the cached position follow the drag, so a later
                                // play starts there.
                                if (playingCurrent) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.formatTime(progress));
                                if (cacheService != null) {
                                    // Save the new position for any potential status updates.
                                    cacheService.setItemPosition(getCurrentFile(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play or pause button reflects whether the service is playing this very
                // track.
                updatePlayPauseButtons((audioService.isPlaying()) && (playingCurrent));
            }
        }
    }

    // Blinking TextView
    private void startBlinking() {
        // Starts the BlinkTimer that runs the blink runnable.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stops the timer and forces the time text visible, so blinking never ends with the time
        // hidden; it does nothing before the view has been looked up.
        if ((blinker != null) && (timeCurrentText != null)) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to have set the content view, since the views below are
        // looked up right after.
        super.onCreate(savedInstanceState);

        // All three receivers are registered and unregistered through this local manager in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title on toolbar
        setToolbarTitle(R.string.Podcast9920_activity_title);

        // Use a stub to inflate the optional playback controls when appropriate
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub inflates the episode_controls layout. NO_ID keeps the inflated layout's own
        // root id, and the stub is hidden if inflation yields nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons and the container are registered for context menus, so a long press on the
        // controls opens onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (podcastId == -1) {
            podcastId = Catalog.getId(this, "syvito.somali.Podcast9920");
        }

        // Restore the track if we're being recreated
        if (savedInstanceState != null) {
            // A recreated activity gets its track back from the "Track" key written by
            // onSaveInstanceState.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist!= null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // With a playlist but no track, the track comes from the launch intent's TRACK_INDEX, and
        // the playlist is re-read from the manager first.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast9920_PlaylistManager.getCurrentPlaylist();
                    showTrack(showTrackIndex);
                }
            }
        }

        // Loads an ad into the content ad layout.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        Context context = this;

        AdLoader.loadAd(context, mainLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor use the toolbar theme's text color until onToolbarSwatchReady
        // supplies a swatch color.
        applyThemeColor(-1);

    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built fresh on each long press, from the cache and player state at that
        // moment; without a cache service or playlist only the header is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist!= null)) {
            AudioItem trackInfo = playlist.getItem(trackIndex);
            // Remote episodes with no cached copy get the download, cancel and stream choices;
            // local or cached ones get play instead.
            if ((trackInfo != null) && (trackInfo.isRemote()) && ! cacheService.hasCachedFile(getCurrentFile())) {
                // Download choices also need downloadEnabled and a state that canDownload allows.
                if ((downloadEnabled) && (canDownload(getCurrentFile()))) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                // Allow user to cancel queued or running downloads
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status = getDownloadStatus(getCurrentFile());
                // Streaming is offered only when the episode is not already streaming,
                // downloading, downloaded, playing or paused.
                boolean canStream = (cacheService != null) &&
                    (status != CacheItem.CacheStatus.STREAMING) &&
                    (status != CacheItem.CacheStatus.DOWNLOADING) &&
                    (status != CacheItem.CacheStatus.DOWNLOADED) &&
                    (status != CacheItem.CacheStatus.PLAYING) &&
                    (status != CacheItem.CacheStatus.PAUSED);

                if (canStream) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause needs the service on this track and playing; stop also accepts paused.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // Play is okay here
                    if ((! isPlayingCurrentTrack()) || (! audioService.isPlaying())) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Update the play and stop menu items depending on whether they're relevant for current audio track
                    if ((! isPlayingCurrentTrack()) || (! audioService.isPlaying())) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar is past the start.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered whenever the cache holds a file for the shown uri.
            if (cacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu for this screen.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so later state changes can show or hide these items without a new
        // menu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With showShare the share item is pinned to the action bar with an icon; otherwise it is
        // removed.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shown when this playlist is the service's, the playlist has a current index, and that
        // index is not the shown track.
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSame(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible((isPlaying) && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // All three download items need downloadEnabled and a bound cache service; without either
        // they are hidden.
        if ((downloadEnabled) && (cacheService != null)) {
            if (playlist != null) {
                String fromUri = getCurrentFile();
                AudioItem currentItem = playlist.getItem(trackIndex);
                boolean downloadCandidate = (
                    (currentItem != null) && (currentItem.isRemote()) && (! cacheService.hasCachedFile(fromUri))
                );
                if (downloadItem != null) {
                    downloadItem.setVisible(downloadCandidate && (canDownload(fromUri)));
                }
                if (cancelDownloadItem != null) {
                    // Here cancel also covers queued downloads, not just running ones.
                    cancelDownloadItem.setVisible(downloadCandidate && (isQueuedOrDownloading(fromUri)));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible((currentItem != null) && (currentItem.isRemote()) && (cacheService.hasCachedFile(getCurrentFile())));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // Visibility is decided; the base class finishes preparing the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each handled item returns true; unknown ids go to the base class.
        switch(item.getItemId()) {
            // Jumps to the track the playlist marks as current, with a toast when there is none or
            // no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // The shared text is built from the shown episode. For example, title "Ep 5", artist
            // "A", album "B" and a parseable date give "Ep 5 (A, B, <date>) <uri>", placed into
            // the listening_to string.
            case R.id.share: {
                String shareText = "";
                String activityTitle = getTitle().toString();

                if (playlist != null) {
                    // Describe the episode
                    AudioItem trackInfo = playlist.getItem(trackIndex);
                    if (trackInfo != null) {
                        // Show trackTitle
                        String trackTitle = trackInfo.title;

                        // Also show artist and album and/or publish date here
                        String artist = trackInfo.artist;
                        String album = trackInfo.album;
                        String pubDateStr = trackInfo.pubDate;

                        boolean showArtist = false;
                        boolean showAlbum = false;
                        boolean showPubDate = false;

                        if ((artist != null) && artist.length() > 0) {
                            showArtist = true;
                        }
                        if ((album != null) && album.length() > 0) {
                            showAlbum = true;
                        }
                        if ((pubDateStr != null) && pubDateStr.length() > 0) {
                            showPubDate = true;
                        }

                        // The parenthesis opens only when at least one of artist, album or date
                        // has text; an unparseable date is left out but the brackets stay.
                        if (showArtist || showAlbum || showPubDate) {
                            trackTitle += " (";
                            if (showArtist) {
                                trackTitle += artist;
                                if (showAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (showPubDate) {
                                    Date pubDate = DateParser.parse(pubDateStr);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showAlbum) {
                                trackTitle += album;
                                if (showPubDate) {
                                    Date pubDate = DateParser.parse(pubDateStr);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showPubDate) {
                                Date pubDate = DateParser.parse(pubDateStr);
                                if (pubDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        shareText = trackTitle + " ";

                        // And point them to the stream
                        shareText = shareText + trackInfo.uri;
                    }
                    // With a playlist the share text replaces the title, even when empty because
                    // the track has no item; without a playlist the activity title is shared.
                    activityTitle = shareText;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text is shared as plain text through ACTION_SEND, so the system picker
                // chooses the target app.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                intent = sendIntent;

                startActivity(intent);
                return true;
            }

            // The cached position and the seek bar go back to 0 even when the player is on another
            // track.
            case R.id.rewind:
                // Rewind the shown episode; the player seeks only when it is on that episode.
                if (playlist != null) {
                    if (isPlayingCurrentTrack()) {
                        audioService.seekTo(0);
                    }
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                cacheService.setItemPosition(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        seekBar.setProgress(0);
                        // Update the time field as well
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // A bound cache service downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY
            // false is sent to start the service.
            case R.id.download:
                if (cacheService != null) {
                    String fromUri = getCurrentFile();

                    cacheService.startDownload(fromUri, false);
                } else {
                    Intent downloadIntent = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            // Cancel and, below, delete go through the bound service when possible; delete also
            // has an intent fallback.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCacheFile(getCurrentFile());
                } else {
                    Intent intentDelete = new Intent("syvito.somali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intentDelete.putExtra("syvito.somali.extra.FROM_URI", getCurrentFile());
                    startService(intentDelete);
                }
                return true;

            // Stop is sent only when the service holds this playlist, whichever track it is on.
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(
                        new Intent("syvito.somali.audio.action.STOP", null, getApplicationContext(), AudioService.class)
                    );
                }
                return true;

            // After preferences change, onStart re-reads the default play mode when this screen
            // returns.
            case R.id.preferences:
                intent = new Intent(Podcast9920_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Context items mirror the options menu; each handled id returns true.
        switch(item.getItemId()) {
            // Stream forces PlayMode.STREAM, while Play uses the preference-based mode.
            case CONTEXT_MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                // Track the play event.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode",
                        "Play", "Podcast9920");
                return true;

            case CONTEXT_MENU_PLAY:
                startPlayback(playbackMode);
                // Track the play event.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode",
                        "Play", "Podcast9920");
                return true;

            // Pause acts only when the player is on this track.
            case CONTEXT_MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            // Stop, like the options item, requires this playlist to be the service's.
            case CONTEXT_MENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("syvito.somali.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_REWIND:
                // The shown episode is rewound; the player seeks only when it is on that episode.
                if (playlist != null) {
                    if (isPlayingCurrentTrack()) {
                        audioService.seekTo(0);
                    }
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                cacheService.setItemPosition(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        seekBar.setProgress(0);
                        // Update the time field as well
                        setCurrentTimeText("0:00");
                    }
                }
                return true;


            // Download-and-play attaches a pending intent that plays this track. A fresh id from
            // IdGenerator is passed for each request; without a bound service the same intent goes
            // through a DOWNLOAD intent with AUTOPLAY true.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int intentId = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast9920.buildPlayPendingIntent(
                            this, playlist, trackIndex, currentItem.title, intentId
                        );
                        if (cacheService != null) {
                            cacheService.startDownloadWithOptions(getCurrentFile(), false, true, playIntent);
                        } else {
                            // Launch an intent to start downloading and playing this
                            Intent downloadIntent = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        // Track the play event.
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode",
                                "Play", "Podcast9920");
                    }
                }

                return true;

            // Plain download: direct call when bound, else a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    // Launch an intent to start downloading this
                    Intent downloadIntent = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            // Cancel acts only while the cache service is bound.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Delete uses the bound service or a DELETE intent to AudioCacheService.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.deleteCacheFile(getCurrentFile());
                } else {
                    // Launch an intent to delete the downloaded file
                    Intent downloadIntent = new Intent("syvito.somali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFile());
                    startService(downloadIntent);
                }
                return true;


            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        // Runs on each return to the foreground. The shown track is refreshed, the play mode
        // re-read, the services bound if not already, and the receivers registered.
        super.onStart();

        // A playlist already held is kept; only a missing one is taken from the manager.
        if (playlist == null) {
            // Get the current playlist
            playlist = Podcast9920_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // See which track we're supposed to be showing, if any
            if (this.trackIndex != -1) {
                // A known track is shown again; otherwise the intent's TRACK_INDEX is used when it
                // is not -1.
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (showTrackIndex != -1) {
                        showTrack(showTrackIndex);
                    }
                }
            }
        }

        // Refresh the preferences list
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService
        if ((! audioConnected) && (! audioBindPending)) {
            // The audio service is only bound here with a START intent; startAudioService adds
            // startService once playback begins. The pending flag prevents a second bind before
            // the connection arrives.
            audioBindPending = true;
            Intent startIntent = new Intent("syvito.somali.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
            bindService(
                startIntent,
                audioConnection, Context.BIND_AUTO_CREATE
            );
        }

        // Start the AudioCacheService Service
        if ((! cacheBound) && (! cacheBindPending)) {
            // The cache service is both started and bound, with BIND_IMPORTANT, so it keeps
            // running after unbinding.
            cacheBindPending = true;
            Intent startIntent = new Intent("syvito.somali.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(
                startIntent,
                cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
        } else if (cacheBound) {
            // When still bound, the cache files are selected and merged again, as in
            // onServiceConnected.
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast9920_cache.dat");
            }
        }

        // Set up the broadcast receiver for audio player messages
        if (audioReceiver == null) {
            // A receiver is created and registered only when none exists; onStop nulls these
            // fields, so each onStart registers exactly once.
            IntentFilter audioFilter = new IntentFilter(
                    "syvito.somali.broadcast.STATE_CHANGED");
            audioFilter.addAction("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("syvito.somali.broadcast.POSITION_CHANGED");
            audioFilter.addAction("syvito.somali.broadcast.TRACK_CHANGED");
            audioFilter.addAction("syvito.somali.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // The download receiver's filter lists four FileDownloader actions.
        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter(
                    "syvito.somali.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("syvito.somali.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("syvito.somali.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("syvito.somali.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        // The cache receiver listens for every AudioCache action its onReceive handles.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "syvito.somali.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("syvito.somali.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("syvito.somali.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("syvito.somali.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("syvito.somali.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("syvito.somali.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("syvito.somali.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Initialize the seek bar and time displays
        setupSeekBar();

    }

    @Override
    public void onStop() {
        // Tears down what onStart set up, in a fixed order: save the cache, unbind, then
        // unregister.
        super.onStop();

        // The save is requested while cacheService is still set, before the unbind below clears
        // it.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinding depends on the pending flags, which stay true from bindService until here, so
        // a bind that never connected is still released.
        if (audioBindPending) {
            // Unbind the audio service
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBindPending) {
            // Unbind the cache service
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Unregistering and nulling each receiver lets the next onStart register a fresh one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Invalidate the cached views
        statusText = null;
        // timeCurrentText and the other cached views keep their references; only these two are
        // looked up again.
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the trackIndex so we can return to this place should the
        // activity be recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title resource is reported as this screen's analytics title.
        return getString(R.string.Podcast9920_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(syvito.somali.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared helper with the "material"
        // argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch color of -1 leaves the backgrounds alone. The text color is always applied, and
        // a -1 text color falls back to the toolbar theme in applyThemeColor.
        if (swatchColor != -1) {
            accentColor = swatchColor;
            // Tint background of playback controls as well
            LinearLayout controlsRoot = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsRoot != null) {
                controlsRoot.setBackgroundColor(accentColor);
            }
            LinearLayout episodeControlsRoot = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeControlsRoot != null) {
                episodeControlsRoot.setBackgroundColor(accentColor);
            }
        }
        applyThemeColor(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        // Sets the layout that onCreate's view lookups depend on.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Delayed ad loads reload the ad into the same content ad layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        Context context = this;
        AdLoader.loadAd(context, mainLayout);
    }

}
