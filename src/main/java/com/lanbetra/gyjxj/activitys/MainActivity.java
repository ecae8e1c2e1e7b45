/*
 * Main menu screen. On creation it starts background loaders, the weather fetch and, unless opened
 * from a notification, an automatic version check. Worker threads never touch views themselves:
 * each gets a message from one of the four Handlers and sends it back, so view updates run on the
 * UI thread. The weather handler and the version handler read arg1 as a status code. The two badge
 * handlers simply reveal a "new" image, which the matching menu button hides again when the user
 * opens that section.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.wzcx.CarListActivity;
import com.lanbetra.gyjxj.activitys.wzcx.JsrListActivity;
import com.lanbetra.gyjxj.beans.TqybEntity;
import com.lanbetra.gyjxj.beans.Tqyu;
import com.lanbetra.gyjxj.beans.VersionEntity;
import com.lanbetra.gyjxj.tools.CheckVersion;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.LoadGonggaoThread;
import com.lanbetra.gyjxj.tools.LoadLYThread;
import com.lanbetra.gyjxj.tools.LoadaqxcThread;
import com.lanbetra.gyjxj.tools.LoadgzdtThread;
import com.lanbetra.gyjxj.tools.LoadnewApp;
import com.lanbetra.gyjxj.tools.MobileNumberTJ;
import com.lanbetra.gyjxj.tools.NetUtil;
import com.lanbetra.gyjxj.tools.SDcardUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.text.MessageFormat;
import java.util.Date;

public class MainActivity extends Activity {

	private int height;
	private int width;
	private ImageButton jiazbtn = null;
	private ImageButton shxxbtn = null;
	private ImageButton ggbtn = null;
	private ImageButton jtspbtn = null;
	private Button selectbtn = null;
	private ImageButton wzbtn = null;
	private ImageButton zcfgbtn = null;
	private double wcgj = 119.45;
	private double wcgw = 32.78;

	private View openwin = null;
	private PopupWindow pw = null;

	private ImageButton clcxbtn = null;
	private ImageButton jsrcxbtn = null;

	private boolean isRun = false;

	private ImageView parent = null;

	private LinearLayout tq1 = null;
	private LinearLayout tq2 = null;

	private TextView tqtxt = null;
	private TextView tqtxt2 = null;
	
	private ImageView tqimg = null;
	private ImageButton jztqbtn = null;
	private TextView refresh = null;

	private ImageView newimg = null;
	private ImageView newimg2 = null;

	private TextView ewmtxt = null;

	/**
	 * Given to LoadaqxcThread so that thread can reveal the newimg badge from the UI thread. The
	 * badge stays visible until the zcfgbtn branch of MyButtonListener hides it.
	 */
	private Handler loadaqxchandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			newimg.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Given to LoadgzdtThread. It reveals the newimg2 badge, which the jiazbtn branch hides again.
	 */
	private Handler loadgzdthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			newimg2.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Receives VersionThread results. arg1 0 means an automatic check found nothing new, and
	 * nothing is shown. arg1 3 means a manual check found nothing new, and a toast is shown. Any
	 * other value opens a dialog whose confirm button starts LoadnewApp.
	 */
	Handler versionhand = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.arg1!=0){
				if(msg.arg1 ==3){
					Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("系统提示");
					builder.setMessage(msg.obj.toString());
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							new LoadnewApp(MainActivity.this).start();
							dialog.dismiss();
						}
	
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
	
					});
					builder.create().show();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Receives TqybThread results. tq1 is the forecast panel and tq2 the failure panel, and
	 * exactly one is made visible. arg1 1 with a null obj, which happens when parsing yields null,
	 * falls to the failure branch, the same as arg1 0.
	 */
	Handler tqhandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.arg1==0){
				//网络出错
				tq2.setVisibility(View.VISIBLE);
				tq1.setVisibility(View.GONE);
			}else if(msg.arg1 ==1 && msg.obj!=null){
				tq2.setVisibility(View.GONE);
				tq1.setVisibility(View.VISIBLE);
				Tqyu tq = (Tqyu)msg.obj;
				TqybEntity ent = tq.getWeatherinfo();
				//显示天气预报的信息
				tqtxt.setText(ent.getDate_y().substring(5)+ent.getWeek()+", "+"高邮");
				tqtxt2.setText(ent.getTemp1()+","+ent.getWind1());
				String weather = ent.getWeather1();
				// A missing weather description falls back to the clear-sky icon instead of
				// leaving tqimg unchanged.
				if(weather==null){
					weather = "晴";
				}else{
					weather = weather.trim();
				}
				if(weather.equals("晴")){
					tqimg.setImageResource(R.drawable.d00);
				}else if(weather.indexOf("多云")>=0){
					tqimg.setImageResource(R.drawable.d01);
				}else if(weather.equals("阴")){
					tqimg.setImageResource(R.drawable.d02);
				}else if(weather.equals("阵雨")){
					tqimg.setImageResource(R.drawable.d03);
				}else if(weather.equals("雷阵雨")){
					tqimg.setImageResource(R.drawable.d04);
				}else if(weather.equals("雷阵雨伴有冰雹")){
					tqimg.setImageResource(R.drawable.d05);
				}else if(weather.equals("雨夹雪")){
					tqimg.setImageResource(R.drawable.d06);
				}else if(weather.equals("小雨")){
					tqimg.setImageResource(R.drawable.d07);
				}else if(weather.equals("中雨")){
					tqimg.setImageResource(R.drawable.d08);
				}else if(weather.equals("大雨")){
					tqimg.setImageResource(R.drawable.d09);
				}else if(weather.equals("暴雨")){
					tqimg.setImageResource(R.drawable.d10);
				}else if(weather.equals("大暴雨")){
					tqimg.setImageResource(R.drawable.d11);
				}else if(weather.equals("特大暴雨")){
					tqimg.setImageResource(R.drawable.d12);
				}else if(weather.equals("阵雪")){
					tqimg.setImageResource(R.drawable.d13);
				}else if(weather.equals("小雪")){
					tqimg.setImageResource(R.drawable.d14);
				}else if(weather.equals("中雪")){
					tqimg.setImageResource(R.drawable.d15);
				}else if(weather.equals("大雪")){
					tqimg.setImageResource(R.drawable.d16);
				}else if(weather.equals("暴雪")){
					tqimg.setImageResource(R.drawable.d17);
				}else if(weather.equals("雾")){
					tqimg.setImageResource(R.drawable.d18);
				}else if(weather.equals("冻雨")){
					tqimg.setImageResource(R.drawable.d19);
				}else if(weather.equals("沙尘暴")){
					tqimg.setImageResource(R.drawable.d20);
				}else if(weather.equals("小雨-中雨")){
					tqimg.setImageResource(R.drawable.d21);
				}else if(weather.equals("中雨-大雨")){
					tqimg.setImageResource(R.drawable.d22);
				}else if(weather.equals("大雨-暴雨")){
					tqimg.setImageResource(R.drawable.d23);
				}else if(weather.equals("暴雨-大暴雨")){
					tqimg.setImageResource(R.drawable.d24);
				}else if(weather.equals("大暴雨-特大暴雨")){
					tqimg.setImageResource(R.drawable.d25);
				}else if(weather.equals("小雪-中雪")){
					tqimg.setImageResource(R.drawable.d26);
				}else if(weather.equals("中雪-大雪")){
					tqimg.setImageResource(R.drawable.d27);
				}else if(weather.equals("大雪-暴雪")){
					tqimg.setImageResource(R.drawable.d28);
				}else if(weather.equals("浮尘")){
					tqimg.setImageResource(R.drawable.d29);
				}else if(weather.equals("扬沙")){
					tqimg.setImageResource(R.drawable.d30);
				}else if(weather.equals("强沙尘暴")){
					tqimg.setImageResource(R.drawable.d31);
				}else if(weather.equals("霾")){
					tqimg.setImageResource(R.drawable.d53);
				}
			}else{
				tq2.setVisibility(View.VISIBLE);
				tq1.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 设置显示自定义的标题条
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.projecttitle);

		newimg = (ImageView) findViewById(R.id.newimg);
		newimg2 = (ImageView) findViewById(R.id.newimg2);
		// 启动网络访问的线程
		if (!isRun) {
			LoadLYThread lythread = new LoadLYThread(MainActivity.this);
			lythread.start();
			
			LoadGonggaoThread loadthread = new LoadGonggaoThread(MainActivity.this);
			loadthread.start();
			
			LoadaqxcThread aqxcthread = new LoadaqxcThread(MainActivity.this, loadaqxchandler);
			aqxcthread.start();

			LoadgzdtThread gzdtthread = new LoadgzdtThread(MainActivity.this, loadgzdthandler);
			gzdtthread.start();

			isRun = true;
		}

		ewmtxt = (TextView) findViewById(R.id.ewmtxt);
		ewmtxt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, EwmActivity.class);
				startActivity(intent);
			}

		});

		//加载天气预报信息
		tqimg = (ImageView)findViewById(R.id.tqimg);
		tqtxt = (TextView)findViewById(R.id.tqtxt);
		tqtxt2 = (TextView)findViewById(R.id.tqtxt2);
		tq1 = (LinearLayout)findViewById(R.id.tq1);
		tq2 = (LinearLayout)findViewById(R.id.tq2);
		jztqbtn = (ImageButton)findViewById(R.id.jztqbtn);
		refresh = (TextView)findViewById(R.id.refresh);
		// refresh and jztqbtn both re-run the weather fetch. Checking the network here gives an
		// immediate toast. TqybThread checks again itself, because it is also started directly
		// below.
		refresh.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "网络不可用,请检查网络连接", Toast.LENGTH_SHORT).show();
				} else {
					new TqybThread().start();
				}
			}
			
		});
		jztqbtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "网络不可用,请检查网络连接", Toast.LENGTH_SHORT).show();
				} else {
					new TqybThread().start();
				}
			}
			
		});
		
		// The first weather fetch runs on every creation, regardless of whether the network is
		// available. Without a network it ends in the failure panel.
		new TqybThread().start();
		
		
		// 获取手机的宽和高
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();// 获取宽度
		height = wm.getDefaultDisplay().getHeight();// 获取高度

		parent = (ImageView)findViewById(R.id.wzbtn);
		
		openwin = LayoutInflater.from(this).inflate(R.layout.cxfw, null);
		// The query popup is sized from the display: 80% of the width by 20% of the height. On a
		// 1080×1920 display that is 864×384 pixels.
		pw = new PopupWindow(openwin, (int) (width * 0.8d), (int) (height * 0.2d));

		clcxbtn = (ImageButton)openwin.findViewById(R.id.wzcxbtn11);
		jsrcxbtn = (ImageButton)openwin.findViewById(R.id.jsrbtn22);

		jiazbtn = (ImageButton) this.findViewById(R.id.jiazbtn);
		shxxbtn = (ImageButton) this.findViewById(R.id.shxxbtn);
		ggbtn = (ImageButton) this.findViewById(R.id.ggbtn);
		jtspbtn = (ImageButton) this.findViewById(R.id.jtspbtn);
		wzbtn = (ImageButton) this.findViewById(R.id.wzbtn);
		zcfgbtn = (ImageButton) this.findViewById(R.id.zcfgbtn);

		jiazbtn.setOnClickListener(new MyButtonListener());
		shxxbtn.setOnClickListener(new MyButtonListener());
		ggbtn.setOnClickListener(new MyButtonListener());
		jtspbtn.setOnClickListener(new MyButtonListener());
		wzbtn.setOnClickListener(new MyButtonListener());
		zcfgbtn.setOnClickListener(new MyButtonListener());
		
		// A non-null "notification" extra means the activity was opened from a notification. In
		// that case the automatic update check further down is skipped.
		String notification= getIntent().getStringExtra("notification");
		
		clcxbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this, CarListActivity.class);
				startActivity(intent);
				// Each popup button opens its list screen and then dismisses the popup, so the
				// popup is gone when the user returns.
				pw.dismiss();
			}

		});

		jsrcxbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this, JsrListActivity.class);
				startActivity(intent);
				pw.dismiss();
			}

		});
		
		if(notification==null){
			// The automatic check needs both mounted external storage and a network. If either is
			// missing, no check runs and nothing is shown.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if(sdCardExist&&NetUtil.isNetworkAvailable(MainActivity.this)){
				int version = new CheckVersion(MainActivity.this).getVersion();
				new VersionThread(version).start();//检测版本信息
			}
		}
	}

	@Override
	protected void onResume(){
		// MobileNumberTJ is started on each resume until a "tjmynumber" entry with a non-null
		// value exists in the "gyjxjlog" preferences.
		SharedPreferences sh = getSharedPreferences("gyjxjlog", MODE_PRIVATE);
		if(!sh.contains("tjmynumber")||sh.getString("tjmynumber", null)==null){
			MobileNumberTJ mob=new MobileNumberTJ(MainActivity.this);
			mob.start();
		}
		super.onResume();
	}
	
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
		// The item ids Menu.FIRST + 1 and Menu.FIRST + 2 are the values onOptionsItemSelected
		// switches on. They must stay in step.
		menu.add(Menu.NONE, Menu.FIRST + 1, 1, "退出");
		menu.add(Menu.NONE, Menu.FIRST + 2, 1, "更新");
		return true; 
	} 
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) {
			case Menu.FIRST + 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("你确定退出吗?");
				builder.setTitle("系统提示");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The static login fields in ContextSave are reset before the process is
						// ended with System.exit(0), so nothing stale remains if the static state
						// survives.
						ContextSave.loginName = null;
						ContextSave.pwd = null;
						ContextSave.userId = -1;
						finish();
						System.exit(0);
					}
	
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
	
				});
				builder.create().show();
				break;
			// default sits between the two cases. Its break keeps unknown ids from falling into
			// the update branch, so the order of the labels does not matter.
			default:
			break;
			case Menu.FIRST + 2:
				boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if(!sdCardExist){
					Toast.makeText(MainActivity.this, "请检查您的SD卡设置!", Toast.LENGTH_LONG).show();
					return false;
				}
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_LONG).show();
				} else {
					int version = new CheckVersion(MainActivity.this).getVersion();
					// Passing a second argument marks the check as manual. VersionThread then
					// reports "already up to date" with arg1 3, which shows a toast, instead of
					// arg1 0, which shows nothing.
					new VersionThread(version,"carlistactivity").start();//检测版本信息	
				}
			break;
		}
		return false; 
	}
	
	@Override
	protected void onDestroy(){
		SharedPreferences sh = getSharedPreferences("gyjxjlog", MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();
		// Each of the three keys gets the current time as a millisecond string. commit() writes
		// synchronously, so the values are saved before SDcardUtil.clear runs and the activity is
		// destroyed.
		editor.putString("update", new Date().getTime()+"");
		editor.putString("updateaqxc", new Date().getTime()+"");
		editor.putString("updategzdt", new Date().getTime()+"");
		editor.commit();
		
		//清除SD卡
		SDcardUtil.clear();
		super.onDestroy();
	}
	
	/**
	 * Shared by the six main buttons, each with its own instance. The cast to ImageButton holds
	 * because the listener is attached only to ImageButtons. Every branch refuses to open its
	 * screen when the network is unavailable.
	 */
	class MyButtonListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			ImageButton btn = (ImageButton) view;
			switch (btn.getId()) {
			case R.id.jiazbtn:
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_LONG).show();
				} else {
					// Opening this section hides the newimg2 badge that loadgzdthandler showed.
					newimg2.setVisibility(View.GONE);
					Intent intent = new Intent(MainActivity.this, GzdtActivity.class);
					startActivity(intent);
				}

				break;
			case R.id.shxxbtn:
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(MainActivity.this, LeveMessageActivity.class);
					startActivity(intent);
				}

				break;
			case R.id.ggbtn:// 公示公告
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(MainActivity.this, GonggaoActivity.class);
					startActivity(intent);
				}

				break;
			case R.id.jtspbtn:
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(MainActivity.this, LkspActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.wzbtn:
				// 查询各种信息
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_LONG).show();
				} else {
					pw.setFocusable(true);
					pw.setOutsideTouchable(true);
					// The popup is given a background drawable alongside setOutsideTouchable, so a
					// touch outside it dismisses it. It is shown centred vertically over the
					// parent view.
					pw.setBackgroundDrawable(new BitmapDrawable());
					int[] location = new int[2];
					wzbtn.getLocationInWindow(location);
					pw.showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
				}
				break;
			case R.id.zcfgbtn:
				// 政策法规
				if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_LONG).show();
				} else {
					// Opening this section hides the newimg badge that loadaqxchandler showed.
					newimg.setVisibility(View.GONE);
					Intent intent = new Intent(MainActivity.this, TrafficSafeActivity.class);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}

	}
	
	//天气预报的信息
	public class TqybThread extends Thread {
		@Override
		public void run() {
			
			// The message comes from tqhandle, so sendToTarget delivers it to the UI thread.
			// Exactly one message is sent on every path.
			Message message = tqhandle.obtainMessage();
			if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
				message.arg1 = 0;// 0 网络错误 1联网获取信息成功
			}else {
				String url = URLTools.TQYB_URL;
				try {
					String result = HttpClientUtil.get(url);
					if (result != null) {
						JsonUtil<Tqyu> ju = new JsonUtil<Tqyu>();
						Tqyu ent = ju.jsonToObject(result,
								Tqyu.class);
						message.arg1 = 1;
						message.obj = ent;
					} else {
						message.arg1 = 0;
					}
				} catch (Throwable e) {
					message.arg1=0;
				}
			}
			message.sendToTarget();
		}
	}

	//手动和系统自动检测升级版本
	private class VersionThread extends Thread{
		/**
		 * versioncode is the version number from CheckVersion and is placed into the CHECK_VERSION
		 * URL pattern. shoudong is null for automatic checks; any non-null value marks a manual
		 * check.
		 */
		private int versioncode;
		private String shoudong=null;
		/**检测自动升级版本*/
		public VersionThread(int versioncode){
			this.versioncode = versioncode;
		}
		/**检测手动升级版本*/
		public VersionThread(int versioncode,String shoudong){
			this.versioncode = versioncode;
			this.shoudong = shoudong;
		}
		
		@Override
		public void run(){
			String url = URLTools.CHECK_VERSION;
			// The code is passed as text, so MessageFormat applies no locale number formatting and
			// a code of 1234 stays "1234".
			String formattedUrl = MessageFormat.format(url, String.valueOf(versioncode));
			try {
				String json = HttpClientUtil.get(formattedUrl);
				// A null or blank response, a null parse result or an exception sends no message
				// at all. A manual check then gives the user no feedback.
				if (json != null && !json.trim().equals("")) {
					JsonUtil<VersionEntity> ju = new JsonUtil<VersionEntity>();
					VersionEntity versionEntity = ju.jsonToObject(json, VersionEntity.class);
					if(versionEntity!=null){
						// When a newer version exists, arg1 1 opens the update dialog for both
						// automatic and manual checks. shoudong only changes how "already up to
						// date" is reported.
						if(versionEntity.isIsnew()==true){//升级
							Message message = versionhand.obtainMessage();
							message.arg1=1;
							message.obj="有新版本可更新";
							message.sendToTarget();
						}else{
							Message message = versionhand.obtainMessage();
							if(shoudong==null){
								message.arg1=0;
							}else{
								message.arg1=3;
							}
							message.obj="您当前已经是最新版本,无需更新!";
							message.sendToTarget();
						}
						
					}
				}
			} catch (Throwable e) {
			}
		}
	}
}
