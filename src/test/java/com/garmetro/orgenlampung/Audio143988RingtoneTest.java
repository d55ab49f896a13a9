/*
 * Tests the track context-menu actions of the Audio143988 screen that set a sound or share a
 * track, and the share item of the options menu. Host.contextItem takes the screen, a list row and
 * a menu item id. Items 1, 2 and 3 set the ringtone, notification and alarm sound, and item 4
 * shares. Setting a sound needs the write-settings app op and WRITE_EXTERNAL_STORAGE; when the op
 * is refused, the screen goes through a dialog, the system write-settings screen and a runtime
 * permission request before the sound is set. Results are read back from RingtoneManager and from
 * the inserts the shadow content resolver recorded.
 */
package com.garmetro.orgenlampung;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio143988RingtoneTest {
    private Host host;
    private Activity screen;

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143988");
    }

    private String title(int index) {
        return screen.getResources().getStringArray(R.array.Audio143988_track_titles)[index];
    }

    private void setWriteSettingsMode(int mode) {
        // Sets this app's mode for the write-settings app op, which the tests use to make that
        // permission held or refused.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Checks that the default sound of a type is the MediaStore row last inserted, for that track. */
    private void assertDefaultSound(int type, String title, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(screen.getContentResolver()).getInsertStatements();
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        // The default URI is the inserted collection URI with the new row's id appended. Stripping
        // a trailing /<digits>, such as /17, must therefore leave exactly the insert URI.
        assertEquals(inserts.get(inserts.size() - 1).getUri().toString(), uri.toString().replaceAll("/\\d+$", ""));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        // getAsBoolean reads the flag column, and the row must have it set to true.
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void tracksBecomeTheRingtoneNotificationAndAlarmSounds() throws Exception {
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // Pass i uses row i and item i + 1, so the three tracks become the ringtone, notification
        // and alarm sound in turn.
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            screen.onContextItemSelected(Host.contextItem(screen, i, i + 1));
            // The test polls until RingtoneManager reports a default, since the change is not
            // expected to be in place at once.
            host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
            assertDefaultSound(type, title(i), flags[i]);
        }
    }

    @Test
    public void permissionStepsLeadToTheRingtone() throws Exception {
        // With the op refused, choosing the ringtone item opens a dialog whose positive button,
        // button1, leads to the settings screen.
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(Host.contextItem(screen, 1, 1));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        // Allowing the op before returning RESULT_OK lets the screen move on to asking for storage
        // permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The request is answered as granted with code 1, after which the ringtone must be row 1's
        // track.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, title(1), MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        // Item 4 on row 2 sends an ACTION_SEND whose text is the listening_to string formatted
        // with that row's title.
        screen.onContextItemSelected(Host.contextItem(screen, 2, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, title(2)), share.getStringExtra(Intent.EXTRA_TEXT));

        host.tapRow(0);
        // The options-menu share uses the track now playing, here row 0.
        host.menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, title(0)), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
