/*
 * Shows the details of one message passed in the intent: question text and time, and reply text
 * and time, each with a fixed label. The activity closes right away when the "item" extra is
 * missing or cannot be read.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.PtlyEntity;

/**
 * 留言详细信息界面
 *
 */
public class LeveMessageInfoActivity extends Activity {

	private PtlyEntity item=null;//传递过来的数据
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.levemessage_info);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.projecttitle);
	    try{
	    	// A missing extras bundle or a wrong type throws here; the catch leaves item null, so
	    	// the check below closes the activity.
	    	item=(PtlyEntity)this.getIntent().getExtras().getSerializable("item");
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    if(item==null){
	    	finish();
	    	return;
	    }
	    TextView tv_zxContent=(TextView)findViewById(R.id.tv_zxContent);
	    TextView tv_zxTime=(TextView)findViewById(R.id.tv_zxTime);
	    TextView tv_hfContent=(TextView)findViewById(R.id.tv_hfContent);
	    TextView tv_hfTime=(TextView)findViewById(R.id.tv_hfTime);
	    // The getter values are joined to the label text as they are; a null value shows as
	    // "null".
	    tv_zxContent.setText("咨询内容:"+item.getZxContent());
	    tv_zxTime.setText("咨询时间:"+item.getZxTime());
	    tv_hfContent.setText("回复内容:"+item.getHfContent());
	    tv_hfTime.setText("回复时间:"+item.getHfTime());
	}

}
