/*
 * Closes dialog 3 on the outer object, clears its loading state and refreshes the playback UI. It
 * then fills the track fields with only the item's title and description, blanking the rest, and
 * shows dialog 2.
 */
package com.garmetro.orgenlampung;

/* package */ final class ShowTrackInfoRunnable implements Runnable
{
	private final Audio143987 outer;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio143987 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		outer.clearLoadingState();
		
		outer.refreshPlaybackUi();

		outer.trackTitle = item.title;
		
		// No track information available in this case, only the title and description.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		outer.updateDialogContents();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
