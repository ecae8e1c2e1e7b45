/*
 * Shows one type of message as a paged list and lets the user post a new message. InfoThread
 * fetches a page, MyInfoThread fetches the user's own messages, and SendThread posts text. Each
 * thread reports back through the handle Handler, which updates the list on the UI thread. The
 * thread field holds the current paging thread: results are dropped unless it is still that
 * thread, and scrolling starts a new page only while it is null. A successful send clears the list
 * and reloads page 1 from the start.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.LeveMessageAdapter;
import com.lanbetra.gyjxj.beans.PtlyEntity;
import com.lanbetra.gyjxj.tools.ContextSave;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 留言列表及发送留言
 *
 */
public class LeveMessage1Activity extends ListActivity {

	/**
	 * Shown while the first load or a send runs; the handler and resetProgress dismiss it and set
	 * it to null.
	 */
	private ProgressDialog progressDialog=null;
	private Thread thread=null;
	/**
	 * True from the start of a load or send until the handler or the back key ends it; the
	 * back-key listener acts only while it is true.
	 */
	private boolean isRuning=false;
	private View footerView=null;
	/**
	 * Only MyInfoThread writes this, from the last entity it gets back; onScroll and InfoThread
	 * read it.
	 */
	private boolean hasNextPage=false;
	private int page=1;
	
	private LeveMessageAdapter adapter = null;
	
	/**
	 * 留言类型,取值1~3
	 */
	private int type=0;
	
	
	/**
	 * Backing list shared with the adapter; both fetch threads' results are appended to it, so its
	 * order depends on which reply arrives first.
	 */
	private ArrayList<PtlyEntity> list=new ArrayList<PtlyEntity>();
	
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back on the progress dialog interrupts the paging thread and clears the state;
			// returning false lets the dialog handle the key as usual.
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
	
	Handler handle=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Failure: arg1 is 1 only on messages from InfoThread, so a failure in MyInfoThread or
			// SendThread leaves a running paging thread registered.
			case 0:
				isRuning=false;
				if(msg.arg1==1)thread=null;//arg1为1的消息来自thread(分页线程)
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				footerView.setVisibility(View.GONE);
				Toast.makeText(LeveMessage1Activity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			// Success: obj holds the fetched entities and may be null from MyInfoThread when
			// parsing yields nothing.
			case 1:
				isRuning=false;
				if(msg.arg1==1)thread=null;
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				footerView.setVisibility(View.GONE);
				if(msg.obj!=null)list.addAll((List<PtlyEntity>)msg.obj);
				adapter.notifyDataSetChanged();//更新数据
				break;
			// Send succeeded: reset the paging state and reload from page 1, which shows a new
			// progress dialog.
			case 2:
				isRuning=false;
				thread=null;
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				footerView.setVisibility(View.GONE);
				page=1;
				list.clear();
				initThread();//重新获取数据
				break;
			default:
				break;
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.levemessage1);
	    // Type must be 1 to 3; otherwise onCreate returns before the adapter and listeners are set
	    // up, so nothing loads.
	    type=this.getIntent().getExtras().getInt("type");
	    if(type<1||type>3){
	    	return;
	    }
	    adapter = new LeveMessageAdapter(LeveMessage1Activity.this, list);
	    getListView().setAdapter(adapter);
	    //底部等待视图
	    footerView=LayoutInflater.from(LeveMessage1Activity.this).inflate(R.layout.footerwait, null);
	    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView ListView, int arg1) {
			}
			
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItemIndex,
					int visibleItemcount, int allItemCount) {
				int lastItemIndex = getListView().getLastVisiblePosition();
				// Loads the next page only when the last row is visible and no paging thread runs.
				// Example: 20 rows with last visible position 19 gives 19+1 == 20, so page becomes
				// 2 and a new InfoThread starts.
				if(thread==null&&lastItemIndex+1 == allItemCount)
					if(allItemCount>0){
						if (hasNextPage) {
							footerView.setVisibility(View.VISIBLE);
							page++;
							thread = new InfoThread();
							thread.start();
						}
					}
			}
		});
	    
	    //发送
	    Button btn_send=(Button)findViewById(R.id.btn_send);
	    btn_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText et_content=(EditText)findViewById(R.id.et_content);
				send(et_content.getText().toString());
			}
		});
	    
	    initThread();
	}
	
	private void send(String content){
		//发送数据
		SendThread thread = new SendThread(content);
		thread.start();
		isRuning=true;
		progressDialog = new ProgressDialog(LeveMessage1Activity.this);
		progressDialog.setTitle("系统提示");
		progressDialog.setMessage("正在发送数据,请稍候!");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setOnKeyListener(onKeyListener);
	}
	
	private void initThread(){
		//获取留言信息
		thread = new InfoThread();
		thread.start();
		//获取我的留言
		MyInfoThread myInfoThread=new MyInfoThread();
		myInfoThread.start();
		isRuning=true;
		progressDialog = new ProgressDialog(LeveMessage1Activity.this);
		progressDialog.setTitle("系统提示");
		progressDialog.setMessage("正在获取数据,请稍候!");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setOnKeyListener(onKeyListener);
	}
	
	private void resetProgress(){
		// Clearing thread makes a still-running InfoThread fail its thread==this check, so its
		// late result is discarded.
		thread=null;
		isRuning=false;
		progressDialog.dismiss();
		progressDialog=null;
	}
	
	private static String encodeParam(String value){
		try {
			// UTF-8 support is required of every Java platform, so the checked exception is only
			// wrapped as unchecked.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	class SendThread extends Thread{
		private String content=null;
		public SendThread(String content){
			this.content=content;
		}
		@Override
		public void run() {
			String url;
			try {
				// userId is passed through String.valueOf because MessageFormat would format a
				// bare number with grouping, for example 12345 as "12,345"; type is passed as an
				// int.
				url=MessageFormat.format(URLTools.SEND_LEVE_MESSAGE_URL, type,String.valueOf(ContextSave.userId),encodeParam(content));
			} catch (Throwable e) {
				// Any failure while building the URL or sending is reported as message 0, so the
				// user sees the failure toast.
				handle.sendEmptyMessage(0);
				return;
			}
			try {
				HttpClientUtil.get(url);
				handle.sendEmptyMessage(2);
			} catch (Throwable e) {
				handle.sendEmptyMessage(0);
				return;
			}
		}
	}
	
	
	class MyInfoThread extends Thread{
		@Override
		public void run() {
			// Unlike InfoThread, this always posts its result, with arg1 0, so it never clears the
			// thread field.
			String url=MessageFormat.format(URLTools.GET_MY_LEVE_MESSAGE_URL, type,String.valueOf(ContextSave.userId));
			try {
				String responsestr=HttpClientUtil.get(url);
				JsonUtil<PtlyEntity> jsonutil=new JsonUtil<PtlyEntity>();
				List<PtlyEntity> ents=jsonutil.jsonToPtlyEntity(responsestr);
				if(ents!=null&&ents.size()>0){
					// The last entity carries the flag for whether more pages exist.
					hasNextPage=ents.get(ents.size()-1).getHasNextPage();
				}
				handle.sendMessage(handle.obtainMessage(1,ents));
			} catch (Throwable e) {
				handle.sendEmptyMessage(0);
			}
		}
	}
	
	
	class InfoThread extends Thread{
		@Override
		public void run() {
			ArrayList<PtlyEntity> resultList=new ArrayList<PtlyEntity>();
			// Fetches only on page 1 or when more pages exist; otherwise it sends no message.
			if(hasNextPage||page==1){
				String url=MessageFormat.format(URLTools.LEVE_MESSAGE_URL, type,String.valueOf(page),String.valueOf(ContextSave.userId));
				try {
					String responsestr=HttpClientUtil.get(url);
					JsonUtil<PtlyEntity> jsonutil=new JsonUtil<PtlyEntity>();
					List<PtlyEntity> ents=jsonutil.jsonToPtlyEntity(responsestr);
					if(ents!=null&&ents.size()>0){
						resultList.addAll(ents);
					}
					// Posts only if it is still the current paging thread, tagged with arg1 1 so
					// the handler clears the thread field.
					if(thread==this)handle.sendMessage(handle.obtainMessage(1,1,0,resultList));
				} catch (Throwable e) {
					if(thread==this)handle.sendMessage(handle.obtainMessage(0,1,0));
				}
			}
		}
	}
}
