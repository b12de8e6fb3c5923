/*
 * Shows one audio playlist in a RecyclerView under a control bar (play, pause, previous, next,
 * shuffle, repeat and a seek bar), and drives playback through a bound AudioService by sending it
 * start-service intents. When the playlist is static it is built at once from string-array
 * resources. When Playlist.isExpandable says it is expandable, Audio46880_PlaylistManager loads,
 * expands and saves it and answers through local broadcasts; those replace the playlist field and
 * hand it on to the service. onStart binds the service and registers three local receivers, and
 * onStop saves an expandable playlist, releases the bind and unregisters them, so broadcast-driven
 * UI updates only happen between those calls. Shuffle and repeat modes live in shared preferences,
 * which take priority over a playlist's own values, and per-track context menu actions carry the
 * track position as the menu item id.
 */
package syvito.somali;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener for the track list adapter
 * and the control bar buttons, so every user action on the list or the bar ends up in a method of
 * this class.
 */
public class Audio46880 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, ActionCallbacks.ActionListener, ActionCallbacks.ActionPresenter {
    /**
     * Used as the analytics category for every Refresh and Play event and as the activity type
     * reported to analytics. getEventName derives its event name from this value, so changing it
     * changes both.
     */
    private static final String EVENT_CATEGORY = "Audio";

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share.
     * GETTING_TRACK_INFO_DIALOG is shown while a lookup runs; showTrackInfo then removes it and
     * shows TRACK_INFO_DIALOG with the results.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    // context menu groups
    private static final int MENU_SET_RINGTONE_GROUP = 1;
    private static final int MENU_SET_NOTIFICATION_GROUP = 2;
    private static final int MENU_SET_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    /**
     * Groups from 11 upward are dispatched by the nested switch inside the default branch of
     * onContextItemSelected. The lower groups each have their own case in the outer switch.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_PLAY_NOW_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_RESTART_GROUP = 18;
    private static final int MENU_DELETE_CACHE_GROUP = 19;

    // permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * The three REQUEST_SET_* codes serve both as runtime-permission request codes and as the
     * value kept in pendingRequestCode, so onRequestPermissionsResult can map them back to a
     * ringtone type. REQUEST_WRITE_SETTINGS is only the startActivityForResult code for the system
     * write-settings screen that onActivityResult checks.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File name that every LOAD, SAVE and EXPAND intent to the playlist manager carries, so all
     * three act on the same stored playlist. PLAYLIST_KEY is the name given to each builder-made
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio46880_playlist.json";
    private static final String PLAYLIST_KEY = "Audio46880/playlist_0";

    /**
     * Both references come from ServiceBinder.serviceRef in the connection callbacks and are null
     * until a connection is made. onDestroy clears audioService, so callers test it for null
     * before each use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBinding is set when bindService is requested and is only cleared in onStop.
     * serviceBound is set once the connection arrives. onStart binds only when both are false,
     * which keeps a second bind from starting while one is pending or live.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Created with the activity, so posted runnables run on the thread that built it. That is the
     * main thread for an activity, and the track-info results are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position once per run and writes it to the seek bar and the elapsed-time
     * label. A position of -1 prints 0:00. The runnable only reschedules itself while the service
     * reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Because it reposts only while playing, the once-per-second loop ends by
                    // itself after a pause or stop. updateNowPlayingUi starts it again when
                    // playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the elapsed-time label according to blinkVisible and then flips the
     * flag, so the label alternates between visible and invisible. It is started when this
     * playlist is paused and ended by stopBlinking, which also forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connection it takes the service, refreshes the control bar and restarts blinking if this
     * playlist is paused. It then reconciles the activity and service playlists, runs any pending
     * auto-play and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws. The null checks that follow
            // cover a null reference from serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // serviceBinding is left true here on purpose, because onStop unbinds based on that
            // flag.
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, adopts this activity's playlist.
                // setUserRequested(false) is called, and no play intent is sent at this point.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setUserRequested(false);
                } else {
                    // When the service already holds a playlist that isSame reports as this one,
                    // the activity switches to the service's instance and points the adapter at
                    // it, so both sides share one current index and state. Any other playlist in
                    // the service is left alone.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setUserRequested(false);

                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The "AutoPlayTrack" extra is consumed once here and reset to -1 so a later
                // reconnect does not replay it. For example, a launch with AutoPlayTrack 3 calls
                // playTrack(3), then sets the field to -1 and clears autoPlayFirst.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn after connecting because getShuffleMode and getRepeatMode
            // can fall back on the service's values when preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService field keeps its last reference, so
            // later code may still call into it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference is used without a null check, so a null result from serviceRef would
            // throw on the next line.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // setCurrentFile is called before mergeCacheFile, passing the shared cache file name
            // first and then this activity's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio46880_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping adapterRef on disconnect means nothing keeps the previous cache store once
            // the cache service is gone.
            adapterRef = null;
        }
    };

    /**
     * Blink phase read and flipped by blinkTimer. It only matters while the timer runs.
     */
    private boolean blinkVisible = false;

    /**
     * Mirrors the last text passed to setTrackTitle and is saved under STATUS_TEXT. Several places
     * compare it with R.string.no_track to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Views are looked up lazily with findViewById and cached here. onStop and playTrack null
     * titleView, and onStop nulls seekBar, which forces a fresh lookup; a null titleView also
     * makes updateNowPlayingUi rewrite the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item, and null otherwise.
     * startRefreshAnimation and stopRefreshAnimation act on it only when it is present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set true in onRetainCustomNonConfigurationInstance just before a configuration change and
     * cleared in every onPause.
     */
    private boolean configChanging;

    private static boolean firstRun = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    private CacheStore adapterRef;

    /**
     * -1 marks the swatch color as not fetched yet. onCreate fills it from Catalog.getSwatchColor,
     * and it is later passed to Catalog.getTitle for share text.
     */
    int themeColor = -1;

    /**
     * needRefreshAction decides whether the refresh menu item is kept. refreshAnimating records
     * that an animation was requested while the menu item did not exist yet, so
     * onCreateOptionsMenu can start it once the item appears. Both are saved in instance state.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;

    /**
     * A live item whose url equals lastBadStatusUrl is shown without fetching station data.
     */
    volatile String lastBadStatusUrl;

    /**
     * True when the track arrays describe a playlist the manager has to expand. An expandable
     * playlist is loaded and expanded through the manager and saved in onStop; a static one is
     * built directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * Hold the action code and track position while a write-settings or storage-permission request
     * is outstanding. -1 in either means nothing is pending, and every result, refusal or cancel
     * path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True while the track-info dialog is showing. The dialog's OK button and cancel clear it, and
     * it is saved in instance state so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState captures it, updateTrackInfoViews
     * reapplies it after layout, and a new result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * pendingTask is the running lookup, cancelled from the progress dialog or onDestroy.
     * pendingItem is the track being looked up; it is parcelled into instance state so a recreated
     * activity restarts the lookup for the same item.
     */
    ItemTask pendingTask;
    AudioItem pendingItem;

    /**
     * Texts shown by updateTrackInfoViews. A null or empty value hides the whole matching row,
     * except the title, which falls back to R.string.track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Registered in onStart and unregistered and nulled in onStop. A null field means the receiver
     * is not registered, which is what guards against a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * autoPlayFirst asks refreshList or the service connection to start track 0, and autoPlayTrack
     * asks for a specific index (-1 means none). playlist is the list on screen; it may be swapped
     * for the service's instance or for one the manager loaded.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private Playlist playlist;

    /**
     * Display rotation captured in onCreate; -1 means the default display was not available.
     */
    private int displayRotation = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Keys into the instance-state bundle and into the named preferences file. Renaming any of
     * them loses values already stored under the old key.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESH_ACTION = "StartProgressWhenActionReady";

    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String SHARED_PREFERENCES_NAME = "syvito.somali.AudioActivity";

    /**
     * One Toast is reused so that rapid mode changes replace its text instead of queueing a new
     * toast each time.
     */
    private Toast toast = null;

    /**
     * Initial colors used until applyThemeColors replaces them. accentColor tints the active
     * controls, and iconColor tints the inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private int toolbarColor;

    // context menu options, all disabled in this build
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * shareActionEnabled controls the share item in the options menu. shareMenuEnabled controls
     * the per-track share entry in the context menu.
     */
    private boolean shareActionEnabled = false;

    /**
     * Static, so one helper is shared by every instance of this activity. isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper
            = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means no swatch color, so the control bar keeps its background. The body text
     * color is passed to applyThemeColors in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * Lowercases the category and appends a suffix, so "Audio" yields "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46880_activity_title);
    }

    /**
     * The order matters: the control bar is inflated and its buttons wired, the list is set up,
     * saved state and intent extras are read, and only then is the playlist source chosen. The
     * service is not bound yet at this point; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46880_activity_title);

        // Set up player UI
        ViewStub panelStub = (ViewStub) findViewById(R.id.music_controls);
        if (panelStub != null) {
            // setInflatedId(-1) leaves the inflated root with the id it has in the music_controls
            // layout. A null result hides the stub.
            panelStub.setLayoutResource(R.layout.music_controls);
            panelStub.setInflatedId(-1);
            View panelView = panelStub.inflate();
            if (panelView == null) {
                panelStub.setVisibility(View.GONE);
            }
        }

        // Set player UI button clicks handler
        if (playButton == null) {
            // These lookups only work after the stub above has been inflated, since the buttons
            // live in the inflated layout.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so adapter updates skip a full relayout.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = Catalog.getSwatchColor(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) { // Restoring previous state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key string is used as it stands; onSaveInstanceState writes the same key, so
            // both places must match.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pendingItem means a track-info lookup was running. Marking
            // restoringTrackInfo makes the playlist load below pass a max age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title is only restored when text was saved. Otherwise the title is filled later
            // by updateNowPlayingUi.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ACTION);

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Get activity intent bundle extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested, and refreshList and onServiceConnected then skip
            // auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading, no second LOAD or build is started. The playlist
        // arrives later through PlaylistManagerReceiver.
        if (!Audio46880_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46880_track_types, R.array.Audio46880_track_files);

            if (playlistExpandable) {
                // load the saved playlist, which may be at most a day old unless track info is being restored
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else { // playlist is static so no need to save and load
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = PLAYLIST_KEY;
                Playlist.PlaylistBuilder itemsBuilder = builder.fromResources(this, R.array.Audio46880_track_files,
                        R.array.Audio46880_track_titles,
                        R.array.Audio46880_track_descriptions,
                        R.array.Audio46880_track_types);
                itemsBuilder.mode = Playlist.PlaylistMode.AUTOMATIC;
                itemsBuilder.shuffleMode = getShuffleMode();
                itemsBuilder.repeatMode = getRepeatMode();
                itemsBuilder.detailClassName = getClass().getName();

                // refreshList installs the adapter right away. The service is normally not bound
                // yet here, so any requested auto-play stays pending until onServiceConnected.
                playlist = itemsBuilder.build();
                refreshList();
            }
        } else { // the playlist manager is already loading the playlist
            // On a fresh start the expandable flag and refresh action are recomputed. On a restore
            // the values read from the bundle above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46880_track_types, R.array.Audio46880_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the refresh spinner when the manager is still expanding, for example after
            // rotation during a refresh.
            if (Audio46880_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the text color from the toolbar theme, since
        // onToolbarSwatchReady has not supplied one yet.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) { // share action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else { // share isn't enabled
            menu.removeItem(R.id.share); // remove share action
        }

        // The refresh item is kept only for expandable playlists. If a refresh was requested
        // before the menu existed, refreshAnimating is true and the animation starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) { // refresh is still in progress
                startRefreshAnimation();
            }
        } else {
            // remove refresh option
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The shuffle cases leave handled false, so those selections are also passed to the base
        // class. The repeat cases count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current track only when the service is playing this playlist and
                // it has a current index. Otherwise the user gets a toast.
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: { // shuffle is off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: { // shuffle is on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: { // repeat is off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: { // repeat current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: { // repeat all the tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // The list position is stored before expanding, so refreshList can restore it with
                // restoreListPosition once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_CATEGORY, "Refresh", "Audio46880");
                handled = true;
                break;
            }

            case R.id.share: { // share action
                String whatsPlaying = "";

                // The share text is built in up to three steps. First the service's now-playing
                // text, unless it is empty or equals R.string.no_track, plus the item's link.
                // Next, if nothing is playing, the playlist's current item through
                // buildNowPlayingText. Last, if the text is still empty, the catalog title. For
                // example, "Song A" with a link to u becomes listening_to("Song A") followed by a
                // space and u.
                if (audioService != null && audioService.hasTrack()) { // there's a track playing
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        whatsPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.hasLink()) { // add track url if it exists
                        if (whatsPlaying.length() > 0) {
                            whatsPlaying = whatsPlaying + " ";
                        }
                        whatsPlaying = whatsPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) { // nothing playing yet
                    whatsPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (whatsPlaying.length() == 0) { // nothing to share
                    whatsPlaying = getString(R.string.listening_to, Catalog.getTitle(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, whatsPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: { // service clicked stop
                if (audioService != null) {
                    // The stop intent uses the action and class the service reports for itself,
                    // and it goes through startService rather than a direct call.
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode menu indicator
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mi = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // Set repeat mode menu indicator
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem mi;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS check their own entries, and every other value checks
                // repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        mi = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS: {
                        mi = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }

                    default: {
                        mi = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending state cleared so no result arrives for a
        // destroyed activity. Only the reference to the service is dropped here; no unbind
        // happens.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again
        // from resources, and SAVED reloads the file when it is too old.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio46880_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // refresh if the saved playlist is over a day old
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent uses the START action and player type 0. serviceBinding is set before
        // bindService so a repeated onStart cannot bind twice.
        if (!serviceBound
                && !serviceBinding) {
            serviceBinding = true;

            Intent bindIntent = new Intent("syvito.somali.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers the five service broadcasts handled by AudioServiceReceiver.
        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
        // through the same manager arrive.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somali.broadcast.STATE_CHANGED");
            intentFilter.addAction("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.somali.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.somali.broadcast.TRACK_CHANGED");
            intentFilter.addAction("syvito.somali.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somali.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("syvito.somali.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The five playlist manager results, including ERROR, are routed to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somali.Audio46880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("syvito.somali.Audio46880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syvito.somali.Audio46880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syvito.somali.Audio46880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syvito.somali.Audio46880.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the control bar in line with whatever the service is doing now. If the service is
        // not connected yet, this resets the bar to the no-track state.
        updateNowPlayingUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Storing the list position here means it survives both leaving the screen and being
        // destroyed.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the base class retains its instance; onPause later clears the flag
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // If the playlist is expandable and it's not being saved, then go ahead and save it
        if (playlistExpandable
                && !Audio46880_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before the service bind is released, since the task reads the service fields
        // from its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is released too before it connects, or after a disconnect.
        if (serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping the cached views makes the next updateNowPlayingUi look them up again. A null
        // titleView also lets it rewrite the title from the service.
        titleView = null;

        seekBar = null;

        // Also clears refreshAnimating, so a stopped activity does not restart a stale spinner.
        stopRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each REQUEST_SET_* code maps to its RingtoneManager type, with pendingItemIndex as the
        // track. An empty grantResults array, as on cancel, or a denial does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Every permission result, handled or not, clears the pending action.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The result code from the settings screen is ignored. canWriteSettings is checked
            // again, and if it now passes the flow goes on to the storage-permission step with the
            // pending action and track.
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) { // permission was granted
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else { // permission was denied
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Parcelling the item lets onCreate restore it into pendingItem so the lookup can run
        // again after recreation.
        if (pendingItem != null) { // save item we're getting track info for
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewRef = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewRef != null) {
                trackInfoScrollY = scrollViewRef.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(REFRESH_ACTION, refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach it. Both OK and cancel clear showingTrackInfo so
                // the dialog is not brought back on recreation.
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

            case GETTING_TRACK_INFO_DIALOG: {
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // its item. removeDialog, rather than dismiss, makes the next showDialog
                        // build a new dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = pd;

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog. For GETTING_TRACK_INFO_DIALOG it is where the
        // lookup starts: live streams use HtmlInfoLoader, asset files use AssetInfoTask and other
        // files use UrlInfoTask.
        if (id == TRACK_INFO_DIALOG) {
            updateTrackInfoViews();
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) { // we have a valid item
                if (audioItem.source.isLiveStream()) {
                    // A live item whose url equals lastBadStatusUrl is shown at once with an empty result,
                    // without fetching station data. A null url is never new.
                    if (isNewUrl(audioItem.uri)) {
                        // create an item task to handle the results
                        pendingItem = audioItem;
                        // The listener and loader are tied to this activity and the item. The task
                        // is kept in pendingTask so the progress dialog's cancel and onDestroy can
                        // stop it.
                        AudioLoadListener listener = new AudioLoadListener(this, audioItem);
                        HtmlInfoLoader htmlInfoLoader = new HtmlInfoLoader(listener);
                        pendingTask = htmlInfoLoader;
                        htmlInfoLoader.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }

                } else { // file item
                    pendingItem = audioItem;

                    AudioInfoCallback audioInfoCallback = new AudioInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoCallback);
                        pendingTask = assetInfoTask;

                        try {
                            // The playlist folder is prefixed when set. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // opens the uri alone. The playlist field must be non-null on this
                            // path.
                            String assetPath = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // AudioReadyRunnable is posted for the item, so the dialog flow moves
                            // on instead of waiting for a task that never ran.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioReadyRunnable(this, audioItem));
                            }
                        }
                    } else { // not an asset
                        UrlInfoTask urlInfoTask = new UrlInfoTask(audioInfoCallback);
                        pendingTask = urlInfoTask;

                        urlInfoTask.execute(audioItem.uri);
                    }
                }
            } else { // no valid audio item to get track info for
                // Without an item there is nothing to look up, so TrackInfoErrorRunnable is posted
                // through the handler.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Pushes the trackInfo fields into the track-info dialog's views once it exists.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is marked as showing and its view has been inflated.
        // Before that, the fields are only stored.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each optional field controls three views at once. Text that is present shows the
            // heading, divider and value, and a null or empty value hides all three with GONE so
            // no empty row is left.
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // restore the scroll position the user had before a rotation change
                    final ScrollView scrollViewRef = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollViewRef != null) {
                        scrollViewRef.post(new Runnable() {
                            @Override
                            public void run() { // the ScrollView has now been resized and will scroll properly
                                // Scrolls to the stored offset, which is 0 for a new result and
                                // the saved value after a rotation.
                                scrollViewRef.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // AudioListAdapter.ItemClickListener interface
    @Override
    public final void onEpisodeSelected(int pos) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored. Valid positions
        // start playback and log a Play event.
        if (pos < 0) {
            return;
        }

        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio46880");
    }

    // AudioListAdapter.ContextMenuListener
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // Builds the menu only for a valid index. Track info is added whenever the item exists,
        // and the other entries only when their flags allow; the ringtone entry also needs
        // telephony. Each entry uses the track position as its item id.
        if (playlist != null
                && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO_GROUP, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else { // audioItem is null
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled
                    && hasTelephony()) { // set ringtone menu
                menu.add(MENU_SET_RINGTONE_GROUP, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) { // set notification menu
                menu.add(MENU_SET_NOTIFICATION_GROUP, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) { // set alarm sound menu
                menu.add(MENU_SET_ALARM_GROUP, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) { // share action menu
                menu.add(MENU_SHARE_GROUP, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu, and the group id is the
        // action. Group ids must therefore stay distinct, and -1 is treated as no position.
        int pos = item.getItemId();

        if (pos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_SHARE_GROUP: { // share action
                    if (shareMenuEnabled) {
                        String whatsPlaying;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) { // determine what's playing now
                                // Text is built for the selected track, not for the one the
                                // service is playing.
                                whatsPlaying = buildNowPlayingText(audioItem);

                                if (whatsPlaying.length() == 0) { // nothing to share
                                    whatsPlaying = getString(R.string.listening_to, Catalog.getTitle(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, whatsPlaying);
                            } else { // AudioItem is null
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else { // playlist is null
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) { // start intent
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case MENU_SET_RINGTONE_GROUP: { // set ringtone
                    if (ringtoneMenuEnabled) {
                        // When write-settings access is already allowed, the storage-permission
                        // step runs at once. Otherwise the user is first sent to the system
                        // settings screen, and onActivityResult continues from there.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, pos);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, pos);
                        }
                    }
                    break;
                }

                case MENU_SET_NOTIFICATION_GROUP: { // set notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION, pos);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, pos);
                        }
                    }
                    break;
                }

                case MENU_SET_ALARM_GROUP: { // set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM, pos);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, pos);
                        }
                    }
                    break;
                }

                case MENU_TRACK_INFO_GROUP: { // track info dialog
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) { // found an item
                            // Setting pendingItem before showDialog matters, because
                            // onPrepareDialog reads it to decide what to look up.
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG); // spawn info dialog
                        }
                    }
                    break;
                }

                default: {
                    boolean playStarted = false;
                    Intent i;
                    switch (groupId) {
                        case MENU_DOWNLOAD_AND_PLAY_GROUP: { // download and play track
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(pos);
                                // Only remote, non-live items can be downloaded, so live streams
                                // and local files are skipped without a message.
                                if (audioItem != null
                                        && audioItem.isRemote()
                                        && !audioItem.source.isLiveStream()) {
                                    // generate a unique request code
                                    int requestCode = IdGenerator.nextId();

                                    // Create an intent that the cache service will send once the download is done
                                    Playlist currentPlaylist = playlist;
                                    String title = audioItem.title;

                                    // The play intent is wrapped in a PendingIntent that the cache
                                    // service fires once the download finishes. It carries the
                                    // track index, the playlist id, the manager prefix and a
                                    // second PendingIntent that reloads the saved playlist. Each
                                    // PendingIntent gets a fresh IdGenerator request code, so one
                                    // does not match and replace another that differs only in
                                    // extras.
                                    Intent playIntent = new Intent("syvito.somali.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("syvito.somali.extra.TRACK_INDEX", pos);
                                    playIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("syvito.somali.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("syvito.somali.extra.PLAYLIST_MANAGER_PREFIX", Audio46880_PlaylistManager.getIntentPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("syvito.somali.extra.TITLE", title);
                                    }

                                    Intent loadPlaylistIntent = Audio46880_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                    playIntent.putExtra("syvito.somali.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoPlayIntent != null) {
                                        // A bound cache service is called directly. Otherwise the
                                        // same request is sent as a DOWNLOAD intent carrying the
                                        // uri, the auto-play flag and the auto-play PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
                                        } else {
                                            i = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            i.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
                                            i.putExtra("syvito.somali.extra.AUTOPLAY", true);
                                            i.putExtra("syvito.somali.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(i);
                                        }
                                        playStarted = true;
                                    } else { // error creating auto play intent
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }

                        case MENU_DOWNLOAD_GROUP: { // download track
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(pos);
                                if (audioItem != null
                                        && audioItem.isRemote()
                                        && !audioItem.source.isLiveStream()) {
                                    // Without a bound cache service the download goes out as an
                                    // intent with AUTOPLAY false. With one, startDownload is
                                    // called directly.
                                    if (audioCacheService == null) {
                                        i = new Intent("syvito.somali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
                                        i.putExtra("syvito.somali.extra.AUTOPLAY", false);
                                        startService(i);
                                    } else {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                            }
                            break;
                        }

                        case MENU_CANCEL_DOWNLOAD_GROUP: { // stop the download
                            // Cancelling needs a bound cache service; without one this choice does
                            // nothing.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(pos);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        }

                        case MENU_PLAY_GROUP:
                        case MENU_PLAY_NOW_GROUP:
                            // Both play entries share playTrack and are logged as Play events
                            // below.
                            playTrack(pos);
                            playStarted = true;
                            break;

                        case MENU_PAUSE_GROUP: {
                            // Pause and stop apply only when the chosen track is the current track
                            // of the playlist the service is playing. Other tracks are ignored.
                            if (audioService != null && playlist != null
                                    && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                                audioService.playerType = 0;
                                audioService.setUserRequested(false);

                                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                            break;
                        }

                        case MENU_STOP_GROUP: {
                            if (audioService != null && playlist != null
                                    && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                                audioService.playerType = 0;
                                audioService.setUserRequested(false);

                                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                            break;
                        }

                        case MENU_RESTART_GROUP: {
                            if (audioService != null && playlist != null) {
                                boolean adapterChanged = false;
                                if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(pos)) { // this is the current track
                                    audioService.playerType = 0;
                                    audioService.setUserRequested(false);
                                    // For the track currently loaded, playback rewinds to 0. Its
                                    // cached position is reset either way, so the list redraws it as
                                    // not downloaded.
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemPosition(playlist.getUrl(pos), 0);
                                    }
                                    adapterChanged = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemPosition(playlist.getUrl(pos), 0);
                                    adapterChanged = true;
                                }

                                // Redraws the list only when a cached position was actually reset
                                // or the current track was rewound.
                                if (adapterChanged) {
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }

                        case MENU_DELETE_CACHE_GROUP: { // remove file from cache
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(pos);
                                if (audioItem != null) {
                                    // Without a bound cache service, deletion goes out as a DELETE
                                    // intent carrying the uri.
                                    if (audioCacheService == null) { // delete the file through the service intent
                                        i = new Intent("syvito.somali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("syvito.somali.extra.FROM_URI", audioItem.uri);
                                        startService(i);
                                    } else {
                                        audioCacheService.deleteCacheFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }

                        default:
                            // Unknown groups go to the base class directly, skipping both the
                            // analytics below and the return true.
                            return super.onContextItemSelected(item);
                    }

                    // Only download-and-play and the two play entries set playStarted, so only
                    // they are logged as Play events.
                    if (playStarted) {
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio46880");
                    }
                    break;
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) { // user clicked play
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts it at the
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("syvito.somali.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio46880");
                }
            } else if (id == R.id.pause) { // user clicked pause
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) { // user clicked stop
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) { // user clicked previous
                // When the service plays this playlist, previous and next are sent to it.
                // Otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else { // something else is playing or nothing
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else { // playlist is null
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) { // user clicked next
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else { // something else is playing or nothing
                    if (playlist != null) {
                        playlist.next(Playlist.AddMode.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else { // playlist is null
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping the shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a
                // toast with the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Tapping the repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the service broadcasts registered in onStart. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("syvito.somali.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("syvito.somali.extra.STATE");
                intent.getIntExtra("syvito.somali.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant. valueOf
                // throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets the seek bar and elapsed time to zero and shows the pause
                    // button while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and starts blinking the elapsed-time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }

                // Every state change redraws the list so each row's play state stays current.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somali.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("syvito.somali.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.formatTime(seekPosition));
                }
            } else if ("syvito.somali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("syvito.somali.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as the no-track text. Non-empty text is replaced with a
                // blank while the service is stopped and the title does not already show no-track
                // text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("syvito.somali.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE");
                // The error message takes over the title line. A broadcast without a message is
                // ignored.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somali.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("syvito.somali.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: it swaps in a loaded or expanded playlist, falls
     * back to expanding when nothing could be loaded, and stops the spinner when expanding fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somali.Audio46880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying must be computed before the playlist field is replaced, because the
                // isSame check compares against the old playlist. It is true when the service has
                // no playlist or holds this one.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio46880_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist takes the current repeat and shuffle modes, which come
                    // from preferences when available, not the modes stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hands the loaded playlist back to the manager's SAVE action.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateNowPlayingUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("syvito.somali.Audio46880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from resources through the
                // manager's EXPAND action.
                expandPlaylist();
            } else if ("syvito.somali.Audio46880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio46880_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the LOADED case, no SAVE is sent here; expandPlaylist already asked
                    // the manager to save after expanding. The spinner is stopped either way.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("syvito.somali.Audio46880.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey = intent.getStringExtra("syvito.somali.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs a reaction: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // hands a freshly loaded playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a playlist. When the service has no playlist, the
        // loaded one is simply handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) { // something is playing so we need to sync the two playlists
                // get rid of any pending playlists
                Playlist.checkState();

                // When the service's playlist differs from this one, the service keeps it if
                // isSame says it is another playlist. Otherwise the current track is carried over
                // to the loaded playlist. The service's index is kept when its item matches the
                // current item; if not, the current item is looked up in the loaded list, first as
                // an item and then by uri. For example, a service at index -1 playing an item with
                // uri u, with u at position 2 of the loaded list, gives index 2.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(loadedPlaylist)) { // a different playlist is playing
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) { // couldn't find the item, so look for its url
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded playlist also takes the service's playback state before it replaces
                // the service's playlist.
                loadedPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            // playerType is reset to 0 every time the service is given a playlist in this
            // class.
            audioService.playerType = 0;
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somali.Audio46880.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46880_PlaylistManager.class);

        // The manager is first given an empty, named playlist carrying the current modes. The
        // intent then passes the resource ids of the four track arrays for it to fill from, and
        // asks for a save once the expansion is done.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.mode = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.detailClassName = getClass().getName();

        Audio46880_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("syvito.somali.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46880_track_files);
        intent.putExtra("syvito.somali.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46880_track_titles);
        intent.putExtra("syvito.somali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46880_track_descriptions);
        intent.putExtra("syvito.somali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46880_track_types);
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("syvito.somali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void loadPlaylistIfStale(long maxAge) {
        // maxAge is in milliseconds. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0
        // when track info is being restored.
        Intent intent = new Intent("syvito.somali.Audio46880.PlaylistManager.action.LOAD", null, this, Audio46880_PlaylistManager.class);
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("syvito.somali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty file name. The path itself
        // comes from the cache service.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Brings each playlist item's cache entry in line with storage and with what the service is
     * playing, and returns whether anything changed. The activity field must be set before
     * execute. The activity's fields are read from the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio46880 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkChecker.isExternalStorageAvailable();
                boolean onUnmeteredNetwork = NetworkChecker.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameTrack = audioItem.matches(currentAudioItem);

                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry is checked against storage and its file; a
                                // downloaded but unpinned entry is either pinned or reset to NONE.
                                // For example, a DOWNLOADED item whose file exists on available
                                // storage becomes pinned and counts as a change.
                                if (item.pinned) { // make sure it's still cached, else unpin it
                                    // A pinned item is unpinned when external storage is not
                                    // available or its file is gone.
                                    if (!(storageAvailable && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded item becomes pinned when storage is available
                                    // and its file exists. Otherwise its state goes back to NONE.
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else { // no longer cached
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = item.status;
                                // Queued items start downloading only when
                                // NetworkChecker.isAutoDownloadEnabled is true and the item is
                                // remote and not live.
                                if (onUnmeteredNetwork && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote()
                                            && !audioItem.source.isLiveStream()) { // download the queued item
                                        activity.audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track of this playlist takes STREAMING or
                            // PLAYING while it plays, or PAUSED while paused. A stopped track
                            // keeps its entry.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // no audio service available
                    // Without a service only storage is checked. Pinned items that are still
                    // present, and unpinned items that are not DOWNLOADED, are skipped; every
                    // other cached item is updated and counts as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.pinned) { // make sure it's still cached, else unpin it
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else { // no longer cached
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the cast holds. The list redraws only
            // when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()
                    && changed
                    && activity.trackList != null) { // there was a change
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) { // update the list
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void playTrack(int pos) {
        if (playlist != null) {
            // The current index moves even if nothing ends up playing. Playback needs both the
            // adapter's item at that position and a service reference.
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setUserRequested(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("syvito.somali.extra.TRACK_INDEX", pos);
            startService(playIntent);

            // Nulling titleView makes the following updateNowPlayingUi rewrite the title from the
            // service.
            titleView = null;

            // When the service is not bound yet, the same play intent is used to bind it.
            // Otherwise the control bar is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;

                // bind to the service
                bindService(playIntent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setSoundWithPermission(int requestCode, int pos) {
        // The action and track are stored first so a rationale dialog or a permission prompt can
        // finish the action later through onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request uses pendingRequestCode, so the result comes
                                        // back under the same REQUEST_SET_* code the user started
                                        // with.
                                        ActivityCompat.requestPermissions(Audio46880.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Reached only when the storage permission is already granted. Each REQUEST_SET_* code
        // maps to its RingtoneManager type.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                startRingtoneService(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                startRingtoneService(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_SET_ALARM: {
                startRingtoneService(pos, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by which. Back-button
     * cancellation goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void startRingtoneService(int pos, int type) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony for the ringtone type. Each failure shows its own toast. Only
        // a file that passes all of them is sent to SetRingtoneService with its folder and type.
        if (isExternalStorageMounted()) { // can write to ringtone file (SD card is mounted)
            if (playlist != null) { // playlist is available
                AudioItem audioItem = playlist.isValidIndex(pos) ?
                        playlist.getItem(pos) :
                        null;

                if (audioItem != null) { // get selected item
                    if (audioItem.source.isLiveStream()) { // stream was selected
                        // notify user that stream can't be used for ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else { // file was selected
                        if (!hasTelephony()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else { // start service to set ringtone
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("syvito.somali.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("syvito.somali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("syvito.somali.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else { // error! no audioItem
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else { // playlist isn't available
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // external storage isn't mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void updateNowPlayingUi() {
        // The seek bar is looked up on every call rather than taken from the cached field, so it
        // is found again after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingThisPlaylist()) { // playing this playlist
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) { // have a track, so update seek bar and timing
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // is not cached yet, no status exists, or the status is the no-track text.
                    // This keeps, for example, an error message from ERROR from being overwritten.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.formatTime(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 is shown as 0:00. The seek bar's maximum, set above, still
                    // takes the raw value.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second progressUpdater loop when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. A drag by the user seeks the service
                // only while it plays this playlist, but the elapsed-time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else { // not playing at all
                // With no service or another playlist playing, the bar is disabled, times reset to
                // 0:00, the title shows no track and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("syvito.somali.Audio46880.PlaylistManager.action.SAVE", null, this, Audio46880_PlaylistManager.class);
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager's current playlist must be set before the SAVE intent starts, since that is
        // the playlist it writes.
        Audio46880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, a playlist exists and the service's playlist
        // isSame as this one. Most playback UI updates are gated on this.
        return audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Stops the timer and forces the label visible, so a pause that ends mid-blink does not
        // leave the time hidden. Nothing happens until the label has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String text) {
        // The label is looked up once and cached. A missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Drops the finished lookup before its result is shown; a new result opens scrolled to the top.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        // Resetting the scroll offset here makes the next result open at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Ends the "getting track info" state; safe to call when that dialog is already gone.
     */
    void dismissTrackInfoProgress() {
        removeDialog(GETTING_TRACK_INFO_DIALOG);
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The pending state is cleared right away. The dialog work is posted so it runs on the
        // handler's thread, even when this is called from a lookup's callback.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Station data is used only when the result is non-null and is not the
                    // TrackResult.empty() instance. The title then becomes the item title, two
                    // line separators and the stream title, for example "Radio X", a blank line,
                    // then "Song". The status block lists the online state, listeners, peak,
                    // maximum and bitrate on five lines; a status of 0 reads as offline.
                    if (result != null
                            && result != TrackResult.empty()) { // got some station data
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = result.getStreamTitle().length() > 0 ?
                                item.title + eol + eol + result.getStreamTitle() :
                                item.title;
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else { // just use the track name
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so those rows are hidden. The
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // display the track information
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // A null url counts as not new. Any other url is new unless it equals lastBadStatusUrl.
        return url != null &&
                !url.equals(lastBadStatusUrl);
    }

    /**
     * Formats a track as its title with artist, album and year in parentheses, then the link, then
     * wraps it in R.string.listening_to. For example, title T, artist A and year 1999 give "T (A,
     * 1999)", and with a link uri u, "T (A, 1999) u". Without a title the uri alone is used, and
     * with neither the format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) { // found title
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.pubDate;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                boolean hasLink = audioItem.hasLink();
                if (hasLink) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                nowPlaying = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Callers only pass the three RingtoneManager types handled here. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(nameRes);
    }

    private void startRefreshAnimation() {
        // refreshAnimating ends up true exactly when the menu item did not exist yet.
        // onCreateOptionsMenu then starts the animation once the item is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshAnimating = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists and clears the pending flag either way.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins whenever the preferences file is available. The playlist, the
        // service and SEQUENTIAL are only consulted in that order when it is not.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        // Stored as the enum constant's name with SEQUENTIAL as the default. valueOf throws if the
        // stored text is not a constant name.
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The local playlist takes the mode and reshuffles on SHUFFLE. The service's playlist also
     * takes the mode, but is only reshuffled when there is no local playlist or hasSameTracks says
     * the two differ. The choice is then drawn, committed to preferences synchronously and
     * announced in a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) { // playlist is playing, so set its mode too
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(SHUFFLE_MODE_PREFERENCE, shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order as getShuffleMode, with OFF as the final default.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        // Stored as the enum constant's name with OFF as the default. valueOf throws if the stored
        // text is not a constant name.
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service's repeat mode is set through its own method, the local playlist's field
        // directly. The choice is then committed to preferences and announced in a toast when a
        // message is given.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file holds the shuffle and repeat modes. The list position uses
        // getPreferences, which is this activity's own file.
        return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    private void applyThemeColors(int textColor) {
        // -1 means no text color was supplied. The color then comes from the toolbar theme; if
        // that attribute does not resolve, the previous accentColor stays.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        // iconColor starts as the accent and becomes a dimmed form of it when the toolbar theme
        // resolves. Transport buttons, title and times use the accent, while the shuffle and
        // repeat icons start with iconColor.
        iconColor = accentColor;
        int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getDimmedColor(ThemeUtils.themedContext(this, themeResId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Only SHUFFLE shows the accent color, while every other mode resets the icon and uses the
        // dimmer iconColor. SHUFFLE keeps whatever drawable is already set.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable, and both repeat modes use the accent
        // color. OFF and unknown modes show the plain icon in iconColor. The second color filter
        // in ALL_TRACKS replaces the first.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so later comparisons
        // still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. Otherwise the single reused toast gets the new text
        // and is shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service is playing this
        // playlist; in every other case the play button shows. Exactly one of the two is visible
        // once both are found.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        // show/hide play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // show/hide pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 (Build.VERSION_CODES.M) there is no runtime write-settings check, so this
        // returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private void requestWriteSettings(int requestCode, int pos) {
        // The pending action must survive the trip to the system settings screen, because
        // onActivityResult reads it back under REQUEST_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // launch settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The positive button opens the write-settings screen for this
                                // app's package, and the result returns under
                                // REQUEST_WRITE_SETTINGS. The negative button, any other button
                                // and cancel each clear the pending action.
                                intent.setData(Uri.parse("package:syvito.somali"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state equals MEDIA_MOUNTED. Read-only or absent
        // storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Reads the index that saveListPosition wrote, defaulting to 0, and scrolls there
            // without an offset.
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. RecyclerView.NO_POSITION, for example an empty
            // list, is stored as 0; the playlist's state and current index are saved with it when
            // a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) { // store the first visible index
                SharedPreferences.Editor preferencesEditor = settings.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", position);

                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.state.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (trackList == null) {
            return;
        }

        // The first call creates the adapter and later calls only swap its playlist, so the list
        // keeps its adapter across reloads. The saved list position is then restored.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, null, R.layout.audio_list_row_audio46880));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) trackList.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs the service, so while it is unbound the request stays for
        // onServiceConnected. A requested track plays only when the service is stopped, or paused
        // on another playlist. For example, AutoPlayTrack 2 while the service plays another list
        // starts nothing, but the request is still cleared to -1.
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameList = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request pending, there is nothing more to do.
                return;
            }

            autoPlayFirst = false;
        }
    }
}
