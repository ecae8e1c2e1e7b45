package com.video.h264;

import android.graphics.Bitmap;

/**
 * A transport that delivers one source's stream. It keeps the state and error code and reports
 * every change to its listener, which passes it on to each view sharing the transport.
 */
public abstract class EyeSourceTrans {

	public enum TransState {
		TransStateWait, TransStateUnconn, TransStateRun, TransStateErr, ChangeChanenlSucc, ErrOldVersion
	}

	/**
	 * Receives what a transport reports; EyeSourceMgr hands it on to the views using the transport.
	 */
	public interface EyeSourceTransCallBack {
		void onTransUpdateState(EyeSourceTrans trans, TransState state, int errCode);

		void onTransUpdateMsg(EyeSourceTrans trans, TransState state);

		void onTransUpdateData(EyeSourceTrans trans, EyeFrameData frame);

		void onTransGetStreamInfo(EyeSourceTrans trans, EyeProtocolParser.StreamDataFormat format);
	}

	private SourceIdent mIdent = null;
	private EyeSourceTransCallBack mListener = null;
	private TransState mState = TransState.TransStateWait;
	private int mErrCode = 0;
	private EyeProtocolParser.StreamDataFormat mStreamInfo = null;

	public EyeSourceTrans(SourceIdent ident, EyeSourceTransCallBack listener) {
		mIdent = ident;
		mListener = listener;
	}

	public abstract Bitmap getBitmap();

	public abstract void request();

	public abstract void close();

	public SourceIdent getIdent() {
		return mIdent;
	}

	public TransState getState() {
		return mState;
	}

	protected void setState(TransState state) {
		mState = state;
	}

	protected void setErrCode(int errCode) {
		mErrCode = errCode;
	}

	/**
	 * The last stream format reported, or null before the first.
	 */
	public EyeProtocolParser.StreamDataFormat getStreamInfo() {
		return mStreamInfo;
	}

	protected void notifyUpdateState() {
		if (null != mListener) {
			mListener.onTransUpdateState(this, mState, mErrCode);
		}
	}

	protected void notifyUpdateMsg() {
		if (null != mListener) {
			mListener.onTransUpdateMsg(this, mState);
		}
	}

	protected void notifyUpdateData(EyeFrameData frame) {
		if (null != mListener) {
			mListener.onTransUpdateData(this, frame);
		}
	}

	protected void notifyGetStreamInfo(EyeProtocolParser.StreamDataFormat format) {
		mStreamInfo = format;
		if (null != mListener) {
			mListener.onTransGetStreamInfo(this, format);
		}
	}
}
