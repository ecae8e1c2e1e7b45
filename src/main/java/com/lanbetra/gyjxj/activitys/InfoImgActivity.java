package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;

import java.io.File;

/**
 * 显示信息附件图片(extra "imgpath" 为本地图片文件路径)
 */
public class InfoImgActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.wzimg);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.projecttitle);
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		// 整张图片居中显示
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		String imgpath = getIntent().getStringExtra("imgpath");
		if (imgpath != null && new File(imgpath).exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(imgpath));
		} else {
			Toast.makeText(this, "图片还未加载完成!", Toast.LENGTH_SHORT).show();
		}
	}
}
