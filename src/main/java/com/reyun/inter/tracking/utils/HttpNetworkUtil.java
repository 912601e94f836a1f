/*
 * Routing layer over ReYunHttp: each call joins ReYunConst.BaseUrl, read at the moment of the
 * call, with the path. It then hands the request to ReYunHttp.request, which answers the listener
 * on its own thread. get passes a null body, so it becomes a GET. postBatchJson sends exactly the
 * same POST as postJson.
 */
package com.reyun.inter.tracking.utils;

import android.content.Context;

import com.reyun.inter.tracking.common.ReYunConst;

import org.json.JSONObject;

/**
 * Requests to the receiver: ReYunConst's base address plus the path.
 */
public class HttpNetworkUtil {

	public static void get(Context ctx, String path, ReYunHttp.IReYunHttpListener listener,
						   ReYunConst.BusinessType type) {
		ReYunHttp.request(ReYunConst.BaseUrl + path, null, listener);
	}

	public static void postJson(Context ctx, String path, JSONObject json, ReYunHttp.IReYunHttpListener listener,
								ReYunConst.BusinessType type) {
		ReYunHttp.request(ReYunConst.BaseUrl + path, json, listener);
	}

	public static void postBatchJson(Context ctx, String path, JSONObject json, ReYunHttp.IReYunHttpListener listener,
									 ReYunConst.BusinessType type) {
		postJson(ctx, path, json, listener, type);
	}
}
