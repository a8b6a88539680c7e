/*
 * Keeps a small SQLite cache in one database file with two tables: config, which maps a name to a
 * text value, and profilepics, which holds photo bytes keyed by pid. Each public static method
 * wraps its work in an AsyncTask subclass, but all of them except fetchCachedPhotos call
 * doInBackground directly, so the query runs on the caller's thread and onPostExecute never runs
 * for those calls. Every task body that touches the database holds the shared LOCK and opens the
 * writable database from the one shared helper. getValue, getLongValue and getDeviceId all read
 * through GetValueTask, while storeValue and deleteValue write through their own tasks.
 */
package com.telleria.circlehome.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import app.support.Logger;

import com.telleria.circlehome.utils.Validation;

import java.util.ArrayList;

public class CacheDatabase extends SQLiteOpenHelper {

	private static final String TAG = CacheDatabase.class.getCanonicalName();
	
	private static final String DB_NAME = "CircleMedia.db";

	/**
	 * Created lazily by getInstance and then shared by every task, so all of them open the same
	 * database file.
	 */
	private static CacheDatabase instance = null;
	
	/**
	 * Serialises the reset, read, write and delete task bodies so none of them overlaps another on
	 * the shared helper.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Returns the shared helper, building it from the first context passed in; once it exists,
	 * later contexts are ignored.
	 */
	static public CacheDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDatabase(context);
		}
		return instance;
	}
	
	private CacheDatabase(Context context) {
		// Opens version 1 with the default cursor factory; onUpgrade is only invoked if this
		// number is raised.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates both tables on first open. ResetTablesTask repeats the same statements, so any
		// schema change must be made in both places.
		db.execSQL("CREATE TABLE IF NOT EXISTS config (name TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS profilepics (pid TEXT PRIMARY KEY, photobytes BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}
	
	/**
	 * Drops and recreates both tables, which wipes every config entry and cached photo;
	 * resetConfig runs it synchronously.
	 */
	static private class ResetTablesTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {
			synchronized (LOCK) {
			Context context = params[0];
			CacheDatabase db = CacheDatabase.getInstance(context);
			SQLiteDatabase dbw = db.getWritableDatabase();
			dbw.execSQL("DROP TABLE IF EXISTS config");
			dbw.execSQL("CREATE TABLE IF NOT EXISTS config (name TEXT PRIMARY KEY, value TEXT)");
			dbw.execSQL("DROP TABLE IF EXISTS profilepics");
			dbw.execSQL("CREATE TABLE IF NOT EXISTS profilepics (pid TEXT PRIMARY KEY, photobytes BLOB)");
			dbw.close();
			return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Carries the context, key and value into a value task; GetValueTask writes the looked-up
	 * value back through setValue.
	 */
	static private class ValueRequest {
		private Context context = null;
		public Context getContext() {
			return context;
		}
		private String key = null;
		public String getKey() {
			return key;
		}
		private String value = null;
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		
		public ValueRequest(Context context, String key, String value) {
			this.key = key;
			this.value = value;
			this.context = context;
		}		
	}
	
/**
 * Receives a task result in onPostExecute; only FetchCachedPhotosTask is given a callback, through
 * its constructor.
 */
public static interface ResultCallback<T> {
		
		void onResult(T result);

	}
   
/**
 * Takes the part of the stored token before its first hyphen: token "ab12-cd34-ef" gives "ab12",
 * and a token with no hyphen is returned whole. With no stored token it logs a warning and returns
 * an empty string.
 */
public static String getDeviceId(Context context) {		
	String token = getValue(context, "token");
	if (token == null) {
		Logger.logWarn(TAG, "Requested device ID from token without stored token");
		return "";
	}
	String deviceId = token.split("-")[0];
	Logger.logDebug(TAG, "device id: " + deviceId);
	return deviceId;
}

public static String getValue(Context context, String key){
	return getValue(context, key,null);
}

/**
 * Reads one config entry by name and returns valueIfNull when the key or context is null or no row
 * exists.
 */
public static String getValue(Context context, String key, String valueIfNull){
	String value = null;
	String result = null;
	
	if (key == null) {
		Logger.logWarn(TAG, "getValue Tried to access DB using null key");	
		return valueIfNull;
	}

	if (context == null) {
		Logger.logWarn(TAG, "getValue Tried to access DB using null context");
		return valueIfNull;
	}
	// The task body runs synchronously on the calling thread.
	GetValueTask c = new GetValueTask();
	ValueRequest args = new ValueRequest(context, key, value);
	result = c.doInBackground(args);
	Logger.logDebug(TAG, String.format("getValue(%s)", key));
	// Maps a missing row to the caller's fallback: getValue(ctx, "k", "0") with no row named k
	// returns "0".
	return (result == null) ? valueIfNull : result;
}

	static private class GetValueTask extends AsyncTask<ValueRequest, Integer, String> {

		private ResultCallback callback = null;
		
		@Override
		protected String doInBackground(ValueRequest... params) {
			synchronized (LOCK) {
				ValueRequest request = params[0];
				Context context = request.getContext();
				String key = request.getKey();
				
				CacheDatabase instance = CacheDatabase.getInstance(context);
				SQLiteDatabase dbw = instance.getWritableDatabase();

				// Looks up the row whose name equals key. Because name is the primary key, at most
				// one row matches and the DESC order has no effect.
				Cursor cc = dbw.query("config", new String[] { "name", "value" },
						"name=?",
						new String[] { key }, null, null, "name DESC");

				// With no match, the request value is cleared and null is returned.
				if (cc.getCount() <= 0) {
					Logger.logDebug(TAG, "No value for " + key);		
					request.setValue(null);
					cc.close();
					return null;
				} else {
					// Reads the value column of the single matching row.
					cc.moveToFirst();
					request.setValue(cc.getString(cc.getColumnIndex("value")));
				}

				cc.close();
				dbw.close();

				return request.getValue();
			}
		}
		
		@Override
	     protected void onPostExecute(String result) {
	       super.onPostExecute(result);
	       if (callback != null) {
	    	   callback.onResult(result);
	       }
	     }

	}
	
	static private class DeletePhotoTask extends AsyncTask<PhotoRequest, Void, Integer> {

		private ResultCallback callback = null;
		private int deletedCount = 0;

		@Override
		protected Integer doInBackground(PhotoRequest... params) {
			synchronized (LOCK) {
				PhotoRequest request = params[0];

				CacheDatabase instance = CacheDatabase.getInstance(request.getContext());
				SQLiteDatabase dbw = instance.getWritableDatabase();

				// Removes the cached photo for the pid held in the request key; the count is 0
				// when no row had that pid.
				deletedCount = dbw.delete("profilepics", "pid=?",
						new String[] { params[0].getKey()});
				
				Logger.logDebug(TAG, "DeletePhotoTask deleted count=" + deletedCount);

				dbw.close();

				return deletedCount;
			}
		}
		
		@Override
	     protected void onPostExecute(Integer result) {
	       super.onPostExecute(result);
	       if (callback != null) {
	    	   callback.onResult(result);
	       }
	     }

	}

	/**
	 * Deletes synchronously on the caller's thread and discards the deleted count.
	 */
	static public void deletePhoto(Context context, String pid) {
		DeletePhotoTask c = new DeletePhotoTask();
		c.doInBackground(new PhotoRequest(context, pid, null));
	}
	
	static private class StorePhotoTask extends AsyncTask<PhotoRequest, Integer, Long> {

		private ResultCallback callback = null;

		@Override
		protected Long doInBackground(PhotoRequest... params) {
			return null;
		}
		
		@Override
	     protected void onPostExecute(Long result) {
	       super.onPostExecute(result);
	       if (callback != null) {
	    	   callback.onResult(result);
	       }
	     }

	}
	
	/**
	 * Carries the context, the pid key and the photo bytes into a photo task.
	 */
	static private class PhotoRequest {
		private Context context = null;
		public Context getContext() {
			return context;
		}
		private String key = null;
		public String getKey() {
			return key;
		}
		private byte[] bytes = null;
		
		public PhotoRequest(Context context, String key, byte[] bytes) {
			this.key = key;
			this.bytes = bytes;
			this.context = context;
		}		
	}
	
	static public void storePhoto(Context context, String pid, byte[] png) {
		StorePhotoTask c = new StorePhotoTask();
		c.doInBackground(new PhotoRequest(context, pid, png));
	}

	/**
	 * Loads the cached profiles from CacheMediator on a background thread and hands them to the
	 * callback on the UI thread through onPostExecute.
	 */
	static private class FetchCachedPhotosTask extends AsyncTask<Context, Integer, ArrayList<CircleProfile>> {
		
		private ResultCallback<ArrayList<CircleProfile>> callback = null;
		
		public FetchCachedPhotosTask(ResultCallback<ArrayList<CircleProfile>> callback) {
			this.callback = callback;
		}
		
		@Override
		protected ArrayList<CircleProfile> doInBackground(Context... params) {
			return CacheMediator.getInstance().getCachedProfiles();
		}
		
		@Override
	     protected void onPostExecute(ArrayList<CircleProfile> result) {
	       super.onPostExecute(result);
	       if (callback != null) {
	    	   callback.onResult(result);
	       }
	     }
	}
	
	/**
	 * Unlike the other helpers, this one runs asynchronously through execute, so it returns true
	 * at once, before the callback fires.
	 */
	static public boolean fetchCachedPhotos(Context context, ResultCallback<ArrayList<CircleProfile>> callback) {
		Logger.logDebug(TAG, "Fetching photos from cache");

		FetchCachedPhotosTask fetchPhotos = new FetchCachedPhotosTask(callback);
		fetchPhotos.execute(context);
		
		return true;
	}
	
	static private class DeleteValueTask extends AsyncTask<ValueRequest, Void, Integer> {
		
		private ResultCallback callback = null;
		private int deletedCount = 0;

		@Override
		protected Integer doInBackground(ValueRequest... params) {
			synchronized (LOCK) {
				ValueRequest request = params[0];

				CacheDatabase instance = CacheDatabase.getInstance(request.getContext());
				SQLiteDatabase dbw = instance.getWritableDatabase();

				// Removes the config row named by the key; the count is 0 when nothing matched.
				deletedCount = dbw.delete("config", "name=?",
						new String[] { params[0].key });
				
				dbw.close();

				return deletedCount;
			}
		}
		
		@Override
	     protected void onPostExecute(Integer result) {
	       super.onPostExecute(result);
	       if (callback != null) {
	    	   callback.onResult(result);
	       }
	     }

	}
	
	/**
	 * Returns null for a null context; otherwise returns the number of config rows deleted, which
	 * is 0 or 1 because name is the primary key.
	 */
	public static Integer deleteValue(Context context, String key) {
		if (context == null) {
			Logger.logWarn(TAG, "deleteValue Tried to access DB using null context");	
			return null;
		}
		DeleteValueTask c = new DeleteValueTask();
		Integer result;
		Logger.logDebug(TAG, String.format("deleteValue(%s)", key));
		result = c.doInBackground(new ValueRequest(context, key, null));
		return result;
	}
	
	/**
	 * Wipes both tables synchronously on the caller's thread while holding LOCK.
	 */
	static public void resetConfig(Context context) {
		ResetTablesTask c = new ResetTablesTask();
		Logger.logDebug(TAG, String.format("resetConfig()"));
		c.doInBackground(context);
	}
	
	static private class StoreValueTask extends AsyncTask<ValueRequest, Integer, Long> {
		
		private ResultCallback callback = null;

		@Override
		protected Long doInBackground(ValueRequest... params) {
			synchronized (LOCK) {
				long result;
				ValueRequest request = params[0];
				// Only a value that Validation.isNotBlank accepts is written; otherwise -1 is
				// returned without touching the database.
				if (Validation.isNotBlank(request.getValue())) {
					CacheDatabase instance = CacheDatabase.getInstance(request.getContext());
					SQLiteDatabase dbw = instance.getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("name", request.getKey());
					cv.put("value", request.getValue());
					// CONFLICT_REPLACE turns the insert into an upsert: storing an existing name
					// replaces its value. The call returns the row id, or -1 on failure.
					result = dbw.insertWithOnConflict("config",null,cv,SQLiteDatabase.CONFLICT_REPLACE); 
					if (result < 0) {
						Logger.logWarn(TAG, "Failed to insert config entry");		
					}
					Logger.logWarn(TAG, "Inserted config entry");		
					dbw.close();
				} else {
					result = -1;
					Logger.logWarn(TAG, "Attempted to store null value: " + request.getValue() + ".");		
				}
				
				return Long.valueOf(result);
			}
		}
		
		@Override
	     protected void onPostExecute(Long result) {
	       super.onPostExecute(result);
	       if (callback != null) {
	    	   callback.onResult(result);
	       }
	     }
	}
	
	/**
	 * Returns null for a null context, -1 when the value is blank or the insert fails, and the row
	 * id otherwise.
	 */
	public static Long storeValue(Context context,String key, String value) {
		if (context == null) {
			Logger.logWarn(TAG, "storeValue Tried to access DB using null context name=" + key);	
			return null;
		}
		StoreValueTask c = new StoreValueTask();
		Long result;
		Logger.logDebug(TAG, String.format("storeValue(%s)", key));
		result = c.doInBackground(new ValueRequest(context, key, value));
		return result;
	}

	/**
	 * Parses the stored text as a long and returns ret when the entry is missing or not numeric:
	 * "42" gives 42, and "4x" gives ret.
	 */
	public static long getLongValue(Context context,String key, long ret) {
		String lv = getValue(context,key);
		if (lv==null) {
			Logger.logDebug(TAG, "null entry for " + key);
			return ret;
		}
		try {
			ret = Long.valueOf(lv);
		} catch (NumberFormatException nf) {
			// keep the default
		}
		return ret;
	}
	
}
