/*
 * Shows one image, chosen by the intent extras xh, number and imgType, and lets the user drag and
 * pinch-zoom it. A worker thread (LoadImgThread) first looks for a cached PNG on external storage,
 * and otherwise downloads the image and caches it; either way the bytes go back to the main thread
 * through hand, which decodes them into the ImageView. While the load runs, a modal progress
 * dialog is shown, and its back key cancels the load by clearing thread. The worker only posts its
 * result if it is still the current thread, so a cancelled load posts nothing.
 */
package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.NetUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class ImgActivity extends Activity {
	private Bitmap bitmap;// 图片对象
	private ImageView imageView;// 图片控制
	private String xh = null;
	private String number = null;
	private ProgressDialog progressDialog = null;
	private String imgType = "0";
	private boolean isRuning = false;
	private Thread thread = null;

	/**
	 * Back acts once per press, on key-down, and only while a load is running; the dialog is not
	 * cancelable, so this is the only way out of it.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN && isRuning
					&& thread != null) {
				// 中断当前线程
				try {
					thread.interrupt();
				} catch (Exception e) {
				}
				// With thread cleared, the worker's identity check fails, so its result is never
				// posted to hand.
				thread = null;
				isRuning = false;
				progressDialog.dismiss();
				progressDialog = null;
				finish();
			}
			// Returns false even after cancelling, so the key is not marked as consumed.
			return false;
		}
	};

	private Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is 0 for a failed load and 1 for image bytes in obj.
			if (msg.arg1 == 0) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(ImgActivity.this, "数据获取失败,请检查使用中国移动手机网络!!", Toast.LENGTH_SHORT)
						.show();
			} else {
				// A null dialog means the load was cancelled with the back key, so late bytes are
				// dropped instead of being shown.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					byte[] imgdata = (byte[]) msg.obj;
					bitmap = BitmapFactory.decodeByteArray(imgdata, 0,
							imgdata.length);
					imageView.setImageBitmap(bitmap);
					// The ImageView keeps its own reference to the bitmap, so clearing the field
					// does not remove the image.
					bitmap = null;
					System.gc();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.wzimg);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);
		Intent it = this.getIntent();
		xh = it.getStringExtra("xh");
		number = it.getStringExtra("number");
		imgType = it.getStringExtra("imgType");
		// The result is handled on the main thread, which cannot happen until onCreate returns, so
		// imageView is assigned before handleMessage uses it.
		loadData(number);
		imageView = (ImageView) this.findViewById(R.id.imageView);
		// 为图片绑定手势事件监听器
		imageView.setOnTouchListener(new TouchListener());
	}

	public void loadData(String imgId) {
		// With no network nothing is loaded, not even a cached copy.
		if (!NetUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_SHORT).show();
		} else {
			// 启动线程获取数据
			thread = new Thread(new LoadImgThread(ImgActivity.this, xh, imgId,
					imgType));
			thread.start();
			isRuning = true;
			progressDialog = new ProgressDialog(ImgActivity.this);
			progressDialog.setTitle("系统提示");
			progressDialog.setMessage("正在获取数据,请稍候!");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
			progressDialog.setOnKeyListener(onKeyListener);
			return;
		}
	}

	/** 计算两点之间的距离 */
	public static float distance(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		// Needs at least two pointers; for example, (0,0) and (30,40) give 50.
		return FloatMath.sqrt(x * x + y * y);
	}

	/** 计算两点之间的中点 */
	public static PointF mid(MotionEvent event) {
		// For example, (10,20) and (30,60) give the midpoint (20,40).
		float midx = event.getX(1) + event.getX(0);
		float midy = event.getY(1) + event.getY(0);
		return new PointF(midx / 2, midy / 2);
	}

	/**
	 * 开启加载数据的线程
	 * 
	 */
	class LoadImgThread implements Runnable {
		// 声明上下文对象
		private Context context = null;
		private String imgId = "";
		private String xh = null;
		private String imgType = "0";

		/**
		 * LoadImgThread
		 * 
		 * @param context
		 *            - android上下文对象
		 */
		public LoadImgThread(Context context, String xh, String imgId,
				String imgType) {
			this.context = context;
			this.imgId = imgId;
			this.xh = xh;
			this.imgType = imgType;
		}

		public void run() {
			// 判断SD卡是否存在，并且是否具有读写权限
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				File sdfile = Environment.getExternalStorageDirectory();// 获取根目录

				// The name joins imgId, xh and imgType; for example, "A1", "02" and "1" give
				// A1021.png, the same name that huancun writes.
				String savepath = sdfile.getAbsolutePath() + File.separator
						+ "systemwzcx" + File.separator + imgId + xh + imgType
						+ ".png";
				File file = new File(savepath);
				if (!file.exists()) {
					httpsend();
				} else {
					try {
						InputStream input = new FileInputStream(file);
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						// Copies the file in 1024-byte chunks; unlike a download, a cached file
						// has no minimum length.
						byte[] data=new byte[1024];
						int i = 0;
						while ((i = input.read(data)) != -1) {
							bout.write(data,0, i);
						}
						bout.flush();
						bout.close();						
						input.close();
						Message message = hand.obtainMessage();
						message.arg1 = 1;
						message.obj = bout.toByteArray();
						if (thread == Thread.currentThread()) message.sendToTarget();
					} catch (Exception e) {
						// Any read failure falls back to downloading the image.
						httpsend();
					}
				}
			} else {
				httpsend();
			}
			// This is cleared only after the result message is sent, so the back key cancels the
			// load only while it is in flight.
			isRuning = false;
		}

		/**
		 * 获取图片信息
		 */
		private void httpsend() {
			String url = URLTools.SELECT_IMG;
			// Fills xh, imgId and imgType as arguments 0, 1 and 2 of the URL template.
			url = MessageFormat.format(url, xh, imgId, imgType);
			Message message = hand.obtainMessage();
			try {
				byte[] image = HttpClientUtil.getErjinzhiData(url);
				// A null reply or one under 10 bytes counts as a failure, and only accepted
				// replies are cached.
				if (image != null && image.length >= 10) {
					message.arg1 = 1;
					message.obj = image;
					huancun(image);
				} else
					message.arg1 = 0;
			} catch (IOException e) {
				e.printStackTrace();
				message.arg1 = 0;
			}
			if (thread == Thread.currentThread()) message.sendToTarget();
		}

		/**
		 * 把图片信息保存到本地
		 * 
		 * @param data
		 *            图片数据
		 */
		private void huancun(byte[] data) {
			// 判断SD卡是否存在，并且是否具有读写权限
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				File sdfile = Environment.getExternalStorageDirectory();// 获取根目录
				String savepath = sdfile.getAbsolutePath() + File.separator
						+ "systemwzcx" + File.separator;
				File file = new File(savepath);
				// Creates the cache folder if it is missing; a failed write is ignored, so the
				// image is still shown.
				file.mkdirs();
				try {
					OutputStream output = new FileOutputStream(savepath + imgId
							+ xh + imgType + ".png");
					output.write(data);
					output.flush();
					output.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** 触摸监听器 */
	private final class TouchListener implements View.OnTouchListener {
		/** 可以拖动标记 */
		private static final int DRAG = 1;
		/** 可以缩放标记 */
		private static final int ZOOM = 2;
		/**
		 * 0 means no gesture, so move events change nothing.
		 */
		private int mode = 0;// 初始状态
		private PointF startPoint = new PointF();
		private Matrix matrix = new Matrix();
		private Matrix currentMatrix = new Matrix();
		/** 用于记录开始缩放时两点间的距离 */
		private float startDis;
		/** 用于记录缩放时两点的中点 */
		private PointF midPoint;

		/**
		 * Each move rebuilds matrix from the snapshot taken when the gesture began, so changes
		 * replace each other rather than piling up.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			/** 通过与运算保留最后八位 MotionEvent.ACTION_MASK = 255 */
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 主点按下
			case MotionEvent.ACTION_DOWN:
				mode = DRAG;
				currentMatrix.set(imageView.getImageMatrix());// 记录ImageView当前的移动位置
				startPoint.set(event.getX(), event.getY());// 开始点
				break;
			// 副点按下
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = ZOOM;
				// If the fingers are 10 pixels apart or less, no midpoint or snapshot is taken,
				// and zoom moves are ignored until a new gesture starts.
				startDis = distance(event);// 两点距离大于10时才记录中点和当前位置
				if (startDis > 10) {
					midPoint = mid(event);// 获取两点中心点
					currentMatrix.set(imageView.getImageMatrix());// 记录ImageView当前的移动位置
				}
				break;
			// 主点放开
			case MotionEvent.ACTION_UP:
				mode = 0;
				break;
			// 副点放开
			case MotionEvent.ACTION_POINTER_UP:
				// After one finger lifts, the remaining finger does not drag until it is pressed
				// again.
				mode = 0;
				break;
			// 移动事件
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {// 单点触控拖动
					float dx = event.getX() - startPoint.x;// 得到x轴的移动距离
					float dy = event.getY() - startPoint.y;// 得到y轴的移动距离
					matrix.set(currentMatrix);
					matrix.postTranslate(dx, dy);
				} else if (mode == ZOOM) {// 多点触控
					float endDis = distance(event);// 结束距离
					if (endDis > 10 && startDis > 10) {
						// For example, a start distance of 100 and a current distance of 150 scale
						// by 1.5 about the starting midpoint.
						float scale = endDis / startDis;// 缩放比例
						matrix.set(currentMatrix);
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}

				break;
			default:
				break;
			}
			// Applied on every event, so down and up events reapply the last transform; returning
			// true keeps the rest of the gesture coming to this listener.
			imageView.setImageMatrix(matrix);
			return true;
		}

	}
}
