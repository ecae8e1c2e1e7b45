package com.lanbetra.gyjxj.beans;

import java.util.List;

/**
 * 各车辆违章条数(cars 中每辆车的 id 与 wzcount)
 */
public class WzCounts {
	private boolean success;
	private List<CarEntity> cars;

	public boolean isSuccess() {
		return success;
	}

	public List<CarEntity> getCars() {
		return cars;
	}
}
