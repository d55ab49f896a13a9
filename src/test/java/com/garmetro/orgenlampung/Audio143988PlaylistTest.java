/*
 * Runs the Audio143988 screen against a playlist whose first entry is an .m3u list fetched from a
 * local HTTP server, with ShadowTrackArrays supplying the four parallel track arrays. serve() must
 * start the server before filling the arrays, because each URL carries the port the server picked.
 * The remote list expands in place into its two entries followed by the bundled tone, so rows 0, 1
 * and 2 are Remote one, Remote two and Tone. The tests check that this expanded list and its
 * current index are what gets saved, and that an AutoPlayTrack index counts rows of the expanded
 * list.
 */
package com.garmetro.orgenlampung;

import android.content.Intent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Audio143988 screen with a playlist whose first entry is a remote .m3u list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class Audio143988PlaylistTest {
    private Host host;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        host = new Host();
        // Port 0 lets the system choose a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The list has two entries, each an #EXTINF line with a title followed by its URL on
            // this same server.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Remote one\n" + url("/one.mp3") + "\n#EXTINF:-1,Remote two\n" + url("/two.mp3") + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowTrackArrays.arrays.put(R.array.Audio143988_track_files, new String[]{url("/list.m3u"), "audio/tone_a.wav"});
        ShadowTrackArrays.arrays.put(R.array.Audio143988_track_titles, new String[]{"Remote list", "Tone"});
        ShadowTrackArrays.arrays.put(R.array.Audio143988_track_descriptions, new String[]{"From the server", "Bundled"});
        ShadowTrackArrays.arrays.put(R.array.Audio143988_track_types, new String[]{"REMOTE", "ASSET"});
    }

    @After
    public void stop() {
        server.stop(0);
        // The shadow's arrays are static, so they are emptied here to keep them out of later
        // tests.
        ShadowTrackArrays.arrays.clear();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void theExpandedPlaylistIsSavedOnLeaving() throws Exception {
        ListView list = host.launch("Audio143988").findViewById(R.id.recycler);
        assertEquals("Remote two", ((PlaylistAdapter) list.getAdapter()).getItem(1).title);
        host.tapRow(2);
        // Pausing and stopping the activity is the leaving step that writes the playlist file;
        // settle lets that write finish.
        host.controller.pause().stop();
        host.settle();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "Audio143988_playlist.json");
        // A new loader reads the file back. Index 2 is the row tapped above, the Tone after the
        // two remote entries.
        assertEquals(2, loader.getPlaylist(host.app).getCurrentIndex());
    }

    // A requested track plays on an idle service too; it does not wait for the service to be loading.
    @Test
    public void autoPlayTrackPlaysOnceTheExpandedPlaylistArrives() throws Exception {
        host.launch("Audio143988", new Intent().putExtra("AutoPlayTrack", 2));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Tone", player.getCurrentItem().title);
    }
}
