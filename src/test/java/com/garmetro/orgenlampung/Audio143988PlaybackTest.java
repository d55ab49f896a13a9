/*
 * Robolectric tests that launch the Audio143988 screen through Host and check both its views and
 * the AudioService it plays through. They cover tapping rows, the play, pause, next and previous
 * controls, seeking, the repeat and shuffle indicators with their toasts, icons and saved
 * preferences, and auto-play from the launch intent. open() runs before each test, so each test
 * starts on a newly launched screen and holds the service instance Host hands back. Playback time
 * is moved forward with host.advance, so the elapsed-time text and seek bar checks can use exact
 * millisecond counts.
 */
package com.garmetro.orgenlampung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio143988PlaybackTest {
    private Host host;
    private Activity screen;
    private AudioService player;

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143988");
        player = host.service(AudioService.class);
    }

    /**
     * Reads titles from the same string array the screen lists, so the checks follow the resource
     * and not fixed text.
     */
    private String title(int index) {
        return screen.getResources().getStringArray(R.array.Audio143988_track_titles)[index];
    }

    /**
     * Returns null when the key has never been written to the preferences file the screen keeps
     * its modes in.
     */
    private String preference(String key) {
        return screen.getSharedPreferences("com.sample.orgenlampung.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() {
        host.tapRow(1);
        assertTrue(player.isPlaying());
        assertEquals(title(1), player.getCurrentItem().title);
        assertEquals(title(1), host.text(R.id.track_title));
        assertEquals("0:02", host.text(R.id.time_total));
        // Row 1 is expected to be a two-second track. After 1100 ms of play the elapsed text
        // rounds down to 0:01, and the seek bar, counted in milliseconds, has reached at least
        // 1000.
        host.advance(1100);
        assertEquals("0:01", host.text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
        // getChildAt(1) is the second laid-out row, which matches adapter row 1 only while the
        // list is not scrolled.
        assertTrue(((ListView) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());
    }

    @Test
    public void playPauseResumeAndStop() {
        host.click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        host.advance(600);
        host.click(R.id.pause);
        assertTrue(player.isPaused());
        int pausedAt = player.getCurrentPosition();
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed-time view is expected to blink: 500 ms later its visibility
        // must differ from the value taken at the pause.
        int before = elapsed.getVisibility();
        host.advance(500);
        assertNotEquals(before, elapsed.getVisibility());

        host.click(R.id.play);
        assertTrue(player.isPlaying());
        // Resuming keeps the paused position instead of restarting, so the position can only have
        // grown.
        assertTrue(player.getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        host.menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNext() {
        host.tapRow(1);
        host.click(R.id.next);
        assertEquals(title(2), player.getCurrentItem().title);
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals(title(0), player.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarMovesThePlayPosition() {
        host.tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A drag is simulated by calling the listener with fromUser true. The 1500 ms target then
        // shows as 0:01 once settle has run the queued work.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertTrue(player.getCurrentPosition() >= 1500);
        assertEquals("0:01", host.text(R.id.time_current));
    }

    @Test
    public void repeatCyclesWithToastsIconAndPreference() {
        host.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, host.icon(R.id.indicator_repeat));
        host.tapRow(2);
        // Running 100 ms past the track length takes row 2 to its end. With ONE_TRACK set, the
        // same track must start again.
        host.advance(Host.TRACK_MILLIS + 100);
        assertTrue(player.isPlaying());
        assertEquals(title(2), player.getCurrentItem().title);

        host.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, host.icon(R.id.indicator_repeat));
        // Repeat-all moves on from row 2 at its end and wraps around to row 0.
        host.advance(Host.TRACK_MILLIS + 100);
        assertEquals(title(0), player.getCurrentItem().title);

        // A third click turns repeat off. The menu item then sets the single-track mode again
        // through the same preference key.
        host.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
    }

    @Test
    public void shuffleTogglesWithToastAndPreference() {
        host.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        host.tapRow(0);
        // The mode chosen before tapping a row is carried into the service, and the next toggle
        // switches the service back at once.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        host.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        host.menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
    }

    @Test
    public void autoPlayTrackFromTheLaunchIntentPlaysThatTrack() throws Exception {
        // player still holds the service fetched in open(), so the relaunched screen is expected
        // to play track 2 through that same instance.
        screen = host.launch("Audio143988", new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player.isPlaying());
        assertEquals(title(2), player.getCurrentItem().title);
    }
}
