/*
 * Runs on the IntentService worker thread, one request at a time. It reads the track, its asset
 * folder and the sound type from extras named with PREFIX, builds MediaStore columns for that
 * type, inserts a new audio row, copies the track's bytes into it and makes that row the system
 * default for the type. Success and failure each send a local broadcast and show a toast.
 */
package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: adds a copy to the
 * MediaStore in the shared Ringtones, Notifications or Alarms folder and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespace for the extras read here and for the RINGTONE_SET and ERROR broadcast actions.
     */
    private static final String PREFIX = "com.garmetro.orgenlampung.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, TYPE_RINGTONE is used. A type that is neither alarm nor notification
        // gets the ringtone name and the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // An empty or missing title falls back to the track's uri, both for the MediaStore title
        // and for the toasts.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, title);
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        try {
            // The row is inserted before any bytes are copied, so a later failure reaches the
            // catch, which deletes the row again instead of leaving an empty entry.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + fileName);
            }
            // Bundled tracks are read from the playlist's asset folder, remote ones over HTTP.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            // try-with-resources closes both streams whether or not the copy finishes. read
            // returns -1 at the end of the stream, which ends the loop.
            try (InputStream source = in; OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n = source.read(buffer); n >= 0; n = source.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the whole copy succeeded, so a failed copy never becomes the
            // default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
            showToast(getString(R.string.sound_set, title, typeName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT));
            showToast(getString(R.string.unable_to_set_sound, title, typeName));
        }
    }

    /**
     * Toast needs a looper thread. The onHandleIntent worker has none, so the toast is posted to
     * the main looper.
     */
    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
