package com.garmetro.orgenlampung;

final class Audio143988_MetadataLoadListener 

implements RemoteTrackInfoTask.LoadListener {

	Audio143988_MetadataLoadListener(Audio143988 audio143988, AudioItem audioItem) {

		owner = audio143988;

		item = audioItem;

	}

	@Override

	public final void onLoaded(LoadResult loadResult) {

		owner.showTrackInfo(item, loadResult);

	}

	@Override

	public final void onError(String html, int err) {

		// Only error codes -1 and -3 keep the returned HTML on the owner; every other code is
		// ignored.
		if (err != -3) {

			if (err == -1) {

				owner.lastBadHtml = html;

			}

		} else {

			owner.lastBadHtml = html;

		}

	}


	private final AudioItem item;

	private final Audio143988 owner;

}
