package com.garmetro.orgenlampung;

/**
 * Hears the details read from a track's own tags.
 */
public interface TrackInfoCallback {
    /**
     * This is the only method, so a lambda can implement the interface.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
