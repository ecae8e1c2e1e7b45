package com.lanbetra.gyjxj.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.lanbetra.gyjxj.beans.ResultEntity;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;

/**
 * 提交本机手机号和 IMSI; 服务器确认后在 gyjxjlog 中记下 tjmynumber, 以后不再提交
 */
public class MobileNumberTJ extends Thread {
	private Context context = null;

	public MobileNumberTJ(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String number = null;
		String imsi = null;
		try {
			number = tm.getLine1Number();
		} catch (SecurityException e) {
		}
		try {
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
		}
		if (number == null) {
			number = "";
		}
		if (imsi == null) {
			imsi = "";
		}
		try {
			String result = HttpClientUtil.get(MessageFormat.format(URLTools.TJ_PHONE_NUMBER,
					URLEncoder.encode(number, "UTF-8"), URLEncoder.encode(imsi, "UTF-8")));
			ResultEntity rs = new JsonUtil<ResultEntity>().jsonToObject(result,
					ResultEntity.class);
			if (rs != null && rs.isSuccess()) {
				SharedPreferences.Editor editor = context.getSharedPreferences("gyjxjlog", Context.MODE_PRIVATE)
						.edit();
				editor.putString("tjmynumber", number);
				editor.commit();
			}
		} catch (IOException e) {
		}
	}
}
