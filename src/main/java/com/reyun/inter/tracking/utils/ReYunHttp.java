/*
 * HTTP client in which each request gets its own daemon thread. That thread opens an
 * HttpURLConnection, writes an optional JSON body, reads the response text and calls one listener
 * method. The listener therefore runs off the main thread and must post back before touching
 * main-thread-only state. Because the threads are daemons, requests still in flight do not keep
 * the JVM alive.
 */
package com.reyun.inter.tracking.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * HTTP client: each request runs on a thread of its own and answers its listener there.
 */
public class ReYunHttp {

	private static final int TIMEOUT_MS = 15000;

	public interface IReYunHttpListener {
		void onFailure(Throwable exception, String responseBody);

		void onSuccess(int respCode, JSONObject responseBody);
	}

	/**
	 * GETs the url when body is null, else POSTs body as JSON. A 2xx answer with a JSON body goes
	 * to onSuccess; anything else, or an exception, to onFailure.
	 */
	public static void request(final String url, final JSONObject body, final IReYunHttpListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Declared outside the try so that onFailure receives the body of a non-2xx
				// answer, such as the text of a 500 error page.
				String text = null;
				JSONObject json;
				int code;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					if (body != null) {
						// setDoOutput switches the HttpURLConnection request from GET to POST.
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream out = conn.getOutputStream();
						out.write(body.toString().getBytes("utf-8"));
						out.close();
					}
					code = conn.getResponseCode();
					// Codes below 400 read the normal stream, others the error stream. The error
					// stream may be null when the server sent no body.
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					text = in == null ? null : readText(in);
					conn.disconnect();
					// Example: a 404 reads the error text, throws "HTTP 404", and onFailure gets
					// that text. A 204, or any 2xx with an empty or non-JSON body, passes this
					// check but fails to parse below, so it also ends in onFailure.
					if (code / 100 != 2) {
						throw new Exception("HTTP " + code);
					}
					json = new JSONObject(text);
				} catch (Exception e) {
					listener.onFailure(e, text);
					return;
				}
				// Called outside the try, so an exception thrown by onSuccess is never reported
				// back as onFailure.
				listener.onSuccess(code, json);
			}
		}, "ReYunHttp");
		thread.setDaemon(true);
		thread.start();
	}

	private static String readText(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4096-byte chunks until read returns -1. Decoding as UTF-8 only after all bytes
		// are in keeps a multi-byte character from being split across chunks.
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("utf-8");
	}
}
