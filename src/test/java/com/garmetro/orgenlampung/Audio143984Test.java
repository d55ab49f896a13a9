/*
 * Launches the Audio143984 screen and checks its first view. The activity title text is present,
 * the track titles appear as one consecutive run in resource order, and the no_track text shows
 * before anything plays. The list view also holds one row per title.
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
public class Audio143984Test {
    private Host host;
    private Activity screen;

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143984");
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        List<String> texts = Host.texts(screen);
        assertTrue(texts.contains(screen.getString(R.string.Audio143984_activity_title)));
        List<String> titles = Arrays.asList(screen.getResources().getStringArray(R.array.Audio143984_track_titles));
        // The compared sublist starts where the first title appears, so the titles must be
        // consecutive and in array order among all the collected texts.
        assertEquals(titles, texts.subList(texts.indexOf(titles.get(0)), texts.indexOf(titles.get(0)) + titles.size()));
        assertTrue(texts.contains(screen.getString(R.string.no_track)));
        assertEquals(titles.size(), ((ListView) screen.findViewById(R.id.recycler)).getCount());
    }
}
