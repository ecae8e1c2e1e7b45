/*
 * Shows four collapsible lists of the user's messages and their replies, one list for each message
 * type "1" to "4". Tapping a header toggles its list. Opening a list starts an InfoThread, which
 * fetches one page for that type and posts the result to the handler, tagged with the list view's
 * id. The handler hides that list's footer, then shows a failure toast, ignores an empty page, or
 * turns each entity into a row map appended to the matching adapter. Each adapter's listIsOpen
 * flag and datas list carry the open or closed state between clicks and replies.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.PtlyAdapter;
import com.lanbetra.gyjxj.beans.PtlyEntity;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 查看我的留言
 * */
public class PtlyListActivity extends Activity {
	private ListView listView1 = null;
	private ListView listView2 = null;
	private ListView listView3 = null;
	private ListView listView4 = null;
	private LinearLayout line1 = null;
	private LinearLayout line2 = null;
	private LinearLayout line3 = null;
	private LinearLayout line4 = null;
	private View footerView = null;
	private PtlyAdapter ptlyAdapter1 = null;
	private PtlyAdapter ptlyAdapter2 = null;
	private PtlyAdapter ptlyAdapter3 = null;
	private PtlyAdapter ptlyAdapter4 = null;

	private boolean isRuning = false;
	private Thread thread = null;
	/**
	 * Page number sent with every fetch.
	 */
	private int page = 1;
	/**
	 * Each row of a reply overwrites this, so it ends up holding the last row's value.
	 */
	private boolean hasNextPage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ptly);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);
		line1 = (LinearLayout) this.findViewById(R.id.line1);
		line2 = (LinearLayout) this.findViewById(R.id.line2);
		line3 = (LinearLayout) this.findViewById(R.id.line3);
		line4 = (LinearLayout) this.findViewById(R.id.line4);
		listView1 = (ListView) this.findViewById(R.id.lylist1);
		listView2 = (ListView) this.findViewById(R.id.lylist2);
		listView3 = (ListView) this.findViewById(R.id.lylist3);
		listView4 = (ListView) this.findViewById(R.id.lylist4);
		// Each list gets a footer view of its own, kept in its tag, since a view can be in one list
		// only; a load shows and hides the footer of its own list.
		for (ListView list : new ListView[] { listView1, listView2, listView3, listView4 }) {
			footerView = LayoutInflater.from(this).inflate(R.layout.footerwait,null);
			footerView.setVisibility(View.GONE);
			list.addFooterView(footerView);
			list.setTag(footerView);
		}

		ptlyAdapter1 = new PtlyAdapter(PtlyListActivity.this,
				new ArrayList<HashMap<String, Object>>());
		ptlyAdapter2 = new PtlyAdapter(PtlyListActivity.this,
				new ArrayList<HashMap<String, Object>>());
		ptlyAdapter3 = new PtlyAdapter(PtlyListActivity.this,
				new ArrayList<HashMap<String, Object>>());
		ptlyAdapter4 = new PtlyAdapter(PtlyListActivity.this,
				new ArrayList<HashMap<String, Object>>());

		listView1.setAdapter(ptlyAdapter1);
		listView2.setAdapter(ptlyAdapter2);
		listView3.setAdapter(ptlyAdapter3);
		listView4.setAdapter(ptlyAdapter4);
		GroupClickListener clickListener = new GroupClickListener();
		line1.setOnClickListener(clickListener);
		line2.setOnClickListener(clickListener);
		line3.setOnClickListener(clickListener);
		line4.setOnClickListener(clickListener);
	}

	/**
	 * Fetches one page of one message type off the main thread. listnum is the id of the list view
	 * that asked for it; the handler uses that id both to find the footer and to pick the adapter.
	 */
	class InfoThread extends Thread {
		private int listnum = 0;
		private String lyType = "";

		public InfoThread(int listnum, String lyType) {
			this.listnum = listnum;
			this.lyType = lyType;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// The page and user id are passed as strings because MessageFormat would format
			// numbers with locale grouping, for example a user id of 12345 as "12,345".
			String url = MessageFormat.format(URLTools.LEVE_MESSAGE_URL,
					new Object[] { lyType, String.valueOf(page), String.valueOf(ContextSave.userId) });
			Message msg = handle.obtainMessage();
			msg.arg1 = listnum;
			// arg2 carries the outcome. It is 1 when the fetch and parse finished, with obj left
			// null if the page held no rows. It is 0, with obj null, on any throwable, including a
			// network or parse failure.
			try {
				String result = HttpClientUtil.get(url);
				JsonUtil<PtlyEntity> jsonutil = new JsonUtil<PtlyEntity>();
				List<PtlyEntity> ents = jsonutil.jsonToPtlyEntity(result);
				if (ents != null && ents.size() > 0) {
					msg.obj = ents;
				}
				msg.arg2 = 1;
			} catch (Throwable e) {
				msg.obj = null;
				msg.arg2 = 0;
			}
			msg.sendToTarget();
		}
	}

	Handler handle = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			((View) findViewById(msg.arg1).getTag()).setVisibility(View.GONE);
			if (msg.arg2 == 0) {
				Toast.makeText(PtlyListActivity.this, "数据获取失败", Toast.LENGTH_LONG)
						.show();
			} else if (msg.arg2 == 1 && msg.obj == null) {
				return;
			} else {
				List<PtlyEntity> ents = (List<PtlyEntity>) msg.obj;
				PtlyAdapter adapter = null;
				switch (msg.arg1) {
				case R.id.lylist1:
					adapter = ptlyAdapter1;
					break;
				case R.id.lylist2:
					adapter = ptlyAdapter2;
					break;
				case R.id.lylist3:
					adapter = ptlyAdapter3;
					break;
				case R.id.lylist4:
					adapter = ptlyAdapter4;
					break;
				default:
					break;
				}
				ArrayList<HashMap<String, Object>> datas = adapter.datas;
				// Rows are appended, not replaced, so a list shows every page loaded since it was
				// last opened.
				for (int i = 0; i < ents.size(); i++) {
					PtlyEntity ent = ents.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("zxcontent", ent.getZxContent());
					map.put("zxtime", ent.getZxTime());
					map.put("hfcontent", ent.getHfContent());
					map.put("hftime", ent.getHfTime());
					hasNextPage = ent.getHasNextPage();
					datas.add(map);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	class GroupClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// indexOf gives 0 to 3 for the four headers, so adding 1 yields cases 1 to 4. Any
			// other view gives 0 and matches no case. The case number also becomes the message
			// type sent to the server.
			switch (java.util.Arrays.asList(line1, line2, line3, line4).indexOf(view) + 1) {
			case 1:
				resetListView(ptlyAdapter1, listView1, "1");
				break;
			case 2:
				resetListView(ptlyAdapter2, listView2, "2");
				break;
			case 3:
				resetListView(ptlyAdapter3, listView3, "3");
				break;
			case 4:
				resetListView(ptlyAdapter4, listView4, "4");
				break;
			}
		}
	}

	/**
	 * Toggles one list. Closing it swaps in a fresh data list so the next open starts empty.
	 * Opening it shows the list's footer and starts a fetch whose reply is routed back by the
	 * list's id.
	 */
	private void resetListView(PtlyAdapter adapter, ListView list, String lyType) {
		if (adapter.listIsOpen) {
			list.setVisibility(View.GONE);
			adapter.listIsOpen = false;
			adapter.datas = new ArrayList<HashMap<String, Object>>();
		} else {
			list.setVisibility(View.VISIBLE);
			adapter.listIsOpen = true;
			((View) list.getTag()).setVisibility(View.VISIBLE);
			new InfoThread(list.getId(), lyType).start();
		}
	}
}
