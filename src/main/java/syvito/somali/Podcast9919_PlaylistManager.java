/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step goes through setStatus,
 * which keeps the status in a volatile field and in a private SharedPreferences file, so the
 * static getStatus, isLoading, isSaving and isExpanding calls can read it from any ContextWrapper.
 * The loaded or expanded playlist is held in a static field. LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, so an expand or save needs an earlier load or setCurrentPlaylist. A
 * CANCEL intent is handled in onStartCommand on the main thread, where it flags the loader and
 * builder that the worker checks.
 */
package syvito.somali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast9919_PlaylistManager extends IntentService {

    public static final String EXTRA_FILENAME = "syvito.somali.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "syvito.somali.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "syvito.somali.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "syvito.somali.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "syvito.somali.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.somali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.somali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVEAFTER = "syvito.somali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "syvito.somali.PlaylistManager.extra.STATUS";

    public static final String ACTION_LOAD = "syvito.somali.Podcast9919.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "syvito.somali.Podcast9919.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "syvito.somali.Podcast9919.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "syvito.somali.Podcast9919.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "syvito.somali.Podcast9919.PlaylistManager.broadcast.ERROR";

    /**
     * Also names the SharedPreferences file that holds the status. With a trailing dot it prefixes
     * every ACTION_ and BROADCAST_ name, but the EXTRA_ names use a different prefix.
     */
    private static final String APP_NAME = "syvito.somali.Podcast9919.PlaylistManager";

    /**
     * Static, so it outlives any one service instance. Successful LOAD and EXPAND set it, as does
     * setCurrentPlaylist, and EXPAND, SAVE and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast9919_PlaylistManager() {
        super("Podcast9919_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context,
            final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast9919_PlaylistManager.class);
        intent.putExtra(Podcast9919_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 turns the staleness check off. An intent without this extra gets one day
        // (DateUtils.DAY_IN_MILLIS).
        intent.putExtra(Podcast9919_PlaylistManager.EXTRA_MAX_AGE, 0l);
        return intent;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this string.
     */
    public static String getActionPrefix() {
        return APP_NAME + ".";
    }

    /**
     * Returns null on cancellation, failure, a missing file, an I/O error or a stale file. Only
     * the last three set a status, so a cancelled or failed read leaves the status the caller set,
     * which is LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from when the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Stale when a positive maxAge is exceeded or the timestamp lies in the
                    // future. With maxAge of one day (86,400,000 ms) and a file stamped two days
                    // earlier, age is 172,800,000, so STALE is set and nothing is loaded.
                    if (maxAge > 0l && (age < 0l || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service, and gives UNKNOWN when nothing is stored yet. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
                APP_NAME, MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains("STATUS")) {
            String name = sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened. File name and id are added only when known.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker moves on and
     * before any broadcast that follows.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(APP_NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Podcast9919_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the playlist is wrapped in a fresh loader, which also
     * becomes the loader that CANCEL and onDestroy look at.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and, in isSaving, as saving.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every LOAD, EXPAND and SAVE path ends in a
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or write is marked cancelled except while the status is SAVING, so a save
        // in progress is left to finish. A running or pending expansion is cancelled too.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                    DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after loading, since CANCEL may arrive on the main
                // thread while load runs. It wins over any result, even a loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // The status sent here gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader failed without an exception.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot swap the
            // source midway. Its id labels any error broadcast.
            final Playlist source = currentPlaylist;
            Playlist playlist = null;
            String id = source != null ? source.id : null;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off. A null name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(fileName)
                        ? intent.getBooleanExtra(EXTRA_SAVEAFTER, false)
                        : false;
                // A cancelled expansion is reported once, and the checks below are skipped
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (source != null && resources != null) {
                        // The builder gets the source's id and name, and title, author, summary
                        // and image url are copied below, so only the track list comes from the
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(source.id,
                                source.name);
                        if (expander != null) {
                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            expander.title = source.title;
                            expander.author = source.author;
                            expander.summary = source.summary;
                            expander.imageUrl = source.imageUrl;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives during the build ends here, before the playlist is
                // published or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        id = playlist.id;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on this worker thread after the broadcast, so receivers get
                    // EXPANDED before SAVED or the save error.
                    if (saveAfter) savePlaylist(playlist, fileName);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment. Without an earlier load, expand
            // or setCurrentPlaylist it is null, and ERROR_SAVING is sent.
            savePlaylist(currentPlaylist, fileName);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Runs on the main thread, so it reaches work already running on the worker through the
        // volatile flag and the loader and builder states.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent matches no branch for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
