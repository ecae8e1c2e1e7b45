/*
 * Shows one announcement, chosen by the contentId intent extra, and plays its first attachment as
 * video on a SurfaceView. onCreate starts an InfoThread and shows a blocking progress dialog. The
 * thread downloads and parses the item, then posts it to the handle Handler, which fills the
 * title, date and text views, builds path and calls play(0). The play and stop buttons and the
 * surface callbacks share mediaPlayer and the pause, isstop and position flags, and the buttons
 * and play skip playback actions while path is still null.
 */
package com.lanbetra.gyjxj.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.gyjxj.R;
import com.lanbetra.gyjxj.beans.InfoEntity;
import com.lanbetra.gyjxj.tools.HttpClientUtil;
import com.lanbetra.gyjxj.tools.JsonUtil;
import com.lanbetra.gyjxj.tools.URLTools;

import java.text.MessageFormat;

public class AqxcVideoActivity extends Activity {
	
	private MediaPlayer mediaPlayer;
	private String path;
	/**
	 * Set when the play button pauses playback, so that the next press resumes it.
	 */
	private boolean pause;
    /**
     * Playback offset in milliseconds, saved when the surface goes away during playback; zero
     * means there is nothing to resume.
     */
    private int position;
    private TextView aqxctit=null;
    private TextView aqxcdate=null;
    private TextView aqxctxt=null;
    private SurfaceView aqxcvideo=null;
    
    /*进度条*/
	private ProgressDialog progressDialog = null;
	/**
	 * True from thread start until resetProgress, so the back key interrupts only a fetch that is
	 * still running.
	 */
	private boolean isRuning = false;
	
	InfoThread thread =null;
	
	private ImageButton play=null;
	private ImageButton stop=null;
	
    /**
     * Set after the stop button stops playback, because the player then has to be reset and
     * prepared again, which play(0) does from the start.
     */
    private boolean isstop=false;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.aqxcvideo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.gonggaolist_title);
		mediaPlayer = new MediaPlayer();
		aqxctit=(TextView) this.findViewById(R.id.aqxctit);
		aqxcdate=(TextView) this.findViewById(R.id.aqxcdate);
		aqxctxt=(TextView) this.findViewById(R.id.aqxctxt);
		aqxcvideo=(SurfaceView) this.findViewById(R.id.aqxcvideo);
		aqxcvideo.setBackgroundColor(Color.TRANSPARENT);
		aqxcvideo.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		aqxcvideo.getHolder().setFixedSize(176, 144);     //设置分辨率
		aqxcvideo.getHolder().setKeepScreenOn(true);      //设置屏幕常亮
		aqxcvideo.getHolder().addCallback(new SurfaceCallback()); 
		
		play=(ImageButton)findViewById(R.id.playbutton);
		stop=(ImageButton)findViewById(R.id.stopbutton);
		
         /**获取公告ID**/
	    String contentId = getIntent().getStringExtra("contentId");
	     
	    // The thread starts before the dialog is shown, and its result reaches handle, which
	    // dismisses the dialog.
	    thread = new InfoThread(contentId);
        thread.start();	
	    isRuning = true;	
	    
	    /**进度窗**/
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("系统提示");
		progressDialog.setMessage("正在获取数据,请稍候!");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();		
		progressDialog.setOnKeyListener(onKeyListener);
	    
		// There are three cases: after a stop, playback restarts from the beginning; while
		// playing, it pauses and shows the play icon; while paused, it resumes and shows the pause
		// icon.
		play.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				if(path !=null){
				  if(isstop){
					  play.setImageResource(R.drawable.pause);
					  play(0);
					  isstop=false;
				  }else{
	                if (mediaPlayer.isPlaying()) {
		              mediaPlayer.pause();   
		              pause=true;
		              play.setImageResource(R.drawable.play);
		            }else if(pause){
		    	      play.setImageResource(R.drawable.pause);
	        		  mediaPlayer.start();
	        		  pause=false;
	        		}
				 }
			  }
			}
       });
	    
		stop.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
                // Acts only while the video is playing; a press while paused is ignored.
                if (path!=null && mediaPlayer.isPlaying()) {
                	play.setImageResource(R.drawable.play);
                	mediaPlayer.stop();
                	isstop=true;
                }
			}
        });

	}
	
	@Override
	protected void onDestroy() {
		mediaPlayer.release();
		mediaPlayer=null;
		super.onDestroy();
	}
	
	/**
	 * Resets the player, sets the URL and the display, and prepares synchronously; any exception
	 * is printed and the call returns.
	 */
	private void play(final int position) {
			if(path !=null){
		    try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.setDisplay(aqxcvideo.getHolder());
				mediaPlayer.prepare();    
				mediaPlayer.setOnPreparedListener(new PrepareListener(position));   
		     } catch (Exception e) {
				e.printStackTrace();
	         }
		}
	}
	
    private final class PrepareListener implements MediaPlayer.OnPreparedListener {
		private int position;
		
		public PrepareListener(int position) {
			this.position = position;
		}
		/**
		 * Starts playback and, for a positive offset such as 5000, seeks there; an offset of zero
		 * keeps the beginning.
		 */
		public void onPrepared(MediaPlayer mp) {
			mediaPlayer.start();    
			if (position > 0) {
				mediaPlayer.seekTo(position);
			}
		}
	}
	
	private final class SurfaceCallback implements SurfaceHolder.Callback {
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}
		/**
		 * Resumes from the offset saved in surfaceDestroyed, then clears it so that a later
		 * surface creation does not seek again.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			if(position>0 && path!=null){
		      play(position);
	          position = 0;
			}
		}
		public void surfaceDestroyed(SurfaceHolder holder) {
            // Saving the offset before stopping lets surfaceCreated resume at the same point.
            if (mediaPlayer.isPlaying()) {
                position = mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();
            }
		}
	}
	
	/**
	 * 取消进展按钮
	 */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// On a back key press over the non-cancelable dialog, interrupts the fetch and
			// dismisses the dialog; returning false leaves the event unconsumed.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (isRuning) {
					if (thread != null) {
						try {
							thread.interrupt();
						} catch (Exception e) {
						}
						resetProgress();
					}
				}
			}
			return false;
		}
	};
	
    Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismisses the dialog whatever the outcome, before either the failure toast or the
			// display.
			resetProgress();
			
			if (msg.arg1 == 0) {
				Toast.makeText(AqxcVideoActivity.this, "数据获取失败,请稍候重试.", Toast.LENGTH_SHORT).show();
			} else {
				// arg1 is 1 even when parsing returned null, and in that case the views stay
				// unchanged.
				if (msg.obj != null) {
					InfoEntity entity = (InfoEntity) msg.obj;
					aqxctxt.setText(entity.getContent());
					aqxctit.setText(entity.getTitle());
					aqxcdate.setText(entity.getPublicTime());
					
					if(entity.getAtts()!=null && entity.getAtts().size()>0){
						// Only the first attachment is played; its path is trimmed and appended to
						// the attachment base URL.
						path=URLTools.ATTACHMENT_URL+entity.getAtts().get(0).getAttPath().trim();
						play(0);
						play.setImageResource(R.drawable.pause);
					}
				}
			}
		}
	};
	
	class InfoThread extends Thread {
		
		private String contentId=null;
		
		
		public InfoThread(String contentId) {
			this.contentId = contentId;
		}

		@Override
		public void run() {
			// contentId fills the placeholder of the info URL pattern.
			String url = MessageFormat.format(URLTools.GONGGAOInfo_URL,contentId);
			Message msg = handle.obtainMessage();
			try {
				String result = HttpClientUtil.get(url);
				JsonUtil<InfoEntity> jsonutil = new JsonUtil<InfoEntity>();
				InfoEntity ent = jsonutil.jsonToObject(result, InfoEntity.class);				
				if(ent!=null){
					msg.obj = ent;
				}
				// Any Throwable from the request or the parsing is reported as arg1 0 with no
				// object.
				msg.arg1 = 1;
			} catch (Throwable e) {
				msg.obj = null;
				msg.arg1 = 0;
			}
			// resetProgress sets thread to null when the fetch is cancelled, so a result from a
			// cancelled thread is dropped before it reaches handle.
			if (thread == this) msg.sendToTarget();
		}
	}
	
	
	private void resetProgress() {
		thread = null;
		isRuning = false;
		
		// Nulling progressDialog after dismissing it makes any later call skip the dismiss.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
    
}
