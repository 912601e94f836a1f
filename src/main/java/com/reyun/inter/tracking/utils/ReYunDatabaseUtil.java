/*
 * SQLite queue of records waiting to be delivered. insert adds a row. queryDataFromWithLimit reads
 * the oldest rows into one JSON array together with their ids. deleteFromById removes a row once
 * it has been accepted. getInstance keeps one helper per type, built on the application context,
 * and every data method is synchronized on that helper, so inserts, queries and deletes from
 * different threads never overlap.
 */
package com.reyun.inter.tracking.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.reyun.inter.tracking.common.ReYunConst;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite store of the records waiting to be sent, one database per business type.
 */
public class ReYunDatabaseUtil extends SQLiteOpenHelper {

	private static final String TABLE = "records";
	private static final Map<ReYunConst.BusinessType, ReYunDatabaseUtil> instances =
			new EnumMap<>(ReYunConst.BusinessType.class);

	public static class QueryData {
		/**
		 * JSON array text of the queried records; "[]" when the table is empty.
		 */
		public String jsonStr;
		/**
		 * Row ids as strings, index-aligned with the array, for passing to deleteFromById.
		 */
		public List<String> idList;
	}

	private ReYunDatabaseUtil(Context ctx, ReYunConst.BusinessType type) {
		// Example: BusinessType.Tracking gives "reyun_tracking.db". Version 1 means onCreate runs
		// only when that file does not exist yet.
		super(ctx, "reyun_" + type.name().toLowerCase() + ".db", null, 1);
	}

	public static synchronized ReYunDatabaseUtil getInstance(Context ctx, ReYunConst.BusinessType type) {
		ReYunDatabaseUtil dbUtil = instances.get(type);
		if (dbUtil == null) {
			// The application context is kept instead of the caller's, so the long-lived singleton
			// holds no Activity.
			dbUtil = new ReYunDatabaseUtil(ctx.getApplicationContext(), type);
			instances.put(type, dbUtil);
		}
		return dbUtil;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "value" holds the record's JSON as UTF-8 bytes, which is how queryDataFromWithLimit
		// decodes it. The AUTOINCREMENT id gives insertion order.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " what TEXT, value BLOB, priority INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized long insert(ContentValues values) {
		// Returns the new row id, or -1 when SQLite reports that the insert failed.
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * The oldest rows, whatever their priority: their records as a JSON array text and their ids,
	 * in the same order.
	 */
	public synchronized QueryData queryDataFromWithLimit(int limit) throws Exception {
		QueryData data = new QueryData();
		data.idList = new ArrayList<>();
		JSONArray records = new JSONArray();
		// Sorts by id ascending with limit as the LIMIT clause, so the oldest rows come first and
		// priority is never read. Example: ids 3, 5 and 9 with limit 2 give idList ["3", "5"].
		Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "value"},
				null, null, null, null, "id", String.valueOf(limit));
		try {
			while (cursor.moveToNext()) {
				data.idList.add(cursor.getString(0));
				// A row whose value is not valid JSON throws here; the finally still closes the
				// cursor, but the whole query fails instead of skipping that row.
				records.put(new JSONObject(new String(cursor.getBlob(1), "utf-8")));
			}
		} finally {
			cursor.close();
		}
		data.jsonStr = records.toString();
		return data;
	}

	public synchronized void deleteFromById(String id) {
		// Deleting an id that is not present changes nothing.
		getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
	}
}
