package com.garmetro.orgenlampung;

/**
 * The outcome of a track-info lookup: a live stream's SHOUTcast status, "no status" for a track
 * that is not a stream (empty()), or a failed lookup with its message.
 */
public class LoadResult {
    /**
     * Shared by every caller of empty(); a field set on it would change all of them.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /**
     * The stream fields stay 0 in empty() and failed() results.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    // Null unless the lookup failed.
    public String errorMessage;
    String title = "";
    /**
     * Starts true, so a plain new LoadResult counts as successful; only failed() clears it.
     */
    boolean successful = true;

    // The one result without stream status; screens compare it by identity.
    public static LoadResult empty() {
        return EMPTY;
    }

    static LoadResult failed(String errorMessage) {
        LoadResult result = new LoadResult();
        result.successful = false;
        result.errorMessage = errorMessage;
        return result;
    }

    // The stream's current song title, "" when it has none.
    public String getTitle() {
        return title;
    }

    // A cancelled lookup hands on no result at all.
    public boolean wasCancelled() {
        return false;
    }

    public boolean wasSuccessful() {
        return successful;
    }
}
