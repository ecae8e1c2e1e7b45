package com.lanbetra.gyjxj.beans;

/**
 * 登录、注册等操作的返回结果
 */
public class ResultEntity {
	private boolean success;
	private int userId;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public int getUserId() {
		return userId;
	}

	public String getMessage() {
		return message;
	}
}
