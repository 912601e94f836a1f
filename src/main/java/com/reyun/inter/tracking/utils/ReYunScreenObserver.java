/*
 * Holds one BroadcastReceiver per business type for the screen-on, screen-off and unlock
 * (ACTION_USER_PRESENT) broadcasts, forwarding each one to a ScreenStateListener.
 * requestScreenStateUpdate and stopScreenStateUpdate are synchronized on the instance and share
 * the receiver field. A new request first unregisters the earlier receiver, and stop clears the
 * field so a second stop does nothing. Pass the same Context to both calls, because
 * unregisterReceiver throws IllegalArgumentException on a context that did not register the
 * receiver.
 */
package com.reyun.inter.tracking.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.reyun.inter.tracking.common.ReYunConst;

import java.util.EnumMap;
import java.util.Map;

/**
 * Tells a listener when the screen goes on, off, or is unlocked.
 */
public class ReYunScreenObserver {

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onScreenUnlock();
	}

	private static final Map<ReYunConst.BusinessType, ReYunScreenObserver> instances =
			new EnumMap<>(ReYunConst.BusinessType.class);
	/**
	 * Null while nothing is registered; read and written only under the instance lock.
	 */
	private BroadcastReceiver receiver;

	public static synchronized ReYunScreenObserver getInstance(ReYunConst.BusinessType type) {
		ReYunScreenObserver observer = instances.get(type);
		if (observer == null) {
			observer = new ReYunScreenObserver();
			instances.put(type, observer);
		}
		return observer;
	}

	/**
	 * Replaces the receiver of an earlier request, so each screen change is told once.
	 */
	public synchronized void requestScreenStateUpdate(Context ctx, final ScreenStateListener listener) {
		stopScreenStateUpdate(ctx);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The screen on and off broadcasts reach only receivers registered in code, like
				// this one. Any other action is ignored.
				String action = intent.getAction();
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					listener.onScreenOn();
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					listener.onScreenOff();
				} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
					listener.onScreenUnlock();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered without a handler, so onReceive runs on the main thread.
		ctx.registerReceiver(receiver, filter);
	}

	public synchronized void stopScreenStateUpdate(Context ctx) {
		if (receiver != null) {
			ctx.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
