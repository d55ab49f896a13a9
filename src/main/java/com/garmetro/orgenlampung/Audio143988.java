/*
 * Shows one audio playlist as a list with music controls, and lets the user play, shuffle, repeat,
 * share tracks and set them as phone sounds. The activity binds to AudioService, and most control
 * actions become intents sent to that service; service events come back as local broadcasts to
 * AudioServiceReceiver. When the track resources are remote the playlist is loaded or expanded by
 * Audio143988_PlaylistManager, and PlaylistManagerReceiver then replaces the playlist field and
 * syncs it with the service; otherwise onCreate builds the playlist directly from resource arrays.
 * onStart binds and registers the receivers and onStop undoes both, so that pair must stay
 * balanced. Track info lookups, runtime permission requests and cache changes each keep pending
 * state in fields so that the result can be handled when it arrives.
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
 * The activity is its own click listener for the control buttons and the list adapter's track
 * click and context menu listener, so taps on rows and buttons arrive as calls to onItemClick,
 * onCreateItemContextMenu and onClick below.
 */
public class Audio143988 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
//--- Constants --------------------------------
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * KEY_PLAYLIST_MODE and this key are stored in the shared preference file returned by getPrefs
     * and hold an enum constant name, which loadShuffleModePref and loadRepeatModePref turn back
     * into a constant with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * This key and the following ones down to KEY_NEED_REFRESH_ACTION are Bundle keys, written in
     * onSaveInstanceState and read back in onCreate when the activity is recreated.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Context menu group ids: onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group to choose the
     * action.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Ids passed to showDialog, and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These codes are stored as pendingRequestCode and are mapped to RingtoneManager types by
     * switch statements, not used as those types directly: ringtone 1 maps to TYPE_RINGTONE,
     * notification 2 to TYPE_NOTIFICATION, alarm 3 to TYPE_ALARM.
     */
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;

    /**
     * Keys in the activity's own preferences from getPreferences; saveListPosition writes all
     * three, and restoreListPosition reads back only KEY_LIST_INDEX.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private static boolean initialized = true;
    /**
     * One helper is shared by every instance and is used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
//--- Colored text fields --------------------------------
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Set to null in playTrack and in onStop; refreshPlayerUi treats a null view as a reason to
     * reload the title from the service.
     */
    private TextView trackTitleView;
//--- Members --------------------------------
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * view and updateTrackInfo scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. applyTrackInfo fills them,
     * updateTrackInfo reads them, and they are saved in the Bundle so the dialog can be rebuilt
     * with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before
     * showDialog(DIALOG_GETTING_TRACK_INFO), and onPrepareDialog reads it to start the lookup;
     * showTrackInfo, cancelling the progress dialog and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup failed. isNewHtml compares against it so that
     * stream is not queried again, and it survives recreation through the Bundle; volatile makes a
     * write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need loading or expansion by the playlist manager; it decides
     * between loadPlaylist and a direct build in onCreate, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are present;
     * onServiceConnected and refreshList clear it after their attempt.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance, and reset in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The action bar refresh item, or null before onCreateOptionsMenu runs or when there is no
     * refresh action; showProgress and hideProgress swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a showProgress call made before the menu existed, so onCreateOptionsMenu can start
     * the progress view later; it is kept in the Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; the dialog's OK and cancel handlers clear it,
     * and onCreate uses it to decide the playlist load age.
     */
    boolean showingTrackInfo;
    /** The playlist. */
    private Playlist playlist;
    /**
     * Dropped whenever the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * Resource id of the app name used in share messages; -1 means it has not been read yet.
     */
    int appNameResId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound-setting request across the
     * asynchronous permission round trips; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so that quick repeated messages replace each other
     * instead of queueing.
     */
    private Toast toast = null;
    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio143988.CacheSyncTask cacheTask;
    /**
     * Colour for active controls; applyTheme replaces it when the toolbar theme resolves or a text
     * colour is passed in.
     */
    private int activeColor = -536870913;
    /**
     * Colour for inactive indicators; applyTheme sets it from the active colour.
     */
    private int inactiveColor = -536870913;
    /** Background color of the music controls. */
    private int controlsBackgroundColor;
    /**
     * True from bindService until onStop. It stops onStart from binding a second time before
     * onServiceConnected has run, and lets onStop unbind a connection that has not completed yet.
     */
    private boolean serviceBindPending = false;
    /**
     * Tracks the cache service connection; it is cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * This flag and the next three control which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, the item
     * is removed.
     */
    private boolean showShareAction = true;
    /**
     * Visibility for the next blink tick, flipped by the blinker runnable.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * use it to run dialog changes later instead of inline.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate; it stays -1 when there is no display.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1.
     * onServiceConnected or refreshList uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
/** Broadcast receiver for audio service events (BroadcastReceiver) */
    private Audio143988.AudioServiceReceiver audioReceiver;
    /** Broadcast receiver for SetRingtone service events (BroadcastReceiver) */
    private Audio143988.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager; it is registered
     * in onStart and unregistered in onStop.
     */
    private Audio143988.PlaylistManagerReceiver playlistReceiver;
    /** The audioService. */
    private AudioService audioService;
    /** Indicates whether the audioService is bound */
    private boolean serviceBound = false;
    /** The music cache service. */
    private AudioCacheService cacheService;
    /** Primary seek bar. */
    private SeekBar seekBar;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;
/** The text shown as the track title. */
    private String statusText;
    /** Connection implementation for audio service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when binding completes. It takes the service, refreshes the controls, and then
        // reconciles playlists: a service with no or an empty playlist gets ours without starting
        // playback, and one holding the same playlist is adopted in place of ours. If our playlist
        // is still loading, reconciliation waits for PlaylistManagerReceiver.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            // Set before refreshPlayerUi so the UI refresh and later callbacks see the service as
            // bound.
            serviceBound = true;
            refreshPlayerUi();
            // If the playlist is playing and the audio service is paused, start blinking
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // With no playlist yet, for example while the manager is still loading, the service is
            // left alone; syncPlaylist handles it when the load broadcast arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Does the audioService have no playlist yet?
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Yes; set our playlist, but do not auto-play
                    audioService.setPlaylist(playlist);

                    // Each time a playlist is handed over, the service's startPosition is reset to
                    // 0 and cache use is turned off; the same pair appears in playTrack and the
                    // context menu actions.
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The playlists are the same; synchronize them if necessary
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setUseCache(false);

                    // Adopting the service's own Playlist object and giving it to the adapter
                    // means index and state changes made by the service show up in the list rows.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track request takes precedence over pendingAutoPlay, and both are
                // cleared so only one playback start comes out of this connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Runs after the playlist may have been replaced. getShuffleMode and getRepeatMode
            // read the saved preferences first, so the icons follow the user's last choice.
            refreshModeIcons();
        }

        // Called when the connection with the audioService is disconnected.
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /** Connection implementation for music cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Binds the cache service in the same way as the audio service, then passes it the shared
        // cache file name and the activity-specific file name given to mergeAndDelete.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the cache service from the binder
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio143988_cache.dat");
        }

        // Called when the connection with the cache service is disconnected.
        public final void onServiceDisconnected(ComponentName className) {
            // The flag is cleared before the dependent controller is dropped, so later checks see
            // the service as gone.
            cacheBound = false;
            // The cache controller depends on the cache service, so it is dropped together with the
            // connection.
            cacheController = null;
        }
    };
    /** The blink timer */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick of the blink timer toggles the current-time text between visible and
        // invisible; stopBlinking sets it back to VISIBLE so a blink never leaves it hidden.
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /** Runs on a 1-second timer to check the current playback position. */
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time text, then schedules itself 1000
        // ms later only while the service reports playing, so the loop ends by itself on pause or
        // stop; refreshPlayerUi schedules it again.
        public final void run() {
            if (audioService == null) return;

            if (seekBar == null) return;

            int position = audioService.getCurrentPosition();
            // getCurrentPosition() returns -1 when there is no position; the bar is still given that
            // value but the time shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }
            // Because rescheduling depends only on isPlaying, a paused track keeps its last
            // position on screen without further polling.
            if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
        }
    };
/** Sets the progress bar to its initial state and resets the time display. */
    private void resetProgress() {
        // onStop sets seekBar to null, so it is looked up again here before being reset.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /** Starts the blinking of the position indicator. */
    private void startBlinking() {
        // Paired with stopBlinking; the Paused state and a paused service on connect both start
        // it.
        if (blinker != null) blinker.start();
    }

    /** Updates the shuffle and repeat mode icons based on the playlist values. */
    private void refreshModeIcons() {
        // The modes come from getShuffleMode and getRepeatMode, which prefer the saved preferences
        // over the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Returns "Listening To: <<title>> (<<artist>> <<album>> <<year>>). If a stream is playing,
     * the stream file name is appended.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the text in three cases: a titled item gives the title plus any metadata in
        // parentheses, an untitled item gives its URI, and a null or empty item gives an empty
        // string; the result is always passed through the listening_to format. Example: title
        // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
        String listeningTo = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            // Build the "listening to" string
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            listeningTo = item.title;

            // The metadata is joined with ", " in artist, album, year order, skipping empty parts,
            // for example album "B" with year "2001" and no artist gives " (B, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
                listeningTo += " (";

                if (hasArtist) {
                    listeningTo += artist;

                    if (hasAlbum) listeningTo += (", " + album);

                    if (hasYear) listeningTo += (", " + year);
                } else if (hasAlbum) {
                    listeningTo += album;

                    if (hasYear) listeningTo += (", " + year);
                } else if (hasYear) {
                    listeningTo += year;
                }
                listeningTo += ")";
            }

            // Remote items also get their URI, separated by one space, so a shared message
            // includes the stream or file address.
            if (item.isRemote()) {
                if (listeningTo.length() > 0) listeningTo += " ";

                listeningTo += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            listeningTo = item.uri;

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Before Android M there is no runtime write-settings check, so the answer is true; on M and
     * later the system setting decides.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is treated as phoneless, which hides and blocks the ringtone option.
     */
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * setTrackAsSound checks this first, because the ringtone service needs mounted external
     * storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request in the pending fields first, so the asynchronous callbacks know which
     * sound and track to set. There are three outcomes: show a rationale dialog and request on OK,
     * request directly, or, when access is already granted, set the sound now and clear the
     * pending fields.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission; explain why we need it if the system asks us to
            boolean displayRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the system asks for a rationale, the request waits for the user's answer;
            // Cancel or dismissing the dialog clears the pending request.
            if (displayRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter, because the
                                        // listener runs after this method has returned.
                                        ActivityCompat.requestPermissions(Audio143988.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        // The user clicked Cancel
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // The user cancelled the dialog
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returning here keeps the pending fields for onRequestPermissionsResult or the
                // dialog handlers to use or clear.
                return;
            }
            // The result arrives in onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Codes other than the three storage codes set nothing, but the pending fields are still
        // cleared below.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case STORAGE_PERMISSION_REQUEST_ALARM_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clearing marks the request as finished, so onActivityResult will not repeat it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a confirmation dialog. The responses that trigger the listeners are: OK, Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // back or touching outside runs cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    /** Called by the system when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores dialog and title state from the Bundle, reads the
        // auto-play track from the intent, and then either requests or builds the playlist.
        // Service binding and receiver registration are left to onStart, so at this point the
        // service is usually not yet available.
        super.onCreate(savedInstanceState);

        // Get a reference to the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143988_activity_title);

        // The controls are inflated from a ViewStub; NO_ID keeps the id declared on the inflated
        // layout's root instead of overriding it, and if inflation gives no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps its own id rather than taking one from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        // The play, pause, previous, next, shuffle and repeat buttons all route to onClick(View),
        // which branches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) nextButton.setOnClickListener(this);

        // Initialize the shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        // Initialize the repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) repeatButton.setOnClickListener(this);


        // The layout must contain R.id.recycler; the view is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // appNameResId starts at -1 and is read from AppUtils only once per instance.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // haveState becomes true when the Bundle shows the info dialog open or a lookup in
        // progress; it then sets the maximum playlist age to 0 instead of one day.
        boolean haveState = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            haveState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            haveState = haveState || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // Puts the last title back on screen before the service connects and refreshPlayerUi
            // replaces it.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // If the activity was launched via a notification, data will be contained in the intent
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, so a normal launch requests no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every creation, so only an explicit autoPlayTrack can start playback from
        // this launch.
        pendingAutoPlay = false;

        // Is the playlist being loaded or expanded?
        if (!Audio143988_PlaylistManager.isLoadingOrExpanding(this)) {
            // No; check for local or remote tracks, then
            // load or expand the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio143988_track_types,
                    R.array.Audio143988_track_files);

            // If the playlist has a remote source, we'll need an action bar refresh item
            if (playlistExpandable) {
                // We'll need the refresh menu item
                needRefreshAction = true;

                // Load from a saved copy; accept any age if state was restored
                long maxAge = (!showingTrackInfo && !haveState) ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as the
                // maximum age, and a recreation with the info dialog open passes 0.
                loadPlaylist(maxAge);
            } else {
                // For local-only tracks the playlist is built directly from the resource arrays,
                // with the saved modes and this class as owner, and shown at once without the
                // manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio143988/playlist_3";
                expander = expander.addTracks(this,
                        R.array.Audio143988_track_files,
                        R.array.Audio143988_track_titles,
                        R.array.Audio143988_track_descriptions,
                        R.array.Audio143988_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // build() returns the playlist used by the adapter and later handed to the
                // service.
                playlist = expander.build();

                // The service is normally not bound yet, so refreshList returns before its
                // auto-play check, and onServiceConnected handles any requested track.
                refreshList();
            }
        } else {
            // Check the playlist source only if we just started
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio143988_track_types,
                        R.array.Audio143988_track_files);

            // If the playlist is being loaded or expanded, we need action bar progress
            if (Audio143988_PlaylistManager.isExpanding(this))
                showProgress();
        }

        // Enable hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Used only to record the display rotation; the getSystemService result is used without a
        // null check.
        Display display = windowManager.getDefaultDisplay();

        if (display != null) displayRotation = display.getRotation();

        // Apply the toolbar text colors
        applyTheme(-1);

    }
/** Loads the saved playlist if it is not older than the passed age. */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager service to load the saved JSON copy if it is no older than the given
        // age. The answer comes as a PLAYLIST_LOADED broadcast, which installs the playlist, or
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.sample.orgenlampung.Audio143988.PlaylistManager.action.LOAD", null, this,
                Audio143988_PlaylistManager.class);
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143988_playlist.json");
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Stores the passed values as the contents of the track info dialog.
     */
    private void applyTrackInfo(AudioItem item, LoadResult result) {
        // Fills the dialog fields from the item and an optional lookup result. With no result, or
        // the object LoadResult.empty() returns (compared by reference), only the item title and
        // an empty status are used. Otherwise a non-empty result title is appended to the item
        // title after a blank line, and the status block lists online state, listeners, peak,
        // maximum and bitrate.
        String title = null;
        String shoutcast = null;

        // A null result comes from a failed live stream lookup, and the empty result from a stream
        // already recorded in lastBadHtml.
        if ((result == null) || (result == LoadResult.empty())) {
            title = item.title;
            shoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");

            title = (result.getTitle().length() > 0) ?
                    (item.title + lineSeparator + lineSeparator + result.getTitle()) :
                    item.title;

            // A non-zero status selects the online text and zero selects offline; each following
            // statistic goes on its own line.
            shoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so updateTrackInfo hides those three sections for
        // every lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the "Getting Track Info" dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // This should always be called after retrieving track info. Clear the pending task
        // variables.
        pendingTask = null;
        pendingItem = null;

        // The dialog change is posted so it runs on the main thread after the current call
        // returns; this also covers the direct call from inside onPrepareDialog, where removing
        // the dialog inline would interfere with its preparation.
        if (handler != null) handler.post(new Runnable() {
            public final void run() {
                // Remove the "Getting Track Info" dialog
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Restore the Track Info dialog data
                applyTrackInfo(item, result);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Shows a toast message with the passed text, reusing the same toast.
     */
    private void showToast(String s) {
        // Null or empty text shows nothing; otherwise the shared toast's text is replaced and the
        // toast is shown again.
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The TextView is looked up once and cached; setTimeTotal below follows the same pattern.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrent == null) timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) timeCurrent.setText(text);
    }

    private void setTimeTotal(String text) {
        if (timeTotal == null) timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) timeTotal.setText(text);
    }

    /** Updates the shuffle mode icon. */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only recolours the button with the active colour and keeps the current
                // drawable.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /** Updates the repeat mode icon. */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the inactive colour, ONE_TRACK switches to the repeat-one
        // drawable, and ALL_TRACKS uses the plain repeat drawable in the active colour.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode of the current playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Applies the mode to our playlist and to the service's playlist, updates the icon, saves
        // the mode name in preferences, and shows a toast only when toastText is non-empty; the
        // menu passes null for a silent change.
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is shuffled only when it has no counterpart or hasSameOrder reports
            // an order different from ours, so a list that already matches is not shuffled a
            // second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right after this reads the
                // new value.
                editor.commit();
            }
        }

        // The shuffle button passes a message and the menu entries pass null.
        if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }

    /**
     * Sets the repeat mode of the current playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Unlike the shuffle mode, the service gets the repeat mode through its own setter rather
        // than through its playlist.
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }


    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button if the passed-in playing flag is true AND
        // the audioService holds our playlist.
        playing = playing && isCurrentPlaylistPlaying();

        // The playing flag is first reduced to whether the service holds our playlist, so another
        // playlist's playback never shows our pause button; the two buttons always have opposite
        // visibility.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /** Hands the passed playlist to the audioService, keeping its current track if possible. */
    private void syncPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service and carries over the current track and player state
        // when the service holds an equivalent playlist. When the service playlist matches ours,
        // only the state is copied; when it is not the same playlist as newPlaylist, nothing is
        // handed over; and when the service has no playlist, newPlaylist is handed over without
        // any copying.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // This runs before the comparisons below, so any state it clears is gone when
                // matches() and isSamePlaylist() are evaluated.
                Playlist.resetComparison();

                // Index matching runs only when the service playlist differs from our current one
                // but describes the same playlist as newPlaylist.
                if (!servicePlaylist.matches(this.playlist)) {
                    // Is the service playlist the same as the new playlist?
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // No; don't bother synchronizing, just go
                        return;
                    }

                    // Set the new playlist index to match the index of the track now playing
                    int index = servicePlaylist.getCurrentIndex();

                    // Do the indexes match, or do the URIs match?
                    if ((index != -1) && AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Yes - nothing to do
                    } else {
                        // Example: the service is at index 3 but its current item is not the item
                        // at 3; if newPlaylist holds that item at 5 the index becomes 5, and if
                        // neither the item nor its URI is found the index becomes -1.
                        AudioItem currentItem = audioService.getCurrentItem();

                        // Can we find the item by comparing audioItems or at least URIs?
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) index = newPlaylist.indexOf(currentItem.uri);
                        } else
                            index = -1;
                    }
                    // The current index is set only when newPlaylist accepts it, so a -1 from a
                    // failed search leaves the playlist's own index in place.
                    if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
                }

                // Sync the playback state, the playlist's current track is already synced
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets newPlaylist in every case that reaches here, including when it had
            // no playlist before.
            audioService.setPlaylist(newPlaylist);

            // Initialize the new playlist
            audioService.startPosition = 0;
        }
    }

    // Is the passed file cached?
    private boolean isCached(String filename) {
        // Needs the bound cache service to map the name to a path; the answer comes from whether
        // that file exists on disk.
        return (cacheService != null) && (filename != null) && (filename.length() > 0) &&
                (new File(cacheService.getFilePath(filename)).exists());
    }

    /**
     * A null URI counts as not new, so a live item with no URI skips the lookup and shows the
     * empty result.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /** Fills the track info dialog from the trackInfo fields. */
    void updateTrackInfo() {
        // Does nothing unless the dialog is showing and its view exists. The title always shows,
        // falling back to track_has_no_title; artist, album, year, stream status and description
        // each show their heading, divider and text only when non-empty, and hide all three
        // together otherwise.
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView textView = null;
            View view = null;

            view = trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                textView = (TextView) view;

                // An empty or null title shows the track_has_no_title string instead.
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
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
            } else {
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
            } else {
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
            } else {
                if (heading != null) heading.setVisibility(View.GONE);

                if (line != null) line.setVisibility(View.GONE);

                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // This section shows the stream status block built by applyTrackInfo, which is empty
            // for non-stream results.
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);

                if (line != null) line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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

                    // Post the scroll so the view will be laid out by the time it gets to run
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is restored only in the description branch,
                        // after layout has run, because the scroll view has nothing to scroll
                        // before its content is measured.
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);

                if (line != null) line.setVisibility(View.GONE);

                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /** Called by the system before showing a dialog to give the Activity a chance to prepare the dialog. */
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a dialog, including the automatic re-show after recreation.
        // For the track info dialog it refreshes the content; for the progress dialog it starts
        // the lookup that matches the pending item: remote for live streams, asset descriptor for
        // packaged assets, local otherwise.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfo();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // After recreation the item comes from the Bundle, so the lookup starts again for the
            // same track.
            final AudioItem item = pendingItem;

            if (item != null) {
                TrackInfoTask.TrackInfoHandler loadListener = null;

                // Live streams are queried remotely unless their URI is the last one that failed.
                if (item.trackType.isLiveStream()) {
                    // If we previously got bad html for this stream, we won't try again.
                    boolean newHtml = isNewHtml(item.uri);

                    if (newHtml) {
                        pendingItem = item;

                        loadListener = new TrackInfoTask.TrackInfoHandler() {
                            public final void onResult(LoadResult result) {
                                LoadResult shownResult = result;

                                // A cancelled result is passed on unchanged; a failed one records
                                // the URI in lastBadHtml and shows the dialog built from the item
                                // alone.
                                if (!result.wasCancelled()) {
                                    if (!result.wasSuccessful()) {
                                        // Remember the bad html
                                        lastBadHtml = item.uri;
                                        shownResult = null;
                                    }
                                }
                                showTrackInfo(item, shownResult);
                            }
                        };
                        // Keeping the task in pendingTask lets the progress dialog's cancel
                        // handler and onDestroy cancel it.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(loadListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                        return;
                    }
                    // A stream that failed before goes straight to the info dialog with the empty
                    // result, so only its title shows.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                // The item is stored again so it survives a recreation that happens while the task
                // is running.
                pendingItem = item;
                loadListener = new TrackInfoTask.TrackInfoHandler() {
                    public final void onResult(LoadResult result) {
                        showTrackInfo(item, result);
                    }
                };

                // Assets are read through a file descriptor, and other tracks by URI.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(loadListener);
                    pendingTask = assetTask;

                    try {
                        String asset = item.uri;
                        // The playlist folder is prefixed to the asset name, for example folder
                        // "music" with URI "a.mp3" opens "music/a.mp3"; playlist must be non-null
                        // here.
                        String folder = playlist.folder;

                        if ((folder != null) && !"".equals(folder))
                            asset = (folder + '/' + asset);

                        // openFd throws IOException when the asset cannot be opened, which is
                        // handled below.
                        assetTask.execute(getAssets().openFd(asset));
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure the pending state is cleared and the progress dialog is
                        // removed on a later main-thread pass, with the URI shown as a toast.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showToast(item.uri);
                            }
                        });
                    }
                    return;
                }

                // Other tracks are read by a local task from their URI.
                LocalTrackInfoTask localTask = new LocalTrackInfoTask(loadListener);
                pendingTask = localTask;
                localTask.execute(item.uri);
                return;
            }

            // With no pending item, for example after the lookup already finished, the progress
            // dialog is removed instead of being left open.
            if (handler != null) handler.post(new Runnable() {
                public final void run() { removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }

    /** Hands the track at the passed index to the SetRingtoneService as the passed sound type. */
    private void setTrackAsSound(int index, int type) {
        // Checks in order: mounted storage, a playlist, a valid item, not a live stream, and, for
        // ringtones only, a phone. Each failure shows its own long toast; otherwise the item, its
        // folder and the RingtoneManager type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Example: a ringtone request on a device reporting PHONE_TYPE_NONE shows
                    // unable_to_set_ringtone_on_wifi, while a notification or alarm request on the
                    // same device goes ahead.
                    if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The ringtone service receives the whole item and the playlist folder, so
                        // it can resolve asset paths the same way onPrepareDialog does.
                        intent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);

                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types that setTrackAsSound is called with; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * A textColor of -1 means the active colour is taken from the toolbar theme's primary colour;
     * any other value is used as given. The inactive colour is then derived from the active one
     * through the toolbar theme's secondary colour, and the play, pause, previous, next and time
     * controls get the active colour while the shuffle and repeat indicators get the inactive one.
     */
    private void applyTheme(int textColor) {
        // Get the active text color, the one used by
        // colored text fields.
        if (textColor == -1) {
            // If the theme attribute does not resolve to a style, the active colour keeps its
            // previous value.
            int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarStyleId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarStyleId));
            }
        } else
            activeColor = textColor;

        // Calculate the inactive color as a lower intensity version
        // of the active color.
        inactiveColor = activeColor;

        int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        // Without a toolbar style, the inactive colour equals the active colour.
        if (toolbarStyleId != 0) inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarStyleId), activeColor);

        // Play button
        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Pause button
        button = (ImageView) findViewById(R.id.pause);

        if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Track title
        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) text.setTextColor(activeColor);

        // Time displays
        text = (TextView) findViewById(R.id.time_current);

        if (text != null) text.setTextColor(activeColor);

        button = (ImageView) findViewById(R.id.prev);

        if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);

        if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle button
        button = (ImageView) findViewById(R.id.indicator_shuffle);

        // The indicators start inactive; updateShuffleIcon and updateRepeatIcon recolour them for
        // the active modes.
        if (button != null) button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Repeat button
        button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Time displays
        text = (TextView) findViewById(R.id.time_total);

        if (text != null) text.setTextColor(activeColor);

    }

    /**
     * Starts playing the track at the passed index.
     */
    private void playTrack(int index) {
        // Sets the index on our playlist first, then reads the item through the adapter, so the
        // adapter must already be attached. Nothing plays while the service reference is null;
        // otherwise the service gets our playlist and a play intent carrying the index.
        if (playlist != null) playlist.setCurrentIndex(index);

        // The item lookup only confirms that the index is in the adapter; the service reads the
        // track from the playlist and the index extra.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // Initialize the playlist before starting the audio service
                // so the notification will have the correct track info
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setUseCache(false);

                // The play action string comes from the service itself, and the intent targets the
                // service's runtime class.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlayerUi reload the title from the
                // service.
                trackTitleView = null;

                // The reference can still be set after a disconnect, so binding is repeated then;
                // otherwise the controls are refreshed straight away.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else refreshPlayerUi();
            }
        }
    }
/** Expands the playlist from its sources. */
    private void expandPlaylist() {
        // Stages an empty playlist shell carrying the name, modes and owner through the manager's
        // static slot, then starts EXPAND with the resource array ids and a file to save to. The
        // result comes as PLAYLIST_EXPANDED or ERROR, which hide the progress shown here.
        Intent intent = new Intent("com.sample.orgenlampung.Audio143988.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio143988_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio143988/playlist_3";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // Stage the playlist for access by the service
        Audio143988_PlaylistManager.setCurrentPlaylist(expander.build());
        // Tell the service which resources to use
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio143988_track_files);
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio143988_track_titles);
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio143988_track_descriptions);
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio143988_track_types);

        // Save the playlist after expanding
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143988_playlist.json");
        // The expanded playlist is written to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // showProgress is deferred if the menu does not exist yet.
        showProgress();
    }
/** Refreshes the track list. */
    void refreshList() {
        // Creates the adapter on the first call and afterwards swaps its playlist, then restores
        // the saved scroll position. It finally tries a requested auto-play when both the playlist
        // and the service are present.
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio143988));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);

        }
        // The position restored here is the one saveListPosition stored in onPause or before a
        // manual refresh.
        restoreListPosition();

        // Start playback if a track was requested
        if (playlist == null) return;

        if (audioService == null) return;

        // A requested track plays only if the service is stopped or is paused on a different
        // playlist. The request is dropped after this one attempt.
        if (autoPlayTrack >= 0) {
            // Example: autoPlayTrack 2 while the service is playing this same playlist does not
            // restart playback, yet the request is still cleared below.
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                playTrack(autoPlayTrack);

            // Reset whether or not the track was played.
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                playTrack(0);
        } else
            return;

        pendingAutoPlay = false;
    }
/** Returns the audio shared preferences object. */
    private SharedPreferences getPrefs() {
        // A named file shared by audio screens, distinct from the per-activity file that
        // getPreferences uses for the list position.
        return getSharedPreferences("com.sample.orgenlampung.AudioActivity",
                MODE_PRIVATE);
    }
/** Returns the current repeat mode of the playlist. */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatModePref substitutes OFF when nothing is saved, so the playlist and service
        // fallbacks below run only when the preference file itself is unavailable.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
/** Returns the current shuffle mode of the playlist. */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with the repeat mode, the saved value wins, and SEQUENTIAL is the default when
        // nothing is saved.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
/** Returns the saved playlist repeat mode. */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();

        // The stored value must be a RepeatMode constant name, because valueOf throws
        // IllegalArgumentException for any other string.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;
    }
/** Returns the saved playlist shuffle mode. */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();

        // The stored value must be a ShuffleMode constant name for valueOf to accept it.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
/** Restores the position of the RecyclerView. */
    private void restoreListPosition() {
        // Defaults to row 0 when no position has been saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
        }
    }
/** Saves the position of the RecyclerView. */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list or
            // no fully visible row, is saved as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == RecyclerView.NO_POSITION) { firstVisibleIndex = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleIndex);
                    // The player state name and current index are stored next to the list
                    // position.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
/** Determines whether the audioService holds this activity's playlist. */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSamePlaylist reports as ours, whether
        // it is playing, paused or stopped.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Displays the action bar progress view. */
    void showProgress() {
        // If the refresh action is not ready yet, remember to start progress
        // once it is (onCreateOptionsMenu).
        if (refreshItem != null) {
            // A spinning ProgressBar replaces the refresh icon until hideProgress puts the icon
            // back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    /** Hides the action bar progress view. */
    private void hideProgress() {
        // Clearing the action view restores the refresh icon, and the deferred flag is dropped
        // too, so a later onCreateOptionsMenu does not restart progress.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, time displays, track title and play/pause buttons from the
     * audioService state, and lets the user seek by dragging the seek bar.
     */
    private void refreshPlayerUi() {
        // Always looks the seek bar up again, because onStop sets it to null. The bar is enabled
        // only while the service holds our playlist: then a prepared track sets the maximum,
        // position, times and title and starts polling if playing; otherwise everything resets to
        // "0:00" and the no_track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // A service playing another app screen's playlist disables seeking here.
            boolean enabled = (audioService != null) && isCurrentPlaylistPlaying();

            seekBar.setEnabled(enabled);

            if (enabled) {
                if (audioService.isPrepared()) {
                    // Both the maximum and the progress use the service's duration and position
                    // values, so the bar and the time texts use the same unit.
                    seekBar.setMax(audioService.getDuration());
                    // If the title view isn't known yet or the status text is missing or shows
                    // the "no track" string, reset the title.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String timeCurrentStr = null;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeCurrentStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeCurrentStr = "0:00";
                    }

                    setTimeCurrent(timeCurrentStr);

                    int duration = audioService.getDuration();

                    // A duration of -1, meaning none is known, shows as "0:00".
                    setTimeTotal((duration != -1) ?
                            TimeFormatter.format(duration) : "0:00");

                    // Finally, set the timer running so it will continue to update our UI
                    // automatically
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);


                // Now set the seekbar handler to respond to user drags
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags react. The service seeks only while it holds our playlist,
                    // but the time text follows the thumb either way.
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                // Leaving the title at no_track makes the next refreshPlayerUi with a prepared
                // service reload the real title.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Row indicators are redrawn, so no track stays highlighted as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();

            }
        }
    }
/** Saves the playlist. */
    private void savePlaylist() {
        // Stages our playlist in the manager's static slot and starts SAVE to the shared JSON
        // file; the PLAYLIST_SAVED broadcast that follows changes nothing here.
        Intent intent = new Intent("com.sample.orgenlampung.Audio143988.PlaylistManager.action.SAVE", null, this, Audio143988_PlaylistManager.class);
        intent.putExtra("com.sample.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143988_playlist.json");
        Audio143988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Does nothing until timeCurrent has been looked up; otherwise it stops the timer and makes
     * the time visible, so a blink never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrent != null)) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
/** Called by the system when the activity is started. */
    public void onStart() {
        // Binds to the audio service unless bound or already binding, registers the three local
        // receivers when they are not registered yet, and refreshes the controls. onStop reverses
        // each step, so the null and flag checks keep a repeated onStart from binding or
        // registering twice.
        super.onStart();
        // Read on each start, so a changed player preference applies without recreating the
        // activity.
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBindPending)) {
            // Bind to the audioService
            serviceBindPending = true;

            Intent intent = new Intent("com.garmetro.orgenlampung.audio.action.START", null, this, AudioService.class);
            // The binding intent asks for player type 0, the same value the play intents send.
            intent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Service state, position, title, track and error broadcasts are received only while the
        // activity is started.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.garmetro.orgenlampung.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.garmetro.orgenlampung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.garmetro.orgenlampung.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.garmetro.orgenlampung.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.garmetro.orgenlampung.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);

        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garmetro.orgenlampung.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) { localBroadcastManager.registerReceiver(playlistReceiver, filter); }
        }
        // Update the UI now if bound
        refreshPlayerUi();
    }

    /**
     * Routes control taps by view id. Play hands our playlist to the service and plays its current
     * index; pause and stop send the matching service action. Previous and next go through the
     * service when it holds our playlist and otherwise only move our index; shuffle toggles and
     * repeat cycles its three modes.
     */
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();
            if (vId == R.id.play) {
                // Without a service or playlist, the play tap falls through the remaining id
                // checks, and nothing matches.
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent  = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Playback starts at the track the playlist marks as current, which previous,
                    // next and list taps update.
                    int trackIndex = playlist.getCurrentIndex();

                    intent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
            }
            // Pause and stop are sent as service intents rather than direct calls, so the service
            // handles them like notification actions.
            if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                    return;
                }
            }
            if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                    return;
                }
            }
            // When the service is on another playlist, only our current index moves and the rows
            // are redrawn; playback is not touched.
            if (vId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                    return;
                }
                // Update the track indicator
                if (playlist != null) {
                    // Moves the index without starting playback, so the next play tap starts at
                    // the new track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();

                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (vId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                    return;
                }
                // Update the track indicator
                if (playlist != null) {
                    // next is given the MANUAL reason, as for a user-initiated skip.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // The toggle is based on the saved mode, so SHUFFLE goes to SEQUENTIAL and SEQUENTIAL
            // goes to SHUFFLE.
            if (vId == R.id.indicator_shuffle) {
                // Toggle the mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));

                return;
            }
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            if (vId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
/** Called by the system to create the action bar. */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the action bar from audio_list_options_menu, then pins or removes share and keeps
        // refresh only when the playlist can be refreshed.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // A showProgress call that came before the menu existed takes effect here, now that
            // refreshItem is set.
            if (startProgressWhenReady) showProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Checks the current shuffle and repeat modes in the action bar submenus. */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the shuffle and repeat submenu entries that
        // match the saved modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                // SEQUENTIAL checks the "off" entry, and any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                // OFF and unknown modes keep the default repeat_mode_off check.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    protected String getActivityTypeForAnalytics() { return "Audio"; }

    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio143988_activity_title); }

    /**
     * The "material" argument goes to the shared helper's parent check.
     */
    protected boolean isParentReachable() { return activityHelper.canReachParent(this, "material"); }

    protected boolean isDetailActivity() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected void setContentView() { setContentView(R.layout.audio_main); }

    protected boolean isToolbarEnabled() { return true; }

    /**
     * Parent activity class names come from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles action bar items; handled is false for the shuffle entries and for repeat entries
     * with no playlist, so those also go to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion, so the refreshList triggered by
                // PLAYLIST_EXPANDED scrolls back to it.
                saveListPosition();

                expandPlaylist();
                handled = true;
                break;

            // The menu shuffle entries set the mode without a toast.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat entries act only with a playlist, unlike the repeat button, which works
                // without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);


                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);


                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);


                    handled = true;
                }
                break;

            // This entry always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            // The share text comes from the service's now-playing text while it has a prepared
            // track, or from our playlist's current item otherwise; it falls back to the app name
            // when empty and is sent as a plain-text ACTION_SEND.
            case R.id.share: {
                String listeningTo = "";

                // The service text is skipped when it is empty or the no_track string, but a
                // remote item's URI is still appended.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo += " ";

                        listeningTo += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());

                // With nothing to describe, the message falls back to the app name.
                String shareMessage = (listeningTo.length() == 0) ?
                        getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) :
                        listeningTo;
                // The intent is started directly, without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
/** Called by the framework when the activity is resumed. */
    public void onResume() {
        super.onResume();
    }
/** Called by the framework when the activity is paused. */
    public void onPause() {
        // The list position is saved on every pause, so refreshList can restore it after a restart
        // or a refresh.
        super.onPause();
        saveListPosition();
        // Reset here, because it is set only in onRetainCustomNonConfigurationInstance.
        retainedForConfigChange = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Only records the flag; the retained object is whatever the superclass returns.
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
/** Called by the list adapter when a context menu is created for a track. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for a valid index: the group id picks the action and the item
        // id carries the track index, which onContextItemSelected reads back. Track info is added
        // only when the item exists; the other entries follow their enable flags.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone as reported by hasPhone.
            if (ringtoneEnabled && hasPhone()) menu.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, lookup and title state that onCreate reads back; the pending item is
     * stored only when present, so onCreate reads null otherwise.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // The scroll offset is read from the live dialog view, since only the view knows
                // where the user scrolled.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }
/** Called by the system when the activity is stopped. */
    public void onStop() {
        // Reverses onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache task, unbinds, unregisters the receivers, drops the cached
        // views and clears the action bar progress.
        super.onStop();

        // Save the playlist unless it is being saved or expanded
        if (playlistExpandable && (!Audio143988_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();


        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBindPending also covers a binding that has not connected yet, so every
        // bindService is matched by an unbind.
        if (serviceBound || serviceBindPending) {
            // Unbind from the audioService
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views forces fresh lookups and a title reload on the next start.
        trackTitleView = null;
        seekBar = null;
        // This also clears startProgressWhenReady, so progress must be requested again after
        // restarting.
        hideProgress();
    }
/** Called when the activity is about to be destroyed. */
    public void onDestroy() {
        // Cancels a running lookup and drops the pending item and the service reference before the
        // superclass teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        if (blinker != null) blinker.stop();

        super.onDestroy();
    }

    /**
     * Runs once per id until removeDialog; the info dialog's view is kept in trackInfoView for
     * updateTrackInfo and onSaveInstanceState.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so updateTrackInfo stops filling the
                // dialog once it is gone.
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog stays up while the lookup runs.
                final ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next request
                        // creates a fresh one; with no task, nothing else is cleared.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = progress;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }
/** Called by the system when the user selects a context menu item. */
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 and unknown groups go
        // to super.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Stores the item before showDialog, because onPrepareDialog reads pendingItem to
                // start the lookup.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_RINGTONE:
                    // The else belongs to the canWriteSettings test: with write access the storage
                    // step runs, and otherwise the user is first sent to grant write settings,
                    // with the request kept pending.
                    if (ringtoneEnabled) if (canWriteSettings()) requestStoragePermissionAndSet(
                            STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                    else requestWriteSettingsPermission(
                            STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) if (canWriteSettings()) requestStoragePermissionAndSet(
                            STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    else requestWriteSettingsPermission(
                            STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) if (canWriteSettings()) requestStoragePermissionAndSet(
                            STORAGE_PERMISSION_REQUEST_ALARM_SOUND, index);
                    else requestWriteSettingsPermission(
                            STORAGE_PERMISSION_REQUEST_ALARM_SOUND, index);
                    break;

                case CONTEXT_MENU_SHARE:
                    // The share text comes from buildNowPlayingText, with the app-name message
                    // when that text is empty.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String trackTitle = buildNowPlayingText(audioItem);
                                String message = (trackTitle.length() == 0) ?
                                        getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                                        : trackTitle;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();

                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null) startActivity(intent);
                    }
                    break;

                // Cache management
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    // Download the track, then let the audio cache service start the audio service
                    if (playlist != null) {
                        // Plays after downloading: a play intent for this index, playlist and
                        // manager prefix is wrapped in a PendingIntent that the cache service
                        // fires when the download completes. A second PendingIntent lets that play
                        // start reload the saved playlist.
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                (!audioItem.trackType.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code from UniqueIds, because
                            // PendingIntents that differ only in extras would otherwise resolve to
                            // the same one and share extras.
                            int requestCode = UniqueIds.nextId();
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.garmetro.orgenlampung.audio.action.PLAY", null, this,
                                    AudioService.class);

                            serviceIntent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
                            // The playlist id and the manager prefix let the service find this
                            // playlist without the activity.
                            serviceIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_ID", playlist.id);

                            serviceIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio143988_PlaylistManager.getPackagePrefix());
                            if ((title != null) && !title.isEmpty()) {
                                serviceIntent.putExtra("com.garmetro.orgenlampung.extra.TITLE", title);
                            }

                            // Create an intent to restore the playlist
                            Intent playlistIntent = Audio143988_PlaylistManager.createLoadIntent(this,
                                    "Audio143988_playlist.json");

                            // The reload intent points at the same JSON file that savePlaylist
                            // writes.
                            serviceIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.nextId(), playlistIntent, 0));

                            // Flags 0 means an existing equal PendingIntent would be reused, which
                            // the unique request code prevents.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with the autoplay extras starts it.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                (!audioItem.trackType.isLiveStream())) {
                            // Plain caching follows the same bound-or-intent choice without
                            // autoplay; live streams and non-downloadable items are ignored.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", false);
                                startService(intent);
                            } else
                                cacheService.download(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Stream and play both call playTrack, which lets the service choose how to play
                // the track.
                case CONTEXT_MENU_STREAM:
                case CONTEXT_MENU_PLAY:
                    playTrack(index);
                    break;

                // Pause, stop and reset check that the service holds our playlist and that this
                // row is its current track.
                case CONTEXT_MENU_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause, stop and reset act only when the service holds our playlist and
                        // the track is its current one.
                        boolean isCurrentItem = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);

                        if (isCurrentItem) {
                            // As elsewhere, the service's start position and cache use are reset
                            // before the action is sent.
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentItem = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);

                        if (isCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the cached size is set to 0;
                // for any other track only the cached size is reset, which needs the cache
                // service. Rows are redrawn only when something changed.
                case CONTEXT_MENU_RESET_POSITION:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setUseCache(false);
                            audioService.seekTo(0);

                            if (cacheService != null) cacheService.setItemSize(playlist.getTrackUri(index), 0);

                            changed = true;
                        } else if (cacheService != null) {
                            // Without the cache service, a non-current track has nothing to reset
                            // and changed stays false.
                            cacheService.setItemSize(playlist.getTrackUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // A bound cache service deletes directly; otherwise a DELETE intent carries the
                // URI.
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else
                                cacheService.deleteCache(audioItem.uri);
                        }
                    }
                    break;

                default:
                    // A group id not listed here goes to the superclass.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // An item id of -1 carries no track and goes straight to the superclass.
        return super.onContextItemSelected(item);
    }
/** Called when a track in the list is clicked. */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, for example -1 from an adapter position that no longer
        // exists.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Finishes a storage request with the index stored before asking. An empty grantResults array,
     * which means the request was interrupted, or a denial sets nothing, and the pending fields
     * are cleared for every code, including those passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case STORAGE_PERMISSION_REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here ends the request whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Called when the back button is pressed.
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The write-settings screen returns no useful result code, so canWriteSettings is checked
     * again instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // When granted, the same pending request continues into the storage permission step,
            // which may set the sound immediately.
            if (canWriteSettings()) {
                // Permission was granted; request external storage permission, or if we already
                // have it, set the pending sound
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);

            } else {
                // Permission was denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Anything we don't handle gets sent to the super class
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request and asks for confirmation; OK opens the system write-settings screen for
     * this package, and onActivityResult continues when the user returns. Cancel or dismissal
     * clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user grant the WRITE_SETTINGS permission in the system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: URI opens the settings page for this package rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.garmetro.orgenlampung"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                // The user doesn't want to grant the permission
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // The user cancelled the dialog
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * For expandable playlists only: refreshes the ad, then expands again if the manager's last
     * status was EXPANDED, or reloads with a one-day maximum age if it was SAVED.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Expand the playlist again if it was expanded, or reload it if it was saved
            PlaylistStatus playlistStatus = Audio143988_PlaylistManager.getStatus(this);

            // Any other status, such as an error, leaves the playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /** Colors the music controls to match the toolbar. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control strip colour unchanged; the text colour goes to
        // applyTheme, where -1 also means the toolbar theme colour is used.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyTheme(textColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The banner is loaded again into the same layout once the delayed ad load fires.
     */
    public void onDelayedAdLoad() { super.onDelayedAdLoad();
        // Set up the ad layout
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /** Broadcast receiver for audio service events. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service does not hold our playlist, including when no
         * service is bound. State changes update the buttons, title, progress and blinking and
         * redraw the rows; position, now-playing text and error broadcasts update their own views.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.garmetro.orgenlampung.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.garmetro.orgenlampung.extra.STATE");
                // The STATE extra must be a PlaybackState constant name, because valueOf throws
                // for null or unknown strings.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Stopped: {
                        // Stopped resets progress and buttons and blanks the title unless it
                        // already shows no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Preparing already shows the pause button and resets the time, so the
                    // controls respond before the track is ready.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeCurrent("0:00");
                        break;

                    // Paused keeps the position and blinks the time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.garmetro.orgenlampung.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("com.garmetro.orgenlampung.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.garmetro.orgenlampung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String listeningTo = intent.getStringExtra("com.garmetro.orgenlampung.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while the service is stopped, any other text is
                // blanked unless the title already shows no_track.
                if ((listeningTo == null) || (listeningTo.length() == 0)) listeningTo = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        listeningTo = "";
                }

                setTrackTitle(listeningTo);
            } else if ("com.garmetro.orgenlampung.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.garmetro.orgenlampung.broadcast.ERROR".equals(action)) {
                // Errors replace the title and leave the playback controls as they are.
                String errorMessage = intent.getStringExtra("com.garmetro.orgenlampung.extra.ERROR_MESSAGE");

                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }
/** Broadcast receiver for messages from the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
/** Called by the system when a broadcast is sent to us. */
        public void onReceive(Context context, Intent intent) {

        }
    }
/** Sets the title of the current track. */
    private void setTrackTitle(String newTitle) {
        // statusText is kept even when the view is missing, so refreshPlayerUi and
        // onSaveInstanceState still see the latest title.
        statusText = newTitle;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(newTitle);

    }
/** Broadcast receiver for PlaylistManager events (BroadcastReceiver). */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
/** Called by the system when a broadcast is sent to us. */
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager results. LOADED and EXPANDED both install the staged
            // playlist with the current modes, sync it with the service, refresh the list and
            // icons, and hand it to the service if it held ours. NOT_LOADED falls back to
            // expanding, and ERROR_EXPANDING ends the progress.
            String action = intent.getAction();

            if ("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, and also true when the service has no
                // playlist, so an idle service receives the loaded one.
                boolean currentPlaylistIsPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the replacement, so the new playlist keeps the user's
                // shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static slot rather than in the
                // intent.
                Playlist newPlaylist = Audio143988_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    // syncPlaylist moves the current index onto the new list before refreshList
                    // redraws it.
                    syncPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();
                    // A loaded playlist is written back at once through the same JSON file.
                    savePlaylist();

                    // If the playlist is playing in the service, hand the service the new playlist
                    if (currentPlaylistIsPlaying) {
                        // This repeats the handover so the service ends up with the replaced
                        // object even when syncPlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            } else if ("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy is usable, for example when it is missing or too old, the
                // playlist is expanded from its sources.
                expandPlaylist();
            } else if ("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handover as for LOADED, without saving, because the expand request
                // already saves, and followed by hiding the progress view.
                boolean currentPlaylistIsPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio143988_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    syncPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();

                    // If the playlist is playing in the service, hand the service the new playlist
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no playlist was staged.
                hideProgress();
            } else if ("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sample.orgenlampung.Audio143988.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the progress; other error statuses leave the view as
                // it is.
                String status = intent.getStringExtra("com.sample.orgenlampung.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name for valueOf to
                    // accept it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
/** Broadcast receiver for SetRingtone service events (BroadcastReceiver). */
    public class SetRingtoneReceiver extends BroadcastReceiver {
/** Called by the system when a broadcast is sent to us. */
        public void onReceive(Context context, Intent intent) {
        }
    }
/** Synchronizes the cache states of the playlist items with the audio service in the background. */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>{
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio143988 owner;

        /**
         * Walks our playlist on a background thread and brings each cache entry in line with
         * storage and playback. Entries marked cached lose that mark when storage or the file is
         * gone; DOWNLOADED entries become complete or go back to NONE; with a bound audio service,
         * queued entries download and play states follow the service. Returns whether anything
         * changed.
         */
        protected final Boolean doInBackground(Object[] args) {
            boolean changed = false;

            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Both availability checks are read once, before the loop starts.
                boolean hasStorage = ConnectionState.isStorageAvailable();
                boolean hasNetwork = ConnectionState.isNetworkAvailable();

                if (owner.audioService != null) {
                    // When another playlist is playing, the comparison item is AudioItem.empty(),
                    // so no row of ours counts as the playing one.
                    boolean playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = playlistIsPlaying ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean itemIsPlaying = item.matches(playingItem);

                            // Entries unknown to the cache service get only the playback-state
                            // step below.
                            if (owner.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(filename);

                                // A pinned item stays complete only with storage and its file on
                                // disk. A downloaded item becomes complete under the same test and
                                // is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    // Example: a cached entry whose file was deleted, or any entry
                                    // while storage is unavailable, is marked incomplete and
                                    // counts as a change.
                                    boolean keep = hasStorage && owner.isCached(cacheItem.fileName);

                                    if (!keep) {
                                        owner.cacheService.setItemComplete(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry counts as a change on both paths, whether
                                    // promoted to complete or reset to NONE.
                                    boolean keep = hasStorage && owner.isCached(cacheItem.fileName);

                                    if (keep)
                                        owner.cacheService.setItemComplete(filename, true);
                                    else
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                                // The state is read from cacheItem as fetched above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded only with network access and only
                                // when downloadable and not live.
                                if (hasNetwork && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        owner.cacheService.download(item.uri);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playlistIsPlaying || !itemIsPlaying)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // current track is changed to STOPPED.
                                    owner.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistIsPlaying && itemIsPlaying) {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; in any other service state the loop
                                // skips it without recording a change.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                } else if (!owner.audioService.isPaused())
                                    continue;
                                else
                                    owner.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the storage and file checks run; no download
                    // or playback states change.
                    int itemCount = owner.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;

                            if (owner.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(filename);

                                if (cacheItem.cached) {
                                    boolean keep = hasStorage && owner.isCached(cacheItem.fileName);

                                    if (!keep) {
                                        owner.cacheService.setItemComplete(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = hasStorage && owner.isCached(cacheItem.fileName);

                                    if (keep)
                                        owner.cacheService.setItemComplete(filename, true);
                                    else
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // false also covers a missing playlist or an unbound cache service, in which case no
            // redraw follows.
            return changed;
        }

        protected final void onCancelled() { }

        /**
         * The list is redrawn only for a finished, uncancelled run that changed something.
         */
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();

                }
            }
        }
    }
}
