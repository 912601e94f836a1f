/*
 * Chains into the process-wide default uncaught-exception handler. createExceptionHandler installs
 * a wrapper that remembers whatever handler was there before. On a crash the wrapper reports a map
 * of thread name, exception class, message and stack text to the listener. It then always forwards
 * the throwable to the remembered handler.
 */
package com.reyun.inter.tracking.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Default uncaught-exception handler: tells the listener about the throwable, then passes it on
 * to the handler that was there before.
 */
public class ReYunExceptionHandler implements Thread.UncaughtExceptionHandler {

	public interface UncaughtExceptionListener {
		void onUncaughtException(Map<String, Object> extra);
	}

	private final UncaughtExceptionListener listener;
	private final Thread.UncaughtExceptionHandler previous;

	private ReYunExceptionHandler(UncaughtExceptionListener listener, Thread.UncaughtExceptionHandler previous) {
		this.listener = listener;
		this.previous = previous;
	}

	public static void createExceptionHandler(UncaughtExceptionListener listener) {
		Thread.setDefaultUncaughtExceptionHandler(
				new ReYunExceptionHandler(listener, Thread.getDefaultUncaughtExceptionHandler()));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Map<String, Object> extra = new HashMap<>();
			extra.put("thread", thread.getName());
			extra.put("exception", ex.getClass().getName());
			// String.valueOf turns a null message into the text "null".
			extra.put("message", String.valueOf(ex.getMessage()));
			extra.put("stack", Log.getStackTraceString(ex));
			listener.onUncaughtException(extra);
		} finally {
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}
	}
}
