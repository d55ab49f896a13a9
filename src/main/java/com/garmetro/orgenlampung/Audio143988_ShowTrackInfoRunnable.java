/*
 * Shows the track info dialog for one item using only the item's own title and description, after
 * clearing the artist, album, year and shoutcast fields on the owner and removing dialog 3.
 */
package com.garmetro.orgenlampung;

final class Audio143988_ShowTrackInfoRunnable implements Runnable {

	Audio143988_ShowTrackInfoRunnable(Audio143988 audio143988, AudioItem audioItem) {

		owner = audio143988;

		item = audioItem;

	}

	@Override

	public final void run() {

		owner.removeDialog(3);

		owner.refreshList();

		owner.showProgress();

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";

		owner.trackInfoAlbum = "";

		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		// The fields are assigned first so that updateTrackInfo reads the new values.
		owner.updateTrackInfo();

		owner.showingTrackInfo = true;

		owner.showDialog(2);

	}

	private final AudioItem item;

	private final Audio143988 owner;

}
