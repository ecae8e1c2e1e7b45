/*
 * Binds driver records to rows from jsr_listitem that show three texts each. A recycled row is
 * reused through the JsrInfo holder in its tag, so only new rows inflate the layout and look up
 * their views. The caller's list is held by reference and read by position on each bind.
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

public class JsrListAdapter extends BaseAdapter{
	private Context context=null;
	private LayoutInflater layoutInfater=null;
	public ArrayList<HashMap<String, Object>> datas=new ArrayList<HashMap<String,Object>>();
    public JsrListAdapter(Context context,ArrayList<HashMap<String, Object>> datas){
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
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup group) {
		JsrInfo jsrinfo;
		if(view==null )
		{
			jsrinfo=new JsrInfo();
			view=this.layoutInfater.inflate(R.layout.jsr_listitem, null);
			jsrinfo.sfz=(TextView)view.findViewById(R.id.sfzlist);
			jsrinfo.dabh=(TextView)view.findViewById(R.id.dabhlist);
			jsrinfo.jfinfo=(TextView)view.findViewById(R.id.jfinfolist);
			view.setTag(jsrinfo);
		}
		else
		{
			jsrinfo=(JsrInfo)view.getTag();
		}
		// sfz and dabh must be Strings or absent. jfinfo is turned into text with toString, so it
		// may be of any type (an Integer 12 shows as 12), but it must be present.
		jsrinfo.sfz.setText((String)datas.get(index).get("sfz"));
		jsrinfo.dabh.setText((String)datas.get(index).get("dabh"));
		jsrinfo.jfinfo.setText(datas.get(index).get("jfinfo").toString());
		return view;
	}
	class JsrInfo
	{
		public TextView sfz;
		public TextView dabh;
		public TextView jfinfo;
	}
}
