/*
 * Shows the text of one violation, parsed from the JSON reply passed in the intent, and opens its
 * photos. The parsed id becomes xh. Each of the three images calls linkImg, which sends xh, the
 * image's number and imgtype to ImgActivity.
 */
package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.WzInfoEntity;
import com.lanbetra.gyjxj.tools.JsonUtil;

/**
 * 车辆违章信息
 */
public class WzInfoActivity extends Activity {
	private String xh;
	/**
	 * Never changed in this screen, so every photo request carries type "0".
	 */
	private String imgtype = "0";
	private TextView miaoshu = null;
	/**
	 * The photo numbers, passed as strings in the number extra.
	 */
	private String img1Id = "1", img2Id = "2", img3Id = "3";
	private ImageView image1 = null;
	private ImageView image2 = null;
	private ImageView image3 = null;
	private Intent intent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 定制标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.wzinfo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);

		miaoshu = (TextView) findViewById(R.id.wzmiaoshu);
		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);
		// Each picture opens its photo (number 1 to 3 of this record) in ImgActivity.
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				linkImg(v == image1 ? img1Id : v == image2 ? img2Id : img3Id);
			}
		};
		image1.setOnClickListener(ocl);
		image2.setOnClickListener(ocl);
		image3.setOnClickListener(ocl);

		intent = getIntent();
		String jsondata = intent.getStringExtra("jsondata");

		JsonUtil<WzInfoEntity> jsonUtil = new JsonUtil<WzInfoEntity>();
		WzInfoEntity wzinfoentity = jsonUtil.jsonToObject(jsondata,
				WzInfoEntity.class);

		// linkImg reads xh, so it must be set here before any image can be tapped.
		xh = wzinfoentity.getId();

		// The seven leading spaces indent the first line of the description.
		miaoshu.setText("       " + wzinfoentity.getInfo());
	}

	public void linkImg(String imgId) {
		Intent intent = new Intent(this, ImgActivity.class);
		intent.putExtra("xh", xh);
		intent.putExtra("number", imgId);
		intent.putExtra("imgType", imgtype);
		startActivity(intent);
	}
}
