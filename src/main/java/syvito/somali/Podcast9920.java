/*
 * Shows the podcast's episode list in a RecyclerView and drives playback, downloads, track info
 * and ringtone settings for its items through several services. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or expanded by
 * Podcast9920_PlaylistManager, whose outcome comes back as local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers four receivers; onStop saves, cancels the sync
 * task, unbinds and unregisters, in that order. The playlist, audioService and audioCacheService
 * fields are shared by the receivers, both service connections, the menus and CacheSyncTask, which
 * reconciles each item's cache status on a background thread and then asks the adapter to redraw.
 */
package syvito.somali;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The track selection screen of the podcast.
 *
 * Shows the list of episodes, plays them through the audio service and
 * displays the download/cache status reported by the audio cache service.
 */
public class Podcast9920 extends AndromoActivity implements
        View.OnClickListener, ActionCallbacks.ActionListener,
        ActionCallbacks.ActionPresenter, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // The app title, used for the analytics events.
    private static final String appTitle = "Podcast";
    /**
     * Passed as the third argument of each Analytics.trackEvent call in this class, after appTitle
     * and the event name ("Play" or "Refresh").
     */
    private static final String appNameSpace = "Podcast9920";

    // Intent action to play the audio.
    private static final String ACTION_PLAY = 
        "syvito.somali.audio.action.PLAY";

    // Intent action to broadcast states and information.
    private static final String BROADCAST_ACTION = 
        "syvito.somali.broadcast.STATE_CHANGED";

    // Local broadcast for sending message from service.
    private static final String ERROR_BROADCAST_ACTION = 
        "syvito.somali.broadcast.ERROR";

    // Used to check parent availability.
    private static final AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Whether to enable internal cache menu options.
    private static boolean cacheMenuEnabled;

    /**
     * Audio Service connection.
     */
    private AudioService audioService;
    /**
     * Receives AudioService broadcasts through the LocalBroadcastManager registration made in
     * onStart, so it runs on the main thread and can touch views directly. The filter there lists
     * five actions; two of them are accepted and ignored here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action alone selects the branch; the extras each branch reads are named per
            // action and default when missing.
            final String action = intent.getAction();
            // Every action, the error broadcast included, is dropped while the service holds
            // another playlist or is not bound, so a second podcast screen playing in the service
            // does not alter this list or its status line.
            if (!isPlayingThisPlaylist()) {
                // Ignore messages if not playing this playlist.
                return;
            }

            // A state change redraws every row instead of a single one, because no track index is
            // taken from this broadcast.
            if (BROADCAST_ACTION.equals(action)) {
                // Handle state changed.
                String audioState = 
                    intent.getStringExtra("syvito.somali.extra.STATE");
                int playerType = 
                    intent.getIntExtra("syvito.somali.extra.PLAYER_TYPE", 0);
                // recyclerView is set in onCreate, before onStart registers this receiver, so it
                // is non-null here; the adapter can still be null until updateAdapter first runs.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somali.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle seek bar.
                if (seekBar != null) {
                    // A missing extra yields 0, so the bar and the time text fall back to the
                    // start instead of keeping a stale value.
                    int seekPosition =
                            intent.getIntExtra("syvito.somali.extra.SEEK_POSITION",
                                    0);
                    // The same number feeds the bar and TimeFormat.formatTime, so the bar's max
                    // must be in the unit the service sends for the two to agree.
                    seekBar.setProgress(seekPosition);
                    // Update time view.
                    if (timeCurrentView == null) {
                        // The view is looked up lazily and cached in the field; progressUpdater
                        // reuses the same cached reference.
                        timeCurrentView =
                            (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormat.formatTime(seekPosition));
                    }
                }
            } else if ("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown here.
            } else if ("syvito.somali.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are not shown here.
            } else if (ERROR_BROADCAST_ACTION.equals(action)) {
                // Handle error messages.
                String message = 
                    intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
                // A null message is skipped so the existing status line is not blanked.
                if (message != null) {
                    // setStatusText also stores the message in statusText, which
                    // onSaveInstanceState writes and onCreate shows again after a rotation.
                    setStatusText(message);
                }
            }
        }
    }
    /**
     * Null means not registered: onStart creates and registers a receiver only while this is null,
     * and onStop unregisters it and sets it back to null, so each start registers exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Audio Cache Service connection.
     */
    private AudioCacheService audioCacheService;
    /**
     * Unlike AudioServiceReceiver this is not gated on the service's playlist, since cache entries
     * are keyed by URI and may belong to this list whatever is playing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the seven actions added to the filter in onStart; CANCELLED is received but
            // produces no output.
            final String action = intent.getAction();

            // Any cache status change redraws all rows, as rows may show download or playing state
            // for any track.
            if ("syvito.somali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somali.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Broadcast from audio cache service: downloaded or already
                // in cache file.
                String actualFile = intent.getStringExtra(
                        "syvito.somali.extra.FROM_URI");
                // Both a null and an empty URI are ignored.
                if (actualFile != null && actualFile.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(actualFile);
                    }
                }
            } else if ("syvito.somali.AudioCache.broadcast.DELETED".equals(action)) {
                // Broadcast from audio cache service: deleted file.
                String actualFile = intent.getStringExtra(
                        "syvito.somali.extra.FROM_URI");
                // A deletion with no or empty URI produces no message.
                if (actualFile != null && actualFile.length() > 0) {
                    // Inform user that the file was deleted. 
                    if (playlist != null && playlist.indexOf(actualFile) != -1) {
                        // Podcast9920.this is needed because the bare this would be the receiver,
                        // which is not a Context.
                        Toast.makeText(Podcast9920.this, 
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("syvito.somali.AudioCache.broadcast.LOADED".equals(action)) {
                // We are interested in our cache files only.
                String filename = intent.getStringExtra("syvito.somali.extra.FILENAME");
                // Only the two names this screen passes to setCurrentFile and mergeCacheFile in
                // the cache connection and in onStart trigger a sync; loads of other screens'
                // cache files are ignored.
                if (filename != null && (
                        filename.equals("audio_cache.dat") || filename.equals("Podcast9920_cache.dat"))) {
                    // Run task to process cache items.
                    startCacheSync();
                    // Request adapter to reload the cache items.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("syvito.somali.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancelled downloads are not reported.

            } else if ("syvito.somali.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors from the cache service are shown as a long toast only when the message is
                // non-empty; unlike the audio error they do not touch the status line.
                String errorMessage = intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast9920.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Ringtone requests.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("syvito.somali.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("syvito.somali.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Playlist Manager receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Handles the results of the LOAD sent by loadPlaylist, the EXPAND sent by
            // expandPlaylist, and their errors; PLAYLIST_NOT_LOADED falls through to a fresh
            // expansion.
            if ("syvito.somali.Podcast9920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist manager has loaded the playlist.
                boolean playAudio =
                    (audioService != null && (audioService.getPlaylist() == null
                     || audioService.getPlaylist().isSame(playlist)));
                // The modes are read before the swap and written onto the loaded playlist, so it
                // takes this screen's modes rather than those stored in the file.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                // Both modes are read before the playlist field is swapped; getRepeatMode reads
                // the stored preference, so the loaded playlist takes the mode last chosen on this
                // screen.
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                // A null result leaves the current playlist, adapter and menu untouched; only a
                // non-null playlist is swapped in.
                Playlist loadedPlaylist = Podcast9920_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // playAudio was computed from the old playlist just above, before this swap,
                    // since afterwards the comparison would be made against the newly loaded
                    // object.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // If the audio service is playing the same playlist then
                    // update the service's playlist.
                    restorePlaylist(playlist);
                    // updateAdapter pushes the new playlist into the rows, restores the scroll
                    // position and processes any pending auto-play request.
                    updateAdapter();
                    // The loaded playlist is written back to the JSON file with the carried-over
                    // modes and any index or state restorePlaylist copied from the service.
                    savePlaylist();
                    // The service receives the new object only if it had no playlist or held this
                    // screen's playlist before the swap.
                    if (playAudio) {
                        audioService.setPlaylist(playlist);
                        // Every place where this screen hands a playlist to the service sets
                        // playerType to the same value, 2.
                        audioService.playerType = 2;
                    }
                    // Invalidating the menu makes onPrepareOptionsMenu run again, so the
                    // go-to-current-track item follows the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("syvito.somali.Podcast9920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist is not available for loading -- expand it.
                expandPlaylist();

            } else if ("syvito.somali.Podcast9920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist manager has expanded the playlist.
                boolean playAudio =
                    (audioService != null && (audioService.getPlaylist() == null
                     || audioService.getPlaylist().isSame(playlist)));
                // Same swap as for PLAYLIST_LOADED, without a savePlaylist call here because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                // The manager's current playlist is the one expandPlaylist seeded with repeat OFF;
                // the stored repeat mode read just above overwrites that OFF.
                Playlist loadedPlaylist = Podcast9920_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // If the audio service is playing the same playlist then
                    // update the service's playlist.
                    restorePlaylist(playlist);
                    // updateAdapter also restores the scroll position that the refresh menu action
                    // saved before expanding.
                    updateAdapter();
                    if (playAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh spinner stops whether or not a playlist arrived, ending the progress
                // shown by expandPlaylist.
                hideRefreshProgress();

            } else if ("syvito.somali.Podcast9920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("syvito.somali.Podcast9920.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; any error other than
                // ERROR_EXPANDING is received without effect.
                String errorType = 
                    intent.getStringExtra("syvito.somali.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    // Enum.valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The broadcast manager for the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Synchronizes the cache item statuses with the playlist items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread: walks each playlist item, fixes cache entries whose files
         * are gone or that should be pinned, starts queued downloads when allowed, and copies the
         * service's playing state onto the current item. The returned flag tells onPostExecute
         * whether any entry changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // onStop and onDestroy null these fields while the loop may still run, so it reads
            // them once.
            final AudioCacheService audioCacheService = Podcast9920.this.audioCacheService;
            // Read once for the same reason as the cache service above; both stay fixed for the
            // whole loop even if the connection is replaced meanwhile.
            final AudioService audioService = Podcast9920.this.audioService;
            // Set whenever an entry's pinned flag or state is written, so the UI is redrawn only
            // when something changed.
            boolean needNotify = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && audioCacheService != null) {
                // Both checks below require external storage and an existing file. Without them,
                // a pinned item is unpinned and a downloaded one is set back to NONE.
                boolean storageAvailable = NetworkChecker.isExternalStorageAvailable();
                // When this is true, items still QUEUED are started below; when false, QUEUED
                // items are left as they are.
                boolean onUnmeteredNetwork = NetworkChecker.isAutoDownloadEnabled();
                AudioItem currentItem = null;
                // With the audio service bound, the loop also reconciles PLAYING, STREAMING and
                // PAUSED states; the branch below without it does only the file checks.
                if (audioService != null) {
                    // Use the current audio item to propagate the current
                    // streaming or playing item from the service to the
                    // cache items.
                    boolean isSame = 
                        playlist.isSame(audioService.getPlaylist());
                    // The service's current item is used only when the service holds this
                    // playlist; every state update that uses it is also guarded by isSame.
                    if (isSame) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // An empty item stands in as the current one when the service plays
                        // another playlist; isSame stays false, so no item here is marked playing.
                        currentItem = AudioItem.empty();
                    }
                    // The size is read once; cancel(true) from startCacheSync or onStop ends the
                    // loop at the next item through the isCancelled check.
                    int tracks = playlist.size();
                    for (int i = 0; i < tracks; i++) {
                        // Bail early if cancelled.
                        if (isCancelled()) {
                            // Leaving early keeps needNotify as computed so far, but onPostExecute
                            // does not run for a cancelled task.
                            break;
                        }
                        // getItem may return null; such positions are skipped without touching the
                        // cache.
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            // Sync the status of each cache item.
                            if (audioCacheService.isCached(uri)) {
                                // Only URIs the cache service already knows are reconciled; items
                                // never cached are skipped entirely.
                                CacheItem cacheItem = 
                                    audioCacheService.getCacheItem(uri); 
                                // A pinned entry is kept only while external storage is available
                                // and its file exists. Example: a pinned episode whose file was
                                // removed is unpinned here, and if its status is still DOWNLOADED
                                // a later sync reaches the DOWNLOADED branch and sets NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        // If the file no longer exists then unpin to 
                                        // allow it to be deleted.
                                        audioCacheService.setItemPinned(uri, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem != null &&
                                       cacheItem.status ==
                                       CacheItem.CacheStatus.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned while its file
                                    // exists, otherwise reset to NONE; both outcomes count as a
                                    // change.
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        // File exists so pin to retain.
                                        audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        // The file no longer exists so mark it as unavailable.
                                        audioCacheService.setItemState(
                                                uri, CacheItem.CacheStatus.NONE);
                                    }
                                    // needNotify is set for both outcomes, so a run that only pins
                                    // an existing file still triggers a redraw.
                                    needNotify = true;
                                }
                                // On an unmetered network, process any items
                                // queued for download.
                                CacheItem.CacheStatus cacheStatus =
                                    cacheItem.status;
                                // Queued downloads start only under that flag, and only for remote
                                // items that are not live streams, as a live stream has no finite
                                // file to download.
                                if (onUnmeteredNetwork &&
                                        cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // The second argument to startDownload matches the false
                                    // passed by the Download context action.
                                    if (audioItem.isRemote() && !audioItem.source.isLiveStream())  {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // Item is no longer the one being played.
                                    if (!isSame || !isCurrentItem) {
                                        // A PLAYING or STREAMING entry that is not the service's
                                        // current item of this playlist is set to STOPPED, e.g.
                                        // the previous episode after the service moved to the
                                        // next.
                                        audioCacheService.setItemState(
                                                uri, CacheItem.CacheStatus.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }
                            // The current item's entry is overwritten with the service's live
                            // state; a service that is neither playing nor paused leaves the entry
                            // as it was.
                            if (isSame && isCurrentItem) {
                                // State may be out of sync -- update it
                                // if the corresponding item is playing.
                                if (audioService.isPlaying()) {
                                    // Playing while streaming is recorded as STREAMING, playing
                                    // from a local or cached file as PLAYING.
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(
                                                uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(
                                                uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    // needNotify is set whenever this item's state is rewritten,
                                    // even if the stored state was already the same.
                                    needNotify = true;
                                } else if (audioService.isPaused()) {
                                    // A paused service marks its current item PAUSED.
                                    audioCacheService.setItemState(
                                            uri, CacheItem.CacheStatus.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service is bound: only the pinned and DOWNLOADED file checks run;
                    // queued downloads and playing states are left untouched.
                    int tracks = playlist.size();
                    for (int i = 0; i < tracks; i++) {
                        // Bail early if cancelled.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Sync the status of each cache item.
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = 
                                    audioCacheService.getCacheItem(uri); 
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        // If the file no longer exists then unpin to 
                                        // allow it to be deleted.
                                        audioCacheService.setItemPinned(uri, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem != null &&
                                       cacheItem.status ==
                                       CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        // File exists so pin to retain.
                                        audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        // The file no longer exists so mark it as unavailable.
                                        audioCacheService.setItemState(
                                                uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to match the AsyncTask result type; it arrives in onPostExecute on the main
            // thread.
            return Boolean.valueOf(needNotify);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needNotify) {
            // A redraw happens only for a task that was not cancelled and that changed some entry.
            if (!isCancelled()) {
                if (needNotify) {
                    // Notify adapter of change.
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;

    /**
     * Called when the cache file is loaded and after each service connects, so several syncs may
     * be requested in a row; only the newest keeps running.
     */
    private void startCacheSync() {
        // A sync still running is cancelled, so onStop's cancel reaches every one started.
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread; the loop also checks isCancelled
            // between items.
            cacheSyncTask.cancel(true);
        }
        // The field always holds the newest task, which is the one onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * The audio service helper objects.
     */

    // When binding, tells whether or not we are bound.
    private boolean audioServiceBound;
    /**
     * Set before bindService and cleared in onStop, so a second bind is not issued while the
     * connection is still pending; playTrack also sets it when it rebinds.
     */
    private boolean audioServiceBindRequested = false;

    /**
     * The cache service helper objects.
     */

    // When binding, tells whether or not we are bound.
    private boolean cacheServiceBound;
    /**
     * Same role for the cache service: blocks a duplicate start-and-bind while the connection is
     * pending and decides whether onStop unbinds.
     */
    private boolean cacheBindRequested;

    // The audio service connection.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService from onStart or playTrack succeeds; it attaches
        // the playlist, starts a sync and handles any waiting auto-play request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of the binder's serviceRef; the null check below covers a
            // reference that yields no service.
            audioService = 
                (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The flag is set even when no service object was obtained, so onStart does not bind
            // again.
            audioServiceBound = true;

            // Attach the playlist to the audio service.
            if (playlist == null || audioService == null) {
                // Not ready yet to attach.
            } else {
                // A service playlist that is non-null and non-empty is either adopted (same
                // playlist) or left alone (different playlist); only a missing or empty one is
                // replaced by this screen's playlist.
                Playlist loadedPlaylist =
                    audioService.getPlaylist();
                if (loadedPlaylist != null &&
                       loadedPlaylist.size() != 0) {
                    // Taking the service's own object lets the list show its current index and
                    // state; a different playlist keeps playing untouched.
                    if (playlist.isSame(loadedPlaylist)) {
                        // The service's playlist is the same as our playlist
                        // so take over its state.
                        playlist = loadedPlaylist;
                        // Each place in this screen that hands a playlist to the service sets
                        // playerType to the same value.
                        audioService.playerType = 2;
                        audioService.setUserRequested(true);
                        // The adapter may still be null when the playlist has not been loaded yet;
                        // updateAdapter will then create it with the adopted playlist.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    // Audio service did not have a playlist loaded so set our
                    // playlist to initialize it.
                    audioService.setPlaylist(playlist);
                    // playerType and the user-requested flag are set together with the playlist,
                    // as at the other hand-over points.
                    audioService.playerType = 2;
                    audioService.setUserRequested(true);
                }

                // Start cache sync task.
                startCacheSync();

                // Process autoplay once the service is bound.
                if (autoPlayTrack >= 0) {
                    // Example: opened with AutoPlayTrack 3 before the service connected;
                    // updateAdapter skipped auto-play because audioService was null, so track 3
                    // plays here. Unlike updateAdapter, this path does not check whether the
                    // service is stopped or paused first.
                    playTrack(autoPlayTrack);
                    // Clear request after processing.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // With no explicit track a pending request starts the first track.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even when nothing was attached, so the go-to-current-track item reflects the
            // newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            audioServiceBound = false;
        }
    };

    // The cache service connection.
    private ServiceConnection cacheServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs on the main thread after onStart's bindService; it points the service at the
            // cache files, attaches it to the adapter and starts a sync.
            audioCacheService = 
                (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            // The cache service obtained here is used without a null check, unlike the audio
            // service.
            cacheServiceBound = true;
            // Merge any current cache data with any previous cache data.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The current file is set before the merge; onStart repeats the same two calls when
            // the service is already bound.
            audioCacheService.mergeCacheFile("Podcast9920_cache.dat");
            // When the audio service already holds this playlist, it is marked user-requested
            // again, as playTrack and the context actions do.
            if (audioService != null && playlist != null &&
                    playlist.isSame(audioService.getPlaylist())) {
                audioService.setUserRequested(true);
            }
            // Attach the cache service to the adapter.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads cache status for each row from this store; without it rows are
                // drawn from the playlist alone.
                adapter.setCacheStore(audioCacheService);
            }
            // Start cache sync task.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the adapter's store are cleared; audioCacheService keeps its
            // reference until onStop sets it to null.
            cacheServiceBound = false;
            // cacheStore is cleared together with the cache service it came from.
            cacheStore = null;

            // Detach the cache service from the adapter.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            // recyclerView is non-null after onCreate, but the adapter exists only once
            // updateAdapter ran.
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * The active playlist being displayed.
     */
    private Playlist playlist;

    private CacheStore cacheStore;

    /**
     * The seek bar synchronized to the current track.
     */
    private SeekBar seekBar;

    /**
     * Track current time display.
     */
    private TextView timeCurrentView;

    /**
     * Track current title.
     */
    private TextView trackTitleView;

    /**
     * Recycler view and layout manager for items.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to keep the first fully visible row across
     * pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means nothing is pending. Otherwise 1 (ringtone), 2 (notification) or 3 (alarm); it
     * doubles as the runtime permission request code, so onRequestPermissionsResult maps it back
     * to the action.
     */
    private int pendingPermissionCode = -1;
    /**
     * The playlist position the pending ringtone action applies to, -1 when none; it survives the
     * trip through the system settings screen or the permission dialog.
     */
    private int pendingPermissionTrack = -1;
    private PlayMode playMode = PlayMode.STREAM;
    private int toolbarColor;
    /**
     * Last text passed to setStatusText; saved in onSaveInstanceState and shown again in onCreate.
     */
    private String statusText;
    /**
     * One Toast is reused by setRepeatMode, so rapid repeat-mode changes replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * True when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and restored after rotation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must be expanded by the manager; it
     * decides between loading and building in onCreate and gates onStop's save and onRestart's
     * reload.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none; cleared to -1 once
     * updateAdapter or the service connection acts on it.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh item was removed;
     * showRefreshProgress then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Convenience method to build a play intent for the audio service.
     * @param context the application context.
     * @param playlist the playlist to associate with the intent.
     * @param trackIndex the track index in the playlist to play.
     * @param trackTitle the title of the track in the playlist to play.
     * @param requestId the request code of the pending intent.
     * @return the intent.
     */
    static PendingIntent
        buildPlayPendingIntent(Context context, Playlist playlist,
                               int trackIndex, String trackTitle,
                               int requestId) {
        // Built by the same helper as a direct play intent, so the service sees identical extras
        // whether started now or later by the pending intent.
        Intent playIntent = 
                buildPlayIntent(context, playlist, trackIndex, trackTitle);
        // PendingIntents whose intents are equal and whose request codes match are treated as one
        // by Android, so callers pass a fresh IdGenerator id to keep each download's play intent
        // distinct.
        return PendingIntent.getService(context, requestId, playIntent, 0);
    }

    private static Intent
        buildPlayIntent(Context context, Playlist playlist,
                               int trackIndex, String trackTitle) {
        // The intent targets AudioService explicitly and uses the PLAY action, with the track
        // index and player type as extras.
        Intent playIntent = 
            new Intent(ACTION_PLAY, null, context, AudioService.class);
        playIntent.putExtra("syvito.somali.extra.TRACK_INDEX", trackIndex);
        // The player type 2 matches the value every other place in this screen assigns to
        // audioService.playerType.
        playIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
        // Without a playlist the intent carries no playlist id, only the index, prefix, title and
        // load intent.
        if (playlist != null) {
            // Save the playlist id in case the intent stays around for a while -- it
            // will check if the playlist is still applicable.
            playIntent.putExtra("syvito.somali.extra.PLAYLIST_ID", 
                playlist.id);
        }
        // Save the namespace so that the service can check if the save file 
        // is applicable.
        String playlistManagerPrefix = Podcast9920_PlaylistManager.getActionPrefix();
        // The prefix lets the service recognise which playlist manager's save file the track
        // belongs to.
        playIntent.putExtra("syvito.somali.extra.PLAYLIST_MANAGER_PREFIX",
                playlistManagerPrefix);
        // The title extra is left out for a null or empty title.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("syvito.somali.extra.TITLE", trackTitle);
        }

        // Build an intent to load the playlist.
        Intent loadPlaylistIntent = 
            Podcast9920_PlaylistManager.createLoadIntent(context, "Podcast9920_playlist.json");

        // Pass on the intent to load the playlist.
        playIntent.putExtra("syvito.somali.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0));
        // The returned intent also carries a service PendingIntent that asks the playlist manager
        // to load Podcast9920_playlist.json, built with its own fresh request id.
        return playIntent;
    }

    /**
     * Builds share text from the item's fields. Example: title "Ep 1", artist "Host", album empty,
     * pubDate set gives "Ep 1 (Host, <short date>) <uri>", which is then wrapped in the
     * listening_to string. With no title, only the URI is used; a null item or a null or empty URI
     * with no title yields an empty text inside that string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // A title is required before artist, album or date are added; the date is formatted
            // from pubDate through DateParser and DateUtils with abbreviated fields.
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part appears only if at least one of artist, album or date is
                // non-empty, and its parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", "+album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", "+DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", "+DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title += " ";
                }
                // The URI is appended even when it is null, in which case Java string
                // concatenation adds the text "null".
                text = title + audioItem.uri;
            } else {
                // Without a title the URI stands alone.
                String songInfo = audioItem.uri;
                if (songInfo != null && songInfo.length() > 0) {
                    text = songInfo;
                }
            }
        }
        // The final text is always passed through the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Request permission if not granted and store action until granted.
     */
    private void setRingtoneWhenPermitted(int type, int track) {
        // The request is stored first so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can all finish or clear the same action.
        pendingPermissionCode = type;
        pendingPermissionTrack = track;
        // WRITE_EXTERNAL_STORAGE is checked at runtime; once granted, the switch at the end runs
        // the action at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale dialog is shown first when Android asks for one; its OK button
                // issues the permission request and any other outcome drops the pending action.
                String message = 
                    getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener and are told apart by which.
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and any other button clear the pending code and track, so later
                        // permission results do nothing for this request.
                        switch (which){
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending action type, 1 to 3, so
                            // onRequestPermissionsResult knows which sound to set.
                            ActivityCompat.
                                requestPermissions(Podcast9920.this,
                                        new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                };
                // Backing out of the dialog clears the pending action like the Cancel button.
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                // The dialog is not modal for the caller: this method returns immediately and the
                // listeners finish the work.
                showPermissionDialog(message, onClickListener, onCancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.
                    requestPermissions(this,
                            new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            type);
            }
        } else {
            // Already have permission.
            switch (type) {
                // Action codes 1, 2 and 3 are turned into RingtoneManager types here; this mapping
                // is needed because RingtoneManager.TYPE_ALARM is 4, not 3.
                case 1: // Ringtone.
                    setSoundFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification sound.
                    setSoundFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm sound.
                    setSoundFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending action is cleared only on this direct path; the request paths clear it
            // in their callbacks.
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Load the playlist from the JSON file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to read Podcast9920_playlist.json no older than
        // maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver, and the latter starts an expansion.
        Intent intent = new Intent("syvito.somali.Podcast9920.PlaylistManager.action.LOAD",
                null, this, Podcast9920_PlaylistManager.class);
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME",
            "Podcast9920_playlist.json");
        // Callers pass DAY_IN_MILLIS, or 0 from onCreate while track info is shown or being
        // fetched.
        intent.putExtra("syvito.somali.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        // startService returns at once; nothing is shown until the broadcast arrives.
        startService(intent);
    }

    /**
     * Show permission dialog (used when users want to modify settings
     * for ringtone, alarm sound, etc).
     * 
     * @param message the message to display.
     * @param clickListener listener for both buttons.
     * @param cancelListener listener for cancelling the dialog.
     */
    private void showPermissionDialog(String message, 
             DialogInterface.OnClickListener clickListener, 
             DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same click listener, so the listener must branch on which; the
        // cancel listener covers back and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The track info popup dialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text: 0 for a new result, and the saved offset after a
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be on screen; saved across rotation and cleared
     * by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Non-null while a lookup is wanted or running; onPrepareDialog starts the lookup from it, and
     * it is saved as a Parcelable so the lookup restarts after a rotation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Kept so the wait dialog's cancel listener and onDestroy can cancel the running lookup.
     */
    ItemTask trackInfoTask;
    volatile String lastBadStatusUrl;

    /**
     * Handy method to show track info and replace the previous
     * getting track info message if necessary.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        // Both lookup fields are cleared on the calling thread, before the dialog work is posted,
        // so a cancel arriving in between finds no task to cancel.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Post the result to the UI since the callback could be on a
        // background thread.
        if (handler != null) {
            // Posting onto the main-thread Handler keeps dialog and view work on the UI thread
            // even when the lookup reports from a background thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the getting track info dialog if necessary.
                    removeDialog(DIALOG_TRACK_INFO_WAIT_ID);
                    // The dialog fields are filled before showDialog so onPrepareDialog can push
                    // them into the views.
                    setTrackInfo(audioItem, trackResult);
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first show runs onCreateDialog to inflate the view; every show then runs
                    // onPrepareDialog, which calls updateTrackInfoViews.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the track info texts from the item and the stream status.
     */
    private void setTrackInfo(AudioItem item, TrackResult trackResult) {
        // Builds the texts the track info dialog shows: the title, optionally followed by the
        // stream title, and a block of stream statistics when a result is present.
        String message;
        // The empty result is recognised by reference against TrackResult.empty(); it and null
        // both produce only the item title and an empty statistics block.
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Live" and stream title "Song" give "Live", two line separators, then
            // "Song"; an empty stream title leaves just "Live".
            if (trackResult.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator +
                    lineSeparator + trackResult.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status is shown as online; the listener counts, peak, maximum and bitrate
            // lines follow, each on its own line.
            message = getString(
                trackResult.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline);
            message += lineSeparator;
            message += getString(R.string.metadata_current_listeners,
                trackResult.currentListeners, trackResult.uniqueListeners);
            message += lineSeparator;
            message += getString(R.string.metadata_peak_listeners,
                trackResult.peakListeners);
            message += lineSeparator;
            message += getString(R.string.metadata_max_listeners,
                trackResult.maxListeners);
            message += lineSeparator;
            message += getString(R.string.metadata_bitrate,
                trackResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            message = "";
        }
        // An empty string here hides the statistics section in updateTrackInfoViews.
        trackInfoShoutcast = message;

        // Artist, album and year are reset to empty for every result, so those three sections are
        // hidden after any new lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, not from the lookup result.
        trackInfoDescription = item.description;
    }

    /**
     * Report whether the url is not the last bad one.
     */
    private boolean hasNewHtml(String url) {
        // A null url is never new. Any other url is new unless it equals lastBadStatusUrl.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Tells whether the cached file exists.
     */
    private boolean cachedFileExists(String fileName) {
        // This is false while the cache service is not bound or the name is null or empty. The
        // field is read once, as the sync task calls this while onStop may null it.
        final AudioCacheService service = audioCacheService;
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service maps the name to a path and the file system is checked.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getCachedFilePath(fileName)).exists();
    }

    /**
     * Used for posting to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Restores the scroll position.
     */
    private void restoreListPosition() {
        // Reads "listIndex" from this activity's own preferences, 0 when unset, and scrolls the
        // list to that row.
        int listIndex;
        // getPreferences uses a preferences file private to this activity, so the stored index is
        // not shared with other screens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            // Scroll to position.
            if (layoutManager != null) {
                // scrollToPosition only moves the view; it does not change the playlist's current
                // index.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll position and other configuration items.
     */
    private void saveListPosition() {
        // Stores the first fully visible row together with the playlist's state name and current
        // index under fixed keys.
        int listIndex;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
            // as an empty list or a row taller than the screen.
            listIndex = 
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is replaced with 0 so restoreListPosition scrolls to the top instead of receiving
            // an invalid position.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current track are written only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean retainingInstance;

    /**
     * Dialog identifiers.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Both ids are used with the managed showDialog and removeDialog calls, and onCreateDialog and
     * onPrepareDialog branch on them.
     */
    static final int DIALOG_TRACK_INFO_WAIT_ID = 3;

    /**
     * Keeps updating the seek bar while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar and time text from the service's current position, then
            // schedules itself again one second later while the service is playing.
            if (audioService != null) {
                if (seekBar != null) {
                    // The position is taken directly from the service, unlike
                    // AudioServiceReceiver, which takes it from the broadcast.
                    int seekPosition = 
                        audioService.getCurrentPosition();
                    // -1 means the service reports no position; the bar then gets -1, which
                    // ProgressBar clamps to 0, and the text shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // Update time view.
                        if (timeCurrentView == null) {
                            timeCurrentView =
                                (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.
                                setText(TimeFormat.formatTime(seekPosition));
                        }
                    } else {
                        // The same -1 is passed on; the text is set literally rather than through
                        // TimeFormat.
                        seekBar.setProgress(seekPosition);
                        // Update time view.
                        if (timeCurrentView == null) {
                            timeCurrentView =
                                (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.
                                setText("0:00");
                        }
                    }
                    // Repeat while playing.
                    if (audioService.isPlaying()) {
                        // Scheduling on the seek bar stops once the service is not playing;
                        // setting seekBar to null in onStop also stops later runs at the null
                        // check.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Blinks the current time view.
     */
    private boolean blinkOn = false;
    /**
     * Each tick applies blinkOn and then flips it; with blinkOn starting false the first tick
     * hides the time text and the next shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The tick is skipped while the time view has not been looked up yet.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The last rotation reported for the display.
     */
    private int displayRotation = -1;

    private int pendingFlags = -536870913;
    private int lastFlags = -536870913;

    /**
     * Whether the ringtone, notification, alarm and share options are enabled.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = false;
    int swatchColor = -1;

    /**
     * Each of these gates its ringtone, notification or alarm group in onContextItemSelected; a
     * false flag makes that selection a no-op that still reports the item as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast9920_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" string to the helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Write settings permission.
                // The permission is read again with canWriteSettings instead of from resultCode.
                if (canWriteSettings()) {
                    // Repeat the user action if permission granted.
                    if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                        // The original action is repeated, so a granted write-settings permission
                        // may still lead to the storage permission request in
                        // setRingtoneWhenPermitted.
                        setRingtoneWhenPermitted(pendingPermissionCode, pendingPermissionTrack);
                    }
                } else {
                    // Reset the pending code if the user refused to turn on the
                    // permission.
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the repeat indicator; each action needs the bound service
     * or falls back to moving the local playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Views with no id, or ids not listed, fall through every branch and do nothing.
            int resourceId = view.getId();
            if (resourceId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service even if it held another one,
                    // replacing what was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = 
                        new Intent(
                            audioService.getPlayAction(), null, 
                            this, audioService.getClass());
                    // The service is told to play the playlist's current index, or 0 without a
                    // playlist.
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("syvito.somali.extra.TRACK_INDEX", 
                            currentTrack);
                    playIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 
                            2);
                    // The play request goes through startService with an intent so the service
                    // also runs as a started service.
                    startService(playIntent);

                    // Record a custom event.
                    getEventName();
                    getActivityTitleForAnalytics();
                    // The Play event is sent only when the service was bound and a play request
                    // was issued.
                    Analytics.trackEvent(appTitle, "Play", appNameSpace);
                }
            } else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = 
                        new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = 
                        new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (resourceId == R.id.prev) {
                // When the service plays this playlist, the skip is sent to it; otherwise only the
                // local current index moves, with no audio.
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = 
                        new Intent(
                            audioService.getPreviousAction(), null, 
                            this, audioService.getClass());
                    startService(skipIntent);
                } else {
                    if (playlist != null) {
                        // The local move is followed by a full redraw so the highlighted row
                        // follows the new index.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                    Toast.makeText(Podcast9920.this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resourceId == R.id.next) {
                // Mirrors the previous button, with the next action and a manual step of the local
                // playlist.
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = 
                        new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(skipIntent);
                } else {
                    if (playlist != null) {
                        // AddMode.MANUAL is passed for this user-triggered step.
                        playlist.next(Playlist.AddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                    Toast.makeText(Podcast9920.this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resourceId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (resourceId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. getRepeatMode reads the
                // stored preference, so after choosing ONE_TRACK the next tap selects ALL_TRACKS
                // and shows its message.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A stored value outside these three constants matches the default branch and
                // changes nothing.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items built in onCreateTrackContextMenu carry the action as the group and the track
        // position as the item id.
        boolean result = true;
        // The item id is the playlist position passed to menu.add; each action reads the track by
        // this index.
        int id = item.getItemId();
        // Items without an id (-1) go straight to the superclass.
        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: // Set as ringtone.
                    // Setting a sound needs two grants: the system write-settings permission,
                    // asked through the settings screen first, then the storage permission inside
                    // setRingtoneWhenPermitted.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWhenPermitted(1, id);
                        } else {
                            // The action is stored as pending and replayed from onActivityResult
                            // once the settings screen returns with the permission.
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // Set as notification sound.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWhenPermitted(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // Set as alarm sound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWhenPermitted(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 6: // Track info.
                    // Only the selected item is recorded here; showing the wait dialog triggers
                    // onPrepareDialog, which starts the lookup.
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null) {
                            gettingTrackInfoItem = selectedAudioItem;
                            // A null item shows nothing, so the wait dialog never appears for an
                            // invalid position.
                            showDialog(DIALOG_TRACK_INFO_WAIT_ID);
                        }
                    }
                    break;
                case 11: // Download and play.
                {
                    // Only remote, non-live items can be downloaded; other items are ignored
                    // without a message.
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null &&
                                selectedAudioItem.isRemote() &&
                                !selectedAudioItem.source.isLiveStream()) {
                            // Hold on to the play intent since the download may
                            // complete before the caller had finished binding.
                            int requestCode = IdGenerator.nextId();
                            // A fresh request code per download keeps the pending play intents
                            // apart, so an earlier download's intent is not replaced.
                            PendingIntent playIntent = 
                                buildPlayPendingIntent(this, playlist, id, selectedAudioItem.title, requestCode);
                            if (playIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise the service is started with the URI and the
                                // autoplay intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithOptions(
                                            selectedAudioItem.uri, false, true, playIntent);
                                } else {
                                    // Otherwise start the download service and
                                    // let it play the item after downloading.
                                    Intent intent = 
                                        new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                    // The extras mirror the bound call: the URI to fetch, autoplay
                                    // on, and the pending play intent to fire afterwards.
                                    intent.putExtra("syvito.somali.extra.FROM_URI",
                                            selectedAudioItem.uri);
                                    intent.putExtra("syvito.somali.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("syvito.somali.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }

                                // Record a custom event.
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(appTitle, "Play", appNameSpace);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // Download.
                {
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null &&
                                selectedAudioItem.isRemote() &&
                                !selectedAudioItem.source.isLiveStream()) {

                            // Same routing as Download and play, with autoplay off and no pending
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedAudioItem.uri, false);
                            } else {
                                // Otherwise start the download service.
                                Intent intent = 
                                    new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somali.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                intent.putExtra("syvito.somali.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel download.
                {
                    // Cancelling needs the bound service; without it the selection is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null) {
                            audioCacheService.cancelDownload(selectedAudioItem.uri);
                        }
                    }
                    break;
                }
                case 14: // Stream.
                case 15: // Play.
                {
                    // Stream and Play share playTrack, which resumes from a saved cache position
                    // when the cache service has one.
                    playTrack(id);

                    // Record a custom event.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(appTitle, "Play", appNameSpace);
                    break;
                }
                case 16: // Pause.
                {
                    // Only for the track that is playing.
                    boolean isPlayingTrack = 
                        audioService != null
                        && playlist != null
                        && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrent(id);
                    // Pause goes to the service only when this track is the current one of the
                    // playlist the service holds; other tracks are ignored.
                    if (isPlayingTrack) {
                        audioService.playerType = 2;
                        audioService.setUserRequested(true);

                        Intent pauseIntent = 
                            new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: // Stop.
                {
                    // Only for the track that is playing.
                    boolean isPlayingTrack = 
                        audioService != null
                        && playlist != null
                        && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrent(id);
                    // Stop uses the same test as Pause, so it cannot stop another playlist's track
                    // from this list.
                    if (isPlayingTrack) {
                        audioService.playerType = 2;
                        audioService.setUserRequested(true);

                        Intent stopIntent = 
                            new Intent(
                                audioService.getStopAction(), null, 
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: // Rewind.
                {
                    // Rewinding needs the bound audio service and a playlist; otherwise nothing
                    // happens.
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isPlayingTrack =
                                playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrent(id);
                        // For the playing track both the player and the saved cache position go to
                        // 0; resetting the cache position keeps playTrack, which seeks to that
                        // position, from jumping back.
                        if (isPlayingTrack) {
                            audioService.playerType = 2;
                            audioService.setUserRequested(true);

                            // Rewind for playing track.
                            audioService.seekTo(0);
                            // The cache position is reset only when the cache service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUrl(id), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            // If a non-playing item, just rewind the cache item.
                            audioCacheService.setItemPosition(playlist.getUrl(id), 0);
                            // A non-playing track only loses its saved position, so its next play
                            // starts at 0.
                            rewound = true;
                        }

                        // Make sure that the adapter is updated.
                        if (rewound) {
                            // The adapter is redrawn only when some position was actually reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // Delete.
                {
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent is started, and the DELETED broadcast later shows
                            // the toast.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(selectedAudioItem.uri);
                            } else {
                                // Otherwise let the cache service delete the file.
                                Intent intent = 
                                    new Intent("syvito.somali.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somali.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 4: // Share.
                {
                    // Sharing from the context menu is gated by shareEnabled; when false the
                    // selection does nothing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.getItem(id);
                            if (selectedAudioItem != null) {
                                // describeItem builds the text from the item's title, artist,
                                // album, date and URI.
                                String description = describeItem(selectedAudioItem);
                                // An empty description falls back to the listening_to text with
                                // the catalog title for swatchColor.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, Catalog.getTitle(this, swatchColor));
                                }

                                shareIntent = 
                                    new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(Podcast9920.this, R.string.error_could_not_get_selected_item, 
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast9920.this, R.string.error_no_playlist, 
                                    Toast.LENGTH_LONG).show();
                        }
                        // The share intent is started only when an item was found; the error paths
                        // have already shown a toast.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass, whose result is returned.
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must already be inflated when super.onCreate returns.
        super.onCreate(savedInstanceState);

        // All four receivers are registered with this local manager, so only broadcasts sent
        // inside the app reach them.
        localBroadcastManager = 
            LocalBroadcastManager.getInstance(this);

        // Brand the activity title.
        setToolbarTitle(R.string.Podcast9920_activity_title);

        // The recycler is looked up once; every later use relies on this field being set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // -1 means not yet set; the catalog's swatch color is then used for share fallbacks.
        if (swatchColor == -1) {
            swatchColor = Catalog.getSwatchColor(this);
        }
        // Restores the dialog and status state saved in onSaveInstanceState; the keys must match
        // those written there.
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;

            // Key "LastBad7Html" must stay identical to the one used in onSaveInstanceState.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            // A restored item means a lookup was under way, so the track info counts as pending
            // and the playlist load below passes 0 as the maximum age.
            gettingTrackInfoItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            // The restored status is shown again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // A refresh spinner that was showing is restarted when the menu is rebuilt.
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent and check if we need to auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay is reset on each creation; only autoPlayTrack comes from the intent.
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built from resources; when a load is already running, only the flags and
        // the spinner are set and the result arrives by broadcast.
        if (!Podcast9920_PlaylistManager.isLoading(this)) {
            // Check if we have a local asset playlist.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast9920_track_types,
                        R.array.Podcast9920_track_files);
            // An expandable playlist always shows the refresh action.
            if (playlistExpandable) {
                // Show the refresh action since the playlist is expandable.
                needRefreshAction = true;

                long maxAgeMillis = 0;
                // A saved file up to a day old is accepted.
                // Reopening with track info shown or being fetched passes 0 instead.
                long staleLimitMillis = DateUtils.DAY_IN_MILLIS;
                // Only accept a day old playlist when no track info is shown.
                boolean trackInfoShownOrPending = 
                    this.showingTrackInfo || trackInfoPending;
                // Example: a first launch loads a saved file up to DAY_IN_MILLIS old; reopening
                // with track info shown or fetched passes 0.
                if (!trackInfoShownOrPending) {
                    maxAgeMillis = staleLimitMillis;
                }
                // Loading is asynchronous; the receiver registered in onStart receives the outcome
                // and swaps the playlist in.
                loadPlaylist(maxAgeMillis);
            } else {
                // Create the playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The name and settings match the builder in expandPlaylist, so both paths
                // describe the same playlist.
                playlistBuilder.name = "Podcast9920/podcast_playlist_6";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Podcast9920_track_files,
                            R.array.Podcast9920_track_titles,
                            R.array.Podcast9920_track_descriptions,
                            R.array.Podcast9920_track_types);
                // The playlist mode is MANUAL, as in expandPlaylist.
                playlistBuilder.mode =
                        Playlist.PlaylistMode.MANUAL;
                playlistBuilder.shuffleMode =
                        getShuffleMode();
                // The repeat mode is the stored preference, so it survives restarts.
                playlistBuilder.repeatMode =
                        getRepeatMode();
                playlistBuilder.detailClassName = "syvito.somali.Podcast9920_Episode";
                
                // A built playlist is available at once, unlike the loaded path.
                playlist = playlistBuilder.build();
                // audioService is not bound yet at this point, so any auto-play request waits for
                // the service connection.
                updateAdapter();
            }
        } else {
            // Only a fresh start computes these flags; after rotation the restored values are
            // kept.
            if (savedInstanceState == null) {
                // Check if we have a local asset playlist.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast9920_track_types,
                            R.array.Podcast9920_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Spinner display is deferred through startProgressWhenReady if the menu does not
            // exist yet.
            if (Podcast9920_PlaylistManager.isLoading(this)) {
                // Show progress if loading playlist.
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the contentAdLayout view of the layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Store the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is kept only when a default display was returned.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates a dialog box.
     * @param id the dialog to create.
     * @return the dialog to show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; removeDialog discards one so the
        // next showDialog creates it again.
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO_ID:
                {
                    // The inflated view is kept in trackInfoView for updateTrackInfoViews and for
                    // reading the scroll offset in onSaveInstanceState.
                    trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    // OK and cancel both only clear showingTrackInfo, so the dialog is not reshown
                    // after a rotation.
                    android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Just close the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Just close the dialog.
                                showingTrackInfo = false;
                            }
                        });
                    dialog = builder.create();
                }
                break;
            case DIALOG_TRACK_INFO_WAIT_ID:
                // Show spinner and allow cancelling.
                {
                // The indeterminate spinner stays until removeDialog is called when the result is
                // shown or the lookup fails.
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and drops the item so it is not restarted
                // after a rotation.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task and close the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT_ID);
                        }
                    }
                });
                dialog = waitDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh and share items are removed or configured after inflation, depending on
        // needRefreshAction and showShareAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Hide the share option if not enabled.
        if (showShareAction) {
            // The share item is shown as an action in the toolbar with its share icon.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing off, the share item is removed from the menu.
            menu.removeItem(R.id.share);
        }
        // Removing the refresh item also clears refreshMenuItem so the spinner calls are deferred
        // or skipped.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        // The superclass builds the rest of the menu using the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is reloaded into the same layout view.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and its item dropped; audioService is set to null here, as
        // onServiceDisconnected leaves it set.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Check for menu actions.
        boolean result = true;
        // Items handled here set result to true; unhandled ones fall back to the superclass at the
        // end.
        int resourceId = item.getItemId();
        Intent intent = null;

        switch (resourceId) {
            // The episode screen opens only when the service holds this playlist and there is a
            // current index; otherwise a toast explains that no track is current.
            case R.id.goto_current_track: {
                    // Only when this playlist is in the audio service.
                    boolean isPlayingThisPlaylist =
                        playlist != null && audioService != null
                        && playlist.isSame(audioService.getPlaylist());
                    int selectedIndex = 
                        playlist != null ? playlist.getCurrentIndex() : -1;
                    if (isPlayingThisPlaylist && selectedIndex != -1) {

                        intent =
                            new Intent(Podcast9920.this, Podcast9920_Episode.class);

                        // Our intent should not carry duplicates to the stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // The episode screen receives the index in the intent and the playlist
                        // through setCurrentPlaylist, which runs before the intent is started
                        // below.
                        intent.putExtra("TRACK_INDEX", selectedIndex);

                        Podcast9920_PlaylistManager.setCurrentPlaylist(playlist);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, 
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The shuffle items return false, so super.onOptionsItemSelected receives them.
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                }
                result = false;
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                }
                result = false;
                break;

            // The repeat menu items call setRepeatMode without a message, so no toast is shown;
            // without a playlist the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.share:
                {
                    // Prepare description to share.
                    String description = "";
                    // The service's now-playing text and current URI are preferred when it has a
                    // track, whichever playlist it plays.
                    if (audioService != null && audioService.hasTrack()) {
                        String requestText = audioService.getNowPlayingText();
                        if (requestText != null &&
                                requestText.length() > 0) {
                            // Add the text if not the "no track" text.
                            if (!requestText.equals(getString(R.string.no_track))) {
                                // The "no track" placeholder is left out, leaving just the URI.
                                description = getString(R.string.listening_to, requestText);
                            }
                        }
                        AudioItem audioServiceAudioItem = 
                            audioService.getCurrentItem();
                        if (audioServiceAudioItem != null) {
                            requestText = audioServiceAudioItem.uri;
                            // The URI follows the text, separated by a space only when text
                            // exists.
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += requestText;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a service track, the playlist's current item is described; the
                        // fallback below covers an empty description.
                        AudioItem selectedAudioItem = playlist.getCurrentItem();
                        description = describeItem(selectedAudioItem);
                    }
                    if (description.length() == 0) {
                        description = getString(R.string.listening_to, Catalog.getTitle(this, swatchColor));
                    }

                    // The share intent goes straight to startActivity, without a chooser.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    startActivity(shareIntent);
                }
                break;

            // The scroll position is saved before expanding so updateAdapter can return to the
            // same row when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // Record a custom event.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(appTitle, "Refresh",
                        appNameSpace);
                break;

            case R.id.preferences:
                // The preferences screen is started after the switch along with the
                // go-to-current-track intent.
                intent =
                    new Intent(Podcast9920.this, PodcastPreferences.class);
                break;

            // Stop is sent only when the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = 
                        new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                result = false;
        }

        // Only go-to-current-track and preferences set an intent.
        if (intent != null) {
            startActivity(intent);
        }

        // Items not handled here go to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the position and other configuration.
        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Updates the track info dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog; for the wait dialog it starts the lookup.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            updateTrackInfoViews();
        } else if (id == DIALOG_TRACK_INFO_WAIT_ID) {
            // A restored item after rotation restarts its lookup here, since the managed wait
            // dialog is shown again.
            final AudioItem audioItem = gettingTrackInfoItem;
            // Without an item the wait dialog is removed in a posted Runnable, which runs after
            // this call returns.
            if (audioItem == null) {
                // Nothing to get -- just remove the wait dialog.
                if (handler != null) {
                    handler.post(new TrackInfoFailureRunnable(this));
                }
                return;
            }
            // For live streams a lookup runs only when hasNewHtml is true for the URI; otherwise
            // the empty result is shown immediately.
            if (audioItem.source.isLiveStream()) {
                if (!hasNewHtml(audioItem.uri)) {
                    showTrackInfo(audioItem, TrackResult.empty());
                    return;
                }
                // The item is kept while the lookup runs so a rotation can restart it.
                gettingTrackInfoItem = audioItem;
                PlaybackListener streamListener = new TrackLookupListener(this, audioItem);
                HtmlInfoLoader streamInfoTask = new HtmlInfoLoader(streamListener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(audioItem.uri);
                return;
            }
            // Other items are looked up through either the asset task or the URL task, both
            // reporting to the same listener.
            gettingTrackInfoItem = audioItem;
            TrackInfoListener itemListener = new TrackInfoResultListener(this, audioItem);
            // Assets are read locally through a file descriptor; remote items go to UrlInfoTask
            // below.
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(itemListener);
                trackInfoTask = assetInfoTask;
                try {
                    // Build the asset path from the playlist folder.
                    String filename = audioItem.uri;
                    // Example: folder "podcast" and URI "ep1.mp3" open "podcast/ep1.mp3"; an empty
                    // or null folder opens the URI as it stands.
                    String folder = playlist.folder;
                    if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                    }
                    // Load the asset.
                    assetInfoTask.execute(getAssets().openFd(filename));
                    // The asset task reports through itemListener.
                    return;
                } catch (IOException e) {
                    // openFd throws for a missing asset, and also for one stored compressed in the
                    // package.
                    e.printStackTrace();
                    // Something went wrong -- show an empty track result.
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    if (handler != null) {
                        // After the failure the item is shown with an empty result in a posted
                        // Runnable.
                        handler.post(new TrackInfoShowRunnable(this, audioItem));
                    }
                    return;
                }
            }
            // Start async task to load the remote item info.
            UrlInfoTask htmlInfoLoader = new UrlInfoTask(itemListener);
            trackInfoTask = htmlInfoLoader;
            htmlInfoLoader.execute(audioItem.uri);
        }
    }

    /**
     * Pushes the track info fields into the track info dialog's views.
     */
    void updateTrackInfoViews() {
        // Nothing happens unless the dialog is marked showing and its view has been inflated.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        // Update the title.
        TextView titleView = (TextView)
                trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // An empty or null title shows the track_has_no_title text.
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? 
                    trackInfoTitle : 
                    getString(R.string.track_has_no_title));
        }

        // Show/hide the artist section.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, line and text are hidden together when its value is null or
        // empty.
        boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
        if (!hasArtist) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }

        // Show/hide the album section.
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
        if (!hasAlbum) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }

        // Show/hide the year section.
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
        if (!hasYear) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }

        // Show/hide the shoutcast section.
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        // The statistics block built in setTrackInfo shows here; it is hidden for an empty result.
        boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
        if (!hasShoutcast) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }

        // Show/hide the description section.
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        // The description section also restores the scroll offset after it is filled.
        boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
        if (!hasDescription) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // Note: must be posted to view to function.
                final ScrollView scrollView = 
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Scrolling is posted to the view; the value is 0 after a new result or the offset
                // saved before a rotation.
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Drops the previous lookup before a new result is shown; a new result opens scrolled to
     * the top.
     */
    void clearTrackInfo() {
        // Resets the lookup fields and the scroll offset before a new result is shown.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Ends the "getting track info" state; safe to call when that dialog is already gone.
     */
    void dismissTrackInfoProgress() {
        removeDialog(DIALOG_TRACK_INFO_WAIT_ID);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only under the same test onOptionsItemSelected
        // uses.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enableGotoMenuItem = false;
            // Only when this playlist is in the audio service.
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist =
                    playlist.isSame(audioService.getPlaylist());
                int selectedIndex = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && selectedIndex != -1) {
                    enableGotoMenuItem = true;
                }
            }
            menuItem.setVisible(enableGotoMenuItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWhenPermitted; a grant runs the stored track's action
        // with the matching RingtoneManager type.
        switch (requestCode) {
            // An empty result array means the request was cancelled, and nothing is set.
            case 1: // Ringtone.
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound.
                if (grantResults.length > 0
                    && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound.
                if (grantResults.length > 0
                    && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
            AdLoader.resume();
            // The manager's saved status decides the reload: EXPANDED expands again, SAVED loads a
            // file up to a day old, and any other status does nothing.
            PlaylistStatus status =
                Podcast9920_PlaylistManager.readStatus(this);
            switch (status) {
            case EXPANDED:
                expandPlaylist();
                break;
            case SAVED:
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);
        // Save the track info to display after rotation.
        if (gettingTrackInfoItem != null) {
            // The item is saved only when a lookup is under way.
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is shown and inflated; otherwise no
        // TrackInfoScrollY is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service, starts and binds the cache service, and registers all four
        // receivers, each only when not already done.
        super.onStart();
        // Set the selected player type from preferences.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service.
        if (!audioServiceBound && !audioServiceBindRequested) {
            // The request flag blocks a second bind until onServiceConnected runs.
            audioServiceBindRequested = true;
            Intent intent = 
                new Intent("syvito.somali.audio.action.START",
                        null, this, AudioService.class);
            // The same player type 2 is passed at bind time.
            intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Start and bind the audio cache service.
        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is both started and bound, so it keeps running after this screen
            // unbinds.
            cacheBindRequested = true;
            Intent intent = 
                new Intent("syvito.somali.AudioCache.action.START", null, 
                        this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT is added for the cache service binding.
            bindService(intent, cacheServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // Service already bound so request the merge to happen again.
            if (audioCacheService != null) {
                // Already bound: the cache file switch and merge are repeated on each start.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast9920_cache.dat");
            }
        }

        // (Re-)Register for local broadcasts.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = 
                new IntentFilter("syvito.somali.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("syvito.somali.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("syvito.somali.AudioCache.broadcast.DELETED");
            intentFilter.addAction("syvito.somali.AudioCache.broadcast.LOADED");
            intentFilter.addAction("syvito.somali.AudioCache.broadcast.CANCELLED"); 
            intentFilter.addAction("syvito.somali.AudioCache.broadcast.ERROR"); 
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created fresh per start and kept in its field until onStop
            // unregisters it.
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // The audio receiver listens for state, position, now-playing, track and error broadcasts.
        if (audioServiceReceiver == null) {
            // Broadcast receiver for state changes.
            IntentFilter intentFilter = 
                new IntentFilter(BROADCAST_ACTION);
            intentFilter.addAction("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.somali.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.somali.broadcast.TRACK_CHANGED");
            intentFilter.addAction(ERROR_BROADCAST_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // The ringtone receiver listens for the results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = 
                new IntentFilter("syvito.somali.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("syvito.somali.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // The playlist manager receiver listens for loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = 
                new IntentFilter("syvito.somali.Podcast9920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("syvito.somali.Podcast9920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syvito.somali.Podcast9920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syvito.somali.Podcast9920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syvito.somali.Podcast9920.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Order matters: save, cancel the sync, unbind the audio service, detach the cache store,
        // request a cache save while the service reference is still set, then unbind and
        // unregister.
        super.onStop();

        // Save our playlist if needed.
        if (playlistExpandable && !Podcast9920_PlaylistManager.isSaving(this)) {
            // No second save is issued while the manager is already saving.
            savePlaylist();
        }

        // The sync is cancelled before the services are released so it stops between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only happens if a bind was requested, so a screen that never bound does not
        // call unbindService.
        if (audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // Detach the cache service from the adapter.
        final AudioListAdapter adapter = 
            (AudioListAdapter) recyclerView.getAdapter();
        // The adapter stops reading the cache store once the service is unbound.
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        // The save is requested before audioCacheService is set to null below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Clearing the flags lets the next onStart bind again.
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregistering and nulling each field lets onStart register fresh receivers.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove other references.
        trackTitleView = null;
        // Without a seek bar, progressUpdater stops at its null check.
        seekBar = null;

        // Any refresh spinner is stopped when the screen leaves.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int position) {
        // -1 leaves the previous toolbar color.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below Android M the method returns true without asking; from M on Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the action, then asks the user to open the system write-settings screen for this
     * package; the answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode,
            final int currentTrack) {
        // The action is pending so onActivityResult can repeat it after the settings screen.
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = currentTrack;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = 
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app.
                        intent.setData(Uri.parse("package:syvito.somali"));

                        // Continue in onActivityResult after setting the permission.
                        Podcast9920.this.startActivityForResult(intent, 50);
                    }
                    break;
                default:
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Checks, in order: mounted storage, a playlist, a valid item, a non-live item, and phone
     * service for ringtones, then hands the item to SetRingtoneService. soundType must be a
     * RingtoneManager type.
     */
    private void setSoundFromTrack(int position, int soundType) {
        // Without mounted storage, no sound can be set, and the toast names the sound type.
        if (!isExternalStorageMounted()) {
            String failureReason =
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(Podcast9920.this, failureReason, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Podcast9920.this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null; 
        // An invalid index leaves the item null, and a toast is shown.
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(Podcast9920.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams cannot become a sound.
        if (audioItem.source.isLiveStream()) {
            String failureReason =
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(Podcast9920.this, failureReason, Toast.LENGTH_LONG).show();
        } else {
            // Ringtones need a phone; notifications and alarms do not.
            if (hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                // SetRingtoneService receives the item, the playlist folder and the type; its
                // outcome is broadcast to SetRingtoneReceiver.
                Intent intent = 
                    new Intent(Podcast9920.this, SetRingtoneService.class);
                intent.putExtra("syvito.somali.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("syvito.somali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("syvito.somali.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                // Example: a tablet without phone service is refused a ringtone but may set an
                // alarm or notification sound.
                Toast.makeText(Podcast9920.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; anything else throws
     * IllegalArgumentException. The menu and permission code for an alarm is 3, so callers must
     * turn 3 into TYPE_ALARM before calling. Passing the alarm request code straight through would
     * throw.
     */
    private String getSoundTypeName(int soundType) {
        // The type text is used inside the failure messages.
        int textRes = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+soundType);
        }
        return getString(textRes);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Get the playlist shuffle mode.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode =
                    playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode =
                    audioService.getShuffleMode();
            } else {
                // Default to no shuffle.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The mode setRepeatMode stored, OFF when none is, so reloaded playlists keep the mode chosen.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The same preferences file and key are written by setRepeatMode.
        SharedPreferences prefs =
            getSharedPreferences("syvito.somali.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws if the stored text names no RepeatMode; setRepeatMode only stores
        // constant names.
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private static String getEventName() {
        // Example: "Podcast" gives "podcast_event".
        return appTitle.toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying this screen's settings, then asks it
        // to expand the resource arrays and save the result; PLAYLIST_EXPANDED brings it back.
        Intent intent =
            new Intent("syvito.somali.Podcast9920.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Podcast9920_PlaylistManager.class);
        // Hand an empty playlist with our settings to the playlist manager.
        Playlist.PlaylistBuilder builder = 
            new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast9920/podcast_playlist_6";
        builder.mode =
            Playlist.PlaylistMode.MANUAL;
        builder.shuffleMode =
            getShuffleMode();
        // The seed uses repeat OFF; the expanded handler restores the stored mode onto the result.
        builder.repeatMode =
            Playlist.RepeatMode.OFF;
        builder.detailClassName = "syvito.somali.Podcast9920_Episode";
        // The manager reads the seed from setCurrentPlaylist, which runs before the EXPAND intent
        // is started.
        Podcast9920_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("syvito.somali.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast9920_track_files);
        intent.putExtra("syvito.somali.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast9920_track_titles);
        intent.putExtra("syvito.somali.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast9920_track_descriptions);
        intent.putExtra("syvito.somali.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast9920_track_types);
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME",
            "Podcast9920_playlist.json");
        // Set the save after expanding flag.
        intent.putExtra("syvito.somali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The expansion runs in the manager service; this returns at once.
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshProgress();
    }

    /**
     * Update the adapter objects and process pending auto-play requests.
     */
    private void updateAdapter() {
        // The first call creates the adapter; later calls pass the new playlist and cache store to
        // the existing one.
        if (recyclerView == null) {
            // Nothing to update yet.
            return;
        }
        // The adapter gets this activity as its listeners, the playlist, the cache store (which
        // may be null) and the row layout.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                new AudioListAdapter(this, this,
                                this, playlist,
                                audioCacheService, R.layout.podcast_list_row_podcast9920);

            recyclerView.setAdapter(adapter);
        } else {
            // Just update current items.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The cache store is passed only when the service is bound.
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }

        // The scroll position is restored after the data is set, so the index exists in the list.
        restoreListPosition();

        // Process any auto-play requests.
        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and a bound service; otherwise the request waits for
            // the service connection.
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSame(audioService.getPlaylist());
                // Example: the service is playing another podcast, so neither stopped nor paused;
                // the request is dropped without playing. A stopped service, or a paused one on
                // another playlist, plays the track.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // Clear request after processing.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean alreadyPlaying = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
            } else {
                // The early return skips clearing pendingAutoPlay.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands the loaded playlist to the audio service, carrying over the
     * current track and player state when the service holds the same
     * playlist.
     */
    private void restorePlaylist(Playlist loadedPlaylist) {
        // Gives the service the newly loaded playlist, copying the service's current track and
        // playback state onto it when the service held the same playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist just receives the loaded one.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The receiver has already set the playlist field to the loaded playlist, so this
                // compares the service playlist with that object.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist is left alone and not given the
                    // loaded one.
                    if (!servicePlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    // Match the current track of the service in the loaded playlist.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = loadedPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index of -1 leaves the loaded playlist's own current index.
                    if (loadedPlaylist.isValidIndex(selectedIndex)) {
                        loadedPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The service's playback state is copied so the list shows play or pause
                // correctly.
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            // The service receives the loaded playlist with player type 2.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Set the playlist repeat mode and remember it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service, the playlist and the preferences, so getRepeatMode
        // returns it after a reload.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // commit stores the mode synchronously.
        SharedPreferences prefs =
            getSharedPreferences("syvito.somali.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // A single toast is created once and reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Convenience method to test whether our audio service and playlist are
     * both non-null and the service plays our playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Used to decide whether skips and broadcasts concern this list.
        return audioService != null && playlist != null
            && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Plays a track of the playlist through the audio service.
     */
    private void playTrack(int index) {
        // The index is set first, even when nothing can be played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The played item is taken from the adapter at this index; without an adapter or service,
        // nothing plays.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        // The service receives the playlist, player type and user flag before the play intent.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUserRequested(true);
            Intent playIntent =
                new Intent(
                        audioService.getPlayAction(), null, 
                        this, audioService.getClass());
            playIntent.putExtra("syvito.somali.extra.TRACK_INDEX", index);
            // Example: a saved position of 90000 adds SEEK_TO 90000; -1 adds nothing.
            if (audioCacheService != null) {
                // Resume from the saved position.
                int seekPosition = audioCacheService.getItemPosition(audioItem.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("syvito.somali.extra.SEEK_TO", seekPosition);
                }
            }
            // The play request starts the service.
            startService(playIntent);
            // The title view is looked up again on the next status update.
            trackTitleView = null;
            // After onStop unbinds, a play request rebinds with the same intent.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Save any pending updates to permanent data object.
     */
    private void savePlaylist() {
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent;
        // the intent carries only the file name.
        Intent intent = 
            new Intent("syvito.somali.Podcast9920.PlaylistManager.action.SAVE", null,
                    this, Podcast9920_PlaylistManager.class);
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME",
            "Podcast9920_playlist.json");
        Podcast9920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show progress bar when refresh starts.
     */
    private void showRefreshProgress() {
        // The refresh action view is expanded as a spinner; without the menu item the request is
        // deferred to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide progress bar when refresh ends.
     */
    private void hideRefreshProgress() {
        // The deferred flag is always cleared so a rebuilt menu does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows a status text in the track title view.
     */
    private void setStatusText(String text) {
        // The text is stored for rotation and shown in the track title view when it exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Opens the episode details of the clicked item.
     */
    @Override
    public void onEpisodeSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // Start the track details activity.
        Intent intent =
            new Intent(Podcast9920.this, Podcast9920_Episode.class);

        // Our intent should not carry duplicates to the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The episode screen receives the index in the intent and the playlist through
        // setCurrentPlaylist, set before the intent is started.
        intent.putExtra("TRACK_INDEX", position);
        
        // The episode screen starts through the interstitial call with an ActivityStarter.
        Podcast9920_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the activity.
        AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Creates the context menu of a track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids here must match the cases in onContextItemSelected; the item id is the
        // position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add cache options.
            if (audioCacheService != null && audioItem != null) {
                // Starts true and is cleared when this track is not the current one of the
                // service's playlist.
                boolean isPlayingThisTrack = true;
                // Remote items without a cached file get download and stream options; local or
                // cached ones get play, pause, stop, rewind and delete.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                        !audioCacheService.hasCachedFile(audioItem.uri)) {
                    // Download options appear only when cacheMenuEnabled is set.
                    if (cacheMenuEnabled) {

                        // If not already queued, downloading, downloaded, or playing.
                        String uri = audioItem.uri;
                        boolean available = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status =
                                audioCacheService.getItemState(uri);
                            // Example: a NONE item offers Download and Download and play; a
                            // STREAMING item offers only Download.
                            available =
                                status != CacheItem.CacheStatus.QUEUED
                             && status != CacheItem.CacheStatus.DOWNLOADING  
                             && status != CacheItem.CacheStatus.DOWNLOADED         
                             && status != CacheItem.CacheStatus.PLAYING;
                        }    
                        if (available) {
                            if (audioCacheService.getItemState(
                                        audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, 
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Add a cancel download command.
                    boolean downloading = false;
                    // Cancel download appears only while the item is DOWNLOADING.
                    String uri = audioItem.uri;
                    if (audioCacheService != null) {
                        downloading =
                            audioCacheService.getItemState(uri) ==
                            CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Add a stream command if not streaming, downloading,
                    // downloaded or playing.
                    String uriAgain = audioItem.uri;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    boolean availableAgain = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status =
                            audioCacheService.getItemState(uriAgain);
                        availableAgain =
                            status != CacheItem.CacheStatus.STREAMING  
                         && status != CacheItem.CacheStatus.DOWNLOADING      
                         && status != CacheItem.CacheStatus.DOWNLOADED         
                         && status != CacheItem.CacheStatus.PLAYING;
                    }    
                    if (availableAgain) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // The track counts as playing only when the service holds this playlist and
                    // the position is current.
                    if (!(audioService != null && playlist.isSame(audioService.getPlaylist()))
                            || !playlist.isCurrent(position)) {
                        isPlayingThisTrack = false;
                    }
                    // For remote items, Pause and Stop follow the service's live state.
                    if (isPlayingThisTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getItemPosition(audioItem.uri) > 0) {
                        // A saved cache position allows Rewind even when the track is not playing.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSame(audioService.getPlaylist()))
                            || !playlist.isCurrent(position)) {
                        isPlayingThisTrack = false;
                    }

                    // For local and cached items, the menu follows the playlist's stored state.
                    AudioService.PlaybackState playbackState =
                        playlist.state;
                    // Play is offered unless this track is current and Playing.
                    if (!isPlayingThisTrack || playbackState !=
                            AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack) {
                        // Add pause command.
                        if (playbackState ==
                                AudioService.PlaybackState.Playing ||
                                playbackState ==
                                AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Add stop command if playing or paused.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            // Stop is offered for any state except Stopped.
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        // Add rewind command if the player has a position.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            // Rewind needs a positive player position.
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getItemPosition(audioItem.uri) > 0) {
                        // Add rewind command if the cache has a saved position.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Add delete command for pinned cached items.
                    if (audioItem != null && audioCacheService.hasCachedFile(audioItem.uri)) {
                        // Delete needs a cached file.
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added to the context menu for every item when sharing is enabled.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
