/*
 * Opens the settings database through SQLiteOpenHelper. The helper runs onCreate only when the
 * database file is missing, so the table and its seeded row are made once, and later launches read
 * the stored answer.
 */
package com.jalvolin.magicphotoeffects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's settings database. The table config holds one row, idconfig '1', whose column policy
 * stores whether the privacy policy was accepted.
 */
public class DBApp extends SQLiteOpenHelper {

	public DBApp(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE config (idconfig TEXT, policy TEXT)");
		// The row starts as not accepted, so the dialog shows on the first launch and Accept's
		// update finds it.
		db.execSQL("INSERT INTO config (idconfig, policy) VALUES (?, ?)", new Object[] { "1", "false" });
	}

	/**
	 * The body is empty, so raising the version passed to the constructor leaves the table as it
	 * is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
