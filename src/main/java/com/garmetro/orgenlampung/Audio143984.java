/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bar of play, pause, previous, next, shuffle and repeat controls plus a seek
 * bar. The playlist is either built at once from string-array resources or, when expandable, is
 * loaded, expanded and saved by Audio143984_PlaylistManager, which hands the result back through
 * its shared static playlist slot and local broadcasts. Lifecycle order matters: onCreate builds
 * the views and starts the load, onStart binds the service and registers three local receivers,
 * and onStop saves, unbinds and unregisters them. Shuffle and repeat modes live in
 * SharedPreferences and are copied onto both the activity's playlist and the service's. Track
 * context menus set a track as ringtone, notification or alarm after write-settings and storage
 * permission checks, share it, show its metadata in a dialog, or manage its download cache.
 */
package com.garmetro.orgenlampung;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for every player button and as the PlaylistAdapter's track-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio143984 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the two managed dialogs; showDialog with these ids goes through onCreateDialog and
     * then onPrepareDialog, and the progress dialog's prepare step is what starts the metadata
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from the permission codes 1 to 3 below so the two kinds of result are not confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Permission request codes that also name the chosen action: each maps to one RingtoneManager
     * type in onRequestPermissionsResult and runWithStoragePermission, and the code is kept in
     * pendingRequestCode while a dialog or system screen is open.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Context menu group ids; the group id picks the action in onContextItemSelected while the
     * menu item id carries the track index, so one group can serve every row.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_TRACK_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int PLAY_CACHED_TRACK_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_POSITION_GROUP_ID = 18;
    private static final int DELETE_CACHE_GROUP_ID = 19;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, passed as the maximum age of the saved
     * playlist when it is loaded.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;
    /**
     * File the playlist manager reads on LOAD and writes on SAVE and after an expand; it must
     * match across loadPlaylist, savePlaylist, startPlaylistExpand and the load intent built for
     * download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio143984_playlist.json";
    /**
     * A "_0" suffix is appended to this base to name the playlist, both when it is built directly
     * in onCreate and when startPlaylistExpand builds its template.
     */
    private static final String PLAYLIST_BASE_NAME = "Audio143984/playlist";
    /**
     * Preference file for the shuffle and repeat modes; the list scroll position and player state
     * go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String SHARED_PREFS_NAME = "com.garmetro.orgenlampung.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * When the cache service connects it is pointed at CACHE_NAME as its current file and
     * FILL_CACHE_NAME is merged into it and deleted.
     */
    private static final String CACHE_NAME = "audio_cache.dat";
    private static final String FILL_CACHE_NAME = "Audio143984_cache.dat";

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; fetch
     * callbacks use it to dismiss dialogs and show the track info.
     */
    private final Handler handler = new Handler();
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 marks the app name resource as not yet looked up; onCreate resolves it once, and the
     * share paths use it as the fallback text.
     */
    int appNameResId = - 1;
    /**
     * A single Toast is reused by showToast, so a new mode message replaces the visible one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints for the player bar; applyTheme replaces both, and the shuffle and repeat indicators
     * switch between them to show whether a mode is on.
     */
    private int activeTint = - 536870913;
    private int inactiveTint = - 536870913;

    /**
     * Background color of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is played as soon as both the service and the playlist are ready;
     * onServiceConnected and refreshPlaylistView consume and clear it.
     */
    private boolean playFirstPending;
    /**
     * Background task that reconciles cache records with files; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the view is missing, so it can be
     * saved across recreation and compared against the no_track string.
     */
    private String statusText;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 once a play attempt consumes it.
     */
    private int autoPlayTrack = - 1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int displayRotation = - 1;
    /**
     * Set when showRefreshIcon runs before the options menu exists; onCreateOptionsMenu sees it
     * and shows the spinner once the refresh item is available. It is also saved across
     * recreation.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private Playlist playlist;

    private AudioService audioService;

    /**
     * serviceBound is set when the connection callback arrives; bindPending is set as soon as
     * bindService is called, so a second onStart before the callback does not bind twice. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean retainingInstance;

    /**
     * Toggled on every blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Receiver for audio state changes from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The chosen ringtone action and track carried across the permission dialog and the system
     * settings screen; -1 in either means nothing is pending, and every finishing path resets
     * both.
     */
    private int pendingRequestCode = - 1;
    private int pendingTrackPosition = - 1;

    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up after super.onCreate, which presumably sets the layout through the
        // setContentView override below, since findViewById needs it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143984_activity_title);

        // Now that the layout has been set, get various controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may not be in the layout; when it is, it is inflated with the music_controls
        // layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            // findViewById(R.id.music_controls) in onToolbarSwatchReady relies on this.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsStub.inflate();
            // If inflation yields no view the stub is hidden so it takes no space.
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The null check lets this lookup share the lazy pattern used by updatePlayPauseButtons,
        // which fetches the same buttons when they are still unset.
        if (playButton == null) {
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

        // Every button is optional in the layout, so each gets a listener only if found; all of
        // them route to onClick.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler, unlike the buttons, is used without a null check here and in many later
        // methods, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 sentinel keeps a value that is already set.
        if (appNameResId == - 1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Records whether a metadata fetch was in progress when state was saved; together with
        // showingTrackInfo it lowers the playlist's allowed age on reload.
        boolean gettingTrackInfo = false;

        // Restores the state written by onSaveInstanceState; every key here must match the key
        // used there, for example "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen at once instead of waiting for the service to
            // reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Missing extra yields -1, meaning no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", - 1);
        }

        // Cleared on every create, so a play-first request does not survive recreation.
        playFirstPending = false;

        // If the manager is already loading or expanding, no new request is made; its broadcast to
        // PlaylistManagerReceiver will deliver the playlist.
        if (! Audio143984_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided by Playlist.isExpandable from the
            // track-type and file arrays; only expandable lists go through the manager and get a
            // refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio143984_track_types, R.array.Audio143984_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted; while the track info dialog is
                // shown or its fetch is pending the load is requested with a maximum age of 0
                // instead.
                long maxAge = MILLISECONDS_PER_DAY;

                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously here from the file, title,
                // description and type arrays, with the stored shuffle and repeat modes, and then
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_BASE_NAME + "_0";

                Playlist.PlaylistExpander filledBuilder = builder.addTracks(this, R.array.Audio143984_track_files, R.array.Audio143984_track_titles, R.array.Audio143984_track_descriptions, R.array.Audio143984_track_types);
                filledBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                // Built before refreshPlaylistView so the adapter is created with a non-null
                // playlist.
                playlist = filledBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio143984_track_types, R.array.Audio143984_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expand, not a load, shows the spinner in the refresh item.
            if (Audio143984_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Audio stream should be on the music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Volume keys already go to the music stream above; this loads the banner ad into its
        // container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is captured once per create.
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the tint from the toolbar theme; onToolbarSwatchReady calls
        // it again with the swatch's text color when that arrives.
        applyTheme(- 1);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, stores the mode name, and toasts the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the list now; choosing SEQUENTIAL only changes the field
            // here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no activity list or hasSameOrder
                // does not report it in the same order as the activity list.
                if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name and read back with valueOf in
                // loadShuffleMode, so renaming a constant makes valueOf throw
                // IllegalArgumentException for an old stored value.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only the button toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode is set on the service through its setter and on the activity list through its
     * field, then the indicator and stored name are updated the same way as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Track info dialog state; onPrepareDialog reads these fields to fill the dialog,
     * onSaveInstanceState stores them, and the fetch callbacks fill them through showTrackInfo.
     */
    int trackInfoScrollY;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; it must be set before
     * showDialog(DIALOG_GET_INFO_PROGRESS), because onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetch failed, so isNewHtml can skip fetching it again;
     * volatile so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until OK or cancel; it also decides whether
     * the playlist reload in onCreate allows any age.
     */
    boolean showingTrackInfo;

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a changed preference is picked up after returning to the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (! serviceBound && ! bindPending) {
            // Set before bindService so a repeated onStart does not bind again while the
            // connection callback is still pending.
            bindPending = true;

            Intent intent = new Intent("com.garmetro.orgenlampung.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and a
            // PLAYER_TYPE of 0 go in the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio state change broadcast receiver
        if (audioServiceReceiver == null) {
            // The filter's actions must match the broadcasts AudioServiceReceiver compares
            // against, or that branch is never reached.
            IntentFilter audioIntentFilter = new IntentFilter("com.garmetro.orgenlampung.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.garmetro.orgenlampung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.garmetro.orgenlampung.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.garmetro.orgenlampung.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.garmetro.orgenlampung.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garmetro.orgenlampung.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Covers the loaded, not-loaded, saved, expanded and error broadcasts from the
            // playlist manager; PlaylistManagerReceiver acts on all but the saved one.
            IntentFilter intentFilter = new IntentFilter("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If the service is not connected yet this shows the empty state; onServiceConnected calls
        // it again with the real service.
        refreshPlayerUi();
    }

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so a pause or stop ends the loop after one more tick.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar, so a tick that fires after the activity stops does nothing and
            // the loop ends.
            if (seekBar != null && audioService != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar is set to that value and
                // the label shows 0:00.
                if (currentPosition != - 1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Update the progress every second if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable lists and only when the manager is not already saving or
        // expanding, so two writes of the same file are not started together.
        if (playlistExpandable && ! Audio143984_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) makes the task's loop see isCancelled and stop between items, and it also
        // keeps onPostExecute from touching the adapter.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending, so a bind started from onStart or
        // playTrack is always undone here.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes later calls look the views up again; nulling
        // seekBar also stops progressUpdater.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner; on return, onRestart or the manager's broadcasts restart the refresh
        // work as needed.
        hideRefreshIcon();
    }

    /**
     * Rebuilds the player bar from the service state; the live branch runs only when the service
     * holds this activity's playlist, otherwise the bar is reset to its empty state.
     */
    private void refreshPlayerUi() {
        // The seek bar is fetched again on each refresh, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Set up the SeekBar
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title if it isn't showing anything
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Display the current time in the TextView
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (currentPosition != - 1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    // Display the total duration in the TextView
                    int totalDuration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (totalDuration != - 1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(totalTime);

                    // Start updating the progress every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add a listener for when the user moves the SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the poller's own setProgress calls, which
                        // would otherwise seek the player back to where it already is.
                        if (fromUser && audioService != null) {
                            // The seek reaches the service only while it holds this list;
                            // otherwise only the label moves.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // Shows pause while playing and play otherwise, subject to the list check inside
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Empty state: disabled bar, zero times, the no_track title, no blinking, and a
                // full adapter refresh so the rows redraw without playback state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. playing is true only when the service is playing and
     * holds this list; for example, if the service plays another list, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        // Buttons are looked up lazily because this can run before onCreate has fetched them or
        // after the layout changes.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Connection for AudioService. On connect it stores the service, refreshes the UI, starts
     * blinking if paused, reconciles playlists between activity and service, runs any pending
     * auto-play, and shows the stored modes.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is the app's LocalBinder and the service comes from its serviceRef; later
            // code still checks audioService for null.
            audioService = (AudioService) ((LocalBinder) serviceBinder).serviceRef.get();

            serviceBound = true;

            refreshPlayerUi();

            // Resuming onto a paused track restarts the blinking time label, which would otherwise
            // stay steady.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one receives the activity's list,
                // starting from position 0 and with the cache turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist yet, so give it the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                } else {
                    // The service already has a playlist; adopt it if it is the same list.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setUseCache(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Play the specified track if we have one
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = - 1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);

                    playFirstPending = false;
                }
            }

            // Display the current shuffle mode
            updateShuffleIndicator(getShuffleMode());

            // Display the current repeat mode
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; onStop's unbind still runs because its check
            // also looks at bindPending.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Connection for AudioCacheService. On connect it makes CACHE_NAME the current cache file and
     * merges FILL_CACHE_NAME into it, deleting the latter; on disconnect it drops the bound flag
     * and the cache controller.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            // The current file is set before the merge so the merged entries land in CACHE_NAME.
            audioCacheService.setCurrentFile(CACHE_NAME);
            audioCacheService.mergeAndDelete(FILL_CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheController = null;
        }
    };

    private CacheController cacheController;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143984_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes a ringtone request after the storage permission dialog. The request code picks the
     * RingtoneManager type and pendingTrackPosition names the track; when the request is cancelled
     * the result arrays are empty, so nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // If we don't recognize the request ID, let the superclass handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, whether granted, denied or an unrecognised
        // code passed to super.
        pendingRequestCode = - 1;
        pendingTrackPosition = - 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: the result code is not used, and the
        // permission is checked again with canWriteSettings.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With write access granted, the flow continues to the storage permission step for
                // the action and track saved before leaving; without it, the pending action is
                // dropped.
                if (pendingRequestCode != - 1 && pendingTrackPosition != - 1) {
                    runWithStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = - 1;
                pendingTrackPosition = - 1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Blinks the current-time label while paused: each tick applies the visibility held in
     * blinkVisible, then flips it, so the first tick hides the label. It is started on Paused and
     * stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails this
     * check, which setAsRingtoneType uses before handing a track over.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The time and title setters look their view up once and cache it; if the view is absent the
     * text is dropped without error.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view lookup so statusText reflects the request even when the view is
        // missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only when the time view has already been found; it stops the timer and forces the label
     * visible, since a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // Only a real item gets the track-info entry and its title as the header; otherwise the
        // generic menu title is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setAsRingtoneType.
            if (hasTelephony()) {
                menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * First permission step for ringtone actions on devices that need write-settings access. It
     * saves the action and track, then asks the user; OK opens the system screen for this package
     * and the answer comes back to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" uri makes the settings screen open on this app's own entry
                        // instead of the full list.
                        writeSettingsIntent.setData(Uri.parse("package:com.garmetro.orgenlampung"));

                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    // Declining, any other button and cancelling all clear the pending action, so
                    // a stale track is not acted on later.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = - 1;
                        pendingTrackPosition = - 1;
                        break;

                    default:
                        pendingRequestCode = - 1;
                        pendingTrackPosition = - 1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = - 1;
                pendingTrackPosition = - 1;
            }
        });
    }

    /**
     * Second permission step: if storage write permission is missing it shows a rationale first
     * when Android asks for one, otherwise requests it directly; with the permission already held
     * it sets the ringtone type at once.
     */
    private void runWithStoragePermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        // Storage permission is not granted yet. See whether a rationale should be shown
        // before asking for it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK sends the same request as the direct path, so both end in
            // onRequestPermissionsResult with the request code saved above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode when the button is tapped, which still
                                // holds the code set on entry to this method.
                                ActivityCompat.requestPermissions(Audio143984.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = - 1;
                                pendingTrackPosition = - 1;
                                break;

                            default:
                                pendingRequestCode = - 1;
                                pendingTrackPosition = - 1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = - 1;
                        pendingTrackPosition = - 1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        // Storage permission is already granted.
        else {
            // Permission already granted: the request code maps to a RingtoneManager type here,
            // just as in onRequestPermissionsResult; an unknown code does nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtoneType(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsRingtoneType(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsRingtoneType(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Now that we're done, clear the pending request
            pendingRequestCode = - 1;
            pendingTrackPosition = - 1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        if (trackPosition == - 1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null) {
                        // pendingItem is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads it and starts the fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GET_INFO_PROGRESS);
                    }
                }
                break;

            case RINGTONE_GROUP_ID:
                // Each ringtone type goes through write-settings first and storage permission
                // second; requestWriteSettingsPermission resumes the chain through
                // onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_RINGTONE, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackPosition);
                    }
                }
                break;

            case NOTIFICATION_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_NOTIFICATION, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackPosition);
                    }
                }
                break;

            case ALARM_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_ALARM, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackPosition);
                    }
                }
                break;

            case SHARE_GROUP_ID:
                // Sharing builds a "listening to" text for the chosen track and falls back to the
                // app name when the text is empty; a missing playlist or item gives a toast and no
                // share.
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            String text = buildListeningText(selectedItem);

                            if (text == null || text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-and-play is offered only for downloadable tracks that are not live streams.
            // A PLAY intent for AudioService is wrapped in a PendingIntent and given to the cache
            // service to fire when the download is done.
            case DOWNLOAD_AND_PLAY_GROUP_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.trackType.isLiveStream()) {
                        int requestCode = UniqueIds.nextId();

                        Playlist currentList = playlist;
                        String streamTitle = selectedItem.title;

                        Intent playStreamIntent = new Intent("com.garmetro.orgenlampung.audio.action.PLAY", null, this, AudioService.class);
                        playStreamIntent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", trackPosition);
                        playStreamIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);

                        if (currentList != null) {
                            // The playlist id and manager prefix go with the play intent so the
                            // service can tell which list the track index belongs to.
                            playStreamIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_ID", currentList.id);
                        }

                        playStreamIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_MANAGER_PREFIX", Audio143984_PlaylistManager.getPrefix());

                        if (streamTitle != null && ! streamTitle.isEmpty()) {
                            playStreamIntent.putExtra("com.garmetro.orgenlampung.extra.TITLE", streamTitle);
                        }

                        // The manager's load intent for PLAYLIST_FILENAME travels inside the play
                        // intent as its own PendingIntent, with its own unique request code.
                        Intent loadPlaylistIntent = Audio143984_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playStreamIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.nextId(), loadPlaylistIntent, 0));

                        // Request codes come from UniqueIds, so each PendingIntent is distinct
                        // and does not overwrite another one's extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playStreamIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // uri, the autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", true);
                                intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Plain download, with no autoplay; it uses the bound cache service when present and a
            // DOWNLOAD intent with AUTOPLAY false otherwise.
            case DOWNLOAD_TRACK_GROUP_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            case CANCEL_DOWNLOAD_GROUP_ID: {
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback, so without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }

            case PLAY_TRACK_GROUP_ID:
            case PLAY_CACHED_TRACK_GROUP_ID:
                playTrack(trackPosition);
                break;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service holds; any other row is ignored.
            case PAUSE_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentInList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentInList && playlist.isCurrentIndex(trackPosition)) {
                        // startPosition and the cache flag are reset before the intent is sent,
                        // the same steps that precede each command the activity sends.
                        audioService.startPosition = 0;
                        audioService.setUseCache(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }

            case STOP_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentInList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentInList && playlist.isCurrentIndex(trackPosition)) {
                        audioService.startPosition = 0;
                        audioService.setUseCache(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }

            // Resets a track's saved position by setting its cache item size to 0; if the track is
            // the one playing it is also rewound to 0, and the adapter is refreshed when anything
            // changed.
            case RESET_POSITION_GROUP_ID: {
                boolean cacheChanged = false;

                if (audioService != null && playlist != null) {
                    boolean isCurrentInList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentInList && playlist.isCurrentIndex(trackPosition)) {
                        // The selected track is the one in the service, so rewind the player too
                        audioService.startPosition = 0;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getTrackUri(trackPosition), 0);
                        }
                        cacheChanged = true;
                    } else {
                        // Only reset the stored position without affecting the audio service
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getTrackUri(trackPosition), 0);
                            cacheChanged = true;
                        }
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deleting a cached file uses the bound cache service when present and otherwise
            // starts it with a DELETE intent for the track's uri.
            case DELETE_CACHE_GROUP_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(selectedItem.uri);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the choice as handled, even when its branch did nothing
        // because the playlist or service was missing.
        return true;
    }

    /**
     * Builds the share text: the title, then the present parts among album, artist and year joined
     * by ", " in parentheses, then the uri for remote tracks. For example, title "Song", no album,
     * artist "A" and year "1999" give "Song (A, 1999)". Without a title only the uri is used, and
     * a null item gives an empty name.
     */
    private String buildListeningText(AudioItem item) {
        String fullTitle = "";

        String title = null;
        if (item != null) {
            title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (title != null && title.length() > 0) {
                fullTitle = title;
                if (hasAlbum || hasArtist || hasYear){
                    // We have some combination of album, artist, and year so contain them in parens
                    fullTitle += " (";

                    if (hasAlbum) {
                        fullTitle += album;
                        if (hasArtist) {
                            // We have an album and an artist
                            fullTitle += ", " + artist;
                            if (hasYear) {
                                // We have an album, an artist, and a year
                                fullTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            // We have an album and a year but no artist
                            fullTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        fullTitle += artist;
                        if (hasYear) {
                            // We have an artist and a year but no album
                            fullTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        // We have only a year
                        fullTitle += year;
                    }

                    fullTitle += ")";
                }

                // The uri is appended only for remote items, after a space, so a shared local
                // track does not expose a device path.
                if (item.isRemote()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }

                    fullTitle += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    fullTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, fullTitle);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The play button gives this activity's list to the service, even when it holds
                // another one, and starts at the list's current index. It waits for the list to
                // load.
                if (audioService != null && playlist != null) {
                    // The play intent carries the list's current index as TRACK_INDEX and a
                    // PLAYER_TYPE of 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int selectedTrack = playlist.getCurrentIndex();
                    playIntent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", selectedTrack);
                    playIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // While the service holds this list the step goes to the service; otherwise the
                // selection moves without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Select a new current track but don't start playing automatically
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Select a new current track but don't start playing automatically
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Toggle: SEQUENTIAL becomes SHUFFLE and any other value, including SHUFFLE,
                // becomes SEQUENTIAL, because default shares the SHUFFLE branch.
                switch (shuffle) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                    case SHUFFLE:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing, so reopening
        // the dialog after recreation lands where the user left off.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio143984_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_PER_DAY);
            }
        }
    }

    /**
     * Puts the playlist in the manager's shared slot before starting the SAVE, because
     * startService only queues the intent and the service reads the shared list when it handles
     * it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garmetro.orgenlampung.Audio143984.PlaylistManager.action.SAVE", null, this, Audio143984_PlaylistManager.class);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio143984_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save it
     * afterwards. An empty template with the current name, type and modes is put in the shared
     * slot first, and the result returns as PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.garmetro.orgenlampung.Audio143984.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143984_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_BASE_NAME + "_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio143984_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143984_track_files);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143984_track_titles);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143984_track_descriptions);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143984_track_types);

        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays on until the expanded or error broadcast calls hideRefreshIcon.
        showRefreshIcon();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or older than the given age, which makes PlaylistManagerReceiver start an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.garmetro.orgenlampung.Audio143984.PlaylistManager.action.LOAD", null, this, Audio143984_PlaylistManager.class);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from a fetch callback; it clears the task and pending item at once, then posts the
     * dialog work to the main-thread handler, which closes the progress dialog, fills the info
     * fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO_PROGRESS);

                    String shoutcast;
                    // LoadResult.empty() is compared by reference, so the empty result passed for
                    // a repeatedly failing stream takes the plain branch with only the item's
                    // title and no Shoutcast block.
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String cr = System.getProperty("line.separator");

                        String title = metadata.getTitle();
                        if (title.length() > 0) {
                            // A non-empty metadata title is shown under the track title, separated
                            // by a blank line.
                            title = item.title + cr + cr + metadata.getTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        // The Shoutcast block has one line each for online or offline state
                        // (status non-zero means online), current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += cr + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += cr + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += cr + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += cr + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }

    }

    /**
     * False for a null uri or the uri of the last failed stream, so a stream that just failed is
     * not fetched again and its plain info is shown instead.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog or force a fresh playlist load.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_GET_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog builds it again and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_INFO_PROGRESS);
                        }
                    }
                });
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

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View view;
                    TextView textView;

                    // Set the title text
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A missing or empty title falls back to the track_has_no_title string
                        // rather than leaving the heading blank.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Set any artist text
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set any album text
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set any year text
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set any Shoutcast text
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set any description text
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // Show the description and restore the saved scroll position once laid out
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text is laid out;
                                // scrolling before layout would have no content height to move
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // No description, so hide its heading, line, and text
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == DIALOG_GET_INFO_PROGRESS) {
            // The fetch is started here, on each preparation of the progress dialog, so every
            // showDialog call begins a new fetch for the item saved beforehand.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are fetched with RemoteTrackInfoTask unless the same uri failed
                // last time; in that case the plain info is shown at once.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.TrackInfoHandler callback = new TrackInfoTask.TrackInfoHandler() {
                            public void onResult(LoadResult metadata) { String resultErrorMessage = metadata != null ? metadata.errorMessage : null;
                                // Success clears the failed-uri mark; failure posts the progress
                                // dialog's removal, shows the result's error message or, without
                                // one, the uri, and marks the uri as failed.
                                if (metadata != null && metadata.wasSuccessful()) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, metadata);
                                } else {
                                    String message;
                                    if (resultErrorMessage != null && ! resultErrorMessage.isEmpty()) {
                                        message = getString(R.string.no_information_available_2, resultErrorMessage);
                                    } else {
                                        message = getString(R.string.no_information_available, item.uri);
                                    }

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GET_INFO_PROGRESS);
                                            }
                                        });
                                    }

                                    Toast.makeText(Audio143984.this, message, Toast.LENGTH_LONG).show();
                                    lastBadHtml = item.uri;
                                }
                            }
                        };

                        RemoteTrackInfoTask fetchTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Non-live tracks are read from app assets through a file descriptor, or from
                    // the uri by LocalTrackInfoTask.
                    pendingItem = item;

                    TrackInfoTask.TrackInfoHandler callback = new TrackInfoTask.TrackInfoHandler() {
                        @Override
                        public void onResult(LoadResult metadata) { String resultErrorMessage = metadata != null ? metadata.errorMessage : null;
                            if (metadata != null && metadata.wasSuccessful()) {
                                showTrackInfo(item, metadata);
                            } else {
                                String message;
                                if (resultErrorMessage != null && ! resultErrorMessage.isEmpty()) {
                                    message = getString(R.string.no_information_available_2, resultErrorMessage);
                                } else {
                                    message = getString(R.string.no_information_available, item.uri);
                                }

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GET_INFO_PROGRESS);
                                        }
                                    });
                                }

                                Toast.makeText(Audio143984.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String path = item.uri;

                            // Asset paths are prefixed with the playlist folder when it is set;
                            // for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch clears the fetch state, then on the handler
                            // removes the dialog, shows a toast and marks the uri as failed.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_INFO_PROGRESS); Toast.makeText(Audio143984.this, getString(R.string.no_information_available, item.uri), Toast.LENGTH_LONG).show();
                                        lastBadHtml = item.uri;
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localLoader = new LocalTrackInfoTask(callback);
                        trackInfoTask = localLoader;
                        localLoader.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and a toast explains it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_INFO_PROGRESS); Toast.makeText(Audio143984.this, getString(R.string.progress_but_no_item), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's own overload that takes the inflater, rather than the framework
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();

                int checkId = R.id.shuffle_mode_off;
                switch (shuffle) {
                    default:
                        checkId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        checkId = R.id.shuffle_mode_on;
                        break;
                }

                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();

                int checkId = R.id.repeat_mode_off;
                switch (repeat) {
                    default:
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                startPlaylistExpand();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Reports that there is no current track, whatever the playback state.
                Toast.makeText(Audio143984.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
                String text = "";

                // Share prefers the service's now-playing text, with the uri for remote tracks,
                // even when the service holds another list; without a prepared service it uses the
                // activity list's current item, and the app name as a last resort.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != - 1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text == null || text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat entries act only once a playlist exists; without one the choice falls
                // through to super.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);

                    handled = true;
                }

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1, as for an empty list) stored as 0,
     * plus the playlist's player state name and current index, in the activity's private
     * preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences.Editor editor = null;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row; the stored player state and current track are not read here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != - 1) {
            toolbarColor = backgroundColor;

            // Found under the music_controls id because the stub's inflated layout keeps its own
            // id.
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            // Set the background color of the layout that contains the player buttons
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference decides the mode. Because loadShuffleMode supplies SEQUENTIAL as the
     * default, the playlist, service and SEQUENTIAL fallbacks here apply only when it returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as for shuffle: stored preference, then the activity list, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns the stored constant or SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException if the stored name is not a constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Sets the active tint from the given color or, for -1, from the primary color of the toolbar
     * theme; the inactive tint is the theme's secondary color, falling back to the active one.
     * With -1 and no theme, activeTint keeps its current value.
     */
    private void applyTheme(int primaryDarkColor) {
        if (primaryDarkColor == - 1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryDarkColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                activeTint = primaryDarkColor;
            }
        } else {
            activeTint = primaryDarkColor;
        }

        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeTint);
        }

        // The active tint goes on play, pause, the title, both times, previous and next; the
        // shuffle and repeat indicators start with the inactive tint until their update methods
        // set them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }
        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators use the inactive tint
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint. The colorPrimary filter set for
     * ALL_TRACKS is replaced by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (repeat) {
                case OFF:
                    Drawable off = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(off);

                    tint = inactiveTint;
                    break;

                case ONE_TRACK:
                    Drawable one = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(one);

                    tint = activeTint;
                    break;

                case ALL_TRACKS:
                    Drawable all = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(all);

                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    tint = activeTint;
                    break;

                default:
                    Drawable fallback = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(fallback);
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the inactive tint; SHUFFLE keeps the current
     * drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;

                case SHUFFLE:
                    tint = activeTint;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons use the same click listener, so callers switch on the button value; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Last step of a ringtone request: requires mounted external storage, a playlist, a valid
     * index and a track that is not a live stream, plus telephony for the ringtone type, then
     * hands the item, its folder and the type to SetRingtoneService. Each failed check shows its
     * own toast.
     */
    private void setAsRingtoneType(int trackPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null);
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(Audio143984.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only the ringtone type needs telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(Audio143984.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getTypeLabel(int type) {
        int res = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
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

    /**
     * Makes the track current in the activity list, looks it up through the adapter, and if the
     * service exists hands it the list and sends PLAY with the index. Without an adapter item or
     * service nothing is played, though the index still changes.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? adapter.getItem(trackPosition) : null);

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setUseCache(false);

            // Tell the player to start playing the specified track
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", trackPosition);
            startService(playIntent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            // Bind to the service if not yet connected
            if (! serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public void onItemClick(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }

        playTrack(trackPosition);
    }

    /**
     * Returns false only when TelephonyManager reports PHONE_TYPE_NONE; if the service is
     * unavailable it assumes telephony is present.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Before Android 6.0 (API 23) write-settings access comes with the install, so this returns
     * true; from 6.0 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // Copies the service's current track and player state onto the new playlist
    // and hands the playlist to the audio service.
    private void transferStateToPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The comparison state is reset before matches is called on the service list.
                Playlist.resetComparison();
                // If the service list matches the activity's current list, only the player state
                // is copied; otherwise the new list must be the same playlist as the service's, or
                // nothing is handed over.
                if (! serviceList.matches(playlist)) {
                    if (! serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = serviceList.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played; otherwise the item is searched for in the new list by value and then
                    // by uri. For example, index 3 holding a different item, with the played item
                    // at 5 in the new list, makes 5 current.
                    if (newIndex == - 1 || ! AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == - 1) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = - 1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Handed over whenever the service list is null or the early return was not taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background check that brings cache records into line with files on disk and with the
     * player's state, returning whether any record changed; onPostExecute then refreshes the
     * adapter. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio143984 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                CacheItem item;

                // Storage and network availability are read once per run and used for every track.
                boolean hasStorage = ConnectionState.isStorageAvailable();
                boolean hasNetwork = ConnectionState.isNetworkAvailable();
                boolean isStreamCached;
                boolean isCurrent;
                CacheItem.CacheState cacheState;

                boolean opened;

                if (activity.audioService != null) {
                    // With a service present, the task also compares each track with the one the
                    // service is playing; for other lists a placeholder empty item stands in,
                    // which matches no track.
                    isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem current = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    AudioItem playlistItem;
                    String streamUri;
                    boolean isStreamPlaying;

                    int playlistSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize; itemIndex ++) {
                        // Stop the task if we have been cancelled
                        if (isCancelled()) {
                            break;
                        }

                        playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem == null) {
                            continue;
                        }

                        streamUri = playlistItem.uri;

                        isStreamPlaying = playlistItem.matches(current);
                        isStreamCached = activity.audioCacheService.hasItem(streamUri);

                        if (isStreamCached) {
                            item = activity.audioCacheService.getCacheItem(streamUri);
                            // A record marked cached whose file is missing, or cannot be checked
                            // without storage, is marked incomplete.
                            if (item.cached) {
                                opened = false;
                                // The file is only checked when storage is available. Without
                                // storage, opened stays false and a cached track is marked uncached.
                                if (hasStorage) {
                                    if (activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            opened = cacheFile.exists();
                                        }
                                    }
                                }

                                if (!opened) {
                                    activity.audioCacheService.setItemComplete(streamUri, false);
                                    changed = true;
                                }
                            } else {
                                // A record in DOWNLOADED state that is not yet marked cached
                                // becomes complete if its file exists, and otherwise is reset to
                                // NONE.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    opened = false;
                                    if (hasStorage) {
                                        if (activity.audioCacheService != null) {
                                            if (item.fileName != null && item.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getFilePath(item.fileName));
                                                opened = cacheFile.exists();
                                            }
                                        }
                                    }

                                    // Track says it is downloaded, so check that the file really exists
                                    if (opened) {
                                        activity.audioCacheService.setItemComplete(streamUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // The state comes from the record read before the updates above, so a
                            // just-reset record is judged by its old state in this pass.
                            cacheState = item.state;
                            // Queued tracks start downloading only when the network is up and the
                            // track is downloadable and not live.
                            if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                // Track is queued to download, so start it if it can be cached
                                if (playlistItem.isDownloadable() && ! playlistItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // Track says it is playing or streaming, so check to make sure it really is
                                if (! isCurrent || ! isStreamPlaying) {
                                    activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mirror the player's state onto the current track
                        if (isCurrent && isStreamPlaying) {
                            if (activity.audioService.isPlaying()) {
                                cacheState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(streamUri, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; there is no download start and
                    // no state mirroring.
                    int playlistSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize; itemIndex ++) {
                        // Stop the task if we have been cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem == null) {
                            continue;
                        }

                        String streamUri = playlistItem.uri;

                        isStreamCached = activity.audioCacheService.hasItem(streamUri);
                        if (isStreamCached) {
                            item = activity.audioCacheService.getCacheItem(streamUri);

                            if (item.cached) {
                                opened = false;
                                if (hasStorage) {
                                    if (activity.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            opened = cacheFile.exists();
                                        }
                                    }
                                }

                                if (!opened) {
                                    activity.audioCacheService.setItemComplete(streamUri, false);
                                    changed = true;
                                }
                            } else {
                                cacheState = item.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    opened = false;
                                    if (hasStorage) {
                                        if (activity.audioCacheService != null) {
                                            if (item.fileName != null && item.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getFilePath(item.fileName));
                                                opened = cacheFile.exists();
                                            }
                                        }
                                    }

                                    // Track says it is downloaded, so check that the file really exists
                                    if (opened) {
                                        activity.audioCacheService.setItemComplete(streamUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned above, and the adapter is refreshed only if a
            // record changed and the task was not cancelled.
            boolean changed = (Boolean)result;
            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the UI, but only while the service holds this activity's list,
     * so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts if the current playlist is not playing
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.garmetro.orgenlampung.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garmetro.orgenlampung.extra.STATE");

                // valueOf throws if the extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // zero; Playing does a full refresh, which restarts the poller; Paused starts
                    // the blinking time label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset the SeekBar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    case Stopped:
                        // Reset the SeekBar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change refreshes the adapter so the rows show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garmetro.orgenlampung.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garmetro.orgenlampung.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.garmetro.orgenlampung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garmetro.orgenlampung.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the player is stopped any title is blanked
                // unless no_track is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't show the track title when the player indicates that it has stopped
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garmetro.orgenlampung.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garmetro.orgenlampung.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED swap in the shared playlist with the
     * stored modes and hand playback state to it; NOT_LOADED starts an expand; an expand error
     * clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the service in sync only if it has no playlist or already uses this one
                boolean syncService = true;
                // Decided before the swap: the service is kept in sync only if it has no list or
                // already holds the old activity list.
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }

                // Modes are read before the swap so the stored preferences, not the values in the
                // new list, decide them.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist shared = Audio143984_PlaylistManager.getSharedPlaylist();
                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    transferStateToPlaylist(playlist);

                    refreshPlaylistView();

                    // Display the shuffle mode
                    updateShuffleIndicator(getShuffleMode());

                    // Display the current repeat mode
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back at once through the manager.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Start blinking the current time indicator if we're paused
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a load, without the extra save, since the expand request asked
                // for a save after expanding; the spinner is hidden even when no list arrived.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist shared = Audio143984_PlaylistManager.getSharedPlaylist();
                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    transferStateToPlaylist(playlist);

                    // Update the view with the playlist that is already in memory
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIcon();

            } else if ("com.garmetro.orgenlampung.Audio143984.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING clears the spinner; other error statuses are ignored.
                // valueOf throws for an unknown status name.
                String statusName = intent.getStringExtra("com.garmetro.orgenlampung.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows a ProgressBar as the refresh item's action view; if the menu does not exist yet, the
     * request is remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the refresh item's icon and drops any remembered spinner request.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressPending = false;
    }

    /**
     * Creates the adapter on first use, passing the activity as its context and both listeners,
     * and later only swaps its playlist, then restores the scroll position and runs any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio143984.this, Audio143984.this, Audio143984.this, playlist, R.layout.audio_list_row_audio143984));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // A pending track is played only if the service is stopped, or paused on another list, so
        // playback that is running is not interrupted. For example, autoPlayTrack 2 with the
        // service paused on this list plays nothing, yet autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean restart = audioService.isStopped() || (audioService.isPaused() && ! isCurrentList);
                if (restart) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = - 1;
            } else if (playFirstPending) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean restart = audioService.isStopped() || (audioService.isPaused() && ! isCurrentList);
                if (restart) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method ends before clearing playFirstPending.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * True when the service holds a list that isSamePlaylist reports as this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
}
