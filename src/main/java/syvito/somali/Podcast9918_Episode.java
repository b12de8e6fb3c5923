/*
 * Shows one podcast episode from a playlist and drives its playback and download. onStart binds to
 * an audio playback service and an audio cache service, and registers three local broadcast
 * receivers; onStop undoes all of it. loadTrack fills the text views and seek bar from the
 * playlist item and the cache's saved position. startPlayback chooses a local, cached or streamed
 * source, or starts a download, and then sends a PLAY intent to the audio service. Seek bar,
 * play/pause buttons and status text are refreshed from the bound services and from broadcasts,
 * which act only on the track shown, trackIndex.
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

import syvito.somali.CacheItem.CacheStatus;

public class Podcast9918_Episode extends AndromoActivity {
	/**
	 * Shared by every instance; used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Gates the download entries in both the context menu and the options menu. Nothing in this
	 * class assigns it.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Stays -1 until onCreate looks it up through Catalog; loadTrack uses it to name the analytics
	 * screen.
	 */
	int episodeId = -1;

	private static final String InstanceState_Track = "Track";

	/**
	 * Set only once onServiceConnected has a live service, and cleared on disconnect or in onStop.
	 */
	private boolean audioBound;
	/**
	 * Set as soon as a bind to the audio service is requested, so onStart does not bind twice.
	 * onStop unbinds only when this is set.
	 */
	private boolean serviceStartRequested;
	private AudioService audioService;
	/**
	 * Mirrors audioBound for the cache service; cacheBindRequested plays the role of
	 * serviceStartRequested.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Background colour applied to the controls and header in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;

	/**
	 * Index of the episode shown. -1 means none is loaded; onSaveInstanceState keeps it across
	 * recreation.
	 */
	private int trackIndex = -1;
	/**
	 * Read by onCreateOptionsMenu: when false, the share entry is removed from the menu.
	 */
	private boolean shareEnabled = false;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Default source for the Play button. onStart replaces it with the user's preferred play mode.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status refresh queued after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private ProgressBar downloadProgress;
	/**
	 * Tint for the buttons and texts over the toolbar colour; applyThemeColor replaces it.
	 */
	private int tintColor = 0xDFffffff;
	private SeekBar seekBar;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Bound both to the play button and, through updatePlayPauseButtons, to the whole button area
	 * while nothing is playing.
	 */
	final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {
		}

		@Override
		public final void onClick(View view) {
			// Uses the preferred mode, so a remote episode that is neither cached nor streamed may
			// start a download instead of playing.
			startPlayback(playerMode);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast9918");
		}
	}

	/**
	 * Forwards to pausePlayback, which does nothing unless the service is playing this very track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {
		}

		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Reconciles this screen's playlist with the one the audio service already holds, then syncs
	 * the seek bar and the menu.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// If the binder no longer holds a service, nothing is set up and audioBound stays
			// false.
			if (audioService == null) return;

			audioBound = true;
			// Runs before the playlist is reconciled, so it compares against the playlist the
			// service held when binding.
			setupSeekBar();

			// Three outcomes when this screen has its own playlist: hand it to an idle service,
			// adopt the service's copy of the same list, or leave a different list alone while it
			// is preparing, playing or paused.
			if (playlist != null) {
				// the request included a playlist, so use it
				Playlist activePlaylist = audioService.getPlaylist();
				if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
					// the service doesn't yet know about the playlist, give it to it
					audioService.setPlaylist(playlist);
					// playerType is set to 2 after every setPlaylist call in this class,
					// including startPlayback, so the two always change together.
					audioService.playerType = 2;
				}
				else {
					// the service already has this playlist, so use its copy
					if (playlist.isSame(activePlaylist)) {
						// Sharing the service's object means its current index and state are read
						// directly from then on.
						playlist = activePlaylist;
					}
					// the service is busy with its own playlist, leave it alone
					else if ((activePlaylist.state == AudioService.PlaybackState.Preparing) ||
									 (activePlaylist.state == AudioService.PlaybackState.Playing) ||
									 (activePlaylist.state == AudioService.PlaybackState.Paused)) {
						// do nothing
					}
					// the playlists don't match, and we can't resume, so use the new playlist
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The go-to-track entry depends on the service's playlist, so the options menu is
				// rebuilt.
				supportInvalidateOptionsMenu();

				// When the shown track is the current one and the service is paused on that same
				// item, the time stops blinking and stays where it is.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if ((playlistItem != null) && (playlistItem.matches(audioService.getCurrentItem()))) {
							stopTimeBlink();
						}
					}
				}
			}
			else {
				// otherwise, use the service's playlist
				Playlist activePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's list only if it was
				// started by player type 2 and its owner matches this class. The owner test
				// accepts either an exact class name or a name contained in it.
				if ((activePlaylist != null) && (activePlaylist.size() > 0)) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast9918_Episode.this.getClass().getName();
						if (className.equals(activePlaylist.ownerClassName) ||
								className.contains(activePlaylist.ownerName)) {
							playlist = activePlaylist;

							// Shows the track the service is on, not the one from the launching
							// intent.
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Points the cache at its shared file, merges this podcast's own cache file, then restores
	 * status, position and menu entries for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheServiceBound = true;

			if (audioCacheService != null) {
				// The current file is set before the merge so that the merged entries land in it.
				audioCacheService.setCurrentFile("audio_cache.dat");

				// merge the playlist copy of the cache file, if available
				audioCacheService.mergeCacheFile("Podcast9918_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// update progress and status
						updateStatusFor(item.uri);

						// When the player is on this track, the live position is applied elsewhere
						// (setupSeekBar and seekUpdater), so the saved position is not written
						// over it.
						boolean gotProgressFromAudioService = false;
						if (audioService != null) {
							// if the track being played is the current track, then try to sync with it
							if ((playlist.isSame(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex)) {
								gotProgressFromAudioService = true;
							}
						}
						if (!gotProgressFromAudioService) {
							restoreProgress(item.uri);
						}
					}

					// Runs only when a playlist is loaded; without one, the menu entries keep
					// their state.
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Flips on every tick of blinkTimer; it decides whether the next tick shows or hides the
	 * current time.
	 */
	private boolean timeBlinkVisible;

	// toggles the visibility of the current time on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the player once a second to move the seek bar. It reschedules itself only while
	 * playing, so after a pause setupSeekBar has to start it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null) {
				if ((audioService != null) &&
						(audioService.isPlaying() || audioService.isPaused())) {
					boolean refreshPosition = false;
					// The bar is moved only when the service is on this playlist and on the shown
					// track; otherwise only the rescheduling check runs.
					if ((playlist != null) && (playlist.isSame(audioService.getPlaylist()))) {
						// the same playlist is loaded in the audio player service

						// if the track being played is the current track, then refresh the position
						if (audioService.currentIndex == trackIndex) {
							refreshPosition = true;
						}
					}

					if (refreshPosition) {
						int playerCurrentPosition = audioService.getCurrentPosition();
						// A position of 0 or less resets the bar and shows "0:00".
						if (playerCurrentPosition > 0) {
							seekBar.setProgress(playerCurrentPosition);
							setCurrentTime(TimeFormat.formatTime(playerCurrentPosition));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// When paused, the loop ends here, and the bar keeps its last position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Finds the view lazily. onStop clears seekBar, so the next call looks the view up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * The cache state wins whenever it is known. For example, passing PLAYING while the cache
	 * reports DOWNLOADING yields DOWNLOADING. When the cache reports NONE, or no cache service is
	 * bound, PLAYING is returned unchanged.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus audioStatus) {
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getItemState(uri);
		}

		return cacheStatus != CacheStatus.NONE ? cacheStatus : audioStatus;
	}

	/**
	 * -1 means "take the colour from the theme". The tint then becomes the contrast colour of the
	 * toolbar theme's primary colour. Any other value is used directly as the tint. If the theme
	 * attribute does not resolve (0), the previous tint is kept.
	 */
	private void applyThemeColor(int primaryColor) {
		if (primaryColor == -1) {
			int themeResource = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(this, themeResource);
				tintColor = ThemeUtils.getContrastColor(primaryColor);
			}
		}
		else {
			tintColor = primaryColor;
		}

		// Each view is looked up again, so this works before the cached view fields are filled.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(tintColor);
		}
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(tintColor);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(tintColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	/**
	 * Starting the service before binding keeps it running when this screen unbinds in onStop. If
	 * it is already bound, the seek bar syncs at once; otherwise onServiceConnected does it.
	 */
	private void startAudioService(Intent playbackIntent) {
		// start the service
		startService(playbackIntent);

		// once connected, we'll set the initial times and start track position updates
		if (!audioBound) {
			serviceStartRequested = true;
			bindService(playbackIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	/**
	 * onCreateContextMenu can reach the same id through more than one branch; the lookup stops it
	 * from appearing twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	/**
	 * STOPPED and READY blank the status line; any other status shows its own label.
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				statusView.setText("");
			}
			else {
				String message = status.getLabel(this);
				statusView.setText(message);
			}
		}
	}

	/**
	 * Decides where the shown episode plays from. Assets and local files play directly. A remote,
	 * non-live item plays from the cache if it is cached, or streams when STREAM is forced.
	 * Otherwise it is downloaded, if allowed, and this call returns without playing. Without a
	 * cache service, only a toast is shown.
	 */
	private void startPlayback(PlayMode forcePlayerMode) {
		if (playlist == null) return;

		if (!playlist.isValidIndex(trackIndex)) return;

		boolean hasCurrentTrack = false;
		boolean playingFromCache = false;
		boolean streaming = false;

		// The service gets this playlist before the item checks below, so it is replaced even when
		// the call then returns for a download.
		if (audioService != null) {
			// set the playlist
			audioService.setPlaylist(playlist);

			audioService.playerType = 2;

			audioService.setUserRequested(true);
		}
		AudioCacheService cacheService = audioCacheService;

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		if ((item.isAsset()) || (item.isLocalFile())) {
			hasCurrentTrack = true;
		}
		else if ((!item.source.isLiveStream()) && (item.isRemote())) {
			// it's a music file, or unknown

			if (cacheService != null) {
				// hasCachedFile decides between the cached copy and the network before the play
				// mode is looked at.
				boolean isCached = cacheService.hasCachedFile(item.uri);

				// if the file is cached...
				if (isCached) {
					// let the player play the file from the cached version
					hasCurrentTrack = true;
					playingFromCache = true;
				}
				else if (forcePlayerMode == PlayMode.STREAM) {
					// the player will handle streaming
					hasCurrentTrack = true;
					streaming = true;
				}
				// otherwise, check if downloading is allowed
				else if (canDownload(item.uri)) {
					// A null or empty URI, or missing external storage, ends the call without
					// playing; only the missing-storage case shows a toast.
					if (item.uri != null) {
						if (item.uri.length() > 0) {
							if (NetworkChecker.isExternalStorageAvailable()) {
								// remember the current position, if any
								int seekPosition = getSeekPosition();
								// The cache keeps the seek bar's position for the item.
								// restoreProgress and setupSeekBar read it back into the seek
								// bar, so a download started here keeps the listener's place.
								cacheService.setItemPosition(item.uri, seekPosition);

								// start the download
								boolean downloadStarted = cacheService.startDownload(item.uri, true);
								if (!downloadStarted) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}

								// The cache service is asked to start the download and this call
								// returns without playing; the "Download and play" entry (id 11)
								// is what passes a PendingIntent that plays the episode once
								// downloaded.
								return;
							}
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
					// Reached also when the download is already queued or running, so pressing
					// Play again neither restarts the download nor plays.
					return;
				}
			}
			else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}

		if (hasCurrentTrack) {
			// The PLAY intent carries the track index, player type 2 and the bar's position, so
			// playback resumes where the bar stands.
			Intent playbackIntent =
					new Intent("syvito.somali.audio.action.PLAY", null, this.getApplicationContext(),
							AudioService.class);
			playbackIntent.putExtra("syvito.somali.extra.TRACK_INDEX", trackIndex);

			playbackIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);

			int position = getSeekPosition();
			playbackIntent.putExtra("syvito.somali.extra.SEEK_TO", position);

			// The same position is saved in the cache, so the episode resumes there even if the
			// service reports nothing.
			if (cacheService != null) {
				cacheService.setItemPosition(item.uri, position);
			}

			// The status shown right away starts as PLAYING. From the cache it becomes STREAMING
			// only if the service is already streaming this file. When streaming, it is STREAMING
			// unless the service is already playing this file from a local copy.
			CacheStatus audioStatus = CacheStatus.PLAYING;

			if (playingFromCache) {
				if ((audioService != null) && (audioService.getCurrentItem() != null) && (isCurrentFile(audioService.getCurrentItem().uri))
						&& (audioService.isStreaming())) {
					// we're already streaming this file
					audioStatus = CacheStatus.STREAMING;
				}
			}
			else if (streaming) {
				if (!((audioService != null) && (audioService.getCurrentItem() != null) && (isCurrentFile(audioService.getCurrentItem().uri))
						&& (audioService.isPlayingLocalFile()))) {
					audioStatus = CacheStatus.STREAMING;
				}
			}
			updateStatusText(audioStatus);

			// The status is set before the service starts; later STATE_CHANGED broadcasts correct
			// it.
			startAudioService(playbackIntent);
		}
	}

	/**
	 * Exactly one of the two buttons is visible, and a click anywhere on the button area does the
	 * opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache service, or when the item is queued, downloading, downloaded or
	 * playing. Any other state, including NONE, allows a download.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) return false;

		CacheStatus state = audioCacheService.getItemState(fromUri);
		if ((state == CacheStatus.QUEUED) ||
				(state == CacheStatus.DOWNLOADING) ||
				(state == CacheStatus.DOWNLOADED) ||
				(state == CacheStatus.PLAYING)) {
			// the download is already queued, etc.
			return false;
		}

		// otherwise
		return true;
	}

	/**
	 * An index the playlist has no item for changes nothing, not even trackIndex.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String dateText = "";

				// A parsed date is shown relative to now at minute resolution, with abbreviated
				// units and month. A date that does not parse is shown as the raw text.
				if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
					String pubDate = item.pubDate;
					Date parsedDate = DateParser.parse(pubDate);
					Date now = new Date();

					if (parsedDate != null) {
						dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateText = pubDate;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The display is one-based: index 0 in a 12-item playlist gives x_of_y filled
					// with 1 and 12.
					int trackNumber = trackIndex + 1;
					String trackText = getString(R.string.x_of_y, trackNumber, playlist.size());
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0)) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// Only null gets the placeholder; an empty description is shown as is.
					if (description == null) {
						descriptionView.setText(getString(R.string.no_description));
					}
					else {
						descriptionView.setText(description);
					}
				}

				TextView artistHeadingView =
						(TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// update the status view
				updateStatusFor(item.uri);

				// The download bar is made visible only by PROGRESS broadcasts, so it is hidden
				// here unless this episode is still downloading.
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// item.duration is in seconds and the seek bar works in milliseconds, so a
				// 125-second episode gives a maximum of 125000. A duration of 0 or less leaves the
				// previous maximum and total time untouched. The maximum is set before the saved
				// position, which the seek bar clamps to it.
				if (item.duration > 0) {
					setTotalTime(TimeFormat.formatDuration(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Runs after setMax, so the saved position is not cut short by the previous
				// episode's maximum.
				restoreProgress(item.uri);

				// Showing a different episode can change whether "go to current track" makes
				// sense.
				updateGotoTrackItem();

				updateMenuItems();

				// update player time and status
				syncPlaybackState();

				getActivityTitleForAnalytics();
				// Catalog.getName turns episodeId into the podcast name used in the screen name.
				String screenName = "Podcast (" + Catalog.getName(this, episodeId) + ")";
				String action = "Show Track";
				String label = title;
				Analytics.trackEvent(screenName, action, label);
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist()));
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) return false;

		CacheStatus itemState = audioCacheService.getItemState(uri);
		return itemState == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares against the playlist's own current index, without asking the service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Unlike isDownloading, a queued item counts as well.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) return false;

		CacheStatus itemState = audioCacheService.getItemState(uri);
		return (itemState == CacheStatus.QUEUED) || (itemState == CacheStatus.DOWNLOADING);
	}

	/**
	 * Checks only that the service is on this playlist and this track, not that it is actually
	 * playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.isSame(audioService.getPlaylist())) &&
				(audioService.currentIndex == trackIndex);
	}

	/**
	 * A null or empty URI never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String fileUri) {
		if ((fileUri == null) || (fileUri.length() <= 0)) return false;

		String currentFileUri = getCurrentFileUri();
		return fileUri.equals(currentFileUri);
	}

	/**
	 * NONE also stands for "no cache service bound".
	 */
	private CacheStatus getCacheStatus(String fileUri) {
		if (audioCacheService != null) {
			return audioCacheService.getItemState(fileUri);
		}
		return CacheStatus.NONE;
	}

	/**
	 * Pauses only when the service is on this playlist and on the shown track. The cache gets
	 * PAUSED before the PAUSE intent is sent, so the status reads correctly before the service
	 * reports back.
	 */
	private void pausePlayback() {
		if (audioService == null) return;
		if (playlist == null) return;

		if ((!playlist.isSame(audioService.getPlaylist())) || (audioService.currentIndex != trackIndex))
			return;

		if (audioCacheService != null) {
			String uri = getCurrentFileUri();
			audioCacheService.setItemState(uri, CacheStatus.PAUSED);
		}

		Intent playbackIntent = new Intent("syvito.somali.audio.action.PAUSE", null,
				this.getApplicationContext(), AudioService.class);
		startService(playbackIntent);
	}

	/**
	 * Position in the bar's units, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Shows free text, unlike updateStatusText which maps a CacheStatus to its label.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; isCurrentFile
	 * treats that as "no file".
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	/**
	 * Without a cache service the status line is left as it was.
	 */
	private void updateStatusFor(String uri) {
		if (audioCacheService != null) {
			CacheStatus state = audioCacheService.getItemState(uri);
			updateStatusText(state);
		}
	}

	/**
	 * Finds the bar lazily, like the other view helpers.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a saved position above 0 moves the bar; 0 or none leaves the bar where it is.
	 */
	private void restoreProgress(String uri) {
		// get the saved progress
		if (audioCacheService != null) {
			int position = audioCacheService.getItemPosition(uri);
			if ((position > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.formatTime(position));
			}
		}
	}

	/**
	 * Shown when the service is bound, a track is loaded, the playlist is the active one, and the
	 * playlist's current track is not the one shown. The menu is rebuilt only when visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean itemVisible = gotoTrackItem.isVisible();
			boolean showItem = (audioService != null) &&
					(trackIndex != -1) && (isPlaylistActive()) &&
					(!isCurrentTrack());

			if (itemVisible != showItem) {
				gotoTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Visibility is changed only when it differs, and the menu is invalidated at most once per
	 * call. Download and cancel apply only to remote items not yet cached, delete only to cached
	 * ones.
	 */
	private void updateMenuItems() {
		boolean supportInvalidate = false;

		if ((audioCacheService == null) || (playlist == null)) {
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				supportInvalidate = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				supportInvalidate = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				supportInvalidate = true;
			}
		}
		else {
			// isDownloadable needs a remote item that the cache does not hold; both download
			// entries depend on it.
			String fileUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable
					= (currentItem != null) && (currentItem.isRemote()) &&
					(!audioCacheService.hasCachedFile(fileUri));

			if (downloadItem != null) {
				boolean itemVisible = downloadItem.isVisible();
				boolean showItem = (isDownloadable && (canDownload(fileUri)));
				if (itemVisible != showItem) {
					downloadItem.setVisible(showItem);
					supportInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean itemVisible = cancelDownloadItem.isVisible();
				// Only DOWNLOADING shows Cancel here, while onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean showItem = (isDownloadable && (isDownloading(fileUri)));
				if (itemVisible != showItem) {
					cancelDownloadItem.setVisible(showItem);
					supportInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean itemVisible = deleteItem.isVisible();
				boolean showItem = (currentItem != null) && (currentItem.isRemote()) &&
						(audioCacheService.hasCachedFile(getCurrentFileUri()));
				if (itemVisible != showItem) {
					deleteItem.setVisible(showItem);
					supportInvalidate = true;
				}
			}
		}
		if (supportInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Maps the service's state onto buttons, time blink, seek bar and status. Playing and Stopped
	 * let a known cache state win over PLAYING or STOPPED; Preparing sets a buffering message only
	 * for a remote, uncached item.
	 */
	private void syncPlaybackState() {
		if (audioService == null) return;

		// The buttons follow isPlaying even when the service is on another track.
		updatePlayPauseButtons(audioService.isPlaying());

		AudioService.PlaybackState playbackState = audioService.getPlaybackState();

		if (playbackState == AudioService.PlaybackState.Playing) {
			CacheStatus status = CacheStatus.PLAYING;
			setupSeekBar();
			startTimeBlink();

			String fileToCheck = getCurrentFileUri();
			status = resolveCacheState(fileToCheck, status);

			updateStatusText(status);
		}
		else if (playbackState == AudioService.PlaybackState.Paused) {
			stopTimeBlink();
			updateStatusText(CacheStatus.PAUSED);
		}
		else if (playbackState == AudioService.PlaybackState.Stopped) {
			CacheStatus status = CacheStatus.STOPPED;
			// Stopped also resets the bar and time to zero and starts the blink.
			resetProgress();
			startTimeBlink();

			String fileToCheck = getCurrentFileUri();
			status = resolveCacheState(fileToCheck, status);

			updateStatusText(status);
		}
		else if (playbackState == AudioService.PlaybackState.Preparing) {
			startTimeBlink();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						// it's a music file, or unknown
						if ((audioCacheService == null) ||
								(!audioCacheService.hasCachedFile(audioItem.uri))) {
							// we're streaming
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike setupSeekBar, this reuses a known seek bar and looks the view up only when there is
	 * none.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the view up again. When the service is prepared on this playlist and track, the
	 * bar follows the player; otherwise it shows the cache's saved position. It also installs the
	 * drag listener and sets the buttons.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null) return;

		boolean matchingPlaylist = false;
		if ((playlist != null) && (playlist.isSame(audioService.getPlaylist()))) {
			// the same playlist is loaded in the audio player service

			// if the track being played is the current track, then sync with it
			if (audioService.currentIndex == trackIndex) {
				matchingPlaylist = true;
			}
		}
		if ((audioService.isPrepared()) && (matchingPlaylist)) {
			// The maximum comes from the player here, while loadTrack sets it from the item's
			// duration; both are in milliseconds.
			seekBar.setMax(audioService.getDuration());

			String currentTime = "0:00";
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				currentTime = TimeFormat.formatTime(currentPosition);
			}
			else {
				seekBar.setProgress(0);
			}

			setCurrentTime(currentTime);

			// A duration of 0 or less shows "0:00" as the total.
			String totalTime = "0:00";
			int playerDuration = audioService.getDuration();
			if (playerDuration > 0) {
				totalTime = TimeFormat.formatTime(playerDuration);
			}
			setTotalTime(totalTime);

			if (audioService.isPlaying()) {
				// Starts the once-a-second loop; seekUpdater keeps it going while playing.
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
		else {
			// the track isn't playing, so sync with the cache info, if any
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			// Without cache data the bar goes to 0, but the time text keeps what it had.
			if ((audioCacheService != null) && (audioItem != null)) {
				int position = audioCacheService.getItemPosition(audioItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}
		}

		// A user drag seeks the player only when it is on this track, but the position is always
		// saved to the cache. A later Play then starts from the dragged spot.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				// Programmatic setProgress calls come with fromUser false and are ignored, so the
				// updaters do not feed back into seekTo.
				if (fromUser) {
					if (audioService != null) {
						boolean matchingPlaylist = false;
						if ((playlist != null) && (playlist.isSame(audioService.getPlaylist()))) {
							// the same playlist is loaded in the audio player service

							// if the track being played is the current track, then sync with it
							if (audioService.currentIndex == trackIndex) {
								matchingPlaylist = true;
							}
						}
						if (matchingPlaylist) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setItemPosition(getCurrentFileUri(), progress);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seek) {
			}
		});

		// Pause is shown only while the service plays this very track.
		updatePlayPauseButtons(audioService.isPlaying() && matchingPlaylist);
	}

	private void stopTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * The timer starts only when the current-time view is known, and the time is shown first so
	 * each blink begins from visible.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast9918_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared helper for the
		// "material" style.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids that onCreateContextMenu adds (11 to 19). Download-and-play, play and stream
	 * break out of the switch and log a Play event. The other cases return at once without
	 * logging.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent downloadIntent;
		int itemId = item.getItemId();
		switch (itemId) {
			case 11: {
				// download and play
				if (playlist == null) return true;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) return true;

				// A fresh request code is used for each request, so the play intents of concurrent
				// download-and-play requests do not replace each other.
				int requestCode = IdGenerator.nextId();
				PendingIntent pendingIntent = Podcast9918.buildPlayPendingIntent(this, playlist,
						trackIndex, audioItem.title, requestCode);
				// When it is bound, the cache is called directly. Otherwise a DOWNLOAD intent
				// starts the service with the same URI, the autoplay flag set and the play intent.
				if (audioCacheService != null) {
					audioCacheService.startDownloadWithOptions(getCurrentFileUri(), false, true, pendingIntent);
				}
				else {
					downloadIntent =
							new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY", true);

					downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(downloadIntent);
				}
				break;
			}
			// Plain download, with autoplay off and no play intent.
			case 12: {
				// download
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUri(), false);
				}
				else {
					downloadIntent =
							new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			// Deleting removes only the cached copy; the cache then broadcasts DELETED, which
			// updates this screen.
			case 19: {
				// delete the download
				if (audioCacheService != null) {
					audioCacheService.deleteCacheFile(getCurrentFileUri());
				}
				else {
					downloadIntent =
							new Intent("syvito.somali.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFileUri());
					startService(downloadIntent);
				}
				return true;
			}
			// Without a bound cache service, Cancel does nothing.
			case 13: {
				// cancel the download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case 15:
				// play
				startPlayback(playerMode);
				break;
			case 14:
				// stream
				startPlayback(PlayMode.STREAM);
				break;
			case 16:
				// pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				// stop
				if (isPlaylistActive()) {
					Intent playbackIntent =
							new Intent("syvito.somali.audio.action.STOP", null,
									this.getApplicationContext(), AudioService.class);
					startService(playbackIntent);
				}
				return true;
			// Rewind below repeats the options-menu rewind.
			case 18:
				// rewind
				// Rewinds the shown track: the service only when it plays this track, and the
				// saved position and the bar always.
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
				}
				if (audioCacheService != null) {
					audioCacheService.setItemPosition(getCurrentFileUri(), 0);
				}
				if (getSeekBar() != null) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast9918");
		return true;
	}

	/**
	 * Inflates the playback controls into their stub, hooks the buttons up for clicks and
	 * long-press context menus, and resolves the episode id. Services and receivers are set up
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast9918_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the stub's own id on the inflated layout, which onToolbarSwatchReady
			// later finds as music_controls.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedControls = musicControls.inflate();
			// If inflation yields no view, the stub is hidden so no empty control area remains.
			if (inflatedControls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing either button or the button area opens the context menu built in
			// onCreateContextMenu.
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

		if (episodeId == -1) {
			String className = "syvito.somali.Podcast9918";
			episodeId = Catalog.getId(this, className);
		}

		if (savedInstanceState != null) {
			// The restored index is also used by onStart, which loads it once the playlist is
			// known.
			trackIndex = savedInstanceState.getInt(InstanceState_Track);
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					// -1 when the launching intent names no track.
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast9918_PlaylistManager.getPlaylist();
					loadTrack(newTrackIndex);
				}
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 resolves the tint from the theme; onToolbarSwatchReady may apply a different one
		// later.
		applyThemeColor(-1);
	}

	/**
	 * Builds the long-press menu from the item's cache state and the player's state. A remote item
	 * that is not cached gets download, cancel, stream, pause and stop; anything else gets play,
	 * pause and stop. Rewind and delete are added for either kind.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service, or without a playlist, the menu has only its title.
		if (audioCacheService == null) return;

		if (playlist == null) return;

		AudioItem currentItem = playlist.getItem(trackIndex);

		if ((currentItem != null) && (currentItem.isRemote()) && (!audioCacheService.hasCachedFile(getCurrentFileUri()))) {
			// it's a music file, or unknown, and it isn't cached

			if (downloadsEnabled) {
				if (canDownload(getCurrentFileUri())) {
					// it can be downloaded
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
			}

			if (isQueuedOrDownloading(getCurrentFileUri())) {
				// it's in the download queue or downloading
				addMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
			}

			// get the current state
			CacheStatus status = null;

			String fileUri = getCurrentFileUri();
			if (audioCacheService != null) {
				// get the status
				status = audioCacheService.getItemState(fileUri);
			}

			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused, which includes NONE and any other state.
			boolean allowStreaming = false;

			if (audioCacheService == null) {
				// no cache state available
			}
			else if (status == CacheStatus.STREAMING) {
				// we're already streaming this file
			}
			else if (status == CacheStatus.DOWNLOADING) {
				// the file is being downloaded
			}
			else if (status == CacheStatus.DOWNLOADED) {
				// the file is already downloaded
			}
			else if (status == CacheStatus.PLAYING) {
				// we're already playing the file
			}
			else if (status == CacheStatus.PAUSED) {
				// the file is paused
			}
			else {
				allowStreaming = true;
			}

			if (allowStreaming) {
				addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
			}
			// isCurrentTrackPlaying is true only with a bound service, so audioService is non-null
			// where it is used.
			if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
				addMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
			}
			if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
				addMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
			}
		}
		else {
			// play it as a local file
			if (audioService == null) {
				// With no service, isCurrentTrackPlaying is false, so the check passes at once and
				// Play is always added without touching audioService.
				if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind appears only when the bar has moved past 0.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// if the file is cached
		if (audioCacheService.hasCachedFile(getCurrentFileUri())) {
			addMenuItem(menu, 19,
					R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the download, cancel, delete and go-to entries so that later updates can
	 * toggle them without a new inflate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new intent can bring a new playlist from the playlist manager and a new track. An index of
	 * -1 keeps the episode shown.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast9918_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Intent downloadIntent;
		int itemId = item.getItemId();

		switch (itemId) {
			// Jumps to the playlist's current track; -1 means the playlist has none, and a toast
			// says so.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				// Rewinds the shown track: the service only when it plays this track, and the
				// saved position and the bar always.
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
				}
				if (audioCacheService != null) {
					audioCacheService.setItemPosition(getCurrentFileUri(), 0);
				}
				if (getSeekBar() != null) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUri(), false);
				}
				else {
					downloadIntent =
							new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("syvito.somali.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCacheFile(getCurrentFileUri());
				}
				else {
					downloadIntent =
							new Intent("syvito.somali.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("syvito.somali.extra.FROM_URI", getCurrentFileUri());
					startService(downloadIntent);
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent playbackIntent =
							new Intent("syvito.somali.audio.action.STOP", null,
									this.getApplicationContext(), AudioService.class);
					startService(playbackIntent);
				}
				return true;
			// Builds "title (artist, album, date) uri". For example, artist "A", no album and a
			// parsed date give "Title (A, <date>) uri". A date that does not parse is left out,
			// and with no artist, album or date the brackets are left out too.
			case R.id.share:
				String shareTitle = "";

				String listeningToText = this.getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						shareTitle = currentItem.title;

						String currentArtist = currentItem.artist;
						String currentAlbum = currentItem.album;
						String currentPubDate = currentItem.pubDate;

						boolean hasArtist = (currentArtist != null) && (currentArtist.length() > 0);
						boolean hasAlbum = (currentAlbum != null) && (currentAlbum.length() > 0);
						boolean hasDate =
								(currentPubDate != null) && (currentPubDate.length() > 0);

						if ((hasArtist) || (hasAlbum) || (hasDate)) {
							shareTitle += " (";

							if (hasArtist) {
								shareTitle += currentArtist;

								// artist only
								if (hasAlbum) {
									shareTitle += ", " + currentAlbum;
								}

								// artist and maybe album
								if (hasDate) {
									Date parsedDate = DateParser.parse(currentPubDate);
									if (parsedDate != null) {
										String formattedDate = DateUtils.formatDateTime(this,
												parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
										shareTitle += ", " + formattedDate;
									}
								}
							}
							else {
								// !hasArtist

								if (hasAlbum) {
									shareTitle += currentAlbum;

									// album and maybe date
									if (hasDate) {
										Date parsedDate = DateParser.parse(currentPubDate);
										if (parsedDate != null) {
											String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
															DateUtils.FORMAT_ABBREV_ALL);
											shareTitle += ", " + formattedDate;
										}
									}
								}
							}
							// date only
							if ((!hasArtist) && (!hasAlbum) && (hasDate)) {
								Date parsedDate = DateParser.parse(currentPubDate);
								if (parsedDate != null) {
									String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									shareTitle += formattedDate;
								}
							}
							shareTitle += ")";
						}

						shareTitle += " ";
						shareTitle += currentItem.uri;
					}// end if currentItem != null
					listeningToText = shareTitle;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is wrapped in the listening_to string and handed to the
				// system's text share chooser.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningToText));

				startActivity(intent);
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}// end switch

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets the entries' visibility every time the menu is prepared, so it is right after any
	 * supportInvalidateOptionsMenu call. Go-to is shown only when the service holds this playlist
	 * and its current index is set and differs from the shown one. Download entries are shown only
	 * when downloads are enabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean isVisible = false;

			if ((playlist != null) && (audioService != null)) {
				boolean isActivePlaylist = playlist.isSame(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				isVisible = (isActivePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
			}

			gotoTrackItem.setVisible(isVisible);
		}

		// if downloads are enabled
		if (downloadsEnabled) {
			if (audioCacheService != null && (playlist != null)) {
				String fileUri = getCurrentFileUri();
				AudioItem currentItem = playlist.getItem(trackIndex);
				boolean isDownloadable
						= (currentItem != null) && (currentItem.isRemote()) &&
						(!audioCacheService.hasCachedFile(fileUri));

				if (downloadItem != null) {
					downloadItem.setVisible(isDownloadable && (canDownload(fileUri)));
				}
				if (cancelDownloadItem != null) {
					// Here a queued download also shows Cancel, so it can be called off before it
					// starts.
					cancelDownloadItem.setVisible(isDownloadable &&
							(isQueuedOrDownloading(fileUri)));
				}

				if (deleteItem != null) {
					deleteItem.setVisible((currentItem != null) && (currentItem.isRemote()) &&
							(audioCacheService.hasCachedFile(getCurrentFileUri())));
				}
			}
			else {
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
		}
		else {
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

		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(InstanceState_Track, trackIndex);
	}

	/**
	 * Loads the playlist and track, reads the play mode, binds both services, registers the
	 * receivers, and last syncs the seek bar. The seek bar sync runs before the binds complete, so
	 * onServiceConnected syncs again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast9918_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			// A restored or earlier index takes priority over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if ((!audioBound) && (!serviceStartRequested)) {
			serviceStartRequested = true;

			Intent playIntent =
					new Intent("syvito.somali.audio.action.START", null,
							this.getApplicationContext(), AudioService.class);
			// The START intent only binds; playback begins only when startPlayback sends PLAY.
			playIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if ((!cacheServiceBound) && (!cacheBindRequested)) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("syvito.somali.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			this.startService(cacheIntent);

			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");

				// merge the playlist copy of the cache file, if available
				audioCacheService.mergeCacheFile("Podcast9918_cache.dat");
			}
		}
		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// it back to null.
		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter("syvito.somali.broadcast.STATE_CHANGED");
			filter.addAction("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.somali.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.somali.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.somali.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("syvito.somali.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("syvito.somali.FileDownloader.broadcast.PROGRESS");
			filter.addAction("syvito.somali.FileDownloader.broadcast.CANCELLED");
			filter.addAction("syvito.somali.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter =
					new IntentFilter("syvito.somali.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("syvito.somali.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("syvito.somali.AudioCache.broadcast.DELETED");
			filter.addAction("syvito.somali.AudioCache.broadcast.CANCELLED");
			filter.addAction("syvito.somali.AudioCache.broadcast.ERROR");
			filter.addAction("syvito.somali.AudioCache.broadcast.LOADED");
			filter.addAction("syvito.somali.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		setupSeekBar();
	}

	/**
	 * Tears down in this order: ask the cache to save, unbind both services, unregister the
	 * receivers, then forget views so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Runs before the unbind below sets audioCacheService to null, so it still gets the bound
		// instance.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds only what onStart asked for, and clears the flags so the next onStart binds
		// again.
		if (serviceStartRequested) {
			unbindService(audioConnection);
			audioBound = false;
			serviceStartRequested = false;
			audioService = null;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		statusView = null;

		// seekUpdater checks seekBar for null, so clearing it here also ends that loop.
		seekBar = null;
	}

	/**
	 * Paints the controls and the episode header in the toolbar's primary colour, and tints their
	 * contents from the dark colour. -1 for the dark colour makes applyThemeColor fall back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicView != null) {
				musicView.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderView != null) {
				episodeHeaderView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(primaryDarkColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Reacts to cache events. LOADED reacts to the two cache files this screen uses; every other
	 * action acts only when its URI is the shown episode's.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("syvito.somali.extra.FILENAME");
				if (filename != null) {
					if ((filename.equals("audio_cache.dat")) ||
							(filename.equals("Podcast9918_cache.dat"))) {
						// update menu items
						updateMenuItems();
					}
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String itemUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((itemUri != null) && (itemUri.length() > 0)) {
					if (itemUri.equals(getCurrentFileUri())) {
						// update menu items
						updateMenuItems();
					}
				}
			}
			else if (("syvito.somali.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
					("syvito.somali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				String itemUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((itemUri != null) && (itemUri.length() > 0)) {
					if (itemUri.equals(getCurrentFileUri())) {
						hideDownloadProgress();

						// update menu items
						updateMenuItems();

						updateStatusText(CacheStatus.DOWNLOADED);

						if (itemUri != null) {
							if ((audioCacheService != null) && (playlist != null)) {
								// -1 marks that the player does not play this episode. Then only
								// the state is updated and the saved position is kept; otherwise
								// the live position is stored along with DOWNLOADED.
								int currentPosition = -1;
								if (isCurrentTrackPlaying()) {
									currentPosition = audioService.getCurrentPosition();
								}
								if (currentPosition != -1) {
									audioCacheService.setItemPositionAndState(itemUri,
											currentPosition, CacheStatus.DOWNLOADED);
								}
								else {
									audioCacheService.setItemState(itemUri, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.DELETED".equals(action)) {
				String itemUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((itemUri != null) && (itemUri.length() > 0)) {
					if (itemUri.equals(getCurrentFileUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											updateStatusText(CacheStatus.PAUSED);
										}
										else if (audioCacheService != null) {
											updateStatusText(audioCacheService
													.getItemState(getCurrentFileUri()));
										}
									}
									else if (audioCacheService != null) {
										updateStatusText(audioCacheService
												.getItemState(getCurrentFileUri()));
									}

									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(
								Podcast9918_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.CANCELLED".equals(action)) {
				String itemUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((itemUri != null) && (itemUri.length() > 0)) {
					if (itemUri.equals(getCurrentFileUri())) {
						updateStatusText(CacheStatus.CANCELLED);

						// update menu items
						updateMenuItems();
					}
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.ERROR".equals(action)) {
				// The error text from the broadcast, if any, replaces the generic ERROR label.
				String itemUri = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((itemUri != null) && (itemUri.length() > 0)) {
					if (itemUri.equals(getCurrentFileUri())) {
						String errorMessage =
								intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message,
									errorMessage));
						}
						else {
							updateStatusText(CacheStatus.ERROR);
						}

						// update menu items
						updateMenuItems();
					}
				}
			}
			else if ("syvito.somali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file under FILE, not FROM_URI.
				String itemUri = intent.getStringExtra("syvito.somali.extra.FILE");
				if ((itemUri != null) && (itemUri.length() > 0)) {
					if (itemUri.equals(getCurrentFileUri())) {
						String state = intent.getStringExtra("syvito.somali.extra.STATUS");
						if (state != null) {
							// valueOf throws IllegalArgumentException for a name that is not a
							// CacheStatus constant.
							CacheStatus newState = CacheStatus.valueOf(state);
							updateStatusText(newState);

							// update menu items
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts: state changes, position updates, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.broadcast.STATE_CHANGED".equals(action)) {
				String currentState = intent.getStringExtra("syvito.somali.extra.STATE");

				int playerType = intent.getIntExtra("syvito.somali.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("syvito.somali.extra.CURRENT_ITEM");

				boolean isActivePlaylist = false;

				// The state applies to this screen only for player type 2, when the playlist's
				// current index is the shown track and the broadcast item matches that playlist
				// item.
				if (playerType == 2) {
					if (playlist != null) {
						if (currentItem != null) {
							if (playlist.getCurrentIndex() == trackIndex) {
								AudioItem activeItem = playlist.getCurrentItem();
								if (currentItem.matches(activeItem)) {
									isActivePlaylist = true;
								}
							}
						}
					}
				}

				if (isActivePlaylist) {
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(currentState);

					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					CacheStatus status = CacheStatus.PLAYING;
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startTimeBlink();

						String fileToCheck = getCurrentFileUri();
						status = resolveCacheState(fileToCheck, status);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						stopTimeBlink();
						status = CacheStatus.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						status = CacheStatus.STOPPED;
						resetProgress();
						startTimeBlink();

						String fileToCheck = getCurrentFileUri();
						status = resolveCacheState(fileToCheck, status);
					}
					else {
						if (state == AudioService.PlaybackState.Preparing) {
							startTimeBlink();

							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null) {
									if (audioItem.isRemote()) {
										// it's a music file, or unknown
										if ((audioCacheService == null) ||
												(!audioCacheService.hasCachedFile(audioItem.uri))) {
											// we're streaming
											setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
						// keep the current state
						return;
					}

					updateStatusText(status);

					if (state == AudioService.PlaybackState.Playing) {
						// update the go to current track menu item
						updateGotoTrackItem();
					}
				}
				else {
					// A state change for another track or player makes the shown track look
					// stopped: bar at 0, Play shown, time blinking.
					resetProgress();

					updatePlayPauseButtons(false);

					startTimeBlink();
				}
			}
			else if ("syvito.somali.broadcast.POSITION_CHANGED".equals(action)) {
				// Only positions for the shown episode's file move the bar; each one is also saved
				// in the cache.
				String file = intent.getStringExtra("syvito.somali.extra.FILE");
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("syvito.somali.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);

						setCurrentTime(TimeFormat.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setItemPosition(file, position);
					}
				}
			}
			else if ("syvito.somali.broadcast.TRACK_CHANGED".equals(action)) {
				// A change to a different track makes this screen follow it; an index equal to the
				// shown one changes nothing.
				int audioIndex = intent.getIntExtra("syvito.somali.extra.TRACK_INDEX", -1);
				if (audioIndex != trackIndex) {
					loadTrack(audioIndex);
				}
			}
			else if ("syvito.somali.broadcast.ERROR".equals(action)) {
				// Without a bound service, player errors are not shown.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to downloader events for the shown episode: progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somali.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (from.equals(getCurrentFileUri())) {
						long currentProgress = intent.getLongExtra("syvito.somali.extra.PROGRESS_BYTES", 0);
						long totalProgress =
								intent.getLongExtra("syvito.somali.extra.TOTAL_BYTES", 0);

						// A known total gives an "x of y" message and a determinate bar; an
						// unknown total (0 or less) shows only the bytes received so far.
						if (totalProgress > 0) {
							String currentByteSize = TimeFormat.formatProgress(context, currentProgress,
									totalProgress, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(currentByteSize);

							// ProgressBar takes int values, so both byte counts are scaled with
							// toProgressValue before setMax and setProgress. Both must use the same
							// scale or the bar's ratio is off.
							int currentKB = TimeFormat.toProgressValue(currentProgress);
							int totalKB = TimeFormat.toProgressValue(totalProgress);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalKB);
								downloadProgress.setProgress(currentKB);

								// The bar hides itself once the current amount reaches the total.
								if (currentKB < totalKB) {
									downloadProgress.setVisibility(View.VISIBLE);
								}
								else {
									downloadProgress.setVisibility(View.GONE);
								}
							}
						}
						else {
							String currentByteSize = TimeFormat.formatSize(context, currentProgress,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(currentByteSize);
						}
						// update menu items
						updateMenuItems();
					}
				}
			}
			else if ("syvito.somali.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (from.equals(getCurrentFileUri())) {
						// A cancelled download also hides the progress bar, unlike the cache's
						// CANCELLED broadcast.
						updateStatusText(CacheStatus.CANCELLED);

						hideDownloadProgress();

						// update menu items
						updateMenuItems();
					}
				}
			}
			else if ("syvito.somali.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("syvito.somali.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (from.equals(getCurrentFileUri())) {
						String errorMessage =
								intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message,
									errorMessage));
						}
						else {
							updateStatusText(CacheStatus.ERROR);
						}

						// On error the bar is hidden and the menu refreshed, so the download entry
						// can come back.
						hideDownloadProgress();

						// update menu items
						updateMenuItems();
					}
				}
			}
		}
	}
}
