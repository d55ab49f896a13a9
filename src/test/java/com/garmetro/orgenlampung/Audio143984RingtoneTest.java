/*
 * Launches the Audio143984 screen and drives its context menu directly through
 * onContextItemSelected, with menu items built by Host.contextItem. One test allows the
 * write-settings app op and grants the storage permission. It then makes the first three tracks
 * the ringtone, notification and alarm sounds. Each time it waits until RingtoneManager reports a
 * default, then checks that default against the last MediaStore insert Robolectric recorded. The
 * other test shares one track from the context menu and then the playing track from the options
 * menu, reading each started ACTION_SEND intent.
 */
package com.garmetro.orgenlampung;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio143984RingtoneTest {
    private Host host;
    private Activity screen;

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143984");
    }

    /**
     * Reads the title from the screen's own resources, so the expected text is whatever the screen
     * loads.
     */
    private String title(int index) {
        return screen.getResources().getStringArray(R.array.Audio143984_track_titles)[index];
    }

    /** Checks that the default sound of a type is the MediaStore row last inserted, for that track. */
    private void assertDefaultSound(int type, String title, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(screen.getContentResolver()).getInsertStatements();
        // Only the most recent insert is checked, so each call must come right after the insert
        // for the type being checked.
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        // A default sound URI is the inserted collection URI plus a trailing numeric row id.
        // Stripping the final /digits lets it be compared with the insert's URI, so that
        // .../media/5 becomes .../media.
        assertEquals(inserts.get(inserts.size() - 1).getUri().toString(), uri.toString().replaceAll("/\\d+$", ""));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        // getAsBoolean returns a Boolean that is unboxed here, so a missing flag column fails with
        // an exception instead of a plain assertion failure.
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void tracksBecomeTheRingtoneNotificationAndAlarmSounds() throws Exception {
        // Both grants are made before any menu item is chosen, so all three rounds run with
        // settings writes allowed and the external storage write permission held.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            // Context menu groups 1, 2 and 3 set the ringtone, notification and alarm sound.
            screen.onContextItemSelected(Host.contextItem(screen, i, i + 1));
            // host.until polls until the default URI for this type is non-null, and only then is
            // the insert inspected.
            host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
            assertDefaultSound(type, title(i), flags[i]);
        }
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        // Group 4 on row 2 shares that track. The text is the listening_to string formatted with
        // the row's title.
        screen.onContextItemSelected(Host.contextItem(screen, 2, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, title(2)), share.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping row 0 makes it the playing track, so the options-menu share names title 0
        // instead of title 2.
        host.tapRow(0);
        host.menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, title(0)), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
