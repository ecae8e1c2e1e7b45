/*
 * Shows a static screen with a custom title bar, using the ewm layout as content and the
 * projecttitle layout as the title.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.lanbetra.gyjxj.R;

public class EwmActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.ewm);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.projecttitle);
	}
}
