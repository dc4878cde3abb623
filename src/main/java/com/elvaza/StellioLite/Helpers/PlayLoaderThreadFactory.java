package com.elvaza.StellioLite.Helpers;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory of the track loader executor: one named worker thread at audio priority.
 */
public class PlayLoaderThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(final Runnable r) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                r.run();
            }
        }, "PlayLoader");
        thread.setDaemon(true);
        return thread;
    }
}
