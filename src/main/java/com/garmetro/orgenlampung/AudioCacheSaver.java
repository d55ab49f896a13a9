package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.InterruptedIOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files folder and
 * reports by local broadcast. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    // Its own id, so this notification goes away with this service and never replaces the
    // download notification (R.id.audio_download_notification).
    private static final int NOTIFICATION_ID = 0x0AC5A7E1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
        String result;
        // Only a map registered under the name is saved; nothing is loaded from disk here.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            // Nothing is registered under the name any more, so there is nothing to save.
            result = "com.example.orgenlampung.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // save() holds the map's lock while writing, so changes from other threads wait
                // until the file is replaced.
                cache.save(getFileStreamPath(filename));
                result = "com.example.orgenlampung.AudioCacheSaver.broadcast.SAVED";
            } catch (InterruptedIOException e) {
                result = "com.example.orgenlampung.AudioCacheSaver.broadcast.CANCELLED";
            } catch (Exception e) {
                result = "com.example.orgenlampung.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // One broadcast per handled intent, echoing FILENAME only.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.orgenlampung.extra.FILENAME", filename);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
