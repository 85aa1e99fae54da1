/*
 * Wraps one SQLite database file with insert, query, update and delete helpers over the datacache,
 * dataupdate and version tables, plus a message table that is only cleared in bulk. open() must
 * run first: it builds the helper and stores the writable handle that the data methods use, and
 * close() releases it through that helper. Writes return a row id or a count, queries hand back a
 * raw Cursor for the caller to close, and most errors are printed and swallowed rather than
 * thrown. Cache rows are scoped by user id and key, and version rows by name.
 */
package com.briritra.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class DataBaseAdapter {

	private static final String DATABASE_NAME = "miiduu_briritra.db";
	/**
	 * Passed to DbHelper as the schema version when the helper is built in open().
	 */
	private static final int DB_VERSION = 1;
	private Context mContext = null;
	/**
	 * Stays null until open() gets a writable handle. The insert and update methods check for null
	 * and log instead, but the query, delete and truncate methods use it directly.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	private DbHelper dh = null;

	public DataBaseAdapter(Context context){
		this.mContext = context;
	}
	
	/**
	 * Each call builds a new helper and replaces both fields, so calling it again reopens the
	 * database. If getWritableDatabase throws, the exception is printed and the earlier handle,
	 * possibly null, stays in place.
	 */
	public synchronized void open(){
		try{
			dh = new DbHelper(this.mContext,DATABASE_NAME,null,DB_VERSION);
			mSQLiteDatabase = dh.getWritableDatabase();
			Log.i("mdba", "open");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void close(){
		dh.close();
		Log.d("mdba", "close");
	}
	
	/**
	 * Returns 0 when no database is open or the insert throws. Otherwise it returns the new row id
	 * from SQLiteDatabase.insert, which is -1 on a failed insert. The value column is left unset.
	 */
	public Long insertVersion(String version_name,String version_number){
		 
		Long id = 0L;
		try{
			if(mSQLiteDatabase != null){
				ContentValues cv = new ContentValues();
				cv.put("version_name", version_name);
				cv.put("version_number", version_number);
				id = mSQLiteDatabase.insert("version", null, cv);
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Same as the two-argument form, but it also fills the value column of the version row.
	 */
	public Long insertVersion(String version_name,String version_number,String value){
		Long id = 0L;
		try{
			if(mSQLiteDatabase != null){
				ContentValues cv = new ContentValues();
				cv.put("version_name", version_name);
				cv.put("version_number", version_number);
				cv.put("value", value);
				id = mSQLiteDatabase.insert("version", null, cv);
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Starts a dataupdate row with its count. It always inserts, so calling it twice for one user
	 * and key leaves two rows. updateUpdateCache changes the count in place.
	 */
	public synchronized Long insertUpdateCache(Integer userId,String key,Integer count,String value){
		Long id = 0L;
		try{
			if(mSQLiteDatabase != null){
				ContentValues cv = new ContentValues();
				Log.d("httpjson", "insert");
				cv.put("user_id", userId);
				cv.put("key", key);
				cv.put("count", count);
				cv.put("value", value);
				id = mSQLiteDatabase.insert("dataupdate", null, cv);
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Always inserts and never replaces. Use insertOrUpdateUserInfo to keep a single row per user
	 * and key.
	 */
	public Long insertCache(Integer userId,String key,String value){
		Long id = 0L;
		try{
			if(mSQLiteDatabase != null){
				ContentValues cv = new ContentValues();
				cv.put("user_id", userId);
				cv.put("key", key);
				cv.put("value", value);
				id = mSQLiteDatabase.insert("datacache", null, cv);
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return id;
	}

	/**
	 * Sets group_name as well, so deleteDataCacheByGroup can later remove the row with others in
	 * the same group.
	 */
	public Long insertCache(Integer userId,String key,String value,String group){
		Long id = 0L;
		try{
			if(mSQLiteDatabase != null){
				ContentValues cv = new ContentValues();
				cv.put("user_id", userId);
				cv.put("key", key);
				cv.put("value", value);
				cv.put("group_name", group);
				id = mSQLiteDatabase.insert("datacache", null, cv);
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return id;
	}

	/**
	 * The first query failure logs, sleeps one second, reopens through open() and runs the query
	 * once more. Only InterruptedException from that retry is caught here. If the cursor is still
	 * null afterward, the finally block closes the helper. The caller owns the returned cursor.
	 */
	public Cursor getCacheValueByKey(Integer user_id,String key){
		Cursor cursor = null;
		String sql = "select * from datacache where user_id=? and  key=?";
		// String.valueOf turns a null key into the text "null", so a null key matches rows stored
		// under that literal string.
		String[] args = new String[]{String.valueOf(user_id), String.valueOf(key)};
		try{
			Log.d("sql", sql);
			cursor = mSQLiteDatabase.rawQuery(sql, args);
		}catch(Exception e){
			e.printStackTrace();
			Log.d("debug","in here");
			// retry once after reopening the database
			try{
				TimeUnit.SECONDS.sleep(1);
				open();
				cursor = mSQLiteDatabase.rawQuery(sql, args);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			finally {
				// the caller reads the cursor and closes the database itself
				if(cursor == null){
					close();
				}
			}
		}
		
		return cursor;
	}
	 
	/**
	 * Runs the same query as getUpdateCacheByKey. It returns null if rawQuery throws.
	 */
	public Cursor getNeedUpdate(Integer user_id,String key){
		Cursor cursor = null;
		
		String sql = "select * from dataupdate where user_id=? and  key=?";
		try{
			Log.d("sql", sql);
			cursor = mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(user_id), String.valueOf(key)});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cursor;
	}
	
	public Cursor getUpdateCacheByKey(Integer user_id,String key){
		Cursor cursor = null;
		
		String sql = "select * from dataupdate where user_id=? and  key=?";
		try{
			Log.d("sql", sql);
			cursor = mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(user_id), String.valueOf(key)});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cursor;
	}
	
	/**
	 * Runs the same query as getVersionNumberByVersionName and returns the whole row, so the
	 * caller chooses between the version_number and value columns.
	 */
	public Cursor getVersionValue(String version_name){
		Cursor cursor = null;
		
		String sql = "select * from version where version_name=? ";
		try{
			Log.d("sql", sql);
			cursor = mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(version_name)});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cursor;
	}
	
	public Cursor getVersionNumberByVersionName(String versionName){
		Cursor cursor = null;
		
		String sql = "select * from version where version_name=? ";
		try{
			Log.d("sql", sql);
			cursor = mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(versionName)});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return cursor;
	}
	
	/**
	 * Removes every datacache row for this user and key, including any duplicates left by
	 * insertCache.
	 */
	public void deleteDataCacheByKey(Integer user_id ,String key){
		String sql = "delete from datacache where user_id=? and key=?";
		try{
			Log.d("sql", sql);
			mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(user_id), String.valueOf(key)});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void deleteDataCacheByGroup(Integer user_id ,String group){
		String sql = "delete from datacache where user_id=? and group_name=?";
		try{
			Log.d("sql", sql);
			mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(user_id), String.valueOf(group)});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public synchronized void deleteUpdateCacheByKey(Integer user_id ,String key){
		String sql = "delete from dataupdate where user_id=? and key=?";
		try{
			Log.d("sql", sql);
			mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(user_id), String.valueOf(key)});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public synchronized void deleteVersionByKey(String versionName){
		String sql = "delete from version where version_name=?";
		try{
			Log.d("sql", sql);
			mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(versionName)});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches on key alone, so each user's datacache row with this key gets the new value.
	 */
	public void updateDataCache(String key,String value){
		String sql = null;
		try{
			if(mSQLiteDatabase != null){
				sql = "update datacache set value=? where key=?";
				Log.d("sql", sql);
				mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(value), String.valueOf(key)});
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The count is bound as its text form. For example, a count of 3 is sent as "3".
	 */
	public void updateUpdateCache(Integer user_id,String key,Integer count){
		String sql = null;
		try{
			if(mSQLiteDatabase != null){
				sql = "update dataupdate set count=? where user_id=? and key=?";
				Log.d("getall", sql);
				mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(count), String.valueOf(user_id), String.valueOf(key)});
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Changes only version_number. A name with no row is a no-op, so insertVersion must run first.
	 */
	public void updateVersion(String version_name,String version_number){
		String sql = null;
		try{
			if(mSQLiteDatabase != null){
				sql = "update version set version_number=? where version_name=?";
				Log.d("sql", sql);
				mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(version_number), String.valueOf(version_name)});
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public synchronized void updateVersionValue(String version_name,String value){
		String sql = null;
		try{
			if(mSQLiteDatabase != null){
				sql = "update version set value=? where version_name=?";
				Log.d("sql", sql);
				mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(value), String.valueOf(version_name)});
			}else{
				Log.d("db","db failed");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Checks for an existing user and key row first. If one or more exist, it updates all of them
	 * and returns the number of rows changed. Otherwise it inserts and returns the new row id, or
	 * -1 on failure. With a null groupname, an update leaves group_name as it was. Exceptions are
	 * not caught here.
	 */
	public Long insertOrUpdateUserInfo(String userId,String key,String value,String groupname){
        Long id = 0L;
        Cursor cursor = mSQLiteDatabase.rawQuery("select * from datacache where user_id=? and key=?", new String[]{userId, key});

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("key", key);
        values.put("value",value);
        if(groupname!=null){
            values.put("group_name",groupname);
        }

        if (cursor.getCount() >= 1)
        {
            int m = mSQLiteDatabase.update("datacache", values , "user_id=? and key=?", new String[]{userId, key});
            id = Long.valueOf(m);
        }
        else
        {
            id = mSQLiteDatabase.insert("datacache", null, values);
        }
        // The lookup cursor is only needed for its count, so it is closed before returning either
        // branch's result.
        cursor.close();
        return id;
    }

    /**
     * Runs the four deletes in order. If one throws, the remaining tables are left as they are.
     * For example, a failure on message leaves version and dataupdate untouched.
     */
    public void trancateAllTables(){
        String datacacheTranc = "delete from datacache";
        String messageTranc = "delete from message";
        String versionTranc = "delete from version";
        String dataupdateTranc = "delete from dataupdate";

        try {
            mSQLiteDatabase.execSQL(datacacheTranc);
            mSQLiteDatabase.execSQL(messageTranc);
            mSQLiteDatabase.execSQL(versionTranc);
            mSQLiteDatabase.execSQL(dataupdateTranc);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
