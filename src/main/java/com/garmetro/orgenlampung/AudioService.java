/*
 * Plays a Playlist's tracks one at a time on a MediaPlayer, driven by start intents (play, pause,
 * stop, previous, next) and by the public methods bound screens call. A play request goes through
 * play() or waitForPlaylist() to prepare(), which calls prepareAsync; onPrepared starts the track,
 * and onCompletion asks the playlist for the next one or stops. The static instance lets playlist
 * managers on worker threads reach the running service, and their callbacks are posted to the
 * main-thread handler so the pending-request fields are only changed there. Every change of state,
 * track or text goes out as a local broadcast, and the service stays in the foreground only while
 * playing.
 */
package com.garmetro.orgenlampung;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of the playlist the screens hand it, one at a time, on a MediaPlayer, and tells
 * the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepare() to onPrepared; isPrepared() counts only Playing and Paused,
     * because only then may the player be queried, paused or seeked.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The start actions and every broadcast share this prefix; screens get the action names
     * through getPlayAction() and its siblings.
     */
    private static final String PREFIX = "com.garmetro.orgenlampung.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this service, so a newer
     * instance is never cleared by an older one.
     */
    private static AudioService instance;
    // The screen class of each playlist id, for playlists that arrive without one.
    private static final Map<String, String> ownerClassNames = new ConcurrentHashMap<String, String>();

    // Where the next prepared track starts, in ms.
    public int startPosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only while a remote track plays from its URL rather than from a cached copy.
     */
    private boolean streaming;
    /**
     * When set, prepare() plays a track's stored copy from the cache map registered as
     * "audio_cache.dat".
     */
    private boolean useCache;
    // A play request that waits for its playlist to be loaded by the playlist's manager.
    private String pendingPlaylistId;
    /**
     * -1 means no pending request; play() turns an invalid index into the current one.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Runs manager callbacks on the main thread, where onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called by a playlist manager on its worker thread with a list it loaded; a play request that
     * waits for that list plays it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Recorded even when no service is running, so a later notification can still find the
        // playlist's screen.
        rememberOwner(loaded);
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads of other lists are ignored. The index is read before
                    // clearPendingPlay() resets it to -1, so a pending index 3 still plays track
                    // 3.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingTrackIndex;
                        service.clearPendingPlay();
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the list it is about to replace by
     * its expanded form, which does not name its screen.
     */
    static void onPlaylistExpanded(Playlist contracted) {
        rememberOwner(contracted);
    }

    private static void rememberOwner(Playlist list) {
        // Lists without an id or owner are skipped; a later list with the same id replaces the
        // entry. A concurrent map, because managers call this from worker threads.
        if (list != null && list.id != null && list.ownerClassName != null) {
            ownerClassNames.put(list.id, list.ownerClassName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel must exist before startForeground() posts a notification on CHANNEL_ID.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        // Unregisters any waiting manager receiver so it does not outlive the service.
        clearPendingPlay();
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request naming a list other than the current one waits for it to load; a request
            // with no id, or the current id, plays from the current list. With list "a" loaded, a
            // request for "b" waits.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Unlike NEXT, PREVIOUS re-prepares whatever item is current afterwards, without
            // checking a result.
            if (playlist != null) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When the playlist refuses to advance, the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist's manager to load it (onPlaylistLoaded then plays it), and gives the
     * request up if the manager answers that it could not.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // Dropping any earlier request first keeps at most one pending request and one registered
        // receiver.
        clearPendingPlay();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a load intent the request is dropped, already cleared above.
        if (loadIntent == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // Without a manager prefix no failure can be heard, so the request waits until another
        // play request, stop or destroy.
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    clearPendingPlay();
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            // The manager's answers are named after its prefix: prefix P gives P +
            // "broadcast.PLAYLIST_NOT_LOADED" and P + "broadcast.ERROR".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            // Senders add CATEGORY_DEFAULT to their broadcasts, and an intent matches a filter
            // only if the filter lists all its categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // Lets screens show the pending title while the list loads, when no track is playing.
        sendNowPlayingText();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can never deliver the list, so the request is given up.
            clearPendingPlay();
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays the track at the index; a paused track resumes and a playing one goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current one, or to 0 when the current index is
            // negative.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Same index, same track and already prepared: resume if paused, otherwise leave it
        // playing. A track still Preparing is not prepared, so it is prepared again.
        if (playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index)) && isPrepared()) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(playlist.getCurrentItem());
    }

    private void prepare(AudioItem item) {
        // Releasing first ensures a single MediaPlayer; it also resets currentItem and streaming.
        releasePlayer();
        // A null item, such as the end of a list, just stops.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String source = item.uri;
            if (useCache) {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Only an item with a complete download and a file name switches to the local
                // file.
                if (cache != null && cache.isStored(item.uri)) {
                    source = cache.getFilePath(item.uri);
                }
            }
            streaming = item.isRemote() && source.equals(item.uri);
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist's folder: folder "songs" and uri
                // "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + source : source);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed here.
                descriptor.close();
            } else {
                player.setDataSource(source);
            }
            // The state and broadcasts go out before prepareAsync, so screens see Preparing and
            // the new track before onPrepared.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // IOException from opening or setting the source and RuntimeException from the player
            // both end in fail().
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition applies to one prepared track only and is reset to 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    // At the end of a track the playlist's repeat and shuffle modes choose the next one.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentItem());
        } else {
            // stop() also calls stopSelf() when the list has no next track.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Names the track by title, or by uri when it has none.
        sendError(getString(R.string.unable_to_play_track, item.title != null ? item.title : item.uri));
    }

    private void pause() {
        // Only a playing track pauses; a request while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        clearPendingPlay();
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // stopSelf() ends a started service; bound screens still keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the player's state for screens that hold only the list.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing posts the notification in the foreground; Paused detaches it, leaving it
            // shown while the service may be stopped; Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(STOP_FOREGROUND_DETACH);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(intent);
    }

    /**
     * Tapping the notification reopens the playlist's screen on the playing track.
     */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        // Falls back to the owner recorded by rememberOwner for lists that arrive without one;
        // String.valueOf keeps a null id from reaching the concurrent map, which rejects null
        // keys.
        String owner = playlist == null ? null
                : playlist.ownerClassName != null ? playlist.ownerClassName : ownerClassNames.get(String.valueOf(playlist.id));
        if (owner != null) {
            // The screen gets the playing index as AutoPlayTrack; SINGLE_TOP reuses the screen if
            // it is already on top.
            Intent intent = new Intent().setClassName(this, owner)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Each build asks UniqueIds for the request code of its content intent.
            builder.setContentIntent(PendingIntent.getActivity(this, UniqueIds.nextId(), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT so it matches filters that list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        rememberOwner(playlist);
        this.playlist = playlist;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    // -1 while no track is prepared.
    public int getCurrentPosition() {
        // -1 while preparing or stopped, when the player may not be queried.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    // Playing from the network rather than from a bundled, local or cached file.
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        // Order of preference: the current track's title unless stopped, then the pending
        // request's title, then R.string.no_track.
        if (currentItem != null && state != PlaybackState.Stopped) {
            return currentItem.title;
        }
        if (pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int milliseconds) {
        // Seeks only a prepared track; screens learn the new position from POSITION_CHANGED.
        if (isPrepared()) {
            player.seekTo(milliseconds);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", milliseconds);
            send(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode lives on the playlist, so a new playlist brings its own; without a playlist
            // this does nothing.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens use these to build the start intents that onStartCommand handles.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
