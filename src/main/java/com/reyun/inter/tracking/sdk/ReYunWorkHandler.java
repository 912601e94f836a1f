/*
 * Runs SDK work on one background looper per business type. Callers fetch the handler with
 * getInstance and post runnables to it. Each runnable is wrapped so that one which throws is
 * logged through printErrLog while the looper keeps running. The handler and its thread are
 * created lazily under the class lock and are never quit, so clearTasks empties the queue but
 * leaves the thread alive.
 */
package com.reyun.inter.tracking.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.reyun.inter.tracking.common.CommonUtil;
import com.reyun.inter.tracking.common.ReYunConst;

import java.util.EnumMap;
import java.util.Map;

/**
 * A worker thread per business type; a runnable that throws is logged, not fatal.
 */
public class ReYunWorkHandler extends Handler {

	private static final Map<ReYunConst.BusinessType, ReYunWorkHandler> instances =
			new EnumMap<>(ReYunConst.BusinessType.class);

	private ReYunWorkHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Synchronized so that two first callers cannot start two threads for the same type.
	 */
	public static synchronized ReYunWorkHandler getInstance(ReYunConst.BusinessType type) {
		ReYunWorkHandler handler = instances.get(type);
		if (handler == null) {
			HandlerThread thread = new HandlerThread("ReYunWork-" + type.name());
			// getLooper blocks until the started thread has prepared its looper, which is why
			// start must come first.
			thread.start();
			handler = new ReYunWorkHandler(thread.getLooper());
			instances.put(type, handler);
		}
		return handler;
	}

	public void postRunnableSafely(Runnable runnable) {
		post(safely(runnable));
	}

	public void postRunnableWithDelaySafely(Runnable runnable, long delayMs) {
		postDelayed(safely(runnable), delayMs);
	}

	/**
	 * Drops what is queued.
	 */
	public void clearTasks() {
		// A null token removes every pending callback and message of this handler, delayed ones
		// included.
		removeCallbacksAndMessages(null);
	}

	private static Runnable safely(final Runnable runnable) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					CommonUtil.printErrLog("ReYunWorkHandler", "task failed: " + e);
				}
			}
		};
	}
}
