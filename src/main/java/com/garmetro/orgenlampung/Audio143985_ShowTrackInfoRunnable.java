/*
 * Shows track-info dialog 2 using only the item's own title and description, after dismissing
 * dialog 3 and clearing the loading state.
 */
package com.garmetro.orgenlampung;

final class Audio143985_ShowTrackInfoRunnable implements Runnable {

    final Audio143985 audio;
    final AudioItem item;

    Audio143985_ShowTrackInfoRunnable(Audio143985 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio143985.clearLoadingState(audio);
           
        // The scroll position is reset before the fields are filled and the views updated.
        Audio143985.resetTrackInfoScrollY(audio);

        audio.infoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from a previously shown track do
        // not remain.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
           
        Audio143985.updateTrackInfoViews(audio);
           
        // Flagged before showDialog so the dialog code sees the info as showing.
        audio.showingTrackInfo = true;
           
        audio.showDialog(2);
    }

}
