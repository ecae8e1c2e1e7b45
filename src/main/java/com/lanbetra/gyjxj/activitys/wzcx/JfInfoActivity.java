package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.JfEntity;
import com.lanbetra.gyjxj.tools.JsonUtil;

public class JfInfoActivity extends Activity {
	private TextView jftext = null;
	private TextView jfinfo = null;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.jfinfo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);
		jftext = (TextView) findViewById(R.id.jftext);
		jfinfo = (TextView) findViewById(R.id.jfmiaoshu);
		Intent it = this.getIntent();
		String jsondata = it.getStringExtra("jsondata");
		String jszhm = it.getStringExtra("jszhm");
		JsonUtil<JfEntity> jsonUtil = new JsonUtil<JfEntity>();
		// This expects jsondata to parse into a non-null entity, since it is used with no check.
		JfEntity jfentity = jsonUtil.jsonToObject(jsondata, JfEntity.class);
		// Both branches show the same header. Only the body differs: the server message on
		// failure, the info text on success.
		if (!jfentity.isSuccess()) {
			jftext.setText(Html.fromHtml("<font color='#FF6500'>" + jszhm
					+ "&nbsp;&nbsp; 计分情况:</font>"));
			jfinfo.setText(jfentity.getMessage());
		} else {
			jftext.setText(Html.fromHtml("<font color='#FF6500'>" + jszhm
					+ "&nbsp;&nbsp; 计分情况:</font>"));
			jfinfo.setText(jfentity.getInfo());
		}
	}
}
