/*
 * Shows one announcement, chosen by the "contentId" extra, together with up to three attached
 * images. onCreate binds the views and starts an InfoThread behind a blocking progress dialog. The
 * thread posts the parsed entity to handle on the UI thread. handle fills in the text and, for one
 * to three attachments, reveals that many slots and starts one LoadImgThread per slot. Each
 * LoadImgThread caches its file on external storage and posts the path and slot number to
 * loadimghandle. That handler decodes a downsampled bitmap, swaps the slot's progress bar for the
 * image and keeps the path so that tapping the image opens it in InfoImgActivity.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.InfoEntity;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import dalvik.system.VMRuntime;

import java.io.File;
import java.text.MessageFormat;

/**
 * 公告信息详细界面
 * 
 */
public class InfoActivity extends Activity {

	private TextView content;
	private TextView title;
	private TextView date;
	private ProgressDialog progressDialog = null;
	/**
	 * True from the start of the fetch until resetProgress runs; the key listener cancels only
	 * while it is set.
	 */
	private boolean isRuning = false;

	/**
	 * Current detail worker, or null. InfoThread posts only while it still equals this.
	 */
	private Thread thread = null;
	/**
	 * Replaced in onCreate by the intent extra. If the extra is missing it becomes null, which
	 * MessageFormat writes as the text "null".
	 */
	private String contentId = "";
	/**
	 * Frames for image slots 1 to 3. handle shows them as attachments arrive, and loadimghandle
	 * hides a slot whose download fails.
	 */
	private FrameLayout fl1;
	private FrameLayout fl2;
	private FrameLayout fl3;

	private ProgressBar pb1;
	private ProgressBar pb2;
	private ProgressBar pb3;
	private ImageView img1 = null;
	private ImageView img2 = null;
	private ImageView img3 = null;

	/** 附件固定路径 **/
	private String path = URLTools.ATTACHMENT_URL;

	// 传入的图片的路径
	private String imgpath1 = null;
	/**
	 * Each slot's path stays null until its image loads, so a tap before then passes a null
	 * "imgpath" extra.
	 */
	private String imgpath2 = null;
	private String imgpath3 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);

		VMRuntime.getRuntime().setMinimumHeapSize(1024 * 1024 * 4);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);

		fl1 = (FrameLayout) findViewById(R.id.f1);
		fl2 = (FrameLayout) findViewById(R.id.f2);
		fl3 = (FrameLayout) findViewById(R.id.f3);

		pb1 = (ProgressBar) findViewById(R.id.pb1);
		pb2 = (ProgressBar) findViewById(R.id.pb2);
		pb3 = (ProgressBar) findViewById(R.id.pb3);

		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);

		img1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(InfoActivity.this, InfoImgActivity.class);
				it.putExtra("imgpath", imgpath1);
				startActivity(it);
			}

		});

		img2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(InfoActivity.this, InfoImgActivity.class);
				it.putExtra("imgpath", imgpath2);
				startActivity(it);
			}

		});

		img3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(InfoActivity.this, InfoImgActivity.class);
				it.putExtra("imgpath", imgpath3);
				startActivity(it);
			}

		});

		content = (TextView) findViewById(R.id.gonggaoText);
		title = (TextView) findViewById(R.id.gonggaoTitle);
		date = (TextView) findViewById(R.id.gonggaoDate);

		// Typeface.create by family name falls back to the default face when that family is not
		// installed.
		Typeface typeface = Typeface.create("宋体", Typeface.NORMAL);

		content.setTypeface(typeface);
		title.setTypeface(typeface);
		date.setTypeface(typeface);

		// Lets the content TextView scroll its own text.
		content.setMovementMethod(ScrollingMovementMethod.getInstance());

		contentId = getIntent().getStringExtra("contentId");

		// Started before the dialog is built. The result cannot arrive early because handle runs
		// on this same main thread.
		thread = new InfoThread();
		thread.start();
		isRuning = true;

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("系统提示");
		progressDialog.setMessage("正在获取数据,请稍候!");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		// Because the dialog is not cancelable, the back key goes through onKeyListener, which
		// interrupts the worker, whose result is then dropped, and calls resetProgress.
		progressDialog.show();

		progressDialog.setOnKeyListener(onKeyListener);

	}

	class InfoThread extends Thread {
		public void run() {
			String url = MessageFormat.format(URLTools.GONGGAOInfo_URL,
					contentId);
			Message msg = handle.obtainMessage();
			try {
				String result = HttpClientUtil.get(url);
				JsonUtil<InfoEntity> jsonutil = new JsonUtil<InfoEntity>();
				InfoEntity ent = jsonutil.jsonToObject(result,
						InfoEntity.class);
				// A null entity leaves obj null, and the handler then only closes the dialog.
				if (ent != null) {
					msg.obj = ent;
				}

				msg.arg1 = 1;
			} catch (Throwable e) {
				msg.obj = null;
				msg.arg1 = 0;
			}
			// Once the back key has reset thread to null, a late result is not delivered.
			if (thread == this) msg.sendToTarget();
		}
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
			return false;
		}
	};

	Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Runs first so that the dialog closes on every path: failure, empty result or
			// success.
			resetProgress();

			if (msg.arg1 == 0) {
				Toast.makeText(InfoActivity.this, "数据获取失败,请稍候重试.",
						Toast.LENGTH_SHORT).show();
			} else {
				if (msg.obj != null) {

					InfoEntity entity = (InfoEntity) msg.obj;

					// Four leading spaces indent the first line of the body text.
					content.setText("    " + entity.getContent());
					title.setText(entity.getTitle());
					date.setText(entity.getPublicTime());
					if (entity.getAtts() != null && entity.getAtts().size() > 0) {
						// The attachment count picks how many slots to fill; a count of 4 or more
						// reaches default, and no image is loaded.
						switch (entity.getAtts().size()) {
						case 1:
							fl1.setVisibility(View.VISIBLE);
							// The attachment path is trimmed before being joined to the fixed
							// attachment base URL.
							LoadImgThread loadimgthread1 = new LoadImgThread(
									path
											+ entity.getAtts().get(0)
													.getAttPath().trim(), 1);
							loadimgthread1.start();
							break;
						case 2:

							fl1.setVisibility(View.VISIBLE);
							fl2.setVisibility(View.VISIBLE);

							LoadImgThread loadimgthread2 = new LoadImgThread(
									path
											+ entity.getAtts().get(0)
													.getAttPath().trim(), 1);
							loadimgthread2.start();

							LoadImgThread loadimgthread3 = new LoadImgThread(
									path
											+ entity.getAtts().get(1)
													.getAttPath().trim(), 2);
							loadimgthread3.start();
							break;
						case 3:
							fl1.setVisibility(View.VISIBLE);
							fl2.setVisibility(View.VISIBLE);
							fl3.setVisibility(View.VISIBLE);

							LoadImgThread loadimgthread4 = new LoadImgThread(
									path
											+ entity.getAtts().get(0)
													.getAttPath().trim(), 1);
							loadimgthread4.start();

							LoadImgThread loadimgthread5 = new LoadImgThread(
									path
											+ entity.getAtts().get(1)
													.getAttPath().trim(), 2);
							loadimgthread5.start();

							LoadImgThread loadimgthread6 = new LoadImgThread(
									path
											+ entity.getAtts().get(2)
													.getAttPath().trim(), 3);
							loadimgthread6.start();
							break;
						default:
							break;
						}

					}

				}
			}

		}
	};

	private void resetProgress() {
		thread = null;
		isRuning = false;
		// 返回键取消后线程不再回调,对话框只在此关闭一次
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Loads one image for one slot (imgxh, 1 to 3) and always reports back to loadimghandle, on
	 * success or failure.
	 */
	class LoadImgThread extends Thread {
		private String path;
		private int imgxh;

		public LoadImgThread(String path, int imgxh) {
			this.path = path;
			this.imgxh = imgxh;
		}

		public void run() {
			// The file name after the last '/' becomes the cache name. For example, "x/y/p.png" is
			// stored as systemwzcx/p.png.
			String fname = path.substring(path.lastIndexOf("/") + 1,
					path.length());
			File sdfile = Environment.getExternalStorageDirectory();
			String savepath = sdfile.getAbsolutePath() + File.separator
					+ "systemwzcx" + File.separator;
			File file = new File(savepath + fname);

			Message msg = loadimghandle.obtainMessage();
			// arg1 starts at 1 and becomes 0 if the download fails or throws. arg2 carries the slot,
			// so the handler knows which views to update.
			msg.arg1 = 1;
			msg.arg2 = imgxh;

			// An existing cached file is reused without any network request.
			if (file.exists()) {
				msg.obj = savepath + fname;
			} else {
				File dir = new File(savepath);
				dir.mkdirs();
				try {
					boolean issuc = HttpClientUtil.getErjinzhiDataToFile(path,
							savepath + fname);

					if (issuc) {
						msg.obj = savepath + fname;
					} else {
						msg.arg1 = 0;
					}
				} catch (Throwable e) {
					msg.arg1 = 0;
				}

			}

			msg.sendToTarget();
		}
	}

	Handler loadimghandle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// On failure the whole frame for the slot is hidden, not just its progress bar.
			if (msg.arg1 == 0) {
				switch (msg.arg2) {
				case 1:
					fl1.setVisibility(View.GONE);
					break;
				case 2:
					fl2.setVisibility(View.GONE);
					break;
				case 3:
					fl3.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			} else {
				String imgpath = (String) msg.obj;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgpath, options);
				// Same rule as in the list screen: 1500x900 gives min(3, 3) = 3, so the image is
				// decoded at 500x300. This decode runs on the main thread.
				options.inSampleSize = Math.max(1, Math.min(options.outWidth / 500, options.outHeight / 300));
				options.inJustDecodeBounds = false;
				options.outWidth = 500;
				options.outHeight = 300;
				Bitmap bitmap = BitmapFactory.decodeFile(imgpath, options);
				switch (msg.arg2) {
				case 1:
					pb1.setVisibility(View.GONE);

					img1.setVisibility(View.VISIBLE);
					img1.setImageBitmap(bitmap);
					// The path is kept so that tapping this image passes the cached file to
					// InfoImgActivity.
					imgpath1 = imgpath;
					break;
				case 2:
					pb2.setVisibility(View.GONE);

					img2.setVisibility(View.VISIBLE);
					img2.setImageBitmap(bitmap);
					imgpath2 = imgpath;
					break;
				case 3:
					pb3.setVisibility(View.GONE);

					img3.setVisibility(View.VISIBLE);
					img3.setImageBitmap(bitmap);
					imgpath3 = imgpath;
					break;
				default:
					break;
				}

			}

		}
	};

}
