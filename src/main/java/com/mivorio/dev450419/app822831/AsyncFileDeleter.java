package com.mivorio.dev450419.app822831;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        /**
         * @param result true if every file was deleted.
         */
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Every path is tried, even after a failure. One failed delete makes the whole result false,
     * and an empty list gives true.
     */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the main thread with the combined result.
        callback.onDeleteResult(result);
    }
}
