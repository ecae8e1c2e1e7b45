/*
 * Decodes image files from storage into Bitmaps and returns null when the path is missing, names a
 * directory, or decoding throws. The sampled form builds Options and goes through the same loader.
 */
package com.lanbetra.gyjxj.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtil {
	public BitmapUtil(){
	}
	public Bitmap loadFromFile(String filePath,BitmapFactory.Options options) {
		Bitmap bm = null;
		try
		{
			File file = new File(filePath);

			if (!file.exists() || file.isDirectory()) return null;

			bm = BitmapFactory.decodeFile(filePath, options);
		}
		catch (Exception e)
		{
		}
		return bm;
	}
	public Bitmap loadFromFile(String filePath) {
		return loadFromFile(filePath,null);
	}
	//将一个文件读取成Bitmap之后,将其的尺寸降低,此方法一般用于,压缩图片
	public Bitmap loadSampleSize(String filePath,int sampleSize){
		  BitmapFactory.Options options = new BitmapFactory.Options() ; 

		    // A sampleSize of 4 decodes a 4000x3000 image to about 1000x750.
		    options.inSampleSize = sampleSize ; 
		 
		    return loadFromFile(filePath,options) ; 
	}
}
