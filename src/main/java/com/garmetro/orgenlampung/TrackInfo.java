package com.garmetro.orgenlampung;

/**
 * Details read from a track's own tags.
 */
public class TrackInfo {
    /**
     * Nothing sets these fields here, so each stays null until whoever reads the tags assigns it.
     */
    public String artist;
    public String album;
    public String year;
}
