/*
 * Shows a paged list of notices fetched over HTTP and filtered by a type code chosen from tabs or
 * a bottom popup. Each fetch runs on an InfoThread, which posts its parsed entities to the handle
 * Handler on the UI thread. The handler turns each entity into a map row for the adapter, and also
 * clears the busy state and hides the progress dialog and footer. The thread field allows one
 * fetch at a time: scrolling starts no new page while it is set, and a thread posts its result
 * only if it is still the current one. Lifecycle callbacks record in ContextSave whether this
 * screen is showing and when it was last left.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.GonggaoAdapter;
import com.lanbetra.gyjxj.beans.InfoEntity;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.NetUtil;
import com.lanbetra.gyjxj.tools.SDcardUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 公告列表界面
 */
public class GonggaoActivity extends ListActivity {
	private GonggaoAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	/**
	 * True from initThread until the handler or resetProgress runs; the dialog's back-key listener
	 * checks it before interrupting.
	 */
	private boolean isRuning = false;
	/**
	 * Non-null while a fetch is in flight; it blocks paging in onScroll and lets InfoThread tell
	 * whether its result is still wanted.
	 */
	private Thread thread = null;
	/**
	 * One-based page number read by InfoThread when it builds the URL; it is raised before a
	 * paging fetch and lowered again if that fetch returns nothing.
	 */
	private int page = 1;
	/**
	 * Taken from the last entity of the most recent batch; paging on scroll happens only while it
	 * is true.
	 */
	private boolean hasNextPage = false;
	private View footerView = null;
	private ImageView showtype = null;
	private View openwin = null;
	private PopupWindow pw = null;
	private Button xhdbtn = null;
	private Button jkqybtn = null;
	private Button xxggbtn = null;
	private Button eltqbtn = null;
	private Button zztzbtn = null;
	private LinearLayout parent = null;

	/**
	 * Type filter put into the list URL; the default lists all five codes, and a tab or popup
	 * button replaces it with a single code.
	 */
	private String param = "1,2,3,4,5";

	/**
	 * Set by a filter switch so the next successful result replaces the rows instead of appending
	 * to them.
	 */
	private boolean isdel = false;

	private TextView txt1 = null;
	private TextView txt2 = null;
	private TextView txt3 = null;
	private TextView txt4 = null;
	private TextView txt5 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gonggao);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.gonggaolist_title);
		parent = (LinearLayout) findViewById(R.id.parentlayout);
		adapter = new GonggaoAdapter(this,
				new ArrayList<HashMap<String, Object>>());

		footerView = LayoutInflater.from(this).inflate(R.layout.footerwait,
				null);
		footerView.setVisibility(View.GONE);

		openwin = LayoutInflater.from(this).inflate(R.layout.ggpop, null);
		// Full width and 100 pixels high.
		pw = new PopupWindow(openwin, LayoutParams.FILL_PARENT, 100);

		txt1 = (TextView) findViewById(R.id.txt1);
		txt2 = (TextView) findViewById(R.id.txt2);
		txt3 = (TextView) findViewById(R.id.txt3);
		txt4 = (TextView) findViewById(R.id.txt4);
		txt5 = (TextView) findViewById(R.id.txt5);

		Typeface typeface = Typeface.create("新宋体", Typeface.NORMAL);
		txt1.setTypeface(typeface);
		txt2.setTypeface(typeface);
		txt3.setTypeface(typeface);
		txt4.setTypeface(typeface);
		txt5.setTypeface(typeface);

		txt1.setOnClickListener(new TypeTabListener(1));
		txt2.setOnClickListener(new TypeTabListener(2));
		txt3.setOnClickListener(new TypeTabListener(3));
		txt4.setOnClickListener(new TypeTabListener(4));
		txt5.setOnClickListener(new TypeTabListener(5));

		xhdbtn = (Button) openwin.findViewById(R.id.xhdbtn);
		xxggbtn = (Button) openwin.findViewById(R.id.xxggbtn);
		eltqbtn = (Button) openwin.findViewById(R.id.eltqbtn);
		zztzbtn = (Button) openwin.findViewById(R.id.zztz);
		jkqybtn = (Button) openwin.findViewById(R.id.jkqybtn);
		xhdbtn.setOnClickListener(new PopupTypeListener());
		eltqbtn.setOnClickListener(new PopupTypeListener());
		zztzbtn.setOnClickListener(new PopupTypeListener());
		xxggbtn.setOnClickListener(new PopupTypeListener());
		jkqybtn.setOnClickListener(new PopupTypeListener());
		showtype = (ImageView) findViewById(R.id.showtype);
		showtype.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pw.setFocusable(true);
				pw.setOutsideTouchable(true);
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

			}
		});
		// The footer is added before setAdapter and is counted in totalItemCount even while GONE;
		// clicks on it report id -1, which the item click check skips.
		getListView().addFooterView(footerView, null, true);

		getListView().setAdapter(adapter);

		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (id > -1) {// 点击列表项
					// The position indexes adapter.datas directly, which works because the list
					// has no header views.
					String contentId = (String) adapter.datas.get(position).get(
							"contentId");
					Intent intent = new Intent(GonggaoActivity.this,
							InfoActivity.class);
					intent.putExtra("contentId", contentId);
					startActivity(intent);
				}
			}

		});

		// Without a network there is no scroll listener and no first fetch, so the list stays
		// empty.
		if (!NetUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "当前网络不可用,请检查使用中国移动手机网络!",
					Toast.LENGTH_SHORT).show();
		} else {

			getListView().setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// The end of the list is reached when the last visible position is the final
					// item, footer included: with 10 rows plus the footer, totalItemCount is 11
					// and the last visible position is 10.
					int lastItemIndex = getListView().getLastVisiblePosition();
					if (thread == null && lastItemIndex + 1 == totalItemCount
							&& totalItemCount > 0) {

						// 判断下页是否还存在

						if (hasNextPage) {
							isdel = false;
							footerView.setVisibility(View.VISIBLE);
							// The page is raised before the thread starts because InfoThread reads
							// it only when it runs.
							page++;
							thread = new InfoThread();
							thread.start();
						}

					}
				}

			});

			initThread();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the same type popup as the title icon; the event still goes on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			pw.setFocusable(true);
			pw.setOutsideTouchable(true);
			pw.setBackgroundDrawable(new BitmapDrawable());
			pw.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initThread() {
		// Assigning a new thread makes any fetch still running stale, so its result is dropped by
		// the thread == this check in InfoThread.
		thread = new InfoThread();
		thread.start();
		isRuning = true;
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("系统提示");
		progressDialog.setMessage("正在获取数据,请稍候!");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);

		progressDialog.show();
		// The listener lets the back key stop the fetch even though the dialog cannot be
		// cancelled.
		progressDialog.setOnKeyListener(onKeyListener);
	}

	private OnKeyListener onKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// 当按下了back键,判断线程是否正在运行,如果正在运行,关闭线程
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN && isRuning) {
				if (thread != null) {
					try {
						// After the interrupt, resetProgress sets thread to null, so the
						// interrupted thread's result is never posted and the list is left as it
						// was.
						thread.interrupt();
					} catch (Exception ex) {

					}
					resetProgress();

				}
			}
			// Returning false lets the dialog go on handling the key as usual.
			return false;
		}
	};

	/**
	 * Expects progressDialog to be non-null; it is called only while isRuning is true, and
	 * initThread sets the flag and creates the dialog together.
	 */
	private void resetProgress() {
		thread = null;
		isRuning = false;
		progressDialog.dismiss();
		progressDialog = null;
	}

	/**
	 * Maps tab numbers to type codes with 1 and 2 swapped: tab 1 sends "2" and tab 2 sends "1".
	 * PopupTypeListener uses the same codes for the popup buttons.
	 */
	class TypeTabListener implements OnClickListener {

		private int num;

		public TypeTabListener(int num) {
			this.num = num;
		}

		@Override
		public void onClick(View view) {

			switch (this.num) {

			case 1:
				page = 1;
				isdel = true;
				param = "2";
				hasNextPage = false;
				initThread();
				break;
			case 2:
				page = 1;
				isdel = true;
				param = "1";
				hasNextPage = false;
				initThread();
				break;
			case 3:
				page = 1;
				isdel = true;
				param = "3";
				hasNextPage = false;
				initThread();
				break;

			case 4:
				page = 1;
				isdel = true;
				param = "4";
				hasNextPage = false;
				initThread();
				break;
			case 5:
				page = 1;
				isdel = true;
				param = "5";
				hasNextPage = false;
				initThread();
				break;
			}

		}

	}

	/**
	 * Maps the popup buttons to the same type codes as the tabs (for example jkqybtn sends "2")
	 * and resets paging in the same way.
	 */
	class PopupTypeListener implements OnClickListener {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {

			case R.id.jkqybtn:
				page = 1;
				isdel = true;
				param = "2";
				hasNextPage = false;
				initThread();
				break;
			case R.id.xhdbtn:
				page = 1;
				isdel = true;
				param = "1";
				hasNextPage = false;
				initThread();
				break;
			case R.id.xxggbtn:
				page = 1;
				isdel = true;
				param = "3";
				hasNextPage = false;
				initThread();
				break;
			case R.id.zztz:
				page = 1;
				isdel = true;
				param = "4";
				hasNextPage = false;
				initThread();
				break;
			case R.id.eltqbtn:
				page = 1;
				isdel = true;
				param = "5";
				hasNextPage = false;
				initThread();
				break;
			}

		}

	}

	class InfoThread extends Thread {
		@Override
		public void run() {

			// param and page are passed as arguments 0 and 1 of the URL template in URLTools.
			String url = MessageFormat.format(URLTools.GONGGAOLIST_URL, param,
					page);
			Message msg = handle.obtainMessage();
			try {
				String result = HttpClientUtil.get(url);

				JsonUtil<InfoEntity> jsonutil = new JsonUtil<InfoEntity>();

				List<InfoEntity> ents = jsonutil.jsonToInfoEntitys(result);
				// An empty or null parse still counts as success with obj left null, so the
				// handler shows the no-data toast.
				if (ents != null && ents.size() > 0) {
					msg.obj = ents;
				}
				msg.arg1 = 1;// 设置查询成功
			} catch (Throwable ex) {
				msg.obj = null;
				msg.arg1 = 0;
			}
			// Only the current thread posts, so a fetch that was interrupted or replaced changes
			// nothing in the list.
			if (thread == this) msg.sendToTarget();
		}
	}

	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// On failure the rows are left untouched and isdel stays set, so the next successful
			// fetch still replaces them.
			if (msg.arg1 == 0) {
				Toast.makeText(GonggaoActivity.this, "数据获取失败",
						Toast.LENGTH_SHORT).show();
			} else {

				// The list is cleared only after a successful fetch, so a failed filter switch
				// keeps the old rows on screen.
				if (isdel) {
					adapter.datas = new ArrayList<HashMap<String, Object>>();
					isdel = false;
				}

				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					List<InfoEntity> ents = (List<InfoEntity>) msg.obj;
					ArrayList<HashMap<String, Object>> datas = adapter.datas;
					for (int i = 0; i < ents.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						InfoEntity entity = ents.get(i);
						// Content types outside 1 to 5 add no icon or label to the row.
						switch (entity.getContentType()) {
						case 1:
							map.put("ggimg", R.drawable.xjxhd);
							map.put("gglx", "新建信号灯");
							break;
						case 2:
							map.put("ggimg", R.drawable.jkqy);
							map.put("gglx", "监控启用");
							break;
						case 3:
							map.put("ggimg", R.drawable.xxgg);
							map.put("gglx", "信息公告");
							break;
						case 4:
							map.put("ggimg", R.drawable.zzjg);
							map.put("gglx", "组织调整");
							break;
						case 5:
							map.put("ggimg", R.drawable.eltq);
							map.put("gglx", "恶劣天气信息");
							break;

						}
						map.put("contentId", entity.getContentId() + "");
						map.put("ggdate", entity.getPublicTime());
						map.put("ggtitle", entity.getTitle());
						map.put("url", entity.getUrl());
						datas.add(map);
						// Overwritten for each entity, so the last entity of the batch decides
						// whether more pages exist.
						hasNextPage = entity.getHasNextPage();
					}

				} else {
					Toast.makeText(GonggaoActivity.this, "没有查询到数据",
							Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();

			}
			// Rolls back a page that produced no data. For example, a page 3 fetch that fails sets
			// page back to 2, so the next scroll to the end asks for page 3 again.
			if (msg.obj == null && page > 1) {
				page--;
			}
			// The busy state is cleared for every message, success or failure, so paging and new
			// fetches can start again.
			isRuning = false;
			thread = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			footerView.setVisibility(View.GONE);

		}
	};

	@Override
	protected void onPause() {
		// Records that the screen is no longer in front and when it was left; onStop records the
		// same.
		ContextSave.isGonggao = false;
		ContextSave.gonggaoDate = new Date();

		super.onPause();
	}

	@Override
	protected void onResume() {
		ContextSave.isGonggao = true;
		super.onResume();
	}

	@Override
	protected void onStop() {
		ContextSave.isGonggao = false;
		ContextSave.gonggaoDate = new Date();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// SDcardUtil.clear() runs as the activity is destroyed, before the superclass teardown.
		SDcardUtil.clear();
		super.onDestroy();
	}

}
