/*
 * Fills the owner's track info fields from a loaded TrackInfo plus the item's title and
 * description, then replaces dialog 3 with dialog 2.
 */
package com.garmetro.orgenlampung;

final class Audio143988_TrackInfoLoadedCallback

implements TrackInfoCallback {

	Audio143988_TrackInfoLoadedCallback(Audio143988 audio143988, AudioItem audioItem) {

		owner = audio143988;

		item = audioItem;

	}

	@Override

	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		owner.removeDialog(3);

		owner.refreshList();

		owner.trackInfoTitle = item.title;

		// With null, the dialog still opens but shows only the item's title and description, with
		// the other fields set to empty strings.
		if (trackInfo != null) {

			owner.trackInfoArtist = trackInfo.artist;

			owner.trackInfoAlbum = trackInfo.album;

			owner.trackInfoYear = trackInfo.year;

		} else {

			owner.trackInfoArtist = "";

			owner.trackInfoAlbum = "";

			owner.trackInfoYear = "";

		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();

		owner.showingTrackInfo = true;

		owner.showProgress();

		owner.showDialog(2);

	}

	private final AudioItem item;

	private final Audio143988 owner;

}
