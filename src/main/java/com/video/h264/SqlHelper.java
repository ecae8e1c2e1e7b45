package com.video.h264;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

/**
 * The device records in a SQLite table keyed by record name. The database lives in the app's data
 * folder, found from the package name given to setPackageName:
 * &lt;data folder&gt;/databases/eyedevice.db, where the data folder is the running application's own
 * when its package is that name, else /data/data/&lt;package&gt; under Environment.getDataDirectory().
 */
public class SqlHelper {

	public interface IterateCallBack {
		void onIterate(Cursor cur);
	}

	public static final String DatabaseName = "eyedevice.db";
	public static final String TableName = "device";

	// Column order is the order EyeDeviceManager reads them by position.
	private static final String[] Columns = { "recordname", "user", "password", "host", "port",
			"channel", "total", "alarmopen", "alarmcount", "deviceinfo", "verification",
			"version", "autoid", "channelname" };

	private static final String CreateTable = "CREATE TABLE IF NOT EXISTS " + TableName + " ("
			+ "recordname TEXT PRIMARY KEY NOT NULL, user TEXT, password TEXT, host TEXT, "
			+ "port INTEGER, channel INTEGER, total INTEGER, alarmopen INTEGER, "
			+ "alarmcount INTEGER, deviceinfo TEXT, verification INTEGER, version INTEGER, "
			+ "autoid TEXT, channelname TEXT)";

	private static String mPackageName = null;

	private SQLiteDatabase mDb = null;

	public static synchronized void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public static synchronized String getPackageName() {
		return mPackageName;
	}

	/**
	 * The database file for the package name set; throws IllegalStateException when none is set.
	 */
	public static File getDatabaseFile() {
		String packageName = getPackageName();

		if (null == packageName || packageName.length() == 0) {
			throw new IllegalStateException("SqlHelper: no package name set");
		}

		File dataDir = getAppDataDir(packageName);

		if (null == dataDir) {
			dataDir = new File(new File(Environment.getDataDirectory(), "data"), packageName);
		}

		return new File(new File(dataDir, "databases"), DatabaseName);
	}

	/**
	 * The data folder the system gave the running application, when that application is the named
	 * package. The application is found without a Context through ActivityThread, which every app
	 * process has.
	 */
	private static File getAppDataDir(String packageName) {
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			Object app = activityThread.getMethod("currentApplication").invoke(null);

			if (app instanceof Context) {
				Context context = (Context) app;

				if (packageName.equals(context.getPackageName())
						&& null != context.getApplicationInfo()
						&& null != context.getApplicationInfo().dataDir) {
					return new File(context.getApplicationInfo().dataDir);
				}
			}
		} catch (Exception e) {
			// No application in this process.
		}

		return null;
	}

	/**
	 * Opens (creating when missing) the database and its table.
	 */
	public SqlHelper() {
		File file = getDatabaseFile();
		File dir = file.getParentFile();

		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IllegalStateException("SqlHelper: cannot create " + dir);
		}

		mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
		mDb.execSQL(CreateTable);
	}

	/**
	 * Calls back once per row, in insertion order, with the cursor on that row.
	 */
	public void iterate(IterateCallBack callBack) {
		Cursor cur = mDb.query(TableName, Columns, null, null, null, null, "rowid");

		try {
			while (cur.moveToNext()) {
				callBack.onIterate(cur);
			}
		} finally {
			cur.close();
		}
	}

	public boolean query(String recordName) {
		Cursor cur = mDb.query(TableName, new String[] { "recordname" }, "recordname=?",
				new String[] { recordName }, null, null, null);

		try {
			return cur.moveToFirst();
		} finally {
			cur.close();
		}
	}

	public void insert(String recordName, String user, String password, String host, int port,
			int defaultChan, byte chanTotal, int alarmOpen, int alarmCount, String deviceInfo,
			int veri, int version, String autoid, String channelName) {
		ContentValues values = toValues(recordName, user, password, host, port, defaultChan,
				chanTotal, alarmOpen, alarmCount, deviceInfo, veri, version, autoid, channelName);

		mDb.insertOrThrow(TableName, null, values);
	}

	/**
	 * where is an SQL condition as given, for example recordname="name".
	 */
	public void update(String where, String recordName, String user, String password,
			String host, int port, int defaultChan, byte chanTotal, int alarmOpen,
			int alarmCount, String deviceInfo, int veri, int version, String autoid,
			String channelName) {
		ContentValues values = toValues(recordName, user, password, host, port, defaultChan,
				chanTotal, alarmOpen, alarmCount, deviceInfo, veri, version, autoid, channelName);

		mDb.update(TableName, values, where, null);
	}

	/**
	 * where is an SQL condition as given, for example recordname="name".
	 */
	public void delete(String where) {
		mDb.delete(TableName, where, null);
	}

	public void close() {
		if (null != mDb) {
			mDb.close();
			mDb = null;
		}
	}

	private static ContentValues toValues(String recordName, String user, String password,
			String host, int port, int defaultChan, byte chanTotal, int alarmOpen,
			int alarmCount, String deviceInfo, int veri, int version, String autoid,
			String channelName) {
		ContentValues values = new ContentValues();

		values.put(Columns[0], recordName);
		values.put(Columns[1], user);
		values.put(Columns[2], password);
		values.put(Columns[3], host);
		values.put(Columns[4], port);
		values.put(Columns[5], defaultChan);
		values.put(Columns[6], (int) chanTotal);
		values.put(Columns[7], alarmOpen);
		values.put(Columns[8], alarmCount);
		values.put(Columns[9], deviceInfo);
		values.put(Columns[10], veri);
		values.put(Columns[11], version);
		values.put(Columns[12], autoid);
		values.put(Columns[13], channelName);
		return values;
	}
}
