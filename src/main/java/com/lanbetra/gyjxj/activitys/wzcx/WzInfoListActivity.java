/*
 * Lists a vehicle's violations from a JSON reply handed over in the intent, and fetches one
 * violation's detail when a row is tapped. onCreate parses the reply into WzEntitys. On success it
 * fills the adapter rows and a header with the count; otherwise it shows the service's message. A
 * tap starts a WzThread with the row's wzid and wfxw in the detail URL, and hand opens
 * WzInfoActivity with the raw reply. The fields thread, isRuning and progressDialog are shared by
 * the tap, the back-key listener, the worker and hand, so a cancelled request sends nothing.
 */
package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.WzInfoListAdapter;
import com.lanbetra.gyjxj.beans.WzEntity;
import com.lanbetra.gyjxj.beans.WzEntitys;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.NetUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 车辆违章信息
 */
public class WzInfoListActivity extends ListActivity {
	private WzInfoListAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	private TextView wzinfotext = null;
	private boolean isRuning = false; // 当前线程状态
	/**
	 * The detail thread whose reply is still wanted. WzThread sends only while it is still stored
	 * here.
	 */
	private Thread thread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 定制标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.wzinfo_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);

		Intent intent = getIntent();

		String cphm = intent.getStringExtra("cphm");
		String jsondata = intent.getStringExtra("jsondata");

		wzinfotext = (TextView) findViewById(R.id.wzinfotext);

		JsonUtil<WzEntitys> jsonUtil = new JsonUtil<WzEntitys>();
		WzEntitys ws = jsonUtil.jsonToObject(jsondata, WzEntitys.class);
		// On failure, the service's message (数据获取失败 for a reply that does not parse) is shown
		// in the header and the list is hidden. No adapter or click listener is set up.
		if(ws != null && ws.isSuccess()) {
			List<WzEntity> wzlist = ws.getWzEntitys();
			// A null list counts as empty, so the header reads "( cphm ) 有 0 条车辆违法信息" and no rows
			// are shown.
			if(wzlist == null) {
				wzlist = new ArrayList<WzEntity>();
			}
			
			wzinfotext.setText("( " + cphm + " ) "+" 有 "+wzlist.size()+" 条车辆违法信息");
			
			// The adapter is created only on this success path.
			adapter = new WzInfoListAdapter(WzInfoListActivity.this, null);
			
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			
			for(WzEntity ent : wzlist) {
				HashMap<String, Object> h = new HashMap<String, Object>();
				h.put("wzid", ent.getWzid());
				h.put("jklb", ent.getJklb());
				h.put("wzaddress", ent.getWzaddress());
				h.put("wztype", ent.getWztype());
				h.put("wzdate", ent.getWzdate());
				h.put("wfxw", ent.getWfxw());
				list.add(h);
			}
			
			adapter.datas = list;
			
			setListAdapter(adapter);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
					// A row id of -1 is ignored. Other rows take wzid and wfxw from the same
					// position in adapter.datas.
					if(id != -1) {
						HashMap<String, Object> data = adapter.datas.get(position);
						String wzid = (String)data.get("wzid");
						String wfxw = (String)data.get("wfxw");
						if (!NetUtil.isNetworkAvailable(WzInfoListActivity.this)) {
							Toast.makeText(WzInfoListActivity.this,
									"当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_SHORT)
									.show();
						} else {
							String url = URLTools.SELECT_WZINFO;
							// MessageFormat puts wzid into placeholder {0} and wfxw into {1} of
							// the detail URL pattern.
							url = MessageFormat.format(url, wzid,wfxw);
							// The field is assigned before start so that WzThread's identity check
							// matches it.
							thread = new Thread(new WzThread(WzInfoListActivity.this,
									url));
							thread.start();
							isRuning = true;
							progressDialog = new ProgressDialog(
									WzInfoListActivity.this);
							progressDialog.setTitle("系统提示");
							progressDialog.setMessage("正在获取数据,请稍候!");
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							// Not cancelable, so only the back-key listener below can abandon the
							// request early.
							progressDialog.setCancelable(false);
							progressDialog.show();

							progressDialog.setOnKeyListener(onKeyListener);
						}
					}
					
				}
			});
		}else {
			wzinfotext.setText(ws == null ? "数据获取失败" : ws.getMessage());
			getListView().setVisibility(View.GONE);
		}
	}

	/**
	 * Back pressed during a detail request interrupts the thread, whose result is then not sent,
	 * and drops the dialog. Returning false leaves the key unconsumed.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if (isRuning == true && thread != null) {
					try {
						thread.interrupt();
					} catch (Exception ex) {
					}
					thread = null;
					isRuning = false;
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			return false;
		}
	};

	/**
	 * The list is built only once, in onCreate; returning to this screen does not fetch it again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Fetches one violation's detail and passes the reply in msg.obj, not in a bundle. arg1 is 1
	 * for a non-blank reply, and 0 for a blank or null reply or an IOException.
	 */
	class WzThread implements Runnable {
		private Context context = null;
		private String url;

		public WzThread(Context context, String url) {
			this.context = context;
			this.url = url;
		}

		public void run() {
			Message message = hand.obtainMessage();
			String json;
			try {
				json = HttpClientUtil.get(url);
				if (json != null && !json.trim().equals("")) {
					message.arg1 = 1;
					message.obj = json;
				} else {
					message.arg1 = 0;
				}
			} catch (IOException e) {
				message.arg1 = 0;
			}
			// After back has nulled the thread field, the reply is dropped and isRuning is left as
			// the listener set it.
			if (thread == Thread.currentThread()) {
				message.sendToTarget();
				isRuning = false;
			}
		}
	}

	/**
	 * Runs on the main thread. On success, and only if the dialog is still showing, it opens
	 * WzInfoActivity with the reply from msg.obj. On failure it dismisses any dialog and shows a
	 * toast.
	 */
	Handler hand = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 != 0) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					
					String jsondata = (String)msg.obj;
					
					Intent intent = new Intent(WzInfoListActivity.this,
							WzInfoActivity.class);
					intent.putExtra("jsondata", jsondata);
					startActivity(intent);
				}
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(WzInfoListActivity.this, "数据获取失败,请检查使用中国移动手机网络!",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
}
