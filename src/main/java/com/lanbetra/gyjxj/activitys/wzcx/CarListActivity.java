/*
 * Shows the cars saved through CarService, then fetches over HTTP the counts for all cars and, on
 * tap, the details for one car. onResume runs CarListTask, which reads the cars off the UI thread,
 * turns them into HashMaps held in adapter.datas and, when the network is available, starts
 * WzCountThread. That thread sends one request with comma-joined fields for every car, and
 * wzcounthandle writes each returned wzcount into the map with the same carid. A row tap runs
 * CarThread under a progress dialog, and hand opens WzInfoListActivity with the returned JSON. The
 * fields thread, isRuning and progressDialog are shared by the click handler, the worker, the Back
 * listener and hand.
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.activitys.adapter.CarListAdapter;
import com.lanbetra.gyjxj.beans.CarEntity;
import com.lanbetra.gyjxj.beans.WzCounts;
import com.lanbetra.gyjxj.database.CarService;
import com.lanbetra.gyjxj.tools.CarTypes;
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
 * 车辆列表
 */
public class CarListActivity extends ListActivity{
	
	//本类的adapter
	private CarListAdapter adapter = null;
	//数据库操作类对象
	private CarService carService = null;
	
	//添加新车
	private Button carlistaddbtn = null;
	//缴费页面
	private Button jfselectbtn = null;
	
	//没有添加车辆
	private ImageView nocarimg = null;
	
	//列表线程
	private ProgressDialog progressDialog = null;
	/**
	 * True from the start of a tapped lookup until its worker has queued its result or Back
	 * cancels it.
	 */
	private boolean isRuning = false;
	/**
	 * Holds the current detail worker. CarThread compares this field to itself to decide whether
	 * its result is still wanted.
	 */
	private Thread thread = null;
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					 // Back during a lookup interrupts the worker and drops the dialog. The dialog
					 // is not cancelable, so this is the only way out. The worker, no longer
					 // current, sends no result.
					 if (isRuning && thread != null){
						try {
							thread.interrupt();
						} catch (Exception e) {}
						thread = null;
						isRuning = false;
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
			// Returning false leaves the key unconsumed. Because the dialog is not cancelable, it
			// does not close by itself, so only the branch above dismisses it.
			return false;
		}
	};
	
    Handler hand = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		// A nonzero arg1 means CarThread put the JSON and the number into the Bundle.
    		if (msg.arg1 != 0){//成功获取到
    			// The result is used only while the progress dialog is still set.
    			if (progressDialog != null){
    				progressDialog.dismiss();
        			progressDialog = null;
        			Bundle bundle = msg.getData();
        			String jsondata = bundle.getString("jsondata");
        			String cphm = bundle.getString("cphm");
        			Intent intent = new Intent(CarListActivity.this, WzInfoListActivity.class);
        			intent.putExtra("jsondata", jsondata);
        			intent.putExtra("cphm", cphm);
        			startActivity(intent);
    			}
    		}else{//请查看网络连接
    			if (progressDialog != null){
    				progressDialog.dismiss();
        			progressDialog = null;
    			}
    			// The toast appears for an empty response or an IOException, whether or not the
    			// dialog was still showing.
    			Toast.makeText(CarListActivity.this, "数据获取失败,请检查网络环境,请检查使用中国移动手机网络!!", Toast.LENGTH_SHORT).show();
    		}
    		super.handleMessage(msg);
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.car_list);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.carlisttitle);
    	
    	carService = new CarService(CarListActivity.this);
    	
    	// The adapter starts with no data. CarListTask assigns adapter.datas before it calls
    	// setListAdapter.
    	adapter = new CarListAdapter(CarListActivity.this, null);
    	
    	carlistaddbtn = (Button) findViewById(R.id.carlistaddbtn);
    	jfselectbtn = (Button) findViewById(R.id.jfselectbtn);
    	nocarimg = (ImageView) findViewById(R.id.nocarimg);
    	
    	
    	jfselectbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarListActivity.this, JfActivity.class);
				startActivity(intent);
			}
		});
    	
    	carlistaddbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarListActivity.this, AddCarActivity.class);
				startActivity(intent);
			}
		});
    	
    	
    	// Long-pressing a row opens the menu built in onCreateContextMenu and handled in
    	// onContextItemSelected.
    	registerForContextMenu(getListView());
    	
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position,
					long id) {
				if(id != -1){
					// position indexes adapter.datas directly, because CarListTask built the rows
					// in the same order.
					HashMap<String, Object> data = adapter.datas.get(position);
					String cphm = (String) data.get("cphm");
					String lx = (String) data.get("lx");
					// The map holds the display value from getValue, and getKey turns it back into
					// the key the URL needs.
					lx = new CarTypes().getKey(lx);
					String yzm = (String) data.get("yzm");
					if (!NetUtil.isNetworkAvailable(CarListActivity.this)){
						Toast.makeText(CarListActivity.this, "当前网络不可用,请检查使用中国移动手机网络!", Toast.LENGTH_SHORT).show();
					}else{
						String url = URLTools.SELECT_WZINFOALL;
						// MessageFormat fills the URL's indexed placeholders in argument order:
						// number, type key, yzm.
						url = MessageFormat.format(url, cphm, lx.trim(), yzm.trim());
						// thread is assigned before start, so the worker's identity check sees
						// itself as current even if it finishes at once. A later tap replaces it,
						// and the earlier worker's result is then dropped.
						thread = new Thread(new CarThread(CarListActivity.this, url, cphm));
						thread.start();
						// The Back listener acts only when isRuning is true and thread is
						// non-null, so both must be set before the dialog can receive keys.
						isRuning = true;
						progressDialog = new ProgressDialog(CarListActivity.this);
						progressDialog.setTitle("系统提示");
						progressDialog.setMessage("正在获取数据,请稍候!");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
						progressDialog.show();
						progressDialog.setOnKeyListener(onKeyListener);						
					}
				}
			}
		});
    	
    }
    
    /**
     * 车辆信息
     */
    class CarThread implements Runnable{
    	private Context context = null;
    	private String url;
    	private String cphm;
    	
    	public CarThread(Context context, String url, String cphm){
    		this.context = context;
    		this.url = url;
    		this.cphm = cphm;
    	}

		@Override
		public void run() {
			// The message is taken before the request, so every outcome reports through the same
			// object.
			Message message = hand.obtainMessage();
			try {
				String json = HttpClientUtil.get(url);
				// A blank or whitespace-only body is treated the same as an IOException.
				if (json == null || json.trim().equals("")){//请查看网络连接
					message.arg1 = 0;
				}else{
					message.arg1 = 1;
					Bundle bundle = new Bundle();
					bundle.putString("jsondata", json);
					bundle.putString("cphm", cphm);
					message.setData(bundle);
				}
			} catch (IOException e) {//请查看网络连接
				message.arg1 = 0;
			}
			// Back nulls thread, and a newer tap replaces it. In either case this worker's result
			// is not sent.
			if (thread == Thread.currentThread()) {
				message.sendToTarget();
				// This is cleared after the message is queued, so Back after this point no longer
				// cancels anything. A lookup no longer current leaves the newer one's flag alone.
				isRuning = false;
			}
		}
    	
    }
    
	@Override
	protected void onResume() {
		// The list is rebuilt each time the screen returns to the front, including after
		// AddCarActivity or a delete.
		super.onResume();
		//重新加载车辆列表
		new CarListTask(CarListActivity.this).execute("");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle("车辆操作");
		// Item id 3 is the value onContextItemSelected switches on. The arguments are group 0 and
		// order 2.
		menu.add(0, 3, 2, "删除车辆");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes adapter.datas in the same row order as a tap does.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int p = info.position;
		HashMap<String, Object> data = adapter.datas.get(p);
		
		switch(item.getItemId()){
			case 3://删除车辆
				// carid holds car.getId(), boxed when CarListTask filled the map. The list is then
				// reloaded from the database rather than edited in place.
				carService.deleteCar((Integer)data.get("carid"));
				//车辆列表显示
	    		new CarListTask(CarListActivity.this).execute("");
				break;
		}
		// The method returns false even after a delete is handled.
		return false;
	}

	/**
	 * 异步加载数据
	 */
	public class CarListTask extends AsyncTask<String, Void, List<CarEntity>>{
		private Context context = null;
		public CarListTask(Context context){
			this.context = context;
		}
		@Override
		protected List<CarEntity> doInBackground(String... params) {
			// Runs on the AsyncTask background thread with its own CarService, so the UI thread
			// does not wait on the database.
			return new CarService(context).selectCars();
		}
		@Override
		protected void onPostExecute(List<CarEntity> cars) {
			CarTypes cartypes = new CarTypes();
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			// With a null or empty result, the placeholder image shows and the list hides, but an
			// empty adapter is still set.
			if (cars != null && cars.size() >0){
				for (CarEntity car : cars) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("carid", car.getId());
					map.put("cphm", car.getCphm());
					map.put("lx", cartypes.getValue(car.getClType()));
					map.put("yzm", car.getYzm());
					map.put("carimg", car.getImgres());
					// A single space fills the count until wzcounthandle writes the real value.
					// Cars missing from the response keep it.
					map.put("wzcount", " ");
					list.add(map);
				}
				nocarimg.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}else{
				nocarimg.setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);
			}
			adapter.datas = list;
			setListAdapter(adapter);
			//获取每一个车辆的违章信息
			if (list.size() > 0){
				//判断网络
				if (NetUtil.isNetworkAvailable(CarListActivity.this)){
					// The count request is sent only when at least one car is listed and the
					// network is available.
					new WzCountThread().start();
				}else{
					Toast.makeText(CarListActivity.this, "未能获取数据,请检查网络连接,请检查使用中国移动手机网络!!", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * 获取违章信息线程
	 */
	class WzCountThread extends Thread{
		@Override
		public void run() {
			ArrayList<HashMap<String, Object>> list = adapter.datas;
			String cphm = "";
			String yzm = "";
			String carid = "";
			String cllx = "";
			if (list != null && list.size() >0){
				// Each field is comma-joined with no trailing comma. For example, cars with carid
				// 5 and 9 give "5,9", and the other fields follow the same order.
				for (int i = 0; i < list.size(); i++){
					HashMap<String, Object> car = list.get(i);
					cphm = cphm+car.get("cphm").toString();
					yzm = yzm+car.get("yzm").toString();
					carid = carid+car.get("carid").toString();
					// The stored display value is turned back into its type key, as in the row-tap
					// path.
					cllx = cllx+(new CarTypes().getKey(car.get("lx").toString()));
					if (i < list.size() - 1){
						cphm = cphm+",";
						yzm = yzm+",";
						carid = carid+",";
						cllx = cllx+",";
					}
				}
				String url = URLTools.SELECT_ALL_CARWZ;
				// The placeholders are filled in the order number, yzm, carid, type key.
				String s = MessageFormat.format(url, cphm, yzm, carid, cllx);
				try {
					String json = HttpClientUtil.get(s);
					Message message = wzcounthandle.obtainMessage();
					// Only a null body counts as failure here. Any other body, even an empty one,
					// goes to JSON parsing.
					if (json == null){
						message.arg1 = 0;
					}else{
						message.arg1 = 1;
						message.obj = json;
					}
					message.sendToTarget();
				} catch (IOException e) {
					// On IOException no message is sent, so no toast appears and the counts stay
					// blank.
					e.printStackTrace();
				}
			}
		}
	}
	
	Handler wzcounthandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0){
				Toast.makeText(CarListActivity.this, "数据获取失败", Toast.LENGTH_LONG).show();
			}else{
				String json = msg.obj.toString();
				JsonUtil<WzCounts> jsonUtil = new JsonUtil<WzCounts>();
				// A body that does not parse, or that reports no success, gives the same toast as
				// a failed request.
				WzCounts wc = jsonUtil.jsonToObject(json, WzCounts.class);
				if (wc == null || !wc.isSuccess()){
					Toast.makeText(CarListActivity.this, "数据获取失败", Toast.LENGTH_LONG).show();
				}else{
					//设置到adapter中
					List<CarEntity> cars = wc.getCars();
					if (cars != null && cars.size() > 0){
						// Each returned car is matched to rows by comparing the trimmed carid
						// string with its id. For example, id 9 updates the row whose carid is
						// "9".
						for (int i = 0; i < cars.size(); i++){
							ArrayList<HashMap<String, Object>> cs = adapter.datas;
							for(int j = 0; j < cs.size(); j++){
								HashMap<String, Object> car = cs.get(j);
								if (car.get("carid").toString().trim().equals(String.valueOf(cars.get(i).getId()))){
									car.put("wzcount", cars.get(i).getWzcount());
								}
							}
						}
					}
					// The list is redrawn once, after all counts are written.
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
    
}
