package com.garmetro.orgenlampung;

import android.os.AsyncTask;

/**
 * A track-info lookup in the background. Its handler hears the result once, on the main thread,
 * and never after cancel().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {
    public interface TrackInfoHandler {
        void onResult(LoadResult result);
    }

    /**
     * The handler may be null, and then the result is dropped.
     */
    private final TrackInfoHandler handler;

    protected TrackInfoTask(TrackInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // onPostExecute runs on the main thread. A cancelled task never reaches the handler.
        if (!isCancelled() && handler != null) {
            handler.onResult(result);
        }
    }
}
