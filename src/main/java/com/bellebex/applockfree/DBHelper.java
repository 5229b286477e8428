/*
 * Stores the package names of protected apps in a single SQLite table and reads them back as a
 * list or a count. add skips names on a built-in exclusion list and deletes any existing row
 * before inserting, so each name is stored at most once. Each method opens the writable database,
 * works inside a transaction and closes it again. Because the methods are synchronized, calls on
 * one helper instance cannot interleave.
 */
package com.bellebex.applockfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
 * Database class for the protected APP list.
 * 
 * Main work is 1. Save APP names to DB. 2. Get APP names from DB.
 */

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * onCreate writes the table name literally in its CREATE statement, so the two must change
	 * together.
	 */
	private static final String TABLE = "p"; // table name
	/**
	 * Package names that add refuses to store; it is filled per instance in the constructor.
	 */
	private List<String> whiteList;

	public DBHelper(Context context) {
		// onUpgrade is empty, so raising this version number leaves the existing table unchanged.
		super(context, "process", null, 1);
		whiteList = new ArrayList<String>();
		whiteList.add("com.bellebex.protectpro");
		whiteList.add("com.bellebex.protectdemo12");
		whiteList.add("com.android.launcher");
		whiteList.add("com.bellebex.protect");
		whiteList.add("com.bellebex.applockfree");
		whiteList.add("com.bellebex.applockpro");

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db
				.execSQL("CREATE TABLE p (_id integer primary key autoincrement, pkg text)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/*
	 * Add APP name to db
	 */
	public synchronized void add(String pkg) {
		// Excluded names return before any database access, so a row already holding such a name
		// is not removed here.
		if (whiteList.contains(pkg))
			return;
		// Deleting first keeps one row per name: adding the same name twice leaves one row. remove
		// opens and closes the database in its own transaction.
		remove(pkg);
		ContentValues cv = new ContentValues();
		cv.put("pkg", pkg);
		SQLiteDatabase db = getWritableDatabase();

		try {
			db.beginTransaction();
			db.insert(TABLE, null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception e) {
			Log.e("carrot", "error in add pkg", e);
		} finally {
			// Closes the database if an exception skipped the close inside try.
			if (db.isOpen())
				db.close();
		}

	}

	/*
	 * Remove APP name from DB.
	 */
	public synchronized void remove(String pkg) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			db.delete(TABLE, "pkg = ?", new String[] { pkg });
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception e) {
			Log.e("carrot", "error in remove pkg", e);
		} finally {
			if (db.isOpen())
				db.close();
		}
	}

	/*
	 * Return APP names in db 
	 */
	public synchronized ArrayList<String> getPkgList() {
		ArrayList<String> array = new ArrayList<String>();
		array.clear();
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			Cursor cur = db.query(TABLE, null, null, null, null, null, null);
			// On an empty table moveToFirst is false and an empty list is returned. If an
			// exception occurs, the names read so far are returned.
			if (cur.moveToFirst()) {
				int CIndex = cur.getColumnIndex("pkg");
				do {
					array.add(cur.getString(CIndex));
				} while (cur.moveToNext());
			}
			cur.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

		} catch (Exception e) {
			Log.e("carrot", "getList", e);
		}
		return array;
	}

	/*
	 * Used to return number of apps
	 */
	public synchronized int count() {
		int result = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			Cursor cur = db.query(TABLE, null, null, null, null, null, null);
			if (cur.moveToFirst()) {
				// The result stays 0 for an empty table. The transaction is ended without being
				// marked successful, but nothing is written here.
				result = cur.getCount();
			}
			cur.close();
			db.endTransaction();
			db.close();

		} catch (Exception e) {
			Log.e("carrot", "getList", e);
		}
		return result;
	}
}
