/*
 * Shows consultation messages, each held in a PtlyEntity, as rows with the question text, question
 * time, reply text and reply time, each after a fixed label. Unlike the map-based adapters, it
 * inflates a fresh row on every getView call and ignores the recycled view passed in, so it uses
 * no holder or tag.
 */
package com.lanbetra.gyjxj.activitys.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.PtlyEntity;

import java.util.ArrayList;

public class LeveMessageAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater layoutInfater = null;
	public ArrayList<PtlyEntity> list = new ArrayList<PtlyEntity>();

	public LeveMessageAdapter(Context context, ArrayList<PtlyEntity> list) {
		this.context = context;
		this.list = list;
		layoutInfater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		System.out.println("adapter get view!");
		View view = layoutInfater.inflate(R.layout.levemessage1_item, null);

		TextView tv_zxContent = (TextView) view.findViewById(R.id.tv_zxContent);
		TextView tv_zxTime = (TextView) view.findViewById(R.id.tv_zxTime);
		TextView tv_hfContent = (TextView) view
				.findViewById(R.id.tv_hfContent);
		TextView tv_hfTime = (TextView) view.findViewById(R.id.tv_hfTime);

		// The entity at this position supplies all four values. Each value is joined to its label
		// by string concatenation, so a null value shows as the word null.
		final PtlyEntity item = list.get(position);
		tv_zxContent.setText("咨询内容:" + item.getZxContent());
		tv_zxTime.setText("咨询时间:" + item.getZxTime());
		tv_hfContent.setText("回复内容:" + item.getHfContent());
		tv_hfTime.setText("回复时间:" + item.getHfTime());
		
		return view;
	}

}
