/*
 * Fetches a SHOUTcast status page in the background and parses its comma line into a LoadResult of
 * listener counts, status, bitrate and song title. doInBackground keeps the URL and an error code
 * in fields that onPostExecute reads later on the main thread. The optional LoadListener hears
 * success or the error code first, then the base class passes the same result to the
 * TrackInfoHandler; neither hears anything after cancel().
 */
package com.garmetro.orgenlampung;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, "<stream URL>/7.html", whose body is the line
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    /**
     * Hears the page's outcome: the status, or the stream URL with -1 when the page can't be read
     * and -3 when it is not a status line.
     */
    public interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String url, int errorCode);
    }

    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NOT_STATUS = -3;

    private final LoadListener listener;
    private String url;
    /**
     * Stays 0 after a successful load; it is set to ERROR_UNREADABLE or ERROR_NOT_STATUS just
     * before a failed result is returned.
     */
    private int errorCode;

    public RemoteTrackInfoTask(TrackInfoHandler handler) {
        this(handler, null);
    }

    public RemoteTrackInfoTask(TrackInfoHandler handler, LoadListener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // Exactly one slash joins the URL and the page name: both "stream/" and "stream"
            // become "stream/7.html".
            HttpURLConnection connection = (HttpURLConnection) new URL(url.endsWith("/") ? url + "7.html" : url + "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A response other than 200 is treated like a network failure and is reported as
                // ERROR_UNREADABLE.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                page = Playlist.readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            return LoadResult.failed(e.getMessage());
        }

        // Any tags around the line are stripped first. The limit of 7 keeps commas inside the song
        // title, so "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                LoadResult result = new LoadResult();
                result.currentListeners = Integer.parseInt(fields[0].trim());
                result.status = Integer.parseInt(fields[1].trim());
                result.peakListeners = Integer.parseInt(fields[2].trim());
                result.maxListeners = Integer.parseInt(fields[3].trim());
                result.uniqueListeners = Integer.parseInt(fields[4].trim());
                result.bitrate = Integer.parseInt(fields[5].trim());
                result.title = fields[6].trim();
                return result;
            }
        } catch (NumberFormatException e) {
            // Not a status line.
        }
        // Reached when there are fewer than seven fields or when any of the first six is not an
        // integer.
        errorCode = ERROR_NOT_STATUS;
        return LoadResult.failed("No stream status at " + url);
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (!isCancelled() && listener != null) {
            if (result.wasSuccessful()) {
                listener.onLoaded(result);
            } else {
                listener.onError(url, errorCode);
            }
        }
        super.onPostExecute(result);
    }
}
