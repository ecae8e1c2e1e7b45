package com.lanbetra.gyjxj.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanbetra.gyjxj.activitys.MainActivity;
import com.lanbetra.gyjxj.beans.InfoEntity;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 按上次退出时间加载新信息的线程(公告、安全宣传、工作动态共用).
 * 上次时间由 MainActivity.onDestroy 以毫秒字符串存入 gyjxjlog; 没有则不加载.
 */
abstract class LoadNewInfoThread extends Thread {
	protected Context context = null;
	// gyjxjlog 中保存上次时间的键
	private String key = null;
	// 带 dateParam、timeParam 两个参数的地址
	private String url = null;

	LoadNewInfoThread(Context context, String key, String url) {
		this.context = context;
		this.key = key;
		this.url = url;
	}

	@Override
	public void run() {
		String time = context.getSharedPreferences("gyjxjlog", Context.MODE_PRIVATE).getString(key, null);
		if (time == null) {
			return;
		}
		Date date = new Date(Long.parseLong(time.trim()));
		String dateParam = new SimpleDateFormat("yyyy-MM-dd").format(date);
		String timeParam = new SimpleDateFormat("HH:mm:ss").format(date);
		try {
			String result = HttpClientUtil.get(MessageFormat.format(url,
					URLEncoder.encode(dateParam, "UTF-8"),
					URLEncoder.encode(timeParam, "UTF-8")));
			List<InfoEntity> ents = new JsonUtil<InfoEntity>().jsonToInfoEntitys(result);
			if (ents != null && ents.size() > 0) {
				onNewInfo(ents);
			}
		} catch (IOException e) {
		}
	}

	/** 有新信息时调用(在本线程中) */
	protected abstract void onNewInfo(List<InfoEntity> ents);

	/**
	 * 发出通知, 点击打开 MainActivity(带 extra "notification")
	 */
	static void notify(Context context, int id, String title, String text) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("notification", "notification");
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, flags);
		Notification.Builder builder = newBuilder(context, nm);
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title).setContentText(text).setTicker(text)
				.setContentIntent(pi).setAutoCancel(true);
		nm.notify(id, builder.build());
	}

	/**
	 * 通知构建器; SDK 26 起需要通知渠道
	 */
	static Notification.Builder newBuilder(Context context, NotificationManager nm) {
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel("gyjxj", "信息提醒",
					NotificationManager.IMPORTANCE_DEFAULT));
			return new Notification.Builder(context, "gyjxj");
		}
		return new Notification.Builder(context);
	}
}
