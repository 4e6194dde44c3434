/*
 * Creates and versions the local SQLite database that holds the expense table, taking the table's
 * name and schema from ExpenseDBAdapter.
 */
package com.melriro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "melriRo";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ExpenseDBAdapter.DATABASE_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the expense table with all its rows and recreates it empty;
		// ExpenseDBAdapter.deleteAll uses this to clear the data.
		db.execSQL("DROP TABLE IF EXISTS " + ExpenseDBAdapter.DATABASE_TABLE_EXPENSE);
		onCreate(db);
	}
}
