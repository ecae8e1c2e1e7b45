package com.lanbetra.gyjxj.beans;

/**
 * 天气预报(weatherinfo)
 */
public class TqybEntity {
	// 日期, 如 2013年5月20日
	private String date_y;
	private String week;
	private String temp1;
	private String wind1;
	private String weather1;

	public String getDate_y() {
		return date_y;
	}

	public String getWeek() {
		return week;
	}

	public String getTemp1() {
		return temp1;
	}

	public String getWind1() {
		return wind1;
	}

	public String getWeather1() {
		return weather1;
	}
}
