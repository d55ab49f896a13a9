package com.garmetro.orgenlampung;

import android.content.Context;

/**
 * Player settings of the app.
 */
public final class PodcastPreferences {
    /**
     * Static methods only; no instances.
     */
    private PodcastPreferences() {
    }

    /**
     * The app offers no other player than the streaming one.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
