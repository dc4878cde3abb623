/*
 * AsyncTask base that reports its outcome to an optional TaskCallback: onError with errorMessage
 * when one was set, otherwise onResult with the result.
 */
package com.elvaza.StellioLite.Tasks;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BaseTask extends AsyncTask {

    protected final Context context;

    /**
     * volatile so a value set from another thread is visible when onPostExecute reads it on the
     * main thread.
     */
    public volatile String errorMessage;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        errorMessage = null;
    }

    public void setListener(final TaskCallback listener) {
        this.listener = listener;
    }

    private TaskCallback listener;

    public BaseTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(final Object o) {
        super.onPostExecute(o);
        if (this.errorMessage != null && listener != null) {
            listener.onError(this.errorMessage);
        } else if (listener != null) {
            listener.onResult(o);
        }
    }
}
