package com.lanbetra.gyjxj.beans;

/**
 * 驾驶人实体(表 jsr): 驾驶证号、档案编号
 */
public class JsrEntity {
	private int id;
	private String sfz;
	private String dabh;

	public JsrEntity(int id, String sfz, String dabh) {
		this.id = id;
		this.sfz = sfz;
		this.dabh = dabh;
	}

	public int getId() {
		return id;
	}

	public String getSfz() {
		return sfz;
	}

	public String getDabh() {
		return dabh;
	}
}
