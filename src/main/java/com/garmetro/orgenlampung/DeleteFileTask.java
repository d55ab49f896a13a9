package com.garmetro.orgenlampung;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public DeleteFileTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    // True only if every path was deleted.
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A path that is already gone also fails to delete. The loop still tries every
            // remaining path.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread. A null callback just drops the result.
        if (this.callback != null) {
            this.callback.onDeleteResult(success);
        }
    }
}
