/*
 * Takes a car's type from a spinner plus two text fields, validates them, stores a CarEntity
 * through CarService, and then asks whether to add another. The spinner lists CarTypes.getTypes()
 * values in list order, and the click handler maps the selected position back through getCarType
 * to a key, so both must keep the same order. After addCar the click posts an empty message to
 * hand, whose dialog either clears the form or finishes the activity.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.CarEntity;
import com.lanbetra.gyjxj.beans.CarType;
import com.lanbetra.gyjxj.database.CarService;
import com.lanbetra.gyjxj.tools.CarTypes;
import com.lanbetra.gyjxj.tools.ValidationUtil;

import java.util.List;

/**
 * 添加车辆
 */
public class AddCarActivity extends Activity {
	
	private Spinner addwzlx = null;
	private EditText addwzcphm = null;
	private EditText addwzyzm = null;
	private Button addbtn = null;
	
	//数据库操作类
	private CarService carservice = null;
	
	private CarTypes cartypes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; the custom title layout can only be
		// applied after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.addcar);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.projecttitle);
		
		carservice = new CarService(AddCarActivity.this);
		cartypes = new CarTypes();
		
		addwzlx = (Spinner) findViewById(R.id.addwzlx);
		addwzcphm = (EditText) findViewById(R.id.addwzcphm);
		addwzyzm = (EditText) findViewById(R.id.addwzyzm);
		addbtn = (Button) findViewById(R.id.addbtn);
		
		addwzlx.setAdapter(getAdapter());
		

		//注册监听器
		addbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The spinner position is used directly as a CarTypes index, which works because
				// getAdapter added the values in getTypes() order.
				String lx = cartypes.getCarType(addwzlx.getSelectedItemPosition()).getKey();
				String cphm = addwzcphm.getText().toString();
				// A value of only spaces counts as empty. Validation uses the trimmed number, but
				// the number is stored as typed.
				if (cphm == null || "".equals(cphm.trim())){
					Toast.makeText(AddCarActivity.this, "请输入车牌号码", Toast.LENGTH_SHORT).show();
				}else{
					if (!ValidationUtil.isJzhm(cphm.trim())){
						Toast.makeText(AddCarActivity.this, "请输入正确的车牌号码(例:苏K1234)", Toast.LENGTH_SHORT).show();
					}else{
						String yzm = addwzyzm.getText().toString();
						if (yzm == null || "".equals(yzm.trim())){
							Toast.makeText(AddCarActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
						}else{
							if (!ValidationUtil.isYzm(yzm)){
								Toast.makeText(AddCarActivity.this, "请输入根式正确的验证码", Toast.LENGTH_SHORT).show();
							}else{
								CarEntity car = new CarEntity();
								car.setClType(lx);
								car.setCphm(cphm);
								car.setYzm(yzm);
								// The numeric type key picks the list icon. For example, 3 gives
								// car, 9 gives motuoche and 13 gives nongyongche. Key 15 fails the
								// outer test, so it also gets car, as do keys 1 to 6, 16, 18, 20,
								// 22 and 23.
								int i = Integer.parseInt(lx.trim());
								if (i > 6
										&& i != 15
										&& i != 16
										&& i != 18
										&& i != 20
										&& i != 22
										&& i != 23){
									if ((i >= 7 && i <= 12) || i == 17 ||
											i == 19 || i == 21 || i == 24){
										car.setImgres(R.drawable.motuoche);
									}else{
										car.setImgres(R.drawable.nongyongche);
									}
								}else{
									car.setImgres(R.drawable.car);
								}
								carservice.addCar(car);
								//发送消息
								Message message = hand.obtainMessage();
								// The message carries no data. It only queues the prompt on hand's
								// thread after the car is saved.
								message.sendToTarget();
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * 提示用户是否继续添加
	 */
	Handler hand = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AddCarActivity.this);
			builder.setMessage("车辆信息添加成功!是否继续添加?");
			builder.setTitle("系统提示");
			builder.setPositiveButton("添加", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//清空数据
					addwzlx.setSelection(0);
					// Together with the spinner reset above, this returns the form to its starting
					// state so the next car can be entered.
					addwzcphm.setText("");
					addwzyzm.setText("");
					//关闭当前对话框
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// When the screen was opened from CarListActivity, that screen's onResume
					// reloads the list, so the new car shows up.
					AddCarActivity.this.finish();
				}
			});
			builder.create().show();
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 获取spinner的adapter
	 * @return ArrayAdapter<String>
	 */
	private ArrayAdapter<String> getAdapter(){
		// The adapter starts empty and is filled one value at a time below.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		List<CarType> ct = cartypes.getTypes();
		for (CarType carType : ct) {
			adapter.add(carType.getValue());		
		}
		// The drop-down uses single-choice rows, while the closed spinner uses
		// simple_spinner_item.
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		return adapter;
	}
	
	
}
