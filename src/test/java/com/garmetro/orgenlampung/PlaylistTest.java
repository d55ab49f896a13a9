/*
 * Checks Playlist's index arithmetic across the repeat and shuffle modes, how a remote .pls entry
 * is expanded into the tracks it lists, and TimeFormatter's clock form. Each test builds its own
 * Playlist through PlaylistBuilder, so no state carries from one test to the next. The .pls test
 * serves the list from an HTTP server that it starts and stops itself.
 */
package com.garmetro.orgenlampung;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the player's next and previous rest on, and the .pls form of a remote list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist threeTracks() {
        // The four arrays are read index by index, one entry per track, giving three tracks at
        // indices 0 to 2.
        return new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
    }

    @Test
    public void theEndOfTheListFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        // Starting at index 2 puts the playlist on its last track, in the repeat mode a new
        // playlist starts with.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // In ONE_TRACK a track that ends is played again: next reports true and the index stays at
        // 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next still moves on: it wraps from 2 to 0, and previous wraps from 0 back to 2.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // In ALL_TRACKS the end of the list wraps from 2 to 0 and next reports true.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceInItsOwnOrder() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        // The loop stops only when next reports false, so this also checks that a shuffled pass
        // comes to an end.
        while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(playlist.getCurrentIndex());
        }
        // The set drops repeats, so a size of 3 means the advances reached every one of the three
        // indices.
        assertEquals(3, played.size());
    }

    @Test
    public void aPlsListGivesItsFilesAndTitles() throws Exception {
        // Port 0 lets the system pick a free port, which the playlist URI below reads back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/radio.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=http://127.0.0.1/a\nTitle1=Station A\nFile2=http://127.0.0.1/b\nNumberOfEntries=2\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/radio.pls"}, new String[]{"Radio"},
                    new String[]{"Live"}, new String[]{"STREAM"}).build();
            // The one STREAM entry is replaced by the two files the .pls lists. File2 has no
            // Title2 line, so it keeps the title Radio from the entry.
            assertEquals(2, playlist.size());
            assertEquals("Station A", playlist.getItem(0).title);
            assertEquals("Radio", playlist.getItem(1).title);
            assertEquals("http://127.0.0.1/b", playlist.getItem(1).uri);
            assertTrue(playlist.getItem(1).trackType.isLiveStream());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void timesPastAnHourShowTheHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 3665000 ms is 3665 s, that is 1 h, 1 min and 5 s, so the output is 1:01:05 with minutes
        // and seconds padded to two digits.
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }
}
