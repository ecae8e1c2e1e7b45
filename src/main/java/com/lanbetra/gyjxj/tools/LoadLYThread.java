package com.lanbetra.gyjxj.tools;

import android.content.Context;

import com.lanbetra.gyjxj.beans.PtlyEntity;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

/**
 * 加载已登录用户(gyjxjlog 中的 userId)的留言, 有则通知用户
 */
public class LoadLYThread extends Thread {
	private Context context = null;

	public LoadLYThread(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		int userId = context.getSharedPreferences("gyjxjlog", Context.MODE_PRIVATE).getInt("userId", 0);
		if (userId == 0) {
			return;
		}
		try {
			String result = HttpClientUtil.get(MessageFormat.format(URLTools.LOAD_MYLY,
					String.valueOf(userId)));
			List<PtlyEntity> ents = new JsonUtil<PtlyEntity>().jsonToPtlyEntity(result);
			if (ents != null && ents.size() > 0) {
				LoadNewInfoThread.notify(context, 2, "我的留言", "您有" + ents.size() + "条留言信息");
			}
		} catch (IOException e) {
		}
	}
}
