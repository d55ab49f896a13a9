/*
 * Tests the track info action, context item 6, of the Audio143988 screen. The screen shows
 * progress dialog 3 while it looks the track up, removes it, then shows the info dialog. A bundled
 * track shows its title and description from the resources. A stream track is looked up on a local
 * HTTP server whose /radio/7.html page holds one comma-separated status line. The last test opens
 * dialog 3 with no lookup pending and expects the screen to remove it.
 */
package com.garmetro.orgenlampung;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio143988TrackInfoTest {
    private Host host;
    private Activity screen;
    private HttpServer server;

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143988");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The status line gives the values the stream test expects: 12 and 9 in the
        // current-listeners line, 30 peak, 100 maximum, 128 bitrate, the online status and the
        // song Lagu Lampung.
        server.createContext("/radio/7.html", exchange -> {
            byte[] body = "<html><body>12,1,30,100,9,128,Lagu Lampung</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void close() {
        server.stop(0);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Asks for the track info of a row and waits until the screen removes its progress dialog (3). */
    private Dialog trackInfo(int row) throws Exception {
        screen.onContextItemSelected(Host.contextItem(screen, row, 6));
        // The progress dialog must be up right after the request and gone once the lookup has
        // ended; the info dialog is then the latest one.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        host.until(() -> shadowOf(screen).getDialogById(3) == null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void bundledTrackShowsItsTitleAndDescription() throws Exception {
        Dialog info = trackInfo(1);
        assertTrue(info.isShowing());
        assertEquals(screen.getResources().getStringArray(R.array.Audio143988_track_titles)[1], text(info, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio143988_track_descriptions)[1], text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusAndSong() throws Exception {
        // The stream URL ends in /radio, so the screen is expected to fetch /radio/7.html under
        // it.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
        Playlist stream = new Playlist.PlaylistBuilder("Audio143988/playlist_3", "Audio143988/playlist_3")
                .addTracks(new String[]{url}, new String[]{"Radio"}, new String[]{"Live radio"}, new String[]{"STREAM"}).build();
        // Both the private playlist field and the list adapter are replaced, so that row 0 of the
        // context menu refers to the stream.
        ReflectionHelpers.setField(screen, "playlist", stream);
        ((PlaylistAdapter) ((ListView) screen.findViewById(R.id.recycler)).getAdapter()).setPlaylist(stream);
        host.settle();
        Dialog info = trackInfo(0);
        // endsWith allows text before the song name in the title line.
        assertTrue(text(info, R.id.title_text).endsWith("Lagu Lampung"));
        String status = text(info, R.id.shoutcast_text);
        for (String line : new String[]{screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 12, 9), screen.getString(R.string.metadata_peak_listeners, 30),
                screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128)}) {
            assertTrue(status, status.contains(line));
        }
    }

    @Test
    public void progressWithNoTrackToLookUpGoesAway() {
        // Dialog 3, shown with nothing queued for lookup, must be removed once settle has run.
        screen.showDialog(3);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
