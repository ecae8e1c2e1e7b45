package com.lanbetra.gyjxj.beans;

/**
 * 驾驶人记分查询结果
 */
public class JfEntity {
	private boolean success;
	private String info;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public String getInfo() {
		return info;
	}

	public String getMessage() {
		return message;
	}
}
