/*
 * Keeps an in-memory map of audio items, keyed by uri, for one named cache file at a time. It
 * hands the slow work to other services: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads for a cache
 * file that is no longer current. Cache maps pass to and from those services by file name through
 * the static caches registry. The inner receivers turn their local broadcasts into this service's
 * own AudioCache broadcasts and update the pending set and the activeDownloads count. When the
 * count drops to zero, the service saves if isDirty() and leaves the foreground. isDirty()
 * compares lastChangeTime, stamped on each status change, with lastSaveTime, stamped when a save
 * completes.
 */
package com.garmetro.orgenlampung;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves callers in two ways: bound clients call the CacheOperations methods directly through the
 * LocalBinder, and started intents are dispatched in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheOperations {
    
    /**
     * Assigned in onCreate, and every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started in the foreground by showForeground. The receivers lower it on each
     * finished, cancelled or failed download they own and clamp it at zero; at zero the service
     * saves if dirty and calls stopForeground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Reports the outcome of deletions made by the cache map: a DELETED broadcast on success,
     * otherwise an ERROR broadcast whose message holds the file path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The field initializer builds the first map with no status listener and no file name.
     * onCreate attaches the broadcaster, and the first setCurrentFile merges any items gathered
     * here into the named map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the name of the file whose AudioCacheSaver run is in progress, or "" when idle.
     * startSaving uses it to drop a second request for the same file, and the saver receiver
     * accepts only results that carry this name.
     */
    private String savingFilename;
    /**
     * Holds the name of the file AudioCacheLoader is reading, or "" when idle. startLoading
     * ignores a repeat request for it, and the loader receiver matches CANCELLED, ERROR and
     * FILE_NOT_FOUND results against it.
     */
    private String loadingFilename;
    private String currentFilename = "";
    /**
     * Names a load to run once the current save ends. The saver receiver starts it and clears it
     * after any save outcome, and startLoading clears it when it starts that same file.
     */
    private String pendingLoadFilename = "";
    /**
     * Holds a System.currentTimeMillis() stamp, set by cacheStatusBroadcaster and by the loader
     * receiver when a load or merge changes the map.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFilename.
     */
    private long lastSaveTime;
    /**
     * Holds the uris whose download was started here or reported as DOWNLOADING. It is created
     * lazily and set back to null whenever it becomes empty, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheStatusListener statusListener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Static registry from cache file name to map, shared by every instance of the service and
     * kept after onDestroy. It stays null until the first registerCache call with a non-empty
     * name.
     */
    private static Map<String, AudioCacheMap> caches;
    
    /**
     * Attached as statusListener to whichever map is current. Each status change stamps
     * lastChangeTime, which makes isDirty() true, and broadcasts the state's enum name together
     * with the uri.
     */
    private CacheOperations.CacheStatusListener cacheStatusBroadcaster = new CacheOperations.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.orgenlampung.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.orgenlampung.extra.STATUS", cacheState.name());
            intent.putExtra("com.example.orgenlampung.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, cacheState);
            }
        }
    };
    
    /**
     * Used as the capacity of every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
    
    /**
     * Each call counts one more download. startForeground always uses the same notification id, so
     * concurrent downloads share a single notification that is replaced each time rather than
     * added.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * A null or empty name is ignored. A null cache removes the entry instead of storing it; for
     * example, registerCache("a", null) drops "a". The checks are needed because ConcurrentHashMap
     * rejects null keys and null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
            return null;
        }
        return null;
    }
    
    /**
     * Records the flag "notfound_<filename>" in the private preferences file "AudioCacheService".
     * apply() writes asynchronously. Once the flag is set, mergeAndDelete skips that name
     * permanently.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
    
    /**
     * Only the file name travels in the intent, so the map is published in the registry before
     * AudioCacheSaver starts. A request for the file already being saved is dropped until the
     * saver receiver clears savingFilename. startForegroundService is used because the service may
     * be started while the app is in the background.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.example.orgenlampung.extra.FILENAME", filename);
            registerCache(filename, cache);
            this.savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }
    
    // Uses the registered cache for the file, or starts loading it into a fresh one.
    private void switchCache(String filename, boolean mergeCurrent) {
        // When nothing is registered under the name, the current map is swapped for a fresh one.
        // The old map's entries are merged in only if mergeCurrent is set. The fresh map is then
        // registered and a load is started; when the load reports LOADED, the loader receiver
        // calls this method again and the registered map is used.
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            AudioCacheMap gathered = this.currentCache;
            this.currentCache = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
            if (mergeCurrent && gathered != null) {
                this.currentCache.merge(gathered);
            }
            // Without the broadcaster, later status changes on the new map would neither be
            // broadcast nor stamp lastChangeTime, so the map would never count as dirty.
            this.currentCache.statusListener = this.cacheStatusBroadcaster;
            registerCache(filename, this.currentCache);
            startLoading(filename);
        } else {
            // A map taken from the registry may have been registered without listeners, so both
            // are reattached before it becomes current.
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.cacheStatusBroadcaster;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (mergeCurrent && this.currentCache != null && cacheMap != this.currentCache) {
                cacheMap.merge(this.currentCache);
            }
            this.currentCache = cacheMap;
        }
        // Set in both branches, after registration, so later saves and download tags use the new
        // name.
        this.currentFilename = filename;
    }
    
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
            return false;
        }
        return false;
    }
    
    /**
     * Called from onDestroy and whenever activeDownloads reaches zero. It saves the current map
     * under currentFilename only when a change is newer than the last completed save.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            startSaving(this.currentFilename, this.currentCache);
        }
    }
    
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.orgenlampung.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgenlampung.extra.FROM_URI", uri);
        intent.putExtra("com.example.orgenlampung.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Saves regardless of isDirty(). With an empty currentFilename, both registerCache and
     * startSaving do nothing.
     */
    private void saveCurrent() {
        registerCache(this.currentFilename, this.currentCache);
        saveCacheFile(this.currentFilename);
    }
    
    // True when the cache changed after the last completed save.
    private boolean isDirty() {
        // For example, lastChangeTime 1500 and lastSaveTime 1200 give true. Equal stamps, or no
        // change since the last save, give false.
        return this.lastChangeTime > this.lastSaveTime;
    }
    
    /**
     * Built once and reused for the start notification and for every progress update. The channel
     * id "audio_cache" matches the channel that onCreate creates on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }
    
    /**
     * Always writes currentCache, whatever name is passed. A SAVE_CACHE intent with another
     * FILENAME therefore stores the current map under that name.
     */
    private void saveCacheFile(String filename) {
        startSaving(filename, this.currentCache);
    }
    
    /**
     * The set is created on first use and ignores duplicate uris.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }
    
    /**
     * Ignores a null or empty name and a name already being loaded. It uses plain startService,
     * unlike the saver and updater, which are started as foreground services.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.orgenlampung.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(intent);
        // A load started directly for the deferred name satisfies the deferral, so the name is
        // cleared here rather than loaded a second time after the next save.
        if (filename.equals(this.pendingLoadFilename)) {
            this.pendingLoadFilename = "";
        }
    }
    
    /**
     * Like the other item setters, it does nothing once onDestroy has set currentCache to null.
     */
    public final void setItemSize(String uri, int size) {
        if (this.currentCache != null) {
            this.currentCache.setSize(uri, size);
        }
    }
    
    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState cacheState) {
        if (this.currentCache != null) {
            this.currentCache.setSizeAndStatus(uri, size, cacheState);
        }
    }
    
    public final void setItemStatus(String uri, CacheItem.CacheState cacheState) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(uri, cacheState);
        }
    }
    
    /**
     * Sends the source uri and the saved file path. It is used both for downloads into the current
     * map and for downloads that AudioCacheUpdater recorded.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.orgenlampung.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgenlampung.extra.FROM_URI", uri);
        intent.putExtra("com.example.orgenlampung.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    public final void setItemComplete(String uri, boolean complete) {
        if (this.currentCache != null) {
            this.currentCache.setComplete(uri, complete);
        }
    }
    
    /**
     * Returns true when the uri is already pending, when a stored copy still exists on disk, or
     * when a download was started. It returns false for a null or empty uri, a null cache, or no
     * network. For example, a stored uri whose file was deleted from disk falls through and is
     * downloaded again.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (this.currentCache != null && uri != null && uri.length() > 0) {
            // With overwrite set, the stored copy is not checked and the download always proceeds.
            // The existing entry is marked READY and ALREADY_IN_CACHE is broadcast only when the
            // recorded file is still present.
            if (!overwrite && this.currentCache.isStored(uri)) {
                String filePath = this.currentCache.getFilePath(uri);
                if (new File(filePath).exists()) {
                    this.currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            if (ConnectionState.isNetworkAvailable()) {
                this.currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The directory is created before the download starts; the mkdirs result is not
                // checked, and a directory that already exists is fine.
                new File(this.currentCache.getDirectory()).mkdirs();
                // The generated name must be stored with setFileName before getFilePath is called
                // below, because that path is built from the stored name.
                String fileName = this.currentCache.generateFileName(uri);
                this.currentCache.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.orgenlampung.extra.FROM_URI", uri);
                intent.putExtra("com.example.orgenlampung.extra.TO_PATH", this.currentCache.getFilePath(uri));
                intent.putExtra("com.example.orgenlampung.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.orgenlampung.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now.
                // FileDownloaderReceiver compares this tag with currentFilename to decide whether
                // the result belongs to the current map or goes to AudioCacheUpdater.
                intent.putExtra("com.example.orgenlampung.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.example.orgenlampung.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.orgenlampung.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.orgenlampung.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.orgenlampung.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started download goes to the foreground: the receivers lower the count
                // again when it ends.
                showForeground(getNotificationBuilder().setContentText("").build());
                // The uri is added to the pending set only after the downloader has been started.
                // Its DOWNLOADING broadcast adds the uri again, which the set ignores.
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns "" when there is no current map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }
    
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.orgenlampung.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgenlampung.extra.FROM_URI", uri);
        intent.putExtra("com.example.orgenlampung.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The FILE extra is "", so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.orgenlampung.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgenlampung.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The name must be non-null; an empty name, a name flagged by markNotFound, or the current
     * file is skipped. The loader receiver then merges the current map into the file's contents
     * and deletes the file.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0 || isNotFound(this, filename) || filename.equals(this.currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.orgenlampung.extra.FILENAME", filename);
        intent.putExtra("com.example.orgenlampung.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    
    /**
     * Unlike broadcastError, this carries both the failing uri and a message.
     */
    final void broadcastErrorMessage(String uri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.orgenlampung.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgenlampung.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.orgenlampung.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The name must be non-null. If no file was current yet, the unnamed map's items are merged
     * into the target so nothing gathered earlier is lost. Otherwise the old map is saved under
     * its own name and the switch is made without merging. For example, going from "" to "a"
     * merges; going from "a" to "b" saves "a" first.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (this.currentCache != null) {
            if (filename.equals(this.currentFilename)) {
                return;
            }
            if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            } else {
                // Saving before the switch writes the old map under the old name, because
                // startSaving registers and saves the map passed to it while currentFilename still
                // holds the old name.
                saveCurrent();
            }
        }
        // Also reached when currentCache is null after onDestroy; no merge is done then.
        switchCache(filename, false);
    }
    
    /**
     * Null-safe for both the set, which is null when empty, and the uri.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }
    
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }
    
    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The CANCEL intent goes to FileDownloader,
     * and the resulting status change arrives later through its CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if (this.currentCache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState cacheState = this.currentCache.getStatus(uri);
        if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.example.orgenlampung.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.orgenlampung.extra.FROM_URI", uri);
        intent.putExtra("com.example.orgenlampung.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.example.orgenlampung.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        startService(intent);
    }
    
    /**
     * Requires available storage and an entry marked stored. It returns true once deletion has
     * started, or at once when the file is already gone; the real outcome of an existing file's
     * deletion arrives later in the callback.
     */
    public final boolean deleteCache(String uri) {
        if (this.currentCache != null && uri != null && uri.length() > 0 && ConnectionState.isStorageAvailable() && this.currentCache.isStored(uri)) {
            final String path = this.currentCache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                // The entry is kept but marked incomplete and READY, so a later
                                // enqueueDownload fetches the file again instead of reporting it
                                // as cached.
                                currentCache.setComplete(uri, false);
                                currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteFileTask.execute(path);
                } else {
                    // A file already missing from disk needs no task. The entry is reset
                    // synchronously and no DELETED broadcast is sent.
                    this.currentCache.setComplete(uri, false);
                    this.currentCache.setStatus(uri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }
    
    public final boolean hasItem(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.contains(uri);
        }
        return false;
    }
    
    public final boolean isStored(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.isStored(uri);
        }
        return false;
    }
    
    /**
     * The argument is passed straight to the map as the item key; the result is "" when there is
     * no map.
     */
    public final String getFilePath(String filename) {
        if (this.currentCache != null) {
            return this.currentCache.getFilePath(filename);
        }
        return "";
    }
    
    public final String getItemUrl(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.getItemUrl(uri);
        }
        return "";
    }
    
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.orgenlampung.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgenlampung.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.orgenlampung.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgenlampung.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this service through the LocalBinder.
        return new LocalBinder<AudioCacheService>(this);
    }
    
    /**
     * Order matters here. The static contexts are set first, the broadcast manager is fetched
     * before any receiver registration, and the notification channel exists before any download
     * calls startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Gives both AudioCacheMap and ConnectionState the application context through static
        // fields before any cache or connectivity call is made.
        AudioCacheMap.appContext = ConnectionState.appContext = getApplicationContext();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The low importance and the disabled
        // lights, vibration and badge keep download progress silent, and VISIBILITY_SECRET hides
        // it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY placeholder before the broadcaster is
        // attached.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
        }
        this.currentCache.statusListener = this.cacheStatusBroadcaster;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null, so a repeated onCreate never registers twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.orgenlampung.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.orgenlampung.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.orgenlampung.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.orgenlampung.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.orgenlampung.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.orgenlampung.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.orgenlampung.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.orgenlampung.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts as "" so the equals checks in startSaving and in the saver receiver never
                // compare against null.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.orgenlampung.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.orgenlampung.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.orgenlampung.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.orgenlampung.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.orgenlampung.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.orgenlampung.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.orgenlampung.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }
    /**
     * Receivers are removed first so no more results change state during teardown. Any unsaved
     * change is then handed to the saver, and finally the map is detached and cleared.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before currentCache is set to null, because it reads currentCache and
        // currentFilename. The map stays reachable through the static registry for the saver.
        saveCurrentIfChanged();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        // After this, every delegating method returns its empty default or does nothing.
        this.currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * The intent must be non-null and carry an action. START and SET_ITEM do nothing. DOWNLOAD and
     * DELETE match action and extra names with the com.garmetro prefix, while the others use
     * com.example.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.example.orgenlampung.AudioCache.action.START")) {
            if (action.equals("com.example.orgenlampung.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFilename. If both are empty,
                // startSaving ignores the request.
                if (filename == null || filename.length() == 0) {
                    filename = this.currentFilename != null && this.currentFilename.length() > 0 ? this.currentFilename : filename;
                }
                // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
                // isDirty() is true.
                if (!intent.getBooleanExtra("com.example.orgenlampung.extra.ONLY_IF_CHANGED", false) || this.isDirty()) {
                    this.saveCacheFile(filename);
                }
            } else if (action.equals("com.example.orgenlampung.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                // Uses the same fallback to currentFilename as SAVE_CACHE. startLoading ignores
                // the request if the result is still empty.
                this.startLoading(filename == null || filename.length() == 0 ? (this.currentFilename != null && this.currentFilename.length() > 0 ? this.currentFilename : filename) : filename);
            } else if (!action.equals("com.example.orgenlampung.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.garmetro.orgenlampung.AudioCache.action.DOWNLOAD")) {
                    this.enqueueDownload(intent.getStringExtra("com.garmetro.orgenlampung.extra.FROM_URI"),
                            intent.getBooleanExtra("com.garmetro.orgenlampung.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.garmetro.orgenlampung.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.garmetro.orgenlampung.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.garmetro.orgenlampung.AudioCache.action.DELETE")) {
                    this.deleteCache(intent.getStringExtra("com.garmetro.orgenlampung.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    
    /**
     * Returning true makes the system call onRebind, which is not overridden here, when clients
     * bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to record
     * downloads for a cache file that is no longer current. KEY is the source uri and PATH is the
     * saved file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.orgenlampung.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.orgenlampung.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.example.orgenlampung.extra.PATH");
                // The autoplay intent is sent only if AUTOPLAY is still true, and
                // FileDownloaderReceiver clears that flag when it has already played the file. A
                // PendingIntent that has been cancelled is ignored.
                if (intent.getBooleanExtra("com.example.orgenlampung.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.orgenlampung.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Only a key still in the pending set lowers the count. If the current map also
                // held the uri, the DOWNLOADED handler has already removed it and counted it down,
                // so the download is not counted twice.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // When the last counted download ends, the count is clamped at zero, a dirty
                    // map is saved, and the notification is removed with stopForeground(true).
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.example.orgenlampung.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.orgenlampung.extra.KEY");

                // A cancel for a key that is not pending was already settled or never counted, so
                // it changes nothing.
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            } else if ("com.example.orgenlampung.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.orgenlampung.extra.KEY");

                // Failures get the same bookkeeping as cancels; no error broadcast is sent from
                // here.
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader events. A result belongs here if it was tagged with the current file
     * name or if the current map already holds the uri. Results for other cache files are also
     * handed to AudioCacheUpdater when they finish downloading.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean forCurrentFile;
            String intentAction = intent.getAction();
            String intentFilename = intent.getStringExtra("com.example.orgenlampung.extra.AUDIO_CACHE_FILENAME");
            // forCurrentFile is true if the download was started for the cache file that is current
            // now. The handlers below also accept events for any uri the current cache already
            // holds.
            forCurrentFile = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.example.orgenlampung.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String intentFromUri = intent.getStringExtra("com.example.orgenlampung.extra.FROM_URI");

                if (intentFromUri != null && intentFromUri.length() > 0) {
                    // Marks the item DOWNLOADING, adds it to the pending set so later events count
                    // it down, and repeats the event as the AudioCache DOWNLOADING broadcast.
                    if (forCurrentFile || currentCache.contains(intentFromUri)) {
                        String intentToPath = intent.getStringExtra("com.example.orgenlampung.extra.TO_PATH");
                        currentCache.setStatus(intentFromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(intentFromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.orgenlampung.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.orgenlampung.extra.FROM_URI", intentFromUri);
                        broadcastIntent.putExtra("com.example.orgenlampung.extra.TO_PATH", intentToPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.example.orgenlampung.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String intentFromUri = intent.getStringExtra("com.example.orgenlampung.extra.FROM_URI");

                if (intentFromUri != null && intentFromUri.length() > 0) {
                    if (forCurrentFile || currentCache.contains(intentFromUri)) {
                        String intentToPath = intent.getStringExtra("com.example.orgenlampung.extra.TO_PATH");
                        // The setStatus call goes through cacheStatusBroadcaster, which stamps
                        // lastChangeTime, so the save at count zero includes this completed item.
                        currentCache.setComplete(intentFromUri, true);
                        currentCache.setStatus(intentFromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.orgenlampung.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.orgenlampung.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the uri is removed, because removing it would make
                        // isPending false and the finished download would never be counted down.
                        boolean decrement = forCurrentFile || isPending(intentFromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(intentFromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(intentFromUri, intentToPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above has already updated the current map. For
                    // example, a uri present in both the current map and another file is marked
                    // complete here and also recorded for the other file by the updater.
                    if (!forCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        String intentToPath = intent.getStringExtra("com.example.orgenlampung.extra.TO_PATH");
                        if (intentFilename != null && intentFilename.length() > 0 && intentFromUri != null && intentFromUri.length() > 0) {
                            if (intentToPath != null && intentToPath.length() > 0) {
                                Intent updaterIntent = new Intent("com.example.orgenlampung.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // Copies every downloader extra, including the autoplay
                                    // intent, and then overrides the updater-specific ones.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                if (currentCache.contains(intentFromUri)) {
                                    // Autoplay was already sent above.
                                    updaterIntent.putExtra("com.example.orgenlampung.extra.AUTOPLAY", false);
                                }
                                updaterIntent.putExtra("com.example.orgenlampung.extra.AUDIO_CACHE_FILENAME", intentFilename);
                                updaterIntent.putExtra("com.example.orgenlampung.extra.KEY", intentFromUri);
                                updaterIntent.putExtra("com.example.orgenlampung.extra.PATH", intentToPath);
                                // Started as a foreground service so it can run while the app is
                                // in the background; its result comes back to
                                // AudioCacheUpdaterReceiver.
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                            }
                        }
                    }
                }
                // Stops the checks for the later actions, which could not match this event anyway.
                return;
            }
            // Progress only redraws the shared notification; it never changes item status or the
            // count.
            if ("com.example.orgenlampung.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String intentFromUri = intent.getStringExtra("com.example.orgenlampung.extra.FROM_URI");
                if (intentFromUri != null && intentFromUri.length() > 0 && (forCurrentFile || currentCache.contains(intentFromUri))) {
                    long intentProgressBytes = intent.getLongExtra("com.example.orgenlampung.extra.PROGRESS_BYTES", 0L);
                    long intentTotalBytes = intent.getLongExtra("com.example.orgenlampung.extra.TOTAL_BYTES", 0L);
                    String downloadingPath = intent.getStringExtra("com.example.orgenlampung.extra.TO_PATH");
                    if (downloadingPath != null) {
                        // Keep only the file name after the last '/' or '\'.
                        int slashPos = downloadingPath.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = downloadingPath.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            downloadingPath = downloadingPath.substring(slashPos + 1);
                        }
                    } else {
                        downloadingPath = "";
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // Both byte counts default to 0. setProgress(0, 0, false) removes the progress
                    // bar, so a missing total shows only the file name.
                    Notification notification = builder.setContentText(downloadingPath).setProgress((int) intentTotalBytes, (int) intentProgressBytes, false).build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.orgenlampung.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String intentFromUri = intent.getStringExtra("com.example.orgenlampung.extra.FROM_URI");
                if (intentFromUri != null && intentFromUri.length() > 0 && (forCurrentFile || currentCache.contains(intentFromUri))) {
                    // The item is marked CANCELLED even when it is not counted, because the
                    // current map still holds the uri.
                    currentCache.setStatus(intentFromUri, CacheItem.CacheState.CANCELLED);
                    // Bookkeeping applies to downloads tagged for the current file or still
                    // pending; any other cancel changes only the status.
                    if (forCurrentFile || isPending(intentFromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(intentFromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.example.orgenlampung.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String intentFromUri = intent.getStringExtra("com.example.orgenlampung.extra.FROM_URI");
                if (intentFromUri != null && intentFromUri.length() > 0 && (forCurrentFile || currentCache.contains(intentFromUri))) {
                    // A specific message is forwarded with the uri; otherwise a generic error
                    // without a uri is broadcast.
                    currentCache.setStatus(intentFromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.orgenlampung.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastErrorIntent = new Intent();
                        broadcastErrorIntent.setAction("com.example.orgenlampung.AudioCache.broadcast.ERROR");
                        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastErrorIntent.putExtra("com.example.orgenlampung.extra.ERROR_MESSAGE", errorMessage);
                        broadcastErrorIntent.putExtra("com.example.orgenlampung.extra.FILE", intentFromUri);
                        localBroadcastManager.sendBroadcast(broadcastErrorIntent);
                    } else {
                        broadcastError();
                    }
                    // Uses the same counting rule as CANCELLED, so a failed download also releases
                    // the foreground once it is the last one.
                    if (forCurrentFile || isPending(intentFromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(intentFromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Matches loader results against loadingFilename. In merge-and-delete results it checks the
     * MERGE_AND_DELETE extra, and it does not touch loadingFilename in that case.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.orgenlampung.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.orgenlampung.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current cache into the loaded one, then delete the loaded file.
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is found through the registry by name; if nothing is
                            // registered there, no merge happens and nothing is broadcast.
                            AudioCacheMap fromMap = getCache(filename);
                            if (fromMap != null) {
                                fromMap.deleteListener = deleteListener;
                                fromMap.statusListener = cacheStatusBroadcaster;
                                if (fromMap != currentCache && currentCache != null) {
                                    fromMap.merge(currentCache);
                                }
                                // The loaded map, now holding the current entries as well, becomes
                                // current and is registered under the current name, so its
                                // contents are saved with the current file from now on.
                                currentCache = fromMap;
                                registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs as a task whose result is
                                // ignored.
                                File file = getFileStreamPath(filename);
                                String absPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    });
                                    deleteFileTask.execute(absPath);
                                }
                                // Flagging the name keeps mergeAndDelete from ever requesting it
                                // again, and removing its registry entry frees the map under the
                                // old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes isDirty() true, so the merged result is
                            // saved at the next count-zero save or at onDestroy.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Applies a load only if its file is still current. If the registry holds
                        // a different map than currentCache, the entries gathered during the load
                        // are merged into it before it becomes current.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.orgenlampung.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                // Only a cancel of the load in progress is reported and clears loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.orgenlampung.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                // In merge-and-delete mode a missing file is only flagged, so it is never tried
                // again; otherwise a generic error is reported for the load in progress.
                if (intent.getBooleanExtra("com.example.orgenlampung.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.orgenlampung.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                // Merge-and-delete errors are dropped silently; only an error for the normal load
                // in progress is reported.
                if (!intent.getBooleanExtra("com.example.orgenlampung.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    
    /**
     * Matches saver results against savingFilename. Every outcome clears savingFilename and then
     * starts any deferred load, whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.example.orgenlampung.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping lastSaveTime makes isDirty() false until the next status change.
                    // For example, a change at 1000 followed by a save completing at 1200 leaves
                    // the map clean.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.orgenlampung.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.orgenlampung.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // The deferred load starts only after the save has ended, and its name is
                    // cleared so it runs once.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.example.orgenlampung.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty and a
                    // later check saves it again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.example.orgenlampung.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save is reported without a file name and also leaves the map dirty.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
}
