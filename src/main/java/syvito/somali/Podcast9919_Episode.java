/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services, the audio player service and the audio cache service. The constructor builds
 * the service connections, the click listeners and the blink runnable. onStart fetches the
 * playlist, shows a track, binds both services and registers three local broadcast receivers, and
 * onStop undoes all of that. showTrack fills the views for trackIndex and then aligns the buttons,
 * seek bar and status line with what the services report. Play requests become intents to the
 * audio service, download, cancel and delete go to the cache service, and broadcasts from the
 * player, cache and downloader update the screen only when they concern the shown track's file.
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

import syvito.somali.AudioService.PlaybackState;

public class Podcast9919_Episode extends AndromoActivity {
	// Context menu item ids
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids are used both when onCreateContextMenu adds items and in the switch of
	 * onContextItemSelected, so each value must stay distinct from the others and from any id the
	 * superclass handles.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Gates the Download and Download and Play context items, and is also required in
	 * onPrepareOptionsMenu before the download, cancel and delete options items can become
	 * visible.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Stays -1 until onCreate looks it up in Catalog, and is then used to name the analytics event
	 * fired by showTrack.
	 */
	int podcastId = -1;

	// Broadcast receivers for receiving status updates from the various
	// services:
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it only when null, and onStop unregisters it and sets it back to null, so
	 * repeated start and stop cycles never register a receiver twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Index in playlist of the episode on screen, or -1 when none is shown. showTrack assigns it
	 * only after the item at that index exists, and many checks compare it with
	 * audioService.currentIndex or playlist.getCurrentIndex() to decide whether the player is on
	 * this episode.
	 */
	private int trackIndex = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareItem = false;

	// Set default play mode
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * audioBound becomes true only when onServiceConnected gets a non-null service, while
	 * audioBindRequested is true from the bindService call until onStop. onStart checks both so it
	 * never asks to bind twice, and onStop unbinds whenever a bind was requested, even if the
	 * connection never arrived.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;

	/**
	 * Same pair of flags as for the audio service, used by onStart and onStop for the cache
	 * service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;

	/**
	 * Drives the runnable built in the constructor, which flips the current-time label on and off.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Inverted on every blink tick, so the label alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible;
	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	// Local reference to the playlist being displayed
	private Playlist playlist;

	/**
	 * These items are captured in onCreateOptionsMenu and stay null until the options menu exists,
	 * which is why every method that touches them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * These views are looked up lazily on first use; seekBar and statusView are cleared in onStop,
	 * so they are looked up again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;

	// Current colors of the main views
	private int textColor = -536870913;
	/**
	 * Set from the toolbar swatch and painted behind the controls and the episode header.
	 */
	private int toolbarColor;

	// //////////////////////////////////////////////////////////////////////////////////
	// Constructor
	// //////////////////////////////////////////////////////////////////////////////////
	public Podcast9919_Episode() {
		// The listeners are built here so that onCreate can attach them to the buttons, and
		// updatePlayPauseButtons can swap them on the buttons container.
		playClickListener = new PlayClickListener();
		pauseClickListener = new PauseClickListener();
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
					IBinder service) {
				// The binder carries a reference to the service; when it yields null the callback
				// returns early and audioBound stays false, so the activity behaves as if the
				// service was never bound.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef
						.get();
				if (audioService == null) {
					return;
				}

				audioBound = true;
				// Needs audioService set just above, since bindSeekBar does nothing while it is
				// null.
				bindSeekBar();
				// If we already have a playlist...
				if (playlist != null) {
					// Reconciles this screen's playlist with the one the service holds, which may
					// belong to another screen or already be playing.
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service has a playlist...
					if ((servicePlaylist != null)
							&& (servicePlaylist.size() != 0)) {
						// If the service's playlist matches our playlist,
						// replace ours in order to preserve state
						if (playlist.isSame(servicePlaylist)) {
							// Adopting the service's own instance means the current index and
							// playback state seen here are the ones the service updates.
							playlist = servicePlaylist;
						}
						// Else if we're NOT playing the playlist, just
						// replace the service's playlist with ours.
						else if ((servicePlaylist.state != PlaybackState.Preparing)
								&& (servicePlaylist.state != PlaybackState.Playing)
								&& (servicePlaylist.state != PlaybackState.Paused)) {
							// The service's playlist is replaced only when it is idle, that is not
							// Preparing, Playing or Paused, so a different playlist in progress is
							// left alone.
							audioService.setPlaylist(playlist);
							// Marks the service with the same player type value this class sends
							// as PLAYER_TYPE and checks in STATE_CHANGED broadcasts.
							audioService.playerType = 2;
						}
					} else {
						// The service had no playlist or an empty one, so ours is loaded
						// unconditionally.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Service may now have loaded a playlist, so invalidate
					// options menu to refresh state
					supportInvalidateOptionsMenu();
					if ((audioService != null)
							&& (playlist.getCurrentIndex() == trackIndex)) {
						// If the service is paused on the shown episode, the time label stops
						// blinking and stays steady.
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if ((item != null)
									&& (item.matches(audioService.getCurrentItem())))
								stopBlinking();
						}
					}
				}
				// Else if we don't have a playlist...
				else {
					// With no local playlist, the service's playlist is adopted only when its
					// player type is 2 and its owner is this class, by an exact match of
					// ownerClassName or by the class name containing ownerName; the service's
					// current track is then shown.
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service has a playlist...
					if ((servicePlaylist != null)
							&& (servicePlaylist.size() > 0)) {
						if (audioService.getPlayerType() == 2) {
							// Load the service's playlist
							String thisClass = getClass().getName();
							if (thisClass.equals(servicePlaylist.ownerClassName)
									|| thisClass
											.contains(servicePlaylist.ownerName)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// audioBindRequested is left true, so onStop still calls unbindService for this
				// connection.
				audioBound = false;
				audioService = null;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
					IBinder service) {
				// cacheBound is set even if the reference is null, so onStart will not request a
				// second bind.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
						.get();
				cacheBound = true;
				if (audioCacheService != null) {
					// Selects the shared cache file and merges this podcast's cache file into it;
					// onStart repeats the same two calls when it starts while the cache is still
					// bound.
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.mergeCacheFile("Podcast9919_cache.dat");
					if (playlist != null) {
						// Now that cache states can be read, the status line and menu items for
						// the shown episode are refreshed.
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							refreshStatus(item.uri);
							// tracksPlaying is true when the player is on this exact playlist and
							// index.
							boolean tracksPlaying = (audioService == null) ? false
									: ((playlist
											.isSame(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex));
							if (!tracksPlaying) {
								// When the player is elsewhere, the seek bar shows the position
								// saved in the cache; when it is on this episode, bindSeekBar
								// reads the live position instead.
								restoreSeekProgress(item.uri);
							}
						}
						// Menu visibility depends on hasCachedFile, which could not be answered
						// before the cache service was connected.
						updateMenuItems();
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				audioCacheService = null;
			}
		};
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// currentTimeView is looked up lazily, so a tick before setCurrentTime has found
				// it does nothing.
				if (currentTimeView != null) {
					currentTimeView
							.setVisibility(timeBlinkVisible ? View.VISIBLE
									: View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.getSeekBar()"
	// //////////////////////////////////////////////////////////////////////////////////
	private SeekBar getSeekBar() {
		// Cached after the first lookup; onStop and bindSeekBar reset the field, so a fresh layout
		// is picked up after a restart.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.resolveCacheStatus()"
	// //////////////////////////////////////////////////////////////////////////////////
	private CacheItem.CacheStatus resolveCacheStatus(String filename,
			CacheItem.CacheStatus defaultStatus) {
		// Returns the cache service's state for the file unless that state is NONE or the cache is
		// unbound, in which case defaultStatus is returned. For example, a file marked DOWNLOADED
		// while playing shows DOWNLOADED, while an unknown file shows the PLAYING fallback.
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getItemState(filename);
		}
		return (status != CacheItem.CacheStatus.NONE) ? status : defaultStatus;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.setStatusText()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void setStatusText(CacheItem.CacheStatus cacheStatus) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY clear the status line instead of showing a label; every other
			// state shows its label text.
			if ((cacheStatus == CacheItem.CacheStatus.STOPPED)
					|| (cacheStatus == CacheItem.CacheStatus.READY)) {
				statusView.setText("");
			} else {
				statusView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.applyTextColor()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void applyTextColor(int color) {
		// -1 means: use the text color of the toolbar theme
		if (color == -1) {
			// -1 means the text colour comes from the toolbar theme; if the theme attribute does
			// not resolve (0), textColor keeps its previous value.
			int theme = ThemeUtils
					.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(
						this, theme));
			}
		} else {
			textColor = color;
		}

		// SRC_IN tints the icon in textColor while keeping its shape, so the play and pause icons
		// match the label colour.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView) findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(textColor);
		}

		view = (TextView) findViewById(R.id.status_text);
		if (view != null) {
			view.setTextColor(textColor);
		}

		view = (TextView) findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(textColor);
		}

		view = (TextView) findViewById(R.id.track_text);
		if (view != null) {
			view.setTextColor(textColor);
		}

		view = (TextView) findViewById(R.id.date_text);
		if (view != null) {
			view.setTextColor(textColor);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.startAndBindAudio()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void startAndBindAudio(Intent intent) {
		// Starting the service before binding keeps it running after this activity unbinds in
		// onStop. When already bound, the connection callback will not fire again, so the seek bar
		// is refreshed directly.
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			bindSeekBar();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.addMenuItem()"
	// //////////////////////////////////////////////////////////////////////////////////
	private static void addMenuItem(ContextMenu contextMenu, int itemId,
			int resourceId) {
		// Prevents the same id from being added twice when a branch of onCreateContextMenu repeats
		// an item.
		MenuItem item = contextMenu.findItem(itemId);
		if (item == null) {
			contextMenu.add(0, itemId, 0, resourceId);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.showDownloadProgress()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			// The max is set before the progress so the new value is not clamped to an old max.
			// The bar stays visible while progress is below max, for example 50 of 100, and hides
			// at 100 of 100.
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress
					.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.updateCacheStatus()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void updateCacheStatus(String filename,
			CacheItem.CacheStatus status) {
		if ((filename != null) && (audioCacheService != null)
				&& (playlist != null)) {
			// Only the player on this track has this file's position.
			int position = isCurrentTrackPlaying() ? audioService.getCurrentPosition()
					: -1;
			// -1 marks that no live position is available, so only the state is written and the
			// saved position is kept.
			if (position != -1) {
				audioCacheService.setItemPositionAndState(filename, position, status);
			} else {
				audioCacheService.setItemState(filename, status);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.applyPlaybackState()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void applyPlaybackState(PlaybackState state) {
		// Buttons show pause only for Playing. For Playing the seek bar is rebound so the updater
		// restarts; Paused stops the blink; Stopped resets the bar to 0:00; and Preparing shows
		// the buffering message only for a remote item with no cached copy, leaving the previous
		// text otherwise.
		updatePlayPauseButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			bindSeekBar();
			startBlinking();
			setStatusText(resolveCacheStatus(getCurrentFile(),
					CacheItem.CacheStatus.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlinking();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			setStatusText(resolveCacheStatus(getCurrentFile(),
					CacheItem.CacheStatus.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (((audioCacheService == null) || (audioCacheService
							.hasCachedFile(currentItem.uri) == false))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.playTrack()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void playTrack(PlayMode playMode) {

		// If a playlist exists and the track index is valid
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {

			// If the service is already bound, set its playlist
			if (audioService != null) {
				// Load the playlist into the service
				audioService.setPlaylist(playlist);
				// Loading the playlist before sending the PLAY intent means the intent's
				// TRACK_INDEX refers to this playlist.
				audioService.playerType = 2;
				audioService.setUserRequested(true);
			}

			// If the current track exists
			AudioItem item = playlist.getItem(trackIndex);
			// Local files and assets play at once. A remote non-live item plays from its cached
			// copy if there is one, otherwise it streams in STREAM mode or starts a download in
			// any other mode. A live-stream item matches none of the branches, so nothing is sent.
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent(
							"syvito.somali.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra(
							"syvito.somali.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"syvito.somali.extra.PLAYER_TYPE",
							2);
					// Playback starts at the seek bar's position, and that position is also saved
					// in the cache so it survives as the episode's resume point.
					int position = getSeekPosition();
					intent.putExtra(
							"syvito.somali.extra.SEEK_TO",
							position);
					if (audioCacheService != null) {
						audioCacheService.setItemPosition(item.uri, position);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAndBindAudio(intent);
				} else if (!item.source.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasCachedFile(item.uri)) {
							Intent intent = new Intent(
									"syvito.somali.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);
							intent.putExtra(
									"syvito.somali.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra(
									"syvito.somali.extra.PLAYER_TYPE",
									2);
							int position = getSeekPosition();
							intent.putExtra(
									"syvito.somali.extra.SEEK_TO",
									position);
							audioCacheService.setItemPosition(item.uri, position);
							// STREAMING is shown only when the service is already on this file and
							// streaming it; every other case shows PLAYING.
							setStatusText(
									(audioService != null)
											&& (audioService.getCurrentItem() != null)
											&& (isCurrentFile(audioService.getCurrentItem().uri))
											&& (audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING
											: CacheItem.CacheStatus.PLAYING);
							startAndBindAudio(intent);
						} else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent(
									"syvito.somali.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);
							intent.putExtra(
									"syvito.somali.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra(
									"syvito.somali.extra.PLAYER_TYPE",
									2);
							int position = getSeekPosition();
							intent.putExtra(
									"syvito.somali.extra.SEEK_TO",
									position);
							audioCacheService.setItemPosition(item.uri, position);
							// The opposite choice to the cached branch: PLAYING only when the
							// service is already playing this file locally, and STREAMING
							// otherwise.
							setStatusText((audioService != null)
									&& (audioService.getCurrentItem() != null)
									&& (isCurrentFile(audioService.getCurrentItem().uri))
									&& (audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING
									: CacheItem.CacheStatus.STREAMING);
							startAndBindAudio(intent);
						} else if (canStartDownload(item.uri)) {
							String fromUri = item.uri;
							if ((fromUri != null) && (fromUri.length() > 0)) {
								if (NetworkChecker.isExternalStorageAvailable()) {
									audioCacheService.setItemPosition(item.uri,
											getSeekPosition());
									if (audioCacheService.startDownload(fromUri,
											true) == false) {
										Toast.makeText(
												Podcast9919_Episode.this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(
											Podcast9919_Episode.this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Without a bound cache service a remote item can be neither played nor
						// downloaded, so only a toast is shown.
						Toast.makeText(Podcast9919_Episode.this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.updatePlayPauseButtons()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the play and pause buttons is visible, and a click on the surrounding
		// container goes to pause while playing and to play otherwise.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(playing ? pauseClickListener
							: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.canStartDownload()"
	// //////////////////////////////////////////////////////////////////////////////////
	private boolean canStartDownload(String filename) {
		// An unbound cache allows no download. Otherwise QUEUED, DOWNLOADING, DOWNLOADED and
		// PLAYING block a new one, while any other state, such as NONE, CANCELLED or ERROR, allows
		// it.
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getItemState(filename);
		return (status != CacheItem.CacheStatus.QUEUED)
				&& (status != CacheItem.CacheStatus.DOWNLOADING)
				&& (status != CacheItem.CacheStatus.DOWNLOADED)
				&& (status != CacheItem.CacheStatus.PLAYING);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.showTrack()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void showTrack(int index) {

		// An invalid index returns before trackIndex changes, so the previously shown episode and
		// its views stay as they were.
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		// Set before the rest of the method because getCurrentFile, updateMenuItems,
		// updateGotoItem and syncWithService all read trackIndex.
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String dateString = "";
		if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
			// A parsable date is shown relative to now with abbreviated units; an unparsable one
			// is shown as the raw pubDate text.
			java.util.Date date = DateParser.parse(item.pubDate);
			java.util.Date currentDate = new java.util.Date();
			if (date != null) {
				dateString = DateUtils
						.getRelativeTimeSpanString(
								date.getTime(),
								currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH)
						.toString();
			} else {
				dateString = item.pubDate;
			}
		}

		TextView view = (TextView) findViewById(R.id.title_text);
		if (view != null) {
			view.setText(title);
		}

		view = (TextView) findViewById(R.id.track_text);
		String trackText = null;
		if ((trackIndex != -1) && (playlist != null)) {
			// The position is made 1-based for display, so index 0 in a 12-item playlist passes 1
			// and 12 to the x_of_y format.
			trackText = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());
			if (view != null) {
				view.setText(trackText);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView) findViewById(R.id.date_text);
		if ((dateString != null) && (dateString.length() > 0)) {
			if (view != null) {
				view.setText(dateString);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView) findViewById(R.id.description_text);
		if (view != null) {
			// A null description is replaced by the no_description text rather than leaving the
			// view empty.
			view.setText((description != null) ? description
					: getString(R.string.no_description));
		}

		view = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		// Status comes from the cache state, and a progress bar left over from an earlier episode
		// is hidden unless this file is downloading.
		refreshStatus(item.uri);

		// If we've not started downloading a file, reset progress bar to
		// prevent a redisplay from an earlier status
		boolean downloading = getCacheStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
		if (!downloading) {
			hideDownloadProgress();
		}

		// Only a positive duration sets the total time and the bar's max, scaled by 1000, so a
		// duration of 90 gives a max of 90000; otherwise the previous max stays until bindSeekBar
		// reads the duration from the service.
		if (item.duration > 0) {
			setTotalTime(TimeFormat.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Restore the seek position saved in the cache, once the max no longer clamps it
		restoreSeekProgress(item.uri);

		// Enable "Go To Current Track" menu item if playing from this playlist
		// but not the current track.
		updateGotoItem();

		// Menus, buttons and blink state are refreshed last, once trackIndex and the seek bar are
		// up to date.
		updateMenuItems();

		syncWithService();

		// The analytics event is named after the podcast found by podcastId, with the episode
		// title as its label.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast ("
				+ Catalog.getName(this, podcastId)
				+ ")",
				"Show Track", title);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isPlaylistActive()"
	// //////////////////////////////////////////////////////////////////////////////////
	private boolean isPlaylistActive() {
		// True when the service holds the same playlist, whichever track it is on.
		return (audioService != null) && (playlist != null)
				&& (playlist.isSame(audioService.getPlaylist()));
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isDownloading()"
	// //////////////////////////////////////////////////////////////////////////////////
	private boolean isDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getItemState(filename) == CacheItem.CacheStatus.DOWNLOADING;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isCurrentTrack()"
	// //////////////////////////////////////////////////////////////////////////////////
	private boolean isCurrentTrack() {
		// Compares only the playlist's own current index and does not ask the service whether
		// anything is playing.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isQueuedOrDownloading()"
	// //////////////////////////////////////////////////////////////////////////////////
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getItemState(filename);
		return (status == CacheItem.CacheStatus.QUEUED)
				|| (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isCurrentTrackPlaying()"
	// //////////////////////////////////////////////////////////////////////////////////
	private boolean isCurrentTrackPlaying() {
		// True when the service is positioned on this playlist and index, whether it is playing,
		// paused or stopped.
		return (audioService != null) && (playlist != null)
				&& (playlist.isSame(audioService.getPlaylist()))
				&& (audioService.currentIndex == trackIndex);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isCurrentFile()"
	// //////////////////////////////////////////////////////////////////////////////////
	private boolean isCurrentFile(String filename) {
		// An empty name never matches, so the empty string getCurrentFile returns when no episode
		// is shown cannot count as a match.
		return (filename != null) && (filename.length() > 0)
				&& (filename.equals(getCurrentFile()));
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.getCacheStatus()"
	// //////////////////////////////////////////////////////////////////////////////////
	private CacheItem.CacheStatus getCacheStatus(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getItemState(filename);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.pausePlayback()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void pausePlayback() {
		// Does nothing unless the player is on the shown episode; it marks the file PAUSED in the
		// cache before sending the PAUSE intent, so the status survives even if the service is
		// slow to respond.
		boolean tracksPlaying = (audioService == null) ? false
				: isCurrentTrackPlaying();
		if (tracksPlaying) {
			if (audioCacheService != null) {
				audioCacheService.setItemState(getCurrentFile(),
						CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("syvito.somali.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class));
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.getSeekPosition()"
	// //////////////////////////////////////////////////////////////////////////////////
	private int getSeekPosition() {
		// Falls back to 0, the start of the file, when the layout has no seek bar.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.setStatusMessage()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void setStatusMessage(String statusMessage) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(statusMessage);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.getCurrentFile()"
	// //////////////////////////////////////////////////////////////////////////////////
	private String getCurrentFile() {
		// Returns the empty string, not null, when no playlist or no valid track is set.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.refreshStatus()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void refreshStatus(String filename) {
		// With the cache unbound the status line keeps its previous text.
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getItemState(filename));
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.hideDownloadProgress()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.restoreSeekProgress()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void restoreSeekProgress(String file) {
		// Only a positive saved position is applied; 0 or less leaves the bar where it is.
		if (audioCacheService != null) {
			int progress = audioCacheService.getItemPosition(file);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat
							.formatTime(progress));
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.updateGotoItem()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void updateGotoItem() {
		// The item is visible when the service is bound, a track is shown, the service is on this
		// playlist and the playlist's current index differs from the shown track. The menu is
		// invalidated only on a change, so unchanged calls cost nothing.
		if (gotoTrackItem != null) {
			boolean currentVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = (audioService != null)
					&& (trackIndex != -1) && (isPlaylistActive())
					&& (!isCurrentTrack());
			if (currentVisibility != newVisibility) {
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.setTotalTime()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.updateMenuItems()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void updateMenuItems() {
		// Computes the desired visibility of the download, cancel and delete items and invalidates
		// the menu once if any changed. After that invalidate, onPrepareOptionsMenu recomputes
		// them with its own rules, and its result is what the menu finally shows.
		boolean invalidateMenu = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// A download is needed only for a remote item whose file is not yet in the cache.
			boolean podcastNeedsToBeDownloaded = (item != null)
					&& (item.isRemote())
					&& (audioCacheService.hasCachedFile(filename) == false);
			if (downloadItem != null) {
				boolean oldItemVisible = downloadItem.isVisible();
				boolean newItemVisible = (podcastNeedsToBeDownloaded)
						&& (canStartDownload(filename));
				if (oldItemVisible != newItemVisible) {
					downloadItem.setVisible(newItemVisible);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldItemVisible = cancelDownloadItem.isVisible();
				boolean newItemVisible = (podcastNeedsToBeDownloaded)
						&& (isDownloading(filename));
				if (oldItemVisible != newItemVisible) {
					cancelDownloadItem.setVisible(newItemVisible);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean oldItemVisible = deleteItem.isVisible();
				boolean newItemVisible = (item != null) && (item.isRemote())
						&& (audioCacheService
								.hasCachedFile(getCurrentFile()));
				if (oldItemVisible != newItemVisible) {
					deleteItem.setVisible(newItemVisible);
					invalidateMenu = true;
				}
			}
		} else {
			// Without the cache service or a playlist, nothing can be downloaded, cancelled or
			// deleted, so all three items are hidden.
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.setCurrentTime()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.syncWithService()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void syncWithService() {
		// Performs the same per-state steps as applyPlaybackState, but reads the state from the
		// bound service and does nothing while it is unbound. The buttons first follow isPlaying
		// for any track, and in the Playing branch bindSeekBar narrows that to this episode.
		if (audioService == null) {
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		PlaybackState state = audioService.getPlaybackState();
		if (state == PlaybackState.Playing) {
			bindSeekBar();
			startBlinking();
			setStatusText(resolveCacheStatus(getCurrentFile(),
					CacheItem.CacheStatus.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlinking();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			setStatusText(resolveCacheStatus(getCurrentFile(),
					CacheItem.CacheStatus.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (((audioCacheService == null) || (audioCacheService
							.hasCachedFile(currentItem.uri) == false))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.resetSeekBar()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void resetSeekBar() {
		// Rewinds only the display to the start; the player and the saved cache position are left
		// unchanged.
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.bindSeekBar()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void bindSeekBar() {
		// Always looks the bar up again, unlike getSeekBar, and does nothing until the audio
		// service is bound. If the service is prepared on this episode, the bar takes the duration
		// and live position from it; otherwise it shows the position saved in the cache.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean tracksPlaying = ((playlist != null) && (playlist
					.isSame(audioService.getPlaylist())))
					&& (audioService.currentIndex == trackIndex);
			if ((audioService.isPrepared()) && (tracksPlaying)) {
				// The service's duration replaces the max that showTrack derived from the item's
				// duration.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService
						.getCurrentPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat
							.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService
						.getDuration();
				setTotalTime((totalTime > 0) ? TimeFormat
						.formatTime(totalTime) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-per-second refresh, which keeps rescheduling itself while
					// the service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex)
						: null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getItemPosition(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat
								.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on each call. A user drag seeks the player only when it is
			// on this episode, but it always updates the time label and saves the position in the
			// cache, so dragging a non-playing episode sets where playTrack will start.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser) {
					if ((fromUser) && (audioService != null)) {
						boolean tracksPlaying = ((playlist != null) && (playlist
								.isSame(audioService.getPlaylist())))
								&& (audioService.currentIndex == trackIndex);
						if (tracksPlaying) {
							audioService.seekTo(
									progress);
						}
						setCurrentTime(TimeFormat
								.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(getCurrentFile(),
									progress);
						}
					}
				}
			});
			// Pause is shown only when the service is playing this exact episode.
			updatePlayPauseButtons(audioService.isPlaying() ? tracksPlaying
					: false);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.stopBlinking()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void stopBlinking() {
		// Stops the blink; the label keeps whatever visibility the last tick gave it.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.startBlinking()"
	// //////////////////////////////////////////////////////////////////////////////////
	private void startBlinking() {
		// Blinking cannot start until currentTimeView has been looked up; the label is forced
		// visible so it begins each cycle showing the time.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.getActivityTitleForAnalytics()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast9919_activity_title);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.getActivityTypeForAnalytics()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.getHandleCustomWindowColor()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.getParentClassNamesArray()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens are listed in the activity_000_classes resource array rather than in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isDetailActivity()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isParentReachable()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper
				.isReachable(this, "material");
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.isToolbarEnabled()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onBackPressed()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onContextItemSelected()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// Each handled id falls through to return true; any other id is passed to the superclass.
		switch (menuItem.getItemId()) {
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// A fresh request code keeps this PendingIntent distinct from those made
						// for other episodes, since PendingIntents that differ only in extras
						// would be treated as the same.
						int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast9919.createPendingPlayIntent(
								this, playlist, trackIndex, item.title,
								requestCode);
						if (audioCacheService != null) {
							// A bound cache starts the download directly; otherwise the same
							// request, with autoplay and the pending intent, is sent to the cache
							// service as a DOWNLOAD intent.
							audioCacheService.startDownloadWithOptions(
									getCurrentFile(), false, true,
									pendingIntent);
						} else {
							Intent intent = new Intent(
									"syvito.somali.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"syvito.somali.extra.FROM_URI",
									getCurrentFile());
							intent.putExtra(
									"syvito.somali.extra.AUTOPLAY", true);
							intent.putExtra(
									"syvito.somali.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode",
								"Play", "Podcast9919");
					}
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(),
							false);
				} else {
					Intent intent = new Intent(
							"syvito.somali.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra(
							"syvito.somali.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra(
							"syvito.somali.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			// Cancelling needs the bound service; there is no intent fallback, so the choice does
			// nothing while the cache is unbound.
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case CONTEXT_MENU_STREAM: {
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode",
						"Play", "Podcast9919");
				break;
			}
			case CONTEXT_MENU_PLAY: {
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode",
						"Play", "Podcast9919");
				break;
			}
			case CONTEXT_MENU_PAUSE: {
				// pausePlayback repeats this check, so the outer test only avoids the call.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			}
			case CONTEXT_MENU_STOP: {
				// STOP is sent only while the service holds this playlist, so playback started
				// from another screen is not stopped from here.
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							"syvito.somali.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case CONTEXT_MENU_REWIND: {
				// Rewinds the shown track: the player only when it is on this track
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
				}
				if (audioCacheService != null && playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// The saved position is reset even when the player is on another episode,
						// so the next play of this one starts at 0.
						audioCacheService.setItemPosition(item.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				break;
			}
			case CONTEXT_MENU_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteCacheFile(getCurrentFile());
				} else {
					Intent intent = new Intent(
							"syvito.somali.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra(
							"syvito.somali.extra.FROM_URI",
							getCurrentFile());
					startService(intent);
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onCreate()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, because onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast9919_activity_title);

		// The controls layout is inflated into the stub; with NO_ID as the inflated id, the
		// inflated root keeps its own id, so the lookups below and R.id.music_controls in
		// onToolbarSwatchReady find the inflated views.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons and their container lets a long press open the context menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The id is resolved once per instance from the podcast's class name.
		if (podcastId == -1) {
			podcastId = Catalog.getId(this,
					"syvito.somali.Podcast9919");
		}

		// If I'm retaining state...
		if (savedInstanceState != null) {
			// Display the same track as last time
			trackIndex = savedInstanceState.getInt("Track");
			// The restored index is kept in trackIndex even when the playlist is not loaded yet,
			// so onStart can show it after fetching the playlist.
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		// If a playlist is loaded but no track is selected...
		if ((playlist != null) && (trackIndex == -1)) {
			// Get the track index passed to me, load the playlist and
			// display the track
			Intent intent = getIntent();
			if (intent != null) {
				int showTrackIndex = intent.getIntExtra(
						"TRACK_INDEX", -1);
				playlist = Podcast9919_PlaylistManager.getCurrentPlaylist();
				showTrack(showTrackIndex);
			}
		}

		// Fire up the ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Default colors until palette lands
		applyTextColor(-1);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onCreateContextMenu()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// With the cache unbound or no playlist, the menu gets only its header and no items.
		super.onCreateContextMenu(menu, v, menuInfo);

		// If no menu exists, bail early...
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean podcastNeedsToBeDownloaded = ((item != null)
					&& (item.isRemote()) && (audioCacheService
						.hasCachedFile(getCurrentFile()) == false));
			// A remote episode not yet cached gets download, cancel, stream, pause and stop
			// choices but never Play; a cached or local one gets Play, Pause and Stop instead.
			if (podcastNeedsToBeDownloaded) {
				// Offer "Download and Play" and "Download" when downloads
				// are enabled
				if ((downloadsEnabled) && (canStartDownload(getCurrentFile()))) {
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentFile());
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean allowStreaming = ((audioCacheService != null) && (cacheStatus != CacheItem.CacheStatus.STREAMING)
						&& (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
						&& (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
						&& (cacheStatus != CacheItem.CacheStatus.PLAYING) && (cacheStatus != CacheItem.CacheStatus.PAUSED));
				if (allowStreaming) {
					addMenuItem(menu, CONTEXT_MENU_STREAM,
							R.string.audio_context_menu_stream);
				}
				if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}
				if ((isCurrentTrackPlaying()) && ((audioService.isPlaying())
						|| (audioService.isPaused()))) {
					addMenuItem(menu, CONTEXT_MENU_STOP,
							R.string.audio_context_menu_stop);
				}
			}
			// Audio service not bound yet
			else if (audioService == null) {
				// With the service unbound, isCurrentTrackPlaying is false, so the first operand
				// is true and the second is never evaluated; Play is always added here.
				if ((!isCurrentTrackPlaying()) || (false == audioService.isPlaying())) {
					addMenuItem(menu, CONTEXT_MENU_PLAY,
							R.string.audio_context_menu_play);
				}
			}
			// Audio service bound
			else {
				if ((!isCurrentTrackPlaying()) || (false == audioService.isPlaying())) {
					addMenuItem(menu, CONTEXT_MENU_PLAY,
							R.string.audio_context_menu_play);
				}
				if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}
				if ((isCurrentTrackPlaying()) && ((audioService.isPlaying())
						|| (audioService.isPaused()))) {
					addMenuItem(menu, CONTEXT_MENU_STOP,
							R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the bar is past its start.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
				addMenuItem(menu, CONTEXT_MENU_REWIND,
						R.string.audio_context_menu_rewind);
			// Delete appears whenever the file has a cached copy, local or remote.
			if (audioCacheService.hasCachedFile(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_MENU_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onCreateOptionsMenu()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept so that updateMenuItems, updateGotoItem and onPrepareOptionsMenu
		// can change their visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is pinned to the toolbar with its icon when sharing is on, and removed
		// from the menu otherwise.
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onDelayedAdLoad()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Fire up the ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads into the same ad container that onCreate uses.
		AdLoader.loadAd(this, adLayout);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onDestroy()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onNewIntent()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			// Replacing the stored intent matters because onStart reads TRACK_INDEX from
			// getIntent() when no track is shown.
			setIntent(newIntent);

			// Get the playlist from the playlist manager if available
			Playlist singletonPlaylist = Podcast9919_PlaylistManager.getCurrentPlaylist();
			// An existing playlist is kept if the manager currently has none.
			if (singletonPlaylist != null) {
				playlist = singletonPlaylist;
			}

			// Display current track
			int newTrackIndex = newIntent.getIntExtra(
					"TRACK_INDEX", -1);
			// An intent without TRACK_INDEX leaves the shown episode unchanged.
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onOptionsItemSelected()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Jumps to the playlist's current index; -1 means the playlist has no current
					// track.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Same path as the Download context item, without autoplay.
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(),
							false);
				} else {
					Intent intent = new Intent(
							"syvito.somali.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra(
							"syvito.somali.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra(
							"syvito.somali.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case R.id.rewind: {
				// Rewinds the shown track: the player only when it is on this track
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
				}
				// Same rewind as the context menu: the player moves only when it is on this
				// episode, but the saved position and the bar always go back to 0.
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.setItemPosition(
								audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				break;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							"syvito.somali.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCacheFile(getCurrentFile());
				} else {
					Intent intent = new Intent(
							"syvito.somali.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra(
							"syvito.somali.extra.FROM_URI",
							getCurrentFile());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				// Builds "title (artist, album, date) uri", leaving out missing parts. For
				// example, with only an artist and a parsable date the subject becomes "title
				// (artist, date)", and with no artist, album or date it is just the title.
				String shareText = "";

				String siteText = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Grab current track title from current item
						String subjectText = currentItem.title;
						String artistText = currentItem.artist;
						String albumText = currentItem.album;
						String dateText = currentItem.pubDate;
						boolean artistAvailable = ((artistText != null) && (artistText
								.length() > 0));
						boolean albumAvailable = ((albumText != null) && (albumText
								.length() > 0));
						boolean dateAvailable = ((dateText != null) && (dateText
								.length() > 0));
						if ((artistAvailable) || (albumAvailable)
								|| (dateAvailable)) {
							subjectText += " (";
							if (artistAvailable) {
								subjectText += artistText;
								if (albumAvailable) {
									subjectText += ", " + albumText;
								}
								if ((dateAvailable)) {
									java.util.Date date = DateParser.parse(dateText);
									if (date != null) {
										subjectText += ", "
												+ DateUtils.formatDateTime(Podcast9919_Episode.this,
														date.getTime(),
														DateUtils.FORMAT_ABBREV_ALL
																| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (albumAvailable) {
								subjectText += albumText;
								if ((dateAvailable)) {
									java.util.Date date = DateParser.parse(dateText);
									if (date != null) {
										subjectText += ", "
												+ DateUtils.formatDateTime(Podcast9919_Episode.this,
														date.getTime(),
														DateUtils.FORMAT_ABBREV_ALL
																| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if ((dateAvailable)) {
								java.util.Date date = DateParser.parse(dateText);
								if (date != null) {
									subjectText += DateUtils
											.formatDateTime(Podcast9919_Episode.this,
													date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							subjectText += ")";
						}
						// Title followed by the link to the file
						shareText = subjectText + " " + currentItem.uri;
					}
					// Once a playlist is loaded, the shared text is the built subject and uri
					// rather than the activity title.
					siteText = shareText;
				}

				// Execute the share intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The chosen text is wrapped in the listening_to format before being handed to the
				// system share chooser.
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, siteText));
				startActivity(intent);

				// Returns at once, so the share case does not fall through to the common return
				// below.
				return true;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onPause()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onPause() {
		super.onPause();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onPrepareOptionsMenu()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The item is visible when the service holds this playlist, the playlist has a current
		// track and that track is not the one shown.
		if (gotoTrackItem != null) {
			boolean displayGotoTrackMenu = false;
			if ((playlist != null) && (audioService != null)) {
				boolean playlistActive = (playlist.isSame(audioService
						.getPlaylist()));
				int currentTrack = playlist.getCurrentIndex();
				displayGotoTrackMenu = (playlistActive) && (currentTrack != -1)
						&& (currentTrack != trackIndex);
				gotoTrackItem.setVisible(displayGotoTrackMenu);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Unlike updateMenuItems, this also requires downloadsEnabled and treats a queued file as
		// cancellable; this method runs last on each menu refresh, so its result is what the user
		// sees.
		if ((downloadsEnabled) && (audioCacheService != null) && (playlist != null)) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean podcastNeedsToBeDownloaded = (item != null)
					&& (item.isRemote())
					&& (audioCacheService.hasCachedFile(filename) == false);
			if (downloadItem != null) {
				downloadItem.setVisible((podcastNeedsToBeDownloaded)
						&& (canStartDownload(filename)));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((podcastNeedsToBeDownloaded)
						&& (isQueuedOrDownloading(filename)));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && (item.isRemote())
						&& (audioCacheService
								.hasCachedFile(getCurrentFile())));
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

		// The superclass still prepares its own items after these are set.
		return super.onPrepareOptionsMenu(menu);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onRestoreInstanceState()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onResume()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onResume() {
		super.onResume();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onSaveInstanceState()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only trackIndex is saved; the playlist is fetched again from the playlist manager in
		// onStart.
		super.onSaveInstanceState(savedInstanceState);

		// Save the displayed track
		savedInstanceState.putInt("Track", trackIndex);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onStart()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStart() {
		super.onStart();

		// Retrieve the playlist if not already retrieved
		if (playlist == null) {
			// The playlist manager is asked only when no playlist has been set by onNewIntent or
			// by an earlier start.
			playlist = Podcast9919_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A track already shown, for example after a restart, is redrawn; otherwise the
			// TRACK_INDEX extra of the launching intent decides, and -1 shows nothing.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int showTrackIndex = intent.getIntExtra(
							"TRACK_INDEX",
							-1);
					if (showTrackIndex != -1) {
						showTrack(showTrackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies when the user
		// returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Here the audio service is only bound, not started; startAndBindAudio starts it when the
		// user asks to play.
		if ((!audioBound) && (!audioBindRequested)) {
			audioBindRequested = true;
			Intent intent = new Intent("syvito.somali.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra(
					"syvito.somali.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		if ((!cacheBound) && (!cacheBindRequested)) {
			cacheBindRequested = true;
			Intent intent = new Intent("syvito.somali.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if ((cacheBound) && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService
					.mergeCacheFile("Podcast9919_cache.dat");
		}

		// The three filters cover player state, position, track and error broadcasts; downloader
		// progress, cancel and error broadcasts; and the cache's own events. All are local
		// broadcasts, so they come only from within this app.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"syvito.somali.broadcast.STATE_CHANGED");
			filter.addAction("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.somali.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.somali.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.somali.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"syvito.somali.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("syvito.somali.FileDownloader.broadcast.PROGRESS");
			filter.addAction("syvito.somali.FileDownloader.broadcast.CANCELLED");
			filter.addAction("syvito.somali.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"syvito.somali.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("syvito.somali.AudioCache.broadcast.LOADED");
			filter.addAction("syvito.somali.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("syvito.somali.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("syvito.somali.AudioCache.broadcast.DELETED");
			filter.addAction("syvito.somali.AudioCache.broadcast.CANCELLED");
			filter.addAction("syvito.somali.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Does nothing while the audio service is not yet connected; the connection callback calls
		// it again when the service arrives.
		bindSeekBar();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onStop()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStop() {
		super.onStop();
		// The save request is made before the reference to the cache service is dropped below.
		AudioCacheService.requestSave(this,
				audioCacheService);
		if (audioBindRequested) {
			// Unbinding whenever a bind was requested, connected or not, matches each bindService
			// call in onStart.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropping the cached views makes the next start look them up again.
		statusView = null;
		seekBar = null;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.onToolbarSwatchReady()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bg colour of -1 leaves the backgrounds as they are, but the text colour is still
		// applied, with -1 there meaning the theme colour.
		if (bgColor != -1) {
			toolbarColor = bgColor;

			// Reset the play buttons area to match the toolbar
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTextColor(textColor);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Method : "Podcast9919_Episode.setContentView()"
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Refreshes the seek bar once per second while the service plays; a paused player gets one
	 * last update and no reschedule. The chain ends when the bar is cleared in onStop or the
	 * service is unbound, and it moves the bar only when the service is on this episode.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((seekBar != null) && (audioService != null)) {
				boolean isPlaying = (audioService.isPlaying()) || (audioService.isPaused());
				if (isPlaying) {
					boolean tracksPlaying = ((playlist != null) && (playlist
							.isSame(audioService.getPlaylist())))
							&& (audioService.currentIndex == trackIndex);
					if (tracksPlaying) {
						int progress = audioService
								.getCurrentPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormat
									.formatTime(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// Repeat every second
					if ((audioService.isPlaying())) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Plays in the default mode read from the preferences in onStart and records a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playbackMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode",
					"Play", "Podcast9919");
		}
	}

	/**
	 * Delegates to pausePlayback, which ignores the click unless the player is on this episode.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Handles player broadcasts; each action returns after its branch, and unlisted actions are
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateString = intent
						.getStringExtra("syvito.somali.extra.STATE");
				int playerType = intent
						.getIntExtra(
								"syvito.somali.extra.PLAYER_TYPE",
								0);
				AudioItem currentItem = intent
						.getParcelableExtra("syvito.somali.extra.CURRENT_ITEM");
				// The new state is applied only when it comes from player type 2 and its item is
				// the playlist's current item on the shown episode; any other state change resets
				// the seek bar, shows play and blinks the time.
				if ((playerType == 2)
						&& (playlist != null) && (currentItem != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& (currentItem.matches(playlist.getCurrentItem()))) {
					// PlaybackState.valueOf needs stateString to be the exact name of a constant;
					// any other value throws.
					applyPlaybackState(PlaybackState
							.valueOf(stateString));
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
				return;
			}
			if ("syvito.somali.broadcast.POSITION_CHANGED"
					.equals(action)) {
				String file = intent
						.getStringExtra("syvito.somali.extra.FILE");
				// Positions for other files are ignored; for this file the bar, the time label and
				// the saved cache position all follow the player.
				if (isCurrentFile(file)) {
					int position = intent
							.getIntExtra(
									"syvito.somali.extra.SEEK_POSITION",
									0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat
								.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setItemPosition(file,
								position);
					}
				}
				return;
			}
			if ("syvito.somali.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// This local trackIndex hides the field, so the test below compares the broadcast
				// index with the shown one.
				int trackIndex = intent
						.getIntExtra(
								"syvito.somali.extra.TRACK_INDEX",
								-1);
				if (trackIndex != Podcast9919_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
				return;
			}
			if ("syvito.somali.broadcast.ERROR"
					.equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
				return;
			}
		}
	}

	/**
	 * Handles cache broadcasts; apart from LOADED, each one acts only when its FROM_URI or FILE
	 * extra equals the shown episode's file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("syvito.somali.extra.FILENAME");
				// Reloading either of the two cache files this screen uses can change what is
				// cached, so the menu items are refreshed.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast9919_cache.dat"))) {
					updateMenuItems();
				}
				return;
			} else if ("syvito.somali.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String from = intent
						.getStringExtra("syvito.somali.extra.FROM_URI");
				if (from != null && (from.length() > 0)
						&& (from.equals(getCurrentFile()))) {
					updateMenuItems();
				}
				return;
			} else if ("syvito.somali.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				String from = intent
						.getStringExtra("syvito.somali.extra.FROM_URI");
				if (from != null && (from.length() > 0)
						&& (from.equals(getCurrentFile()))) {
					// After a completed or already-cached download, the progress bar is hidden,
					// the menus are refreshed and DOWNLOADED is recorded in the cache, together
					// with the live position if the player is on this episode.
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					// Record the downloaded state and current position of
					// the file in the cache
					updateCacheStatus(from,
							CacheItem.CacheStatus.DOWNLOADED);
				}
				return;
			} else if ("syvito.somali.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String from = intent
						.getStringExtra("syvito.somali.extra.FROM_URI");
				if (from != null && (from.length() > 0)
						&& (from.equals(getCurrentFile()))) {
					// The deleted message stays for 4.5 seconds. After that the status goes back
					// to PLAYING or PAUSED from the player, or to the cache state, and the menus
					// are refreshed.
					setStatusMessage(context
							.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService
												.getItemState(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService
											.getItemState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast9919_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
				return;
			} else if ("syvito.somali.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String from = intent
						.getStringExtra("syvito.somali.extra.FROM_URI");
				if (from != null && (from.length() > 0)
						&& (from.equals(getCurrentFile()))) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
				return;
			} else if ("syvito.somali.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String from = intent
						.getStringExtra("syvito.somali.extra.FROM_URI");
				if (from != null && (from.length() > 0)
						&& (from.equals(getCurrentFile()))) {
					String errorMessage = intent
							.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
					// A non-empty error message is shown through the error_message format; without
					// one, the generic ERROR label is shown.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message,
								errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
				return;
			} else if ("syvito.somali.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String file = intent
						.getStringExtra("syvito.somali.extra.FILE");
				if (file != null && (file.length() > 0)
						&& (file.equals(getCurrentFile()))) {
					String statusString = intent
							.getStringExtra("syvito.somali.extra.STATUS");
					if (statusString != null) {
						// CacheStatus.valueOf needs statusString to be the exact name of a
						// constant; any other value throws.
						CacheItem.CacheStatus status = CacheItem.CacheStatus
								.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}
				return;
			}
		}
	};

	/**
	 * Handles downloader broadcasts about the shown episode's file; others return without changes.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String from = intent
						.getStringExtra("syvito.somali.extra.FROM_URI");
				if (from != null && (from.length() > 0)
						&& (from.equals(getCurrentFile()))) {
					long progress = intent
							.getLongExtra(
									"syvito.somali.extra.PROGRESS_BYTES",
									0);
					long contentLength = intent
							.getLongExtra(
									"syvito.somali.extra.TOTAL_BYTES",
									0);
					// With a known total, the status shows "x of y" and the progress bar is driven
					// by both values converted the same way; with a total of 0 only the byte count
					// is shown and the bar is not touched.
					if (contentLength > 0) {
						setStatusMessage(TimeFormat
								.formatProgress(context,
										progress,
										contentLength,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(
								TimeFormat.toProgressValue(progress),
								TimeFormat
										.toProgressValue(contentLength));
					} else {
						setStatusMessage(TimeFormat.formatSize(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
				return;
			} else if ("syvito.somali.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String from = intent
						.getStringExtra("syvito.somali.extra.FROM_URI");
				if (from != null && (from.length() > 0)
						&& (from.equals(getCurrentFile()))) {
					// A cancelled download clears its progress bar and sets the CANCELLED status,
					// and refreshes the menus so Download can be offered again.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			} else if ("syvito.somali.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String from = intent
						.getStringExtra("syvito.somali.extra.FROM_URI");
				if (from != null && (from.length() > 0)
						&& (from.equals(getCurrentFile()))) {
					String errorMessage = intent
							.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
					// The same message rule as the cache error above, and the progress bar is
					// hidden as well.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message,
								errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}
		}
	};
}
