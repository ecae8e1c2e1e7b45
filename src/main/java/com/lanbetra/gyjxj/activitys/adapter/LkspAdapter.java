/*
 * Lists entries as single-text rows from lksp_listitem, each showing the value stored under the
 * name key of its map. A recycled row keeps its TextView in a Lksp holder set as its tag, so only
 * a newly inflated row has to look the view up.
 */
package com.lanbetra.gyjxj.activitys.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbetra.gyjxj.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LkspAdapter extends BaseAdapter{
	private Context context=null;
	private LayoutInflater layoutInfater=null;
	public ArrayList<HashMap<String, Object>> datas=new ArrayList<HashMap<String, Object>>();
	public LkspAdapter(Context context,ArrayList<HashMap<String, Object>> datas) {

	    this.context=context;
	    this.datas=datas;
	    layoutInfater=(LayoutInflater)this.context.
  	    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
}

/**
 * Holder for the one text view in a row; as an inner class, each instance is tied to its adapter.
 */
class Lksp
{
	public TextView lksptxt=null;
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
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup group) {
		Lksp lksp;
		if(view==null)
		{
			view=this.layoutInfater.inflate(R.layout.lksp_listitem, null);
			lksp=new Lksp();
			lksp.lksptxt=(TextView)view.findViewById(R.id.lksptxt);
			view.setTag(lksp);
		}
		else
		{
			lksp=(Lksp)view.getTag();
		}
	   // name must be a String or null; a null value leaves the row text empty.
	   lksp.lksptxt.setText((String)datas.get(index).get("name"));
	   return view;
	}

}
