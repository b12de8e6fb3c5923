/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and the latest status is written to shared
 * preferences so other components can poll it through readStatus and the is-helpers. A loaded or
 * expanded playlist becomes the static current playlist, which later EXPAND and SAVE requests
 * read. A CANCEL intent is handled on the main thread in onStartCommand: it sets the cancelled
 * flag and marks the active loader and builder, so the worker's checks after each step report a
 * cancellation.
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

public class Audio54281_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for the life of the process. Successful LOAD
     * and EXPAND requests set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on each EXPAND request. Volatile so the main thread's cancel in onStartCommand and
     * onDestroy reaches the builder the worker is using.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand writes it, setting it to true. LOAD and EXPAND requests check it
     * afterwards.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted STATUS preference. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send this value, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;

    public Audio54281_PlaylistManager() {
        super("Audio54281_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which accepts any timestamp
     * when lastReadTime is zero or less.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent("syvito.somali.Audio54281.PlaylistManager.action.LOAD", null, c, Audio54281_PlaylistManager.class);
        i.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("syvito.somali.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    public static String getActionPrefix() {
        return "syvito.somali.Audio54281.PlaylistManager.";
    }

    /**
     * Accepts the file only if its timestamp is not later than the start time and no more than
     * lastReadTime milliseconds earlier. Example: start 10,000 and timestamp 4,000 give 6,000. A
     * limit of 5,000 yields STALE and null, while a limit of 0 accepts the file.
     */
    private Playlist loadPlaylist(String filename, long lastReadTime) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.loader;
        Playlist playlist = null;
        if (loader == null) {
            return null;
        }
        try {
            long startTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null without setting a status. onHandleIntent then sees
            // isCancelled and reports CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long timeSinceRead = startTime - this.loader.timestamp;
            if (lastReadTime <= 0 || (timeSinceRead >= 0 && timeSinceRead <= lastReadTime)) {
                playlist = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the new playlist before onHandleIntent stores it as
                // current and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Static and takes any ContextWrapper, so activities can query progress without binding. Mode
     * 0 is MODE_PRIVATE. valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("syvito.somali.Audio54281.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("syvito.somali.Audio54281.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status field as the reason. FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("syvito.somali.Audio54281.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("syvito.somali.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("syvito.somali.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * following broadcast goes out.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("syvito.somali.Audio54281.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A fresh loader wraps the playlist and replaces the loader field. onDestroy then sees this
     * loader, and skips cancelling it because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status in step. Every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving, because an expansion may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast method depends on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when no save is under way and the loader is still
        // reading or writing. This lets a save in progress finish while an interrupted load stops.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isReading() && !this.loader.isWriting()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder that is running or pending is cancelled so it does not keep working after the
        // service ends.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            if ("syvito.somali.Audio54281.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("syvito.somali.PlaylistManager.extra.FILENAME");
                // One day applies only when the extra is absent; createLoadIntent always sends 0.
                long expireAfterMillisecs = intent.getLongExtra("syvito.somali.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails before any loader is made, and the broadcast then
                // carries FILENAME only if it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, expireAfterMillisecs);
                // Any cancellation seen through the flag, the loader or the builder field
                // overrides whatever status loadPlaylist set, and is reported as
                // CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist == null) {
                    // STATUS tells receivers why: loadPlaylist set STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("syvito.somali.Audio54281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("syvito.somali.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("syvito.somali.Audio54281.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    setCurrentPlaylist(loadedPlaylist);
                    broadcastIntent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("syvito.somali.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if ("syvito.somali.Audio54281.PlaylistManager.action.EXPAND".equals(action)) {
                // Rebuilds the current playlist with tracks taken from four string-array resources
                // named by id extras. Each id defaults to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                Playlist expandedPlaylist = null;
                int filesResId = intent.getIntExtra("syvito.somali.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("syvito.somali.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("syvito.somali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("syvito.somali.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("syvito.somali.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("syvito.somali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    // The cancelled outcome stands: the checks below would report it again.
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the id and name, then the description, author, image
                        // and category are copied over, so only the tracks differ from the
                        // unexpanded playlist.
                        this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.description = unexpandedPlaylist.description;
                            this.expander.author = unexpandedPlaylist.author;
                            this.expander.imageUrl = unexpandedPlaylist.imageUrl;
                            this.expander.category = unexpandedPlaylist.category;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence over a null result, so a builder cancelled
                // mid-build reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. Then the playlist becomes current, and the
                    // broadcast carries its id.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("syvito.somali.Audio54281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("syvito.somali.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED before
                    // the status moves to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if ("syvito.somali.Audio54281.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current. A null current playlist or a missing
                // filename ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("syvito.somali.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread. This lets CANCEL take effect while the worker is
        // still busy with an earlier intent. The CANCEL intent is still passed to super, which
        // queues it; onHandleIntent matches no branch for it and does nothing. stopSelf ends the
        // service, which runs onDestroy.
        if (intent != null && "syvito.somali.Audio54281.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
