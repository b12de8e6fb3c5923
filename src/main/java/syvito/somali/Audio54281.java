/*
 * Ties one track list to the shared AudioService. onStart binds the service and registers two
 * local-broadcast receivers, and onStop undoes all three. When it connects, the service is either
 * handed this playlist or shares the one it already plays. Controls and service broadcasts act
 * only when isPlayingThisPlaylist holds. Repeat and shuffle modes live in shared preferences and
 * are copied onto whichever Playlist object is current. Track info flows from pendingItem through
 * the getting-info dialog and a background lookup into the info dialog, whose text fields survive
 * a restart through the saved state.
 */
package syvito.somali;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second audio list screen: the tracks of the Audio54281_track arrays (bundled tones, a live
 * stream, a remote file and a podcast feed) played through AudioService, with the music controls
 * under the list. Tracks that hold a podcast feed are loaded and expanded through
 * Audio54281_PlaylistManager. A long-press on a track shows its info, which the helpers
 * Audio54281_TrackLookupListener, _TrackInfoResultListener, _TrackInfoShowRunnable and
 * _TrackInfoFailureRunnable fill in.
 */
public class Audio54281 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Serves both as the analytics event category and as the screen type in the logged screen
     * name.
     */
    private static final String EVENT_CATEGORY = "Audio";

    // dialog ids the helpers remove and show
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The group id lets onContextItemSelected tell the track-info entry apart from items of other
     * menus.
     */
    private static final int MENU_TRACK_INFO_GROUP = 6;

    /**
     * The name the builder gives this screen's playlist.
     */
    private static final String PLAYLIST_KEY = "Audio54281/playlist_0";
    /**
     * The file the playlist manager loads a saved playlist from and saves an expanded one to.
     */
    private static final String PLAYLIST_FILENAME = "Audio54281_playlist.json";

    /**
     * The audio screens share their repeat and shuffle modes under these keys.
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String SHARED_PREFERENCES_NAME = "syvito.somali.AudioActivity";

    /**
     * ActivityHelper keeps no state, so one static instance serves every Audio54281.
     */
    private static AndromoActivity.ActivityHelper navigationHelper
            = new AndromoActivity.ActivityHelper();

    /**
     * Null until onServiceConnected and again after onDestroy. Each use checks it, directly or
     * through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created with the activity, so posted runnables run on the main thread after the current
     * callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Replaced when the service already plays an equal playlist or the manager delivers one, and
     * the adapter is given each new object.
     */
    private Playlist playlist;
    /**
     * True when the tracks hold a podcast feed: the playlist then comes from
     * Audio54281_PlaylistManager, and the refresh item expands it again.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast = null;

    /**
     * These defaults stay unless applyThemeColors finds a toolbar theme and replaces both.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * Flipped on each blink tick, so the elapsed-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed time while this playlist's track is paused; stopBlinking shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * The url of a live stream whose status page gave nothing usable
     * (Audio54281_TrackLookupListener); it is shown again without a new lookup.
     */
    volatile String lastBadStatusUrl;

    /**
     * The text of the track-info dialog. It is saved in onSaveInstanceState, so a recreated dialog
     * shows the same fields.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * showingTrackInfo is true while the info dialog is open. trackInfoScrollY is its scroll
     * offset, restored when the dialog is rebuilt.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Inflated again whenever onCreateDialog builds the info dialog, and null before the first
     * build.
     */
    private View trackInfoView;

    /**
     * The track-info lookup while the getting-info dialog runs.
     */
    private ItemTask pendingTask;
    /**
     * Set from the context menu and cleared once its lookup ends or is cancelled.
     */
    private AudioItem pendingItem;

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast expects the binder to be a ServiceBinder whose serviceRef yields an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // An idle service gets this playlist; one that already plays it is shared, so the list
            // and the service keep one current track.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                // playerType 0 and setUserRequested(false) go with every playlist this screen
                // hands the service, as in playTrack.
                audioService.playerType = 0;
                audioService.setUserRequested(false);
            } else if (playlist.isSame(servicePlaylist)) {
                // A service busy with a different playlist matches neither branch and keeps
                // playing it, while this screen draws the idle player.
                playlist = servicePlaylist;
                ((AudioListAdapter) trackList.getAdapter()).setPlaylist(playlist);
            }

            updateNowPlayingUi();

            // onStop stopped the blink, so a reconnect during a pause starts it again.
            if (isPlayingThisPlaylist() && audioService.isPaused()) {
                blinkTimer.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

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
        return getString(R.string.Audio54281_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and toolbar, so every view looked up below already
        // exists.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio54281_activity_title);

        // The controls panel is inflated into its stub before any of its buttons are looked up.
        ViewStub panelStub = (ViewStub) findViewById(R.id.music_controls);
        panelStub.setLayoutResource(R.layout.music_controls);
        panelStub.inflate();

        // Every control, including the shuffle and repeat indicators, is handled by onClick.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag by the user seeks, and only while the service holds this playlist.
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormat.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        if (savedInstanceState != null) { // a track info dialog may come back with the screen
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // Fixed tracks are built in place from the resources. An expandable playlist starts empty
        // and comes through PlaylistManagerReceiver: the manager loads the saved copy if it is at
        // most a day old (86400000 ms), else expands the tracks. A manager still loading for an
        // earlier instance is not asked again.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio54281_track_types, R.array.Audio54281_track_files);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        if (!playlistExpandable) {
            builder.fromResources(this, R.array.Audio54281_track_files,
                    R.array.Audio54281_track_titles,
                    R.array.Audio54281_track_descriptions,
                    R.array.Audio54281_track_types);
        } else if (!Audio54281_PlaylistManager.isLoading(this)) {
            Intent loadIntent = new Intent(Audio54281_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio54281_PlaylistManager.class);
            loadIntent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            loadIntent.putExtra("syvito.somali.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(loadIntent);
        }
        builder.mode = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.detailClassName = getClass().getName();
        // For an expandable playlist this is an empty placeholder until PlaylistManagerReceiver
        // swaps in the loaded one.
        playlist = builder.build();

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // The adapter reports taps to onEpisodeSelected and long-presses to
        // onCreateTrackContextMenu on this activity.
        trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, null, R.layout.audio_list_row_audio54281));

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The colours must be resolved before the two indicator updates, which read accentColor
        // and iconColor.
        applyThemeColors();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onStart() {
        super.onStart();

        // serviceBinding stays true until onStop, so a second onStart without a stop does not bind
        // twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent bindIntent = new Intent("syvito.somali.audio.action.START", null, this, AudioService.class);
            // Player type 0 matches the playerType this screen sets on the service elsewhere.
            bindIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so every start registers exactly one receiver
        // and the next stop removes it.
        if (audioServiceReceiver == null) {
            // The track's title and length are read from the service on each state change.
            IntentFilter intentFilter = new IntentFilter("syvito.somali.broadcast.STATE_CHANGED");
            intentFilter.addAction("syvito.somali.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.somali.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            String prefix = Audio54281_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter intentFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            intentFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            intentFilter.addAction(prefix + "PLAYLIST_EXPANDED");
            intentFilter.addAction(prefix + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Before the service connects this draws the idle state; onServiceConnected redraws it.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A requested bind is released too before it connects, or after a disconnect.
        if (serviceBinding) {
            // Unbinding resets both flags, so the next onStart binds again.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink starts again only when the service reconnects and reports this playlist
        // paused.
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // A late lookup result must not show a dialog on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Dropping the reference keeps late callbacks from using the service after the screen is
        // gone.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) { // the lookup starts again for this item
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Nothing is shared from this screen, and only an expandable playlist is refreshed; its
        // spinner shows while the manager expands.
        menu.removeItem(R.id.share);
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (Audio54281_PlaylistManager.isExpanding(this)) {
                refreshMenuItem.expandActionView();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        // The base call only passes the menu on to the framework; the inflating is done above.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the saved modes each time the menu opens, so they
        // follow taps on the indicators too.
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ?
                R.id.shuffle_mode_on :
                R.id.shuffle_mode_off).setChecked(true);

        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
        switch (getRepeatMode()) {
            case ONE_TRACK: {
                menu.findItem(R.id.repeat_mode_single).setChecked(true);
                break;
            }

            case ALL_TRACKS: {
                menu.findItem(R.id.repeat_mode_all).setChecked(true);
                break;
            }

            default: {
                menu.findItem(R.id.repeat_mode_off).setChecked(true);
                break;
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The list scrolls to the track the service plays from this playlist.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    // An offset of 0 puts the current row at the top of the visible list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.shuffle_mode_off: {
                // Menu choices pass a null message and so show no toast, unlike taps on the
                // indicators.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            }

            case R.id.repeat_mode_off: {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }

            case R.id.repeat_mode_single: {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }

            case R.id.repeat_mode_all: {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }

            case R.id.stop: {
                stopPlayback();
                return true;
            }

            case R.id.refresh: {
                expandPlaylist();
                Analytics.trackEvent(EVENT_CATEGORY, "Refresh", "Audio54281");
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // A fresh view is inflated each time the dialog is created, and onPrepareDialog
                // fills it through updateTrackInfoViews.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A closed dialog must not come back with a restored screen.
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
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // An indeterminate spinner, since the lookup reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels its lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                        }
                        // Clearing pendingItem keeps a restored screen from starting the cancelled
                        // lookup again.
                        clearTrackInfo();
                        dismissTrackInfoProgress();
                    }
                });
                return pd;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Showing the getting-info dialog starts the lookup of pendingItem, also when the dialog comes
     * back with a restored screen: the live stream's station data from its status page, or the
     * tags of a bundled or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            updateTrackInfoViews();
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            AudioItem audioItem = pendingItem;
            if (audioItem == null) {
                // Posted, so the dialog is removed after it has been prepared.
                handler.post(new Audio54281_TrackInfoFailureRunnable(this));
            } else if (audioItem.source.isLiveStream()) {
                if (audioItem.uri.equals(lastBadStatusUrl)) { // its status page gave nothing last time
                    showTrackInfo(audioItem, TrackResult.empty());
                } else {
                    HtmlInfoLoader htmlInfoLoader = new HtmlInfoLoader(new Audio54281_TrackLookupListener(this, audioItem));
                    // The task is kept so that onDestroy and the progress dialog's cancel can stop
                    // it.
                    pendingTask = htmlInfoLoader;
                    htmlInfoLoader.execute(audioItem.uri);
                }
            } else if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio54281_TrackInfoResultListener(this, audioItem));
                try {
                    // The asset path is the playlist folder joined to the item's uri, so folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3".
                    AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + audioItem.uri);
                    // pendingTask is set only after openFd succeeded, so a failed open leaves no
                    // task to cancel.
                    pendingTask = assetInfoTask;
                    assetInfoTask.execute(afd);
                } catch (IOException e) {
                    // An unreadable asset shows its title and description alone.
                    handler.post(new Audio54281_TrackInfoShowRunnable(this, audioItem));
                }
            } else {
                // An item that is neither a live stream nor an asset is looked up by its url.
                UrlInfoTask urlInfoTask = new UrlInfoTask(new Audio54281_TrackInfoResultListener(this, audioItem));
                pendingTask = urlInfoTask;
                urlInfoTask.execute(audioItem.uri);
            }
        }
    }

    // AudioListAdapter.ItemClickListener
    @Override
    public final void onEpisodeSelected(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos >= 0) {
            // playTrack makes the tapped row current even when the service is not yet bound.
            playTrack(pos);
        }
    }

    // AudioListAdapter.ContextMenuListener
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The item id carries the track position back to onContextItemSelected.
            menu.add(MENU_TRACK_INFO_GROUP, pos, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_TRACK_INFO_GROUP) {
            // onPrepareDialog reads pendingItem to start the lookup.
            pendingItem = playlist.getItem(item.getItemId());
            // showDialog reuses a dialog it already created, but onPrepareDialog runs on every
            // show, so each show starts a new lookup.
            showDialog(GETTING_TRACK_INFO_DIALOG);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.play) {
            // Play resumes or starts this playlist's current track, the first one if none.
            playTrack(playlist.getCurrentIndex());
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent as a started-service intent carrying the action the service names.
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.stop) {
            stopPlayback();
        } else if (id == R.id.prev || id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, AudioService.class));
            } else { // something else is playing or nothing: only the list's current track moves
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AddMode.MANUAL);
                }
                // The rows are redrawn so they show the moved current track.
                trackList.getAdapter().notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap toggles between the two modes and shows a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                default: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service broadcasts are ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            String action = intent.getAction();
            if ("syvito.somali.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("syvito.somali.extra.STATE"))) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    }

                    default: { // the track, its length and pause show; a stopped one leaves the idle player
                        stopBlinking();
                        updateNowPlayingUi();
                        break;
                    }
                }

                // The rows are redrawn on every state change, so the list's current row follows
                // the service.
                trackList.getAdapter().notifyDataSetChanged();
            } else if ("syvito.somali.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as 0. The seek bar's max is the duration set in
                // updateNowPlayingUi, so this position is in the same units.
                int position = intent.getIntExtra("syvito.somali.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormat.formatTime(position));
            } else if ("syvito.somali.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title until the next state change redraws the
                // player.
                setText(R.id.track_title, intent.getStringExtra("syvito.somali.extra.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces this one, also in the service if the service holds
     * this playlist; a saved copy that is missing or over a day old is expanded again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audio54281_PlaylistManager.getActionPrefix() + "broadcast.";
            String action = intent.getAction();
            // A saved copy that is missing or stale leads straight to a fresh expansion, which
            // also shows the spinner.
            if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "ERROR").equals(action)) {
                // Only a failed expansion ends the spinner.
                if (refreshMenuItem != null && PlaylistStatus.ERROR_EXPANDING.name().equals(
                        intent.getStringExtra("syvito.somali.PlaylistManager.extra.STATUS"))) {
                    // Other errors leave the spinner running.
                    refreshMenuItem.collapseActionView();
                }
            } else if (Audio54281_PlaylistManager.getCurrentPlaylist() != null) { // loaded or expanded
                if (isPlayingThisPlaylist()) {
                    // The service gets the new object first, while isPlayingThisPlaylist still
                    // compares against the old one; after the swap below, the two sides share one
                    // object.
                    audioService.setPlaylist(Audio54281_PlaylistManager.getCurrentPlaylist());
                    audioService.playerType = 0;
                }
                // The saved modes win over those the manager's playlist holds.
                playlist = Audio54281_PlaylistManager.getCurrentPlaylist();
                playlist.repeatMode = getRepeatMode();
                playlist.shuffleMode = getShuffleMode();
                ((AudioListAdapter) trackList.getAdapter()).setPlaylist(playlist);
                if (refreshMenuItem != null) {
                    refreshMenuItem.collapseActionView();
                }
            }
        }
    }

    /**
     * The manager expands the track arrays into a playlist with this one's id and saves it. It
     * reads the id and name from its current playlist, so this one is handed over first.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio54281_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio54281_PlaylistManager.class);
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILES_RES_ID", R.array.Audio54281_track_files);
        intent.putExtra("syvito.somali.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio54281_track_titles);
        intent.putExtra("syvito.somali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio54281_track_descriptions);
        intent.putExtra("syvito.somali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio54281_track_types);
        intent.putExtra("syvito.somali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("syvito.somali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Without this handover, the manager would read another screen's or an outdated playlist.
        Audio54281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

        if (refreshMenuItem != null) {
            // The spinner stays until PlaylistManagerReceiver gets the new playlist or an
            // expansion error.
            refreshMenuItem.expandActionView();
        }
    }

    /**
     * The service is handed this playlist, so a track tapped here replaces whatever else played.
     */
    private void playTrack(int pos) {
        // Without a bound service the list still moves to the tapped track, but nothing plays.
        playlist.setCurrentIndex(pos);
        trackList.getAdapter().notifyDataSetChanged();

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setUserRequested(false);

            // The play action comes from the service, and TRACK_INDEX tells it which track of the
            // handed playlist to start.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            playIntent.putExtra("syvito.somali.extra.TRACK_INDEX", pos);
            playIntent.putExtra("syvito.somali.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio54281");
        }
    }

    private void stopPlayback() {
        if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compared with isSame rather than by reference, because each onCreate builds a new
        // Playlist object that should still match the one the service kept.
        return audioService != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Draws the player from the service when it has a track of this playlist, otherwise its idle
     * state.
     */
    private void updateNowPlayingUi() {
        boolean hasTrack = isPlayingThisPlaylist() && audioService.hasTrack();
        seekBar.setEnabled(hasTrack);
        if (hasTrack) {
            // Negative duration or position values are clamped to 0 before they reach the seek
            // bar; the text labels get the raw values.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
            seekBar.setProgress(Math.max(audioService.getCurrentPosition(), 0));
            setText(R.id.track_title, audioService.getNowPlayingText());
            setText(R.id.time_current, TimeFormat.formatTime(audioService.getCurrentPosition()));
            setText(R.id.time_total, TimeFormat.formatTime(audioService.getDuration()));
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setProgress(0);
            setText(R.id.track_title, getString(R.string.no_track));
            setText(R.id.time_current, "0:00");
            setText(R.id.time_total, "0:00");
            updatePlayPauseButtons(false);
            // The idle state also ends any blink left from a paused track.
            stopBlinking();
        }
    }

    /**
     * Exactly one of play and pause shows: pause while playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * The timer may stop while the label is hidden, so it is made visible again.
     */
    private void stopBlinking() {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Drops the finished lookup before its result is shown; a new result opens scrolled to the top.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Ends the "getting track info" state; safe to call when that dialog is already gone.
     */
    void dismissTrackInfoProgress() {
        removeDialog(GETTING_TRACK_INFO_DIALOG);
    }

    /**
     * Shows the live stream's station data. Posted, so the dialogs are swapped after the current
     * callback or dialog preparation returns.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Cleared at once rather than in the post, so a screen saved before the post runs does not
        // restart the lookup.
        clearTrackInfo();

        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissTrackInfoProgress();

                // Only the exact TrackResult.empty() instance means no station data.
                if (result != null && result != TrackResult.empty()) {
                    // The title, a blank line and the stream's song; then five lines of station
                    // status, listeners and bitrate.
                    String eol = System.getProperty("line.separator");
                    trackInfoTitle = result.getStreamTitle().length() > 0 ?
                            item.title + eol + eol + result.getStreamTitle() :
                            item.title;
                    // A status of 0 shows the offline line and any other value the online line,
                    // followed by the listener counts and bitrate.
                    trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Streams carry no artist, album or year, so these are blanked, and
                // showTrackInfoField hides their rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // Set before showDialog, because onPrepareDialog calls updateTrackInfoViews, which
                // fills the views only while this is true.
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /**
     * Pushes the trackInfo fields into the track-info dialog once it shows.
     */
    void updateTrackInfoViews() {
        // trackInfoView exists only after onCreateDialog has built the info dialog at least once.
        if (showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            // Only a shown description triggers the scroll restore; without one the dialog keeps
            // its default scroll.
            if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                // Posted, so the scroll view has laid out the new text before it scrolls back to
                // where the user was before the screen was restored.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * A field's heading, divider and text show together; a null or empty value hides all three.
     */
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
        return shown;
    }

    /**
     * The saved value, OFF until one is set.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Read from preferences on every call, so all screens sharing the preferences file see the
        // last saved choice.
        return Playlist.RepeatMode.valueOf(getAppPreferences().getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The mode goes to the playlist, which the service shares while it plays it, and is saved for
     * the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // commit writes synchronously, so the choice is stored before the toast shows.
        getAppPreferences().edit().putString(REPEAT_MODE_PREFERENCE, repeatMode.name()).commit();
        showToast(msg);
    }

    /**
     * The saved value, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getAppPreferences().getString(SHUFFLE_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Turning shuffle on puts the tracks in random order, the current one staying current.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        playlist.shuffleMode = shuffleMode;
        // Turning shuffle off changes only the mode; the shuffled order is kept.
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
            trackList.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);
        getAppPreferences().edit().putString(SHUFFLE_MODE_PREFERENCE, shuffleMode.name()).commit();
        showToast(msg);
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * The controls take the toolbar theme's text colour; the shuffle and repeat indicators are
     * dimmed while off.
     */
    private void applyThemeColors() {
        // 0 when the theme sets no toolbar theme, and then the default colours stay.
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.themedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getTextColor(toolbarContext);
            // The dimmed colour is derived from the accent, so indicators that are off keep the
            // same tone in a fainter form.
            iconColor = ThemeUtils.getDimmedColor(toolbarContext, accentColor);
        }

        // SRC_IN paints each icon's opaque pixels in the accent colour and keeps its shape.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop}) {
            ((ImageButton) findViewById(id)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(accentColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ((ImageButton) findViewById(R.id.indicator_shuffle)).setColorFilter(
                shuffleMode == Playlist.ShuffleMode.SHUFFLE ? accentColor : iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and ALL_TRACKS share the repeat icon and differ by colour; ONE_TRACK has its own icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_repeat);
        imageView.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                R.drawable.ic_repeat_one_black_24dp :
                R.drawable.ic_repeat_black_24dp);
        // ONE_TRACK and ALL_TRACKS show in the accent colour, and OFF in the dimmed one.
        imageView.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? iconColor : accentColor, PorterDuff.Mode.SRC_IN);
    }

    private void showToast(String text) {
        if (text != null) {
            // A single Toast is reused, so quick toggles replace the message rather than queue up.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }
}
