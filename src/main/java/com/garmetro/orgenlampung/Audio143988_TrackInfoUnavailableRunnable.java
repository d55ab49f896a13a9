package com.garmetro.orgenlampung;

import android.widget.Toast;

final class Audio143988_TrackInfoUnavailableRunnable implements Runnable {

	Audio143988_TrackInfoUnavailableRunnable(Audio143988 audio143988) {

		owner = audio143988;
		
	}

	@Override

	public final void run() {

		owner.removeDialog(3);

		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner,

    	R.string.unable_to_get_track_info, 1).show();

	}

	private final Audio143988 owner;

}
