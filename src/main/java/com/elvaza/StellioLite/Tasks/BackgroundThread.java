/*
 * Worker thread that runs doWork. Through a handler, it registers itself with the application
 * before the work, and afterwards it unregisters, clears running and runs the callback.
 */
package com.elvaza.StellioLite.Tasks;

import android.os.Handler;
import android.os.Message;

import com.elvaza.StellioLite.MyApplication;

public abstract class BackgroundThread extends Thread {

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    Runnable callback;
    public static volatile boolean running;

    /**
     * Bound to the looper of the thread that constructs this thread, so registration and the
     * callback run there rather than on the worker.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 111:
                    MyApplication.getInstance().setBackgroundThread(BackgroundThread.this);
                    running = true;
                    break;
                case 222:
                    MyApplication.getInstance().setBackgroundThread(null);
                    running = false;
                    if (callback != null) {
                        callback.run();
                    }
                    break;
            }
        }
    };

    public BackgroundThread() {
        // Priority 5 + 3 = 8. As a daemon it does not keep the JVM alive.
        this.setPriority(Thread.NORM_PRIORITY + 3);
        this.setDaemon(true);
    }

    public abstract void doWork();

    @Override
    public void run() {
        handler.sendEmptyMessage(111);
        doWork();
        handler.sendEmptyMessage(222);
    }
}
