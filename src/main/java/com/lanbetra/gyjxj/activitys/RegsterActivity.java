/*
 * Registers a new account. The button handler checks the network and validates the form, then
 * starts a RegisterThread, which sends the URL-encoded fields to the server and parses a
 * ResultEntity. The thread posts to the handler only while it is still the activity's current
 * thread. Pressing back on the progress dialog clears that thread, so a late reply is dropped. On
 * success the thread also fills ContextSave, and the handler copies the login name and user id
 * into the "gyjxjlog" preferences before opening LeveMessageActivity and finishing. On failure the
 * handler shows the server's message or a fixed one and dismisses the dialog.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.ResultEntity;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.NetUtil;
import com.lanbetra.gyjxj.tools.URLTools;
import com.lanbetra.gyjxj.tools.ValidationUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

/**
 * 注册
 * */
public class RegsterActivity extends Activity {
	private EditText uname = null;
	private EditText pwd = null;
	private EditText rename = null;
	private EditText email = null;
	private EditText phone = null;
	private EditText repwd = null;
	private Button zhucebtn = null;
	private ProgressDialog progressDialog = null;
	private boolean isRuning = false;
	/**
	 * The thread whose reply is still wanted; resetProgress sets it to null.
	 */
	private Thread thread = null;

	
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 of 0 means failure, and obj then holds the text to show.
			if (msg.arg1 == 0) {
				Toast.makeText(RegsterActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				resetProgress();
			} else {
				resetProgress();
				SharedPreferences sh = getSharedPreferences("gyjxjlog", MODE_PRIVATE);
				// Both branches leave the same two keys holding the values that ContextSave
				// received from the successful thread. The first branch removes the existing keys
				// before writing them again.
				if (sh.contains("loginName")
						&& sh.getString("loginName", null) != null) {
					SharedPreferences.Editor editor = sh.edit();
					editor.remove("loginName");
					editor.remove("userId");
					editor.putString("loginName", ContextSave.loginName);
					editor.putInt("userId", ContextSave.userId);
					editor.commit();
				} else {
					SharedPreferences.Editor editor = sh.edit();
					editor.putString("loginName", ContextSave.loginName);
					editor.putInt("userId", ContextSave.userId);
					editor.commit();
				}
				Intent intent = new Intent(RegsterActivity.this,
						LeveMessageActivity.class);
				startActivity(intent);
				finish();
			}

		}
	};

	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the key-down of back is handled, so the matching key-up does nothing. Returning
			// false leaves the event unconsumed.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// Clearing thread through resetProgress is what drops the interrupted thread's
				// reply, since the thread posts only while thread == this.
				if (isRuning && thread != null) {
					try {
						// Any exception from interrupting the thread is swallowed so the dialog is
						// still dismissed below.
						thread.interrupt();
					} catch (Exception e) {
					}
					resetProgress();
				}
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.regster);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.projecttitle);
		uname = (EditText) this.findViewById(R.id.uname2);
		pwd = (EditText) this.findViewById(R.id.pwd2);
		repwd = (EditText) this.findViewById(R.id.repwd2);
		rename = (EditText) this.findViewById(R.id.rename2);
		phone = (EditText) this.findViewById(R.id.phone2);
		email = (EditText) this.findViewById(R.id.email2);
		zhucebtn = (Button) this.findViewById(R.id.zhucebtn2);
		zhucebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!NetUtil.isNetworkAvailable(RegsterActivity.this)) {
					Toast.makeText(RegsterActivity.this, "当前网络不可用...",
							Toast.LENGTH_LONG).show();
				} else {
					String un = uname.getText().toString();
					String pwdstr = pwd.getText().toString();
					String repwdstr = repwd.getText().toString();
					String renamestr = rename.getText().toString();
					String phonestr = phone.getText().toString();
					String emailstr = email.getText().toString();
					// Checks run in order, and the first failure shows its toast and ends the
					// chain. Blank checks trim the text but length checks use the raw text, so "
					// ab  " counts as 6 characters.
					if (un == null || un.trim().equals("")) {
						Toast.makeText(RegsterActivity.this, "请输入用户名!",
								Toast.LENGTH_SHORT).show();
					} else if (un.length() > 20) {
						Toast.makeText(RegsterActivity.this, "用户名长度不能超过20字符!",
								Toast.LENGTH_SHORT).show();
					} else if (pwdstr == null || pwdstr.trim().equals("")) {
						Toast.makeText(RegsterActivity.this, "请输入登录密码!",
								Toast.LENGTH_SHORT).show();
					} else if (pwdstr.length() > 20) {
						Toast.makeText(RegsterActivity.this, "密码长度不能超过20字符!",
								Toast.LENGTH_SHORT).show();
					} else if (repwdstr == null || repwdstr.trim().equals("")) {
						Toast.makeText(RegsterActivity.this, "请输入确认密码!",
								Toast.LENGTH_SHORT).show();
					} else if (!pwdstr.equals(repwdstr)) {
						Toast.makeText(RegsterActivity.this, "密码和确认密码不符!",
								Toast.LENGTH_SHORT).show();
					} else if (renamestr == null || renamestr.trim().equals("")) {
						Toast.makeText(RegsterActivity.this, "请输入您的姓名!",
								Toast.LENGTH_SHORT).show();
					} else if (renamestr.length() > 20) {
						Toast.makeText(RegsterActivity.this, "姓名长度不能超过20字符!",
								Toast.LENGTH_SHORT).show();
					} else if ((phonestr == null || phonestr.trim().equals(""))
							&& (emailstr == null || emailstr.trim().equals(""))) {
						Toast.makeText(RegsterActivity.this, "请留下联系方式,电话或者邮箱!",
								Toast.LENGTH_SHORT).show();
					} else if (phonestr != null
							&& !phonestr.trim().equals("")
							&& phonestr.length() > 20) {
						Toast.makeText(RegsterActivity.this, "联系电话长度不能超过20字符!",
								Toast.LENGTH_SHORT).show();
					} else if (phonestr != null
							&& !phonestr.trim().equals("")
							&& !ValidationUtil.isPhone_OR_Mobile(phonestr
									.trim())) {
						Toast.makeText(RegsterActivity.this, "请输入格式正确的电话号码!",
								Toast.LENGTH_SHORT).show();
					} else if (emailstr != null
							&& !emailstr.trim().equals("")
							&& emailstr.length() > 20) {
						Toast.makeText(RegsterActivity.this, "邮箱地址长度不能超过20字符!",
								Toast.LENGTH_SHORT).show();
					} else if (emailstr != null
							&& !emailstr.trim().equals("")
							&& !ValidationUtil.isEmail(emailstr.trim())) {
						Toast.makeText(RegsterActivity.this, "请输入格式正确的邮箱地址!",
								Toast.LENGTH_SHORT).show();
					} else {
						// thread is set before start so that the run's thread == this test holds.
						// The dialog is created right after. The handler runs on the main thread
						// only after this click returns, so progressDialog is set by the time
						// resetProgress dismisses it.
						isRuning = true;
						thread = new RegisterThread(un, pwdstr, renamestr,
								phonestr, emailstr, RegsterActivity.this);
						thread.start();
						progressDialog = new ProgressDialog(RegsterActivity.this);
						progressDialog.setTitle("系统提示");
						progressDialog.setMessage("正在注册!");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// Not cancelable, so back does not dismiss the dialog by itself;
						// onKeyListener handles back instead.
						progressDialog.setCancelable(false);
						progressDialog.show();
						progressDialog.setOnKeyListener(onKeyListener);
					}
				}

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called on every reply and on back; progressDialog must already have been created.
	 */
	private void resetProgress() {
		thread = null;
		isRuning = false;
		progressDialog.dismiss();
	}

	/**
	 * Null becomes an empty parameter. Other values are URL-encoded as UTF-8 so that characters
	 * such as a space or & do not break the query; for example "a b&c" becomes "a+b%26c". UTF-8 is
	 * always available, so the checked exception is rethrown unchecked.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Holds the field values captured when the button was pressed, so later edits to the form do
	 * not change the request.
	 */
	class RegisterThread extends Thread {
		private String un = null;
		private String pwd = null;
		private String renamestr = null;
		private String phonestr = null;
		private String emailstr = null;
		private Context context = null;

		public RegisterThread(String un, String pwdstr, String renamestr,
				String phonestr, String emailstr, Context context) {
			this.un = un;
			this.pwd = pwdstr;
			this.renamestr = renamestr;
			this.phonestr = phonestr;
			this.emailstr = emailstr;
			this.context = context;
		}

		@Override
		public void run() {
			Message msg = hand.obtainMessage();
			try {
				// The five encoded values fill the URL's placeholders by index in this order: user
				// name, password, name, phone, email.
				String url = MessageFormat.format(URLTools.REGSTER_URL,
						new Object[] { encodeParam(un), encodeParam(pwd),
								encodeParam(renamestr), encodeParam(phonestr),
								encodeParam(emailstr) });
				String result = HttpClientUtil.get(url);
				// A blank reply counts as failure, with a fixed message.
				if (result == null || result.trim().equals("")) {
					msg.arg1 = 0;
					msg.obj = "注册失败,请稍候再试!";
					if (thread == this) hand.sendMessage(msg);
				} else {
					JsonUtil<ResultEntity> jsonutil = new JsonUtil<ResultEntity>();
					ResultEntity resultentity = jsonutil.jsonToObject(
							result.trim(), ResultEntity.class);
					msg.arg1 = resultentity.isSuccess() ? 1 : 0;
					// ContextSave is filled only for a success whose thread is still current, so a
					// cancelled registration does not mark the user as logged in.
					if (resultentity.isSuccess() && thread == this) {
						ContextSave.loginName = un;
						ContextSave.pwd = pwd;
						ContextSave.userId = resultentity.getUserId();
						ContextSave.isLogin = true;
					}
					msg.obj = resultentity.getMessage();
					if (thread == this) hand.sendMessage(msg);
				}
			} catch (Throwable e) {
				msg.arg1 = 0;
				msg.obj = "注册失败,请稍候再试!";
				if (thread == this) hand.sendMessage(msg);
			}
		}
	}
}
