/*
 * Runs as an AsyncTask: doInBackground deletes every given path and folds the results into one
 * flag, which onPostExecute passes to the optional callback on the main thread.
 */
package com.valvotia.ryeowookbestsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done if delete succeeds or nothing exists there afterwards, so an
            // already missing file is a success; one failure makes the whole result false without
            // stopping the loop.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onComplete(success);
    }
}
