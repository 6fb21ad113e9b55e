package org.dmfs.webcal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


/**
 * The database of the subscribed feeds: one row per feed URI in the table <code>webcals</code>, with the file its data is cached in and what the
 * last download and check of the feed told.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private final static String DATABASE_NAME = "webcals.db";

	private final static int DATABASE_VERSION = 1;


	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE webcals (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT NOT NULL UNIQUE, data_file TEXT, display_name TEXT, "
			+ "data_file_etag TEXT, last_download INTEGER, last_head INTEGER, expiry_time INTEGER, refresh_rate INTEGER, account_name TEXT, "
			+ "account_type TEXT, managed INTEGER)");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
