/*
 * Holds the XML tag names used to read the device-list reply: static fields name reply-level and
 * channel tags, while each instance field starts as its own tag name until ddnsRequest.makeItem
 * overwrites it with that element's text.
 */
package com.example.ltvsdk;

public class deviceItem {
	public static String recCode = "recCode";
	public static String recStr = "recStr";
	public static String DeviceNum = "DeviceNum";
	public static String Device = "Device";
	public static String Cid = "Cid";
	public static String Cname = "Cname";
	public static String OWSP_IP = "OWSP_IP";
	public static String OWSP_Port = "OWSP_Port";

	public String Name = "Name";
	public String IP = "IP";
	public String LanIP = "LanIP";
	public String PORT = "PORT";
	public String ViewMode = "ViewMode";
	public String UserName = "UserName";
	public String UserPassword = "UserPassword";
	public String Resolution = "Resolution";
	public String Version = "Version";
	public String ChannelNum = "ChannelNum";
	public String PTZ = "PTZ";

	public String Channels = "Channels";
	public String Channel = "Channel";
	public String DeviceID = "DeviceID";// 设备id

}
