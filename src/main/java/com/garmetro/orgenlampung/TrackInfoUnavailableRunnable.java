/*
 * Closes dialog 3 on the outer object and shows a long toast saying track info could not be
 * obtained.
 */
package com.garmetro.orgenlampung;

import android.widget.Toast;

/* package */ final class TrackInfoUnavailableRunnable implements Runnable
{
	private final Audio143987 outer;

	TrackInfoUnavailableRunnable(Audio143987 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
