/*
 * Shows a two-page swipe guide with two indicator images that mark the current page, and a button
 * that opens MainActivity and closes the guide.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.w.song.widget.scroll.SlidePageView;

import com.lanbetra.gyjxj.R;

/**  
 *  
 *  
 * @ClassName: YindaoActivity  
 * @Description: 引导页 
 *  
 */
public class YindaoActivity extends Activity {
	
	private ImageView yindaoyuan1 = null;
	
	private ImageView yindaoyuan2 = null;
	
	private Button startBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yindaopage);
		yindaoyuan1 = (ImageView)findViewById(R.id.yindaoyuan1);
		yindaoyuan2 = (ImageView)findViewById(R.id.yindaoyuan2);
		startBtn = (Button)findViewById(R.id.startBtn);
		startBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(YindaoActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		   
        /* 获得Editor */   
        SharedPreferences sh= super.getSharedPreferences("gyjxjlog", Activity.MODE_PRIVATE);   
        // Writes firstRuntime = "N" as soon as the guide opens, not when the button is pressed, so
        // WelcomeActivity goes straight to MainActivity on the next launch even if the guide was
        // left early.
        SharedPreferences.Editor editor = sh.edit();   
        
        /* 记录已运行过引导页 */   
        editor.putString("firstRuntime", "N");
     
        /* 提交数据 */   
        editor.commit();   
        
        
		 SlidePageView spv = (SlidePageView)findViewById(R.id.myslideview);   
	        // Starts on the first page, which matches the indicator images set in the layout only
	        // if the layout marks the first dot.
	        spv.setCurrPagePosition(0);   
	        spv.setOnPageViewChangedListener(new SlidePageView.OnPageViewChangedListener(){   
	         @Override   
	         public void OnPageViewChanged( int currPagePosition, View currPageView) {   
	        	 // Only positions 0 and 1 change the indicators: the current page's image gets
	        	 // R.drawable.shixin and the other gets R.drawable.kongxin, and any other position
	        	 // leaves both unchanged.
	        	 if(currPagePosition==0){
	        		 yindaoyuan1.setImageResource(R.drawable.shixin);
	        		 yindaoyuan2.setImageResource(R.drawable.kongxin);
	        	 }else if(currPagePosition==1){
	        		 yindaoyuan1.setImageResource(R.drawable.kongxin);
	        		 yindaoyuan2.setImageResource(R.drawable.shixin);
	        	 }
	         }   
	        });
		
	}
	
}
