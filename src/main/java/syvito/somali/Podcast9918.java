/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, sharing, ringtone
 * setting and a track info dialog for them. The playlist is either built in onCreate from resource
 * arrays or loaded or expanded by Podcast9918_PlaylistManager, whose local broadcasts arrive in
 * PlaylistManagerReceiver and install it through syncWithServicePlaylist and setupRecyclerAdapter.
 * onStart binds AudioService and AudioCacheService and registers four receivers, and onStop undoes
 * each of these. When either service connects, or a cache file finishes loading, CacheSyncTask
 * reconciles cached-file status on a background thread and refreshes the list. Row context menus
 * encode the action in the group id and the track index in the item id.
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

/**
 * Serves as click listener for the player buttons and as item and context menu listener for
 * AudioListAdapter, which receives this activity three times in its constructor.
 */
public class Podcast9918 extends AndromoActivity
	implements View.OnClickListener,
			AudioListAdapter.ItemClickListener,
			AudioListAdapter.ContextMenuListener,
			ActionCallbacks.ActionListener,
			ActionCallbacks.ActionPresenter {

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it.
	 * Preparing DIALOG_PROGRESS is also what starts the track info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Shared by all instances because it is static; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ActivityHelper reachabilityCheck = new AndromoActivity.ActivityHelper();

	// Track info
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
	 * view, and onPrepareDialog reapplies it in a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * These text fields are set by showTrackInfo, saved and restored through the instance state
	 * bundle, and read by onPrepareDialog, which hides any section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track info task
	AudioItem pendingTrackItem;
	/**
	 * The info task now running for pendingTrackItem. The progress dialog's cancel listener and
	 * onDestroy cancel it, and the result callbacks clear it.
	 */
	ItemTask currentTrackTask;
	/**
	 * Holds the uri of the most recent live stream whose lookup returned TrackResult.empty().
	 * isNewBadHtml compares against it so that the same uri is not fetched again.
	 */
	volatile String lastBadStatusUrl;

	// Playlist info
	private boolean playlistExpandable;
	/**
	 * Set in onCreate. onStart registers every receiver on it, and onStop unregisters them from
	 * it, so both depend on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The cache sync currently running, if any. startCacheSync replaces it and onStop cancels and
	 * clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * A value of -1 means not yet resolved. onCreate fills it from Catalog.getSwatchColor, and the
	 * share fallbacks pass it to Catalog.getTitle.
	 */
	int themeColor = -1;
	/**
	 * When true, playTrack(0) runs once the service is connected and the playlist is ready. Both
	 * setupRecyclerAdapter and onServiceConnected clear it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true while a configuration-change instance is being retained and reset to false in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Assigned in onCreate. Several handlers read its adapter without checking the view for null,
	 * so they rely on onCreate having set it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text shown through setTrackTitle. It is saved as "StatusText" and shown again in
	 * onCreate after recreation.
	 */
	private String statusText;
	/**
	 * Code 1, 2 or 3 selects ringtone, notification or alarm. The same number serves as context
	 * menu group id and permission request code. -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index that is waiting for the ringtone permission chain to finish. Every outcome of
	 * the chain resets it to -1.
	 */
	private int pendingRequestIndex = -1;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. showRefreshAction and
	 * hideRefreshAction expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the menu item existed.
	 * onCreateOptionsMenu starts the progress when it finds this true.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the refresh item stays in the options menu. It is set when the playlist is
	 * expandable and survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should show its content. The dialog's OK and cancel
	 * handlers clear it, and onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop null it so that the next call finds
	 * the current view again.
	 */
	private TextView trackTitleView;
	/**
	 * Updated only when onToolbarSwatchReady supplies a real colour, so -1 never overwrites an
	 * earlier value.
	 */
	private int toolbarColor;

	// Audio service
	private AudioService audioService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop unbinds. onStart binds only while both flags are
	 * false, so one bind is issued per start.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Audio cache
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as the audio service flags, for AudioCacheService. onStop also drops the
	 * service reference when it unbinds.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Ringtone
	private SetRingtoneReceiver setRingtoneReceiver;

	// Playlist manager
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it, and onServiceConnected
	 * swaps in the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private CacheStore cacheStore;

	// Context menu
	private Toast toast = null;
	private int seekPositionA = -536870913;
	private int seekPositionB = -536870913;
	/**
	 * Gate the ringtone, notification and alarm groups in onContextItemSelected. While a flag is
	 * false, choosing that group does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the share entry in the row context menu and its handler. shareMenuVisible gates the
	 * toolbar share item instead.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * Only the progress updates touch it, and they skip their work while it is null. onStop sets
	 * it back to null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;

	// Timers
	private boolean timeBlinkState = false;
	/**
	 * Created with the constructing thread's looper, which is the main thread for an activity, so
	 * posted runnables run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	// Intent extras
	private int autoPlayTrack = -1;

	// Rotation change tracking
	private int displayRotation = -1;

	/**
	 * Static, so its value is shared across instances. It gates the download entries that
	 * onCreateTrackContextMenu adds.
	 */
	private static boolean downloadAllowed;

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Wraps the play intent in a service PendingIntent for the cache service to fire after a
	 * download. Callers pass a fresh IdGenerator id as requestCode. With flags 0 an existing
	 * matching PendingIntent would be reused with its old extras, so distinct ids keep downloads
	 * apart.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title,
			int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, playlist id,
	 * manager prefix and an optional title. It also nests a PendingIntent that reloads
	 * "Podcast9918_playlist.json", so the service can rebuild the playlist without this activity.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("syvito.somali.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("syvito.somali.extra.TRACK_INDEX", index);
		intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("syvito.somali.extra.PLAYLIST_ID", playlist.id);
		}
		String prefix = Podcast9918_PlaylistManager.getPrefix();
		intent.putExtra("syvito.somali.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		if (title != null && !title.isEmpty()) {
			intent.putExtra("syvito.somali.extra.TITLE", title);
		}
		// Lets AudioService load the playlist by itself
		Intent playlistLoadIntent = Podcast9918_PlaylistManager.createLoadIntent(context, "Podcast9918_playlist.json");
		// Uses a new request code on each call so that nested load intents are not merged with one
		// another.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), playlistLoadIntent, 0);
		intent.putExtra("syvito.somali.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return intent;
	}

	/**
	 * Composes the share text as title, an optional parenthesised list of album, artist and date,
	 * then the uri. Example: title "Ep 1", no album, artist "Artist" and a pubDate give "Ep 1
	 * (Artist, <formatted date>) <uri>". With no title, only the uri is used. A null item yields
	 * an empty text inside the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.pubDate;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				// The parentheses are added only when at least one of album, artist or date is
				// present. Each later part gets a ", " separator only if something comes before
				// it.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveYear) {
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				if (title.length() > 0) {
					nowPlayingText = title + " ";
				}
				nowPlayingText += audioItem.uri;
			}
			else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// Every branch passes through the listening_to format string, including the empty case, so
		// callers get a non-empty string even for a null item.
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		// -1 means no swatch colour was found, and the earlier toolbar colour is kept.
		if (rgb != -1) {
			toolbarColor = rgb;
		}
	}

	/**
	 * Stores code and index before anything else, because the rationale dialog and
	 * onRequestPermissionsResult read them later. If storage write permission is already granted,
	 * it applies the ringtone at once; otherwise it asks, showing a rationale first when Android
	 * recommends one.
	 */
	private void requestRingtonePermission(int code, int index) {
		pendingRequestCode = code;
		pendingRequestIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
										// The request code is the pending code (1, 2 or 3), so
										// onRequestPermissionsResult can map the answer back to a
										// ringtone type.
										ActivityCompat.requestPermissions(Podcast9918.this, perms, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
							}
						});
			}
			else {
				String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(Podcast9918.this, perms, code);
			}
		}
		else {
			// Codes map to types as 1 ringtone, 2 notification and 3 alarm, the same mapping used
			// by onRequestPermissionsResult and the context menu groups.
			switch (code) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, accepting a saved copy up
	 * to cacheMillis old. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long cacheMillis) {
		Intent intent = new Intent("syvito.somali.Podcast9918.PlaylistManager.action.LOAD", null,
				Podcast9918.this, Podcast9918_PlaylistManager.class);
		intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", "Podcast9918_playlist.json");
		intent.putExtra("syvito.somali.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its button argument. Dismissing
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies the mode to the service and to the playlist, then stores its enum name under
	 * "REPEAT_MODE" in the preferences file that getRepeatModeDefault reads. A single Toast is
	 * reused, so rapid taps replace its text instead of queueing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("syvito.somali.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatModeDefault call already sees
				// the new mode.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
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
	 * Clears the task fields at once and then posts the dialog work to uiHandler, so the UI
	 * updates run on the main thread whichever thread calls this. With a stream title "Song",
	 * trackInfoTitle becomes the item title, two line breaks, and "Song". The listener statistics
	 * section is filled only for a non-empty result.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		currentTrackTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcastInfo = "";
					// Compares by reference with the instance that TrackResult.empty() returns,
					// which the callbacks pass to mean no stream data.
					if ((result == null) || (result == TrackResult.empty())) {
						trackInfoTitle = item.title;
					}
					else {
						String nl = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + result.getStreamTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A nonzero status picks the online label and zero picks the offline
						// label, followed by listener counts and bitrate on separate lines.
						shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
										getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
										getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
										getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are emptied, so onPrepareDialog hides those three
					// sections for every item shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewBadHtml(String uri) {
		// A null uri never counts as new. Any other uri counts as new unless it equals
		// lastBadStatusUrl.
		return (uri != null) && !uri.equals(lastBadStatusUrl);
	}

	private boolean cachedFileExists(String fileName) {
		// This is false while the cache service is unbound or the name is empty. CacheSyncTask
		// calls it off the main thread, so the field is read once.
		AudioCacheService cacheService = audioCacheService;
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Stores the text in statusText before updating the view, so the text is saved even when the
	 * view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Explains the need for the system write-settings permission and then opens that settings
	 * screen for this package. The screen's result comes back to onActivityResult with code 50,
	 * which continues the ringtone chain if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(int code, int index) {
		pendingRequestCode = code;
		pendingRequestIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:syvito.somali"));
								startActivityForResult(i, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	// Makes the given playlist match the one the audio service is playing
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				// Compares with the current field and not with newPlaylist. When the service
				// already holds an equal playlist, the index transfer is skipped. A playlist that
				// is not the same one as newPlaylist makes the method return without handing
				// anything to the service.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSame(newPlaylist)) {
						return;
					}
					int oldIndex = current.getCurrentIndex();
					// If the service's index no longer points at its playing item, the item is
					// looked up in the new list, first as an item and then by uri. Example: the
					// service is at 3 but its item now sits at 5 in the refreshed list, so 5 is
					// used.
					if ((oldIndex == -1) ||
							!AudioItem.areSame(current.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							oldIndex = newPlaylist.indexOf(audioItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldIndex)) newPlaylist.setCurrentIndex(oldIndex);
				}
				// This copies the live playback state so list rows and the episode menu, which
				// read playlist.state, match the service.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all, in which case newPlaylist is
			// handed over unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Marks index as current, takes the item from the adapter and, with the service available,
	 * sends a PLAY intent for it. A cached position of 0 or more is sent as the seek point. The
	 * service is bound here too if it was not already bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) item = (AudioItem) adapter.getItem(index);
		else item = null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUserRequested(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syvito.somali.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A negative position from the cache means none is stored, and playback then
				// starts without a seek.
				int seekTo = audioCacheService.getItemPosition(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("syvito.somali.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the play intent means onServiceConnected runs again once the
				// binding completes, including its autoplay checks.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones only, the device has telephony. Each failed check shows
	 * its own toast. On success SetRingtoneService does the work.
	 */
	private void setAsRingtone(int track, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLiveStream()) {	// No live streaming
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// Don't permit setting a ringtone if there is no telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("syvito.somali.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("syvito.somali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("syvito.somali.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other type throws
	 * IllegalArgumentException, and the callers here pass only those three constants.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
		return getString(stringId);
	}

	/**
	 * The mode setRepeatMode stored, OFF when none is.
	 */
	private Playlist.RepeatMode getRepeatModeDefault() {
		// Reads the same file and key that setRepeatMode writes. valueOf throws if the stored text
		// is not the name of a RepeatMode constant.
		SharedPreferences preferences = getSharedPreferences("syvito.somali.SoundBoardActivity", MODE_PRIVATE);
		return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private static String getAnalyticsEventPrefix() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast9918_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, using the key "material".
		return reachabilityCheck.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Overrides with an empty body and does not call super, so the base class's handling for this
	 * callback is skipped here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Publishes a playlist template with name, modes and detail class through the static
	 * setPlaylist, then starts the EXPAND action with the resource arrays the manager needs to
	 * build the items. The result arrives as PLAYLIST_EXPANDED or ERROR. The name built here is
	 * "Podcast9918/podcast_playlist_4".
	 */
	private void expandPlaylist() {
		// Launch the Playlist Manager service
		Intent managerIntent = new Intent("syvito.somali.Podcast9918.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast9918_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast9918" + '/' + "podcast_playlist_" + 4;
		builder.mode = Playlist.PlaylistMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatModeDefault();
		builder.detailClassName = "syvito.somali.Podcast9918_Episode";
		Podcast9918_PlaylistManager.setPlaylist(builder.build());
		managerIntent.putExtra("syvito.somali.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9918_track_files);
		managerIntent.putExtra("syvito.somali.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9918_track_titles);
		managerIntent.putExtra("syvito.somali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9918_track_descriptions);
		managerIntent.putExtra("syvito.somali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9918_track_types);
		managerIntent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", "Podcast9918_playlist.json");
		// Makes the manager save the expanded playlist itself, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist.
		managerIntent.putExtra("syvito.somali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist and cache
	 * store, then restores the saved scroll row. Autoplay runs only when both the playlist and the
	 * audio service are present; otherwise onServiceConnected handles it later.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					Podcast9918.this,
					Podcast9918.this,
					Podcast9918.this,
					playlist, audioCacheService, R.layout.podcast_list_row_podcast9918));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheStore(audioCacheService);
				}
			}
		}
		restoreListScroll();
		if ((playlist != null) && (audioService != null)) {
			// The explicit track plays only if the service is stopped, or paused on a different
			// playlist. The request is consumed either way, so it does not fire twice.
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean sameAsService = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			}
			else {
				// With nothing to autoplay, the method returns here and autoPlayPending is left
				// untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns SEQUENTIAL, because the default constant is not null. The playlist and service
	 * fallbacks run only when the default is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleDefault = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleDefault == null) {
			if (playlist != null) shuffleDefault = playlist.shuffleMode;
			else if (audioService != null) shuffleDefault = audioService.getShuffleMode();
			else shuffleDefault = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleDefault;
	}

	private void restoreListScroll() {
		// getPreferences is private to this activity and separate from the named file used for the
		// repeat mode.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example with one tall row on a short
			// screen. That case is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// playlist.state must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist that this screen shows.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23 the user must grant the system write-settings permission. Earlier releases
		// need no grant, so the result there is true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
		// device without it.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item does not exist yet, it records the request so onCreateOptionsMenu can start
	 * the progress once the item is created.
	 */
	private void showRefreshAction() {
		boolean startLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else {
			startLater = true;
		}
		startProgressOnReady = startLater;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	/**
	 * Hands the playlist over through the static setPlaylist before sending SAVE, since the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("syvito.somali.Podcast9918.PlaylistManager.action.SAVE", null, this,
				Podcast9918_PlaylistManager.class);
		intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", "Podcast9918_playlist.json");
		Podcast9918_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

//	************************************ Interface *************************************

	@Override
	public void onClick(View view) {
		// Play gives the service this playlist and plays its current index, or 0 with no playlist.
		// Pause and stop go straight to the service. Prev and next go to the service only when it
		// plays this playlist; otherwise they just move the list's selection.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("syvito.somali.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast9918");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AddMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
				// preference rather than from the playlist field.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("syvito.somali.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("syvito.somali.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound && (audioCacheService != null)) {
			// When the cache service is still bound, it reselects the shared cache file and merges
			// this screen's file into it, as onServiceConnected does on a new bind.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast9918_cache.dat");
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("syvito.somali.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("syvito.somali.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("syvito.somali.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("syvito.somali.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("syvito.somali.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("syvito.somali.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("syvito.somali.broadcast.STATE_CHANGED");
			serviceFilter.addAction("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("syvito.somali.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("syvito.somali.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("syvito.somali.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("syvito.somali.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("syvito.somali.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("syvito.somali.Podcast9918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("syvito.somali.Podcast9918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("syvito.somali.Podcast9918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("syvito.somali.Podcast9918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("syvito.somali.Podcast9918.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is written out on stop only when it is expandable and the manager is not
		// already saving it.
		if (playlistExpandable && !Podcast9918_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Tested with serviceBinding rather than serviceBound, so a bind that has been issued but
		// not yet connected is still released.
		if (serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
		// Runs before the cache service reference is cleared just below, so the save request still
		// gets the bound instance.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

//	************************* Activity ***********************************

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast9918_activity_title);
		// Prepare the list on which to show items
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = Catalog.getSwatchColor(this);
		}

		boolean restoring;
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadStatusUrl = state.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			restoring = (pendingTrackItem != null);
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressOnReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoring = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// The playlist is loaded or built here unless the manager is already loading or expanding it
		if (!Podcast9918_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast9918_track_types, R.array.Podcast9918_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long cacheMillis;
				// The max age passed is 0 while restoring or showing track info, and otherwise
				// DAY_IN_MILLIS, which is 86,400,000 ms, so a saved file up to a day old is
				// accepted.
				if (showingTrackInfo || restoring) {
					cacheMillis = 0;
				}
				else {
					cacheMillis = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(cacheMillis);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast9918" + '/' + "podcast_playlist_" + 4;
				// Non-expandable playlists are built here directly from the four resource arrays,
				// so the list is filled without a manager round trip.
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Podcast9918_track_files, R.array.Podcast9918_track_titles,
						R.array.Podcast9918_track_descriptions, R.array.Podcast9918_track_types);
				trackBuilder.mode = Playlist.PlaylistMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatModeDefault();
				trackBuilder.detailClassName = "syvito.somali.Podcast9918_Episode";
				playlist = trackBuilder.build();
				setupRecyclerAdapter();
			}
		}
		else {
			// The manager's broadcast delivers the playlist
			if (state == null) {
				// Only a fresh start recomputes expandability here. After recreation the saved
				// "PlaylistIsExpandable" and "NeedRefreshAction" values are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast9918_track_types, R.array.Podcast9918_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast9918_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets restoreListScroll return the list to the same row the next time the
		// adapter is set up.
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
		switch (code) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(code, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	@Override
	public void onActivityResult(int code, int result, Intent data) {
		// Result of the write-settings screen opened with code 50. If writing is now allowed and a
		// request is pending, the chain continues to the storage permission step; otherwise the
		// pending request is dropped.
		if (code == 50) { // Write Settings
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
					requestRingtonePermission(pendingRequestCode, pendingRequestIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(code, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are rechecked. A manager status of EXPANDED starts a new
		// expansion, and SAVED reloads the file with a one-day max age.
		if (playlistExpandable) {
			// Check if playlist file expired and needs to be rebuilt
			AdLoader.resume();
			PlaylistStatus status = Podcast9918_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingTrackItem != null) {
			// Keep the item whose info is being fetched
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadStatusUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change instance is being retained; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		if (currentTrackTask != null) {
			currentTrackTask.cancel(true);
			currentTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
						})
						.create();
				break;
			}
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTrackTask != null) {
							currentTrackTask.cancel(true);
							currentTrackTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text;
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							text = trackInfoTitle;
						}
						else {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so that the scroll is applied after the dialog has laid
								// out its text; scrolling before layout would have no height to
								// scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_PROGRESS: {
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if (item.source.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							PlaybackListener itemCallback = new PlaybackListener() {
								@Override
								public void onResponse(String url, int code) {
								}

								@Override
								public void onTrackResult(TrackResult result) {
									if (result != null) {
										if (result == TrackResult.empty()) {
											String lastBadUrl = lastBadStatusUrl;
											// lastBadStatusUrl holds the most recent uri that produced
											// TrackResult.empty(), and it survives recreation
											// through the "LastBad7Html" key.
											if ((lastBadUrl == null) || !lastBadUrl.equals(item.uri)) {
												lastBadStatusUrl = item.uri;
											}
										}
										pendingTrackItem = null;
										currentTrackTask = null;
										removeDialog(DIALOG_PROGRESS);
										showTrackInfo(item, result);
									}
								}
							};
							HtmlInfoLoader infoLoader = new HtmlInfoLoader(itemCallback);
							currentTrackTask = infoLoader;
							infoLoader.execute(item.uri);
						}
						else {
							// A uri already known to return empty skips the network and shows the
							// item's own information at once.
							showTrackInfo(item, TrackResult.empty());
						}
					}
					else {
						pendingTrackItem = item;
						TrackInfoListener itemCallback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A null result (unreadable file) still shows the dialog.
								pendingTrackItem = null;
								currentTrackTask = null;
								removeDialog(DIALOG_PROGRESS);
								// The dialog content comes from the item. TrackResult.empty()
								// makes showTrackInfo leave the listener statistics section empty.
								showTrackInfo(item, TrackResult.empty());
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(itemCallback);
							currentTrackTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist.folder;
								// Assets live under the playlist folder when it has one. Example:
								// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
								if ((folder != null) && !"".equals(folder)) uri = folder + "/" + uri;
								assetTask.execute(getAssets().openFd(uri));
							}
							catch (IOException e) {
								e.printStackTrace();
								// When the asset cannot be opened, the task fields are cleared, and
								// the progress dialog is closed and a toast shown with the uri that
								// failed from a posted runnable.
								currentTrackTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											Toast.makeText(Podcast9918.this,
													getString(R.string.invalid_uri, item.uri),
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						else {
							UrlInfoTask htmlLoader = new UrlInfoTask(itemCallback);
							currentTrackTask = htmlLoader;
							htmlLoader.execute(item.uri);
						}
					}
				}
				else {
					// Reached when the progress dialog is prepared with no item pending, for
					// example after an earlier fetch cleared it. A toast reports the failure.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Podcast9918.this, R.string.error_getting_track_info,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	// Setup the Options Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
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
			if (startProgressOnReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enabled;
			if (playlist != null && audioService != null) {
				boolean sameAsService = playlist.isSame(audioService.getPlaylist());
				enabled = sameAsService && (playlist.getCurrentIndex() != -1);
			}
			else {
				enabled = false;
			}
			menuItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Options Menu handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListScroll();
				expandPlaylist();
				getAnalyticsEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast9918");
			}
			break;
			case R.id.goto_current_track: {
				boolean sameAsService = false;
				int trackIndex = -1;
				if (playlist != null && audioService != null) {
					sameAsService = playlist.isSame(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
				}
				if (sameAsService && (trackIndex != -1)) {
					Intent intent = new Intent(this, Podcast9918_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast9918_PlaylistManager.setPlaylist(playlist);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = super.onOptionsItemSelected(item);
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = super.onOptionsItemSelected(item);
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = super.onOptionsItemSelected(item);
				}
			}
			break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				result = super.onOptionsItemSelected(item);
			}
			break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				result = super.onOptionsItemSelected(item);
			}
			break;
			case R.id.share: {
				String nowPlayingText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// A now-playing text equal to the no_track string counts as empty, though the
					// current item's uri may still be appended after it.
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)) ) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, Catalog.getTitle(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case R.id.preferences: {
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
			}
			break;
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index, and the group id selects the action.
		// onCreateTrackContextMenu adds items as menu.add(group, index, ...).
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Group ids here must match those used in onCreateTrackContextMenu. Groups 1 to 3 also
				// double as permission request codes.
				case 1:		// Ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:  // Notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3: // Alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, Catalog.getTitle(this, themeColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6: // Show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Setting the item before showDialog matters, because preparing the
							// progress dialog reads pendingTrackItem to start the fetch.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				case 13: // Cancel download
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Builds the play-after-download PendingIntent and passes it to the bound cache
				// service, or, when the service is unbound, sends a DOWNLOAD intent with AUTOPLAY
				// set. Live streams and local items are skipped.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isRemote()) {
							if (!audioItem.source.isLiveStream()) {   // No live streaming
								int requestCode = IdGenerator.nextId();
								PendingIntent pendingIntent =
										buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, pendingIntent);
									}
									else {
										Intent cacheIntent = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("syvito.somali.extra.AUTOPLAY", true);
										cacheIntent.putExtra("syvito.somali.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}
									getAnalyticsEventPrefix();
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Podcast", "Play", "Podcast9918");
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Same path as download-and-play, but without autoplay and without a
				// PendingIntent.
				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isRemote()) {
							if (!audioItem.source.isLiveStream()) {   // No live streaming
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false);
								}
								else {
									Intent cacheIntent = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("syvito.somali.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				case 14: // Stream and play
				case 15: // Play
					playTrack(index);
					getAnalyticsEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast9918");
					break;
				// Pause and stop act only when the selected row is the current item of the
				// playlist that the service is playing.
				case 16: // Pause
					if ((audioService != null) && (playlist != null) &&
							playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setUserRequested(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // Stop
					if ((audioService != null) && (playlist != null) &&
							playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setUserRequested(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// For the playing item it seeks the service to 0 and clears the stored position.
				// For other items it clears the stored position only, and only if the cache
				// service is bound. The list is refreshed whenever either case ran.
				case 18: // Rewind
					if ((audioService != null) && (playlist != null)) {
						boolean rewound = false;
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 2;
							audioService.setUserRequested(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getUrl(index), 0);
							}
							rewound = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getUrl(index), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes through the bound cache service, or sends a DELETE intent when unbound.
				// The DELETED broadcast then shows the toast.
				case 19: // Delete local file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCacheFile(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("syvito.somali.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default: {
					return super.onContextItemSelected(item);
				}
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Returning true marks the item as handled. Unknown groups and an item id of -1 go to the
		// base class instead.
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

//	********************** List item callbacks **********************

	@Override
	public void onEpisodeSelected(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast9918_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast9918_PlaylistManager.setPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if ((audioItem != null) && audioItem.isRemote() &&
						!audioItem.isLocalFile() && !audioCacheService.hasCachedFile(audioItem.uri)) {
					if (downloadAllowed) {
						CacheItem.CacheStatus status = audioCacheService.getItemState(audioItem.uri);
						// Downloading is offered unless the item is already queued, downloading,
						// downloaded or playing; download-and-play is also withheld while the item
						// is streaming.
						boolean isDownloadable = (status != CacheItem.CacheStatus.QUEUED) &&
								(status != CacheItem.CacheStatus.DOWNLOADING) &&
								(status != CacheItem.CacheStatus.DOWNLOADED) &&
								(status != CacheItem.CacheStatus.PLAYING);
						if (isDownloadable) {
							if (audioCacheService.getItemState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = audioCacheService.getItemState(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					// Put the Stream option *after* Download options
					CacheItem.CacheStatus streamStatus = audioCacheService.getItemState(audioItem.uri);
					boolean isStreamable = (streamStatus != CacheItem.CacheStatus.STREAMING) &&
							(streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
							(streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
							(streamStatus != CacheItem.CacheStatus.PLAYING);
					if (isStreamable) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					boolean buttonsEnabled = (audioService != null) &&
							playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index);
					if (buttonsEnabled && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Rewind for the playing item depends on the service's position. For other
					// items the else branch uses the position stored in the cache.
					if (buttonsEnabled && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getItemPosition(audioItem.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean buttonsEnabled = (audioService != null) &&
							playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index);
					AudioService.PlaybackState playbackState = playlist.state;
					if (!(buttonsEnabled && (playbackState == AudioService.PlaybackState.Playing))) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (buttonsEnabled) {
						if ((playbackState == AudioService.PlaybackState.Playing) ||
								(playbackState == AudioService.PlaybackState.Preparing)) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if ((audioItem != null) && (audioCacheService.getItemPosition(audioItem.uri) > 0)) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					if ((audioItem != null) && audioCacheService.hasCachedFile(audioItem.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED refreshes the
	 * list, POSITION_CHANGED updates the seek bar and time while the bar exists, and ERROR shows
	 * its message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore the broadcast if another playlist is playing
				return;
			}
			if ("syvito.somali.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("syvito.somali.extra.STATE");
				intent.getIntExtra("syvito.somali.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.somali.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentTime = intent.getIntExtra("syvito.somali.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormat.formatTime(currentTime));
					}
				}
			}
			else if ("syvito.somali.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE refreshes the list. LOADED for either of the two cache files starts a sync and
	 * refreshes the list. DELETED toasts only for uris found in this playlist, and ERROR toasts
	 * any non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Broadcasted when the cache status changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (playlist != null) {
						int deletedTrack = playlist.indexOf(fromUri);
						if (deletedTrack != -1) {
							Toast.makeText(Podcast9918.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.LOADED".equals(action)) {
				// The audio cache is loaded
				String fileName = intent.getStringExtra("syvito.somali.extra.FILENAME");
				if ((fileName != null) && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast9918_cache.dat")) ) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.ERROR".equals(action)) {
				// An error occurred in the cache service
				String errorMessage = intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast9918.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling here
		}
	}

	/**
	 * Installs a loaded or expanded playlist from the manager's static holder. NOT_LOADED falls
	 * back to expansion, and an ERROR with status ERROR_EXPANDING stops the refresh progress.
	 * valueOf throws if the STATUS extra is not a PlaylistStatus name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.Podcast9918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Evaluated before the playlist field is replaced, so it compares the service with
				// the old playlist. A service with no playlist counts as the same and receives the
				// new one.
				boolean sameAsService = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast9918_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored repeat mode and the default shuffle mode override whatever the
					// loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupRecyclerAdapter();
					// Playlist may have changed during load
					savePlaylist();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					Podcast9918.this.supportInvalidateOptionsMenu();
				}
			}
			else if ("syvito.somali.Podcast9918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Need to expand the playlist if possible
				expandPlaylist();
			}
			else if ("syvito.somali.Podcast9918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean sameAsService = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast9918_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupRecyclerAdapter();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					Podcast9918.this.supportInvalidateOptionsMenu();
				}
				// Progress stops here whether or not a playlist came back, so a null result does
				// not leave the spinner running.
				hideRefreshAction();
			}
			else if ("syvito.somali.Podcast9918.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("syvito.somali.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

// ******************************** Audio Service connection ***************************************************

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					if (playlist.isSame(current)) {
						// Use the service's Playlist object
						playlist = current;
						audioService.playerType = 2;
						audioService.setUserRequested(true);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUserRequested(true);
				}
				startCacheSync();
				// Autoplay runs here without the stopped-or-paused check that setupRecyclerAdapter
				// applies.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			Podcast9918.this.supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};


	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast9918_cache.dat");
			if ((audioService != null) && (playlist != null) &&
					(playlist.isSame(audioService.getPlaylist())) ) {
				audioService.setUserRequested(true);
			}
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// A disconnected cache service also clears cacheStore and detaches the
			// adapter's cache store.
			cacheStore = null;
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};

// ******************************** Timers ********************************************

	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	private void startCacheSync() {
		// A sync still running is cancelled, so onStop's cancel reaches every one started.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Copies the service position to the seek bar and time label, then reposts itself through the
	 * seek bar every 1000 ms while playing. A position of -1 shows "0:00". The loop ends when
	 * playback stops or the seek bar or service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormat.formatTime(currentTime));
						}
					}
					else {
						seekBar.setProgress(currentTime);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					boolean requeue = audioService.isPlaying();
					if (requeue) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

// ******************************** Utilities *****************************************

	// Brings the cache status of the playlist items up to date
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Object... args) {
			boolean changed = false;
			// onStop and onDestroy null these fields on the main thread while this loop may still
			// run, so each is read once here.
			AudioCacheService cacheService = audioCacheService;
			AudioService playerService = audioService;
			if ((playlist != null) && (cacheService != null)) {
				boolean filesAvailable = NetworkChecker.isExternalStorageAvailable();
				boolean onUnmeteredNetwork = NetworkChecker.isAutoDownloadEnabled();
				AudioItem currentItem;
				boolean samePlaylist;
				if (playerService != null) {
					samePlaylist = playlist.isSame(playerService.getPlaylist());
					// When the service plays another playlist, samePlaylist is false, so the final
					// state block is skipped for every item.
					currentItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int track = 0; (track < trackCount) && !isCancelled(); ++track) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean sameItem = audioItem.matches(currentItem);
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (!(filesAvailable && cachedFileExists(cacheItem.fileName))) {
										cacheService.setItemPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Check if downloaded file is still there and update its status
									if (filesAvailable && cachedFileExists(cacheItem.fileName)) {
										cacheService.setItemPinned(uri, true);
									}
									else {
										cacheService.setItemState(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// On an unmetered network, queued remote items that are not live
								// streams are handed to the downloader again.
								if (onUnmeteredNetwork && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
									if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
										cacheService.startDownload(audioItem.uri, false);
									}
								}
								else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
									if (!samePlaylist || !sameItem) {
										cacheService.setItemState(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							if (samePlaylist && sameItem) {
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										cacheService.setItemState(uri, CacheItem.CacheStatus.STREAMING);
									}
									else {
										cacheService.setItemState(uri, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								}
								else if (playerService.isPaused()) {
									cacheService.setItemState(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only file-based pinning is reconciled. The continue
					// statements skip items that need no change, so changed stays false for them.
					int trackCount = playlist.size();
					for (int track = 0; (track < trackCount) && !isCancelled(); ++track) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (filesAvailable && cachedFileExists(cacheItem.fileName)) {
										// File exists -- keep it as is
										continue;
									}
									cacheService.setItemPinned(uri, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									// Check if downloaded file is still there and update its status
									if (filesAvailable && cachedFileExists(cacheItem.fileName)) {
										cacheService.setItemPinned(uri, true);
									}
									else {
										cacheService.setItemState(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the main thread after the loop and refreshes the list only when an item's
			// cache state changed and the task was not cancelled.
			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
