/*
 * Shows a playlist of audio tracks with playback controls and drives an AudioService that does the
 * playing. onCreate either builds the playlist at once from resource arrays or asks
 * Audio143985_PlaylistManager to load or expand it, and the answer comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both. Commands go out as intents through startService, and state returns through
 * AudioServiceReceiver, which updates the seek bar, title and buttons. Per-track context menu
 * actions set system sounds after permission checks, share, manage the cache or show track info
 * through background tasks and dialogs 2 and 3.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons, and it is passed to
 * PlaylistAdapter as both the track click listener and the context menu listener, so row taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio143985 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    /**
     * Holds -1 until onCreate resolves it through AppUtils; the share actions use it to name the
     * app when no track text is available.
     */
    int appNameResId = -1;
    private SeekBar seekBar;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * pendingSoundType and pendingTrackIndex remember which sound and which track a request is for
     * while a permission dialog or the system settings screen is open. Both hold -1 when nothing
     * is pending, and every outcome path resets them to -1. The sound type is 1, 2 or 3 for
     * ringtone, notification or alarm, and it is also used as the permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Comes from the "AutoPlayTrack" intent extra. It is played once both the service and the
     * playlist are available, either in onServiceConnected or in refreshAdapter, and is then reset
     * to -1 so it plays only once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to start once the playlist and the service are ready. onCreate sets it to
     * false, and it is cleared again after it has been acted on.
     */
    private boolean playFirstOnLoad;
    private CacheController cacheController;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * can show it once refreshMenuItem is available. hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the previous
     * one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor both start at the same fixed value until applyColorTheme
     * replaces them. The icon updaters pick one of the two to tint each control.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a bind is still pending.
     * onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Each of these flags gates one entry of the track context menu, and onContextItemSelected
     * checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;
    /**
     * Connects the activity to AudioService. On connect it reads the service from the binder,
     * refreshes the UI, reconciles the service's playlist with the activity's own, runs any
     * pending autoplay, and syncs the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() may yield null, which is why the steps below check audioService
            // before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // If the service is paused on this activity's playlist, the current time starts
            // blinking straight away to show the paused state after reconnecting.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service has no playlist, it is given this one. When it already holds the
            // same playlist, the activity adopts the service's instance so both share one current
            // index and player state, and the adapter is pointed at it. A different playlist in
            // the service is left as it is.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // An explicit autoplay index takes priority over playFirstOnLoad. Both are cleared
                // here so that a later refreshAdapter does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
            // the persisted modes and not only the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connects to AudioCacheService. On connect it selects "audio_cache.dat" as the current file
     * and calls mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio143985_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheController is dropped together with the binding so it is not used after the
            // cache service has gone.
            cacheController = null;
        }
    };
    /**
     * Each tick flips the visibility of the current-time text, which makes it blink while playback
     * is paused. resetBlinking stops the timer and makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });
    private boolean textBlinkState = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it from task
     * callbacks run on the UI thread where dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the playback position once a second while the service is playing. It reschedules
     * itself through seekBar.postDelayed only while isPlaying() is true, so the loop ends by
     * itself when playback pauses or stops. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Stores the display rotation seen in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable uses
     * it.
     */
    private static AndromoActivity.ActivityHelper parentResolver;

    static {
        parentResolver = new ActivityHelper();
    }

    /**
     * showingTrackInfo and the info fields below hold the content of the track-info dialog (id 2).
     * They are written to the saved-instance bundle and read back in onCreate, so an open dialog
     * reappears with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The lookup that is currently running. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live-stream uri with this value: a uri equal to it skips the remote
     * lookup and shows empty info. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so
     * after recreation onCreate treats a lookup as in progress.
     */
    AudioItem pendingItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio143985.CacheSyncTask cacheTask;

    /**
     * Builds the share text "listening to ...". The title is followed by up to three credits, each
     * present only if non-empty, joined by ", " inside parentheses. For example, title "Song" with
     * album "A" and year "Y" gives "Song (A, Y)". Remote items also get their uri appended
     * after a space. With no title, the uri alone is used. A null item yields the format with an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A negative index is ignored, so a row with no valid adapter position never reaches
     * playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id carries the track index, which onContextItemSelected reads back. The
     * info entry is added only when the item exists, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the storage permission part of setting a system sound. The pending type and track
     * are stored first, because the permission answer arrives later in onRequestPermissionsResult,
     * which uses the type as its request code. With the permission already granted, the sound is
     * applied at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog is shown first: OK requests
            // the permission with pendingSoundType as the request code, while Cancel or dismissal
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio143985.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // The type is mapped to the matching RingtoneManager constant. Any type outside 1 to 3
            // applies nothing, but the pending values are still cleared.
            switch (type) {
                case 1:
                    applyRingtoneSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    applyRingtoneSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    applyRingtoneSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON file, passing
     * notUpdatedPeriod as the MAX_AGE_MILLISECS extra. The result arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles; on
     * PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
     */
    private void loadPlaylist(long notUpdatedPeriod) {
        Intent intent = new Intent("com.garmetro.orgenlampung.Audio143985.PlaylistManager.action.LOAD", null, this, Audio143985_PlaylistManager.class);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143985_playlist.json");
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS", notUpdatedPeriod);
        startService(intent);
    }

    /**
     * Ends a track-info lookup and shows its result. It can be called from a task callback, so the
     * loading state is cleared at once and all dialog work is posted to handler. The posted step
     * removes the progress dialog, fills the info fields and shows dialog 2. Artist, album and
     * year are always emptied, so those sections stay hidden in this dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo;

                    // A result compared by reference with LoadResult.empty() counts as no
                    // metadata. With metadata, the title becomes the item title, a blank line,
                    // then the metadata title: item "Radio" with metadata title "Song" gives
                    // "Radio", an empty line and "Song".
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            infoTitle = item.title + newLine + newLine + metadata.getTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        shoutcastInfo = "";

                        int resId = R.string.metadata_status_online;
                        // Status 0 selects the offline text and any other value selects online.
                        // Lines for current and unique listeners, peak, maximum and bitrate
                        // follow, each separated by the system line separator.
                        if (metadata.status == 0) {
                            resId = R.string.metadata_status_offline;
                        }
                        shoutcastInfo = shoutcastInfo + getString(resId) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        infoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    infoShoutcast = shoutcastInfo;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created on first use with empty text, and
     * each later call only swaps its text and shows it.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back or outside dismissal, which neither button reports.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the two tint colors and applies them to the controls. A value of -1 asks for the
     * primary color of the toolbar theme; any other value is used directly. If the theme attribute
     * resolves to 0, the active color keeps its previous value. The inactive color is the theme's
     * secondary color derived from the active one, or equal to the active color when there is no
     * toolbar theme.
     */
    private void applyColorTheme(int newSwatchColor) {
        int toolbarThemeColor;
        if (newSwatchColor == -1) {
            toolbarThemeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeColor != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeColor));
            }
        } else {
            activeColor = newSwatchColor;
        }

        inactiveColor = activeColor;
        toolbarThemeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeColor != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeColor), activeColor);
        }

        // Apply the active color to UI elements
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted with the inactive color here; updateShuffleIcon and
        // updateRepeatIcon switch them to the active color when a mode is on.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Make the repeat button color the same as shuffle button
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid, that the track is not a live stream, and, for the ringtone type, that the device
     * has telephony. The first failure shows a long toast and returns. On success
     * SetRingtoneService receives the item, the playlist folder and the type. type must be a
     * RingtoneManager TYPE_ constant, because getSoundTypeName throws for any other value.
     */
    private void applyRingtoneSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast
                    .makeText(this, text, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item;
        String folder;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            } else {
                item = null;
            }
            folder = playlist.folder;

        } else {
            Toast
                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item != null) {
            if (item.trackType.isLiveStream()) {
                Toast
                        .makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // If the phone does not support ringtones and the user picks the ringtone option,
            // show a warning
            if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast
                        .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.AUDIO_FOLDER", folder);
            serviceIntent.putExtra("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);

        } else {
            Toast
                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this field.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index, then fetches the item through the adapter. Only when
     * both the item and the service exist does it hand the playlist to the service and send the
     * play intent with TRACK_INDEX. Without a service, only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setUseCache(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes updatePlayerUi treat the title as stale and
            // replace it with the service's now-playing text.
            titleView = null;

            // If the service is not bound yet, it is bound with the same play intent and the UI
            // update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; null always gives
     * false.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved in the
     * bundle and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143985_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityHelper with the "material" argument.
        return parentResolver.canReachParent(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
     * return, if writing is now allowed and a request is still pending, it resumes through
     * setSoundWithPermission, which then checks the storage permission. Otherwise the pending
     * request is dropped. The superclass always receives the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }

                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Respond to clicks
        if (view != null) {
            int id = view.getId();

            // Play sends the playlist's current index with PLAYER_TYPE 0, so after prev or next
            // moved the selection locally, Play starts from that track.
            if (id == R.id.play) {
                // Play is ignored until the service is bound and the playlist is loaded.
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    intent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to the service.
                // Otherwise only the local selection moves and the list is redrawn to show it.
                // With no playlist at all, an error toast appears.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, and each change shows its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. An id of -1 belongs to
        // some other menu and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // groupId picks the action. Groups 1 to 4 and 6 come from onCreateItemContextMenu; the
        // other groups handled below are dispatched the same way, with the track index taken from
        // the item id.
        int groupId = item.getGroupId();
        Intent intent = null;
        boolean refreshAdapter;

        switch (groupId) {
            // On Android M and later, writing system settings needs a separate grant; without it
            // the user is first sent to the settings screen, and onActivityResult continues with
            // the storage permission check.
            case 1: {
                if (ringtoneMenuEnabled) {
                    boolean canSetRingtone = canWriteSettings();
                    if (canSetRingtone) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    boolean canSetNotificationTone = canWriteSettings();
                    if (canSetNotificationTone) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    boolean canSetAlarmTone = canWriteSettings();
                    if (canSetAlarmTone) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }

            // Builds a plain-text ACTION_SEND intent from the track description. If the playlist
            // or item is missing, an error toast is shown and the intent is discarded.
            case 4: {
                if (shareMenuEnabled) {
                    String toastString = null;
                    AudioItem selectedItem;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareString = describeTrack(selectedItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            toastString = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toastString = getString(R.string.error_no_playlist);
                    }

                    if (toastString != null) {
                        Toast
                                .makeText(this, toastString, Toast.LENGTH_LONG)
                                .show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);

                    }
                }
                break;
            }

            // Only records the item and shows progress dialog 3; the lookup itself starts in
            // prepareDialog, which runs each time that dialog is shown.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and plays it when the download is done. The play intent carries
            // the track index, playlist id, manager prefix, title and a PendingIntent for
            // reloading the playlist, so playback can start even after this activity is gone. When
            // the cache service is bound, the download is queued directly; otherwise a DOWNLOAD
            // intent starts the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // The play intent and the load intent each take a separate request code
                        // from UniqueIds.nextId(). PendingIntents with the same code and target
                        // could otherwise be matched and replace one another.
                        int requestCode = UniqueIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.garmetro.orgenlampung.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garmetro.orgenlampung.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_MANAGER_PREFIX", Audio143985_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garmetro.orgenlampung.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio143985_PlaylistManager.createLoadIntent(this, "Audio143985_playlist.json");
                        playIntent.putExtra("com.garmetro.orgenlampung.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast
                                    .makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            // Downloads without autoplay, either through the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY false. Live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this action does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                break;

            // Pause, and stop below, only act when the chosen row is the current track of the
            // playlist the service is playing. Otherwise intent stays null and nothing is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                if (intent != null) {
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setUseCache(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                if (intent != null) {
                    startService(intent);
                }
                break;

            // Restarts the chosen track from the beginning when it is the one playing, and resets
            // its cached size to 0 through the cache service when that service is bound. The list
            // is redrawn only when something changed.
            case 18:
                refreshAdapter = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getTrackUri(trackIndex), 0);
                        }
                        refreshAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getTrackUri(trackIndex), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the track, directly through the bound cache service or
            // through a DELETE intent to it.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.garmetro.orgenlampung.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garmetro.orgenlampung.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views, restores saved state, reads the autoplay request from the launching
     * intent, then chooses where the playlist comes from. The service is not touched here; binding
     * happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143985_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);


            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }


        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The bundle keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info lookup was running; it changes the playlist
            // load age below, and prepareDialog restarts the lookup when dialog 3 is shown again.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);

            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnLoad = false;
        // When the PlaylistManager is idle, an expandable playlist is loaded from its saved file
        // and arrives later by broadcast, while a fixed playlist is built here from the resource
        // arrays and shown at once. When the manager is already busy, the activity waits for its
        // broadcast and only shows the refresh spinner if an expansion is running.
        if (!Audio143985_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio143985_track_types, R.array.Audio143985_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is reused. When a track-info dialog or lookup
                // is being restored, 0 is passed instead.
                long notUpdatedPeriod = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    notUpdatedPeriod = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(notUpdatedPeriod);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio143985/playlist_1";
                expander = expander.addTracks(this,
                        R.array.Audio143985_track_files,
                        R.array.Audio143985_track_titles,
                        R.array.Audio143985_track_descriptions,
                        R.array.Audio143985_track_types);

                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction were already restored
            // from the bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio143985_track_types, R.array.Audio143985_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio143985_PlaylistManager.isExpanding(this)) {
                showRefreshAction();

            }
        }

        // Adjust the volume control according to stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the banner slot; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme's colors; onToolbarSwatchReady may replace them later.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its view is kept in trackInfoView so prepareDialog can
     * fill it. Closing it in either way clears showingTrackInfo so it is not restored. Dialog 3 is
     * the progress dialog of a lookup; cancelling it cancels the task and removes the dialog, so
     * the next showDialog(3) creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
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
            case 3:
                ProgressDialog retrievingDialog = new ProgressDialog(this);
                dialog = retrievingDialog;
                retrievingDialog.setMessage(getString(R.string.getting_track_info));
                retrievingDialog.setIndeterminate(true);
                retrievingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionShown starts as true, so the share item is pinned to the toolbar with its
        // icon; otherwise it would be removed.
        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so showRefreshAction and hideRefreshAction can swap its view. A
        // spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();

            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Cancels any lookup, drops the service reference and stops the blink timer. Unbinding and
     * unregistering receivers already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retClicked = false;

        switch (item.getItemId()) {
            // This item always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retClicked = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retClicked = true;
                }
                break;


            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retClicked = true;
                }
                break;


            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retClicked = true;
                }
                break;

            // The shuffle items do not set retClicked, so the superclass is also offered the
            // selection afterwards.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // When the service is prepared, the share text uses its now-playing text unless that
            // is empty or equals the "no track" string, and a remote item adds its uri after a
            // space. Without a prepared service, the playlist's current item is described instead.
            // An empty result falls back to naming the app.
            case R.id.share: {
                String shareString = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackName);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareString = describeTrack(trackItem);
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);

                retClicked = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            retClicked = true;
            break;
            // The scroll position is saved first so refreshAdapter can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                retClicked = true;
                break;
        }


        // Because of short-circuiting, the superclass is only consulted when no case above handled
        // the item.
        if (retClicked || super.onOptionsItemSelected(item)) {
            retClicked = true;
        }

        return retClicked;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Storing the first visible row here lets refreshAdapter scroll back to it after the
        // playlist reloads.
        saveScrollPosition();
        retainingConfig = false;
    }

    // The helper classes' forms of the steps showTrackInfo takes.
    static void clearLoadingState(Audio143985 audio) {
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    // Fills the track-info view from the info fields, as preparing dialog 2 does.
    static void updateTrackInfoViews(Audio143985 audio) {
        audio.prepareDialog(2);
    }

    /**
     * Lets a helper class reset the scroll offset, so the info dialog opens at its top.
     */
    static void resetTrackInfoScrollY(Audio143985 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation, so the dialog content
     * is always rebuilt from the current fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * For dialog 2 it fills the info view: the title falls back to the "no title" text, and each
     * of the artist, album, year, stream-info and description sections shows its heading, line and
     * text only when its field is non-empty. For dialog 3 it starts the lookup for pendingItem, or
     * removes the dialog when nothing is pending.
     */
    private void prepareDialog(int id) {
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView minorText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (minorText != null) {
                    minorText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                minorText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (minorText != null) {
                        minorText.setText(infoArtist);
                        minorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (minorText != null) {
                        minorText.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                minorText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (minorText != null) {
                        minorText.setText(infoAlbum);
                        minorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (minorText != null) {
                        minorText.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                minorText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (minorText != null) {
                        minorText.setText(infoYear);
                        minorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (minorText != null) {
                        minorText.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                minorText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (minorText != null) {
                        minorText.setText(infoShoutcast);
                        minorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (minorText != null) {
                        minorText.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                minorText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (minorText != null) {
                        minorText.setText(infoDescription);
                        minorText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; the offset comes from the bundle or is 0 for fresh info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (minorText != null) {
                        minorText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // For a live stream whose uri differs from lastBadHtml, a remote lookup runs;
                // results go to Audio143985_MetadataLoadListener, and this callback only handles
                // failure. A uri equal to lastBadHtml skips the network and shows the dialog with
                // empty metadata.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.TrackInfoHandler callback =
                                new TrackInfoTask.TrackInfoHandler() {
                                    @Override
                                    public final void onResult(LoadResult result) {
                                        // The listener shows a status; a page without one ends
                                        // the lookup with the "unable to get track info" toast.
                                        if (!result.wasSuccessful()) {
                                            clearLoadingState(Audio143985.this);
                                            handler.post(new Audio143985_TrackInfoUnavailableRunnable(Audio143985.this));
                                        }
                                    }
                                };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback, new Audio143985_MetadataLoadListener(this, item));
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Other tracks are read either from an app asset or from their uri, and both
                    // paths report back through showTrackInfo.
                    pendingItem = item;
                    TrackInfoTask.TrackInfoHandler callback =
                            new TrackInfoTask.TrackInfoHandler() {
                                @Override
                                public final void onResult(LoadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String location = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            if (playlist.folder != null && !playlist.folder.equals("")) {
                                location = playlist.folder + "/" + location;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor fd = assets.openFd(location);

                            assetTask.execute(fd);

                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        LocalTrackInfoTask localTask =
                                new LocalTrackInfoTask(callback);
                        infoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Marks the submenu entries that match the current shuffle and repeat modes. An unexpected
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.ShuffleMode mode = getShuffleMode();
                resId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and match the sound types. A grant
     * applies the sound to pendingTrackIndex; a denial only drops the request. The pending values
     * are cleared whatever the code, and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case 1:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * For expandable playlists it refreshes ads and checks the manager's saved status again:
     * EXPANDED triggers a new expansion, and SAVED reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio143985_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);

            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads. The dialog's scroll offset is taken from the live
     * scroll view only while the dialog is showing; otherwise it is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action unless a bind exists or is pending, registers the
     * three local receivers, each only when not already registered, and then refreshes the player
     * UI so it reflects any playback that went on while the activity was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.garmetro.orgenlampung.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garmetro.orgenlampung.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmetro.orgenlampung.broadcast.STATE_CHANGED");
            filter.addAction("com.garmetro.orgenlampung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garmetro.orgenlampung.broadcast.POSITION_CHANGED");
            filter.addAction("com.garmetro.orgenlampung.broadcast.TRACK_CHANGED");
            filter.addAction("com.garmetro.orgenlampung.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmetro.orgenlampung.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garmetro.orgenlampung.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The cache
     * task is cancelled, the service is unbound, and all receivers are unregistered, so no
     * broadcast reaches a stopped activity. The cached title and seek bar views are dropped so
     * they are looked up again, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio143985_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound too. Clearing both flags lets the next onStart bind
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshAction();

    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The title color always goes
     * to applyColorTheme, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling each when the
     * mode is SHUFFLE. The service's copy is reshuffled only when its order differs from the local
     * one or there is no local playlist, so a shared instance is not shuffled twice. The mode is
     * saved by enum name, and a toast is shown only for a non-empty message; the options menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msgIfChanged) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (audioServicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null && !audioServicePlaylist.hasSameOrder(playlist) || playlist == null)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msgIfChanged != null && msgIfChanged.length() > 0) {
            showToast(msgIfChanged);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon and saves it under
     * REPEAT_MODE by enum name; the toast follows the same rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msgIfChanged) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msgIfChanged != null && msgIfChanged.length() > 0) {
            showToast(msgIfChanged);
        }
    }

    /**
     * ONE_TRACK gets its own drawable. OFF and ALL_TRACKS share a drawable and are told apart only
     * by the tint applied at the end: inactive for OFF and active for the other two modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so events
     * from another playlist never touch these controls. The STATE_CHANGED extra is parsed with
     * valueOf, which throws for a missing or unknown state name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.garmetro.orgenlampung.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.garmetro.orgenlampung.extra.STATE");
                AudioService.PlaybackState which = AudioService.PlaybackState.valueOf(playerState);

                switch (which) {
                    // Preparing and Playing show the pause button and stop the blinking. Stopped
                    // resets position and time and clears a shown title. Paused shows the play
                    // button and starts the blinking. The list is then redrawn in every case so
                    // rows can reflect the new state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinking();
                        // The title is cleared only when it shows something other than the "no
                        // track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.garmetro.orgenlampung.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.garmetro.orgenlampung.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.garmetro.orgenlampung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the "no track" string. A real text is blanked
                // while the service is stopped and a title is already showing, so a stopped player
                // does not show the old track name.
                String nowPlayingText = intent.getStringExtra("com.garmetro.orgenlampung.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.garmetro.orgenlampung.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.garmetro.orgenlampung.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);

                }
            }
        }
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garmetro.orgenlampung"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, then restores the saved
     * scroll row. With a service present, a pending autoplay index, or track 0 when
     * playFirstOnLoad is set, starts only if the service is stopped, or paused on a different
     * playlist. Because && binds tighter than ||, a stopped service always qualifies. The autoplay
     * index is cleared even when nothing started.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio143985));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With neither autoplay index nor playFirstOnLoad set, it returns here and
                // playFirstOnLoad is left unchanged.
                if (!playFirstOnLoad) {
                    return;
                }
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist updatePlaylist) {
        if (audioService != null && updatePlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // This runs before the matches comparison on the next line.
                Playlist.resetComparison();
                // When the service's playlist does not match and is not the same playlist as the
                // update, the service keeps its own playlist.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(updatePlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item equals the service's
                    // current item. Otherwise the current item is searched for in the update,
                    // first as an item and then by uri. Only a valid result becomes the update's
                    // current index, so an item missing from the update leaves the update's index
                    // as it was.
                    int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (audioServiceTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            audioServiceTrackIndex = updatePlaylist.indexOf(item);
                            if (audioServiceTrackIndex == -1) {
                                audioServiceTrackIndex = updatePlaylist.indexOf(item.uri);
                            }
                        } else {
                            audioServiceTrackIndex = -1;
                        }
                    }
                    if (updatePlaylist.isValidIndex(audioServiceTrackIndex)) {
                        updatePlaylist.setCurrentIndex(audioServiceTrackIndex);
                    }
                }
                // The update takes over the service's playback state before the service is given
                // the update.
                updatePlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(updatePlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The saved preference wins. Because a missing key defaults to SEQUENTIAL, the fallbacks to
     * the playlist, the service or SEQUENTIAL are reached only when getPrefs returns null.
     * getRepeatMode below follows the same order, with OFF as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored text is not a ShuffleMode name; setShuffleMode always
            // stores mode.name(), which keeps the value readable.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * Shuffle and repeat modes live in this private named preferences file, apart from the
     * activity's own getPreferences file that holds the scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garmetro.orgenlampung.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint to active; the other modes
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing. An
     * entry stays saved only if storage is available, it has a file name, and the file exists.
     * Entries marked PLAYING or STREAMING that are not the current item become STOPPED. The
     * current item is marked as streaming, playing or paused. It returns true if anything changed,
     * so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because every step reads the playlist, cache service and
         * audio service through it on the background thread.
         */
        Audio143985 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean hasStorage = ConnectionState.isStorageAvailable();
                boolean hasNetwork = ConnectionState.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not playing, AudioItem.empty() is used in place of the
                    // current item.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop checks for cancellation before each item, so a cancelled task stops
                    // early and returns the changes it has made so far.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentAudioItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry stays complete only if storage is available,
                                    // it has a non-empty file name and that file exists; otherwise
                                    // it is marked incomplete.
                                    boolean connected = hasStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!connected) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean connected = hasStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (connected) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry restarts its download when the network is up and
                                // the item is downloadable and not live. This does not set
                                // changed.
                                if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !currentAudioItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (playingPlaylist && currentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    activity.cacheService.setItemStatus(uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the stored files are checked; play states are not
                    // touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean connected = hasStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!connected) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean connected = hasStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (connected) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && result.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED both replace the playlist
     * with the manager's shared one, apply the saved modes, reconcile the service and refresh the
     * list and icons. NOT_LOADED falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service should adopt the new playlist unless the service is missing or
                // already holds a different playlist; a service with no playlist counts as
                // adopting. This is decided before the playlist field is replaced.
                boolean audioServicePlaylistChanged = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioServicePlaylistChanged = false;
                }
                // The modes are read before playlist is replaced, since getShuffleMode and
                // getRepeatMode may fall back to the current playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio143985_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back to its file right away.
                    savePlaylistToFile();

                    if (audioServicePlaylistChanged) {
                        // audioService cannot be null here, because a missing service already made
                        // the flag false.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without saving, since expandPlaylist asked the manager to
                // save after expanding. The spinner is hidden even when no playlist arrived.
                boolean audioServicePlaylistChanged = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioServicePlaylistChanged = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio143985_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioServicePlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner. valueOf throws for a
                // status text that is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.garmetro.orgenlampung.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Publishes an empty playlist with name, type, modes and owner as the manager's shared
     * playlist, then sends the resource array ids so the manager can fill in the tracks. It asks
     * for a save after expanding. The spinner stays up until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garmetro.orgenlampung.Audio143985.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143985_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio143985/playlist_1";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio143985_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143985_track_files);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143985_track_titles);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143985_track_descriptions);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143985_track_types);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143985_playlist.json");
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();

    }

    /**
     * Scrolls to the saved first row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0. The player state name and
            // current index are saved together with the row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();

                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this activity; the controls, receivers
     * and button states all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install, so it counts as allowed; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE disables the ringtone
     * option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist is published as the manager's shared playlist before SAVE is sent, so the
     * service writes the current one.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.garmetro.orgenlampung.Audio143985.PlaylistManager.action.SAVE", null, this, Audio143985_PlaylistManager.class);
        intent.putExtra("com.garmetro.orgenlampung.PlaylistManager.extra.FILENAME", "Audio143985_playlist.json");
        Audio143985_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        String volState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(volState);
    }

    /**
     * Replaces the refresh item with a progress spinner. If the menu has not been built yet,
     * startProgressWhenReady records the request so onCreateOptionsMenu shows it later: called
     * from onCreate, refreshMenuItem is still null and the flag becomes true.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service's state. When the service is playing this
     * playlist, the seek bar is enabled and, once prepared, gets the duration as its maximum, the
     * current position, both time labels and, while playing, the once-a-second poll. Otherwise
     * everything is reset to zero with the "no track" title and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when the view was not cached, no text is set, or
                    // it shows "no track", so an error message shown by the receiver is not
                    // overwritten on every refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeFormatted;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeFormatted = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeFormatted = "0:00";
                    }
                    setCurrentTime(timeFormatted);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeFormatted = TimeFormatter.format(duration);
                    } else {
                        timeFormatted = "0:00";
                    }
                    setTotalTime(timeFormatted);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this playlist; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only when the time view has already been cached. Stopping the timer alone could leave
     * the text hidden mid-blink, so visibility is restored as well.
     */
    private void resetBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when audio is playing and it belongs to this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playingAudio) {
        boolean playing = playingAudio && isPlayingPlaylist();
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

}
