/*
 * Checks that the Audio143987 screen's context menu makes bundled tracks the ringtone,
 * notification and alarm sounds, and shares track titles. Write-settings access is set through the
 * shadow AppOpsManager and storage permission is granted or answered through
 * onRequestPermissionsResult. Each test then waits until RingtoneManager reports the default and
 * compares the MediaStore row and the copied file against the bundled asset.
 */
package com.garmetro.orgenlampung;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio143987RingtoneTest {
    private Host host;
    private Activity screen;

    @Before
    public void open() throws Exception {
        host = new Host();
        screen = host.launch("Audio143987");
    }

    /**
     * Index i is the title of row i, taken from the array the screen lists.
     */
    private String title(int index) {
        return screen.getResources().getStringArray(R.array.Audio143987_track_titles)[index];
    }

    /**
     * MODE_ALLOWED lets the screen write settings directly; MODE_ERRORED makes it ask through a
     * dialog and the system settings page first.
     */
    private void setWriteSettingsMode(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Checks that the default sound of a type is a MediaStore entry holding a copy of the track in the type's folder. */
    private void assertDefaultSound(int type, int track, String flag, String folder) throws Exception {
        // Null here means the default was never set, and the query below then fails.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        String file = screen.getResources().getStringArray(R.array.Audio143987_track_files)[track];
        try (Cursor row = screen.getContentResolver().query(sound, null, null, null, null);
             AssetFileDescriptor asset = screen.getAssets().openFd(file)) {
            assertTrue(row.moveToFirst());
            assertEquals(title(track), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // The column for the type must be 1, for example IS_ALARM for TYPE_ALARM.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The copy must sit in the type's shared folder, for example Alarms for
            // DIRECTORY_ALARMS.
            assertEquals(folder, copy.getParentFile().getName());
            assertEquals(asset.getLength(), copy.length());
        }
    }

    @Test
    public void tracksBecomeTheRingtoneNotificationAndAlarmSounds() throws Exception {
        // Both grants come first, so each menu selection goes straight to copying the track.
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The arrays are aligned by index: at i = 2, row 2 with group 3 must end up as TYPE_ALARM,
        // flagged IS_ALARM, in the Alarms folder.
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            // Context menu groups 1, 2 and 3 set the ringtone, notification and alarm sound.
            screen.onContextItemSelected(Host.contextItem(screen, i, i + 1));
            // The test waits for the default, because it appears only after the copy has finished.
            host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
            assertDefaultSound(type, i, flags[i], folders[i]);
        }
    }

    @Test
    public void permissionStepsLeadToTheAlarmSound() throws Exception {
        // With access refused, group 3 on row 2 opens the permission dialog instead of copying.
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(Host.contextItem(screen, 2, 3));
        // The positive button sends the screen to the system write-settings page for a result.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the result arrives, so the screen's check on return passes and
        // it asks for storage permission.
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 3 matches the alarm group, so the grant resumes the alarm action for row 2.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, 2, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        // Group 4 shares row 2 with the listening_to text built from its title.
        screen.onContextItemSelected(Host.contextItem(screen, 2, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, title(2)), share.getStringExtra(Intent.EXTRA_TEXT));

        // With row 0 playing, the share menu item uses the playing track's title.
        host.tapRow(0);
        host.menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, title(0)), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
