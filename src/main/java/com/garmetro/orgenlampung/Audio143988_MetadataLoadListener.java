package com.garmetro.orgenlampung;

final class Audio143988_MetadataLoadListener 

implements RemoteTrackInfoTask.LoadListener {

	/**
	 * Keeps the screen and the item asked about, so a late result is shown for that item.
	 */
	Audio143988_MetadataLoadListener(Audio143988 audio143988, AudioItem audioItem) {

		owner = audio143988;

		item = audioItem;

	}

	@Override

	public final void onLoaded(LoadResult loadResult) {

		// The result is passed on unchanged for the owner to show.
		owner.showTrackInfo(item, loadResult);

	}

	@Override

	public final void onError(String url, int errorCode) {

		// Only these two errors keep the stream URL on the owner; every other code is ignored.
		if (errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS || errorCode == RemoteTrackInfoTask.ERROR_UNREADABLE) {

			owner.lastBadHtml = url;

		}

	}


	private final AudioItem item;

	private final Audio143988 owner;

}
