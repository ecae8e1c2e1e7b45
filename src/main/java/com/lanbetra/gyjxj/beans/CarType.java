package com.lanbetra.gyjxj.beans;

/**
 * 车辆类型(号牌种类): key 为两位代码(存入 car.cltype), value 为名称
 */
public class CarType {
	private String key;
	private String value;

	public CarType(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
