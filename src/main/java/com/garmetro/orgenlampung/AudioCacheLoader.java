package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.InterruptedIOException;

/**
 * Loads a cache file from the app's files folder into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and reports by local broadcast. Loads run one at a time,
 * in the order asked for.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.orgenlampung.extra.FILENAME");
        String result;
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "com.example.orgenlampung.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                // The new map has no delete listener. Items past the default capacity are evicted
                // during the load, and their files deleted, with no one told.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cache.load(file);
                // Registered before LOADED goes out, because the service looks the map up by name.
                AudioCacheService.registerCache(filename, cache);
                result = "com.example.orgenlampung.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (InterruptedIOException e) {
            result = "com.example.orgenlampung.AudioCacheLoader.broadcast.CANCELLED";
        } catch (Exception e) {
            result = "com.example.orgenlampung.AudioCacheLoader.broadcast.ERROR";
        }
        // Every handled intent sends exactly one broadcast. Its action names the outcome, and
        // FILENAME is echoed.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.orgenlampung.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed as given (false when absent), so the receiver knows what to
        // do once the load is done.
        broadcast.putExtra("com.example.orgenlampung.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.orgenlampung.extra.MERGE_AND_DELETE", false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
