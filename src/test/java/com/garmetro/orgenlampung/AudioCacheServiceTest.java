/*
 * Tests AudioCacheService end to end against a local HTTP server. The tests cover downloading a
 * track into files/audio_cache, the status broadcasts and progress notification that go with it,
 * answering a repeat request from the cache, cancelling, deleting, and saving, loading and merging
 * the cache files. start() clears the static registry of cache maps, builds a new Host and
 * service, and registers receivers that collect every broadcast in heard and one notification
 * snapshot per progress step in shown. Commands are sent with startService, and the tests wait on
 * the collected broadcasts through host.until.
 */
package com.garmetro.orgenlampung;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * DOWNLOAD, DELETE and their extras use the garmetro prefix, while SAVE_CACHE, LOAD_CACHE,
     * every broadcast and the extras they carry use this example prefix.
     */
    private static final String EXAMPLE_PREFIX = "com.example.orgenlampung.";
    private static final String GARMETRO_PREFIX = "com.garmetro.orgenlampung.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * TRACK is 204800 bytes filled from a fixed seed, so a stored file can be compared byte for
     * byte. LARGE, 4194304 zero bytes, is long enough to be cancelled midway.
     */
    private static final byte[] TRACK = new byte[200 * 1024];
    private static final byte[] LARGE = new byte[4 * 1024 * 1024];
    static {
        new Random(1).nextBytes(TRACK);
    }

    private Host host;
    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Counts every request the server receives, showing when an answer came from the cache and not
     * from the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Set by tests but run on the server's thread, hence volatile; by default it does nothing.
     */
    private volatile Runnable midway = () -> { };
    private final List<Intent> heard = new ArrayList<Intent>();
    private final List<Notification> shown = new ArrayList<Notification>();

    @Before
    public void start() throws IOException {
        // The registry of cache maps is static, and each test stands for a new process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        host = new Host();
        app = host.app;
        service = host.service(AudioCacheService.class);
        // Serves TRACK, or LARGE under /large; midway runs once the first 64 KB are out.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Any path starting with /large, such as /large.mp3, gets LARGE; every other path gets
            // TRACK.
            byte[] body = exchange.getRequestURI().getPath().startsWith("/large") ? LARGE : TRACK;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Both bodies are longer than 64 KB, so the split write always has a second part
                // to send after midway.
                out.write(body, 0, 64 * 1024);
                out.flush();
                midway.run();
                out.write(body, 64 * 1024, body.length - 64 * 1024);
            } catch (IOException clientLeft) {
                // A cancelled download stops reading.
            }
        });
        server.start();
        // heard records the named AudioCache broadcasts in arrival order.
        listen(heard::add, "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED");
        // Looks at the notification right after the service has handled each PROGRESS.
        listen(progress -> new Handler(Looper.getMainLooper()).postAtFrontOfQueue(
                () -> shown.add(notifications().getNotification(R.id.audio_download_notification))), "PROGRESS");
    }

    @After
    public void stop() {
        server.stop(0);
        host.shutDown();
    }

    private void listen(Consumer<Intent> consumer, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            // PROGRESS comes from FileDownloader and the rest from AudioCache, so SAVED becomes
            // com.example.orgenlampung.AudioCache.broadcast.SAVED.
            filter.addAction(EXAMPLE_PREFIX + (action.equals("PROGRESS") ? "FileDownloader" : "AudioCache") + ".broadcast." + action);
        }
        // An IntentFilter rejects an intent carrying a category it lacks, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        }, filter);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private Intent download(String uri) {
        return command(GARMETRO_PREFIX + "AudioCache.action.DOWNLOAD").putExtra(GARMETRO_PREFIX + "extra.FROM_URI", uri);
    }

    private List<Intent> heard(String action) {
        return heard.stream().filter(i -> i.getAction().equals(EXAMPLE_PREFIX + "AudioCache.broadcast." + action))
                .collect(Collectors.toList());
    }

    private List<String> statuses(String uri) {
        // Keeps only status changes whose FILE extra is this uri, in the order they arrived.
        return heard("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(EXAMPLE_PREFIX + "extra.FILE")))
                .map(i -> i.getStringExtra(EXAMPLE_PREFIX + "extra.STATUS")).collect(Collectors.toList());
    }

    /** Downloads the track through the DOWNLOAD intent; returns its file. */
    private File downloaded(String uri) throws InterruptedException {
        // Counting beforehand lets the wait end on this download's broadcast even when earlier
        // ones were already heard.
        int before = heard("DOWNLOADED").size();
        app.startService(download(uri));
        host.until(() -> heard("DOWNLOADED").size() > before);
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadStoresTrackShowsProgressAndAutoplays() throws Exception {
        String uri = url("/music/track.mp3");
        // The service is expected to send this pending intent exactly once, which the last
        // assertion counts among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(download(uri).putExtra(GARMETRO_PREFIX + "extra.AUTOPLAY", true)
                .putExtra(GARMETRO_PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        host.until(() -> !heard("DOWNLOADED").isEmpty());

        // The stored file is named after the last path segment of the URI, inside
        // files/audio_cache.
        File file = new File(new File(app.getFilesDir(), "audio_cache"), "track.mp3");
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), heard("DOWNLOADED").get(0).getStringExtra(EXAMPLE_PREFIX + "extra.TO_PATH"));
        assertTrue(service.getCacheItem(uri).cached);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        // The last snapshot, taken at the final progress step, has a maximum equal to the full
        // body length of 204800.
        Notification progress = shown.get(shown.size() - 1);
        assertEquals(app.getString(R.string.status_downloading), progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("track.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TRACK.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Done: the service has left the foreground and taken the notification down.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
    }

    @Test
    public void secondDownloadOfStoredTrackAnswersAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        File file = downloaded(uri);
        app.startService(download(uri));
        host.settle();

        // A single request shows the second DOWNLOAD was answered from the stored file without the
        // network.
        assertEquals(1, requests.get());
        Intent answer = heard("ALREADY_IN_CACHE").get(0);
        assertEquals(uri, answer.getStringExtra(EXAMPLE_PREFIX + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), answer.getStringExtra(EXAMPLE_PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertNull("nothing is downloading, yet the Downloading notification stays up",
                shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDuringDownloadKeepsNoFile() throws Exception {
        String uri = url("/large.mp3");
        // The worker holds the settling main thread until its download ends, so the cancel is made
        // and handed to FileDownloader from the server's thread, as the UI would do meanwhile.
        midway = () -> {
            service.cancelDownload(uri);
            // The intent cancelDownload queued is taken from the app's started services and
            // delivered to FileDownloader with start id 1000.
            host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1000);
        };
        app.startService(download(uri));
        host.until(() -> statuses(uri).contains("CANCELLED"));

        // The cancel ends the only request with no retry, and no partial file may remain in the
        // cache directory.
        assertEquals(1, requests.get());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(new File(service.getCacheDirectory(), "large.mp3").exists());
        assertFalse(service.isStored(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndUnstoresTrack() throws Exception {
        String uri = url("/track.mp3");
        File file = downloaded(uri);
        // Deleting a stored file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.startService(command(GARMETRO_PREFIX + "AudioCache.action.DELETE").putExtra(GARMETRO_PREFIX + "extra.FROM_URI", uri));
        host.until(() -> !heard("DELETED").isEmpty());

        assertFalse(file.exists());
        assertEquals(file.getAbsolutePath(), heard("DELETED").get(0).getStringExtra(EXAMPLE_PREFIX + "extra.TO_PATH"));
        assertFalse(service.isStored(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        // A second delete finds nothing stored and returns false.
        assertFalse(service.deleteCache(uri));
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        // Naming the cache file first makes the download land in the map later saved as CACHE.
        service.setCurrentFile(CACHE);
        String uri = url("/track.mp3");
        File file = downloaded(uri);
        // heard is cleared so that the SAVED answer checked is the one for this save.
        heard.clear();
        app.startService(command(EXAMPLE_PREFIX + "AudioCache.action.SAVE_CACHE"));
        host.until(() -> !heard("SAVED").isEmpty());
        assertEquals(CACHE, heard("SAVED").get(0).getStringExtra(EXAMPLE_PREFIX + "extra.FILENAME"));

        // Shutting down and clearing the static registry again mimics a restart; only the saved
        // file carries the track over.
        host.shutDown();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        host = new Host();
        service = host.service(AudioCacheService.class);
        // The cache is loaded by file name, then selected with setCurrentFile before the queries
        // below.
        app.startService(command(EXAMPLE_PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(EXAMPLE_PREFIX + "extra.FILENAME", CACHE));
        host.settle();
        service.setCurrentFile(CACHE);

        assertTrue(service.isStored(uri));
        assertEquals(file.getAbsolutePath(), service.getFilePath(uri));
        // A loaded entry is expected in state DOWNLOADED.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    }

    @Test
    public void mergeAndDeleteFoldsScreenCacheIntoSharedOne() throws Exception {
        // A per-screen cache file is written first, so that mergeAndDelete has something to fold
        // in.
        String old = "Audio143985_cache.dat";
        service.setCurrentFile(old);
        String uri = url("/track.mp3");
        downloaded(uri);
        app.startService(command(EXAMPLE_PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(EXAMPLE_PREFIX + "extra.FILENAME", old));
        host.settle();
        assertTrue(app.getFileStreamPath(old).exists());

        service.setCurrentFile(CACHE);
        // The merge loads the old file, announced by a LOADED broadcast with its name, then
        // deletes it; the wait ends on the deletion.
        service.mergeAndDelete(old);
        host.until(() -> !app.getFileStreamPath(old).exists());
        assertEquals(old, heard("LOADED").get(0).getStringExtra(EXAMPLE_PREFIX + "extra.FILENAME"));
        heard.clear();
        app.startService(command(EXAMPLE_PREFIX + "AudioCache.action.SAVE_CACHE"));
        host.until(() -> !heard("SAVED").isEmpty());
        // The shared file is read back with a separate AudioCacheMap, to show the merged entry was
        // written to disk.
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.load(app.getFileStreamPath(CACHE));
        assertTrue(saved.isStored(uri));
    }

    @Test
    public void unreachableServerGivesErrorWithMessage() throws Exception {
        int port;
        // Binding a free port and closing it at once leaves a port where nothing listens, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + port + "/track.mp3";
        app.startService(download(uri));
        host.until(() -> !heard("ERROR").isEmpty());

        Intent error = heard("ERROR").get(0);
        assertEquals(uri, error.getStringExtra(EXAMPLE_PREFIX + "extra.FILE"));
        assertFalse(error.getStringExtra(EXAMPLE_PREFIX + "extra.ERROR_MESSAGE").isEmpty());
        // The failure is kept on the cache item as ERROR, and the service leaves the foreground.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackDownloadedBeforeCacheFileIsChosenStaysStored() throws Exception {
        String uri = url("/track.mp3");
        downloaded(uri);
        // Choosing the cache file after a download must keep the entries already stored.
        service.setCurrentFile(CACHE);
        host.settle();
        assertTrue("setCurrentFile forgot the track stored before it", service.isStored(uri));
    }
}
