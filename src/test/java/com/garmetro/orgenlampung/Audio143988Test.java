/*
 * Checks that the Audio143988 screen opens showing its title, every track title in resource order,
 * the no-track text and the playback controls.
 */
package com.garmetro.orgenlampung;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio143988Test {
    private Host host;
    private Activity screen;

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143988");
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        List<String> texts = Host.texts(screen);
        assertTrue(texts.contains(screen.getString(R.string.Audio143988_activity_title)));
        List<String> titles = Arrays.asList(screen.getResources().getStringArray(R.array.Audio143988_track_titles));
        // The titles must appear one after another in the screen's text list, starting where the
        // first title is found.
        assertEquals(titles, texts.subList(texts.indexOf(titles.get(0)), texts.indexOf(titles.get(0)) + titles.size()));
        assertTrue(texts.contains(screen.getString(R.string.no_track)));
        assertEquals(titles.size(), ((ListView) screen.findViewById(R.id.recycler)).getCount());
        // isShown also requires every parent to be visible, so a hidden control bar fails here.
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(screen.findViewById(id).isShown());
        }
    }
}
