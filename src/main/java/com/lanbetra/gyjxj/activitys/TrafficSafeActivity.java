/*
 * Shows a paged list of traffic-safety articles from the server, filtered by category, and opens a
 * video or text detail screen when a row is tapped. onCreate wires the list, footer, tabs and menu
 * popup, then initThread starts an InfoThread that builds the URL from param and page, downloads
 * and parses JSON, and posts a Message to handle. The handler runs on the main thread; it appends
 * rows to adapter.datas, updates hasNextPage, clears thread and isRuning, and closes the dialog.
 * The thread field marks the one load whose reply is accepted. Scrolling to the end starts the
 * next page, and LoadImgTask later fills in row thumbnails from a storage cache or a download.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.JtaqAdapter;
import com.lanbetra.gyjxj.beans.InfoEntity;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.NetUtil;
import com.lanbetra.gyjxj.tools.SDcardUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import dalvik.system.VMRuntime;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TrafficSafeActivity extends ListActivity{

	 private JtaqAdapter adapter;//安全巡查适配器
	 private View footerView = null;//加载更多
	 private ProgressDialog progressDialog = null;//进度条
	 /**
	  * True from initThread until the handler (or a back-key cancel) finishes the load; the
	  * dialog's back-key handler only cancels while it is set.
	  */
	 private boolean isRuning = false;
	 /**
	  * The load currently in flight, or null when none is. The scroll listener starts another page
	  * only when this is null, and InfoThread delivers its result only while it is still this
	  * value.
	  */
	 private Thread thread = null;
	 /**
	  * 1-based page number put into the request URL; category changes reset it to 1 and the scroll
	  * listener raises it before each next-page load.
	  */
	 private int page = 1;//当前的页
	 /**
	  * Taken from the entities of the last successful reply; any failure or empty reply sets it
	  * false, which stops further paging.
	  */
	 private boolean hasNextPage = false;
	 private String path = URLTools.ATTACHMENT_URL;//图片显示的根目录
	 
	 //弹出框
	 private PopupWindow pw = null;
	 /**
	  * Category code(s) sent with the request; the first load asks for "7,8,9" together, while
	  * tabs and menu buttons switch to a single code from "7" to "10".
	  */
	 private String param = "7,8,9";//查询的类型
	 /**
	  * Set by a category change so the handler empties the old rows before adding the first reply
	  * of the new query.
	  */
	 private boolean isdel=false;//查询数据前清空操作
	 
	 private int screenWidth = 0;
	 
	
	 
	 private TextView txt6 = null;
	 private TextView txt7 = null;
	 private TextView txt8 = null;
	 private TextView txt9 = null;
	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        setContentView(R.layout.aqxc);
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.gonggaolist_title);
	        
	        //绑定并实现各个textview单击响应
	        txt6 = (TextView)findViewById(R.id.txt6);
	        txt7 = (TextView)findViewById(R.id.txt7);
	        txt8 = (TextView)findViewById(R.id.txt8);
	        txt9 = (TextView)findViewById(R.id.txt9);
	        
	        Typeface typeface = Typeface.create("新宋体", Typeface.NORMAL);
	        txt6.setTypeface(typeface);
	        txt7.setTypeface(typeface);
	        txt8.setTypeface(typeface);
	        txt9.setTypeface(typeface);


	        // Tab numbers 6 to 9 map in TypeTabListener to category codes one higher, "7" to "10".
	        txt6.setOnClickListener(new TypeTabListener(6));
	        txt7.setOnClickListener(new TypeTabListener(7));
	        txt8.setOnClickListener(new TypeTabListener(8));
	        txt9.setOnClickListener(new TypeTabListener(9));

	        
	        //获取屏幕的宽度
	        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
	        
	        // The handler and LoadImgTask modify adapter.datas directly and then call
	        // notifyDataSetChanged.
	        adapter = new JtaqAdapter(this, new ArrayList<HashMap<String, Object>>());
			footerView = LayoutInflater.from(this).inflate(R.layout.footerwait, null);
			footerView.setVisibility(View.GONE);
			// The footer spinner is added before setAdapter and stays hidden except while a
			// next-page load runs.
			this.getListView().addFooterView(footerView, null, true);
			this.getListView().setAdapter(adapter);
			
			this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){


				public void onItemClick(AdapterView<?> arg0, View arg1,
						int clickIndex, long clickId) {

					// A footer row reports id -1 through the list's header/footer wrapping
					// adapter, so tapping the loading footer is ignored.
					if(clickId>-1){
						HashMap<String,Object> data= adapter.datas.get(clickIndex);
						String contentId=data.get("contentId").toString();
						String attType=(String)data.get("attType");
						// attType "1" opens the video screen; a missing attType (rows with no
						// attachments) or "0" opens the text screen; any other value does nothing.
						if(attType!=null && !attType.trim().equals("0")){
							if(attType.trim().equals("1")){
								
							Intent intent= new Intent(TrafficSafeActivity.this,AqxcVideoActivity.class);
							intent.putExtra("contentId",contentId);
							startActivity(intent);
							
							}
						}else{
							
							Intent intent= new Intent(TrafficSafeActivity.this,TrafficSafeInfoActivity.class);
							intent.putExtra("contentId",contentId);
							startActivity(intent);
							}

					}
				}
				
			});
			//network
			if(NetUtil.isNetworkAvailable(TrafficSafeActivity.this)==false){
				Toast.makeText(this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_SHORT).show();
				return ;
			}

			this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() 
			{
	
				public void onScrollStateChanged(AbsListView listView, int scrollState) {
					
				}

				public void onScroll(AbsListView listView, int firstVisibleItemIndex, int visibleItemcount,
						int allItemCount) {
					//获取最后一个可见项
				     int lastItemIndex = getListView().getLastVisiblePosition();
					// allItemCount includes the footer, so with 10 rows plus footer (11 items) a
					// last visible position of 10 gives 10+1 == 11 and triggers the next page, but
					// only when no load is running.
					if(thread == null && ((lastItemIndex) +1) == allItemCount && allItemCount > 0){
						if(hasNextPage  == true){
							footerView.setVisibility(View.VISIBLE);
							page++;
							thread = new InfoThread();
							thread.start();
						}
						
					}
				}
			});

	        
			// First load: page 1 with the combined "7,8,9" category.
			initThread();

			// The menu buttons repeat the tab logic for codes "7" to "10" and also close the
			// popup.
			View.OnClickListener ocl = new View.OnClickListener(){
				public void onClick(View v) {
					switch(v.getId()){
					case R.id.btn_csxc:
						page = 1;
						isdel=true;
						param="7";
						hasNextPage=false;
						initThread();
						pw.dismiss();
						break;
					case R.id.btn_jsjy:
						page = 1;
						isdel=true;
						param="8";
						hasNextPage=false;
						initThread();
						pw.dismiss();
						break;
					case R.id.btn_flxc:
						page = 1;
						isdel=true;
						param="9";
						hasNextPage=false;
						initThread();
						pw.dismiss();
						break;
					case R.id.btn_ywlc:
						page = 1;
						isdel=true;
						param="10";
						hasNextPage=false;
						initThread();
						pw.dismiss();
						break;

						}
					
				}
				
			};
			
			View openwin = LayoutInflater.from(this).inflate(R.layout.trafficsafe_menu, null);
			// The popup spans the full width and is 100 pixels tall.
			pw = new PopupWindow(openwin, ViewGroup.LayoutParams.MATCH_PARENT, 100);
			Button btn_csxc = (Button)openwin.findViewById(R.id.btn_csxc);
			Button btn_jsjy = (Button)openwin.findViewById(R.id.btn_jsjy);
			Button btn_flxc = (Button)openwin.findViewById(R.id.btn_flxc);
			Button btn_ywlc = (Button)openwin.findViewById(R.id.btn_ywlc);
			btn_csxc.setOnClickListener(ocl);
			btn_jsjy.setOnClickListener(ocl);
			btn_flxc.setOnClickListener(ocl);
			btn_ywlc.setOnClickListener(ocl);

	    }

	 /**
	  * The thread starts before progressDialog is assigned, but its reply is handled on the main
	  * thread only after this method returns, so the handler always finds the dialog set. Calling
	  * this while a load is running replaces thread, and the older thread's result is then
	  * dropped.
	  */
	 private void initThread(){
			thread = new InfoThread();
			thread.start();
			isRuning = true;
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("系统提示");
			progressDialog.setMessage("正在获取数据,请稍候!");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
			progressDialog.setOnKeyListener(onKeyListener);
	 }
	 
    //按钮监听
    class TypeTabListener implements View.OnClickListener {
		/**
		 * Tab number 6 to 9, turned into category code num+1 in onClick.
		 */
		private int num ;
		
		public TypeTabListener(int num){
			this.num = num;
		}
	
		public void onClick(View arg0) {
			switch(num){
			case 6:
				page = 1;
				isdel=true;
				param="7";
				hasNextPage=false;
				initThread();
				break;
			case 7:
				page = 1;
				isdel=true;
				param="8";
				hasNextPage=false;
				initThread();
				break;
			case 8:
				page = 1;
				isdel=true;
				param="9";
				hasNextPage=false;
				initThread();
				break;
			case 9:
				page = 1;
				isdel=true;
				param="10";
				hasNextPage=false;
				initThread();
				break;
			
			}
			
		}
	}
	/**
	 * The menu key shows the popup at the bottom of the screen; a background drawable is set so
	 * outside touches can dismiss it. The key is still passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//无网络时弹出框未创建
		if(keyCode == KeyEvent.KEYCODE_MENU && pw != null){
			pw.setFocusable(true);
			pw.setOutsideTouchable(true);
			pw.setBackgroundDrawable(new BitmapDrawable());
			pw.showAtLocation(this.getListView().getRootView(), Gravity.BOTTOM, 0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}
	  /**
	   * The dialog is not cancelable, so this is the only way out of a load: back (on key down)
	   * interrupts the thread and clears state. Returning false leaves the key to the dialog's
	   * default handling.
	   */
	  private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener(){
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				//退出键
				if(keyCode == KeyEvent.KEYCODE_BACK){
					if(event.getAction() == KeyEvent.ACTION_DOWN){
						if(isRuning == true && thread != null){
							try{
								thread.interrupt();
							}catch(Exception e){}
							resetProgress();
						}
					}
				}
				return false;
			}
		};
		
		/**
		 * Clearing thread here makes the interrupted InfoThread's later reply fail the thread ==
		 * this check, so no stale rows arrive.
		 */
		private void resetProgress(){
			thread = null;
			isRuning = false;
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		/***
		 * Thread inner class
		 *
		 */

		class InfoThread extends Thread {//获取每一页的消息
			@Override
			public void run() {
				// param and page fill arguments 0 and 1 of the URL pattern.
				String url = MessageFormat.format(URLTools.GONGGAOLIST_URL, param,page);				
				Message msg = handle.obtainMessage();
				try {
					String result = HttpClientUtil.get(url);
					JsonUtil<InfoEntity>  jsonutil= new JsonUtil<InfoEntity>();
					List<InfoEntity> ents = jsonutil.jsonToInfoEntitys(result);
					
					// An empty or null list leaves obj null with arg1 1, which the handler reports
					// as "no data" rather than as a failure.
					if(ents != null && ents.size() > 0){
						msg.obj = ents;
					}
					// arg1 is 1 for a completed request and 0 when the request or parsing threw.
					msg.arg1=1;
					
				} catch (Throwable e) {
					msg.obj = null;
					msg.arg1=0;
				}
				// Only the load still held in thread delivers; cancelled or replaced loads finish
				// silently.
				if (thread == this) msg.sendToTarget();
			}
		}
		
		/***
		 * Handle
		 */
		Handler handle = new Handler(){
			@SuppressWarnings("unchecked")
			@Override			
			public void handleMessage(Message msg) {
				super.handleMessage(msg);//获取网络数据
				// On failure isdel is left set and the old rows stay, so the next successful load
				// still clears them.
				if(msg.arg1==0){
				    hasNextPage = false;
	                Toast.makeText(TrafficSafeActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();

				}else{
				// The old rows are cleared when the first reply to a new query arrives, even an
				// empty one. Until then, or when the load fails, the previous list stays visible.
				if(isdel){
					adapter.datas.clear();
					isdel=false;
				}
				if(msg.obj != null){
					List<InfoEntity> ents = (List<InfoEntity>)msg.obj;
					ArrayList<HashMap<String, Object>> datas =adapter.datas;//获取适配器的数据
					for(int i = 0; i < ents.size(); i++){
						HashMap<String, Object> map = new HashMap<String, Object>();
						InfoEntity entity = ents.get(i);
						map.put("contentId", entity.getContentId());//贴数据 map
						map.put("jtaqtitle", entity.getTitle());
						map.put("jtaqdate", entity.getPublicTime());
						map.put("content",entity.getContent());
						int type=entity.getContentType();
						//安全出行模块名称
						switch (type) {
						case 7:
							map.put("aqtype","常识宣传");
							break;
						case 8:
							map.put("aqtype","警示教育");
							break;
						case 9:
							map.put("aqtype","法律宣传");
							break;
						case 10:
							map.put("aqtype","业务流程");
							break;
						}
						map.put("url",entity.getUrl());
						//attType: 0：Html  1：Video
						if(ents.get(i).getAtts() != null && ents.get(i).getAtts().size() > 0){

							// These VMRuntime calls adjust Dalvik heap sizing before bitmaps are
							// decoded.
							VMRuntime.getRuntime().setMinimumHeapSize(4*1024*1024);
							VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
							//异步加载图片显示

							if(ents.get(i).getAtts().get(0).getAttType()==0){
								map.put("attType","0");
							// The map is added to datas below before the task can finish, so the
							// bitmap appears when onPostExecute puts it into the row.
							new LoadImgTask(map).execute(new String[]{path+ents.get(i).getAtts().get(0).getAttPath().toString()});
							}else if(ents.get(i).getAtts().get(0).getAttType()==1){
								Bitmap bitmap = BitmapFactory.decodeResource(TrafficSafeActivity.this.getResources(), R.drawable.aaa);
								map.put("imgpath",bitmap);
								map.put("attType","1");
								adapter.notifyDataSetChanged();
							}

						}else {
							map.put("imgpath",null);
						}
						datas.add(map);//贴图片属性 map 添加到集合中
						// Set on every entity, so the value from the last entity in the reply is
						// the one kept.
						hasNextPage = entity.getHasNextPage();
						}
				}else{
					hasNextPage = false;
	                Toast.makeText(TrafficSafeActivity.this, "没有查询到数据", Toast.LENGTH_SHORT).show();
				}
				// One refresh after all rows of the reply are added.
				adapter.notifyDataSetChanged();}
				// These cleanup steps run after both success and failure, releasing the scroll
				// listener's guard and hiding the dialog and footer.
				isRuning = false;
				thread = null;
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				footerView.setVisibility(View.GONE);			
			}
		};
		//异步绑定图片
		class LoadImgTask extends  AsyncTask<String,Void,Bitmap> {
            /**
             * The adapter row that receives the bitmap once loading ends.
             */
            private HashMap<String, Object> row=null;
            public LoadImgTask(HashMap<String, Object> map){
            	this.row=map;
            }

			@Override
			protected Bitmap doInBackground(String... urls) {
				Bitmap bitmap=null;
				// The cache file is named after the attachment path, with "/" as "_", so pictures
				// of the same name in different folders are kept apart.
				String fname= urls[0].substring(path.length()).replace("/", "_");
				// Cache files go under the external storage root in systemwzcx/images.
				File sdfile = Environment.getExternalStorageDirectory();//获取外部存储根目录

				String savepath = sdfile.getAbsolutePath()+File.separator+"systemwzcx"
						+File.separator+"images"+File.separator;
				File file=new File(savepath+fname);
				 // A cached file is decoded without any network access; otherwise the directory is
				 // created and the image downloaded into it.
				 if(file.exists()){
			   			//读本地图片
			   			bitmap = getBitmapHead(savepath+fname);
			   		}else {
			   			//创建图片目录
			   			File dir=new File(savepath);
			   			dir.mkdirs();
			   		//下载图片
			   		boolean isDownloaded;
					try {
						isDownloaded = HttpClientUtil.getErjinzhiDataToFile(urls[0],savepath+fname);
						if(isDownloaded==true){
				            BitmapFactory.Options opts = new BitmapFactory.Options();
				            opts.inJustDecodeBounds = true;
				            // With inJustDecodeBounds this decode returns null and only fills
				            // outWidth and outHeight.
				            bitmap  = BitmapFactory.decodeFile(savepath+fname, opts);
				            // Downscales toward about 500x300: a 2000x900 image gives min(4, 3) =
				            // 3, while a 400x200 image gives 0, clamped to 1 (no scaling).
				            opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / 500, opts.outHeight / 300));
				            opts.inJustDecodeBounds = false;
				            opts.outWidth=500;
				            opts.outHeight=300;
			            	bitmap  = BitmapFactory.decodeFile(savepath+fname, opts);
						}

					} catch (Throwable e) {
					}
			   		}
				return bitmap;

			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				// A null result leaves the row unchanged.
				if(bitmap!=null){
					// row is the same map that was already added to the adapter list, so putting
					// the bitmap in it updates that row in place.
					row.put("imgpath", bitmap);
					adapter.notifyDataSetChanged();
				}
			}
		}
	    /*****
		 * 本地图片消息的获取
		 */
		public  Bitmap getBitmapHead(String fileName){
			// Decodes a cached file with the same two-pass sampling as a fresh download, returning
			// null if decoding throws.
			Bitmap bitmap = null;
			try {
	            BitmapFactory.Options opts = new BitmapFactory.Options();
	            opts.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(fileName, opts);
	            opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / 500, opts.outHeight / 300));
	            opts.inJustDecodeBounds=false; 
	            opts.outWidth=500;
	            opts.outHeight=300;
	            bitmap  = BitmapFactory.decodeFile(fileName, opts);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		@Override
		protected void onPause() {
			// ContextSave.isAqxc is true only while this screen is resumed; aqxcDate records when
			// it last left the foreground.
			ContextSave.isAqxc = false;
			ContextSave.aqxcDate = new Date();
			super.onPause();
		}
		
		@Override
		protected void onResume() {
			ContextSave.isAqxc = true;
			super.onResume();
		}
		@Override
		protected void onStop() {
			ContextSave.isAqxc = false;
			ContextSave.aqxcDate = new Date();
			super.onStop();
		}
		@Override
		protected void onDestroy() {
			// Calls SDcardUtil.clear as the activity is destroyed.
			SDcardUtil.clear();
			super.onDestroy();
		}
	}
