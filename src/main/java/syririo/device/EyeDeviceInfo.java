/*
 * Holds the connection and channel settings of one device record, keyed by the name fixed at
 * construction: host, port, credentials, default and total channels, alarm values, a description,
 * verification and version numbers, an autoid and a channel name. An instance starts with empty
 * strings and zeros and is then filled through its setters. It implements Serializable.
 */
package syririo.device;

import java.io.Serializable;

public class EyeDeviceInfo implements Serializable {
	private String mName;
	private String mHost;
	private int mPort;
	private String mUser;
	private String mPassword;
	/**
	 * This field is never assigned in the constructor, so it keeps the default 0 until
	 * setChanDefault is called.
	 */
	private byte mDefaultChan;
	private byte mChanTotal;
	private int mAlarmOpen;
	private int mAlarmCount;
	private String mDeviceInfo;
	private int veri;
	private int version;
	private String autoid;
        private String channelName;

	public EyeDeviceInfo(String name) {
		// The assert only runs when assertions are enabled; otherwise a null name fails at new
		// String(name) with a NullPointerException.
		assert name != null;
		mName = null;
		mHost = null;
		mPort = 0;
		mUser = null;
		mPassword = null;
		mChanTotal = 0;
		mAlarmOpen = 0;
		mAlarmCount = 0;
		mDeviceInfo = null;
		veri = 0;
		version = 0;
		autoid = null;
		// These assignments overwrite the earlier null ones, leaving the name copied, the other
		// strings empty and the numbers 0.
		mName = new String(name);
		mHost = new String("");
		mPort = 0;
		mUser = new String("");
		mPassword = new String("");
		mChanTotal = 0;
		mAlarmOpen = 0;
		mAlarmCount = 0;
		mDeviceInfo = new String("");
		veri = 0;
		version = 0;
		autoid = new String("");
                channelName = new String("");
	}
        
        public int getVersion() {
           return version;
       }

       public void setVersion(int v) {
           version = v;
       }
        
       public String getAutoid() {
           return autoid;
       }

       public void setAutoid(String autoid) {
           this.autoid = autoid;
       }
       
        public int getVeri() {
           return veri;
       }
        
       public String getName() {
           return mName;
       }

       public String getHost() {
           return mHost;
       }

       public void setVeri(int veri) {
           this.veri = veri;
       }

       /**
        * A non-null value is copied into a new String and null is stored as null, so getHost can
        * return null after this call; setUser, setPassword and setDeviceInfo follow the same rule.
        */
       public void setHost(String host) {
           if (host != null) {
               mHost = new String(host);
           } else {
               mHost = null;
           }
       }

       public int getPort() {
           return mPort;
       }

       public void setPort(int port) {
           mPort = port;
       }

       public String getUser() {
           return mUser;
       }

       public void setUser(String user) {
           if (user != null) {
               mUser = new String(user);
           } else {
               mUser = null;
           }
       }

       public String getPassword() {
           return mPassword;
       }

       public void setPassword(String password) {
           if (password != null) {
               mPassword = new String(password);
           } else {
               mPassword = null;
           }
       }

       public byte getChanDefault() {
           return mDefaultChan;
       }

       public void setChanDefault(byte chan) {
           mDefaultChan = chan;
       }

       public byte getChanTotal() {
           return mChanTotal;
       }

       /**
        * A byte holds -128 to 127, so a caller that casts an int such as 200 stores -56 here.
        */
       public void setChanTotal(byte total) {
           mChanTotal = total;
       }

       public int getAlarmOpen() {
           return mAlarmOpen;
       }

       public void setAlarmOpen(int open) {
           mAlarmOpen = open;
       }

       public int getAlarmCount() {
           return mAlarmCount;
       }

       public void setAlarmCount(int count) {
           mAlarmCount = count;
       }

       public String getDeviceInfo() {
           return mDeviceInfo;
       }

       public String getChannelName() {
           return channelName;
       }

       /**
        * Unlike setHost, this stores the given reference directly, null included.
        */
       public void setChannelName(String channelName) {
           this.channelName = channelName;
       }

       public void setDeviceInfo(String info) {
           if (info != null) {
               mDeviceInfo = new String(info);
           } else {
               mDeviceInfo = null;
           }
       }
}
