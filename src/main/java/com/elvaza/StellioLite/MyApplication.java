/*
 * Keeps a static reference to the application, raises the main thread to audio priority, and sends
 * uncaught exceptions to Google Analytics with full formatted stack traces. It also holds the
 * current activity task, connection task and background thread as plain get/set slots that are
 * shared through getInstance. initBass starts the BASS audio engine at 44100 Hz and tries each
 * file in the app's native library folder as a plugin.
 */
package com.elvaza.StellioLite;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.o;
import com.elvaza.StellioLite.Helpers.Logger;
import com.elvaza.StellioLite.Helpers.StackTraces;
import com.elvaza.StellioLite.Tasks.ActivityTask;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Tasks.ConnectionTask;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.File;

public class MyApplication extends Application{

	private ActivityTask currentTask;
	private ConnectionTask connectionTask;
	private BackgroundThread backgroundThread;
	/**
	 * Assigned in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MyApplication instance;

	public static MyApplication getInstance(){
		return instance;
	}

	public static void initBass(Context context) {

		//load standard bass
		BASS.BASS_Init(-1, 44100, 0);
		BASS.BASS_SetConfig(9, 1);
		BASS.BASS_SetConfig(15, 0);
		BASS.BASS_SetConfig(27, 40);
		BASS.BASS_SetConfig(23, 6000);

		//load bassplugins
		ApplicationInfo appInfo = context.getApplicationInfo();
		// The folder may be unset or missing (no native libraries); there is nothing to load then.
		if (appInfo != null && appInfo.nativeLibraryDir != null) {
			String myLibDir = appInfo.nativeLibraryDir;
			File dir = new File(myLibDir);
			String[] names = dir.list();
			// Each file is tried, and the result of each load is only logged, never checked. A
			// null listing is treated as an empty folder.
			for (String name: names != null ? names : new String[0]) {
				int plug = BASS.BASS_PluginLoad (myLibDir + "/"+ name, 0);
				Logger.log("plugin name "+ myLibDir + "/"+ name+" code "+plug);
			}
		} 

		BASS_FX.BASS_FX_GetVersion();

	}

	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
		// Applies to the calling thread, which for onCreate is the main thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		o.a(this);//initialize analytics
		initAnalytics(this);
	}

	/**
	 * Wraps the current default uncaught-exception handler, so a crash is reported to the tracker
	 * and then passed on to the earlier handler. Each call adds another reporter around whatever
	 * handler is current.
	 */
	public static void initAnalytics(Context context){
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

		ExceptionReporter tracker = new ExceptionReporter(analytics.getTracker("UA-00000000-0"), GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), context);
		tracker.setExceptionParser(new ExceptionParser(){

			@Override
			public String getDescription(String threadName, Throwable throwable) {
				return StackTraces.format(throwable);
			}

		});

		Thread.setDefaultUncaughtExceptionHandler(tracker);

	}

	/**
	 * These slots have no synchronization.
	 */
	public ActivityTask getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(ActivityTask task) {
		currentTask = task;
	}

	public ConnectionTask getConnectionTask() {
		return connectionTask;
	}

	public void setConnectionTask(ConnectionTask task) {
		this.connectionTask = task;
	}

	public BackgroundThread getBackgroundThread() {
		return backgroundThread;
	}

	public void setBackgroundThread(BackgroundThread thread) {
		this.backgroundThread = thread;
	}


}
