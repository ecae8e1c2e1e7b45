package com.lanbetra.gyjxj.beans;

/**
 * 单条违章记录详情
 */
public class WzInfoEntity {
	private String id;
	private String info;

	public String getId() {
		return id;
	}

	public String getInfo() {
		return info;
	}
}
