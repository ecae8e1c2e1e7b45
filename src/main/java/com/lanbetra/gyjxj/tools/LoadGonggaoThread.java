package com.lanbetra.gyjxj.tools;

import android.content.Context;

import com.lanbetra.gyjxj.beans.InfoEntity;

import java.util.List;

/**
 * 加载上次退出后发布的公告, 有则通知用户
 */
public class LoadGonggaoThread extends LoadNewInfoThread {

	public LoadGonggaoThread(Context context) {
		super(context, "update", URLTools.LOADNEWGONGGAOINFOBYDATE_URL);
	}

	@Override
	protected void onNewInfo(List<InfoEntity> ents) {
		notify(context, 1, "公示公告", "有" + ents.size() + "条新公告");
	}
}
