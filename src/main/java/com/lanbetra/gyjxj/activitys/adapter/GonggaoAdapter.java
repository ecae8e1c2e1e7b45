/*
 * Binds announcement records, one map per row, to rows built from the gonggao_item layout, each
 * showing an image, a date, a title and a type label. A recycled row keeps its view lookups in a
 * holder stored as its tag, so only a new row inflates and searches the layout. Every call then
 * rewrites all four views from the map at the given position, so no data from an earlier row
 * remains.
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

public class GonggaoAdapter extends BaseAdapter{
  private Context context=null;
  private LayoutInflater layoutInfater=null;
  public ArrayList<HashMap<String, Object>> datas=new ArrayList<HashMap<String, Object>>();
  class GonggaoInfo
  {
	  public TextView ggtitle;
	  public TextView ggdate;
	  public ImageView zximg;
	  public ImageView ggimg;
	  private TextView gglx;
  }
  public GonggaoAdapter(Context context,ArrayList<HashMap<String, Object>> datas) {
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
	GonggaoInfo gginfo;
	if(view==null)
	{
		gginfo=new GonggaoInfo();
		view=this.layoutInfater.inflate(R.layout.gonggao_item, null);
		gginfo.ggimg=(ImageView)view.findViewById(R.id.ggimg);
		gginfo.ggdate=(TextView)view.findViewById(R.id.ggdate);
		gginfo.ggtitle=(TextView)view.findViewById(R.id.ggtitle);
		// Selection is set here when the row is built and again on every bind below, so a recycled
		// row also gets it.
		gginfo.ggtitle.setSelected(true);
		gginfo.gglx =(TextView)view.findViewById(R.id.gglx);
		view.setTag(gginfo);
	}
	else
	{
		gginfo=(GonggaoInfo)view.getTag(); 
	}
	gginfo.ggtitle.setSelected(true);
	// ggimg must hold an Integer resource id and the three text keys must hold Strings, or the
	// casts throw.
	gginfo.ggimg.setImageResource((Integer)datas.get(index).get("ggimg"));
	gginfo.ggdate.setText((String)datas.get(index).get("ggdate"));
	gginfo.ggtitle.setText((String)datas.get(index).get("ggtitle"));
	gginfo.gglx.setText((String)datas.get(index).get("gglx"));
	return view;
}
}
