/*
 * When track info arrives, sets the outer object's track fields from the item and that info, using
 * empty artist, album and year if the info is null and always an empty Shoutcast field. It then
 * updates the dialog contents, marks info as showing, refreshes the playback UI and opens dialog
 * 2.
 */
package com.garmetro.orgenlampung;

/* package */ final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	private final Audio143987 outer;
	private final AudioItem item;

	TrackInfoLoadedCallback(Audio143987 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed and the lookup's task and item are cleared, as in ShowTrackInfoRunnable.
		outer.removeDialog(3);
		
		outer.clearLoadingState();
	
		outer.trackTitle = item.title;
		
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		outer.updateDialogContents();
		
		outer.showingTrackInfo = true;
		
		outer.refreshPlaybackUi();
		
		outer.showDialog(2);
	}

}
