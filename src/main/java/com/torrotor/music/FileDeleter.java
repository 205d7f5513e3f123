/*
 * Runs File.delete for each path on AsyncTask's background thread and passes one combined result
 * to the callback on the main thread.
 */
package com.torrotor.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * True only when every given path was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths, or an empty array, count as failure; one bad path fails the result, but the
        // other paths are still deleted.
        boolean success = paths != null && paths.length > 0;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0 || !new File(path).delete()) success = false;
            }
        }
        return Boolean.valueOf(success);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback just drops the result.
        if (callback != null) callback.onDeleteFinished(success.booleanValue());
    }
}
