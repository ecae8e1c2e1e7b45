package com.lanbetra.gyjxj.beans;

import java.util.List;

/**
 * 一辆车的违章记录列表
 */
public class WzEntitys {
	private boolean success;
	private String message;
	private List<WzEntity> wzEntitys;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public List<WzEntity> getWzEntitys() {
		return wzEntitys;
	}
}
