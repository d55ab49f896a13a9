package com.garmetro.orgenlampung;

/**
 * How the player reaches its tracks.
 */
public enum PlayerType {
    /**
     * The only value; PodcastPreferences always returns it.
     */
    STREAM
}
