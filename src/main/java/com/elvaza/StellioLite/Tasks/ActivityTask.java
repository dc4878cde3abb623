/*
 * Task base that registers itself as the application's current task before running. It clears that
 * registration when it finishes or is cancelled.
 */
package com.elvaza.StellioLite.Tasks;

import android.app.Activity;

import com.elvaza.StellioLite.MyApplication;

public abstract class ActivityTask extends BaseTask {

    public ActivityTask(Activity activity) {
        super(activity);
    }

    /**
     * Static, so it is shared by every ActivityTask subclass and instance.
     */
    public static volatile boolean running;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MyApplication.getInstance().setCurrentTask(this);
        running = true;
    }

    @Override
    protected void onPostExecute(final Object o) {
        super.onPostExecute(o);
        MyApplication.getInstance().setCurrentTask(null);
        running = false;
    }

    @Override
    protected void onCancelled(final Object o) {
        super.onCancelled(o);
        MyApplication.getInstance().setCurrentTask(null);
        running = false;
    }
}
