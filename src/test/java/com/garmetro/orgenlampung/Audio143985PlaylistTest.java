/*
 * Tests Audio143985_PlaylistManager and the Audio143985 screen around the saved playlist file. The
 * remote .m3u entry is served from a loopback HTTP server that counts requests. Setup fills
 * ShadowTrackArrays.arrays with a remote list plus a bundled tone and registers a local receiver
 * that records every manager broadcast, so lastHeard can return the newest intent for one action.
 * Tests cover five cases: a missing file, where the list is expanded, shown and saved; a saved
 * file loaded with its modes and no network request; a two-day-old file reported STALE; a refresh
 * with its spinner; and an unreachable list that ends in an error and writes no file.
 */
package com.garmetro.orgenlampung;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio143985 screen with a playlist whose first entry is a remote .m3u list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class Audio143985PlaylistTest {
    /**
     * Name of the saved playlist in the app's files directory.
     */
    private static final String FILE = "Audio143985_playlist.json";
    /**
     * Prefix of the manager's broadcast actions; each action is this prefix, then "broadcast." and
     * a name.
     */
    private static final String MANAGER = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.";

    private Host host;
    private Activity screen;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Every broadcast heard, in arrival order; lastHeard scans this list.
     */
    private final List<Intent> heard = new ArrayList<Intent>();

    @Before
    public void serve() throws Exception {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            requests.incrementAndGet();
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Remote one\n" + url("/one.mp3") + "\n#EXTINF:-1,Remote two\n" + url("/two.mp3") + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        tracks(url("/list.m3u"));
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        for (String broadcast : new String[]{"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + broadcast);
        }
        // An intent matches a filter only if the filter has all of the intent's categories, so
        // adding CATEGORY_DEFAULT lets broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on host.app before any screen launches, so the broadcasts sent during launch
        // are recorded.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop(0);
        ShadowTrackArrays.arrays.clear();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The screen's playlist: a remote list, then a bundled tone.
    private void tracks(String list) {
        ShadowTrackArrays.arrays.put(R.array.Audio143985_track_files, new String[]{list, "audio/tone_a.wav"});
        ShadowTrackArrays.arrays.put(R.array.Audio143985_track_titles, new String[]{"Remote list", "Tone"});
        ShadowTrackArrays.arrays.put(R.array.Audio143985_track_descriptions, new String[]{"From the server", "Bundled"});
        ShadowTrackArrays.arrays.put(R.array.Audio143985_track_types, new String[]{"REMOTE", "ASSET"});
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<String>();
        PlaylistAdapter adapter = (PlaylistAdapter) ((ListView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private Intent lastHeard(String broadcast) {
        // The last match is kept, so the newest broadcast of that name wins; the result is null if
        // none was heard.
        Intent last = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(MANAGER + "broadcast." + broadcast)) {
                last = intent;
            }
        }
        return last;
    }

    private Playlist saved() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return loader.getPlaylist(host.app);
    }

    private MenuItem refresh() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void withoutAFileTheScreenExpandsItsPlaylistAndSavesItOnLeaving() throws Exception {
        screen = host.launch("Audio143985");
        // With no file, the manager reports NOT_FOUND and the screen shows the remote list's two
        // entries ahead of the tone.
        assertEquals("NOT_FOUND", lastHeard("PLAYLIST_NOT_LOADED").getStringExtra("com.garmetro.orgenlampung.PlaylistManager.extra.STATUS"));
        assertEquals(Arrays.asList("Remote one", "Remote two", "Tone"), shownTitles());
        // The expanded list is already saved before leaving, with three tracks in the file.
        assertEquals(3, saved().size());

        host.tapRow(2);
        host.controller.pause().stop();
        host.settle();
        // Leaving saves again with the tapped row as current, and the remote list was fetched only
        // once across launch and save.
        assertEquals(2, saved().getCurrentIndex());
        assertEquals(1, requests.get());
    }

    @Test
    public void theManagerLoadsASavedFileWithItsTracksAndModes() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio143985/playlist_1", "Audio143985/playlist_1")
                .addTracks(new String[]{url("/one.mp3"), "audio/tone_b.wav"}, new String[]{"Saved one", "Saved tone"},
                        new String[]{"", ""}, new String[]{"REMOTE", "ASSET"}).build();
        // Modes are set directly on the built list so the load below can show that they were kept
        // through save and load.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(playlist).save(host.app, FILE);

        // The load is started as a service intent, and host.settle lets it finish before the
        // shared playlist is read.
        host.app.startService(Audio143985_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        Playlist loaded = Audio143985_PlaylistManager.getSharedPlaylist();
        assertEquals("Audio143985/playlist_1", lastHeard("PLAYLIST_LOADED").getStringExtra("com.garmetro.orgenlampung.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals("Saved tone", loaded.getItem(1).title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        screen = host.launch("Audio143985");
        assertEquals(Arrays.asList("Saved one", "Saved tone"), shownTitles());
        // The launched screen shows the saved titles and the server is never asked, so the screen
        // used the loaded list instead of expanding.
        assertEquals(0, requests.get());
    }

    @Test
    public void aStaleFileIsNotLoadedAndTheScreenExpands() throws Exception {
        // Saves an expanded playlist, then rewrites its savedTime to two days ago (2 * 86400000
        // ms) so the manager rejects the file.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(host.app).build()).save(host.app, FILE);
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("savedTime", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));

        screen = host.launch("Audio143985");
        assertEquals("STALE", lastHeard("PLAYLIST_NOT_LOADED").getStringExtra("com.garmetro.orgenlampung.PlaylistManager.extra.STATUS"));
        assertEquals(3, shownTitles().size());
        // The screen's fresh expansion replaces the stale file, so the status read back is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio143985_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        screen = host.launch("Audio143985");
        screen.onOptionsItemSelected(refresh());
        // While the refresh runs, its menu item shows a ProgressBar as the action view, and
        // settling clears it.
        assertTrue(refresh().getActionView() instanceof android.widget.ProgressBar);
        host.settle();
        assertNull(refresh().getActionView());
        // There are two requests: one for the launch expansion and one for the refresh.
        assertEquals(2, requests.get());
        assertEquals(3, shownTitles().size());
    }

    @Test
    public void anUnreachableRemoteListEndsInErrorExpanding() throws Exception {
        // Binding port 0 and then closing the socket yields a loopback port that nothing is
        // expected to listen on.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        tracks("http://127.0.0.1:" + closedPort + "/list.m3u");
        screen = host.launch("Audio143985");
        assertEquals("ERROR_EXPANDING", lastHeard("ERROR").getStringExtra("com.garmetro.orgenlampung.PlaylistManager.extra.STATUS"));
        assertNull(refresh().getActionView());
        // The expansion error leaves the spinner off and writes no saved file.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), FILE).exists());
    }
}
