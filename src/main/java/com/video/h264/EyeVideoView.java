/*
 * Shows a camera channel's video stream as a scaled bitmap inside an Android ViewGroup, with a
 * one-line status text at the bottom and a REC label, and can save the current frame as JPEG or
 * record the stream to MP4. playVideo, rePlay, restartSource and channel switches all end in
 * requestSource, which stores the stream parameters, stops any current source and registers this
 * view with the EyeSourceMgr singleton as its callback. The manager then drives onUpdateState,
 * onGetStreamInfo and onUpdateData: each frame refreshes mBitmap for onDraw, is kept in a buffer
 * that restarts at every I-frame and, while recording, is split at NAL start codes into MP4
 * samples. Status text from these callbacks is posted through two Handlers bound to the thread
 * that built the view. Most methods first check the shared mRunning flag and mIdent.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.ltvsdk.MyAdapter;

import syririo.device.Camera;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;
import syririo.mp4.H264HeaderParser;
import syririo.mp4.Mp4Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

// 视频显示View
public class EyeVideoView extends ViewGroup implements EyeSourceMgr.EyeSourceCallBack,Cloneable {
	/**
	 * Created lazily by playVideo; updateRecord and getSettingIdent dereference it, so they need
	 * playVideo to have run first.
	 */
	EyeSetting mSetting;
	/**
	 * Last PTZ command sent; remoteControlStart skips a command equal to this one, and the stop
	 * methods send Stop only when it is not already Stop.
	 */
	EyeRemoteCommand PTZCommand;
	final int socketSucc = 1;
	final int socketErr = 2;
	final int socketFoce = 3;
	final int CheckModeFail = 4;
	/**
	 * Last data and stream modes given to requestSource, reused by rePlay, restarts, channel
	 * switches and automatic reconnects.
	 */
	public int dataType;
	public int streamMode;
	/**
	 * Protocol version passed to the source manager and written into the ident by requestSource.
	 */
	public int Version = 1;
	/**
	 * When requestSource gets null, this becomes a single entry holding the channel index plus
	 * one.
	 */
	public byte[] channelGroup;
	public int group;
	/**
	 * Reconnects left after a transport error; onUpdateState decrements it per retry and
	 * onGetStreamInfo resets it to 3.
	 */
	public int MaxConnRetry = 3;
	public String RceordfilePath="";
	/**
	 * Latest frame taken from the transport; requestSource clears it, and stopSource clears it
	 * except for a VOD stream whose frame rate is known.
	 */
	public Bitmap mBitmap = null;
	public TextView RecodingText;
	public TextView mNoteTextView = null;
	/**
	 * Opened, written and closed inside createVideoFile for each recording.
	 */
	public FileOutputStream info_out = null;
	public EyeVideoCallBack listener = null;
	public boolean allPlay;
	public boolean isAudio;
	public boolean isTalk;
	private Context mContext;

	//文字定时器成员  	
	private Handler textHandler; 
	private Handler textHandler2; 
	/**
	 * Posted with a delay by setTextForMoment to put the status line back; setText cancels it so
	 * newer text is not overwritten later.
	 */
	private Runnable mShowTextRunRoutine = new Runnable() {
		public void run() {
			setTextRun(false);
		}
	};	
	
	// 当前状态成员
	public SourceIdent mIdent = null;
	public SourceIdent mIdentCopy = null;
	public boolean mRunning = false;
	public boolean mRemoteStart = false;		// 本地标志，远程控制是否被启动
	
	// 录像文件记录器
	public Mp4Writer mMp4Writer=null;
	public H264HeaderParser mH264Parser=null;
	
	// record data 
	public int mStreamWidth=0;
	public int mStreamHeight=0;
	public int mStreamFrameRate = 0;
	/**
	 * Frames since the most recent I-frame, so a recording started mid-stream can begin with a key
	 * frame.
	 */
	public LinkedList<EyeFrameData> mMp4Buffer = null;
	
	
	// 构造
	public EyeVideoView(final Context context) {
		super(context);
		
		mContext=context;
		
		mNoteTextView = new TextView(context);
		addView(mNoteTextView);
		
		// ViewGroups skip onDraw by default; without this the frame would never be painted.
		setWillNotDraw(false);
		
		// what 0 restores the status line; any other value goes to setText(int), where -1 clears
		// the text because negative IDs mean empty.
		textHandler = new Handler(){  //这里是处理文字传递的消息的地方
			public void handleMessage(Message msg) {  
				super.handleMessage(msg);  
				int what=msg.what;
				if(what == 0)
					setTextRun(false);
				else
					setText(what);
			}
		};
		// Only what 0 is handled, showing msg.obj as a String; other codes are dropped.
		textHandler2 = new Handler(){  //这里是处理文字传递的消息的地方
			public void handleMessage(Message msg) {  
				super.handleMessage(msg); 
		
				int what=msg.what;
				if(what == 0)
				{
					setText((String)msg.obj);
				}
				
			}
		};
	}

	// 构造
	public EyeVideoView(final Context context,AttributeSet attribute) {
		super(context,attribute);
		
		mContext=context;
		
		mNoteTextView = new TextView(context);
		RecodingText = new TextView(context);
		addView(mNoteTextView);
		addView(RecodingText);
		RecodingText.setVisibility(View.GONE);

		
		setWillNotDraw(false);
		
		textHandler = new Handler(){  //这里是处理文字传递的消息的地方
			public void handleMessage(Message msg) {  
				super.handleMessage(msg);  
		
				int what=msg.what;
				if(what == 0)
					setTextRun(false);
				else
					setText(what);
			}
		};
		textHandler2 = new Handler(){  //这里是处理文字传递的消息的地方
			public void handleMessage(Message msg) {  
				super.handleMessage(msg); 
		
				int what=msg.what;
				if(what == 0)
				{
					setText((String)msg.obj);
				}
			}
		};
	}

	@SuppressWarnings("static-access")
	public void playVideo(int index,int ch)
	{
		if(mSetting == null)
			mSetting = new EyeSetting(mContext);
		
		EyeDeviceManager DevMgr=EyeDeviceManager.getInstance();
		assert( DevMgr.isLoaded() );
				// The device at index supplies the record name, which must be set before the
				// channel ident is built from the settings; ch is narrowed to a byte.
				EyeDeviceInfo deviceinfo= DevMgr.getDeviceList().get(index);
				String recordName = deviceinfo.getName();
				this.updateRecord(recordName);
				SourceIdent ident =getSettingIdent((byte) ch);
			if(ident != null)
				requestSource(ident, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_MIXED_DATA, true, null, 1,false,null);
		
	}
	
	@SuppressWarnings("static-access")
	public void playVideo(int index)
	{
		if(mSetting == null)
			mSetting = new EyeSetting(mContext);
		
		EyeDeviceManager DevMgr=EyeDeviceManager.getInstance();
		assert( DevMgr.isLoaded() );
				// Same flow as the other overload, but the name and channel come from the
				// adapter's camera list at index.
				Camera mCamera= MyAdapter.getCameraList().get(index);
				
				String recordName =mCamera.getName();
				this.updateRecord(recordName);
				SourceIdent ident =getSettingIdent((byte) mCamera.getChannel());

			if(ident != null)
				requestSource(ident, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_MIXED_DATA, true, null, 1,false,null);
		
	}
		
		public void updateRecord(String RecordName)
		{
			mSetting.setDeviceInfo(RecordName);
		}
		
		public SourceIdent getSettingIdent(byte ChIndex) 
		{
			return mSetting.getSettingIdent(ChIndex);
		
		}
		
	// 克隆函数
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	// 请重载函数完成界面的布局
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs only when bounds change. The note sits along the bottom, one line height plus 4 px
		// tall: with b 480 and line height 30 its top is 446.
		if (changed) {
			if (mNoteTextView != null) {
				int childHeith = mNoteTextView.getLineHeight();
				mNoteTextView.layout(l, b - childHeith-4, r, b);
			}
			if (RecodingText != null) {
				// The REC label's text and colour are set here on each layout change and it spans
				// the view from y 1 down.
				RecodingText.setText("REC");
				RecodingText.setTextColor(Color.RED);
				RecodingText.layout(l,1, r, b);
			}
		}
	}
	
	// 回收系统
	protected void finalize() {
		// Unregisters from the source manager and ends any recording when the view is garbage
		// collected.
		stopSource();
	}

	private void setText(int resID) {
		if (mNoteTextView != null) {
			if (isRunning() == false) mNoteTextView.setText("");		// 在停止尔重新开始的情况下，内容清空
			// Cancels a pending restore so this text is not replaced by the status line after a
			// timed message.
			removeCallbacks(mShowTextRunRoutine);
			if(resID < 0)
				mNoteTextView.setText("");
			else
				mNoteTextView.setText(resID);
		}
	}
	
	private void setText(String resID) {
		if (mNoteTextView != null) {
			if (isRunning() == false) mNoteTextView.setText("");		// 在停止尔重新开始的情况下，内容清空
			removeCallbacks(mShowTextRunRoutine);
			if(resID == null)
				mNoteTextView.setText("");
			else
				mNoteTextView.setText(resID);
		}

	}
	
	public void setGroup(int grou)
	{
		group = grou;
	}
	
	public int getGroup()
	{
		return group;
	}
	
	public String getTextString()
	{
		return mNoteTextView.getText().toString();
	}
	//显示状态栏
	public void setTextRun(boolean force) {
		if (mNoteTextView != null) {
			if (isRunning() == false) 
			{
				textHandler.sendEmptyMessage(-1);
				return;		// 在停止尔重新开始的情况下，内容清空
			}
			else
 			{
				if ( force == false && getBitmap() == null ) return;
			}
			
			boolean isNet = mIdent.isNet();
			if ( isNet )
			{
				// 网络通道信息
				SourceIdentNet ident = (SourceIdentNet)mIdent;
				String recordName = ident.getRecordName();
				
				String text = "";
				String lText = "";   //获取录像状态
				
				if(this.isSavingVideo())
					 lText = "-Recording";

				String chText = "-"+getCH();
				String endText = "..."+chText+lText;
				
				if(recordName!=null)
					text = recordName +chText+lText;
				
				TextPaint tp = mNoteTextView.getPaint();
				float tpLen = tp.measureText(text);
				float rLen = getWidth();
				// Width of "...-CHn[-Recording]", the suffix kept when the name is cut.
				float textLen = tp.measureText(endText);
				// 名称过长时截断并以"..."结尾
				if (tpLen-20 > rLen)
				{
					char[] nameList = recordName.toCharArray();
					int pos = 0;
					String atitle = "";
					float thisLen = tp.measureText(atitle);
					// Appends name characters while prefix width plus 20 is below the free width:
					// with view width 300 and suffix width 80, copying stops once the prefix
					// reaches 200 px, keeping the character that crossed the limit.
					while ( (thisLen+20) < (rLen-textLen) && pos < nameList.length )
					{
						atitle = atitle + nameList[pos];
						thisLen = tp.measureText(atitle);
						pos++;
					}
					text = atitle +endText; 
				}

				mNoteTextView.setText(text);
			}
		}
	}
	
	/**
	 * Shows text now and restores the status line after delayMillis; if postDelayed returns false
	 * the restore runs at once so the text does not stay.
	 */
	private void setTextForMoment(String resID, long delayMillis) {
		if (mNoteTextView != null) {
			setText(resID);
			boolean result = postDelayed(mShowTextRunRoutine, delayMillis);
			if (!result) mShowTextRunRoutine.run();
		}
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////
	// 远程控制
	private String getRemoteControlText(EyeRemoteCommand command) {
		String text = "";
		switch (command) {
		case DirectLeft:	// 向左
			text = "向左";
			break;
		case DirectRight:	// 向右
			text = "向右";
			break;
		case DirectUp:		// 向上
			text = "向上";
			break;
		case DirectDown:	// 向下
			text = "向下";
			break;
		case ApertureInc:	// 光圈
			text = "光圈+";
			break;
		case ApertureDec:
			text = "光圈-";
			break;
		case FocusInc:		// 焦点
			text = "焦点+";
			break;
		case FocusDec:		// 焦点
			text = "焦点-";
			break;
		case ZoomIn:		// 放大
			text = "放大";
			break;
		case ZoomOut:		// 减小
			text = "减小";
			break;
		default:
			break;
		}
		return text;
	}
	
	
	// /////////////////////////////////////////////////////////////////////////////////////
	// 视频流控制
	public void setIndet(SourceIdent m_Ident)
	{
		mIdent = m_Ident;
	}
	public SourceIdent getIndet()
	{
		return mIdent;
	}
	// 获取状态
	public boolean isRunning() {
		return mRunning;
	}

	// 设置状态
	public void setRunning(boolean running) {
		mRunning = running;
	}
	
	public void rePlay(){
		// Rebuilds from mIdentCopy on the current channel (0 when mIdent is null or not net) and
		// replays with the stored parameters.
		SourceIdentNet Ident = SourceIdent.createSourceIdent((SourceIdentNet)mIdentCopy, this.getChannelId());
		int muti = Version;
		Ident.setVersion(muti);
		requestSource(Ident, streamMode,  dataType,true,this.channelGroup,muti,this.allPlay,listener);
	}

	// 建立需要的视频源
	public void requestSource(	SourceIdent    mident,		// 要求的信息模式
								int            mstreamMode,	// 码流模式(main/vod/pic)
								int 		   mdataType,	// 数据模式(mixed/video/audio)
								boolean        run,			// 立即运行,否则保按暂停
								byte[]         mchannelGroup,// 初始通道组合(null时使用当前通道)
								int            mVersion,
								boolean        mallPlay,// 当前通道是否属于全部播放项
								EyeVideoCallBack   mlistener) // 监控回调进程
	{

		// A null ident leaves every field unchanged.
		if ( null == mident )
		{
			Log.e("requestSource", "false1");
			return ;
		}
		// These are stored before the duplicate check, so even a request that is ignored as
		// already running updates the listener and modes.
		listener			  = mlistener;
		streamMode			  = mstreamMode;
		dataType	          = mdataType;
		channelGroup		  = mchannelGroup;
		if ( channelGroup == null)
		{
			// Channel index 0 gives {1}; the group is also written into the ident.
			channelGroup = new byte[]{(byte) (mident.getChanIndex()+1)};
			mident.setChannelGroupIndex(channelGroup);
		}
		Version = mVersion;
		mBitmap = null;
		allPlay = mallPlay;
		
		// An identical ident that is already running is not reconnected; equality is decided by
		// SourceIdent.equals.
		if ( isRunning() && mIdent != null && mIdent.equals(mident) )
		{
			Log.e("requestSource", "false2");
			return ;
		}
		Log.e("requestSource", "true");
		// Unregisters the old ident and clears the running flag, which setRunning(run) then sets
		// for the new source.
		stopSource();
		setRunning(run);
		
		mIdent = mident;
		((SourceIdentNet)mIdent).setVersion(Version);

		
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		mgr.requestSource(mIdent, this, streamMode, dataType, Version);
		// Called directly so "网络连接中..." shows before the manager reports any state.
		onUpdateState(EyeSourceTrans.TransState.TransStateUnconn, 0);
	}

	public void SetEyeSourceCallBack(EyeSourceMgr.EyeSourceCallBack mCallBack)
	{
	}
	
	public EyeSourceMgr.EyeSourceCallBack getEyeSourceCallBack()
	{
		return this;
	}
	// 停止相关视频源流
	public void stopSource() {
		// 运行状态设定
		setRunning(false);
		if ( this.isSavingVideo())
			this.saveVideoEnd();
		if (this.getTalk())
		{
			this.setTalk(false);
		}
		if (this.getAudio())
		{
			this.setAudio(false);
		}
		if(mIdent != null ){
			// Posting -1 clears the status text through setText(int).
			textHandler.sendEmptyMessage(-1);
			// 释放监听
			EyeSourceMgr mgr = EyeSourceMgr.getInstance();
			mgr.removeSource(mIdent, this);
			mIdent = null;
			// A VOD stream that has received stream info keeps its last bitmap; otherwise the
			// bitmap is dropped and a redraw requested.
			if ( streamMode != OWSP_StreamType.OWSP_STREAM_VOD|| mStreamFrameRate == 0 )
			{
				mBitmap = null;
				postInvalidate();
				Log.e("eyeVideoView", "stop Socket");
			}
		}
	}

	// 重新启动
	public void restartSource() {
		restartSourceImpl(getChannelId());
	}
	
	/**
	 * Copies the ident for chanIndex and restarts with the stored modes; requestSource writes
	 * Version over the 2 set on the copy.
	 */
	private void restartSourceImpl(byte chanIndex) {
		if (mIdent != null) {
			SourceIdentNet ident = SourceIdent.createSourceIdent((SourceIdentNet)mIdent, chanIndex);
			
			int muti = 2;
			ident.setVersion(muti);
			int streamMode = this.streamMode;
			int dataType = this.dataType;
			stopSource();
			requestSource(ident, streamMode, dataType,true,this.channelGroup,Version,this.allPlay,listener);
		}
	}
	
	// 通道切换
	public void requestChanSwitch(	byte    mchannelIndex,			// 需要切换的目的通道
									boolean isGroupPlay,		// 是否为通道组合模式
									int streamMode, 
									int dataType
	)
	{
		if ( isRunning() == false ) return;
		// 获得当前通道号与目标通道号
		boolean isNet = mIdent.isNet();
		if ( isNet )
		{
			SourceIdentNet ident = (SourceIdentNet)mIdent;
			byte chanIndex2      = ident.getChanIndex();
			byte srcChanIndex    = chanIndex2;					// 当前通道号
			byte dstChanIndex    = mchannelIndex;					// 目标通道号
			if ( isGroupPlay == true )
			{
				// Group mode keeps the current block of four and takes the target's offset:
				// current 6, target 1 gives base 4 plus 1, channel 5.
				dstChanIndex  = (byte)((byte)(chanIndex2/4)*4);	// 获得基址(srcChanIndex/4)*4
				dstChanIndex += (byte)(mchannelIndex % 4);		// 加上偏移量(chanIndex%4)
			}
			if ( dstChanIndex == srcChanIndex ) return;			// 如果通道相同
			

			EyeSourceMgr mgr = EyeSourceMgr.getInstance();
			EyeSourceMgr.EyeSourceCallBack mCallBack = this;
			SourceIdentNet mClone = SourceIdent.createSourceIdent(ident, dstChanIndex);
			boolean isDstExist = mgr.searchSource(mClone);
			boolean isCombine  = mgr.canChanSwitch(ident, mCallBack);
			// 目标通道不存在且可切换时，切换
			setText("通道切换中...");
			// An in-place switch needs the target not already served and the manager agreeing the
			// connection can switch; otherwise a fresh source is requested.
			if ( isDstExist == false && isCombine == true )
			{
				mgr.requestChanSwitch(ident, mCallBack, dstChanIndex);
			}
			else
			{
				stopSource();
				requestSource(mClone, streamMode, dataType,true,this.channelGroup,Version,allPlay,this.listener);
			}
		}
	}

	// 通道组合切换
	public void requestChanGroupSwitch( byte[] srcchanIndex,
			byte[] dstchanIndex) 
	{
		if ( isRunning() == false ) return;
		boolean isNet = mIdent.isNet();
		if ( isNet )
		{
			SourceIdentNet mIdent = (SourceIdentNet)this.mIdent;
			if ( srcchanIndex != dstchanIndex )
			{
				EyeSourceMgr.getInstance();
				setText("通道切换中...");
			}
		}
	}
	
	/**
	 * Needs a current ident, since the group is written into it.
	 */
	public void setChannelGroup(byte[] intents) {
		channelGroup = intents;
		mIdent.setChannelGroupIndex(channelGroup);
	}
//	audio 
	public boolean getAudio()
	{
		return isAudio;
	}
		
	public boolean setAudio(boolean is)
	{
		return isAudio;
	}
//	Talk
	
	public boolean getTalk()
	{
		return isTalk;
	}
	
	public boolean setTalk(boolean is)
	{
		return isTalk;
	}
	
	/**
	 * Returns 0 when there is no ident or it is not a net ident.
	 */
	private byte getChannelId() {
		byte chanIndex = 0;
		if ( mIdent != null )
		{
			boolean isNet = mIdent.isNet();
			if ( isNet ) chanIndex = ((SourceIdentNet)mIdent).getChanIndex();
		}
		return chanIndex;
	}
	
	public int getVideoFPS()
	{
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		return mgr.getVideoFPS(mIdent, this);
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// 云台转动控制
	public void remoteControlStart(EyeRemoteCommand command) {
		if ( isRunning() == false ) return;
		
		EyeSourceMgr mgr = null;
		if (command == EyeRemoteCommand.Stop) {
			remoteControlStop();
		}
		else {
			if ( PTZCommand != command )
			{
					PTZCommand = command;
					mRemoteStart = true;
					mgr = EyeSourceMgr.getInstance();
					mgr.remoteControl(mIdent, this, command);
					String text = getRemoteControlText(command);
					Message msg=textHandler2.obtainMessage(0,text);  //获取消息
					textHandler2.sendMessage(msg);
				}
		}
	}
	
	/**
	 * Acts only after remoteControlStart has sent a command: sends Stop once and restores the
	 * status line.
	 */
	public void remoteControlStop() {
		if (isRunning() == false || mRemoteStart == false) return;
		
		mRemoteStart = false;
		if ( PTZCommand != EyeRemoteCommand.Stop )
		{
			PTZCommand = EyeRemoteCommand.Stop;
			
			EyeSourceMgr mgr = EyeSourceMgr.getInstance();
			mgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
			setTextRun(false);
		}
		
	}
	//停止远程控制
	public void touchControlStop() {
		if (isRunning() == false || mRemoteStart == false) return;
		
		mRemoteStart = false;
		if ( PTZCommand != EyeRemoteCommand.Stop )
		{
			PTZCommand = EyeRemoteCommand.Stop;
			
			EyeSourceMgr mgr = EyeSourceMgr.getInstance();
			mgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
			
			setTextRun(false);
		}
		
	}
	
	private void TseeRemoteControl(EyeRemoteCommand command) {
	}
	
	// 截取当前的图象
	public boolean saveImage()
	{
		if (!isRunning())
			return false;
		
		String state=Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
			return false;

		String ROOT_DIR=null;
		Bitmap bitmap = mBitmap;
		if (bitmap == null ) return false;
		
		String time,year,month,date,hour,minute,second;
		Time tim=new Time();
		tim.setToNow();
		year=""+tim.year;
		// Time.month counts from 0, so 1 is added; every field below 10 gets a leading zero, so
		// month field 2 gives "03" and hour 9 gives "09".
		if ( (tim.month +1) < 10)
			month="0"+(tim.month +1);
		else 
			month=""+(tim.month +1);
		if (tim.monthDay<10)
			date="0"+tim.monthDay;
		else 
			date=""+tim.monthDay;
		if (tim.hour<10)
			hour="0"+tim.hour;
		else 
			hour=""+tim.hour;
		if (tim.minute<10)
			minute="0"+tim.minute;
		else 
			minute=""+tim.minute;
		if (tim.second<10)
			second="0"+tim.second;
		else 
			second=""+tim.second;
		time=getCH()+"-"+year+"-"+month+"-"+date+"-"+hour+"-"+minute+"-"+second;
		String recordName = mIdent.getRecordName();
		// mkdir makes one level only, so the root is created before the per-name folder.
		ROOT_DIR = "/sdcard/ImageSave/";
		File tdir=new File(ROOT_DIR);
		if (!tdir.exists())
			tdir.mkdir();
		tdir =new File(ROOT_DIR+recordName+"/");
		
		if (!tdir.exists())
			tdir.mkdir();
		
		File myfile = new File(ROOT_DIR+recordName+"/"+time+".jpg");
		

		if (!myfile.exists()) 
		{
			try{		
				myfile.createNewFile();	
			}catch(IOException e)
			{
				e.printStackTrace();
				return false;
			}		
		}

		try 
		{
			FileOutputStream out = new FileOutputStream(myfile);
			// JPEG at quality 100 from the bitmap captured above, so a frame arriving meanwhile
			// does not change what is saved.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) 
			{
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// 提示保存成功信息
		 setTextForMoment("图片保存成功!", 3000);
		
		return true;
	}
	/**
	 * Channel index plus one: index 3 gives "CH4"; a non-net ident gives "CH1".
	 */
	private String getCH()
	{
		int num=0;
		String CH="CH";
		if ( mIdent.isNet() )
			num=((SourceIdentNet)mIdent).getChanIndex();
		return CH+(num+1);
	}
	// /////////////////////////////////////////////////////////////////////////////////////
	// 画布处理部分
	private void setBitmap() {
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		if ( mgr == null ) {
			mBitmap = null;
			return;
		}
		
		EyeSourceTrans trans = mgr.searchSource(mIdent, this);
		if ( trans == null ) {
			mBitmap = null;
			return;
		}
		
		mBitmap = trans.getBitmap();
		postInvalidate();
	}
	
	private void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		postInvalidate();
	}
	
	public Bitmap getBitmap() { return mBitmap; }

	/**
	 * Draws the frame scaled to fit inside the view and centred. View 800x600, frame 640x360:
	 * scale min(1.25, 1.667) is 1.25, size 800x450, and 600/450 exceeds 800/800, so yOffset is
	 * (600-450)/2, 75.
	 */
	protected void onDraw(Canvas canvas) {
		if ( isRunning() == false || mIdent == null || mBitmap == null ) return;

		int width = getWidth();
		int height = getHeight();
		
		if ( width > 0 && height > 0 ) {
			int frameWidth = mBitmap.getWidth();
			int frameHeight = mBitmap.getHeight();

			float widthScale = (float)width/(float)frameWidth;
			float heightScale = (float)height/(float)frameHeight;
			float scale = widthScale;
			if ( heightScale < widthScale ) scale = heightScale;

			float xOffset = 0;
			float yOffset = 0;
			float scaleWidth = frameWidth * scale;
			float scaleHeight = frameHeight * scale;
			if ( (width/scaleWidth) > (height/scaleHeight) ) {
				xOffset = (width - scaleWidth)/2.0f;
			}
			else {
				yOffset = (height - scaleHeight)/2.0f;
			}

			RectF dst = new RectF(xOffset, yOffset, xOffset + scaleWidth, yOffset + scaleHeight);
			canvas.drawBitmap(mBitmap, null, dst, null);
		} else {
			Log.e("draw Rect ==", "null");
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// 录像处理部分
	public boolean isSavingVideo() {
		return (mMp4Writer==null ? false : mMp4Writer.IsOpen());
	}
	
	/**
	 * Shows REC, creates writer and parser on first use, opens a new file and adds a video track
	 * sized from onGetStreamInfo, then writes the buffered frames so the file starts at the last
	 * I-frame.
	 */
	public void saveVideoBegin() 
	{
		if (RecodingText != null)
		{
			RecodingText.setVisibility(View.VISIBLE);
		}
		
		if (mMp4Writer == null)
			mMp4Writer = new Mp4Writer();
		
		if (mH264Parser == null)
			mH264Parser = new H264HeaderParser();
		
		mH264Parser.Clear();
		RceordfilePath=createVideoFile();
		int result = mMp4Writer.Create(RceordfilePath);
		if ( result == 0 )
		{
			// Frame interval in ms: 25 fps gives 1000/25, 40; an unknown rate (0) falls back to 66
			// to avoid dividing by zero.
			int micro = 66;
			if(mStreamFrameRate != 0)
				micro = 1000 / mStreamFrameRate;
			mMp4Writer.AddVideoTrack(1000, micro, (short)mStreamWidth, (short)mStreamHeight, (byte)0);
			mMp4Writer.BeginWrite();
		}
		else if (RecodingText != null)
		{
			// A result other than 0 from Create is taken as failure and hides the label.
			RecodingText.setVisibility(View.GONE);
		}

		int size = (mMp4Buffer == null ? 0 : mMp4Buffer.size());
		for(int ui = 0; ui < size; ui ++) {
			EyeFrameData frame =mMp4Buffer.get(ui);
			saveVideoData(frame);
		}
		setTextRun(false);
	}
	
	/**
	 * Finishes the track before closing, clears the parser and shows "录像完成" for 3 seconds;
	 * stopSource calls this when recording.
	 */
	public void saveVideoEnd() 
	{
		if (RecodingText != null)
		{
			RecodingText.setVisibility(View.GONE);
		}

		if (mMp4Writer != null) {
			mMp4Writer.FinishWrite();
			mMp4Writer.Close();
		}
		
		if (mH264Parser != null) {
			mH264Parser.Clear();
		}
		setTextForMoment("录像完成", 3000);
	}
	

	// 按NAL起始码拆分帧数据并写入录像
	private void saveVideoData(EyeFrameData frameData)
	{
		int beginPosition = 0;
		byte[] frameBuf = frameData.getFrameData();
		int frameLen = frameBuf.length;
		boolean bIFrame = frameData.isFrameI();
		long relativeTimePtr = 0;

		// In a 20-byte frame with 4-byte codes at 0 and 10, the scan stops before 12 after finding
		// 10: bytes 0 to 9 go out, then 10 to 19 as the last piece.
		for(int on=4;on < frameLen-4-4;on ++) {
			boolean bShortLen = false;
			if(frameBuf[on] == (byte)0 && frameBuf[on + 1] == (byte)0 &&
					frameBuf[on + 2] == (byte)1)
			{
				bShortLen = true;
			}

			boolean bLongLen  = false;
			if(frameBuf[on] == (byte)0 && frameBuf[on + 1] == (byte)0 &&
					frameBuf[on + 2] == (byte)0 && frameBuf[on +3] == (byte)1) {
				bLongLen = true;
			}			

			if(bShortLen || bLongLen)
			{
				int len = on - beginPosition;
				
				mMp4Writer.WriteVideoSample(frameBuf, beginPosition, len, relativeTimePtr, bIFrame, false, 1000);
				beginPosition = on;
				// Jumps past the start code; the loop's increment then moves one more byte.
				if(bShortLen)
					on += 3;
				else
					on += 4;
			}
		}

		// The remaining tail is written with the last-piece flag set to true.
		if(beginPosition < frameLen)
		{
			int len = frameLen - beginPosition;
			mMp4Writer.WriteVideoSample(frameBuf, beginPosition, len, relativeTimePtr, bIFrame, true, 1000);
		}
	}
	
	
	/**
	 * An I-frame empties the list first, so it holds the latest I-frame and what followed; before
	 * any I-frame, frames simply accumulate.
	 */
	private void updateMp4Buffer(EyeFrameData frame) {
		
		if(mMp4Buffer == null) {
			mMp4Buffer = new LinkedList<EyeFrameData>();
		}
		
		if(frame.isFrameI()) {
			mMp4Buffer.clear();
		}
		
		mMp4Buffer.add(frame);

	}

	
	public TextView getLuxiangImage()
	{
		return RecodingText;
	}
	public void setLuxiangImage(boolean show)
	{
		RecodingText.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	/**
	 * Creates VideoSave/recordName/CHn-time.mp4 and a VideoInfo/CHn-time.lrtIn file holding the
	 * FPS and fixed fields joined by '|'. Returns the video path, or null when any step throws.
	 */
	private String createVideoFile(){
		String videopath = null;
		String time,year,month,date,hour,minute,second;
		String recordName = mIdent.getRecordName();
		Time tim=new Time();
		tim.setToNow();
		year=""+tim.year;
		if ( (tim.month +1) < 10)
			month="0"+(tim.month +1);
		else 
			month=""+(tim.month +1);
		if (tim.monthDay<10)
			date="0"+tim.monthDay;
		else 
			date=""+tim.monthDay;
		if (tim.hour<10)
			hour="0"+tim.hour;
		else 
			hour=""+tim.hour;
		if (tim.minute<10)
			minute="0"+tim.minute;
		else 
			minute=""+tim.minute;
		if (tim.second<10)
			second="0"+tim.second;
		else 
			second=""+tim.second;
		time=getCH()+"-"+year+"-"+month+"-"+date+"-"+hour+"-"+minute+"-"+second;
		String file_name = "/sdcard/VideoSave/";
		String mfile_name = "/sdcard/VideoSave/"+recordName+"/";
		String info_name="/sdcard/VideoInfo/";
		try{
			File videoFile = new File(file_name);
			File mvideoFile=new File(mfile_name);
			File InfoFile =new File(info_name);
			if (!videoFile.exists()) 
			{
				videoFile.mkdir();
			}
			if (!mvideoFile.exists()) 
			{
				mvideoFile.mkdir();
			}
			if (!InfoFile.exists()) 
			{
				InfoFile.mkdir();
			}
			mvideoFile = new File("/sdcard/VideoSave/"+recordName+"/"+time+".mp4");
			if (!mvideoFile.exists()) 
			mvideoFile.createNewFile();
			videopath = mvideoFile.getPath();
			
			InfoFile=new File("/sdcard/VideoInfo/"+time+".lrtIn");
			if(!InfoFile.exists())
				InfoFile.createNewFile();
			info_out=new FileOutputStream(InfoFile);
			
			String infoma=""+ getVideoFPS()+"|"+0+"|"+0+"|"+0+"|"+0+"|"+91200;
			info_out.write(infoma.getBytes());
			info_out.close();
			
			
			
		}catch (Exception e) {
			videopath = null;
		}


		return videopath;
	}

	
	// /////////////////////////////////////////////////////////////////////////////////////
	// Source 监听器
	// 视频流数据更新
	@Override
	public void onUpdateData(EyeFrameData frame) {
		setBitmap();
		updateMp4Buffer(frame);
		if(isSavingVideo())
			saveVideoData(frame);
		
		if ( mNoteTextView.getText().toString().equals("")
		||mNoteTextView.getText().toString().equals("网络连接中...")||mNoteTextView.getText().toString().equals("通道切换中...")){
			
			setTextRun(true);
		}
	}
	
	// 视频状态更新
	@Override
	public void onUpdateState(EyeSourceTrans.TransState state, int errorCode) {
		Log.i("updata", "state");
		if ( mNoteTextView == null )
			return;
		switch (state) {
		case TransStateErr: {
			Log.e("视频","中断");
			// Any other error code, including ErrConn and ErrNetwork, is retried until MaxConnRetry
			// reaches 0. The message for those two only appears once retries are used up.
			if ( mIdent != null && mIdent.isNet() ) {
				// 点播已开始播放、认证失败或重连次数用尽时不再重连
				if ( (streamMode == OWSP_StreamType.OWSP_STREAM_VOD && mStreamFrameRate != 0 ) || 
						errorCode == EyeSourceTransNet.TransErrCode.ErrCheckModeFail
						|| errorCode == EyeSourceTransNet.TransErrCode.ErrUserPass|| MaxConnRetry <= 0)
				{
					// stopSource nulls mIdent, so it is saved and put back for later rePlay or
					// getCH calls.
					setRunning(false);
					SourceIdent Ident = mIdent;
					stopSource();
					mIdent = Ident;
					switch(errorCode){
					case EyeSourceTransNet.TransErrCode.ErrConn:
					case EyeSourceTransNet.TransErrCode.ErrNetwork:
						Message msg=textHandler2.obtainMessage(0,"连接服务器失败");
						textHandler2.sendMessage(msg);
						break;
					case EyeSourceTransNet.TransErrCode.ErrUserPass:
						msg=textHandler2.obtainMessage(0,"用户名或密码错误");
						textHandler2.sendMessage(msg);
						break;
					case EyeSourceTransNet.TransErrCode.ErrCheckModeFail:
						
						msg=textHandler2.obtainMessage(0,"验证识别码失败");
						textHandler2.sendMessage(msg);
						break;
						
					}
				}
				
				else
				{
					Log.e("视频", "重连"+MaxConnRetry	);
					// Clearing the flag first keeps requestSource's already-running check from
					// rejecting the same ident. Starting at 3, three reconnects run (3, 2, 1); the
					// error seen at 0 stops.
					setRunning(false);
						requestSource(mIdent, streamMode, dataType,true,this.channelGroup,Version,allPlay,listener);
					MaxConnRetry--;
				}
			}
		}break;
		
		// Clears the status text by posting -1.
		case TransStateWait: {
			Log.e("视频","连接中");
			textHandler.sendEmptyMessage(-1); 
		} break;
		
		case TransStateUnconn: {
			Log.e("视频","开始连接服务器");
			Message msg=textHandler2.obtainMessage(0,"网络连接中...");
			textHandler2.sendMessage(msg);
		} break;
		
		// Shows the status line once a frame exists.
		case TransStateRun:
			if ( mIdent != null && getBitmap() != null) setTextRun(false);
			break;
		case ChangeChanenlSucc:
			Log.e("updata", "title msg");
			setTextRun(false);
			
			break;
		default:
			break;
		}
	
	}
	
	// 视频流信息获取
	// 获取流帧宽度、高度、帧率
	@Override
	public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo)
	{
		mStreamWidth     = streamInfo.width;
		mStreamHeight    = streamInfo.height;
		mStreamFrameRate = streamInfo.framerate;
		MaxConnRetry=3;
		setTextRun(true);	
		
		//调试输出
		Log.e("mStreamWidth",""+mStreamWidth);
		Log.e("mStreamHeight",""+mStreamHeight);
		Log.e("mStreamFrameRate",""+mStreamFrameRate);
	}
	
	@Override
	public void onUpdataMsg(EyeSourceTrans.TransState state) {
	}
	
	public int getVersion() {
		return Version;
	}
	
	/**
	 * Stored by requestSource and passed on by restarts and reconnects.
	 */
	public interface EyeVideoCallBack {
		public void reAllPlay();
	}

	
}
