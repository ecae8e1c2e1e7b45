package com.lanbetra.gyjxj.tools;

import android.content.Context;
import android.os.Handler;

/**
 * 加载上次退出后发布的工作动态, 有则给 handler 发一条消息(arg1 为条数)
 */
public class LoadgzdtThread extends LoadaqxcThread {

	public LoadgzdtThread(Context context, Handler handler) {
		super(context, handler, "updategzdt", URLTools.LOADNEWGZDTINFOBYDATE_URL);
	}
}
