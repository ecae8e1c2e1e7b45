/*
 * Lists fixed video entries and opens VideoActivity for the entry tapped. MyTask shows a progress
 * dialog and builds a ddnsRequest in the background. On the UI thread it then calls loadLocalList
 * on a new instance, and only if that returns true does it fill the list from datas. The fourth
 * entry of datas is left out of the list, so tap positions are mapped back to datas indexes before
 * the activity starts.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.example.ltvsdk.ddnsRequest;
import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.LkspAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 视频列表界面
 *
 */
public class LkspActivity extends ListActivity {

	
	//视频数组
	private String[] datas=new String[]{
			"南苏果（东）","工行岗（水榭华庭）","三垛菜场","市府岗",
			"建行岗","东门岗","气象岗（西）","财保岗（南）",
			"炮兵团","建行岗（东）","人民医院","北海岗（东）",
			"蝶园岗（北）","北海岗（北）","苏州商业城岗","一小岗"};
	
	
	private LkspAdapter adapter=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.lksp);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.projecttitle);
	    // The adapter starts empty; onPostExecute appends rows to its datas list.
	    adapter=new LkspAdapter(LkspActivity.this, new ArrayList<HashMap<String, Object>>());
	    getListView().setAdapter(adapter);
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//列表中不含第4项,之后的位置需后移一位
				position=position>=3?position+1:position;
				Intent intent=new Intent(LkspActivity.this,VideoActivity.class);
			    intent.putExtra("listitem", position);
			    startActivity(intent);
			}
	    	});
	    new MyTask().execute();
	  }
	
	class MyTask extends AsyncTask<Void, Void, Boolean>{
		ProgressDialog progressDialog=null;
		
		@Override
		protected void onPreExecute() {
			try{
				progressDialog=ProgressDialog.show(LkspActivity.this, "系统提示", "正在获取视频列表,请稍候!", true);
				progressDialog.show();
			}catch(Exception ex){}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only constructs the object and always returns true; the list is filled in
			// onPostExecute.
			new ddnsRequest(LkspActivity.this);
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog=null;
			}
			if(!result){
				Toast.makeText(LkspActivity.this, "视频列表获取失败", Toast.LENGTH_SHORT).show();
				return;
			}
			ddnsRequest ddns = new ddnsRequest(LkspActivity.this);
			// When this returns false the list stays empty and no message is shown.
			boolean loaded = ddns.loadLocalList();
			if (loaded) {
				ArrayList<HashMap<String, Object>> list=adapter.datas;
				for(int i=0;i<datas.length;i++){
					// Index 3 is skipped here; onItemClick depends on this when it shifts later
					// positions by one.
					if(i!=3){
						HashMap<String, Object> map=new HashMap<String, Object>();
						map.put("name", datas[i]);
						list.add(map);
					}
				}
				adapter.notifyDataSetChanged();//更新列表
				return;
			}
		}
	}
	
}
