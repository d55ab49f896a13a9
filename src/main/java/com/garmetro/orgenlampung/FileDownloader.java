package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri per start intent over HTTP into the file at TO_PATH and reports to
 * AudioCacheService through local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.orgenlampung.FileDownloader.action.CANCEL";
    private static final int BUFFER_SIZE = 16 * 1024;
    // PROGRESS only updates a notification: one per 1% of the file, and none closer than 64 KB.
    private static final long MIN_PROGRESS_STEP = 64 * 1024;

    // Uri -> time of its last cancel request; the worker thread reads it between chunks.
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here on the main thread, because the queue would only hand it over after
     * the download it is meant to stop. It is still queued, so its start id ends the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.example.orgenlampung.extra.FROM_URI");
            if (uri != null) {
                // A cancel with no timestamp records 0, which stops only downloads requested with
                // timestamp 0 or earlier.
                this.cancelRequests.put(uri, intent.getLongExtra("com.example.orgenlampung.extra.TIMESTAMP", 0L));
            }
        }
        // The cancel is still queued, so onHandleIntent later removes its flag and its start id
        // ends the service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run by now, so its flag has done its job.
            String uri = intent.getStringExtra("com.example.orgenlampung.extra.FROM_URI");
            if (uri != null) {
                // Removes the flag only if it still holds this cancel's time, so a newer cancel
                // for the same uri stays.
                this.cancelRequests.remove(uri, intent.getLongExtra("com.example.orgenlampung.extra.TIMESTAMP", 0L));
            }
            return;
        }
        download(intent);
    }

    // A cancel counts for downloads requested no later than the cancel itself.
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = this.cancelRequests.get(uri);
        // A cancel at 1000 stops downloads requested at 900 or 1000, but not one requested at
        // 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra("com.example.orgenlampung.extra.FROM_URI");
        String toPath = request.getStringExtra("com.example.orgenlampung.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.example.orgenlampung.extra.TIMESTAMP", 0L);
        // Checked before connecting, so a download cancelled while queued opens no connection.
        if (isCancelled(uri, timestamp)) {
            send(newBroadcast("com.example.orgenlampung.FileDownloader.broadcast.CANCELLED", request));
            return;
        }
        send(newBroadcast("com.example.orgenlampung.FileDownloader.broadcast.DOWNLOADING", request));
        File file = new File(toPath);
        boolean fileCreated = false;
        boolean cancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // 15 s to connect and 30 s between reads. A timeout throws and is reported as an
            // error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.example.orgenlampung.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // An error page served with status 200 must not be stored as audio either.
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". The unacceptable list must
                // therefore hold lower-case types.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            }
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.orgenlampung.extra.UNACCEPTABLE_MIME_TYPES");
            if (responseCode < 200 || responseCode > 299) {
                error = "HTTP " + responseCode + " " + connection.getResponseMessage();
            } else if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType;
            } else {
                // An unknown length (-1) becomes 0, so progress steps fall back to 64 KB.
                long total = Math.max(connection.getContentLengthLong(), 0L);
                File directory = file.getParentFile();
                if (directory != null) {
                    // The result is ignored. A missing directory shows up as the FileOutputStream
                    // failing.
                    directory.mkdirs();
                }
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(file);
                    // Set only once the stream is open, so a file this request never opened is not
                    // deleted below.
                    fileCreated = true;
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        long progress = 0;
                        long nextProgress = 0;
                        // 10 MB total gives 100 KB steps. 2 MB would give 20 KB, so 64 KB is used.
                        long progressStep = Math.max(total / 100, MIN_PROGRESS_STEP);
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            // Checked after each read and before writing, so the chunk just read
                            // is dropped.
                            if (isCancelled(uri, timestamp)) {
                                cancelled = true;
                                break;
                            }
                            out.write(buffer, 0, count);
                            progress += count;
                            // nextProgress starts at 0, so the first chunk is always reported.
                            if (progress >= nextProgress) {
                                nextProgress = progress + progressStep;
                                Intent progressIntent = newBroadcast("com.example.orgenlampung.FileDownloader.broadcast.PROGRESS", request);
                                progressIntent.putExtra("com.example.orgenlampung.extra.PROGRESS_BYTES", progress);
                                progressIntent.putExtra("com.example.orgenlampung.extra.TOTAL_BYTES", total);
                                send(progressIntent);
                            }
                        }
                    } finally {
                        // Nested finally blocks close out before in, and each is closed even if
                        // the other step throws.
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including timeouts and stream errors, is reported as its toString text.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A download that did not finish leaves no partial file behind; it is gone before the
        // broadcast, so a receiver never sees it.
        if ((cancelled || error != null) && fileCreated) {
            file.delete();
        }
        // A cancel is reported as CANCELLED even if an error happened after it.
        if (cancelled) {
            send(newBroadcast("com.example.orgenlampung.FileDownloader.broadcast.CANCELLED", request));
        } else if (error != null) {
            sendError(request, error);
        } else {
            send(newBroadcast("com.example.orgenlampung.FileDownloader.broadcast.DOWNLOADED", request));
        }
    }

    /**
     * Each broadcast carries the request's uri, path, cache file name and autoplay extras, which
     * AudioCacheService uses to route the result and to start playback.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgenlampung.extra.FROM_URI", request.getStringExtra("com.example.orgenlampung.extra.FROM_URI"));
        intent.putExtra("com.example.orgenlampung.extra.TO_PATH", request.getStringExtra("com.example.orgenlampung.extra.TO_PATH"));
        intent.putExtra("com.example.orgenlampung.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.orgenlampung.extra.AUDIO_CACHE_FILENAME"));
        // Missing autoplay extras default to false and are passed on unchanged.
        intent.putExtra("com.example.orgenlampung.extra.AUTOPLAY", request.getBooleanExtra("com.example.orgenlampung.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.example.orgenlampung.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.example.orgenlampung.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = newBroadcast("com.example.orgenlampung.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.example.orgenlampung.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
