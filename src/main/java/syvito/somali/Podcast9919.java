/*
 * Shows a podcast's episodes in a list and drives playback and downloading for them through two
 * bound services: an audio player and an audio cache. The playlist comes either straight from
 * resource arrays or from a playlist manager service that loads, expands and saves it and answers
 * through local broadcasts. onStart binds the services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so the services, receivers and views are usable only
 * between those calls. The shared playlist field is read by the context menus, click handlers,
 * receivers and a background CacheSyncTask. CacheSyncTask reconciles each track's cache record
 * with the files on storage and with what the player is doing. Per-track context menus, a
 * track-info dialog and a two-step permission flow for setting a track as a ringtone sit on top of
 * this state.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own list item, context menu and action listener, so the adapter calls
 * straight back into onEpisodeSelected and onCreateTrackContextMenu here.
 */
public class Podcast9919 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener, ActionCallbacks.ActionListener, ActionCallbacks.ActionPresenter {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it. It is
	 * separate from the SET_* codes, which go to onRequestPermissionsResult instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for showDialog: the track info dialog, and the indeterminate progress dialog shown while
	 * that info is being fetched.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_TRACK_REQUESTED = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must match on
	 * both sides or the value is lost on recreation.
	 */
	private static final String STATE_TRACK_REQUESTED = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_STATUS_URL = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_DESCRIPTION = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Playlist file name given to the playlist manager for load, save and expand, and to the load
	 * PendingIntent built in createPlayIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast9919_playlist.json";
	private static final String CLASS_TO_USE = "syvito.somali.Podcast9919_Episode";
	private static final String PLAYLIST = "Podcast9919/podcast_playlist_5";

	/**
	 * The cache service is pointed at the shared base file and then merges this screen's file into
	 * it; a LOADED broadcast for either name triggers a cache resync.
	 */
	private static final String CACHE_FILENAME = "Podcast9919_cache.dat";
	private static final String BASE_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Preferences file that holds the persisted repeat mode under the key REPEAT_MODE.
	 */
	private static final String REPEAT_MODE_PREFS_NAME = "syvito.somali.SoundBoardActivity";
	/**
	 * Keys in this activity's private preferences that savePlaylistState writes;
	 * restoreScrollPosition reads PREFS_TOP back.
	 */
	private static final String PREFS_TOP = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";

	/**
	 * Launch extras: onCreate reads the auto-play track index, defaulting to -1 for none.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * One day. onCreate passes 0 instead when the track info dialog was showing or pending before
	 * a restart.
	 */
	private static final long MAX_PLAYLIST_AGE_MS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Gates the download entries of the track context menu. It is static, so every instance of
	 * this screen shares one value.
	 */
	private static boolean downloadsEnabled;

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Created in onStart only while null and unregistered and nulled in onStop, so each start
	 * registers exactly one fresh set of receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private CacheStore cacheStore;
	/**
	 * At most one sync is tracked; startCacheSync cancels the previous one before it starts
	 * another.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set by the service connections, so both stay null until binding completes and every use
	 * checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Replaced when the manager loads or expands a playlist, and swapped for the audio service's
	 * own instance when that service already plays the same playlist.
	 */
	private Playlist playlist;

	private View trackInfoView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Live-stream URL that isNewHtml refuses to fetch; it is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadStatusUrl;
	/**
	 * Track whose info is being fetched. A non-null value means the progress dialog is pending,
	 * and it is saved as a Parcelable so the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info loader; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	ItemTask infoTask;
	/**
	 * Texts for the track info dialog; onPrepareDialog hides each section whose value is null or
	 * empty.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	private String statusText;
	int trackInfoScrollY;
	private int displayRotation = -1;
	boolean showingTrackInfo;
	/**
	 * Set when the refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action is kept in the options menu; true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set true when state is handed over for a configuration change and reset to false in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Which ringtone action, and for which track, waits on a permission answer. -1 means nothing
	 * waits, and both fields are always reset together.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	private int toolbarColor;
	/**
	 * -1 until onCreate fetches the swatch colour; passed to Catalog.getTitle when building share
	 * text.
	 */
	int colorTheme = -1;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * One Toast reused by setRepeatMode, so repeated taps replace the text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	private int defaultFlagsA = -536870913;
	private int defaultFlagsB = -536870913;

	/**
	 * Context menu group ids. Each entry is added with the action as its group and the track index
	 * as its item id, and onContextItemSelected switches on the group, so all values must stay
	 * distinct; group 4 is the share entry.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

	private static final int SHOW_TRACK_INFO = 6;
	private static final int DOWNLOAD = 12;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int STREAM_TRACK = 14;
	private static final int PLAY_TRACK = 15;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int REWIND_TRACK = 18;
	private static final int DELETE_FILE = 19;

	/**
	 * bindingStarted is set before bindService so onStart does not bind twice while a connection
	 * is pending; bound is set only once the connection arrives.
	 */
	private boolean audioBound = false;
	private boolean cacheBound;
	private boolean audioBindingStarted = false;
	private boolean cacheBindingStarted;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the UI thread; loader callbacks post dialog changes through it
	 * so they run on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index from the launching intent. Whichever of updateAdapter or the audio connection
	 * first has both a playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once a playlist and the service are both present; onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * Wraps createPlayIntent in a service PendingIntent, used as the action the cache service gets
	 * for download-and-play. Callers pass a fresh request code because PendingIntents that differ
	 * only in their extras would otherwise be treated as the same one.
	 */
	static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for the audio service carrying the track index, the playlist id, the
	 * playlist manager's action prefix, an optional title, and a PendingIntent that asks the
	 * manager to load PLAYLIST_FILENAME.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("syvito.somali.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("syvito.somali.extra.TRACK_INDEX", index);
		intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			String playlistId = playlist.id;
			intent.putExtra("syvito.somali.extra.PLAYLIST_ID", playlistId);
		}

		String prefix = Podcast9919_PlaylistManager.getActionPrefix();
		intent.putExtra("syvito.somali.extra.PLAYLIST_MANAGER_PREFIX", prefix);

		// The title extra is left out when it is null or empty.
		if (title != null && ! title.isEmpty())
			intent.putExtra("syvito.somali.extra.TITLE", title);

		Intent load = Podcast9919_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// A new request code per call keeps this load PendingIntent from being matched to one
		// created earlier.
		int requestCode = IdGenerator.nextId();
		PendingIntent pending = PendingIntent.getService(context, requestCode, load, 0);
		intent.putExtra("syvito.somali.extra.PLAYLIST_LOAD_INTENT", pending);

		return intent;
	}

	/**
	 * id is the track index. For a remote track with no local or cached copy, the entries depend
	 * on the cache record and the player's live state. For a local or cached track they depend on
	 * playlist.state. With no cache service bound, only share is added, and nothing at all is
	 * added for an invalid index or a missing playlist.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem audioItem = playlist.getItem(id);

			if (audioItem != null)
				menu.setHeaderTitle(audioItem.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null) {
				// Remote, not a local file, and no cached copy: offer network actions.
				if (audioItem != null && audioItem.isRemote() && ! audioItem.isLocalFile() && ! cacheService.hasCachedFile(audioItem.uri)) {
					if (downloadsEnabled) {
						String url = audioItem.uri;
						CacheItem.CacheStatus status;

						// Download is offered only when the record is not queued, downloading,
						// downloaded or playing, for example when it is NONE or STOPPED.
						boolean canDownload = cacheService != null
								&& (status = cacheService.getItemState(url)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;

						if (canDownload) {
							// Download-and-play is hidden while the track is streaming; a plain
							// download is still offered.
							if (cacheService.getItemState(audioItem.uri) !=
									CacheItem.CacheStatus.STREAMING) {
								menu.add(DOWNLOAD_AND_PLAY, id, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(DOWNLOAD, id, 0, R.string.audio_context_menu_download);
						}
					}

					String url = audioItem.uri;
					boolean isDownloading = cacheService != null
							&& cacheService.getItemState(url) == CacheItem.CacheStatus.DOWNLOADING;

					if (isDownloading) {
						menu.add(CANCEL_DOWNLOAD, id, 0, R.string.audio_context_menu_cancel_download);
					}

					String audioUrl = audioItem.uri;
					CacheItem.CacheStatus streamStatus;

					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = cacheService != null
							&& (streamStatus = cacheService.getItemState(audioUrl)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;

					if (canStream) {
						menu.add(STREAM_TRACK, id, 0, R.string.audio_context_menu_stream);
					}

					// For the current track of the service's playlist, pause and stop follow the
					// player's live state, and rewind appears once its position is past 0.
					boolean isCurrentPlaylist = audioService != null && playlist.isSame(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrent(id);

					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(PAUSE_TRACK, id, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_TRACK, id, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(REWIND_TRACK, id, 0, R.string.audio_context_menu_rewind);
						}
					}
					else {
						// For any other track, rewind depends on the playback position saved in
						// the cache record.
						if (cacheService.getItemPosition(audioItem.uri) > 0) {
							menu.add(REWIND_TRACK, id, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else {
					boolean isCurrentPlaylist = audioService != null && playlist.isSame(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrent(id);
					// In this branch the state comes from playlist.state, which
					// restorePlaylistState copies from the service when a playlist is loaded.
					AudioService.PlaybackState playbackState = playlist.state;

					// Play is offered for every track except the current one while it is playing.
					if (! isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(PLAY_TRACK, id, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						// Preparing counts as playing, so pause is already offered while playback
						// starts up.
						boolean playing = playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing;

						if (playing) {
							menu.add(PAUSE_TRACK, id, 0, R.string.audio_context_menu_pause);
						}

						boolean canStop = playbackState != AudioService.PlaybackState.Stopped;

						if (canStop) {
							menu.add(STOP_TRACK, id, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(REWIND_TRACK, id, 0, R.string.audio_context_menu_rewind);
						}
					}
					else {
						if (audioItem != null && cacheService.getItemPosition(audioItem.uri) > 0) {
							menu.add(REWIND_TRACK, id, 0, R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only when a cached file exists for the track.
					if (audioItem != null && cacheService.hasCachedFile(audioItem.uri)) {
						menu.add(DELETE_FILE, id, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is offered for any valid index whenever sharing is enabled, independent of the
			// cache branches above.
			if (shareEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Builds the text inside the listening_to string: the title, then artist, album and date in
	 * parentheses joined by ", ", then the URI. For example, title "Ep", artist "Ann" and album
	 * "Talks" give "Ep (Ann, Talks) " followed by the URI. Without a title only the URI is used,
	 * and a null item leaves the inner text empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {

			String title = audioItem.title;

			if (title == null || title.length() <= 0) {
				String url = audioItem.uri;

				if (url != null && url.length() > 0)
					nowPlaying = audioItem.uri;
			}
			else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String dateString = audioItem.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;

				if (hasArtist || hasAlbum || hasDate) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", ";
							title += album;
						}

						if (hasDate) {
							// Dates are parsed from the item's pubDate string and formatted as an
							// abbreviated date without a time.
							Date date = DateParser.parse(dateString);
							String dateText = DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
							);
							title += ", ";
							title += dateText;
						}

					}
					else if (hasAlbum) {
						title += album;

						if (hasDate) {
							Date date = DateParser.parse(dateString);
							String dateText = DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
							);
							title += ", ";
							title += dateText;
						}

					}
					else if (hasDate) {
						Date date = DateParser.parse(dateString);
						String dateText = DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
						);
						title += dateText;
					}

					title += ")";
				}

				// Puts a space between the title part and the URI that follows.
				if (title.length() > 0)
					title += " ";

				nowPlaying = title + audioItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Reacts to cache service broadcasts: a status change redraws the list, a deletion of a track
	 * in this playlist shows a toast, loading either cache file restarts the sync, and an error
	 * with a message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("syvito.somali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("syvito.somali.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOf(fromUri);
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int which = playlist.indexOf(fromUri);

					if (which != -1)
						Toast.makeText(Podcast9919.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("syvito.somali.extra.FILENAME");

				// Only the two cache files this screen uses trigger a resync; loads of other cache
				// files are ignored.
				if (fileName != null && (fileName.equals(BASE_CACHE_FILENAME)
							|| fileName.equals(CACHE_FILENAME))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
				
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast9919.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service plays this screen's playlist. A state
	 * change redraws the rows, a position change moves the seek bar and the time label, and an
	 * error message replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isPlayingThisPlaylist())
				return;

			if ("syvito.somali.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("syvito.somali.extra.STATE");
				int playerType = intent.getIntExtra("syvito.somali.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("syvito.somali.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("syvito.somali.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeInSongString = TimeFormat.formatTime(position);

					// Looked up lazily because onStop and playTrack drop the cached view
					// references.
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(timeInSongString);
					}
				}
			} else if ("syvito.somali.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Also stores the text in statusText, which onSaveInstanceState saves and onCreate re-applies,
	 * so the message survives recreation.
	 */
	private void setTrackTitle(String message) {
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	}

	/**
	 * The group id picks the action and the item id is the track index. An item id of -1 goes
	 * straight to super. Every known group marks the event handled even when it changed nothing,
	 * so super sees only unknown groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		
		if (id != -1) {
			id = item.getGroupId();

			switch (id) {
				// Stores the item and shows the progress dialog; onPrepareDialog for that dialog
				// starts the actual info loader.
				case SHOW_TRACK_INFO:
					if (playlist != null) {
						int itemIndex = item.getItemId();
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_ID_TRACK_REQUESTED);
						}
					}

					handled = true;
					break;
				// Setting a sound needs two grants in turn: permission to write system settings,
				// then external storage access in setRingtoneWithPermission.
				case SET_RINGTONE:
					int ringtoneIndex = item.getItemId();
					if (ringtoneAllowed && ringtoneIndex != -1) {

						// First we have to check if the app has permission to write system settings.

						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_RINGTONE, ringtoneIndex);
						}
						else {

							// If not, we have to request that permission ourselves.

							requestWriteSettingsPermission(SET_RINGTONE, ringtoneIndex);
						}
					}

					handled = true;
					break;
				case SET_NOTIFICATION:
					int notificationIndex = item.getItemId();
					if (notificationAllowed && notificationIndex != -1) {

						// First we have to check if the app has permission to write system settings.

						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_NOTIFICATION, notificationIndex);
						}
						else {

							// If not, we have to request that permission ourselves.

							requestWriteSettingsPermission(SET_NOTIFICATION, notificationIndex);
						}
					}

					handled = true;
					break;
				case SET_ALARM:
					int alarmIndex = item.getItemId();
					if (alarmAllowed && alarmIndex != -1) {

						// First we have to check if the app has permission to write system settings.

						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_ALARM, alarmIndex);
						}
						else {

							// If not, we have to request that permission ourselves.

							requestWriteSettingsPermission(SET_ALARM, alarmIndex);
						}
					}

					handled = true;
					break;

				// Shares one track's now-playing text as plain text, or toasts an error when there
				// is no playlist or the item is missing.
				case 4:
					if (shareEnabled) {
						int itemId = item.getItemId();
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to, Catalog.getTitle(this, colorTheme));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								int messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						}
						else {
							int messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}

					handled = true;
					break;

				case DOWNLOAD:
					if (playlist != null) {
						int itemIndex = item.getItemId();
						AudioItem audioItem = playlist.getItem(itemIndex);

						// Live streams are never downloaded. With the cache service bound the
						// download starts directly; otherwise a DOWNLOAD intent with autoplay off
						// starts the service.
						if (audioItem != null && audioItem.isRemote() && ! audioItem.source.isLiveStream()) {
							if (cacheService != null)
								cacheService.startDownload(audioItem.uri, false);
							else {
								Intent intent = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
								intent.putExtra("syvito.somali.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					handled = true;
					break;
				case DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						int itemIndex = item.getItemId();
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null && audioItem.isRemote() && ! audioItem.source.isLiveStream()) {
							// Each download gets its own request code, so every pending auto-play
							// intent stays distinct.
							int requestCode = IdGenerator.nextId();
							PendingIntent pending = createPendingPlayIntent(this, playlist, itemIndex, audioItem.title, requestCode);

							// With the cache service bound the play intent is passed as the
							// download's auto-play option; otherwise it travels in the DOWNLOAD
							// intent with autoplay set to true.
							if (pending != null) {
								if (cacheService != null)
									cacheService.startDownloadWithOptions(audioItem.uri, false, true, pending);
								else {
									Intent downloadIntent = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY", true);
									downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY_INTENT", pending);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();

								Analytics.trackEvent("Podcast", "Play", "Podcast9919");
							}
							else {
								int messageResId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
							}
						}
					}

					handled = true;
					break;
				case CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						int itemIndex = item.getItemId();
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}

					handled = true;
					break;
				case STREAM_TRACK:
				// Stream and play share one path through playTrack.
				case PLAY_TRACK: {
					playTrack(item.getItemId());

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.trackEvent("Podcast", "Play", "Podcast9919");
					handled = true;
					break;
				}
				// Pause and stop act only when the chosen track is the current track of the
				// playlist the service is playing; otherwise the entry does nothing.
				case PAUSE_TRACK:
					if (audioService != null && playlist != null) {
						boolean isSame = playlist.isSame(audioService.getPlaylist());
						int itemIndex = item.getItemId();

						if (isSame && playlist.isCurrent(itemIndex)) {
							audioService.playerType = 2;
							audioService.setUserRequested(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					handled = true;
					break;
				case STOP_TRACK:
					if (audioService != null && playlist != null) {
						boolean isSame = playlist.isSame(audioService.getPlaylist());
						int itemIndex = item.getItemId();

						if (isSame && playlist.isCurrent(itemIndex)) {
							audioService.playerType = 2;
							audioService.setUserRequested(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					handled = true;
					break;
				// For the active track the player seeks to 0 and, with a bound cache service, the
				// cache record's position is set to 0. Other tracks are rewound only through the cache
				// service. The list refreshes only when something was rewound.
				case REWIND_TRACK:
					if (audioService != null && playlist != null) {
						boolean isSame = playlist.isSame(audioService.getPlaylist());
						int itemIndex = item.getItemId();
						boolean rewound = false;

						if (isSame && playlist.isCurrent(itemIndex)) {
							audioService.playerType = 2;
							audioService.setUserRequested(true);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemPosition(playlist.getUrl(itemIndex), 0);
							}

							rewound = true;
						}
						else if (cacheService != null) {
							cacheService.setItemPosition(playlist.getUrl(itemIndex), 0);
							rewound = true;
						}

						if (rewound) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				// Removes the cached copy through the bound service, or with a DELETE intent when
				// the service is not bound.
				case DELETE_FILE:
					if (playlist != null) {
						int itemIndex = item.getItemId();
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							if (cacheService != null)
								cacheService.deleteCacheFile(audioItem.uri);
							else {
								Intent intent = new Intent("syvito.somali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					handled = true;
					break;
			}
		}
		
		if (! handled)
			handled = super.onContextItemSelected(item);
		
		return handled;
	}

	/**
	 * The playlist is handed to the manager through its static setter rather than the intent, and
	 * it is set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("syvito.somali.Podcast9919.PlaylistManager.action.SAVE", null, this, Podcast9919_PlaylistManager.class);
		intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast9919_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist and cache store, then
	 * restores the scroll position. Auto-play runs only once the service is bound, and only when
	 * it is stopped or paused on another playlist. For example, with autoPlayTrack 3 and the
	 * service paused on this playlist, nothing plays but the index is still cleared.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast9919));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (cacheService != null) {
					adapter.setCacheStore(cacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Scrolls to the saved top row, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt(PREFS_TOP, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when there is none (an empty list, or a row
	 * taller than the screen), together with the playlist's state name and current index. commit
	 * writes synchronously before the activity pauses.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (topIndex == RecyclerView.NO_POSITION)
				topIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(PREFS_TOP, topIndex);

					if (playlist != null) {
						editor.putString(PREFS_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("syvito.somali.Podcast9919.PlaylistManager.action.LOAD", null, this, Podcast9919_PlaylistManager.class);
		intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("syvito.somali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Follows the manager's replies. LOADED adopts the playlist, reapplies the stored repeat and
	 * shuffle modes, syncs it with the player, redraws and saves it. NOT_LOADED falls back to
	 * expanding the playlist. EXPANDED does the same as LOADED without saving and also stops the
	 * spinner. ERROR_EXPANDING only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous playlist.
				boolean playAudio = audioService != null
					&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Podcast9919_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restorePlaylistState(playlist);

					updateAdapter();

					savePlaylist();

					if (playAudio && playlist != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playAudio = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Podcast9919_PlaylistManager.getCurrentPlaylist();

				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restorePlaylistState(playlist);

					updateAdapter();

					if (playAudio && playlist != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if ("syvito.somali.Podcast9919.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("syvito.somali.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException when the status string names no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Syncs a newly loaded or expanded playlist with the bound audio service, then hands it to
		 * the service. Both callers assign the new playlist to the activity first, so loadedPlaylist
		 * and Podcast9919.this.playlist are the same object here. Without a bound service nothing
		 * happens.
		 */
		private void restorePlaylistState(Playlist loadedPlaylist) {
			if (audioService != null && loadedPlaylist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null) {
					Playlist.checkState();
					boolean isEqualPlaylist = servicePlaylist.isEqualTo(Podcast9919.this.playlist);

					// When the playlists are not equal but the same, the service's current index
					// is kept only if it still points at the item the service is playing.
					// Otherwise that item is looked up in the loaded list, first as an item and
					// then by URI. For example, a service at index 4 whose item now sits at index
					// 2 sets the loaded playlist to 2.
					if (! isEqualPlaylist) {
						boolean isSamePlaylist = servicePlaylist.isSame(loadedPlaylist);

						// A different playlist returns here, so the service keeps its own playlist
						// untouched.
						if (! isSamePlaylist) {
							return;
						}

						int indexToUse = servicePlaylist.getCurrentIndex();

						if (indexToUse == -1 || ! AudioItem.areSame(servicePlaylist.getItem(indexToUse), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();

							if (currentItem != null) {
								indexToUse = loadedPlaylist.indexOf(currentItem);

								if (indexToUse == -1)
									indexToUse = loadedPlaylist.indexOf(currentItem.uri);
							}
							else {
								indexToUse = -1;
							}
						}

						if (loadedPlaylist.isValidIndex(indexToUse)) {
							loadedPlaylist.setCurrentIndex(indexToUse);
						}
					}

					// Runs whenever the service had a playlist, so the loaded list shows the
					// player's real state in the context menus.
					loadedPlaylist.state = audioService.getPlaybackState();
				}

				audioService.setPlaylist(loadedPlaylist);
				audioService.playerType = 2;
			}

		}
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
	 * the service only while it plays this playlist; otherwise they just move the local cursor and
	 * redraw. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("syvito.somali.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.trackEvent("Podcast", "Play", "Podcast9919");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When another playlist is playing, moving the local cursor leaves that playback
				// alone.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AddMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int messageId;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					messageId = R.string.audio_shuffle_is_on;
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					messageId = R.string.audio_shuffle_is_off;
				}

				String message = getString(messageId);
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				String message;

				switch (repeatMode) {
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
				}
			}
		}
	}

	/**
	 * The mode setRepeatMode stored, OFF when none is.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(REPEAT_MODE_PREFS_NAME, MODE_PRIVATE);
		return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Applies the mode to the service and the playlist, then persists it under REPEAT_MODE. The
	 * toast appears only for a non-empty message, so the options menu, which passes null, changes
	 * the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		final SharedPreferences.Editor editor;

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences(REPEAT_MODE_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffle == null) {
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			}
			else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	private static String getEventName() {
		String eventName = "Podcast".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * May be called from a loader callback. The task and pending item are cleared at once, while
	 * the dialog swap is posted to the main handler and opens the info dialog scrolled to the top.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackResult track) {
		infoTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_TRACK_REQUESTED);
					setTrackInfo(item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * With a non-empty TrackResult, the title gets the stream title appended and the description
	 * becomes five lines: online status, listeners, peak, maximum and bitrate; a status of 0 reads
	 * as offline. Otherwise only the item title is used. Artist, album and year are always
	 * cleared, so live streams never show those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackResult track) {
		String description;

		if (track != null && track != TrackResult.empty()) {
			String newline = System.getProperty("line.separator");
			String trackInfo = track.getStreamTitle();
			// The stream title is placed under the item title after a blank line, and only when it
			// is non-empty.
			infoTitle = trackInfo.length() > 0 ? item.title + newline + newline
					+ trackInfo : item.title;

			int statusStringId = track.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			String onlineString = getString(statusStringId);
			String listenersString = getString(R.string.metadata_current_listeners,
					track.currentListeners, track.uniqueListeners);
			String peakString = getString(R.string.metadata_peak_listeners, track.peakListeners);
			String maxListenersString = getString(R.string.metadata_max_listeners, track.maxListeners);
			String bitrateString = getString(R.string.metadata_bitrate, track.bitrate);

			description = onlineString + newline;
			description += listenersString + newline;
			description += peakString + newline;
			description += maxListenersString + newline;
			description += bitrateString;
		}
		else {
			infoTitle = item.title;
			description = "";
		}

		infoShoutcast = description;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * A null URL, or one equal to lastBadStatusUrl, is not fetched; onPrepareDialog shows an empty
	 * result for it instead.
	 */
	private boolean isNewHtml(String url) {
		boolean newHtml = url != null && ! url.equals(lastBadStatusUrl);

		return newHtml;
	}

	/**
	 * Both ways of closing the info dialog clear showingTrackInfo, so saved state stops reopening
	 * it. Cancelling the progress dialog cancels the loader and removes the dialog, so the next
	 * request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Context context = this;

		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(context);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			case DIALOG_ID_TRACK_REQUESTED:
				dialog = new ProgressDialog(context);
				ProgressDialog pd = (ProgressDialog)dialog;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);

							infoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_ID_TRACK_REQUESTED);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when their
	 * value is non-empty, and the title falls back to a placeholder. For the progress dialog, the
	 * loader is chosen here: the HTML loader for live streams, the asset loader for assets, and
	 * the URL loader otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// Preparing the dialog while showingTrackInfo is false leaves its views unchanged.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					String text = infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title);

					if (title != null) {
						title.setText(text);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistDivider != null)
							artistDivider.setVisibility(View.VISIBLE);

						if (artistTextView != null) {
							text = infoArtist;
							artistTextView.setText(text);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistDivider != null)
							artistDivider.setVisibility(View.GONE);

						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumDivider != null)
							albumDivider.setVisibility(View.VISIBLE);

						if (albumTextView != null) {
							text = infoAlbum;
							albumTextView.setText(text);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumDivider != null)
							albumDivider.setVisibility(View.GONE);

						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							text = infoYear;
							yearTextView.setText(text);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutCastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutCastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutCastHeading != null) {
							shoutCastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutCastDivider != null) {
							shoutCastDivider.setVisibility(View.VISIBLE);
						}

						if (shoutCastTextView != null) {
							text = infoShoutcast;
							shoutCastTextView.setText(text);
							shoutCastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutCastHeading != null) {
							shoutCastHeading.setVisibility(View.GONE);
						}

						if (shoutCastDivider != null) {
							shoutCastDivider.setVisibility(View.GONE);
						}

						if (shoutCastTextView != null) {
							shoutCastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							text = infoDescription;
							descriptionTextView.setText(text);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted Runnable so it runs
							// after the text has been laid out.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

				break;
			
			case DIALOG_ID_TRACK_REQUESTED:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;

					if (item.source.isLiveStream()) {
						String url = item.uri;

						// A URL equal to lastBadStatusUrl skips the network fetch and opens the
						// dialog with an empty result.
						if (isNewHtml(url)) {
							pendingItem = item;
							PlaybackListener delegate = new PlaybackListener() {
								@Override
								public void onResponse(String url, int code) {
								}

								@Override
								public void onTrackResult(TrackResult result) {
									showTrackInfoDialog(item, result);
								}
							};
							HtmlInfoLoader loader = new HtmlInfoLoader(delegate);
							infoTask = loader;
							loader.execute(url);
						}
						else {
							showTrackInfoDialog(item, TrackResult.empty());
						}
					}
					else {
						String fileName = item.uri;
						pendingItem = item;
						// An empty or missing title falls back to the item's own title; the stream
						// section is cleared because file tags have none.
						TrackInfoListener delegate = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								String title = info != null ? info.title : null;
								String album = info != null ? info.album : null;
								String artist = info != null ? info.artist : null;
								String year = info != null ? info.year : null;
								infoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_ID_TRACK_REQUESTED);
								infoTitle = title != null && title.length() > 0 ? title : item.title;
								infoAlbum = album;
								infoArtist = artist;
								infoYear = year;
								infoShoutcast = "";
								infoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_ID_TRACK_INFO);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(delegate);
							infoTask = assetTask;

							try {
								String folder = playlist.folder;

								// Asset paths are relative to the playlist folder; for example,
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								if (folder != null && ! "".equals(folder))
									fileName = folder + "/" + fileName;

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(afd);
							}
							catch (IOException ioe) {
								ioe.printStackTrace();
								infoTask = null;
								pendingItem = null;
								
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_ID_TRACK_REQUESTED);
											setTrackInfo(item, TrackResult.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_ID_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							UrlInfoTask trackTask = new UrlInfoTask(delegate);
							infoTask = trackTask;
							trackTask.execute(fileName);
						}
					}
				}
				else {
					// Without a pending item, for example after a restore that had none, the
					// progress dialog is simply removed.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_ID_TRACK_REQUESTED);
							}
						});
					}
				}

				break;
		}
	}

	/**
	 * The share action is pinned to the toolbar when showShareAction is set and removed otherwise.
	 * The refresh item is kept only for expandable playlists, and a spinner requested earlier
	 * starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings = true;
		int sdkLevel = Build.VERSION.SDK_INT;

		if (sdkLevel >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}

		return writeSettings;
	}

	/**
	 * Records the pending action and asks the user first. OK opens the system write-settings
	 * screen for this package and the answer comes back in onActivityResult; cancel or any other
	 * button clears the pending action.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						requestIntent.setData(Uri.parse("package:" + "syvito.somali"));
						startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
				}
			}

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};

		showChoiceDialog(title, listener, cancelListener);
	}

	private void showChoiceDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		Context context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * On return from the settings screen, a granted permission resumes the pending action, which
	 * then goes on to the storage permission check.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the SET_* type, and pendingItemIndex supplies the track. The pending
	 * pair is cleared afterwards whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Records the pending action so the permission callback knows the track. With storage
	 * permission granted, the sound is set at once. Otherwise an explanation dialog is shown when
	 * Android asks for one, or the permission is requested directly with requestType as the
	 * request code.
	 */
	private void setRingtoneWithPermission(int requestType, final int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;

		if (hasPermission) {
			int type;

			switch (requestType) {
				case SET_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(itemIndex, type);
					break;
				case SET_NOTIFICATION:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(itemIndex, type);
					break;
				case SET_ALARM:
					type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(itemIndex, type);
					break;
			}

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
		else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestType as the code, so
								// onRequestPermissionsResult lands in the matching SET_* case.
								ActivityCompat.requestPermissions(
										Podcast9919.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};

				showChoiceDialog(title, clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType
				);
			}
		}
	}

	/**
	 * Refuses when external storage is not mounted, the playlist or item is missing, the item is a
	 * live stream, or the device has no phone and the ringtone type is asked for. Otherwise it
	 * hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		if (Podcast9919.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist != null && playlist.isValidIndex(itemIndex)
						? playlist.getItem(itemIndex)
						: null;

				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("syvito.somali.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("syvito.somali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("syvito.somali.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					int errorMessageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				}
			}
			else {
				int errorResId = R.string.error_no_playlist;
				Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns true when no TelephonyManager is available; a phone type of NONE means no telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			int phoneType = manager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
	 * type.
	 */
	private String getRingtoneTypeLabel(int type) {
		int id;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String result = getString(id);
		return result;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving one, then cancels the sync
	 * and unbinds the audio service. The cache store is detached from the adapter, and the cache
	 * save is requested before the cache service is unbound and nulled, since requestSave still
	 * needs it. Finally all receivers are unregistered and the view references are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (! Podcast9919_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBindingStarted) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindingStarted = false;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			AudioListAdapter listAdapter = (AudioListAdapter)adapter;
			listAdapter.setCacheStore(null);
		}

		AudioCacheService.requestSave(this, cacheService);

		if (cacheBindingStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingStarted = false;
			cacheService = null;
		}

		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable playlist, this catches up with what the manager did while the screen was
	 * stopped: EXPANDED triggers another expansion, and SAVED reloads the file with a one-day age
	 * limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast9919_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Saves the scroll position and the playlist's state and index each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaylistState();
		retainedInstance = false;
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Restores the dialog and status state, then reads the auto-play index. Unless the manager is
	 * already loading, an expandable playlist is loaded through the manager with the refresh
	 * action enabled; otherwise a MANUAL playlist is built from the resource arrays and attached
	 * right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast9919_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorTheme == -1) {
			colorTheme = Catalog.getSwatchColor(this);
		}

		// True when the track info dialog was showing or being prepared before a restart
		boolean trackInfoPending;

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_DESCRIPTION);
			showingTrackInfo = trackInfoPending;
			lastBadStatusUrl = savedInstanceState.getString(STATE_LAST_BAD_STATUS_URL);
			pendingItem = savedInstanceState.getParcelable(STATE_TRACK_REQUESTED);

			// A saved pending item also counts as pending track info, even when the dialog itself
			// was not showing.
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		pendingAutoPlay = false;

		if (! Podcast9919_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9919_track_types,
					R.array.Podcast9919_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(! showingTrackInfo && ! trackInfoPending ? MAX_PLAYLIST_AGE_MS : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast9919_track_files,
						R.array.Podcast9919_track_titles,
						R.array.Podcast9919_track_descriptions,
						R.array.Podcast9919_track_types);
				resourceBuilder.mode = Playlist.PlaylistMode.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.detailClassName = CLASS_TO_USE;
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		}
		else {
			// While the manager is still loading, the flags come from the saved state; only a
			// fresh start recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9919_track_types,
						R.array.Podcast9919_track_files);
			}

			if (Podcast9919_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}


	/**
	 * Binds the audio service and starts and binds the cache service once per start. When the
	 * cache is already bound, it reselects the base cache file and merges this screen's file, then
	 * registers any receivers that are missing.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (! audioBound && ! audioBindingStarted) {
			audioBindingStarted = true;

			Intent startIntent = new Intent("syvito.somali.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheBound && ! cacheBindingStarted) {
			cacheBindingStarted = true;

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			Intent intent = new Intent("syvito.somali.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			if (cacheBound && cacheService != null) {
				cacheService.setCurrentFile(BASE_CACHE_FILENAME);
				cacheService.mergeCacheFile(CACHE_FILENAME);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = null;

			filter = new IntentFilter("syvito.somali.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("syvito.somali.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("syvito.somali.AudioCache.broadcast.DELETED");
			filter.addAction("syvito.somali.AudioCache.broadcast.LOADED");
			filter.addAction("syvito.somali.AudioCache.broadcast.CANCELLED");
			filter.addAction("syvito.somali.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();

			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = null;

			filter = new IntentFilter("syvito.somali.broadcast.STATE_CHANGED");
			filter.addAction("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.somali.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.somali.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.somali.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = null;

			filter = new IntentFilter("syvito.somali.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.somali.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = null;

			filter = new IntentFilter("syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.somali.Podcast9919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.somali.Podcast9919.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * The info dialog's scroll offset is read from its live view only while the dialog is showing;
	 * otherwise no offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(STATE_TRACK_REQUESTED, pendingItem);
		}

		outState.putString(STATE_LAST_BAD_STATUS_URL, lastBadStatusUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_DESCRIPTION, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);
		outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(STATE_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Moves the playlist cursor, then plays only when the adapter has the item and the service is
	 * bound. The cache's saved position, when 0 or more, is sent as SEEK_TO; for example, track 2
	 * saved at 45000 resumes there. The title view reference is dropped so it is looked up again,
	 * and the service is rebound if the binding was lost.
	 */
	private void playTrack(int trackNo) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNo);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem;

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackNo);
		}
		else {
			audioItem = null;
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUserRequested(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syvito.somali.extra.TRACK_INDEX", trackNo);

			if (cacheService != null) {
				int savedPosition = cacheService.getItemPosition(audioItem.uri);

				if (savedPosition >= 0) {
					intent.putExtra("syvito.somali.extra.SEEK_TO", savedPosition);
				}
			}

			startService(intent);
			trackTitleView = null;

			if (! audioBound) {
				audioBindingStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Cancels any info loader before the activity goes away and drops the pending item and the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		int layoutId = R.layout.audio_main;

		setContentView(layoutId);
	}

	/**
	 * When the service has no playlist, or an empty one, it gets this screen's playlist. When it
	 * already plays the same playlist, the activity takes the service's instance so both share one
	 * current index and state. A different playlist is left alone. The sync then runs and any
	 * auto-play request is consumed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist reference = audioService.getPlaylist();
				boolean hadPlaylist = reference != null && reference.size() != 0;

				if (! hadPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUserRequested(true);
				}
				else if (playlist.isSame(reference)) {
					playlist = reference;
					audioService.playerType = 2;
					audioService.setUserRequested(true);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						AudioListAdapter listAdapter = (AudioListAdapter)adapter;
						listAdapter.setPlaylist(reference);
					}
				}

				startCacheSync();

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private void startCacheSync() {
		// A sync still running is cancelled, so onStop's cancel reaches every one started.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);

		cacheSyncTask = new CacheSyncTask();

		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Runs off the main thread and returns a Boolean telling whether any cache record changed;
	 * onPostExecute redraws the list only in that case. With the audio service bound it also
	 * reconciles playback states, and without it only the pinning is repaired.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// onStop and onDestroy null these fields while the loops may still run, so they are
			// read once.
			final AudioCacheService cacheService = Podcast9919.this.cacheService;
			final AudioService audioService = Podcast9919.this.audioService;
			boolean changed = false;

			if (playlist != null && cacheService != null) {
				boolean storageAvailable = NetworkChecker.isExternalStorageAvailable();
				boolean onUnmeteredNetwork = NetworkChecker.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isSame = playlist.isSame(audioService.getPlaylist());

					// When the service plays another playlist, isSame is false, so every later
					// current-track test below takes the not-current path.
					AudioItem currentItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int k = 0; k < count && ! isCancelled(); k++) {
						AudioItem audioItem = playlist.getItem(k);

						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);

							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);

								// A pinned record stays pinned only while external storage is
								// available and its cached file exists. Without storage, with no
								// file name, or with the file gone, it is unpinned.
								if (cacheItem.pinned) {
									boolean cachedFileExists = storageAvailable;

									if (cachedFileExists) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cachedFilePath = cacheService.getCachedFilePath(cacheItem.fileName);
											cachedFileExists = new File(cachedFilePath).exists();
										} else {
											cachedFileExists = false;
										}
									}

									if (! cachedFileExists) {
										cacheService.setItemPinned(url, false);
										changed = true;
									}
								}
								else {
									// A DOWNLOADED record that is not pinned gets pinned under the
									// same test, and otherwise falls back to NONE. For example,
									// a downloaded episode whose file is gone becomes NONE.
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cachedFileExists = storageAvailable;

										if (cachedFileExists) {
											if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachedFilePath = cacheService.getCachedFilePath(cacheItem.fileName);
												cachedFileExists = new File(cachedFilePath).exists();
											} else {
												cachedFileExists = false;
											}
										}

										if (cachedFileExists) {
											cacheService.setItemPinned(url, true);
										}
										else {
											cacheService.setItemState(url, CacheItem.CacheStatus.NONE);
										}

										changed = true;

									}
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued downloads resume only on a network that is up and not
								// metered; live sources are never downloaded.
								if (onUnmeteredNetwork && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && ! audioItem.source.isLiveStream()) {
										cacheService.startDownload(audioItem.uri, false);
									}
								}
								else {
									// Playing or streaming records for tracks the player is not on
									// now are set to STOPPED; for example, the previous episode
									// after the player has moved to the next one.
									if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
										if (! isSame || ! isCurrentItem) {
											cacheService.setItemState(url, CacheItem.CacheStatus.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current track's record mirrors the player: streaming while
							// playing becomes STREAMING, playing from a file becomes PLAYING, and
							// paused becomes PAUSED. A stopped player leaves the record as it is.
							if (isSame && isCurrentItem) {
								CacheItem.CacheStatus status = null;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
									else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								}
								else if (audioService.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
								}

								if (status != null) {
									cacheService.setItemState(url, status);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Same pinning repair as above, without any playback states because no player
					// is bound.
					int count = playlist.size();

					for (int k = 0; k < count && ! isCancelled(); k++) {
						AudioItem audioItem = playlist.getItem(k);

						if (audioItem != null) {
							String url = audioItem.uri;

							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);

								if (cacheItem.pinned) {
									boolean cachedFileExists = storageAvailable;

									if (cachedFileExists) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cachedFilePath = cacheService.getCachedFilePath(cacheItem.fileName);
											cachedFileExists = new File(cachedFilePath).exists();
										} else {
											cachedFileExists = false;
										}
									}

									if (! cachedFileExists) {
										cacheService.setItemPinned(url, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cachedFileExists = storageAvailable;

										if (cachedFileExists) {
											if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachedFilePath = cacheService.getCachedFilePath(cacheItem.fileName);
												cachedFileExists = new File(cachedFilePath).exists();
											} else {
												cachedFileExists = false;
											}
										}

										if (cachedFileExists) {
											cacheService.setItemPinned(url, true);
										}
										else {
											cacheService.setItemState(url, CacheItem.CacheStatus.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			}

			Object result = changed;
			return result;
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * A cancelled task never redraws, even when it had already changed records.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean)result;

			if (! isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Selects the shared base cache file and merges this screen's file, gives the cache to the
	 * adapter and starts a sync. If the player already plays this playlist, it is marked as user
	 * requested.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile(BASE_CACHE_FILENAME);
			cacheService.mergeCacheFile(CACHE_FILENAME);

			if (audioService != null) {
				boolean isSame = playlist != null
						&& playlist.isSame(audioService.getPlaylist());

				if (isSame)
					audioService.setUserRequested(true);
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				AudioListAdapter listAdapter = (AudioListAdapter)adapter;
				listAdapter.setCacheStore(cacheService);
			}

			startCacheSync();
		}

		// Detaches the cache from the adapter so the rows stop reading from it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				AudioListAdapter listAdapter = (AudioListAdapter)adapter;
				listAdapter.setCacheStore(null);
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean result = false;

		return result;
	}

	@Override
	protected void onToolbarSwatchReady (int swatch, int titleColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		boolean result = false;

		return result;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = parentChecker.isReachable(this, "material");

		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		boolean enabled = true;

		return enabled;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);

		return classes;
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, and does nothing until
	 * that view is known.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;

				currentTimeView.setVisibility(visibility);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	// Updates the seek bar and the elapsed time once a second while playing
	private Runnable updateSeekBarTask = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateSeekBarTask, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Seeds the manager with an empty playlist named PLAYLIST (MANUAL mode, repeat OFF), then
	 * starts EXPAND with the resource arrays, the file name and a request to save afterwards. The
	 * answer comes as EXPANDED or ERROR, and the spinner starts here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("syvito.somali.Podcast9919.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast9919_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST;
		builder.mode = Playlist.PlaylistMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailClassName = CLASS_TO_USE;
		Podcast9919_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("syvito.somali.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9919_track_files);
		intent.putExtra("syvito.somali.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9919_track_titles);
		intent.putExtra("syvito.somali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9919_track_descriptions);
		intent.putExtra("syvito.somali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9919_track_types);
		intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("syvito.somali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Negative indexes are ignored. The episode screen receives the playlist through the manager's
	 * static setter and the index as TRACK_INDEX, and it opens after the interstitial ad step.
	 */
	@Override
	public void onEpisodeSelected(final int which) {
		if (which < 0) {
			return;
		}

		final Intent intent = new Intent(this, Podcast9919_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", which);

		Podcast9919_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
	}

	/**
	 * The endless loop runs exactly once, because the break after the switch always ends it.
	 * Repeat items need a playlist, shuffle items are passed to super, and refresh saves the
	 * scroll state before it expands.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		for (;;) {
			Intent intent;

			switch (item.getItemId()) {

				case R.id.preferences:
					intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
					break;

				case R.id.refresh:
					savePlaylistState();
					expandPlaylist();

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.trackEvent("Podcast", "Refresh", "Podcast9919");

					break;

				case R.id.share:
					// Share text comes from the player's now-playing text plus the current URI, or
					// else from the playlist's current item, or else from the app title.
					String nowPlaying = "";

					if (audioService != null && audioService.hasTrack()) {
						String text = audioService.getNowPlayingText();

						// The no_track placeholder is ignored, so only a real now-playing text is
						// shared.
						if (text != null && text.length() > 0
								&& ! text.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, text);
						}

						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							if (nowPlaying.length() > 0)
								nowPlaying += " ";

							nowPlaying += audioItem.uri;
						}

					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();

						nowPlaying = buildNowPlayingText(audioItem);

					}

					if (nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.listening_to,
								Catalog.getTitle(this, colorTheme));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(intent);
					break;

				case R.id.repeat_mode_off:
					if (playlist != null)
						setRepeatMode(Playlist.RepeatMode.OFF, null);
					else
						handled = false;
					break;

				case R.id.repeat_mode_single:
					if (playlist != null)
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					else
						handled = false;
					break;

				case R.id.repeat_mode_all:
					if (playlist != null)
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					else
						handled = false;
					break;

				case R.id.shuffle_mode_on:
					handled = false;
					break;

				case R.id.shuffle_mode_off:
					handled = false;
					break;

				// Opens the current episode only while the player plays this playlist and it has a
				// current index; otherwise a toast explains that there is none.
				case R.id.goto_current_track:
					boolean isSame = playlist != null && audioService != null
								&& playlist.isSame(audioService.getPlaylist());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;

					if (! isSame || currentIndex == -1) {
						int messageId = R.string.no_current_track;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						break;
					}

					intent = new Intent(this, Podcast9919_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);

					Podcast9919_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);

					break;

				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}

					break;

				default:
					handled = false;
					break;
			}

			break;
		}

		if (! handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * The go-to-current-track item is visible only while the player plays this playlist and it has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			boolean hasPlaylist = playlist != null && audioService != null;

			if (hasPlaylist && playlist.isSame(audioService.getPlaylist())) {
				int which = playlist.getCurrentIndex();
				visible = which != -1;
			}

			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast9919_activity_title);

		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Podcast";

		return type;
	}
}
