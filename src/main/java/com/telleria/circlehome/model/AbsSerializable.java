package com.telleria.circlehome.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.support.CrashReporter;
import app.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ConcurrentModificationException;

/**
 * Base class that allows subclasses to be saved to and restored from a file via serialization.
 */
abstract public class AbsSerializable implements Serializable{
	/**
	 * Tag suffix is hashCode() mod 10000, so log lines from different instances can be told apart.
	 */
	private final String TAG = AbsSerializable.class.getCanonicalName() + "" + (hashCode() % 10000);
	/** The minimum interval in milliseconds between saves to file */
	private static final long SAVE_TO_FILE_MIN_TIME_MS = 1000;
	/** The last time the cache was saved to file in milliseconds */
	private long mLastSaveCacheTimeMs = 0;
	
	public static AbsSerializable restoreInstanceFromFile(Context ctx,String dataFileName){
		return restoreInstanceFromFile(ctx, dataFileName, true);
	}
	/**
	 * Restores the object from the file saved to persistent memory
	 * @param saveToAppData If true, dataFileName is resolved inside the application's data directory;
	 * 						if false, dataFileName is used as the full path
	 * @return the restored object, or null if it could not be read
	 */
	public static AbsSerializable restoreInstanceFromFile(Context ctx,String dataFileName, boolean saveToAppData){
		try {
			AbsSerializable ret = null;
			final String TAG = AbsSerializable.class
					.getCanonicalName();
			File myfile;
			// Reads share the static fileLock with saves, so a restore never sees a half-written
			// file from this process.
			synchronized(fileLock){
				if (ctx != null) {
					if (saveToAppData) {
						ApplicationInfo appInfo = ctx.getApplicationInfo();
						String dataDir = appInfo.dataDir;
						myfile = new File(dataDir + "/" + dataFileName);
					} else {
						myfile = new File(dataFileName);
					}
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(myfile);
						ObjectInputStream ois = new ObjectInputStream(fis);
						// The cast fails if the file holds some other class. That falls to the
						// generic catch, and the method returns null.
						ret = (AbsSerializable) ois.readObject();
						ois.close();
						fis.close();
					} catch (FileNotFoundException e) {
						Logger.logDebug(TAG,"FileNotFoundException "+dataFileName);
					} catch (IOException e) {
						Logger.logDebugThrowable(TAG, "IOException", e);
					} catch (ClassNotFoundException e) {
						Logger.logDebugThrowable(TAG, "ClassNotFoundException", e);
					} catch(Exception e){
						Logger.logDebugThrowable(TAG, "Exception", e);
					} finally {
						try {
							if (fis != null)
								fis.close();
						} catch (IOException e) {
							Logger.logDebugThrowable(TAG, "", e);
						}
					}
				} else {
					Logger.logError(TAG, "Tried to serialize object using null context");
				}
			}
			// Null means a missing or unreadable file, or a null context. Callers must handle it.
			return ret;
		} catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * This lock is static, so all instances and all file names serialize their I/O through one
	 * lock.
	 */
	private static final Object fileLock = new Object();
	
	public void saveInstanceToFile(Context ctx){
		saveInstanceToFile(ctx,"circle_cache.bin");
	}
	
	/**
	 * This saves the object to persistent memory.
	 * 
	 * @param dataFileName	Name of the file to save the data to.
	 */
	public void saveInstanceToFile(Context ctx,String dataFileName){
		saveInstanceToFile(ctx, dataFileName, true);
	}
	/**
	 * This saves the object to persistent memory.
	 * Saves made within SAVE_TO_FILE_MIN_TIME_MS of the previous one are skipped.
	 * 
	 * @param dataFileName	Name of the file to save the data to.
	 * @param saveToAppData If set true, this file will be saved in the application's data directory.
	 * 						If false, dataFileName is used as the full path.
	 */
	public void saveInstanceToFile(Context ctx, String dataFileName, boolean saveToAppData) {
		try {
			Logger.logDebug(TAG, "saveInstanceToFile "+ dataFileName+", saveToAppData:"+saveToAppData);
			synchronized(fileLock){
				if (ctx != null) {
					long timeNow = System.currentTimeMillis();
					// Skips the save if the last one was within SAVE_TO_FILE_MIN_TIME_MS. With the
					// last save at 5000 and now at 5800, the gap is 800, so nothing is written. A
					// save that is skipped is lost, not queued.
					if(timeNow - mLastSaveCacheTimeMs > SAVE_TO_FILE_MIN_TIME_MS){
						Logger.logDebug(TAG, "onSaveInstanceState Saving base 64 encoded cache to file");
						// The timestamp is set before writing, so a failed write still blocks
						// retries for the next interval.
						mLastSaveCacheTimeMs = timeNow;
						FileOutputStream fos = null;
						// The object is serialized fully into memory first, so a serialization
						// failure throws before the file is opened and existing contents are left
						// intact.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							ObjectOutputStream oos = new ObjectOutputStream(baos);
							oos.writeObject(this);
							
							// Get the bytes of the serialized object
							byte[] buf = baos.toByteArray();
							baos.close();

							File myfile;

							if (saveToAppData) {
								ApplicationInfo appInfo = ctx
										.getApplicationInfo();
								String dataDir = appInfo.dataDir;
								myfile = new File(dataDir + "/" + dataFileName);
							} else {
								myfile = new File(dataFileName);
							}

							// Truncates the target file, so the previous contents are replaced
							// rather than appended to.
							fos = new FileOutputStream(myfile);
							fos.write(buf);
							fos.flush();
							fos.close();
							Logger.logDebug(TAG, "Done writing to file output stream");
						} catch (IOException e) {
							Logger.logWarnThrowable(TAG, "IOException Error serializing object!", e);
							CrashReporter.reportException(e);
						} catch(ConcurrentModificationException cme){
							Logger.logWarnThrowable(TAG, "ConcurrentModificationException", cme);
							CrashReporter.reportException(cme);
						} catch (Exception e) {
							Logger.logWarnThrowable(TAG, "IOException Unknown error serializing object!", e);
							CrashReporter.reportException(e);
						} finally {
							try {
								if (fos != null)
									fos.close();
							} catch (IOException e) {
								Logger.logDebugThrowable(TAG, "", e);
							}
						}
					} else {
						Logger.logDebug(TAG, "Cache was saved recently - not saving to file");
					}	
				} else {
					Logger.logError(TAG, "Tried to serialize object using null context");
				}
			}
		} catch (Throwable t) {
			throw t;
		}
	}
	
}
