/*
 * Static helpers shared across the tracking code: logging gated by debug mode, fallbacks for null
 * or empty strings, device and process lookups, permission checks, and the check and copy of
 * caller-supplied map entries into a record's "context" object. getPackageName and getDeviceID
 * both go through checkStringValue, so a null or empty platform answer becomes "unknown", with a
 * warning that shows only in debug mode. AddMapToJSONObject checks no keys, so a caller key such
 * as "_gaid" would overwrite the field createBaseJson set. checkMapsKey is the check that rejects
 * such keys before the copy.
 */
package com.reyun.inter.tracking.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

	private static final String UNKNOWN = "unknown";

	public static void printLog(String tag, String msg) {
		if (ReYunConst.DebugMode) {
			Log.d(tag, msg);
		}
	}

	public static void printWarningLog(String tag, String msg) {
		if (ReYunConst.DebugMode) {
			Log.w(tag, msg);
		}
	}

	/**
	 * Unlike the two methods above, this does not depend on DebugMode, so errors are logged in
	 * every build.
	 */
	public static void printErrLog(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Any non-empty key passes, including one made only of spaces.
	 */
	public static boolean checkAppid(String appKey) {
		return appKey != null && !"".equals(appKey);
	}

	/**
	 * Null and "" both give defaultValue. Any other string is returned unchanged, including a
	 * blank one.
	 */
	public static String checkStringValue(String value, String defaultValue, String warning) {
		if (value == null || "".equals(value)) {
			printWarningLog("CommonUtil", warning);
			return defaultValue;
		}
		return value;
	}

	public static String getPackageName(Context ctx) {
		return checkStringValue(ctx.getPackageName(), UNKNOWN, "getPackageName: no package name");
	}

	/**
	 * The name of the running process with this pid, null when none is found.
	 */
	public static String getProcessName(Context ctx, int pid) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// A missing ActivityManager, a null process list and a pid that matches no entry all lead
		// to the null result.
		List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}

	public static String getDeviceID(Context ctx) {
		return checkStringValue(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID),
				UNKNOWN, "getDeviceID: no ANDROID_ID");
	}

	/**
	 * Google's advertising id, reached by reflection since the app brings Play services; "" when
	 * they are absent or the call fails. Blocks, so it is called off the main thread.
	 */
	public static String getADID(Context ctx) {
		try {
			Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			// A static call, invoked with a null receiver. A missing class, a missing method, or
			// an exception inside the call (wrapped as InvocationTargetException) all land in the
			// catch below.
			Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, ctx);
			Object id = info.getClass().getMethod("getId").invoke(info);
			return id == null ? "" : id.toString();
		} catch (Throwable e) {
			printWarningLog("CommonUtil", "getADID failed: " + e);
			return "";
		}
	}

	public static boolean checkPermissions(Context ctx, String permission) {
		// A null context counts as not granted instead of throwing.
		return ctx != null && ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Null when every key is fine, else the first bad key: null, empty, or beginning with "_",
	 * which the SDK keeps for its own context fields.
	 */
	public static String checkMapsKey(Map<String, Object> map) {
		if (map != null) {
			for (String key : map.keySet()) {
				// Example: for keys {"level", "_gaid"} the result is "_gaid". A null key comes
				// back as the text "null" through String.valueOf, so any non-null result means a
				// bad key. When several keys are bad, the map's iteration order decides which one
				// is reported.
				if (key == null || "".equals(key) || key.startsWith("_")) {
					return String.valueOf(key);
				}
			}
		}
		return null;
	}

	public static void AddMapToJSONObject(Map<String, Object> map, JSONObject record) throws JSONException {
		if (map != null) {
			// Throws JSONException when the record has no "context" object. Entries replace
			// context fields of the same name, including the ones createBaseJson wrote.
			JSONObject context = record.getJSONObject("context");
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				context.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
