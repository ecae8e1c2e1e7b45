/*
 * Binds a list of vehicle records to list rows, where each record is a map from string keys to
 * values. The adapter keeps the caller's list by reference, so changes the caller makes to it
 * appear once the adapter is notified. getView reuses a recycled row through the holder stored in
 * its tag, then fills an image, two texts and a violation count from the map at that position.
 */
package com.lanbetra.gyjxj.activitys.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.gyjxj.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CarListAdapter extends BaseAdapter{
  private Context context=null;
  private LayoutInflater layoutInfater=null;
  public ArrayList<HashMap<String, Object>> datas=new ArrayList<HashMap<String, Object>>();
  /**
   * Holder kept in each row's tag, so that a recycled row can skip its findViewById lookups.
   */
  class CarInfo
  {
	  public ImageView carimg;
	  public TextView cphm;
	  public TextView lx;
	  public TextView yzm;
	  public TextView wzcount;
  }
  public CarListAdapter(Context context,ArrayList<HashMap<String, Object>> datas) {
	  this.context=context;
	  this.datas=datas;
	  layoutInfater=(LayoutInflater)this.context.
	  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
@Override
public int getCount() {
	return datas.size();
}
@Override
public Object getItem(int index) {
	return datas.get(index);
}
@Override
public long getItemId(int index) {
	// The id is simply the position, so row 3 has id 3 whatever data it holds.
	return  index;
}

@Override
public View getView(int index, View view, ViewGroup group) {
	CarInfo carinfo;
	if(view==null)
	{
		carinfo=new CarInfo();
		view=this.layoutInfater.inflate(R.layout.car_listitem, null);
		carinfo.carimg=(ImageView)view.findViewById(R.id.carimg);
		carinfo.cphm=(TextView)view.findViewById(R.id.carcphm_list);
		carinfo.lx=(TextView)view.findViewById(R.id.carlx_list);
		carinfo.wzcount=(TextView)view.findViewById(R.id.wzcount_list);
		view.setTag(carinfo);
	}
	else
	{
		carinfo=(CarInfo)view.getTag(); 
	}
    // The carimg value must be an Integer drawable resource id, and cphm and lx must be Strings,
    // or the casts throw. wzcount may be any object because string concatenation turns it into
    // text: a count of 2 shows after the label as 2, and null shows as the word null.
    carinfo.carimg.setImageResource((Integer)datas.get(index).get("carimg"));
    carinfo.cphm.setText((String) datas.get(index).get("cphm"));
    carinfo.lx.setText((String) datas.get(index).get("lx"));
    carinfo.wzcount.setText("违章: "+datas.get(index).get("wzcount"));
    return view;
}
}
