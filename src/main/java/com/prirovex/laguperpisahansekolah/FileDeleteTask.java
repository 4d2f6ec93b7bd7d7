/*
 * Deletes the first path passed to execute on a background thread and hands the result of
 * File.delete to the callback in onPostExecute, on the main thread; any further paths are left
 * alone.
 */
package com.prirovex.laguperpisahansekolah;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports whether it went.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFinished(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
