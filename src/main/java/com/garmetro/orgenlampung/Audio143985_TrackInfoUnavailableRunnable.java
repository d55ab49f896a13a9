/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.garmetro.orgenlampung;

import android.widget.Toast;

final class Audio143985_TrackInfoUnavailableRunnable implements Runnable {

    final Audio143985 audio;

    Audio143985_TrackInfoUnavailableRunnable(Audio143985 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
