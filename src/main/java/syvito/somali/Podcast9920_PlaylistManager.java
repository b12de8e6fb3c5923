/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age. EXPAND builds a larger playlist from the current one plus
 * string-array resources, and may save it. SAVE writes the current playlist to a file. Each
 * outcome is reported twice: as a status written to SharedPreferences, which static helpers read
 * from other components, and as a local broadcast. The working playlist sits in a static field,
 * and AudioService is told of a new playlist before the broadcast goes out. CANCEL skips the
 * queue: onStartCommand cancels the running loader or builder on the main thread and stops the
 * service.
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

public class Podcast9920_PlaylistManager extends IntentService {
	

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and checked by onHandleIntent on
     * the worker thread, so it is volatile to stay visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * The loader and builder of the current job, replaced for each job; volatile because
     * onStartCommand and onDestroy cancel them from the main thread while the worker thread uses
     * them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the last status passed to updateStatus. sendErrorBroadcast and the
     * not-loaded broadcast read it, so the status must be updated before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance and is shared through getCurrentPlaylist
     * and setCurrentPlaylist; EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;


	
    /*
    Here are all of the different parameters/extras used to control behavior of this service.


	LOAD
	    filename - Filename to load playlist from
	    maxAgeMillisecs - Maximum age of the saved playlist (0 or less accepts any age)

	EXPAND
	    filesResourceId - ID for String Array resource containing file names to be added
	    titlesResourceId - ID for String Array resource containing titles to be applied to the files
	    descriptionsResourceId - ID for String Array resource containing descriptions of the files
	    trackTypesResourceId - ID for String Array resource containing track types of the files
	    filename - filename to save the expanded playlist to
	    saveAfterExpanding - boolean to decide whether or not to save the playlist


	SAVE
	    filename - filename to save playlist to

	CANCEL - Cancels running work and stops the service
     */

    public static final String ACTION_PREFIX = "syvito.somali.Podcast9920.PlaylistManager.";
    /**
     * Unlike ACTION_PREFIX this prefix has no Podcast9920 segment, so extra keys must be taken
     * from these constants rather than derived from the action names.
     */
    public static final String EXTRA_PREFIX = "syvito.somali.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file where updateStatus stores the status under the
     * key "STATUS".
     */
    public static final String STATUS_PREFERENCES_NAME = "syvito.somali.Podcast9920.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    public Podcast9920_PlaylistManager() {
        super("Podcast9920_PlaylistManager");
    }

	/**
	 * Builds a LOAD intent aimed at this service with a max age of 0, which loadPlaylist treats as
	 * accepting any age, so a load started this way is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // We need these extras as well in the intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast9920_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	

	/**
	 * Returns the loaded playlist, or null if the loader was cancelled or failed, or the file is
	 * stale, missing or unreadable. Stale, missing and unreadable set STALE, NOT_FOUND and
	 * ERROR_LOADING; cancel or failure leaves the caller's LOADING. Example: with maxAge
	 * 86,400,000 (one day), a file stamped two days ago gives an age of 172,800,000, which exceeds
	 * maxAge, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = now - loader.timestamp;

                    // If specified, check playlist age and mark it stale if older than maxAge.
                    // Also treat it as stale if the modification date is in the future.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.toPlaylist(this);

                    updateStatus(PlaylistStatus.FRESH);
                    // Hands the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that updateStatus persisted, returning UNKNOWN if the key has never been
     * written. It is static so other components can query progress without a service instance.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);

        if(statusPrefs != null && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }



	private void sendSavedBroadcast(String filename) {
        Intent saveBroadcast = new Intent();
        saveBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        saveBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        saveBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveBroadcast);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The filename and playlistId extras are
     * added only when non-null, so receivers must handle either being absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

	/**
	 * commit() writes synchronously, so a readStatus call made right afterwards already sees the
	 * new value.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);

        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast9920_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and sends BROADCAST_PLAYLIST_SAVED on success. A null playlist, a null
     * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast with no
     * playlist id. SAVING is set before the write because onDestroy checks it to leave a running
     * write alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return; // Return here if successful
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving in these checks, so an expansion shows as busy
     * to either question.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through this manager, and onCreate runs before any intent is
        // delivered to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While SAVING, the loader is left running so a file write is not cut off; the builder is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                // Cancels by assigning the loader state directly, the same way onStartCommand
                // does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time; a running job can only
	 * be interrupted through the flag and objects that onStartCommand changes.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true during the read, and so an early error
                // broadcast carries a status.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is absent, and createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Check for valid parms
                if (filename == null || "".equals(filename)) {
                    // An empty or absent file name is reported as ERROR_LOADING without creating a
                    // loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                
                // Load the playlist
                final Playlist result = loadPlaylist(filename, maxAge);

                // Check for cancellation
                if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    // Cancellation wins over any result: a playlist already handed to AudioService
                    // inside loadPlaylist is still neither made current nor broadcast once the
                    // flag is set.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (result != null) {
                    
                    // Broadcast that playlist was successfully loaded
                    if(result != null) {
                        Intent loadBroadcast = new Intent();
                        loadBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist already get the new list.
                        setCurrentPlaylist(result);
                        loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                        loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(loadBroadcast);
                    }

                } else {
                    // Broadcast that playlist was not successfully loaded
                    Intent loadBroadcast = new Intent();
                    loadBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    loadBroadcast.putExtra(EXTRA_STATUS, status.name());
                    loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadBroadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Resources resources = null;
                updateStatus(PlaylistStatus.EXPANDING);
                String[] files, titles, descriptions, types;
                String filename = null;
                boolean saveAfterExpanding;
                Playlist newPlaylist = null;
                // Local snapshot of the static playlist; playlistId is taken now so that later
                // error broadcasts name the list that was being expanded.
                Playlist currentPlaylist = Podcast9920_PlaylistManager.currentPlaylist;
                String playlistId = currentPlaylist != null ? currentPlaylist.id : null;

                // Get required extras

                if(currentPlaylist != null) {
                    
                    // Resource ids of the string arrays to add, 0 if missing
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The filename may be null. The save check below rejects only an empty string,
                    // so with the save flag true and no filename, savePlaylist later reports
                    // ERROR_SAVING.
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Don't save after expanding if filename is empty or save after expand is false
                    saveAfterExpanding = !("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Only the flag is checked before building; a cancel that arrives during
                    // addTracks or build is caught through playlistBuilder.isCancelled below.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Get the resources
                        resources = this.getResources();

                        if (resources != null) {
                            // The expanded list takes the current playlist's id and name here, and
                            // its baseUrl, format, trackType and description below; tracks are
                            // added from the four resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

                            if (playlistBuilder != null) {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException for an id that resolves to nothing,
                                // such as the default 0 of a missing extra.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(typesResId);
                                playlistBuilder.baseUrl = currentPlaylist.baseUrl;
                                playlistBuilder.format = currentPlaylist.format;
                                playlistBuilder.trackType = currentPlaylist.trackType;
                                playlistBuilder.description = currentPlaylist.description;
                                newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    // Check for cancellation or builder error
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        // The status, AudioService and the current playlist are updated before the
                        // broadcast. An optional save afterwards moves the status on to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Broadcast that playlist was successfully expanded
                        if(newPlaylist != null) {
                            Intent expandBroadcast = new Intent();
                            expandBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandBroadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when the resources or the builder yielded no playlist.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }

                } else {
                    // No playlist has been loaded, so there is nothing to extend and the error
                    // names neither a file nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the static current playlist; a null one ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

       /**
        * Runs on the main thread as each intent arrives, before it joins the worker queue, which
        * is how CANCEL reaches a job already running in onHandleIntent. The CANCEL intent is still
        * passed to super, which queues it, and onHandleIntent then ignores it.
        */
       @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Cancel the loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    // Cancel the builder
                    playlistBuilder.cancel();
                }

                // Stopping leads to onDestroy, which checks the loader and builder again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
