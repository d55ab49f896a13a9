package com.garmetro.orgenlampung;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio143984PlaybackTest {
    private Host host;
    private Activity screen;
    private AudioService player;

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143984");
        player = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String title(int index) {
        return screen.getResources().getStringArray(R.array.Audio143984_track_titles)[index];
    }

    private void tapRow(int index) {
        ((ListView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.settle();
    }

    private void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() {
        tapRow(1);
        assertTrue(player.isPlaying());
        assertEquals(title(1), player.getCurrentItem().title);
        assertEquals(title(1), text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        advance(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertTrue(((ListView) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(id);
        screen.onOptionsItemSelected(item);
        host.settle();
    }

    private String preference(String key) {
        return screen.getSharedPreferences("com.garmetro.orgenlampung.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private int icon(int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPauseResumeAndStop() {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        advance(600);
        click(R.id.pause);
        assertTrue(player.isPaused());
        int pausedAt = player.getCurrentPosition();
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        advance(500);
        assertNotEquals(before, elapsed.getVisibility());

        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void previousAndNext() {
        tapRow(1);
        click(R.id.next);
        assertEquals(title(2), player.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(title(0), player.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarMovesThePlayPosition() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertTrue(player.getCurrentPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void repeatCyclesAndTheEndOfATrackFollowsIt() {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        tapRow(2);
        advance(Host.TRACK_MILLIS + 100);
        assertTrue(player.isPlaying());
        assertEquals(title(2), player.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        advance(Host.TRACK_MILLIS + 100);
        assertEquals(title(0), player.getCurrentItem().title);

        menu(R.id.repeat_mode_off);
        assertEquals("OFF", preference("REPEAT_MODE"));
        tapRow(2);
        advance(Host.TRACK_MILLIS + 100);
        assertTrue(player.isStopped());
    }

    @Test
    public void shuffleTogglesWithToastIconAndPreference() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(R.drawable.ic_shuffle_black_24dp, icon(R.id.indicator_shuffle));
    }

    @Test
    public void autoPlayTrackFromTheLaunchIntentPlaysThatTrack() throws Exception {
        screen = host.launch("Audio143984", new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player.isPlaying());
        assertEquals(title(2), player.getCurrentItem().title);
    }
}
