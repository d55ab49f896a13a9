package com.garmetro.orgenlampung;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that a bundled track can be read. A bundled track has no stream status, so a readable one
 * gives LoadResult.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. It is closed with its stream, so each descriptor
        // serves one check.
        try (AssetFileDescriptor descriptor = descriptors[0]; InputStream in = descriptor.createInputStream()) {
            // One byte is enough to show the asset opens and reads; its value is dropped.
            in.read();
            return LoadResult.empty();
        } catch (IOException e) {
            return LoadResult.failed(e.getMessage());
        }
    }
}
