package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY as stored
 * and DOWNLOADED with PATH's file name, saves the file and reports by local broadcast. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    // Its own id, apart from the saver's and from R.id.audio_download_notification.
    private static final int NOTIFICATION_ID = 0x0AC5A7E2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Every startForegroundService must be answered by startForeground, so it is done per start.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel)).setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !"com.example.orgenlampung.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // This service takes the file name from AUDIO_CACHE_FILENAME, not FILENAME.
        String filename = intent.getStringExtra("com.example.orgenlampung.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.orgenlampung.extra.KEY");
        String path = intent.getStringExtra("com.example.orgenlampung.extra.PATH");
        String result;
        try {
            File file = getFileStreamPath(filename);
            // The registered map is the one the service would save, so it gets the change too.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Loaded and registered only when no map is registered yet, so later updates to the
            // same file find it. Items past the default capacity are evicted during the load.
            if (cache == null && file.exists()) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cache.load(file);
                AudioCacheService.registerCache(filename, cache);
            }
            if (cache == null) {
                // Neither registered nor on disk: the cache file was merged away meanwhile.
                result = "com.example.orgenlampung.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // Complete and the file name are set before the status. When the status listener
                // fires, isStored is already true.
                cache.setComplete(key, true);
                // Only the file name is kept. Paths are rebuilt in the cache folder, so a PATH
                // elsewhere would resolve to the cache folder's file of that name.
                cache.setFileName(key, new File(path).getName());
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Saved to the same file it was loaded from, through the temporary-file swap.
                cache.save(file);
                result = "com.example.orgenlampung.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (InterruptedIOException e) {
            result = "com.example.orgenlampung.AudioCacheUpdater.broadcast.CANCELLED";
        } catch (Exception e) {
            result = "com.example.orgenlampung.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH and AUTOPLAY are echoed for the receiver. AUTOPLAY is false when absent.
        broadcast.putExtra("com.example.orgenlampung.extra.KEY", key);
        broadcast.putExtra("com.example.orgenlampung.extra.PATH", path);
        broadcast.putExtra("com.example.orgenlampung.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.orgenlampung.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.orgenlampung.extra.AUTOPLAY_INTENT");
        // AUTOPLAY_INTENT is echoed only when the caller gave one.
        if (autoplayIntent != null) {
            broadcast.putExtra("com.example.orgenlampung.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
