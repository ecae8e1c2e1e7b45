package com.lanbetra.gyjxj.beans;

/**
 * 版本检测结果: isnew 为 true 表示有新版本
 */
public class VersionEntity {
	private boolean isnew;

	public boolean isIsnew() {
		return isnew;
	}
}
