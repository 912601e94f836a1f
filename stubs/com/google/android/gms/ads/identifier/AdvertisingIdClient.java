/*
 * A plain stand-in of Play services' AdvertisingIdClient (an ad service, not rebuilt here), with only
 * what CommonUtil.getADID calls: one random id per process. It lives on the test class path only.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

	private static final String ID = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info();
	}

	public static class Info {
		public String getId() {
			return ID;
		}
	}
}
