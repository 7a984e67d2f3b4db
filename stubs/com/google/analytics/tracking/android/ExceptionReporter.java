// Stand-in for Google Analytics v2 (an analytics service; not rebuilt, no network): a hit is logged with its tracker's id.
package com.google.analytics.tracking.android;

import android.content.Context;

/** Sends an uncaught exception as a hit, then hands it to the handler it wraps. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler originalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager, Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.tracker = tracker;
		this.originalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		tracker.hit("exception", thread.getName() + ": " + throwable);
		if (originalHandler != null)
			originalHandler.uncaughtException(thread, throwable);
	}
}
