/*
 * Binds traffic-safety entries to rows with a title, a date, a type label, an optional picture and
 * a content preview. It uses the same preview caps as GzdtAdapter, but with a normal-weight
 * typeface and an extra type field. Rows are recycled through the JtaqInfo holder in the view tag,
 * and every bind rewrites each view, so a reused row shows only the new entry.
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

public class JtaqAdapter extends BaseAdapter{
	private Context context=null;
	private LayoutInflater layoutInfater=null;
	public ArrayList<HashMap<String, Object>> datas=new ArrayList<HashMap<String,Object>>();

	 public JtaqAdapter(Context context,ArrayList<HashMap<String, Object>> datas){
		    this.context=context;
		    this.datas=datas;
		    layoutInfater=(LayoutInflater)this.context.
	  	    getSystemService(Context.LAYOUT_INFLATER_SERVICE);	 
	   }
	/**
	 * The holder mirrors GzdtAdapter's, but it is this class's own inner class, so row tags
	 * from the two adapters are not interchangeable.
	 */
	class JtaqInfo
	 {
		  public TextView jtaqtitle;
		  public TextView jtaqdate;
		  public TextView jtaqcontent;
		  private ImageView jtaqimg=null;
		  public TextView aqtype=null;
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
		JtaqInfo jtaqinfo;
		if(view==null)
		{
			jtaqinfo=new JtaqInfo();
			view=this.layoutInfater.inflate(R.layout.jtaq_item, null);
			jtaqinfo.jtaqtitle=(TextView)view.findViewById(R.id.jtaqtitle);
			jtaqinfo.jtaqtitle.setSelected(true);
			jtaqinfo.jtaqdate=(TextView)view.findViewById(R.id.jtaqdate);
			jtaqinfo.jtaqimg=(ImageView)view.findViewById(R.id.jtaqimg);
			jtaqinfo.jtaqcontent=(TextView)view.findViewById(R.id.jtaqcontent);
			jtaqinfo.aqtype=(TextView)view.findViewById(R.id.jtaqlx);
			view.setTag(jtaqinfo);
		}
		else
		{
			jtaqinfo=(JtaqInfo)view.getTag(); 
		}
		//这里强制设置字体
		Typeface  typeface=Typeface.create("宋体",Typeface.NORMAL);
		jtaqinfo.jtaqcontent.setTypeface(typeface);
		jtaqinfo.jtaqtitle.setTypeface(typeface);
		jtaqinfo.jtaqdate.setTypeface(typeface);
		
		
		jtaqinfo.jtaqtitle.setText((String)datas.get(index).get("jtaqtitle"));
		jtaqinfo.jtaqtitle.setSelected(true);
		jtaqinfo.jtaqdate.setText((String)datas.get(index).get("jtaqdate"));
		// aqtype must be a String, or null, which clears the label.
		jtaqinfo.aqtype.setText((String)datas.get(index).get("aqtype"));

		// A missing content value yields five spaces; the stripping below removes them, so the
		// preview ends up empty.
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
			// Both branches set visibility, so a recycled row never keeps the picture state of the
			// row it showed before.
			jtaqinfo.jtaqimg.setVisibility(View.VISIBLE);
			Bitmap bitmap=(Bitmap)datas.get(index).get("imgpath");
			jtaqinfo.jtaqimg.setImageBitmap(bitmap);
			// CRLF line breaks and all spaces are removed first. A 150-character result then
			// exceeds 93 and becomes 90 characters plus three dots.
			content=content.replace("\r\n", "").replace(" ", "");
			if(content.length()>93)
			{
				content=content.substring(0, 90)+"...";
			}
		}
		else
		{
			jtaqinfo.jtaqimg.setVisibility(View.GONE);
			content=content.replace("\r\n", "").replace(" ", "");
			// Without a picture the cap is 193: 200 characters become the first 190 plus three
			// dots, while 193 characters stay whole.
			if(content.length()>193)
			{
				content=content.substring(0, 190)+"...";
			}
		}
		
		jtaqinfo.jtaqcontent.setText(content);
		return view;
	}

}
