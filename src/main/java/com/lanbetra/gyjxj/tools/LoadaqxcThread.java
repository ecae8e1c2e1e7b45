package com.lanbetra.gyjxj.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanbetra.gyjxj.beans.InfoEntity;

import java.util.List;

/**
 * 加载上次退出后发布的安全出行信息, 有则给 handler 发一条消息(arg1 为条数)
 */
public class LoadaqxcThread extends LoadNewInfoThread {
	private Handler handler = null;

	public LoadaqxcThread(Context context, Handler handler) {
		this(context, handler, "updateaqxc", URLTools.LOADNEWAQXCINFOBYDATE_URL);
	}

	LoadaqxcThread(Context context, Handler handler, String key, String url) {
		super(context, key, url);
		this.handler = handler;
	}

	@Override
	protected void onNewInfo(List<InfoEntity> ents) {
		Message msg = handler.obtainMessage();
		msg.arg1 = ents.size();
		msg.sendToTarget();
	}
}
