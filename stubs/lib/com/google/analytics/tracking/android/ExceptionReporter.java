// Stand-in for Google Analytics v2's ExceptionReporter: an uncaught-exception handler that builds
// the crash description with its ExceptionParser, hands it to the Tracker (which sends nothing),
// and then passes the exception on to the handler it wraps.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler originalHandler;
	private ExceptionParser exceptionParser;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.tracker = tracker;
		this.originalHandler = originalHandler;
	}

	public void setExceptionParser(ExceptionParser exceptionParser) {
		this.exceptionParser = exceptionParser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		String description = exceptionParser != null
				? exceptionParser.getDescription(thread != null ? thread.getName() : null, throwable)
				: String.valueOf(throwable);
		if (tracker != null)
			tracker.sendException(description, true);
		if (originalHandler != null)
			originalHandler.uncaughtException(thread, throwable);
	}
}
