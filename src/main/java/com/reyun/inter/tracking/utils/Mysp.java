/*
 * Static reads and writes of strings and longs in private SharedPreferences files named by the
 * caller. Writes use apply, so they reach memory at once and disk later, and a read in the same
 * process sees the new value immediately. Reading a key stored as another type throws
 * ClassCastException.
 */
package com.reyun.inter.tracking.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by file name.
 */
public class Mysp {

	private static SharedPreferences sp(Context ctx, String file) {
		return ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static void AddString(Context ctx, String file, String key, String value) {
		sp(ctx, file).edit().putString(key, value).apply();
	}

	public static String GetString(Context ctx, String file, String key, String defValue) {
		return sp(ctx, file).getString(key, defValue);
	}

	public static void AddLong(Context ctx, String file, String key, long value) {
		sp(ctx, file).edit().putLong(key, value).apply();
	}

	public static long GetLong(Context ctx, String file, String key, long defValue) {
		return sp(ctx, file).getLong(key, defValue);
	}
}
