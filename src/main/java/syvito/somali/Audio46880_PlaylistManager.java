/*
 * Loads, expands and saves a playlist on an IntentService worker thread in response to LOAD,
 * EXPAND, SAVE and CANCEL intents. Outcomes go out as local broadcasts. Progress is written as a
 * status name to SharedPreferences so other components can read it through the static readStatus,
 * isLoading, isSaving and isExpanding helpers. The current playlist lives in a static field: LOAD
 * and EXPAND replace it, EXPAND builds from it, and SAVE writes it. CANCEL is acted on in
 * onStartCommand on the main thread, marking the loader and expander that the worker checks once
 * its step returns.
 */
package syvito.somali;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import syvito.somali.Playlist.PlaylistLoader;
import syvito.somali.Playlist.PlaylistBuilder;

public class Audio46880_PlaylistManager extends IntentService {
	/**
	 * Name of the preference file where the status is kept under PREFS_KEY_STATUS, so it can be
	 * read without a service instance.
	 */
	private static final String PREFS_STORE                      = "syvito.somali.Audio46880.PlaylistManager";
	private static final String PREFS_KEY_STATUS                 = "STATUS";
	public  static final String EXTRA_PREFIX                     = "syvito.somali.PlaylistManager.extra";
	public  static final String EXTRA_STATUS                     = EXTRA_PREFIX + ".STATUS";
	public  static final String EXTRA_FILENAME                   = EXTRA_PREFIX + ".FILENAME";
	public  static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public  static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	/**
	 * One day, used when a LOAD intent carries no max-age extra.
	 */
	public  static final long   EXTRA_MAX_AGE_DEFAULT            = DateUtils.DAY_IN_MILLIS;
	public static final String ACTION_PREFIX                    = "syvito.somali.Audio46880.PlaylistManager.action";
	private static final String ACTION_LOAD                      = ACTION_PREFIX + ".LOAD";
	private static final String ACTION_EXPAND                    = ACTION_PREFIX + ".EXPAND";
	private static final String ACTION_SAVE                      = ACTION_PREFIX + ".SAVE";
	private static final String ACTION_CANCEL                    = ACTION_PREFIX + ".CANCEL";
	public  static final String BROADCAST_PREFIX                 = "syvito.somali.Audio46880.PlaylistManager.broadcast";
	public  static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public  static final String BROADCAST_ERROR                  = BROADCAST_PREFIX + ".ERROR";
	/**
	 * Static so the playlist outlives each service instance; it is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistLoader loader;
	/**
	 * Set on the main thread by CANCEL and read on the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Created in onCreate; every broadcast this class sends goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Create an intent to load a playlist
	 */
	static Intent createLoadIntent(android.content.Context ctx, String fileName) {
		// A max age of 0 makes loadPlaylist skip the freshness check, so a file of any age is
		// accepted.
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audio46880_PlaylistManager.class);

		result.putExtra(Audio46880_PlaylistManager.EXTRA_FILENAME, fileName);
		result.putExtra(Audio46880_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	public static String getIntentPrefix() {
		return "syvito.somali.Audio46880.PlaylistManager.";
	}

	/**
	 * The loader is kept in a field so a cancel can mark it. Returns null when the load is
	 * cancelled, failed, stale, not found or hits an I/O error. Cancelled loads leave the status
	 * unchanged; a failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				Playlist result         = null;
				final long curTimeMilli = System.currentTimeMillis();

				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age of the stored playlist in milliseconds. Example: saved two hours ago
					// with a one-day limit, it is fresh; a timestamp later than now gives a
					// negative age, which counts as STALE.
					final long timeMilli =  curTimeMilli - loader.timestamp;

					if (maxAgeMilliSecs <= 0 ||
							(timeMilli >= 0L && timeMilli <= maxAgeMilliSecs)) {
						result = loader.toPlaylist(this);

						// AudioService is told about the playlist before it is returned to
						// onHandleIntent.
						setStatus(PlaylistStatus.FRESH);

						// Notify the main service that the playlist has been loaded and
						// linked
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				return (result);
			} catch (java.io.FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException exc) {
				exc.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(null);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
	 * to the enum.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		if ((prefs = ctx.getSharedPreferences(Audio46880_PlaylistManager.PREFS_STORE,
				                              android.content.Context.MODE_PRIVATE)) != null &&
				prefs.contains(Audio46880_PlaylistManager.PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(Audio46880_PlaylistManager.PREFS_KEY_STATUS,
					                                        PlaylistStatus.UNKNOWN.name()));
		}

		return(result);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();

		intent.setAction(Audio46880_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio46880_PlaylistManager.EXTRA_FILENAME, fileName);

		// Notify of the saved playlist
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(Audio46880_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio46880_PlaylistManager.EXTRA_STATUS, this.status.name());

		if (fileName != null) {
			intent.putExtra(Audio46880_PlaylistManager.EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(Audio46880_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		// Notify of the error
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the new status is visible to readStatus callers as soon as
	 * this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;

		if ((prefs = getSharedPreferences(Audio46880_PlaylistManager.PREFS_STORE,
				                          android.content.Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;

			if ((editor = prefs.edit()) != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Requires a playlist and a non-empty file name; otherwise it ends in ERROR_SAVING with an
	 * error broadcast. The loader field is replaced by a writer, so a CANCEL marks this save.
	 */
	private void savePlaylist(Playlist playlist, String
			fileName) {
		// If we have been given a filename and a playlist then save it
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				// Notify of the saved playlist
				broadcastPlaylistSaved(fileName);
				return;
			} catch (java.io.IOException exc) {
				exc.printStackTrace();
			}
		}

		// We didn't succeed to save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(fileName, null);
	}

	/**
	 * Keeps the in-memory field and the stored preference in step; all status changes in this
	 * class go through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(Audio46880_PlaylistManager.PREFS_KEY_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return (Audio46880_PlaylistManager.currentPlaylist);
	}

	static boolean isExpanding(android.content.ContextWrapper ctx) {
		return (Audio46880_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(android.content.ContextWrapper ctx) {
		PlaylistStatus curStatus = Audio46880_PlaylistManager.readStatus(ctx);

		// EXPANDING counts as loading here and as saving in isSaving.
		return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(android.content.ContextWrapper ctx) {
		PlaylistStatus curStatus = Audio46880_PlaylistManager.readStatus(ctx);

		return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
	}

	public Audio46880_PlaylistManager() {
		super("Audio46880_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a loader still reading or writing during any other
		// status is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;

				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio46880_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set status to LOADING
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(Audio46880_PlaylistManager.EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always puts 0.
				final long maxAgeMilliSecs = intent.getLongExtra(Audio46880_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio46880_PlaylistManager.EXTRA_MAX_AGE_DEFAULT);

				if (fileName != null && !"".equals(fileName)) {
					// Load it for real
					final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelRequested || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName, null);
					} else if (newPlaylist != null) {
						// Post notification of the newly loaded playlist
						if (newPlaylist != null) {
							Intent newPlaylistIntent = new Intent();

							newPlaylistIntent.setAction(Audio46880_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist
							Audio46880_PlaylistManager.currentPlaylist = newPlaylist;

							newPlaylistIntent.putExtra(Audio46880_PlaylistManager.EXTRA_FILENAME, fileName);
							newPlaylistIntent.putExtra(Audio46880_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id);

							// Notify of the newly loaded playlist
							this.broadcastManager.sendBroadcast(newPlaylistIntent);
						}
					} else {
						Intent newPlaylistIntent = new Intent();

						newPlaylistIntent.setAction(
								Audio46880_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						newPlaylistIntent.putExtra(Audio46880_PlaylistManager.EXTRA_STATUS,
								this.status.name());
						newPlaylistIntent.putExtra(Audio46880_PlaylistManager.EXTRA_FILENAME, fileName);

						// Notify of the playlist not loaded
						this.broadcastManager.sendBroadcast(newPlaylistIntent);
					}
				} else {
					// A missing or empty file name fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (Audio46880_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;

				// Set the current status to EXPANDING
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps this run on one playlist even if setCurrentPlaylist replaces
				// the field meanwhile.
				Playlist currentPlaylist = Audio46880_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					// Get the playlist ID
					final String playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(Audio46880_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio46880_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(Audio46880_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(Audio46880_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Audio46880_PlaylistManager.EXTRA_FILENAME);
					// An empty file name turns saving off; a null name passes this check, and
					// savePlaylist then ends it in ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(Audio46880_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false);

					// If the user cancelled the playlist expansion, report it
					if (cancelRequested) {
						// Set the status to CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);
						// The cancelled outcome stands: the checks below would report it again.
						return;
					} else {
						if (currentPlaylist != null) {
							Resources res;

							if ((res = getResources()) != null) {
								newPlaylist = null;

								// Get the playlist builder
								this.expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

								if (this.expander != null) {
									// The four string arrays are handed to addTracks as parallel
									// lists of file, title, description and type.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descResId);
									final String[] types = res.getStringArray(typesResId);

									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.description = currentPlaylist.description;
									expander.category = currentPlaylist.category;

									newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// A cancel during the build reports CANCELLED_EXPANDING even when a playlist
					// was built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Notify the main service that the playlist has been expanded
							AudioService.onPlaylistExpanded(newPlaylist);

							// Post notification of expanded playlist
							if (newPlaylist != null) {
								Intent newPlaylistIntent = new Intent();

								newPlaylistIntent.setAction(Audio46880_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set the current playlist
								Audio46880_PlaylistManager.currentPlaylist = newPlaylist;

								newPlaylistIntent.putExtra(Audio46880_PlaylistManager.EXTRA_PLAYLIST_ID,
										newPlaylist.id);

								// Notify of the expanded playlist
								this.broadcastManager.sendBroadcast(newPlaylistIntent);
							}

							// If the flag has been set, save the playlist
							if (saveAfterExpand) {
								// The save runs on the same worker thread after the broadcast, and
								// its status overwrites EXPANDED.
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is no id to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (Audio46880_PlaylistManager.ACTION_SAVE.equals(action)) {
				{
					// Set the status to save
					setStatus(PlaylistStatus.SAVING);

					// savePlaylist sets SAVING again and saves the shared playlist under the file
					// name from the intent.
					savePlaylist(Audio46880_PlaylistManager.currentPlaylist,
							intent.getStringExtra(Audio46880_PlaylistManager.EXTRA_FILENAME));
				}
			} else if (Audio46880_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
