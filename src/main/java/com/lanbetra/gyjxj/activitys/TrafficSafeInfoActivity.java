/*
 * Shows one notice whose id comes from the "contentId" extra. InfoThread fetches and parses the
 * notice off the main thread while a spinner dialog waits on screen, then posts the result to the
 * handler. The handler fills in the title, date and text and adds one row per attachment. Each
 * image attachment starts a LoadImgThread, which saves the file under a folder on external storage
 * (skipping the download if the file is already there) and posts message 2 so the handler can
 * scale and show it. The shared thread field ties the dialog to the fetch: resetProgress clears
 * it, which stops a stale InfoThread from posting.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.AttachMent;
import com.lanbetra.gyjxj.beans.InfoEntity;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import dalvik.system.VMRuntime;

import java.io.File;
import java.text.MessageFormat;

/**  
 *  
 *  
 * @ClassName: TrafficSafeInfoActivity  
 * @Description: 通告详细信息页面
 *  
 */
public class TrafficSafeInfoActivity extends Activity {
	/**加载等待状态**/
	private ProgressDialog progressDialog = null;
	/**是否正在运行标查**/
	private boolean isRuning = false;
	/**启动线程**/
	private Thread thread = null;
	/**通告ID**/
	private String contentId = "";
	/**通告文本**/
	private TextView content = null;
	/**通告标题**/
	private TextView title = null;
	/**通告日期**/
	private TextView date = null;
	/**
	 * Base URL put in front of each attachment path for download; local file names use only the
	 * part after the last slash, so this prefix does not change them.
	 */
	private String path = URLTools.ATTACHMENT_URL;
	
	/**
	 * Shared click listener for attachment views; it reads the AttachMent from the clicked view's
	 * own tag, so that tag must be set on the view itself.
	 */
	private View.OnClickListener ocl = null;
	
	private LinearLayout ll_img = null;
	
	/**
	 * 等待线程返回对话框取消事件
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// Interrupting and then calling resetProgress clears the thread field, so
				// InfoThread's thread == this check fails and it posts nothing after the user
				// backs out.
				if (isRuning && thread != null) {
					try {
						thread.interrupt();
					} catch (Exception e) {
					}
					
					resetProgress();
				}
			}
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.trafficsafe_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.projecttitle);
		
		// Sets a 4 MB (4*1024*1024 bytes) minimum heap and a 0.75 target utilization before any
		// bitmap is decoded.
		int newSize = 4*1024*1024;

	      VMRuntime.getRuntime().setMinimumHeapSize(newSize);

	      VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);

		// Read before the threads start; getBitmap scales every image to this width minus 30
		// pixels.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AttachMent am = (AttachMent)v.getTag();
				if(am!=null){
					// Only image attachments (attType 0) open the viewer, which receives the local
					// file path; this listener is set on an image only after its bitmap has been
					// shown.
					if(am.getAttType()==0){
						Intent in = new Intent(TrafficSafeInfoActivity.this, InfoImgActivity.class);
					    in.putExtra("imgpath", getLocalPath(am.getAttPath().trim()));
					    startActivity(in);
					}
				}
			}
		};
		
		ll_img = (LinearLayout)findViewById(R.id.ll_img);
		
		content = (TextView)findViewById(R.id.gonggaoText);
		title = (TextView)findViewById(R.id.gonggaoTitle);
		date = (TextView)findViewById(R.id.gonggaoDate);
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		contentId = getIntent().getStringExtra("contentId");
		//开启线程获取数据
		thread = new InfoThread();
		thread.start();
		isRuning = true;
		
		progressDialog = new ProgressDialog(TrafficSafeInfoActivity.this);
		progressDialog.setTitle("系统提示");
		progressDialog.setMessage("正在获取数据,请稍候!");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The dialog is not cancelable, so this listener is the only way to back out of the wait.
		progressDialog.setOnKeyListener(onKeyListener);
	}
	
	public String getLocalPath(String downUrl){
		// Keeps only the text after the last '/', e.g. "x/y/pic.jpg" gives "<external
		// storage>/systemwzcx/pic.jpg"; two attachments with the same file name map to one local
		// file.
		String fname = downUrl.substring(downUrl.lastIndexOf("/")+1, downUrl.length());
		File sdfile = Environment.getExternalStorageDirectory();
		String savepath = sdfile.getAbsolutePath() + File.separator + "systemwzcx"+ File.separator;
		
		return savepath + fname;
	}
	
	private int screenWidth = 0;
	/**
	 * Returns null when the file is missing or cannot be decoded; an undecodable file is deleted
	 * so a later LoadImgThread does not skip the download.
	 */
	public Bitmap getBitmap(String downUrl){
		String fileName = getLocalPath(downUrl);
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}
		
		Bitmap bitmap;
		try {
			Bitmap original = BitmapFactory.decodeFile(fileName);
			if(original == null)
			{
				file.delete();
			}
			else
			{
				int originalWidth = original.getWidth();
				int originalHeight = original.getHeight();
				
				// 按屏幕宽度(留30像素边距)等比缩放
				float scale = (float)(screenWidth - 30) / originalWidth;
				// Upscales small images too. E.g. screen 480, image 900x600: scale = 450/900 = 0.5, so
				// 450x300.
				int w = screenWidth - 30;
				int h = (int)(scale*originalHeight);
				
				// Draws the original into a new ARGB_8888 bitmap of w by h, stretching the src
				// rectangle onto dst.
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmap);
				Rect src = new Rect(0, 0, original.getWidth(), original.getHeight());
				Rect dst = new Rect(0, 0, w, h);
				Paint paint = new Paint();
				canvas.drawBitmap(original, src, dst, paint );
				
				// The original is freed once drawn; only the scaled copy is returned.
				original.recycle();
				
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
		
		return null;
	}
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, including image messages 2 and 3, dismisses the dialog and clears the
			// thread field; later calls do nothing to the dialog because progressDialog is already
			// null.
			resetProgress();
			switch (msg.what) {
			case 0:
				Toast.makeText(TrafficSafeInfoActivity.this, "数据获取失败,请稍候重试.", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if(msg.obj != null){
					final InfoEntity entity = (InfoEntity) msg.obj;
					content.setText("    "+entity.getContent());
					title.setText(entity.getTitle());
					date.setText(entity.getPublicTime());
					//加载图片附件
					if(entity.getAtts()!=null&&entity.getAtts().size()>0){
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
						for(AttachMent am : entity.getAtts()){
							String url = am.getAttPath().trim();
							View view = inflater.inflate(R.layout.trafficsafeinfo_img, null);
							// Each row is tagged with its AttachMent, so message 2 can find it
							// later by path.
							ll_img.addView(view);
							view.setTag(am);
							
							if(am.getAttType()==0){//图片
								new LoadImgThread(url).start();
							}else if(am.getAttType()==1){//视频
								// Video attachments need no download: the spinner is hidden and a
								// fixed video icon is shown at once.
								ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb_pb1);
								pb.setVisibility(View.GONE);
								ImageView iv = (ImageView) view.findViewById(R.id.iv_img1);
								iv.setVisibility(View.VISIBLE);
								iv.setBackgroundResource(R.drawable.video);
								iv.setOnClickListener(ocl);
								iv.setTag(am);
							}
						}
					}
				}
				break;
			case 2:
				String url = (String) msg.obj;
				if(url!=null){
					// Message 2 carries the trimmed path that finished downloading; every row
					// still tagged with a matching image attachment is filled in.
					for(int i=0;i<ll_img.getChildCount();i++){
						View v = ll_img.getChildAt(i);
						AttachMent am = (AttachMent) v.getTag();
						if(am!=null&&am.getAttType()==0&&url.equals(am.getAttPath().trim())){
							ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb_pb1);
							pb.setVisibility(View.GONE);
							ImageView iv = (ImageView) v.findViewById(R.id.iv_img1);
							Bitmap bm = getBitmap(url);
							if(bm!=null){
								System.out.println("bitmap is not null");
								iv.setVisibility(View.VISIBLE);
								iv.setImageBitmap(bm);
								iv.setTag(am);
								iv.setOnClickListener(ocl);
							}else
							{
								System.out.println("bitmap is null!");
							}
							// Clearing the row tag marks it as done, even when decoding failed, so
							// a second message for the same path skips it.
							v.setTag(null);
						}
					}
				}
				break;
			// Message 3 reports a failed image download; only the resetProgress call above runs,
			// and the row keeps its spinner.
			case 3:
				break;

			default:
				break;
			}
		}
		
	};
	/**
	 * 恢复初始状态
	 */
	private void resetProgress() {
		thread = null;
		isRuning = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	class LoadImgThread extends Thread
	{
		private String url;
		public LoadImgThread(String u)
		{
			super();
			url = u;
		}
		
		@Override
		public void run() {
			// getLocalPath keeps only the last path segment, so this is the same file that
			// getBitmap(url) opens later.
			String fileName = getLocalPath(path+url);
			File f = new File(fileName);
			if(f.exists())
			{
				handler.sendMessage(handler.obtainMessage(2, url));
			}
			else
			{
				if(!f.getParentFile().exists())
					f.getParentFile().mkdirs();
				
				boolean success;
				try {
					// If the download returns false, no message is posted and the row keeps its
					// spinner.
					success = HttpClientUtil.getErjinzhiDataToFile(path+url, fileName);
					if(success)
						handler.sendMessage(handler.obtainMessage(2, url));
				} catch (Throwable e) {
					// Catching Throwable means errors as well as exceptions end in message 3.
					handler.sendEmptyMessage(3);
				}
				
			}
		}
		
	}
	
	
	class InfoThread extends Thread {
		@Override
		public void run() {
			String url = MessageFormat.format(URLTools.GONGGAOInfo_URL, contentId);
			try {
				String result = HttpClientUtil.get(url);
				JsonUtil<InfoEntity> jsonutil = new JsonUtil<InfoEntity>();
				InfoEntity ent = jsonutil.jsonToObject(result, InfoEntity.class);
				// A null parse result is reported as a failure, like an exception.
				if(ent != null){
					// The thread == this check drops the result of a fetch cancelled with the back
					// key, because resetProgress has set the field to null.
					if (thread == this) handler.sendMessage(handler.obtainMessage(1, ent));
				}else if (thread == this){
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				if (thread == this) handler.sendEmptyMessage(0);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
        System.gc();
		
		super.onDestroy();
	}
}
