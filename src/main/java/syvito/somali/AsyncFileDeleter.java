/*
 * Deletes one path in the background and passes File.delete's answer to the callback.
 */
package syvito.somali;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. The result is false when the file is missing or could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
