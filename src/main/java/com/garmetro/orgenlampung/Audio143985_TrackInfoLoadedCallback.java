/*
 * Fills the track-info fields from a loaded TrackInfo plus the item's title and description,
 * refreshes the views and shows dialog 2 after dismissing dialog 3.
 */
package com.garmetro.orgenlampung;

final class Audio143985_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio143985 audio;
    final AudioItem item;

    Audio143985_TrackInfoLoadedCallback(Audio143985 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio143985.clearLoadingState(audio);
        audio.infoTitle = item.title;
        // A null trackInfo is treated like no metadata: artist, album and year become empty
        // strings.
        if(trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio143985.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // The scroll position is reset after the views are updated, unlike the Runnable fallback.
        Audio143985.resetTrackInfoScrollY(audio);
        audio.showDialog(2);
    }

}
