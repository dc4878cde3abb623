/*
 * Network task base that registers itself as the application's connection task while running.
 * abort cancels all requests and the task itself.
 */
package com.elvaza.StellioLite.Tasks;

import android.content.Context;

import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.api.ConnectionManager;

public abstract class ConnectionTask extends BaseTask {

    public ConnectionTask(Context context) {
        super(context);
    }

    public static volatile boolean running;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MyApplication.getInstance().setConnectionTask(this);
        running = true;
    }

    @Override
    protected void onPostExecute(final Object o) {
        super.onPostExecute(o);
        MyApplication.getInstance().setConnectionTask(null);
        running = false;
    }

    public void abort() {
        errorMessage = "Connection has been interrupted";
        MyApplication.getInstance().setConnectionTask(null);
        ConnectionManager.getInstance().cancelAll();
        running = false;
        // cancel(false) does not interrupt the worker, and AsyncTask then calls onCancelled
        // instead of onPostExecute. That is why the registration and running flag are cleared here
        // directly.
        this.cancel(false);
    }
}
