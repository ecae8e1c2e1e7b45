/*
 * Shows a paged list of work-update entries fetched over HTTP and opens a detail screen when a row
 * is tapped. onCreate builds the adapter and a hidden footer. When the network is available, it
 * starts an InfoThread for page 1 behind a blocking progress dialog and installs a scroll listener
 * that fetches the next page once the last row is visible. InfoThread posts its parsed entities to
 * handle on the UI thread. The handler turns each entity into a map row, starts a LoadImgTask for
 * its first attachment, and clears the load state. The field thread is both the busy flag and a
 * token: a worker posts its result only while it is still the current thread.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.GzdtAdapter;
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

/**
 * 工作动态
 * 
 */
public class GzdtActivity extends ListActivity {

	/**
	 * Its public datas list backs the rows: handle appends to it and the click listener reads from
	 * it by position.
	 */
	private GzdtAdapter adapter;

	private View footerView = null;

	private ProgressDialog progressDialog = null;
	/**
	 * True only during the first load, while the progress dialog exists; the key listener checks
	 * it before cancelling.
	 */
	private boolean isRuning = false;
	/**
	 * Current worker, or null when idle. The scroll listener starts a fetch only when this is
	 * null, and InfoThread compares it with itself before posting.
	 */
	private Thread thread = null;
	/**
	 * Page number sent with the request, starting at 1 and raised before each further page is
	 * fetched.
	 */
	private int page = 1;

	/**
	 * Taken from the entities of the latest page. A failure or an empty result sets it false,
	 * which stops further paging.
	 */
	private boolean hasNextPage = false;
	/** 附件固定路径 **/
	private String path = URLTools.ATTACHMENT_URL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gzdt);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);
		adapter = new GzdtAdapter(this, new ArrayList<HashMap<String, Object>>());
		footerView = LayoutInflater.from(this).inflate(R.layout.footerwait,
				null);
		footerView.setVisibility(View.GONE);
		// The footer is added before setAdapter because older ListView versions accept footers
		// only before an adapter is set.
		getListView().addFooterView(footerView, null, true);

		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The footer reports id -1 through the list's header/footer wrapper, so a tap on
				// it is ignored. With no header, position is a direct index into datas.
				if (id > -1) {
					String contentId = adapter.datas.get(position).get(
							"contentId").toString();
					Intent intent = new Intent(GzdtActivity.this,
							InfoActivity.class);
					intent.putExtra("contentId", contentId);
					startActivity(intent);
				}
			}

		});

		// 判断当前所处网络是否可用
		if (!NetUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "当前网络不可用,请检查使用中国移动手机网络!",
					Toast.LENGTH_SHORT).show();
		} else {

			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				public void onScroll(AbsListView listView,
						int firstVisibleItemIndex, int visibleItemcount,
						int allItemCount) {
					int lastItemIndex = getListView().getLastVisiblePosition();
					// onScroll fires repeatedly, and the thread == null test keeps it from
					// starting duplicate fetches. Example: 10 rows plus the footer give
					// allItemCount 11, and a last visible position of 10 gives 11 == 11, which
					// triggers a fetch.
					if (thread == null && lastItemIndex + 1 == allItemCount
							&& allItemCount > 0 && hasNextPage) {
						footerView.setVisibility(View.VISIBLE);
						// page is raised before the thread starts so that InfoThread formats the
						// new value into its URL.
						page = page + 1;
						thread = new InfoThread();
						thread.start();
					}
				}
			});

			initThread();
		}

	}

	/**
	 * 初始化线程
	 */
	private void initThread() {
		// The worker starts before the dialog exists. This is harmless because handle runs on this
		// same main thread and cannot process the result until onCreate returns.
		thread = new InfoThread();
		thread.start();
		isRuning = true;

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("系统提示");
		progressDialog.setMessage("正在获取数据,请稍候!");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Because the dialog is not cancelable, the back key reaches onKeyListener, which
		// interrupts the worker, whose result is then dropped, and clears the load state.
		progressDialog.setCancelable(false);
		progressDialog.show();

		progressDialog.setOnKeyListener(onKeyListener);
	}

	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if (isRuning) {
					if (thread != null) {
						try {
							thread.interrupt();
						} catch (Exception e) {

						}

						resetProgress();

					}
				}
			}
			// Returning false leaves the key to default handling; the dialog is not cancelable, so
			// resetProgress is what closes it.
			return false;
		}
	};

	/**
	 * Created on the main thread, so it runs there. arg1 0 means failure; arg1 1 with a null obj
	 * means the request succeeded but returned no entries.
	 */
	Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				hasNextPage = false;
				Toast.makeText(GzdtActivity.this, "数据获取失败", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (msg.obj != null) {
					List<InfoEntity> ents = (List<InfoEntity>) msg.obj;
					ArrayList<HashMap<String, Object>> datas = adapter.datas;
					for (int i = 0; i < ents.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						InfoEntity entity = ents.get(i);
						map.put("contentId", entity.getContentId());
						map.put("gzdttitle", entity.getTitle());
						map.put("gzdtdate", entity.getPublicTime());
						map.put("content", entity.getContent());
						map.put("url", entity.getUrl());

						// 加载服务端图片
						if (ents.get(i).getAtts() != null
								&& ents.get(i).getAtts().size() > 0) {
							VMRuntime.getRuntime().setMinimumHeapSize(1024 * 1024 * 4);
							VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
							// The row is added now without an image. LoadImgTask later puts the decoded
							// bitmap under "imgpath" in this same map and refreshes the list.
							new LoadImgTask(map)
									.execute(path
											+ ents.get(i).getAtts().get(0)
													.getAttPath().toString());
						} else {
							// Rows without an attachment still get an explicit null "imgpath"
							// entry.
							map.put("imgpath", null);
						}

						datas.add(map);

						// Overwritten for every entity, so the flag of the last entity on the page
						// decides whether paging continues.
						hasNextPage = entity.getHasNextPage();

					}
				} else {
					hasNextPage = false;
					Toast.makeText(GzdtActivity.this, "没有查询到数据",
							Toast.LENGTH_SHORT).show();
				}

				// The adapter is notified once, after the whole page has been appended.
				adapter.notifyDataSetChanged();
			}

			isRuning = false;
			// Cleared on success and failure alike so that the scroll listener may start the next
			// page.
			thread = null;
			// The dialog exists only for the first load; for later pages it is already null and
			// only the footer is hidden.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			footerView.setVisibility(View.GONE);
		}
	};

	class InfoThread extends Thread {
		public void run() {
			// MessageFormat formats the int page with locale number grouping. For example, page
			// 1000 becomes "1,000" in an English locale.
			String url = MessageFormat.format(URLTools.GONGGAOLIST_URL,
					"6", page);

			// The message is obtained from handle here, so sendToTarget delivers it to handle on
			// the UI thread.
			Message msg = handle.obtainMessage();
			try {
				String result = HttpClientUtil.get(url);

				JsonUtil<InfoEntity> jsonutil = new JsonUtil<InfoEntity>();

				List<InfoEntity> ents = jsonutil.jsonToInfoEntitys(result);
				// A null or empty list leaves obj null, which the handler reports with the no-data
				// toast.
				if (ents != null && ents.size() > 0) {
					msg.obj = ents;

				}

				msg.arg1 = 1;
			} catch (Throwable e) {
				msg.obj = null;
				msg.arg1 = 0;
			}
			// After the back key, resetProgress sets thread to null, so this check fails and the
			// cancelled worker's result is dropped.
			if (thread == this) msg.sendToTarget();
		}
	}

	/**
	 * Precondition: progressDialog is non-null. This holds because its only caller runs only while
	 * isRuning is true, which is set in the same main-thread step that creates the dialog.
	 */
	private void resetProgress() {
		thread = null;
		isRuning = false;
		progressDialog.dismiss();
		progressDialog = null;
	}

	/**
	 * 当界面暂停时执行
	 */
	@Override
	protected void onPause() {
		ContextSave.isGzdt = false;
		// Records the time the screen was left, in shared static state.
		ContextSave.gzdtDate = new Date();
		super.onPause();
	}

	/**
	 * 当界面重新被调用时执行
	 */
	@Override
	protected void onResume() {

		ContextSave.isGzdt = true;
		super.onResume();
	}

	@Override
	protected void onStop() {
		ContextSave.isGzdt = false;
		ContextSave.gzdtDate = new Date();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		SDcardUtil.clear();
		super.onDestroy();
	}

	/**
	 * Fetches one row's image off the UI thread, using a cached copy under external storage in
	 * systemwzcx/images when one exists. It then decodes the image downsampled and attaches it to
	 * the row map it was given.
	 */
	class LoadImgTask extends AsyncTask<String, Void, Bitmap> {

		private HashMap<String, Object> row = null;

		public LoadImgTask(HashMap<String, Object> row) {
			this.row = row;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Takes the text after the last '/'. For example, "a/b/c.jpg" gives "c.jpg"; with no
			// '/', lastIndexOf returns -1 and the whole string is kept.
			String fname = urls[0].substring(urls[0].lastIndexOf("/") + 1,
					urls[0].length());
			File sdfile = Environment.getExternalStorageDirectory();
			String savepath = sdfile.getAbsolutePath() + File.separator
					+ "systemwzcx" + File.separator + "images" + File.separator;
			File file = new File(savepath + fname);

			Bitmap bitmap = null;
			// A file already on disk is decoded directly, with no network request.
			if (file.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(savepath + fname, options);
				// Example: a 2000x1200 image gives min(4, 4) = 4, so it decodes at 500x300. An
				// image of 400x200 gives min(0, 0), which max raises to 1. If the bounds decode
				// fails, outWidth is -1, the division gives 0, and the factor is again 1.
				options.inSampleSize = Math.max(1, Math.min(options.outWidth / 500, options.outHeight / 300));
				options.inJustDecodeBounds = false;

				options.outWidth = 500;
				options.outHeight = 300;
				bitmap = BitmapFactory.decodeFile(savepath + fname, options);

			} else {
				File dir = new File(savepath);
				dir.mkdirs();
				try {
					boolean isDownloaded = HttpClientUtil.getErjinzhiDataToFile(urls[0],
							savepath + fname);
					if (isDownloaded) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(savepath + fname, options);
						options.inSampleSize = Math.max(1, Math.min(options.outWidth / 500, options.outHeight / 300));
						options.inJustDecodeBounds = false;

						options.outWidth = 500;
						options.outHeight = 300;
						bitmap = BitmapFactory.decodeFile(savepath + fname,
								options);
					}
				} catch (Throwable ex) {
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the row map is changed on the same thread
			// the adapter reads it from; a null result leaves the row untouched.
			if (result != null) {
				row.put("imgpath", result);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
