/*
 * Binds news entries to rows with a title, a date, an optional picture and a content preview. Each
 * bind applies one bold typeface to the three text views and then shortens the content. If a
 * Bitmap is stored under imgpath, the picture is shown and the preview is capped at 93 characters;
 * otherwise the picture is hidden and the cap is 193.
 */
package com.lanbetra.gyjxj.activitys.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.gyjxj.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GzdtAdapter extends BaseAdapter{
  private Context context=null;
  private LayoutInflater layoutInfater=null;
  public java.util.ArrayList<HashMap<String, Object>> datas=new ArrayList<HashMap<String, Object>>();
  /**
   * Row holder kept in the view tag; gzdtimg is private, but Java still lets the enclosing adapter
   * read and write it.
   */
  class GzdtInfo
  {
	  public TextView gzdttitle;
	  public TextView gzdtdate;
	  public TextView gzcontent;
	  private ImageView gzdtimg=null;
  }
  public GzdtAdapter(Context context,java.util.ArrayList<HashMap<String, Object>> datas) {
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
public View getView(int index, View view, ViewGroup group) 
{
	GzdtInfo gzdtinfo;
	if(view==null)
	{
		gzdtinfo=new GzdtInfo();
		view=this.layoutInfater.inflate(R.layout.gzdt_item, null);
		gzdtinfo.gzdttitle=(TextView)view.findViewById(R.id.gzdttitle);
		gzdtinfo.gzdttitle.setSelected(true);
		gzdtinfo.gzdtdate=(TextView)view.findViewById(R.id.gzdtdate);
		gzdtinfo.gzdtimg=(ImageView)view.findViewById(R.id.gzdtimg);
		gzdtinfo.gzcontent=(TextView)view.findViewById(R.id.gzdtcontent);
		view.setTag(gzdtinfo);
	}
	else
	{
		gzdtinfo=(GzdtInfo)view.getTag(); 
	}
	//这里强制设置字体
	Typeface  typeface=Typeface.create("宋体",Typeface.BOLD);
	gzdtinfo.gzcontent.setTypeface(typeface);
	gzdtinfo.gzdttitle.setTypeface(typeface);
	gzdtinfo.gzdtdate.setTypeface(typeface);
	
	
	gzdtinfo.gzdttitle.setText((String)datas.get(index).get("gzdttitle"));
	gzdtinfo.gzdttitle.setSelected(true);
	gzdtinfo.gzdtdate.setText((String)datas.get(index).get("gzdtdate"));
	// A null content becomes five spaces, which the space removal below reduces to an empty
	// preview.
	String content=(String)datas.get(index).get("content");
	if(content==null)
	{
		content="     ";
	}else
	{
		content="     "+content;
	}
	if(datas.get(index).get("imgpath")!=null)
	{
		
		Bitmap bitmap=(Bitmap)datas.get(index).get("imgpath");
		// Visibility is set in both branches because a recycled row may still hold the previous
		// row's picture state.
		gzdtinfo.gzdtimg.setVisibility(View.VISIBLE);
		gzdtinfo.gzdtimg.setImageBitmap(bitmap);
		// Every CRLF pair and every space is removed before counting, so the length tested is that
		// of the compacted text. For example, 120 remaining characters exceed 93, so the first 90
		// are kept plus three dots, 93 in all, while exactly 93 characters stay unchanged.
		content=content.replace("\r\n", "").replace(" ", "");
		if(content.length()>93)
		{
			content=content.substring(0, 90)+"...";
		}
	}
	else
	{
		gzdtinfo.gzdtimg.setVisibility(View.GONE);
		content=content.replace("\r\n", "").replace(" ", "");
		// Same rule with a wider cap: text longer than 193 characters becomes its first 190 plus
		// three dots.
		if(content.length()>193)
		{
			content=content.substring(0, 190)+"...";
		}
	}
	
	gzdtinfo.gzcontent.setText(content);
	return view;
}

}
