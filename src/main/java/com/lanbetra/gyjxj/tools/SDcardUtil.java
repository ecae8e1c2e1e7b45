package com.lanbetra.gyjxj.tools;

import android.os.Environment;

import java.io.File;

/**
 * SD卡图片缓存工具
 */
public class SDcardUtil {
	/**
	 * 清除图片缓存: systemwzcx 及 systemwzcx/images 下的文件(保留目录)
	 */
	public static void clear() {
		File dir = new File(Environment.getExternalStorageDirectory(), "systemwzcx");
		deleteFiles(dir);
		deleteFiles(new File(dir, "images"));
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				f.delete();
			}
		}
	}
}
