/*
 * Robolectric tests of the Tracking API. Each test gets its own TrackingReceiver on a free port
 * but shares the SQLite store with the others. Robolectric keeps the main looper paused, so await
 * and runFor drive it by idling in a loop while real time passes. Records are sent on ReYunHttp
 * threads, so assertions poll received() and stored() until they settle instead of checking once.
 * setNetwork and setImportance control what the connectivity check and the process list report.
 * stored() and priorities() read the records table directly to show what is still waiting.
 */
package com.reyun.inter.tracking.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.reyun.inter.tracking.common.ReYunConst;
import com.reyun.inter.tracking.utils.ReYunDatabaseUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import receiver.TrackingReceiver;

/**
 * Each job as an app drives it, against the receiver stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private static final String KEY = "app-key";
	private static final String CHANNEL = "channel-7";

	private Application app;
	private TrackingReceiver receiver;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.GET_TASKS");
		setNetwork(true);
		receiver = new TrackingReceiver(0);
		// BaseUrl is read at every request, so it must hold this test's port before init sends
		// anything.
		ReYunConst.BaseUrl = "http://localhost:" + receiver.port();
	}

	@After
	public void tearDown() {
		// exit idles the main looper and the work looper, so queued SDK work finishes while the
		// receiver is still up.
		exit();
		receiver.stop();
		// The store outlives a test, as it outlives an app's run.
		ReYunDatabaseUtil.getInstance(app, ReYunConst.BusinessType.Tracking).getWritableDatabase()
				.delete("records", null, null);
	}

	@Test
	public void initStoresTheOffsetAndSendsInstallOncePerKeyAndStartupEachTime() throws Exception {
		// An empty app key is expected to leave the SDK uninitialised, so the event after it must
		// store nothing.
		Tracking.initWithKeyAndChannelId(app, "", CHANNEL);
		Tracking.setEvent("event_1");
		assertEquals(0, stored());

		init();
		// init is expected to save a time offset under KEY_INTERVAL, which createBaseJson adds to
		// "when".
		assertTrue(app.getSharedPreferences(Tracking.XML_INTERVAL, Context.MODE_PRIVATE).contains(Tracking.KEY_INTERVAL));
		JSONObject startup = taken("startup").get(0);
		assertEquals(KEY, startup.getString("appid"));
		assertEquals(CHANNEL, startup.getJSONObject("context").getString("_channelid"));
		assertEquals(1, taken("install").size());

		exit();
		init();
		await(() -> taken("startup").size() == 2);
		// A second init with the same key sends another startup but no second install.
		assertEquals(1, taken("install").size());

		// Example: with a one-hour offset and before = 1,000 ms, event_1's "when" must be at least
		// 3,601,000. This shows that the stored offset is added to the clock.
		app.getSharedPreferences(Tracking.XML_INTERVAL, Context.MODE_PRIVATE).edit()
				.putLong(Tracking.KEY_INTERVAL, 3600000L).commit();
		long before = System.currentTimeMillis();
		Tracking.setEvent("event_1");
		await(() -> taken("event_1").size() == 1);
		assertTrue(taken("event_1").get(0).getLong("when") >= before + 3600000L);
	}

	@Test
	public void registerAndLoginSendTheUserAndSaveTheAccount() throws Exception {
		init();
		// A null account id is expected to be rejected before anything is stored.
		Tracking.setRegisterWithAccountID(null, "Ann", "friend");
		assertEquals(0, stored());

		Tracking.setRegisterWithAccountID("u-1", "Ann", "friend");
		Tracking.setLoginSuccessBusiness("u-2", "Bob", "ad");
		Tracking.setEvent("event_2");
		await(() -> taken("event_2").size() == 1);
		JSONObject reged = taken("reged").get(0);
		assertEquals("u-1", reged.getString("who"));
		assertEquals("u-1", reged.getJSONObject("context").getString("user_id"));
		assertEquals("Ann", reged.getJSONObject("context").getString("user_name"));
		assertEquals("friend", reged.getJSONObject("context").getString("referral_from"));
		JSONObject login = taken("loggedin").get(0);
		assertEquals("Bob", login.getJSONObject("context").getString("user_name"));
		// The latest login's account, u-2, becomes "who" on later records, because createBaseJson
		// reads the saved account.
		assertEquals("u-2", taken("event_2").get(0).getString("who"));
	}

	@Test
	public void paymentAndOrderNeedATransactionACurrencyAndAnAmount() throws Exception {
		init();
		// Each call lacks one required piece: a transaction id, a non-empty currency, or a
		// non-zero amount (payment and order). None may reach the store.
		Tracking.setPayment("gems", "u-1", "false", "c-1", null, "USD", 9.99f);
		Tracking.setPayment("gems", "u-1", "false", "c-1", "tx-1", "", 9.99f);
		Tracking.setPayment("gems", "u-1", "false", "c-1", "tx-1", "USD", 0f);
		Tracking.setOrder("gems", "u-1", "false", "c-1", "tx-1", "USD", 0f);
		assertEquals(0, stored());

		Tracking.setPayment("gems", "u-1", "true", "c-1", "tx-1", "USD", 9.99f);
		Tracking.setOrder("coins", "u-1", "false", "c-2", "tx-2", "EUR", 5f);
		await(() -> taken("payment").size() == 1 && taken("order").size() == 1);
		JSONObject payment = taken("payment").get(0).getJSONObject("context");
		assertEquals("tx-1", payment.getString("_transactionid"));
		assertEquals("USD", payment.getString("_currencytype"));
		// 9.99f arrives as the string "9.99" and 5f as "5.0", the float's text form.
		assertEquals("9.99", payment.getString("_currencyamount"));
		assertEquals("true", payment.getString("checkout_as_guest"));
		JSONObject order = taken("order").get(0).getJSONObject("context");
		assertEquals("coins", order.getString("name"));
		assertEquals("5.0", order.getString("_currencyamount"));
		assertEquals("/receive/tkioglobal/order", pathOf("order"));
	}

	@Test
	public void eachStandardEventReachesItsOwnPathWithItsFields() throws Exception {
		init();
		// Eleven standard events, each expected to reach its own path with its own context fields,
		// as listed in the table below.
		Tracking.setSubscribe("monthly", "u-1", "false", "c-1", "tx-3", "USD", 4.5f);
		Tracking.setSearch("app://search?q=shoes", "12");
		Tracking.setView("page", "u-1", "home", "c-2");
		Tracking.setAddToCart("shoe", "u-1", "search", "c-3");
		Tracking.setAddToWishList("hat", "u-1", "search", "c-4");
		Tracking.setTutorialcomplete("intro", "u-1", "60");
		Tracking.setLevelcomplete("level-2", "u-1", "90");
		Tracking.setAchievement("first-win", "u-1", "30");
		Tracking.setAdClick("banner", "net-a", "top");
		Tracking.setAdView("video", "net-b", "end");
		Tracking.setRating("4", "5");
		String[][] expected = {
				{"subscribe", "_currencyamount", "4.5"}, {"search", "results", "12"},
				{"view", "content_id", "c-2"}, {"addtocart", "name", "shoe"},
				{"addtowishlist", "content_id", "c-4"}, {"tutorialcomplete", "duration", "60"},
				{"levelcomplete", "name", "level-2"}, {"achievement", "duration", "30"},
				{"adclick", "ad_network_name", "net-a"}, {"adview", "placement", "end"},
				{"rating", "max_rating_value", "5"}};
		// Two records from init plus one per row of the table.
		await(() -> receiver.received().size() >= 2 + expected.length);
		for (String[] one : expected) {
			assertEquals("/receive/tkioglobal/" + one[0], pathOf(one[0]));
			assertEquals(one[2], taken(one[0]).get(0).getJSONObject("context").getString(one[1]));
		}
	}

	@Test
	public void customEventsFollowTheirNameKeyAndSizeRules() throws Exception {
		init();
		// event_13 and "event1" are expected to be refused by name, the "_gaid" key by
		// checkMapsKey, and the 21-entry JSON for its size. None of them may be stored.
		Tracking.setEvent("event_13");
		Tracking.setEvent("event1");
		Map<String, Object> badKey = new HashMap<>();
		badKey.put("_gaid", "mine");
		Tracking.setEvent("event_3", badKey);
		StringBuilder tooMany = new StringBuilder("{");
		// Builds {"k0":0,"k1":1,...,"k20":20}: only i == 0 gets no leading comma, giving 21 keys.
		for (int i = 0; i < 21; i++) {
			tooMany.append(i == 0 ? "" : ",").append("\"k").append(i).append("\":").append(i);
		}
		Tracking.setCustomEventJsonString("big", tooMany.append("}").toString());
		assertEquals(0, stored());

		Tracking.setEvent("event_12", Collections.<String, Object>singletonMap("level", "9"));
		Tracking.setEventJsonString("event_5", "{\"item\":{\"id\":7}}");
		Tracking.setCustomEventJsonString("shop_open", "{\"shop\":\"north\"}");
		await(() -> taken("event_12").size() == 1 && taken("event_5").size() == 1 && taken("shop_open").size() == 1);
		JSONObject event12 = taken("event_12").get(0).getJSONObject("context");
		assertEquals("9", event12.getString("level"));
		// A predefined event_N is marked with _isReyunDefaultEvent "1". The exception test later
		// checks that the crash record lacks this mark.
		assertEquals("1", event12.getString("_isReyunDefaultEvent"));
		assertEquals(7, taken("event_5").get(0).getJSONObject("context").getJSONObject("item").getInt("id"));
		// A custom event carries its JSON text as one string under custom_param and uses the
		// shared /event path.
		assertEquals("{\"shop\":\"north\"}", taken("shop_open").get(0).getJSONObject("context").getString("custom_param"));
		assertEquals("/receive/tkioglobal/event", pathOf("shop_open"));
	}

	@Test
	public void offlineRecordsWaitForTheHeartbeatBatch() throws Exception {
		setNetwork(false);
		Tracking.initWithKeyAndChannelId(app, KEY, CHANNEL);
		await(() -> stored() == 2 || !taken("startup").isEmpty());
		// Offline, install and startup are both kept, each at priority 0.
		assertEquals("[0, 0]", priorities().toString());
		// The heartbeat is then expected to deliver both through /receive/batch and empty the
		// table.
		await(() -> taken("startup").size() == 1 && stored() == 0);
		assertEquals("/receive/batch", pathOf("startup"));
		assertEquals("/receive/batch", pathOf("install"));

		// A record with no "what" or appid is expected to be refused; it is still stored after a
		// heartbeat round, so a refused batch keeps its rows.
		Tracking.addRecordToDbase("broken", new JSONObject("{\"context\":{}}"), 0);
		Tracking.startHeartBeat(app);
		runFor(2500);
		assertEquals(1, stored());

		// With the receiver down, sends fail, so event_4 waits beside the refused row: 2 stored.
		receiver.stop();
		setNetwork(true);
		Tracking.setEvent("event_4");
		Tracking.startHeartBeat(app);
		runFor(2500);
		assertEquals(2, stored());
	}

	@Test
	public void afterExitEventsAreNeitherSentNorStored() throws Exception {
		init();
		await(() -> stored() == 0);
		exit();
		Tracking.setEvent("event_1");
		Tracking.setPayment("gems", "u-1", "false", "c-1", "tx-1", "USD", 1f);
		Tracking.setCustomEventJsonString("shop_open", "{}");
		assertEquals(0, stored());
	}

	@Test
	public void anUncaughtExceptionIsStoredAndPassedOn() throws Exception {
		// The test's handler is installed before init, so ReYunExceptionHandler keeps it as the
		// previous handler and passedOn shows the crash was forwarded.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> passedOn = new AtomicReference<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.set(ex));
		try {
			init();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			crashing.join();
			assertEquals("boom", passedOn.get().getMessage());
			// The crash is expected to arrive as an "exception" record that is not marked as a
			// default event.
			await(() -> taken("exception").size() == 1);
			JSONObject context = taken("exception").get(0).getJSONObject("context");
			assertEquals("java.lang.IllegalStateException", context.getString("exception"));
			assertFalse(context.has("_isReyunDefaultEvent"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void screenOffAndBackgroundStopTheHeartbeatAndUnlockAndReturnStartIt() throws Exception {
		init();
		Tracking.setLoginSuccessBusiness("u-1", "Ann", "friend");
		await(() -> taken("loggedin").size() == 1 && stored() == 0);
		setNetwork(false);
		Tracking.startHeartBeat(app);
		// Screen-off is expected to stop the heartbeat, so event_6, which cannot be sent while the
		// network reads as off, stays stored through 2.5 s.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Tracking.setEvent("event_6");
		runFor(2500);
		assertEquals(1, stored());

		// Unlock is expected to restart the heartbeat, which sends event_6 in a batch.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		await(() -> stored() == 0);
		assertEquals("/receive/batch", pathOf("event_6"));

		// A cached importance for the app's process is expected to stop the heartbeat; the 1.5 s
		// wait lets that happen before event_7 is posted. Returning to foreground importance later
		// brings the heartbeat back, and the table empties.
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		runFor(1500);
		Tracking.setEvent("event_7");
		runFor(2500);
		assertEquals(1, stored());
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		await(() -> stored() == 0);
	}

	private void init() {
		Tracking.initWithKeyAndChannelId(app, KEY, CHANNEL);
		await(() -> !taken("startup").isEmpty() && stored() == 0);
		// Idling the work looper runs whatever init queued there, so each test starts with no
		// pending SDK work.
		shadowOf(ReYunWorkHandler.getInstance(ReYunConst.BusinessType.Tracking).getLooper()).idle();
	}

	private void exit() {
		Tracking.exitSdk();
		// idleFor advances the paused main looper by 500 ms, running delayed tasks that exit
		// queued within that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		shadowOf(ReYunWorkHandler.getInstance(ReYunConst.BusinessType.Tracking).getLooper()).idle();
	}

	private void setImportance(int importance) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		// Only this one process is reported, named after the app and given the chosen importance.
		process.processName = app.getPackageName();
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what AppUtil.isNetworkAvailable reads as offline.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The records the receiver took with this "what". */
	private List<JSONObject> taken(String what) {
		List<JSONObject> records = new ArrayList<>();
		try {
			for (TrackingReceiver.Received one : receiver.received()) {
				JSONObject record = new JSONObject(one.json);
				if (what.equals(record.optString("what"))) {
					records.add(record);
				}
			}
		} catch (JSONException e) {
			// A received record that is not JSON fails the test instead of being skipped.
			throw new AssertionError(e);
		}
		return records;
	}

	private String pathOf(String what) {
		for (TrackingReceiver.Received one : receiver.received()) {
			// A text match instead of a parse, relying on the compact "key":"value" form that
			// org.json writes. It returns the path of the first matching record.
			if (one.json.contains("\"what\":\"" + what + "\"")) {
				return one.path;
			}
		}
		return null;
	}

	private int stored() {
		return priorities().size();
	}

	private List<Integer> priorities() {
		List<Integer> priorities = new ArrayList<>();
		Cursor cursor = ReYunDatabaseUtil.getInstance(app, ReYunConst.BusinessType.Tracking)
				.getReadableDatabase().rawQuery("SELECT priority FROM records ORDER BY id", null);
		while (cursor.moveToNext()) {
			priorities.add(cursor.getInt(0));
		}
		cursor.close();
		return priorities;
	}

	/** Runs the main looper (paused under Robolectric) until the condition holds, 10 s at most. */
	private void await(BooleanSupplier condition) {
		// The final assertTrue turns a timeout into a test failure, unlike
		// TrackingExample.waitFor.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			runFor(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void runFor(long ms) {
		// Real time passes while the main looper is idled every 10 ms, giving the HTTP threads and
		// the work thread time to progress in between.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
