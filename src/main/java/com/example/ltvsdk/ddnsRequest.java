/*
 * Fetches a device list from a DDNS web service, or installs one fixed local device, then writes
 * the result into the shared EyeDeviceManager store and has MyAdapter rebuild its adapters. The
 * constructor evaluates an expiry check once, and the public loaders do nothing while it is false.
 * getDeviceList sends encrypted credentials, and getRequest parses the XML reply with a pull
 * parser through makeItem, makeChannels and makeChannel. updataAll then turns the parsed items
 * into stored devices. All parse state lives in fields, so overlapping requests on one instance
 * overwrite each other's results.
 */
package com.example.ltvsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import com.video.h264.Base64;
import com.video.h264.RC4Test;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ddnsRequest {
	private Context mContest;
	/**
	 * Server status: the recCode from the reply, 1 meaning success, or -4 when a request starts or
	 * any request step throws.
	 */
	private int result = 0;
	private String reason = "";
	private String number = "";
	/**
	 * Running accumulators of "|"-terminated values, filled by makeChannel and flushed by
	 * makeChannels for one Channels element at a time.
	 */
	private String joinedChannelIds = "";
	private String joinedChannelNames = "";

	/**
	 * Fixed device installed by loadLocalList; channName holds 24 names each followed by "|",
	 * matching LocalChan so MyAdapter's trailing-entry rule uses every name.
	 */
	private String localIP = "203.0.113.10";
	private int localPort = 5678;
	private String localName = "HD_8000";
	private int localDeviceID = 4;
	private String localUser = "user";
	private String localPass = "<device-password>";
	private int LocalChan = 24;
	private String channName = "南苏果（东）|工行岗（水榭华庭）|三垛菜场|市府岗|建行岗|东门岗|气象岗（西）|蝶园岗（西）|炮兵团|建行岗（东）|人民医院|北海岗（东）|蝶园岗（北）|北海岗（北）|苏州商业城岗|一小岗|岗17|岗18|岗19|岗20|岗21|岗22|岗23|岗24|";

	/**
	 * Per-device "|"-joined channel ids and names, indexed in the order Device elements appear and
	 * sized by DeviceNum.
	 */
	private String[] channelItem;
	private String[] channelNameItem;
	private Vector<deviceItem> itemVector;
	private String ip = "";
	private int port = 0;
	private String mUserName;
	private String mPassWord;
	/**
	 * Result of Time(), fixed at construction; every public loader returns false without doing any
	 * work when it is false.
	 */
	private boolean time;
	private int deviceId = 0;

	public ddnsRequest(Context contest) {
		this.mContest = contest;
		initFileValues(contest);
		// Time() runs after initFileValues and may end the process before the constructor returns.
		time = Time();
	}
	
	/**
	 * Past the year in its check it kills the app's own process; within that year but after its
	 * first month it returns false; earlier dates return true.
	 */
	private boolean Time() {
		boolean b = false;
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		if (year > 2014) {
			int id = android.os.Process.myPid();
			android.os.Process.killProcess(id);
		} else {
			if (year == 2014 && month + 1 > 1) {

			} else {
				if (year == 2014 && month + 1 == 1 && day > 31) {

				} else
					b = true;
			}
		}

		return b;
	}

	/**
	 * Hands the app's package name to SqlHelper; if the package lookup fails the error is only
	 * printed and SqlHelper gets no name.
	 */
	private void initFileValues(Context mContext) {
		String packageNames = null;
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			info.applicationInfo.loadLabel(
					mContext.getPackageManager()).toString();
			packageNames = info.packageName;
			SqlHelper.setPackageName(packageNames);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

	}

	public int getResult() {
		return result;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * Uses devices already stored, without contacting the server; returns true and builds
	 * MyAdapter's adapters only when at least one device exists.
	 */
	public boolean enterList() {
		boolean b = false;

		if (time) {
			EyeDeviceManager mDevMgr = EyeDeviceManager.getInstance();
			if (!mDevMgr.isLoaded()) {
				mDevMgr.loadStoreAll();
			}
			int s = mDevMgr.getDeviceList().size();
			if (s > 0) {
				MyAdapter.setAdapter(mContest);
				b = true;
			}
		}

		return b;
	}

	/**
	 * Replaces every stored device with the single fixed local device and builds the adapters;
	 * returns true whenever the expiry check passed.
	 */
	public boolean loadLocalList() {
		boolean b = true;
		if (!time) {
			b = false;
		} else {
			EyeDeviceManager mDevMgr = EyeDeviceManager.getInstance();
			if (!mDevMgr.isLoaded()) {
				mDevMgr.loadStoreAll();
			}

			mDevMgr.removeAllDevice();
			EyeDeviceInfo pInfo = mDevMgr.getDeviceInfo(localName);
			if (pInfo == null)
				pInfo = mDevMgr.createDeviceInfo(localName);

			pInfo.setUser(localUser);
			pInfo.setPassword(localPass);
			pInfo.setHost(localIP);
			pInfo.setPort(localPort);
			// The byte cast keeps 24 unchanged; counts above 127 would wrap negative.
			pInfo.setChanTotal((byte) LocalChan);
			pInfo.setDeviceInfo(localDeviceID + "");
			pInfo.setChannelName(channName);
			mDevMgr.saveStore(localName);

			int s = mDevMgr.getDeviceList().size();
			if (s > 0) {
				MyAdapter.setAdapter(mContest);
			}
		}
		return b;

	}

	/**
	 * Returns true only when the server replied with recCode 1; the plain username and password
	 * are kept for updataAll, while only their encrypted forms travel in the URL.
	 */
	public boolean getDeviceList(String ddns_url, String ddns_port,
			String username, String password) {
		boolean b = false;

		if (time) {
			mUserName = username;
			mPassWord = password;

			String key = "<rc4-key>";
			// Each credential is RC4-encrypted under the fixed key, then Base64-encoded, before
			// going into the query string.
			byte[] temp = RC4Test.RC4(username.getBytes(), key);
			String un = new String(Base64.encode(temp));
			temp = RC4Test.RC4(password.getBytes(), key);
			String up = new String(Base64.encode(temp));

			String url = String.format(
					"http://%s:%s/api/NewRequestDevice.aspx?un=%s&up=%s",
					ddns_url, ddns_port, un, up);

			// the query carries the encoded credentials, so only the endpoint is logged
			Log.e("", "requestUrl:" + String.format(
					"http://%s:%s/api/NewRequestDevice.aspx",
					ddns_url, ddns_port));

			// Preset to -4 so that a non-200 status or a reply without recCode counts as failure;
			// getRequest changes result only on recCode or an exception.
			result = -4;
			getRequest(url);

			int res = getResult();
			if (res == 1) {
				updataAll();
				MyAdapter.setAdapter(mContest);
				b = true;
			}

		}
		return b;
	}

	/**
	 * Always returns 0; the outcome is in result, reason and the parsed fields, and a non-200
	 * reply leaves all of them untouched.
	 */
	private int getRequest(String url) {
		try {
			HttpGet httpRequest = new HttpGet(url);

			HttpParams httpParameters = new BasicHttpParams();
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
			// The connection waits up to 10 seconds and each socket read up to 15.
			HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// 取得HTTP response
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// 若状态码为200，ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// The body is decoded as GB2312 and carriage returns are stripped before XML
				// parsing.
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "GB2312");
				strResult = strResult.replace("\r", "");

				Log.e("", "http response succ");

				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(strResult));
				int event = parser.getEventType();
				// A fresh vector and deviceId 0 on each request make device indexes restart at
				// zero for the channel arrays.
				itemVector = new Vector<deviceItem>();
				deviceId = 0;

				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.END_DOCUMENT:
						return 1;

					case XmlPullParser.START_TAG:
						String name = parser.getName();
						// makeItem consumes through the matching </Device>; the loop's next() then
						// moves past it.
						if (name.equals(deviceItem.Device)) {
							makeItem(parser);
							break;
						}

						else if (name.equals(deviceItem.recCode)) {
							parser.next();
							result = Integer.parseInt(parser.getText());
							Log.e("", "result:" + result);
							break;
						} else if (name.equals(deviceItem.recStr)) {
							parser.next();
							reason = parser.getText();
							break;
						} else if (name.equals(deviceItem.OWSP_IP)) {
							parser.next();
							// OWSP_IP and OWSP_Port are read once for the whole reply and applied
							// to every device by updataAll.
							ip = parser.getText();
							break;
						} else if (name.equals(deviceItem.OWSP_Port)) {
							parser.next();
							port = Integer.parseInt(parser.getText());
							break;
						} else if (name.equals(deviceItem.DeviceNum)) {
							parser.next();
							// DeviceNum must come before any Device element, since makeChannels
							// stores into these arrays by device index; a missing count or a
							// Device beyond it throws and is caught below as a failure.
							number = parser.getText();
							channelItem = new String[Integer.valueOf(number)
									.intValue()];
							channelNameItem = new String[Integer.valueOf(number)
									.intValue()];
						}

						break;

					default:
						break;
					}
					event = parser.next();
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();

			result = -4;
			reason = "网络连接异常";

		} catch (IOException e) {
			e.printStackTrace();

			result = -4;
			reason = "网络连接异常";
		} catch (XmlPullParserException e) {
			e.printStackTrace();

			result = -4;
			reason = "网络连接异常";
		} catch (Exception e) {

			// Any other failure, such as a non-numeric recCode or an out-of-range channel index,
			// is reported the same way but without a stack trace.
			result = -4;
			reason = "网络连接异常";
		}
		return 0;
	}

	public Vector<deviceItem> getVector() {
		return itemVector;
	}

	public String[] channelItem() {
		return this.channelItem;
	}

	public String[] channelNameItem() {
		return this.channelNameItem;
	}

	public String ip() {
		return this.ip;
	}

	public int port() {
		return this.port;
	}


	/**
	 * Called with the parser on <Device>; reads child elements until </Device>, then appends the
	 * item and advances deviceId.
	 */
	private void makeItem(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		deviceItem item = new deviceItem();
		Log.e("", "test:" + parser.getName());

		parser.next();
		while (true) {
			switch (parser.getEventType()) {

			case XmlPullParser.START_TAG:
				String tag = parser.getName();

				// After next() the parser sits on the element's text, which getText returns.
				parser.next();

				// Each instance field starts as its own tag name and is the match key until its
				// text replaces it, so <Name>Cam1</Name> sets Name to "Cam1" and a second Name tag
				// in the same Device no longer matches.
				if (tag.equals(item.Name)) {
					item.Name = parser.getText();

				} else if (tag.equals(item.DeviceID)) {
					item.DeviceID = parser.getText();

				} else if (tag.equals(item.IP)) {
					item.IP = parser.getText();

				} else if (tag.equals(item.LanIP)) {
					item.LanIP = parser.getText();

				} else if (tag.equals(item.PORT)) {
					item.PORT = parser.getText();

				} else if (tag.equals(item.ViewMode)) {
					item.ViewMode = parser.getText();

				} else if (tag.equals(item.UserName)) {
					item.UserName = parser.getText();
				} else if (tag.equals(item.UserPassword)) {
					item.UserPassword = parser.getText();
				} else if (tag.equals(item.Resolution)) {
					item.Resolution = parser.getText();
				} else if (tag.equals(item.Version)) {
					item.Version = parser.getText();
				} else if (tag.equals(item.ChannelNum)) {
					item.ChannelNum = parser.getText();

				} else if (tag.equals(item.PTZ)) {
					item.PTZ = parser.getText();

				} else if (tag.equals(deviceItem.recCode)) {

					result = Integer.parseInt(parser.getText());

					Log.e("", "result:" + result);
				} else if (tag.equals(deviceItem.recStr)) {
					reason = parser.getText();
				} else if (tag.equals(item.Channels)) {
					// Channels are stored under the current deviceId, the index this item will
					// have in itemVector.
					makeChannels(parser, deviceId);
				}

				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if (tag.equals(deviceItem.Device)) {
					itemVector.add(item);
					deviceId++;
					return;
				}

				break;

			default:
				break;
			}

			parser.next();
		}

	}

	/**
	 * Collects every Channel inside one Channels element, and at </Channels> stores the joined ids
	 * and names at deviceIndex and clears the accumulators; Cids 1 and 2 with Cnames A and B give
	 * "1|2|" and "A|B|".
	 */
	private void makeChannels(XmlPullParser parser, int deviceIndex) throws XmlPullParserException,
			IOException {
		Log.e("", "test:" + parser.getName());
		int event = parser.getEventType();

		while (true) {
			event = parser.getEventType();
			switch (event) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();

				// Calling next() before the check means makeChannel starts just after <Channel>
				// and returns at </Channel>, which the outer next() then skips.
				parser.next();

				if (tag.equals("Channel")) {
					makeChannel(parser, deviceIndex);
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if (tag.equals("Channels")) {
					channelItem[deviceIndex] = this.joinedChannelIds;
					channelNameItem[deviceIndex] = this.joinedChannelNames;
					this.joinedChannelIds = "";
					this.joinedChannelNames = "";
					return;
				}

				break;
			}
			parser.next();

		}

	}

	/**
	 * Appends each Cid and Cname text plus "|" to the shared accumulators; a Channel missing one
	 * of them shifts that list against the other.
	 */
	private void makeChannel(XmlPullParser parser, int deviceIndex)
			throws XmlPullParserException, IOException {
		Log.e("", "test:" + parser.getName());
		int event = parser.getEventType();

		while (true) {
			event = parser.getEventType();
			switch (event) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();

				parser.next();

				if (tag.equals(deviceItem.Cid)) {
					joinedChannelIds += parser.getText() + "|";
				} else if (tag.equals(deviceItem.Cname)) {
					joinedChannelNames += parser.getText() + "|";
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if (tag.equals("Channel")) {
					return;
				}

				break;
			}
			parser.next();

		}

	}

	/**
	 * Replaces every stored device with the parsed list, giving each the login credentials, the
	 * shared OWSP address and its channel names by position; a non-numeric ChannelNum or DeviceID
	 * throws NumberFormatException out of getDeviceList.
	 */
	private void updataAll() {
		EyeDeviceManager mDevMgr = EyeDeviceManager.getInstance();
		assert (mDevMgr.isLoaded());
		mDevMgr.removeAllDevice();

		int device_total = getVector().size();
		String ip = ip();
		int port = port();
		String[] channelNames = channelNameItem();
		for (int i = 0; i < device_total; i++) {
			deviceItem item = getVector().elementAt(i);

			String deviceName = item.Name;
			int chanTotal = Integer.parseInt(item.ChannelNum);
			int DeviceInfo = Integer.parseInt(item.DeviceID);

			EyeDeviceInfo pInfo = mDevMgr.getDeviceInfo(deviceName);
			if (pInfo == null)
				pInfo = mDevMgr.createDeviceInfo(deviceName);

			pInfo.setUser(mUserName);
			pInfo.setPassword(mPassWord);
			pInfo.setHost(ip);
			pInfo.setPort(port);
			// Channel counts above 127 wrap in the byte cast; 200, for example, becomes -56.
			pInfo.setChanTotal((byte) chanTotal);
			pInfo.setDeviceInfo(DeviceInfo + "");
			// Position i in itemVector matches index i in channelNameItem because both follow
			// Device order; a Device without Channels leaves its slot null.
			pInfo.setChannelName(channelNames[i]);
			mDevMgr.saveStore(deviceName);
		}
	}

}
