/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.garmetro.orgenlampung;

import android.widget.Toast;

final class Audio143988_TrackInfoUnavailableRunnable implements Runnable {

	Audio143988_TrackInfoUnavailableRunnable(Audio143988 audio143988) {

		owner = audio143988;
		
	}

	@Override

	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner,

    	R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

	private final Audio143988 owner;

}
