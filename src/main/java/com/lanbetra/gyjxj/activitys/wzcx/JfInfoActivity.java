/*
 * Shows the points result for one licence, built from the JSON and licence number passed in the
 * intent extras. The heading always shows the licence number in orange; the body shows the
 * entity's info on success, or else its message or a fixed failure text.
 */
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
		// jsondata that does not parse gives null here, shown as a failure.
		JfEntity jfentity = jsonUtil.jsonToObject(jsondata, JfEntity.class);
		if (jfentity == null || !jfentity.isSuccess()) {
			jftext.setText(Html.fromHtml("<font color='#FF6500'>" + jszhm
					+ "&nbsp;&nbsp; 计分情况:</font>"));
			// With no entity, the fixed text is shown; otherwise, the entity's own message.
			jfinfo.setText(jfentity == null ? "数据获取失败" : jfentity.getMessage());
		} else {
			jftext.setText(Html.fromHtml("<font color='#FF6500'>" + jszhm
					+ "&nbsp;&nbsp; 计分情况:</font>"));
			jfinfo.setText(jfentity.getInfo());
		}
	}
}
