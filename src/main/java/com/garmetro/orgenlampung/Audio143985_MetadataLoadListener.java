/*
 * Routes the outcome of a remote track-info fetch to Audio143985: on success it shows the loaded
 * info for the stored item, and for two specific errors it records the failing URL in lastBadHtml.
 */
package com.garmetro.orgenlampung;

final class Audio143985_MetadataLoadListener implements RemoteTrackInfoTask.LoadListener {

    final Audio143985 audio;
    final AudioItem item;

    Audio143985_MetadataLoadListener(Audio143985 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorStatus) {
        // Only these two errors record the URL in lastBadHtml; any other error is ignored.
        if(errorStatus == RemoteTrackInfoTask.ERROR_NOT_STATUS || errorStatus == RemoteTrackInfoTask.ERROR_UNREADABLE) {
            audio.lastBadHtml = url;
        }
    }

}
