/*
 * Builds the JSON record that every tracked event starts from. createBaseJson fills in the
 * what/appid/who/when envelope and a context holding the device id, the cached advertising id and
 * the channel. createBaseJsonFull then adds device and app facts to that same context object.
 * m_adid is shared static state: it stays "" until setADID runs, so records built before then
 * carry an empty _gaid.
 */
package com.reyun.inter.tracking.common;

import android.content.Context;
import android.os.Build;

import com.reyun.inter.tracking.sdk.Tracking;
import com.reyun.inter.tracking.utils.Mysp;

import org.json.JSONException;
import org.json.JSONObject;

public class DataContextUtil {

	private static String m_adid = "";

	public static void setADID(String adid) {
		m_adid = adid;
	}

	public static String getADID() {
		return m_adid;
	}

	/**
	 * {"what", "appid", "who": the saved account, "when": local clock plus the server offset,
	 * "context": {_deviceid, _gaid, _channelid}}
	 */
	public static JSONObject createBaseJson(Context ctx, String appKey, String what) throws JSONException {
		JSONObject context = new JSONObject();
		context.put("_deviceid", CommonUtil.getDeviceID(ctx));
		context.put("_gaid", m_adid);
		context.put("_channelid", Tracking.getChannelId());

		JSONObject record = new JSONObject();
		record.put("what", what);
		record.put("appid", appKey);
		record.put("who", Mysp.GetString(ctx, Tracking.XML_LOGIN, Tracking.KEY_ACCOUNT, "unknown"));
		// Example: a clock of 1,000,000 with a stored offset of 3,600,000 gives "when" 4,600,000.
		// With no stored offset, "when" is just the device clock.
		record.put("when", System.currentTimeMillis()
				+ Mysp.GetLong(ctx, Tracking.XML_INTERVAL, Tracking.KEY_INTERVAL, 0));
		record.put("context", context);
		return record;
	}

	/**
	 * The base record plus the device and app facts that install and startup carry.
	 */
	public static JSONObject createBaseJsonFull(Context ctx, String appKey, String what) throws Exception {
		JSONObject record = createBaseJson(ctx, appKey, what);
		JSONObject context = record.getJSONObject("context");
		context.put("_manufacturer", Build.MANUFACTURER);
		context.put("_model", Build.MODEL);
		context.put("_os_version", Build.VERSION.RELEASE);
		context.put("_pkgname", CommonUtil.getPackageName(ctx));
		// getPackageInfo can throw NameNotFoundException, hence "throws Exception". A null
		// versionName makes JSONObject.put drop the key instead of storing null.
		context.put("_app_version", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		return record;
	}
}
