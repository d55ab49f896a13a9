/*
 * Exercises the Audio143984 track-info context item, which shows progress dialog 3 until an info
 * dialog or a toast takes its place. A loopback HTTP server answers /radio/7.html with whatever
 * statusPage holds and counts requests, so stream tests control the status text and can check how
 * often it was fetched. showTrack replaces the screen's private playlist field and its adapter's
 * list with a single track, so a test can use a stream URL or a missing asset. Tests cover a
 * bundled track, a parsed stream status, an unusable status page that is not fetched twice, a
 * missing asset, and a progress dialog shown with no track.
 */
package com.garmetro.orgenlampung;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio143984TrackInfoTest {
    private Host host;
    private Activity screen;
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads this field while the test thread writes
     * it.
     */
    private volatile String statusPage;
    /**
     * Counts status-page hits from the server thread; AtomicInteger keeps the increments visible
     * to the test thread.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143984");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The stream URL ends in /radio, and the request count shows that the screen fetches
        // /radio/7.html beneath it for the status.
        server.createContext("/radio/7.html", exchange -> {
            requests.incrementAndGet();
            // statusPage is read when each request arrives, so each stream test sets it before
            // triggering a lookup.
            byte[] body = statusPage.getBytes("UTF-8");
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
    private void trackInfo(int row) throws Exception {
        // Context group 6 is the track-info item for the given row.
        screen.onContextItemSelected(Host.contextItem(screen, row, 6));
        // Dialog 3 must be showing right after the selection. Its removal, when getDialogById
        // returns null, marks the end of the lookup however the lookup ends.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        host.until(() -> shadowOf(screen).getDialogById(3) == null);
    }

    /** Makes the screen's list the one given track. */
    private void showTrack(String file, String type) {
        Playlist list = new Playlist.PlaylistBuilder("Audio143984/playlist_0", "Audio143984/playlist_0")
                .addTracks(new String[]{file}, new String[]{"Radio"}, new String[]{"Live radio"}, new String[]{type}).build();
        // The playlist field is private, so ReflectionHelpers sets it. The adapter is updated
        // separately so the list view and the field hold the same playlist.
        ReflectionHelpers.setField(screen, "playlist", list);
        ((PlaylistAdapter) ((android.widget.ListView) screen.findViewById(R.id.recycler)).getAdapter()).setPlaylist(list);
        host.settle();
    }

    @Test
    public void bundledTrackShowsItsTitleAndDescription() throws Exception {
        trackInfo(1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen.getResources().getStringArray(R.array.Audio143984_track_titles)[1], text(info, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio143984_track_descriptions)[1], text(info, R.id.description_text));
    }

    private String showStream() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
        showTrack(url, "STREAM");
        return url;
    }

    @Test
    public void liveStreamShowsItsStatusAndSong() throws Exception {
        // The body is comma-separated values. The assertions below read 12 and 9 as current
        // listeners, 30 as peak, 100 as max, 128 as bitrate and the last field as the song.
        statusPage = "<html><body>12,1,30,100,9,128,Lagu Lampung</body></html>";
        showStream();
        trackInfo(0);
        Dialog info = ShadowDialog.getLatestDialog();
        // endsWith allows the title to carry text before the song name.
        assertTrue(text(info, R.id.title_text).endsWith("Lagu Lampung"));
        String status = text(info, R.id.shoutcast_text);
        for (String line : new String[]{screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 12, 9), screen.getString(R.string.metadata_peak_listeners, 30),
                screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128)}) {
            // Passing status as the message prints the whole text when a line is missing.
            assertTrue(status, status.contains(line));
        }
    }

    @Test
    public void unusableStatusPageEndsWithTheToastAndIsNotAskedAgain() throws Exception {
        statusPage = "<html><body>Service unavailable</body></html>";
        String url = showStream();
        trackInfo(0);
        // The toast embeds the stream URL itself, not the status page path.
        assertEquals(screen.getString(R.string.no_information_available_2, "No stream status at " + url), ShadowToast.getTextOfLatestToast());

        // A second lookup after the failure makes no new request, so the count stays at 1, and
        // shows the dialog with the playlist title "Radio" instead.
        trackInfo(0);
        assertEquals(1, requests.get());
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    // The progress dialog goes away when a bundled track cannot be opened.
    @Test
    public void missingBundledTrackEndsWithTheToast() throws Exception {
        // Nothing exists at this asset path, so opening the track fails and the toast names the
        // path.
        showTrack("audio/missing.wav", "ASSET");
        trackInfo(0);
        assertEquals(screen.getString(R.string.no_information_available, "audio/missing.wav"), ShadowToast.getTextOfLatestToast());
    }

    // A progress dialog prepared with no track (as when restored) goes away.
    @Test
    public void progressDialogWithoutATrackEndsWithTheToast() {
        // Showing dialog 3 directly skips choosing a track, so the screen has no item to look up
        // and must dismiss the dialog itself.
        screen.showDialog(3);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.progress_but_no_item), ShadowToast.getTextOfLatestToast());
    }
}
