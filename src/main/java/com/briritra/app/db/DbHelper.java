/*
 * Builds the app's local SQLite schema through Android's SQLiteOpenHelper. Opening a database with
 * getWritableDatabase or getReadableDatabase triggers onCreate, which runs the table and index
 * statements held in the constants here. The four tables are message, version, dataupdate and
 * datacache, each keyed by an autoincrement _id and indexed on group_id, user_id, version_name or
 * key. Callers choose the file name and version through either constructor.
 */
package com.briritra.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper{

	private static final String DATABASE_NAME = "miiduu_briritra.db";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Name, cursor factory and version go straight to SQLiteOpenHelper, which opens nothing until
	 * a database is requested.
	 */
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, String createSql, String updateSql) {
		super(context, name, factory, version);
	}
	
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version){
		super(context, name, factory, version);
	}
	
	/**
	 * Every message column besides _id is NOT NULL, so an insert must supply group_id, user_id,
	 * content, type, otherinfo and addtime.
	 */
	public static final String MESSAGE_CREATE = "CREATE TABLE message" +
			" (_id INTEGER primary key autoincrement," +
			"group_id INTEGER NOT NULL," +
			"user_id INTEGER NOT NULL," +
			"content TEXT NOT NULL," +
			"type TEXT NOT NULL," +
			"otherinfo TEXT NOT NULL," +
			"addtime TEXT NOT NULL);";
	
	public static final String MESSAGE_GROUPID_INDEX_CREATE = "CREATE index message_groupid_index on message(group_id);";
	public static final String MESSAGE_USERID_INDEX_CREATE = "CREATE index message_userid_index on message(user_id);";
	
	public static final String VERSION_CREATE = "CREATE TABLE version" +
			" (_id INTEGER primary key autoincrement," +
			"version_name TEXT NOT NULL," +
			"version_number INTEGER NOT NULL," +
			"value TEXT);";
	
	public static final String VERSION_VERSIONNAME_INDEX_CREATE = "CREATE index version_versionname_index on version(version_name);";
	
	/**
	 * value may be null, while user_id, key and count are required.
	 */
	public static final String DATAUPDATE_CREATE = "CREATE TABLE dataupdate" +
			" (_id INTEGER primary key autoincrement," +
			"user_id INTEGER NOT NULL," +
			"key TEXT NOT NULL," +
			"count INTEGER NOT NULL," +
			"value TEXT);";
	
	public static final String DATAUPDATE_KEY_INDEX_CREATE = "CREATE index dataupadate_key_index on dataupdate(key);";
	public static final String DATAUPDATE_USERID_INDEX_CREATE = "CREATE index dataupadate_userid_index on dataupdate(user_id);";
	
	/**
	 * value and group_name may be null in cached rows, and user_id and key are required.
	 */
	public static final String DATACACHE_CREATE = "CREATE TABLE datacache" +
			" (_id INTEGER primary key autoincrement," +
			"user_id INTEGER NOT NULL," +
			"key TEXT NOT NULL," +
			"value TEXT," +
			"group_name TEXT);";
	
	public static final String DATACACHE_KEY_INDEX_CREATE = "CREATE index datacache_key_index on datacache(key);";
	public static final String DATACACHE_USERID_INDEX_CREATE = "CREATE index datacache_userid_index on datacache(user_id);";
	
	/**
	 * Runs inside the helper's transaction, so a failing statement rolls back the whole schema.
	 * Each table is created before its indexes because CREATE INDEX needs the table to exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase _db) {
		_db.execSQL(MESSAGE_CREATE);
		_db.execSQL(MESSAGE_GROUPID_INDEX_CREATE);
		_db.execSQL(MESSAGE_USERID_INDEX_CREATE);
		
		_db.execSQL(VERSION_CREATE);
		_db.execSQL(VERSION_VERSIONNAME_INDEX_CREATE);
		
		_db.execSQL(DATAUPDATE_CREATE);
		_db.execSQL(DATAUPDATE_KEY_INDEX_CREATE);
		_db.execSQL(DATAUPDATE_USERID_INDEX_CREATE);
		
		_db.execSQL(DATACACHE_CREATE);
		_db.execSQL(DATACACHE_KEY_INDEX_CREATE);
		_db.execSQL(DATACACHE_USERID_INDEX_CREATE);
		Log.d("in oncreate","in db oncreateeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
	}

	/**
	 * SQLiteOpenHelper calls this when the requested version is higher than the one stored in the
	 * file; here it only logs, so existing tables keep their columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
		Log.d("in oncreate","in db onupgradeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
	}

}
