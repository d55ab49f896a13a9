/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Progress is kept in a volatile
 * status field and also written to private SharedPreferences, so the static helpers such as
 * getStatus and isExpanding can answer from any context. Load and expand publish their result in
 * the static currentPlaylist, which later expand and save requests read, so a load must come
 * before them. Cancel requests are handled in onStartCommand on the main thread, which flags the
 * worker's active loader or builder as cancelled.
 */
package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio143988_PlaylistManager extends IntentService {
    /**
     * Shared by every caller in the process. Successful load and expand requests set it before
     * broadcasting; expand and save requests read it as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent uses it on the worker thread. A save replaces it with a loader that wraps the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel intent in onStartCommand. Load and expand requests check it to end
     * early with a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Changed only through setStatus, which also persists it under the "STATUS" preference key.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PACKAGE_PREFIX = "com.sample.orgenlampung.Audio143988.PlaylistManager.";
    /**
     * Extra keys use their own prefix, without the Audio143988 segment, so receivers must use
     * these constants rather than rebuild the names.
     */
    private static final String EXTRA_PACKAGE_PREFIX = "com.sample.orgenlampung.PlaylistManager.";
    private static final String PREFS_NAME = "com.sample.orgenlampung.Audio143988.PlaylistManager";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID";

    // One day
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio143988_PlaylistManager() {
        super("Audio143988_PlaylistManager");
    }

    /**
     * Passing a max age of 0 turns off the staleness check in loadPlaylistFile, because that check
     * applies only when the max age is above 0.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio143988_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns null if the file is stale, missing, failed or cancelled, leaving the reason in
     * status for the caller's NOT_LOADED broadcast. A cancelled load leaves status at LOADING, and
     * onHandleIntent detects it through loader.isCancelled().
     */
    private Playlist loadPlaylistFile(String path, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // The time is read before the load, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                
                loader.load(this, path);

                if (! loader.isCancelled() && ! loader.isFailed()) {
                    // Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE, with no
                    // playlist returned.
                    long ageMillisecs = now - loader.timestamp;
                    // A playlist older than the maximum age, or dated in the future
                    // (e.g. after a clock change), is stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists. Stale ones are never
                        // parsed into a Playlist object.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundEx) {
                // This catch must stay above the IOException catch because FileNotFoundException
                // is a subclass, and it reports NOT_FOUND instead of a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so callers outside the service get the last value written by
     * setStatus. Returns UNKNOWN if nothing has been stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist, or a null or empty path, falls through to ERROR_SAVING and an error
     * broadcast without touching the file.
     */
    private void savePlaylist(Playlist p, String path) {
        if (null != p && null != path && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save loader in the field lets a cancel intent reach it. onDestroy,
            // however, leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(p);

            try {
                loader.save(this, path);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(path);
                // Returning here skips the shared failure path below, which runs only after a
                // rejected argument or an IOException.
                return;
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * The field is set before the preference is written, so broadcasts sent afterwards read the
     * new status name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", this.status);
    }

    private void broadcastSaved(String path) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call that follows sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which failure, or which cancellation, the single error
     * action stands for. The path and playlist id are added only when known.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != path) {
            intent.putExtra(EXTRA_FILENAME, path);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Used to detect a request in progress. The answer comes from the persisted status, not from
     * the queue.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped during a save, so an interrupted save is not marked cancelled. A builder that is
        // running or pending is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (null != builder && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the path is checked, so status helpers report a load
                // in progress while the request runs.
                setStatus(PlaylistStatus.LOADING);

                String  path = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day. createLoadIntent sends 0,
                // which turns the limit off.
                long    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
                else {
                    playlist = loadPlaylistFile(path, maxAgeMillisecs);

                    // Checked after loadPlaylistFile returns, so a cancel that arrived during the
                    // load wins over any playlist it produced.
                    if (cancelled || (null != this.loader && this.loader.isCancelled()) || (null != this.builder && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                        return;
                    }

                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylistFile, and it goes into the broadcast.
                    if (null == playlist) {
                        Intent intentNotLoaded = new Intent();

                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, path);

                        broadcastManager.sendBroadcast(intentNotLoaded);
                        return;
                    }

                    if (null != playlist) {
                        Intent intentLoaded = new Intent();

                        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        intentLoaded.putExtra(EXTRA_FILENAME, path);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist that keeps the current playlist's id and metadata but
                // takes its tracks from four string-array resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist              sourcePlaylist = getCurrentPlaylist();
                Playlist              playlist = null;
                String                playlistId = null;
                String                savePath = null;
                boolean               saveAfterExpanding = false;

                if (null != sourcePlaylist) {
                    playlistId = sourcePlaylist.id;

                    int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int     trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savePath = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename yields null, which passes this check. If the save flag is
                    // set, savePlaylist then rejects the null path with ERROR_SAVING.
                    if (!"".equals(savePath)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that came before this request stops it before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (null != sourcePlaylist) {
                        Resources resources = this.getResources();

                        if (null != resources) {
                            this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                            if (null != builder) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Author, description, category and options come from the source.
                                // Only the track list comes from the resource arrays.
                                Playlist.PlaylistBuilder playlistBuilder = this.builder;
                                playlistBuilder.author = sourcePlaylist.author;
                                playlistBuilder.description = sourcePlaylist.description;
                                playlistBuilder.category = sourcePlaylist.category;
                                playlistBuilder.options = sourcePlaylist.options;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // This check catches a cancel that reached the builder while tracks were being
                // added or built.
                if (null != this.builder && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist. The expanded one replaces
                    // currentPlaylist just below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (null != playlist) {
                        Intent intentExpanded = new Intent();

                        intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intentExpanded);
                    }

                    // The save runs after the expanded broadcast, so status goes from EXPANDED to
                    // SAVING and ends at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, savePath);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist, it ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist sourcePlaylist = getCurrentPlaylist();
                String   playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, playlistPath);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Intercepted in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, so a cancel can
     * reach work the worker thread is already doing. super still queues the cancel intent, which
     * later reaches the empty cancel branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != builder) {
                    builder.cancel();
                }
                // Ends the service's current start requests. The resulting onDestroy cancels again
                // whatever the loader or builder flags still show as running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
