/*
 * Plays the video chosen by the "listitem" extra (0 when the extra is absent) in an EyeVideoView
 * as soon as the screen is created.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.lanbetra.gyjxj.R;
import com.video.h264.EyeVideoView;

/**  
 *  
 *  
 * @ClassName: VideoActivity  
 * @Description:实现视频播放功能
 *  
 */
public class VideoActivity extends Activity {
	
	private EyeVideoView videView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.video);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.gonggaolist_title);
		videView = (EyeVideoView) findViewById(R.id.vv);
		int listitem = getIntent().getIntExtra("listitem", 0);
		videView.playVideo(listitem);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the playback source after the activity's own teardown has run.
		videView.stopSource();
	}

}
