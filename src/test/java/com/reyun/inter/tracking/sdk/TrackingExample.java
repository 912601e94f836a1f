/*
 * Runs the public Tracking API once, the way an app would, under Robolectric against a local
 * TrackingReceiver. It grants the app's permissions, sets a connected Wi-Fi network through
 * Robolectric's shadows and points ReYunConst.BaseUrl at the receiver's port. It then initialises,
 * registers, logs in, pays and sends an event, waiting for record counts between steps. It asserts
 * nothing and only prints how many records arrived. The closing exitSdk plus 500 ms of main-looper
 * time lets shutdown work run before the receiver stops.
 */
package com.reyun.inter.tracking.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.reyun.inter.tracking.common.ReYunConst;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import receiver.TrackingReceiver;

/**
 * The SDK as an app runs it, against the receiver stand-in: mvn -q -B test -Dtest=TrackingExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// What the app's manifest and the device give.
		shadowOf(app).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.GET_TASKS");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// Port 0 lets the receiver pick a free port, which port() then reports.
		TrackingReceiver receiver = new TrackingReceiver(0);
		ReYunConst.BaseUrl = "http://localhost:" + receiver.port();

		Tracking.initWithKeyAndChannelId(app, "example-app-key", "example-channel");
		// Two records, the install and startup that init sends.
		waitFor(receiver, 2);
		Tracking.setRegisterWithAccountID("user-1", "Ann", "friend");
		Tracking.setLoginSuccessBusiness("user-1", "Ann", "friend");
		Tracking.setPayment("gems", "user-1", "false", "pack-10", "tx-1", "USD", 9.99f);
		Map<String, Object> extra = new HashMap<>();
		extra.put("level", 3);
		Tracking.setEvent("event_1", extra);
		// Six records in all: the two from init plus reged, loggedin, payment and event_1.
		waitFor(receiver, 6);

		System.out.println("the receiver took " + receiver.received().size() + " records");
		Tracking.exitSdk();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		receiver.stop();
	}

	/** Runs the main looper (paused under Robolectric) until the receiver holds count records. */
	private static void waitFor(TrackingReceiver receiver, int count) throws InterruptedException {
		// Gives up quietly after 500 rounds of about 20 ms, roughly 10 s, instead of failing.
		for (int i = 0; i < 500 && receiver.received().size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
