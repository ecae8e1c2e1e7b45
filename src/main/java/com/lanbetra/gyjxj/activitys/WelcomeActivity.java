package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanbetra.gyjxj.R;

/**  
 *  
 *  
 * @ClassName: WelcomeActivity  
 * @Description:主界面加载
 *  
 */
public class WelcomeActivity extends Activity {
	private MyTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.logo);
	} 

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first resume, after a 2 second pause off the main thread. A return within
		// those 2 seconds keeps the pending task, so the next screen opens once.
		if (task == null) {
			task = new MyTask();
			task.execute();
		}
	}
	
	private class MyTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			} 
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// 判断是否是第一次运行
			SharedPreferences share = getSharedPreferences("gyjxjlog", MODE_PRIVATE);
			String firstRuntime = share.getString("firstRuntime", "");
			Intent intent = null;
			// Only "N", ignoring case and surrounding spaces, skips the guide. A missing or other
			// value shows it.
			if(firstRuntime!=null&&firstRuntime.trim().equalsIgnoreCase("N")){//非第一次运行，直接进入主页面
				 intent = new Intent(WelcomeActivity.this, MainActivity.class);
			}else{//第一次运行，进入引导页
				 intent = new Intent(WelcomeActivity.this, YindaoActivity.class);
			}
			startActivity(intent);
			finish();
		}
		
	}
}
