package com.lanbetra.gyjxj.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import com.lanbetra.gyjxj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 下载新版本安装包(通知栏显示进度), 保存到SD卡后打开安装界面
 */
public class LoadnewApp extends Thread {
	private Context context = null;

	public LoadnewApp(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.update_notification);
		views.setProgressBar(R.id.updatefileProgress, 100, 0, false);
		Notification notification = LoadNewInfoThread.newBuilder(context, nm)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("正在下载新版本").setContent(views).setOngoing(true).build();
		// getErjinzhiData 用 contentView(即 views)和通知号 111 更新进度
		nm.notify(111, notification);
		try {
			byte[] data = HttpClientUtil.getErjinzhiData(URLTools.UPDATE_NEWFILE, nm,
					notification);
			nm.cancel(111);
			if (data == null) {
				return;
			}
			File file = new File(Environment.getExternalStorageDirectory(), "gyjxj.apk");
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			// 打开安装界面
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (IOException e) {
			nm.cancel(111);
		}
	}
}
