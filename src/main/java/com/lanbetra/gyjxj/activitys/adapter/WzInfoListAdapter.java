/*
 * Binds records to rows from wzinfo_listitem that show five texts each, taken from the jklb, wzid,
 * wzaddress, wztype and wzdate keys. A recycled row brings its view lookups in the WzInfo holder
 * stored as its tag, so only new rows inflate the layout. Each bind rewrites all five texts from
 * the map at that position.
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

public class WzInfoListAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater layoutInfater = null;
	public ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();

	public WzInfoListAdapter(Context context,
			ArrayList<HashMap<String, Object>> datas) {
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

		WzInfo wzinfo;
		if (view == null) {
			wzinfo = new WzInfo();
			view = this.layoutInfater.inflate(R.layout.wzinfo_listitem, null);
			wzinfo.jklb = (TextView) view.findViewById(R.id.jklb_list);
			wzinfo.wzid = (TextView) view.findViewById(R.id.wzid_list);
			wzinfo.wzaddress = (TextView) view
					.findViewById(R.id.wzaddress_list);
			// The wztype key fills the field named wzlx, whose view id is wztype_list.
			wzinfo.wzlx = (TextView) view.findViewById(R.id.wztype_list);
			wzinfo.wzdate = (TextView) view.findViewById(R.id.wzdate_list);
			view.setTag(wzinfo);
		} else {
			wzinfo = (WzInfo) view.getTag();
		}
		wzinfo.jklb.setText((String) datas.get(index).get("jklb"));
		// wzid goes through String.valueOf, so a number such as 1024 displays as 1024 and a
		// missing value shows as the word null. The other four keys must be Strings or absent.
		wzinfo.wzid.setText(String.valueOf(datas.get(index).get("wzid")));
		wzinfo.wzaddress.setText((String) datas.get(index).get("wzaddress"));
		wzinfo.wzlx.setText((String) datas.get(index).get("wztype"));
		wzinfo.wzdate.setText((String) datas.get(index).get("wzdate"));
		return view;
	}

	class WzInfo {
		public TextView jklb;
		public TextView wzid;
		public TextView wzaddress;
		public TextView wzlx;
		public TextView wzdate;
	}
}
