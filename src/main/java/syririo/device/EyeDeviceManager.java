/*
 * Keeps an in-memory list of device records identified by name and mirrors it to a database
 * through SqlHelper, where rows are matched on a recordname column. loadStoreAll fills the list
 * from the database once. createDeviceInfo and getDeviceInfo find or add entries in memory,
 * saveStore writes one entry back, and the remove methods drop entries from both the list and the
 * database. Each database method opens a new SqlHelper in mHelper and resets that field to null
 * afterwards. Static helpers copy a record's fields to and from SharedPreferences.
 */
package syririo.device;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.video.h264.SqlHelper;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class EyeDeviceManager {

	/**
	 * Created lazily on the first getInstance call; the public constructor can still make separate
	 * instances, each with its own list.
	 */
	private static EyeDeviceManager mInstance = null;
	private LinkedList<EyeDeviceInfo> mDevices;
	private SqlHelper mHelper;
	private boolean mLoaded;

	public static String SET_USERNAME = "username";
	public static String SET_PASSWORLD = "passworld";
	public static String SET_SERVER = "server";
	public static String SET_PORT = "port";
	public static String SET_DEFALTCHANNEL = "default_channel";
	public static String SET_RECORDNAME = "recordname";
	public static String SET_TOTALCOUNT = "totalcount";
	public static String SET_RECORDID = "record_id";
	public static String ALARM_OPEN = "alarm_open";
	public static String ALARM_COUNT = "alarm_count";
	public static String DEVICEINFO = "deviceinfo";
	public static String VERIFICATION = "verication";
	public static final String VERSION = "version";
	public static final String AUTOID = "autoid";
        public static final String CHANNELNAME = "channel_name";
    
	public EyeDeviceManager() {
		mDevices = null;
		mHelper = null;
		mLoaded = false;
		mDevices = new LinkedList<EyeDeviceInfo>();
	}

	public static EyeDeviceManager getInstance() {
		if (mInstance == null) {
			mInstance = new EyeDeviceManager();
		}
		return mInstance;
	}

	/**
	 * Returns the live list, so any change made through it changes this manager's state directly.
	 */
	public LinkedList<EyeDeviceInfo> getDeviceList() {
		return mDevices;
	}

	public boolean isEmpty() {
		return mDevices.isEmpty();
	}

	public int size() {
		return mDevices.size();
	}

	/**
	 * Returns the existing entry when the name already matches. An empty name never matches in
	 * getDeviceInfo, so each call with "" adds another entry. If the constructor throws an
	 * Exception, null is returned and the list is unchanged.
	 */
	public EyeDeviceInfo createDeviceInfo(String name) {
		EyeDeviceInfo info = getDeviceInfo(name);
		if (info == null) {
			try {
				info = new EyeDeviceInfo(name);
				mDevices.add(info);
			} catch (Exception err) {
				info = null;
			}
		}
		return info;
	}

	public void removeAllDevice() {
		int num = mDevices.size();
		if (num > 0) {
			try {
				mHelper = new SqlHelper();
			} catch (Exception e) {
				// If the helper cannot be created, the method returns before removing anything, so
				// the list and the database are left as they were.
				return;
			}

			while (this.mDevices.size() > 0) {
				try {
					EyeDeviceInfo elem = mDevices.removeFirst();
					// double quotes inside the quoted name are doubled
					String where = String.format("recordname=\"%s\"",
							new Object[] { elem.getName().replace("\"", "\"\"") });
					// Each entry leaves the list before its row is deleted, so the loop ends once
					// the list is empty.
					mHelper.delete(where);
				} catch (NoSuchElementException elemexp) {
				}
			}
			mHelper.close();
			mHelper = null;
		}
		mDevices.clear();
	}

	public void removeDeviceInfo(String name) {
		EyeDeviceInfo info = getDeviceInfo(name);
		if (info != null) {
			// The entry leaves the list before the helper opens, so if the helper cannot be
			// created, the database row stays while memory no longer holds it.
			mDevices.remove(info);
			try {
				mHelper = new SqlHelper();
			} catch (Exception e) {
				return;
			}

			String where = String.format("recordname=\"%s\"",
					new Object[] { name.replace("\"", "\"\"") });
			mHelper.delete(where);
			mHelper.close();
			mHelper = null;
		}
	}

	public EyeDeviceInfo getDeviceInfo(String name) {
		if ((name == null) || (name.length() == 0)) {
			return null;
		}
		int len = mDevices.size();
		EyeDeviceInfo info = null;
		// Linear scan that returns the first entry whose name equals the argument exactly, case
		// included, or null when none does.
		for (int i = 0; i < len; i++) {
			EyeDeviceInfo elem = mDevices.get(i);
			if (elem.getName().equals(name)) {
				info = elem;
				break;
			}
		}

		return info;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void loadStoreAll() {
		// Runs only once per instance: mLoaded is set even if iteration failed, so later calls do
		// nothing. The list is cleared first, which drops entries added before loading.
		if (!mLoaded) {
			mDevices.clear();
			SqlHelper.IterateCallBack callBack = new SqlHelper.IterateCallBack() {
				public void onIterate(Cursor cur) {
					// Columns are read by position in this order: name, user, password, host,
					// port, default channel, total, alarm open, alarm count, info, verification,
					// version, autoid, channel name.
					String name = cur.getString(0);
					String user = cur.getString(1);
					String password = cur.getString(2);
					String host = cur.getString(3);
					int port = cur.getInt(4);
					// The int is narrowed to a byte that keeps only its low eight bits, so 300
					// becomes 44.
					byte channel_id = (byte) cur.getInt(5);
					byte totalcout = (byte) cur.getInt(6);
					int alarmOpen = cur.getInt(7);
					int alarmCount = cur.getInt(8);
					String deviceInfo = cur.getString(9);
					int verification = cur.getInt(10);
					int version = cur.getInt(11);
					String autoid = cur.getString(12);
                                        String channelName = cur.getString(13);
					EyeDeviceInfo info;
					try {
						info = new EyeDeviceInfo(name);
						info.setUser(user);
						info.setPassword(password);
						info.setHost(host);
						info.setPort(port);
						info.setChanDefault(channel_id);
						info.setChanTotal(totalcout);
						info.setAlarmOpen(alarmOpen);
						info.setAlarmCount(alarmCount);
						info.setDeviceInfo(deviceInfo);
						info.setVeri(verification);
						info.setVersion(version);
						info.setAutoid(autoid);
                                                info.setChannelName(channelName);
					} catch (Exception e) {
						// A row whose record cannot be built is not added to the list.
						return;
					}
					mDevices.add(info);
				}
			};
			try {
				mHelper = new SqlHelper();
				mHelper.iterate(callBack);
				mHelper.close();
			} catch (Exception e) {
				// On failure the helper is closed if it was created, and rows the callback already
				// added stay in the list.
				if (mHelper != null)
					mHelper.close();
			}
			mHelper = null;
			mLoaded = true;
		}
	}

	public boolean saveStore(String record_name) {
          
		// Only a name already present in memory can be saved; any other name returns false without
		// touching the database.
		EyeDeviceInfo info = getDeviceInfo(record_name);
		if (info == null)
			return false;
		try {
			mHelper = new SqlHelper();
		} catch (Exception e) {
			return false;
		}

		// If query reports a row for this name, that row is updated; otherwise a new row is
		// inserted.
		if (mHelper.query(record_name)) {
			String where = String.format("recordname=\"%s\"",
					new Object[] { record_name.replace("\"", "\"\"") });
			mHelper.update(where, record_name, info.getUser(),
					info.getPassword(), info.getHost(), info.getPort(), info.getChanDefault(),
					info.getChanTotal(), info.getAlarmOpen(),
					info.getAlarmCount(), info.getDeviceInfo(), info.getVeri(),
					info.getVersion(), info.getAutoid(), info.getChannelName());
		} else {
			mHelper.insert(record_name, info.getUser(), info.getPassword(),
					info.getHost(), info.getPort(), info.getChanDefault(), info.getChanTotal(),
					info.getAlarmOpen(), info.getAlarmCount(),
					info.getDeviceInfo(), info.getVeri(), info.getVersion(),
					info.getAutoid(), info.getChannelName());
		}
		if (mHelper != null) {
			mHelper.close();
		}
		mHelper = null;
		// A true result means only that the helper opened; the outcome of update or insert is not
		// checked.
		return true;
	}

	public static void setToSettings(SharedPreferences settings,
			String record_name) {
		// The name is looked up in the shared instance only, and an unknown name writes nothing.
		EyeDeviceInfo info = getInstance().getDeviceInfo(record_name);
		if (info != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SET_RECORDNAME, record_name);
			editor.putString(SET_USERNAME, info.getUser());
			editor.putString(SET_PASSWORLD, info.getPassword());
			editor.putString(SET_SERVER, info.getHost());
			editor.putInt(SET_PORT, info.getPort());
			editor.putInt(SET_DEFALTCHANNEL, info.getChanDefault());
			editor.putInt(SET_TOTALCOUNT, info.getChanTotal());
			editor.putInt(VERIFICATION, info.getVeri());
			editor.putInt(VERSION, info.getVersion());
			editor.putString(AUTOID, info.getAutoid());
                        editor.putString(CHANNELNAME, info.getChannelName());
			editor.commit();
		}
	}

	public static void getFromSettings(SharedPreferences settings,
			EyeDeviceInfo info) {
		// Missing keys fall back to an empty string or 0. Only user, password, host, port and
		// verification are applied to info; its other fields keep their values.
		String user = settings.getString(SET_USERNAME, "");
		String pass = settings.getString(SET_PASSWORLD, "");
		String host = settings.getString(SET_SERVER, "");
		int portNum = settings.getInt(SET_PORT, 0);
		byte totalcout = (byte) settings.getInt(SET_TOTALCOUNT, 0);
		int veri = settings.getInt(VERIFICATION, 0);
		info.setUser(user);
		info.setPassword(pass);
		info.setHost(host);
		info.setPort(portNum);
		info.setVeri(veri);
	}
}
