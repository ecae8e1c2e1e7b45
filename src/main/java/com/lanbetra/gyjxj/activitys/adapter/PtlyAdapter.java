/*
 * Presents question-and-reply pairs stored in maps, recycling rows through a PtlyInfo holder and
 * showing the raw values with no labels. Each bind sets a normal typeface, looked up by family
 * name, on three of the four text views. It then writes all four texts from the zxcontent, zxtime,
 * hfcontent and hftime keys.
 */
package com.lanbetra.gyjxj.activitys.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbetra.gyjxj.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PtlyAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater layoutInfater = null;
	public boolean listIsOpen=false;
	public java.util.ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();

	public PtlyAdapter(Context context,
			java.util.ArrayList<HashMap<String, Object>> datas) {
		this.context = context;
		this.datas = datas;
		layoutInfater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		PtlyInfo pt;
		if (view == null) {
			pt = new PtlyInfo();

			// Inflates the same row layout as LeveMessageAdapter.
			view = this.layoutInfater.inflate(R.layout.levemessage1_item, null);
			pt.wen = (TextView) view.findViewById(R.id.tv_zxContent);
			pt.wenTime = (TextView) view.findViewById(R.id.tv_zxTime);
			pt.dan = (TextView) view.findViewById(R.id.tv_hfContent);
			pt.danTime = (TextView) view.findViewById(R.id.tv_hfTime);
			view.setTag(pt);
		} else {
			pt = (PtlyInfo) view.getTag();
		}
		// 这里强制设置字体
		Typeface typeface = Typeface.create("宋体", Typeface.NORMAL);
		pt.wen.setTypeface(typeface);
		pt.wenTime.setTypeface(typeface);
		pt.dan.setTypeface(typeface);

		// All four keys must map to Strings or be absent; an absent key clears its view, so a
		// recycled row keeps nothing from its previous entry.
		pt.wen.setText((String) datas.get(index).get("zxcontent"));
		pt.wenTime.setText((String) datas.get(index).get("zxtime"));
		pt.dan.setText((String) datas.get(index).get("hfcontent"));
		pt.danTime.setText((String) datas.get(index).get("hftime"));

		return view;
	}

	/**
	 * Holder stored in the row tag; its fields are private, but the enclosing adapter can still
	 * read and write them.
	 */
	class PtlyInfo {
		private TextView wen;
		private TextView wenTime;
		private TextView dan;
		private TextView danTime;
	}
}
