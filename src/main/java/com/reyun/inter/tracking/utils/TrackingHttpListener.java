/*
 * HTTP callback for one stored record, identified by its row id. A transport failure or non-2xx
 * answer only logs a warning. A 2xx JSON answer either leads to Tracking.deleteRecordFromDatabase
 * or, when refused, to an error log. In every case except acceptance the row stays in the database
 * for a later batch send.
 */
package com.reyun.inter.tracking.utils;

import android.content.Context;

import com.reyun.inter.tracking.common.CommonUtil;
import com.reyun.inter.tracking.sdk.Tracking;

import org.json.JSONObject;

/**
 * Answers the post of one stored record: status 0 deletes its row, anything else leaves it for the
 * heartbeat's batch.
 */
public class TrackingHttpListener implements ReYunHttp.IReYunHttpListener {

	private static final String TAG = "TrackingIO";
	private final String what;
	private final long rid;

	public TrackingHttpListener(String what, Context ctx, long rid) {
		this.what = what;
		this.rid = rid;
	}

	@Override
	public void onFailure(Throwable exception, String responseBody) {
		CommonUtil.printWarningLog(TAG, what + " not sent, kept for the heartbeat: " + exception + " " + responseBody);
	}

	@Override
	public void onSuccess(int respCode, JSONObject responseBody) {
		// isNull is true both for a missing key and for a JSON null, so {} and {"status":null} are
		// refusals. optInt coerces a string, so {"status":"0"} counts as accepted.
		if (responseBody.isNull("status") || responseBody.optInt("status") != 0) {
			CommonUtil.printErrLog(TAG, what + " refused, kept for the heartbeat: " + responseBody);
			return;
		}
		Tracking.deleteRecordFromDatabase(rid);
	}
}
