package com.garmetro.orgenlampung;

import java.io.File;

/**
 * Checks that a track file on the device can be read. Such a track has no stream status, so a
 * readable one gives LoadResult.empty().
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {
    public LocalTrackInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected LoadResult doInBackground(String... paths) {
        // Only the first path is checked.
        File file = new File(paths[0]);
        if (file.isFile() && file.canRead()) {
            return LoadResult.empty();
        }
        // The failure carries the unreadable path as its message.
        return LoadResult.failed(paths[0]);
    }
}
