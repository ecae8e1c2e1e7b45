/*
 * Shows the stored drivers as a list and looks up their driving-licence scores over the network.
 * Each onResume runs JsrListTask, which reads the drivers from JsrService off the main thread and
 * rebuilds the adapter's rows. When there are rows and a network, it then starts JsrAllJfThread,
 * which writes every driver's score line into those same rows while jsrinfohandle refreshes the
 * list. Tapping a row starts a JsrThread for that one driver, and hand takes its reply and opens
 * JfInfoActivity. The fields thread, isRuning and progressDialog are shared by the tap, the
 * back-key listener, the worker and hand, so a cancelled lookup neither sends nor opens anything.
 */
package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.JsrListAdapter;
import com.lanbetra.gyjxj.beans.JfEntity;
import com.lanbetra.gyjxj.beans.JsrEntity;
import com.lanbetra.gyjxj.database.JsrService;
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
 * 驾驶人列表
 *
 */
public class JsrListActivity extends ListActivity {
	/**
	 * Row maps with keys id, sfz, dabh and jfinfo, read by position from clicks, the context menu
	 * and the score thread. JsrListTask replaces the whole list on each reload.
	 */
	private JsrListAdapter adapter = null;
	private JsrService jsrService = null;
	private Button jsrlistaddbtn = null;
	private ImageView nojsrimg = null;
	private ProgressDialog progressDialog = null;
	private boolean isRuning = false; // 当前线程状态
	/**
	 * The lookup thread whose reply is still wanted. JsrThread compares itself with this before
	 * sending, so nulling it on back drops the pending result.
	 */
	private Thread thread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 定制标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.jsr_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.jsrlisttitle);

		// Used here only for deletions; JsrListTask loads the list with its own instance.
		jsrService = new JsrService(JsrListActivity.this);

		// Starts with no rows; its data arrives from JsrListTask, which runs in onResume.
		adapter = new JsrListAdapter(JsrListActivity.this, null);

		jsrlistaddbtn = (Button) findViewById(R.id.jsrlistaddbtn);
		nojsrimg = (ImageView) findViewById(R.id.nojsrimg);
		// When the user returns from JfActivity, onResume reloads the list.
		jsrlistaddbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(JsrListActivity.this,
						JfActivity.class);
				startActivity(intent);
			}
		});

		// Lets a long press open the delete menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				// A row id of -1 is ignored. Other rows take sfz and dabh from the same position
				// in adapter.datas.
				if (id != -1) {
					HashMap<String, Object> data = adapter.datas
							.get(position);
					String sfz = (String) data.get("sfz");
					String dabh = (String) data.get("dabh");
					if (!NetUtil.isNetworkAvailable(JsrListActivity.this)) {
						Toast.makeText(JsrListActivity.this,
								"当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_SHORT)
								.show();
					} else {
						String url = URLTools.SELECT_jf;
						// MessageFormat puts sfz into placeholder {0} and dabh into {1} of the
						// score URL pattern.
						url = MessageFormat.format(url, sfz, dabh);
						// The field is assigned before start so that the worker's identity check
						// at the end of run matches it.
						thread = new Thread(new JsrThread(JsrListActivity.this,
								url, sfz));
						thread.start();
						isRuning = true;
						progressDialog = new ProgressDialog(
								JsrListActivity.this);
						progressDialog.setTitle("系统提示");
						progressDialog.setMessage("正在获取数据,请稍候!");
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// Not cancelable, so before the reply arrives the only way out is the
						// back-key listener attached below.
						progressDialog.setCancelable(false);
						progressDialog.show();

						progressDialog.setOnKeyListener(onKeyListener);
					}
				}
			}
		});
	}

	/**
	 * Back pressed while a lookup is running interrupts the request thread, whose result is then
	 * not sent, and discards the dialog. Returning false leaves the key event unconsumed.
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
	 * Runs on the main thread for JsrThread's message. With arg1 non-zero and the dialog still up,
	 * it opens JfInfoActivity with the raw reply and passes sfz as jszhm. A success that arrives
	 * after the dialog is gone opens nothing. With arg1 0 it dismisses the dialog and shows a
	 * toast.
	 */
	Handler hand = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 != 0) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					final Bundle bundle = msg.getData();
					String jsondata = bundle.getString("jsondata");
					String sfz = bundle.getString("sfz");
					Intent intent = new Intent(JsrListActivity.this,
							JfInfoActivity.class);
					intent.putExtra("jsondata", jsondata);
					intent.putExtra("jszhm", sfz);
					startActivity(intent);
				}
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(JsrListActivity.this,
						"数据获取失败,请检查网络环境,请检查使用中国移动手机网络!!",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to this screen, so the per-driver score fetch also runs again
		// each time. The empty string parameter is not read.
		new JsrListTask(JsrListActivity.this)
				.execute(new String[] { "" });
	}

	public class JsrListTask extends AsyncTask<String, Void, List<JsrEntity>> {
		private Context context = null;

		public JsrListTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<JsrEntity> doInBackground(String... params) {
			// The database read runs on the background thread.
			JsrService jsrService = new JsrService(context);
			return jsrService.selectJsrs();
		}

		protected void onPostExecute(List<JsrEntity> jsrs) {
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			// A null or empty result shows the no-driver image and hides the list. In either case
			// the adapter receives a fresh list, which may be empty.
			if (jsrs != null && jsrs.size() > 0) {
				for (JsrEntity jsr : jsrs) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", jsr.getId());
					map.put("sfz", jsr.getSfz());
					map.put("dabh", jsr.getDabh());
					// Starts as a single space until JsrAllJfThread writes the score line for this
					// row.
					map.put("jfinfo", " ");
					list.add(map);
				}
				nojsrimg.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			} else {
				nojsrimg.setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);
			}
			adapter.datas = list;
			setListAdapter(adapter);
			// Scores are fetched only when there is at least one driver. With no network, a long
			// toast is shown instead.
			if (list.size() > 0) {
				if (NetUtil.isNetworkAvailable(JsrListActivity.this)) {
					new JsrAllJfThread().start();
				} else {
					Toast.makeText(JsrListActivity.this,
							"未能获取数据,请检查网络连接,请检查使用中国移动手机网络!!",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle("驾驶人操作");
		// This is the only item, and onContextItemSelected matches on this same id.
		menu.add(0, Menu.FIRST + 2, 2, "删除驾驶人");
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int p = menuinfo.position;
		HashMap<String, Object> data = adapter.datas
				.get(p);
		switch (item.getItemId()) {
		case Menu.FIRST + 2:
			// Deletes by the stored database id, then reloads so that the list and the row
			// positions match the database again.
			jsrService.deleteJsr((Integer) data.get("id"));
			new JsrListTask(JsrListActivity.this)
			.execute(new String[] { "" });
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Runs one score request. arg1 is 1 with a bundle for a non-blank reply, and 0 for a blank or
	 * null reply or an IOException. The message is sent, and the running flag cleared, only while
	 * this is still the current lookup.
	 */
	class JsrThread implements Runnable {
		private Context context = null;
		private String url;
		private String sfz;

		public JsrThread(Context context, String url, String sfz) {
			this.context = context;
			this.url = url;
			this.sfz = sfz;
		}

		public void run() {
			Message message = hand.obtainMessage();
			String json;
			try {
				json = HttpClientUtil.get(url);
				if (json != null && !json.trim().equals("")) {
					message.arg1 = 1;
					Bundle bundle = new Bundle();
					bundle.putString("jsondata", json);
					bundle.putString("sfz", sfz);
					message.setData(bundle);
				} else {
					message.arg1 = 0;
				}
			} catch (IOException e) {
				message.arg1 = 0;
			}
			if (thread == Thread.currentThread()) {
				message.sendToTarget();
				isRuning = false;
			}
		}
	}

	/**
	 * Walks adapter.datas in order, requests each driver's score and writes a display string into
	 * that row's jfinfo, sending one message per row to jsrinfohandle. A row whose request throws
	 * IOException gets no message and keeps its earlier jfinfo.
	 */
	class JsrAllJfThread extends Thread {
		public void run() {
			ArrayList<HashMap<String, Object>> list = adapter.datas;
			if (list != null && list.size() > 0) {
				HashMap<String, Object> jsr;
				String url, jsondata;
				String sfz, dabh;
				for (int i = 0; i < list.size(); i++) {
					jsr = list.get(i);
					sfz = jsr.get("sfz").toString();
					dabh = jsr.get("dabh").toString();
					url = URLTools.SELECT_jf;
					final String s = MessageFormat.format(url, sfz, dabh);
					try {
						jsondata = HttpClientUtil.get(s);
						Message message = jsrinfohandle.obtainMessage();
						// A null reply, or one that JsonUtil cannot turn into a JfEntity, gives
						// arg1 0 and a failure toast for that row.
						if (jsondata == null) {
							message.arg1 = 0;
						} else {
							message.arg1 = 1;

							JsonUtil<JfEntity> jsonUtil = new JsonUtil<JfEntity>();
							JfEntity jfentity = jsonUtil.jsonToObject(jsondata,
									JfEntity.class);
							if (jfentity == null) {
								message.arg1 = 0;
							} else if (jfentity.isSuccess() && jfentity.getInfo() != null
									&& jfentity.getInfo().split(":").length > 4) {
								// For example, info "a:b:c:d:12,x" splits into five fields. Field
								// 4 is "12,x", the part before its first comma is "12", and the
								// row then shows "本周期记 : 12 分". An unsuccessful reply, or one with
								// fewer than five fields, shows "未查询到计分情况".
								String info = jfentity.getInfo();
								String[] infos = info.split(":");
								String fs = infos[4];
								String[] fss = fs.split(",");
								fs = fss[0];
								jsr.put("jfinfo", "本周期记 : " + fs + " 分");
							} else {
								jsr.put("jfinfo", "未查询到计分情况");
							}
						}
						message.sendToTarget();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Shows one toast for each failed row. Otherwise it redraws the list so that the jfinfo values
	 * written by the worker appear.
	 */
	Handler jsrinfohandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				Toast.makeText(JsrListActivity.this, "数据获取失败",
						Toast.LENGTH_LONG).show();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	};
}
