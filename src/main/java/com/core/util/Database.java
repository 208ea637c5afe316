package com.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.common.util.data.ActionRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** An SQLite database whose tables keep JSON records, each with an optional unique name. */
public final class Database {
	private final SQLiteDatabase db;

	private Database(SQLiteDatabase db) {
		this.db = db;
	}

	public static Database open(Context context, String name) {
		return new Database(context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null));
	}

	public Table getTable(String name) {
		return new Table(name);
	}

	public final class Table {
		private final String name;

		Table(String name) {
			this.name = name;
			db.execSQL("CREATE TABLE IF NOT EXISTS \"" + name
					+ "\" (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, data TEXT)");
		}

		/** On, each write reaches the disk before it returns. */
		public void setAutoSave(boolean autoSave) {
			db.execSQL("PRAGMA synchronous=" + (autoSave ? "FULL" : "OFF"));
		}

		/** Adds the record, replacing the one of the same name; answers its id. */
		public long insert(String recordName, JSONObject data) {
			ContentValues values = new ContentValues();
			values.put("name", recordName);
			values.put("data", data.toString());
			return db.insertWithOnConflict("\"" + name + "\"", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}

		/** The records of that name, or all of them when it is null; a limit of 0 is none. */
		public List<ActionRecord> query(String recordName, boolean newestFirst, int limit) {
			List<ActionRecord> records = new ArrayList<>();
			Cursor c = db.query("\"" + name + "\"", new String[] { "name", "data" },
					recordName == null ? null : "name = ?",
					recordName == null ? null : new String[] { recordName },
					null, null, newestFirst ? "id DESC" : "id", limit > 0 ? String.valueOf(limit) : null);
			try {
				while (c.moveToNext()) {
					records.add(new ActionRecord(c.getString(0), new JSONObject(c.getString(1))));
				}
			} catch (JSONException e) {
				ErrorLogger.logError(e);
			} finally {
				c.close();
			}
			return records;
		}
	}
}
