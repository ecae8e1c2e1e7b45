/*
 * Shows four paged lists of PtlyEntity messages, one per TYPE_* value, and lets a logged-in user
 * post a new message of the first three types from a popup. Tapping a header TextView or
 * LinearLayout toggles which single list is visible and moves the shared scroll listener osl onto
 * it. Scrolling to the end of that list starts a MyThread for the next page of its type. MyThread
 * runs the HTTP requests off the UI thread, advances the per-type page and hasNext fields, and
 * posts each parsed page to handler, which appends it on the UI thread. The thread field holds the
 * running loader, and each start site except the first one in onCreate checks that it is null.
 * ThreadSend sends the popup text and reports the result through handler.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.LeveMessageAdapter;
import com.lanbetra.gyjxj.beans.PtlyEntity;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class LeveMessageActivity extends Activity
{
	public static final int CODE_LOGIN = 100;
	/**
	 * Codes for handler's msg.what. MyThread and ThreadSend post these from their worker threads
	 * so that every view change runs on the UI thread.
	 */
	private final int LOAD_ERROR = 0;
	private final int REFRESH_LIST = 1;
	private final int CLOSE_PROGRESS = 2;
	private final int SEND_LEVE_SUCCESS = 3;
	private final int SEND_LEVE_FAILURE = 4;
	/**
	 * A Handler built without a Looper binds to the looper of the thread that creates it, here the
	 * thread constructing the activity, so handleMessage runs where views may be touched.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_ERROR:
				Toast.makeText(LeveMessageActivity.this, "数据获取失败",Toast.LENGTH_SHORT).show();
				break;
			
			case REFRESH_LIST:
				// arg1 is the TYPE_* value and obj the loaded page, passed to obtainMessage in
				// MyThread.run; the page joins its list here, right before the adapter is told.
				int type = msg.arg1;
				switch (type) {
				case TYPE_YWZX:
					listYwzx.addAll((List<PtlyEntity>)msg.obj);
					adapterYwzx.notifyDataSetChanged();
					break;
				case TYPE_QKFY:
					listQkfy.addAll((List<PtlyEntity>)msg.obj);
					adapterQkfy.notifyDataSetChanged();
					break;
				case TYPE_WTTS:
					listWtts.addAll((List<PtlyEntity>)msg.obj);
					adapterWtts.notifyDataSetChanged();
					break;
				case TYPE_WDZX:
					// WDZX gives the adapter a new list holding a copy of just this page instead
					// of appending, so each load replaces what is shown; listWdzx is no longer the
					// adapter's list after this.
					adapterWdzx.list = new ArrayList<PtlyEntity>((List<PtlyEntity>)msg.obj);
					adapterWdzx.notifyDataSetChanged();
					break;
				}
				break;
			case SEND_LEVE_SUCCESS:
				{
					// Only on success is the popup closed and its text cleared; after a failure
					// the typed content stays in place for another try.
					pw.dismiss();
					pw_et_content.setText("");
					new AlertDialog.Builder(LeveMessageActivity.this).setTitle("留言成功,管理员回复后可见!").setPositiveButton("确定", null).show();
				}
				break;
			case SEND_LEVE_FAILURE:
				{
					new AlertDialog.Builder(LeveMessageActivity.this).setTitle("留言失败,请重试!").setPositiveButton("确定", null).show();
				}
				break;
				
			}
			super.handleMessage(msg);
		}
	};
	private TextView tv_ywzx = null;
	private TextView tv_qkfy = null;
	private TextView tv_wtts = null;
	private TextView tv_wdzx = null;
	private LinearLayout ll_ywzx = null;
	private LinearLayout ll_qkfy = null;
	private LinearLayout ll_wtts = null;
	private LinearLayout ll_wdzx = null;
	private ListView lv_ywzx = null;
	private ListView lv_qkfy = null;
	private ListView lv_wtts = null;
	private ListView lv_wdzx = null;
	private Button btn_ywzx = null;
	private Button btn_qkfy = null;
	private Button btn_wtts = null;
	
	/**
	 * A hasNext_* flag turns false when a load returns an empty page or a page whose first item
	 * reports no next page; after that, neither onScroll nor MyThread.run requests that type
	 * again.
	 */
	private boolean hasNext_ywzx = true;
	private boolean hasNext_qkfy = true;
	private boolean hasNext_wtts = true;
	private boolean hasNext_wdzx = true;
	private View footerView_ywzx = null;
	private View footerView_qkfy = null;
	private View footerView_wtts = null;
	private View footerView_wdzx = null;
	/**
	 * Next 1-based page to fetch for each type, raised by one after each non-empty page.
	 */
	private int page_ywzx = 1;
	private int page_qkfy = 1;
	private int page_wtts = 1;
	private int page_wdzx = 1;
	/**
	 * These values serve as View tags, as Message.arg1 and as the type inserted into request URLs.
	 * They must stay distinct and non-zero, because select_tag uses 0 to mean that no list is
	 * open.
	 */
	private final int TYPE_YWZX = 1;
	private final int TYPE_QKFY = 2;
	private final int TYPE_WTTS = 3;
	private final int TYPE_WDZX = 4;
	private ArrayList<PtlyEntity> listYwzx = new ArrayList<PtlyEntity>();
	private ArrayList<PtlyEntity> listQkfy = new ArrayList<PtlyEntity>();
	private ArrayList<PtlyEntity> listWtts = new ArrayList<PtlyEntity>();
	private ArrayList<PtlyEntity> listWdzx = new ArrayList<PtlyEntity>();
	private LeveMessageAdapter adapterYwzx = null;
	private LeveMessageAdapter adapterQkfy = null;
	private LeveMessageAdapter adapterWtts = null;
	private LeveMessageAdapter adapterWdzx = null;
	/**
	 * True from just before MyThread.start() until the end of run().
	 */
	private boolean isRuning = false;
	/**
	 * The loader currently running, or null; run() clears it when it finishes, which is what lets
	 * the next scroll or resume start a new load.
	 */
	private MyThread thread = null;
	/**
	 * Assigned later in onCreate, after ocl_group is built; ocl_group reads the field only when
	 * clicked, and by then it is set.
	 */
	private AbsListView.OnScrollListener osl = null;
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private View openwin = null; 
	private PopupWindow pw = null;
	private TextView pw_tv_title = null;
	private EditText pw_et_content = null;
	private Button pw_btn_send = null;
	/**
	 * TYPE_* value of the list currently shown, or 0 when all four are hidden.
	 */
	private int select_tag = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView and setFeatureInt after it for
		// the custom title layout to take effect.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.levemessage);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.projecttitle);
		
		// Screen size drives the popup: 80% of the width and 60% of the height, placed by the
		// offsets computed in ocl_leve.
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		
		tv_ywzx = (TextView)this.findViewById(R.id.tv_ywzx);
		tv_qkfy = (TextView)this.findViewById(R.id.tv_qkfy);
		tv_wtts = (TextView)this.findViewById(R.id.tv_wtts);
		tv_wdzx = (TextView)this.findViewById(R.id.tv_wdzx);
		ll_ywzx = (LinearLayout)this.findViewById(R.id.ll_ywzx);
		ll_qkfy = (LinearLayout)this.findViewById(R.id.ll_qkfy);
		ll_wtts = (LinearLayout)this.findViewById(R.id.ll_wtts);
		ll_wdzx = (LinearLayout)this.findViewById(R.id.ll_wdzx);
		lv_ywzx = (ListView)this.findViewById(R.id.lv_ywzx);
		lv_qkfy = (ListView)this.findViewById(R.id.lv_qkfy);
		lv_wtts = (ListView)this.findViewById(R.id.lv_wtts);
		lv_wdzx = (ListView)this.findViewById(R.id.lv_wdzx);
		btn_ywzx = (Button)this.findViewById(R.id.btn_ywzx);
		btn_qkfy = (Button)this.findViewById(R.id.btn_qkfy);
		btn_wtts = (Button)this.findViewById(R.id.btn_wtts);
		
		View.OnClickListener ocl_leve = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A userId of 0 is treated as not logged in, so the login screen opens instead of
				// the popup.
				if(ContextSave.userId==0)
				{
					Intent intent=new Intent(LeveMessageActivity.this,LoginActivity.class);
					LeveMessageActivity.this.startActivity(intent);
				}else
				{
					// Offsets of 10% of each dimension: with a 1080x1920 screen, x = (1080 - 864)
					// / 2 = 108 and y = (1920 - 1536) / 2 = 192.
					float scale = 0.8f;
					int x = (int)((screenWidth - screenWidth*scale)/2);
					int y = (int)((screenHeight - screenHeight*scale)/2);
					if(v.getId()==btn_ywzx.getId())
					{
						pw_tv_title.setText("业务咨询");
						// The title's tag records the type that the send button later reads back
						// as an Integer. The popup is only shown through these branches, so the
						// tag is always set before send can be pressed.
						pw_tv_title.setTag(TYPE_YWZX);
						pw.setFocusable(true);
						pw.setOutsideTouchable(true);
						pw.setBackgroundDrawable(new BitmapDrawable());
						pw.showAtLocation((View)LeveMessageActivity.this.findViewById(R.id.parentlayout), Gravity.LEFT, x, y);
					}else if(v.getId()==btn_qkfy.getId())
					{
						pw_tv_title.setText("情况反映");
						pw_tv_title.setTag(TYPE_QKFY);
						pw.setFocusable(true);
						pw.setOutsideTouchable(true);
						pw.setBackgroundDrawable(new BitmapDrawable());
						pw.showAtLocation((View)LeveMessageActivity.this.findViewById(R.id.parentlayout), Gravity.LEFT, x, y);
					}else if(v.getId()==btn_wtts.getId())
					{
						pw_tv_title.setText("问题投诉");
						pw_tv_title.setTag(TYPE_WTTS);
						pw.setFocusable(true);
						pw.setOutsideTouchable(true);
						pw.setBackgroundDrawable(new BitmapDrawable());
						pw.showAtLocation((View)LeveMessageActivity.this.findViewById(R.id.parentlayout), Gravity.LEFT, x, y);
					}
				}
					
			}
			
		};
		btn_ywzx.setOnClickListener(ocl_leve);
		btn_qkfy.setOnClickListener(ocl_leve);
		btn_wtts.setOnClickListener(ocl_leve);
		
		
		LayoutInflater layoutinflater = LayoutInflater.from(this);
		// Each ListView gets its own inflated footer, because a single view can have only one
		// parent.
		footerView_ywzx = layoutinflater.inflate(R.layout.footerwait, null);
		footerView_qkfy = layoutinflater.inflate(R.layout.footerwait, null);
		footerView_wtts = layoutinflater.inflate(R.layout.footerwait, null);
		footerView_wdzx = layoutinflater.inflate(R.layout.footerwait, null);
		
		// osl reads these tags in onScroll to tell which list reached its end.
		lv_ywzx.setTag(this.TYPE_YWZX);
		lv_qkfy.setTag(this.TYPE_QKFY);
		lv_wtts.setTag(this.TYPE_WTTS);
		lv_wdzx.setTag(this.TYPE_WDZX);
		adapterYwzx = new LeveMessageAdapter(this,listYwzx);
		adapterQkfy = new LeveMessageAdapter(this,listQkfy);
		adapterWtts = new LeveMessageAdapter(this,listWtts);
		adapterWdzx = new LeveMessageAdapter(this,listWdzx);
		lv_ywzx.setAdapter(adapterYwzx);
		lv_qkfy.setAdapter(adapterQkfy);
		lv_wtts.setAdapter(adapterWtts);
		lv_wdzx.setAdapter(adapterWdzx);
		// The footer counts as an item in totalItemCount, so the end test in onScroll fires once
		// the footer row comes on screen.
		lv_ywzx.addFooterView(footerView_ywzx);
		lv_qkfy.addFooterView(footerView_qkfy);
		lv_wtts.addFooterView(footerView_wtts);
		lv_wdzx.addFooterView(footerView_wdzx);
	
		
		this.tv_ywzx.setTag(this.TYPE_YWZX);
		this.tv_qkfy.setTag(this.TYPE_QKFY);
		this.tv_wtts.setTag(this.TYPE_WTTS);
		this.tv_wdzx.setTag(this.TYPE_WDZX);
		
		this.ll_ywzx.setTag(this.TYPE_YWZX);
		this.ll_qkfy.setTag(this.TYPE_QKFY);
		this.ll_wtts.setTag(this.TYPE_WTTS);
		this.ll_wdzx.setTag(this.TYPE_WDZX);
		
		AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view,
		    		int position, long id) {
		    	Intent intent = new Intent(LeveMessageActivity.this, LeveMessageInfoActivity.class);
		    	// 获取选择item的内容
		        PtlyEntity item = (PtlyEntity) parent.getAdapter().getItem(position);
		        Bundle bundle = new Bundle();
		        bundle.putSerializable("item", item);
		        intent.putExtras(bundle);
		        LeveMessageActivity.this.startActivity(intent);

		    }
		};

		this.lv_ywzx.setOnItemClickListener(oicl);
		this.lv_qkfy.setOnItemClickListener(oicl);
		this.lv_wtts.setOnItemClickListener(oicl);
		this.lv_wdzx.setOnItemClickListener(oicl);
		
		View.OnClickListener ocl_group = new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				// Each TextView and LinearLayout pair carries the same TYPE_* tag, so either one
				// toggles the same list. Clicking the open header again hides all four lists,
				// detaches osl and resets select_tag to 0.
				int tag = (Integer)v.getTag();
				if(tag==select_tag)
				{
					LeveMessageActivity.this.lv_ywzx.setOnScrollListener(null);
					LeveMessageActivity.this.lv_qkfy.setOnScrollListener(null);
					LeveMessageActivity.this.lv_wtts.setOnScrollListener(null);
					LeveMessageActivity.this.lv_wdzx.setOnScrollListener(null);
					
					LeveMessageActivity.this.lv_ywzx.setVisibility(View.GONE);
					LeveMessageActivity.this.lv_qkfy.setVisibility(View.GONE);
					LeveMessageActivity.this.lv_wtts.setVisibility(View.GONE);
					LeveMessageActivity.this.lv_wdzx.setVisibility(View.GONE);
					select_tag = 0;
				}else
				{
					select_tag = tag;
					switch(tag){
						case TYPE_YWZX:
							LeveMessageActivity.this.lv_ywzx.setOnScrollListener(osl);
							LeveMessageActivity.this.lv_qkfy.setOnScrollListener(null);
							LeveMessageActivity.this.lv_wtts.setOnScrollListener(null);
							LeveMessageActivity.this.lv_wdzx.setOnScrollListener(null);
							
							LeveMessageActivity.this.lv_ywzx.setVisibility(View.VISIBLE);
							LeveMessageActivity.this.lv_qkfy.setVisibility(View.GONE);
							LeveMessageActivity.this.lv_wtts.setVisibility(View.GONE);
							LeveMessageActivity.this.lv_wdzx.setVisibility(View.GONE);
							break;
						case TYPE_QKFY:
							LeveMessageActivity.this.lv_ywzx.setOnScrollListener(null);
							LeveMessageActivity.this.lv_qkfy.setOnScrollListener(osl);
							LeveMessageActivity.this.lv_wtts.setOnScrollListener(null);
							LeveMessageActivity.this.lv_wdzx.setOnScrollListener(null);
							
							LeveMessageActivity.this.lv_ywzx.setVisibility(View.GONE);
							LeveMessageActivity.this.lv_qkfy.setVisibility(View.VISIBLE);
							LeveMessageActivity.this.lv_wtts.setVisibility(View.GONE);
							LeveMessageActivity.this.lv_wdzx.setVisibility(View.GONE);
							break;
						case TYPE_WTTS:
							LeveMessageActivity.this.lv_ywzx.setOnScrollListener(null);
							LeveMessageActivity.this.lv_qkfy.setOnScrollListener(null);
							LeveMessageActivity.this.lv_wtts.setOnScrollListener(osl);
							LeveMessageActivity.this.lv_wdzx.setOnScrollListener(null);
							
							LeveMessageActivity.this.lv_ywzx.setVisibility(View.GONE);
							LeveMessageActivity.this.lv_qkfy.setVisibility(View.GONE);
							LeveMessageActivity.this.lv_wtts.setVisibility(View.VISIBLE);
							LeveMessageActivity.this.lv_wdzx.setVisibility(View.GONE);
							break;
						// When not logged in, select_tag is already TYPE_WDZX and every list is
						// hidden while the login screen opens; onResume shows WDZX afterwards if
						// the login succeeded.
						case TYPE_WDZX:
							LeveMessageActivity.this.lv_ywzx.setOnScrollListener(null);
							LeveMessageActivity.this.lv_qkfy.setOnScrollListener(null);
							LeveMessageActivity.this.lv_wtts.setOnScrollListener(null);
							
							LeveMessageActivity.this.lv_ywzx.setVisibility(View.GONE);
							LeveMessageActivity.this.lv_qkfy.setVisibility(View.GONE);
							LeveMessageActivity.this.lv_wtts.setVisibility(View.GONE);
							if(ContextSave.isLogin)
							{
								LeveMessageActivity.this.lv_wdzx.setOnScrollListener(osl);
								LeveMessageActivity.this.lv_wdzx.setVisibility(View.VISIBLE);
							}else
							{
								Intent intent=new Intent(LeveMessageActivity.this,LoginActivity.class);
								LeveMessageActivity.this.startActivity(intent);
							}
							
							break;
					}
				}
			}
			
		};
		this.tv_ywzx.setOnClickListener(ocl_group);
		this.tv_qkfy.setOnClickListener(ocl_group);
		this.tv_wtts.setOnClickListener(ocl_group);
		this.tv_wdzx.setOnClickListener(ocl_group);
		this.ll_ywzx.setOnClickListener(ocl_group);
		this.ll_qkfy.setOnClickListener(ocl_group);
		this.ll_wtts.setOnClickListener(ocl_group);
		this.ll_wdzx.setOnClickListener(ocl_group);
		
		
		osl = new AbsListView.OnScrollListener(){

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
		
				// Fires when the last visible row is the last item: for example, first 5 plus 6
				// visible against a total of 11 gives 11 >= 11.
				if(firstVisibleItem+visibleItemCount >= totalItemCount)
				{
					int type = (Integer)view.getTag();
					switch (type) {
					case TYPE_YWZX:
						if(hasNext_ywzx)
						{
							// The footer is shown even while another load is running; in that case
							// no new thread starts, and the request is not queued for later.
							footerView_ywzx.setVisibility(View.VISIBLE);
							
							ArrayList<Integer> loadList = new ArrayList<Integer>();
							loadList.add(TYPE_YWZX);
							if(thread==null)
							{
								thread = new MyThread();
								thread.startProgress(LeveMessageActivity.this, loadList);
							}
						}
						break;
					case TYPE_QKFY:
						if(hasNext_qkfy)
						{
							footerView_qkfy.setVisibility(View.VISIBLE);
							
							ArrayList<Integer> loadList = new ArrayList<Integer>();
							loadList.add(TYPE_QKFY);
							if(thread==null)
							{
								thread = new MyThread();
								thread.startProgress(LeveMessageActivity.this, loadList);
							}
						}
						break;
					case TYPE_WTTS:
						if(hasNext_wtts)
						{
							footerView_wtts.setVisibility(View.VISIBLE);
							
							ArrayList<Integer> loadList = new ArrayList<Integer>();
							loadList.add(TYPE_WTTS);
							if(thread==null)
							{
								thread = new MyThread();
								thread.startProgress(LeveMessageActivity.this, loadList);
							}
						}
						break;
					case TYPE_WDZX:
						if(hasNext_wdzx)
						{
							footerView_wdzx.setVisibility(View.VISIBLE);
							
							ArrayList<Integer> loadList = new ArrayList<Integer>();
							loadList.add(TYPE_WDZX);
							if(thread==null)
							{
								thread = new MyThread();
								thread.startProgress(LeveMessageActivity.this, loadList);
							}
						}
						break;
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

		};
		
		// A single popup is built here and reused for all three message types; only its title text
		// and tag change per button.
		openwin = LayoutInflater.from(this).inflate(R.layout.levemessage_send, null);
		pw = new PopupWindow(openwin,(int)(screenWidth*0.8),(int)(screenHeight*0.6));
		pw_tv_title = (TextView)openwin.findViewById(R.id.tv_title);
		pw_et_content = (EditText)openwin.findViewById(R.id.et_content);
		pw_btn_send = (Button)openwin.findViewById(R.id.btn_send);
		pw_btn_send.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(ContextSave.userId==0)
				{
					Intent intent=new Intent(LeveMessageActivity.this,LoginActivity.class);
					LeveMessageActivity.this.startActivity(intent);
				}else
				{
					int type = (Integer)pw_tv_title.getTag();
					
					String content = pw_et_content.getText().toString();
					
					// Blank or whitespace-only text is rejected with a toast and nothing is sent.
					if(content==null || content.trim().equals(""))
					{
						Toast.makeText(LeveMessageActivity.this, "请输入内容!",Toast.LENGTH_SHORT).show();
					}else
					{
						// This local variable hides the field, so a send runs independently of
						// list loading and never touches thread.
						ThreadSend thread = new ThreadSend();
						thread.startProgress(LeveMessageActivity.this, type, content);
					}
				}
			}
			
		});
		
		
		
		
		// The first load fetches page 1 of every type in one thread, one type after another; WDZX
		// is included only when logged in.
		ArrayList<Integer> loadList = new ArrayList<Integer>();
		loadList.add(TYPE_YWZX);
		loadList.add(TYPE_QKFY);
		loadList.add(TYPE_WTTS);
		if(ContextSave.isLogin)
			loadList.add(TYPE_WDZX);
		thread = new MyThread();
		thread.startProgress(this, loadList);
	}
	
	

	protected void onResume() {

		// Runs on every resume, including right after onCreate. When logged in it switches the
		// view to the WDZX list and reloads it, unless a load is still running (as right after
		// onCreate, whose first load then covers WDZX too).
		if(ContextSave.isLogin)
		{
			lv_ywzx.setOnScrollListener(null);
			lv_qkfy.setOnScrollListener(null);
			lv_wtts.setOnScrollListener(null);
			lv_wdzx.setOnScrollListener(osl);
			
			lv_ywzx.setVisibility(View.GONE);
			lv_qkfy.setVisibility(View.GONE);
			lv_wtts.setVisibility(View.GONE);
			lv_wdzx.setVisibility(View.VISIBLE);
			
			ArrayList<Integer> list = new ArrayList<Integer>();
			list.add(TYPE_WDZX);
			if(thread==null)
			{
				thread = this.new MyThread();
				thread.startProgress(this, list);
			}
		}
		
		super.onResume();
	}



	/**
	 * Fetches the next page of each type in list in order, skipping any type whose hasNext flag is
	 * already false.
	 */
	private class MyThread extends Thread
	{
		private ProgressDialog progressDialog = null;
		private ArrayList<Integer> list;
		
		public void startProgress(Context context, ArrayList<Integer> list)
		{
			this.list = list;
			progressDialog = new ProgressDialog(context);  
			progressDialog.setTitle("系统提示");  
			progressDialog.setMessage("正在获取数据,请稍候!");  
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
			// With cancel disabled, back does not close the dialog by default, so the key listener
			// below decides what back does.
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						handler.sendEmptyMessage(CLOSE_PROGRESS);
						// isRuning is true from just before start() until the end of run(), so
						// back only interrupts a thread still in progress.
						if(isRuning == true)
						{
							try{MyThread.this.interrupt();}catch(Exception e){}
							if(progressDialog != null)
							{
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
					}
					// Returning false lets the dialog's default key handling go on.
					return false;
				}
				
			});
			
			// Set before start() so it is already true when run() begins, and run()'s final
			// assignment of false is the last write.
			isRuning = true;
			this.start();
		}
		
		public void run()
		{
			for(Integer type : list)
			{
				boolean hasNext = false;
				int page = 1;
				// Copies the type's state into locals; a type outside the four constants keeps
				// hasNext false and is skipped.
				if(type == TYPE_YWZX)
				{
					hasNext = hasNext_ywzx;
					page = page_ywzx;
				}else if(type == TYPE_QKFY)
				{
					hasNext = hasNext_qkfy;
					page = page_qkfy;
				}else if(type == TYPE_WTTS)
				{
					hasNext = hasNext_wtts;
					page = page_wtts;
				}else if(type == TYPE_WDZX)
				{
					hasNext = hasNext_wdzx;
					page = page_wdzx;
				}
				if(hasNext == true)
				{
					try
					{
						String url = "";
						ArrayList<PtlyEntity> resultList = new ArrayList<PtlyEntity>();
						if(type != TYPE_WDZX)
						{
							// Page and userId go in as strings: MessageFormat would format numbers
							// by locale, inserting 1234 as "1,234". The WDZX request always sends
							// the fixed type list "1,2,3" and no page number.
							url = MessageFormat.format(URLTools.LEVE_MESSAGE_URL, type,String.valueOf(page),String.valueOf(ContextSave.userId));
						}else
						{
							url = MessageFormat.format(URLTools.GET_MY_LEVE_MESSAGE_URL, "1,2,3",String.valueOf(ContextSave.userId));
						}
						// Any exception from the request or from parsing is caught below.
						String result = HttpClientUtil.get(url);
						
						JsonUtil<PtlyEntity> jsonutil = new JsonUtil<PtlyEntity>();
						List<PtlyEntity> ents = jsonutil.jsonToPtlyEntity(result);
						// Stamps every item with the type it was requested under.
						for(PtlyEntity item : ents){
							item.setType(type);
						}
						if(ents!=null)
						{
							// An empty page ends paging for its type and posts nothing; continue
							// moves on to the next type.
							if(ents.size()==0)
							{
								if(type == TYPE_YWZX)
								{
									hasNext_ywzx = false;
								}else if(type == TYPE_QKFY)
								{
									hasNext_qkfy = false;
								}else if(type == TYPE_WTTS)
								{
									hasNext_wtts = false;
								}else if(type == TYPE_WDZX){
									hasNext_wdzx = false;
								}
								
								continue;
							}else
							{
								resultList.addAll(ents);
								// Only the first item's flag is read: if page 3 returns items
								// whose first says false, page becomes 4 but no further request is
								// made.
								hasNext = ents.get(0).getHasNextPage();
								
								if(type == TYPE_YWZX)
								{
									hasNext_ywzx = hasNext;
									page_ywzx++;
								}else if(type == TYPE_QKFY)
								{
									hasNext_qkfy = hasNext;
									page_qkfy++;
								}else if(type == TYPE_WTTS)
								{
									hasNext_wtts = hasNext;
									page_wtts++;
								}else if(type == TYPE_WDZX)
								{
									hasNext_wdzx = hasNext;
									page_wdzx++;
								}
								// Results are posted only while this instance is still the one
								// stored in thread.
								if(thread == this) handler.sendMessage(handler.obtainMessage(REFRESH_LIST,type,0,ents));
							}
						}
					}catch(Throwable e)
					{
						e.printStackTrace();
						// A failure posts one toast per failed type and leaves page and hasNext
						// unchanged, so the next trigger asks for the same page again.
						if(thread == this) handler.sendEmptyMessage(LOAD_ERROR);
					}
				}
			}
			if(progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			// thread is cleared before isRuning, which reopens the thread == null checks in
			// onScroll and onResume.
			thread = null;
			isRuning = false;
			
		}
	}
	
	
	/**
	 * Sends one new message. Unlike MyThread it is not kept in a field, so several sends can run
	 * at the same time.
	 */
	public class ThreadSend extends Thread
	{
		private ProgressDialog progressDialog = null;
		private int type;
		private String content;
		public void startProgress(Activity activity,int type, String content)
		{
			this.type = type;
			this.content = content;
			progressDialog = new ProgressDialog(activity);  
			progressDialog.setTitle("系统提示");  
			progressDialog.setMessage("正在发送数据,请稍候!");  
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			final ThreadSend send = this;
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						try{send.interrupt();}catch(Exception e){e.printStackTrace();}
						if(progressDialog != null)
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
						
					}
					return false;
				}
				
			});
			
			this.start();
		}
		
		public void run()
		{
			boolean success = false;
			try
			{
				// The text is URL-encoded as UTF-8 so spaces and non-ASCII characters survive in
				// the query string. type stays an int; for the values 1 to 3 MessageFormat adds no
				// grouping separators.
				String url = MessageFormat.format(URLTools.SEND_LEVE_MESSAGE_URL, type,String.valueOf(ContextSave.userId),URLEncoder.encode(content, "UTF-8"));
				String result = HttpClientUtil.get(url);
				JSONObject json = new JSONObject(result);
				// Looks for a key equal to "success" ignoring case. If the key is missing, the
				// value is not a boolean, or anything earlier throws, success stays false.
				Iterator<String> it=json.keys();
				while(it.hasNext()){
					String key=it.next();
					if("success".equalsIgnoreCase(key))
					{
						success=json.getBoolean(key);
						break;
					}
				}
			}catch(Throwable e)
			{
				e.printStackTrace();
			}
			if(progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			// The result goes through handler so that the dialogs appear on the UI thread.
			if(success)
			{
				LeveMessageActivity.this.handler.sendEmptyMessage(SEND_LEVE_SUCCESS);
			}else
			{
				LeveMessageActivity.this.handler.sendEmptyMessage(SEND_LEVE_FAILURE);
			}
		}
		
	}
}
