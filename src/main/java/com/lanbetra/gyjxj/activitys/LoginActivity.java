/*
 * Logs the user in against the server and stores the session. The click handler checks the input
 * and starts LoginThread. LoginThread fetches and parses the reply, fills ContextSave on success,
 * and posts a Message to hand. On success hand saves loginName and userId to preferences and
 * closes the screen; on failure it shows the reply message. The thread field marks the current
 * attempt: a thread that is no longer current neither updates ContextSave nor sends its message,
 * which lets the back key drop an attempt still in flight.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.ResultEntity;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.NetUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

/**
 * 功能:登陆界面
 *
 */
public class LoginActivity extends Activity {

	
	private EditText unametext=null;//用户名;
	private EditText pwdtext=null;//密码
	private Button loginbtn=null;//登陆按钮
	private TextView zhucebtn=null;//注册
	
	private ProgressDialog progressDialog=null;//对话框
	/**
	 * True while a login attempt runs and its dialog is shown; the back-key listener acts only
	 * while it is true.
	 */
	private boolean isRuning = false;
	private Thread thread = null;

	
	
	Handler hand=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 0 means failure, and obj then always holds the text to show.
			if(msg.arg1==0){
			     Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			     resetProgress();
			     return;
			}
			resetProgress();
			SharedPreferences sh=getSharedPreferences("gyjxjlog", MODE_PRIVATE);
			// Each branch ends with the same two keys holding the ContextSave values, so the
			// stored login always reflects the latest login.
			if(sh.contains("loginName")){
				String loginName=sh.getString("loginName", null);
				if(loginName!=null){
					SharedPreferences.Editor ed=sh.edit();
					ed.remove("loginName");
					ed.remove("userId");
					ed.putString("loginName", ContextSave.loginName);
					ed.putInt("userId", ContextSave.userId);
					ed.commit();
				}else{
					SharedPreferences.Editor ed=sh.edit();
					ed.putString("loginName", ContextSave.loginName);
					ed.putInt("userId", ContextSave.userId);
					ed.commit();
				}
			}else{
				SharedPreferences.Editor ed=sh.edit();
				ed.putString("loginName", ContextSave.loginName);
				ed.putInt("userId", ContextSave.userId);
				ed.commit();
			}
			finish();
		}
	};
	
	
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back on the progress dialog interrupts the login thread and nulls the thread field,
			// so that thread's later result is discarded by its thread==this checks.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN)
				if (isRuning && thread != null) {
					try {
						thread.interrupt();
					} catch (Exception e) {
					}
					resetProgress();
				}
			return false;
		}
	};
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.login);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.projecttitle);
	    unametext=(EditText)findViewById(R.id.uname);
	    pwdtext=(EditText)findViewById(R.id.pwd);
	    zhucebtn=(TextView)findViewById(R.id.zhucebtn);
	    loginbtn=(Button)findViewById(R.id.logbtn);
	    loginbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!NetUtil.isNetworkAvailable(LoginActivity.this)) {
					Toast.makeText(LoginActivity.this, "当前网络不可用...",
							Toast.LENGTH_LONG).show();
					return;
				}
				
				
				
				String un=unametext.getText().toString();
				String pwd=pwdtext.getText().toString();
				// The checks work on trimmed text, but the untrimmed text is sent. Example: " bob
				// " passes as 3 characters and is sent with its spaces.
				if(un==null||un.trim().equals("")){
					Toast.makeText(LoginActivity.this, "请输入用户名!", Toast.LENGTH_SHORT).show();
					return;
				}
				// Username and password may each be at most 20 characters after trimming.
				if(un.trim().length()>20){
					Toast.makeText(LoginActivity.this, "用户名长度不能超过20!", Toast.LENGTH_SHORT).show();
					return;
				}
				if(pwd==null||pwd.trim().equals("")){
					Toast.makeText(LoginActivity.this, "请输入密码!", Toast.LENGTH_SHORT).show();
					return;
				}
				if(pwd.trim().length()>20){
					Toast.makeText(LoginActivity.this, "密码长度不能超过20!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!NetUtil.isNetworkAvailable(LoginActivity.this)) {
					Toast.makeText(LoginActivity.this, "当前网络不可用,请检查使用中国移动手机网络!",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// isRuning and thread are set before the dialog exists; the dialog's key listener
				// relies on both.
				isRuning=true;
				thread = new LoginThread(un,pwd,LoginActivity.this);
				thread.start();
				
				progressDialog = new ProgressDialog(LoginActivity.this);
				progressDialog.setTitle("系统提示");
				progressDialog.setMessage("正在登录!");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.show();
				progressDialog.setOnKeyListener(onKeyListener);
			}
		});
	    zhucebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens registration and closes this screen.
				Intent intent=new Intent(LoginActivity.this,RegsterActivity.class);
				startActivity(intent);
				finish();
			}
		});
	 }
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	
	private void resetProgress() {
		// Nulling thread ends the current attempt: the running LoginThread no longer matches and
		// sends nothing.
		thread = null;
		isRuning = false;
		progressDialog.dismiss();
	}
	
	private static String encodeParam(String value) {
		try {
			// UTF-8 support is required of every Java platform, so the checked exception is only
			// wrapped as unchecked.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	class LoginThread extends Thread{
		
		private String un=null;
		private String pwd=null;
		private Context context=null;
		public LoginThread(String un,String pwd,Context context){
			this.un=un;
			this.pwd=pwd;
			this.context=context;
		}
		
		@Override
		public void run() {
			// Both values are URL-encoded before MessageFormat puts them into the login URL
			// pattern.
			String url=MessageFormat.format(URLTools.LOGIN_URL, encodeParam(un),encodeParam(pwd));
			Message msg=hand.obtainMessage();
			try {
				String responsestr=HttpClientUtil.get(url);
				// A blank reply counts as failure and is reported right away, still only if this
				// is the current attempt.
				if(responsestr==null||responsestr.trim().equals("")){
					msg.arg1=0;
					msg.obj="登录失败,请稍候再试!";
					if(thread==this) hand.sendMessage(msg);
					return;
				}
				JsonUtil<ResultEntity> jsonutil=new JsonUtil<ResultEntity>();
				ResultEntity rs=jsonutil.jsonToObject(responsestr.trim(), ResultEntity.class);
				msg.arg1=rs.isSuccess()?1:0;
				// The global session changes only on success and only for the current attempt, so
				// a cancelled login does not sign the user in.
				if(rs.isSuccess()&&thread==this){
					ContextSave.loginName=un;
					ContextSave.pwd=pwd;
					ContextSave.userId=rs.getUserId();
					ContextSave.isLogin=true;
				}
				msg.obj=rs.getMessage();//保存返回信息
			} catch (Throwable e) {
				msg.arg1=0;
				msg.obj="登录失败,请稍候再试!";
			}
			if(thread==this) hand.sendMessage(msg);
		}
		
	}
}
