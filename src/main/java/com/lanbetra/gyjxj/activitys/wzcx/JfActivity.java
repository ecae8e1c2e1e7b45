/*
 * Form for adding a driver record from a licence number and an archive number. A click checks each
 * field in turn (blank, then format through ValidationUtil), then checks that a network is
 * available, and stops at the first failure with a toast. When all checks pass, it saves the
 * record through JsrService and posts a message to hand. The handler then offers to clear the form
 * for another entry or to close the screen.
 */
package com.lanbetra.gyjxj.activitys.wzcx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.JsrEntity;
import com.lanbetra.gyjxj.database.JsrService;
import com.lanbetra.gyjxj.tools.NetUtil;
import com.lanbetra.gyjxj.tools.ValidationUtil;

public class JfActivity extends Activity {
	private EditText jszhm = null;
	private EditText jszdabh = null;
	private Button btn = null;
	private JsrService service = null;
	/**
	 * Ignores the message content; any message opens the success dialog, which runs on the main
	 * thread after the click handler returns.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					JfActivity.this);
			builder.setMessage("驾驶人信息添加成功!是否继续添加?");
			builder.setTitle("系统提示");
			builder.setPositiveButton("添加",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Continuing clears both fields for the next entry and stays on this
							// screen.
							jszhm.setText("");
							jszdabh.setText("");
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("返回",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			builder.create().show();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.jfcx);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);
		service = new JsrService(JfActivity.this);
		jszhm = (EditText) findViewById(R.id.jszhm);
		jszdabh = (EditText) findViewById(R.id.jszdabh);
		btn = (Button) findViewById(R.id.jfcxbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String jz = jszhm.getText().toString();
				String dabh = jszdabh.getText().toString();
				if (jz == null || "".equals(jz.trim())) {
					Toast.makeText(JfActivity.this, "请输入驾驶证号码", Toast.LENGTH_SHORT).show();
				} else {
					if (!ValidationUtil.isJsz(jz.trim())) {
						Toast.makeText(JfActivity.this, "请输入正确的驾驶证号码", Toast.LENGTH_SHORT)
								.show();
					} else {
						// The values are saved trimmed, as checked, with the licence number
						// upper-cased.
						jz = jz.trim().toUpperCase();
						// Both checks on the archive number use its trimmed value, so surrounding
						// spaces alone count as blank.
						if (dabh == null || "".equals(dabh.trim())) {
							Toast.makeText(JfActivity.this, "请输入档案编号", Toast.LENGTH_SHORT).show();
						} else if (!ValidationUtil.isdabh((dabh.trim()))) {
							Toast.makeText(JfActivity.this, "请输入格式正确的档案编号", Toast.LENGTH_SHORT)
									.show();
						} else if (!NetUtil.isNetworkAvailable(JfActivity.this)) {
							Toast.makeText(JfActivity.this,
									"当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_SHORT).show();
						} else {
							// The record is saved only after the network check passes.
							JsrEntity entity = new JsrEntity(0, jz, dabh.trim());
							service.addJsr(entity);
							Message message = hand.obtainMessage();
							message.sendToTarget();
						}
					}
				}
			}
		});
	}
}
