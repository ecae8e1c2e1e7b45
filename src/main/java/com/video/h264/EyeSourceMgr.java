package com.video.h264;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps one transport per source. Views that ask for the same source share its transport; the
 * transport is closed when the last of them leaves. Each transport works on its own copy of the
 * ident, so a view changing its ident does not move the transport.
 */
public class EyeSourceMgr {

	public interface EyeSourceCallBack {
		void onUpdateData(EyeFrameData frame);

		void onUpdateState(EyeSourceTrans.TransState state, int errorCode);

		void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo);

		void onUpdataMsg(EyeSourceTrans.TransState state);
	}

	private static class SourceEntry {
		EyeSourceTrans trans;
		final LinkedList<EyeSourceCallBack> callBacks = new LinkedList<EyeSourceCallBack>();

		SourceEntry(EyeSourceTrans trans) {
			this.trans = trans;
		}
	}

	private static EyeSourceMgr mInstance = null;

	private final LinkedList<SourceEntry> mSources = new LinkedList<SourceEntry>();

	private final EyeSourceTrans.EyeSourceTransCallBack mTransListener = new EyeSourceTrans.EyeSourceTransCallBack() {
		@Override
		public void onTransUpdateState(EyeSourceTrans trans, EyeSourceTrans.TransState state,
				int errCode) {
			for (EyeSourceCallBack callBack : callBacksOf(trans)) {
				callBack.onUpdateState(state, errCode);
			}
		}

		@Override
		public void onTransUpdateMsg(EyeSourceTrans trans, EyeSourceTrans.TransState state) {
			for (EyeSourceCallBack callBack : callBacksOf(trans)) {
				callBack.onUpdataMsg(state);
			}
		}

		@Override
		public void onTransUpdateData(EyeSourceTrans trans, EyeFrameData frame) {
			for (EyeSourceCallBack callBack : callBacksOf(trans)) {
				callBack.onUpdateData(frame);
			}
		}

		@Override
		public void onTransGetStreamInfo(EyeSourceTrans trans,
				EyeProtocolParser.StreamDataFormat format) {
			for (EyeSourceCallBack callBack : callBacksOf(trans)) {
				callBack.onGetStreamInfo(format);
			}
		}
	};

	private EyeSourceMgr() {
	}

	public static synchronized EyeSourceMgr getInstance() {
		if (null == mInstance) {
			mInstance = new EyeSourceMgr();
		}
		return mInstance;
	}

	/**
	 * Joins the view to the transport of this source, creating and starting one if none exists. A
	 * transport that has stopped (error or closed) is started again.
	 */
	public void requestSource(SourceIdent ident, EyeSourceCallBack callBack, int streamMode,
			int dataType, int version) {
		if (null == ident || null == callBack || !ident.isNet()) {
			return;
		}

		EyeSourceTrans trans = null;
		EyeProtocolParser.StreamDataFormat streamInfo = null;
		boolean start = false;

		synchronized (this) {
			// A view holds one source at a time.
			SourceEntry old = findEntry(callBack);
			if (null != old && !old.trans.getIdent().equals(ident)) {
				leave(old, callBack);
			}

			SourceEntry entry = findEntry(ident);
			if (null == entry) {
				SourceIdentNet transIdent = SourceIdent.createSourceIdent((SourceIdentNet) ident,
						ident.getChanIndex());
				entry = new SourceEntry(new EyeSourceTransNet(transIdent, mTransListener,
						streamMode, dataType, version));
				mSources.add(entry);
				start = true;
			} else {
				EyeSourceTrans.TransState state = entry.trans.getState();
				start = (EyeSourceTrans.TransState.TransStateErr == state
						|| EyeSourceTrans.TransState.TransStateWait == state
						|| EyeSourceTrans.TransState.ErrOldVersion == state);
				streamInfo = entry.trans.getStreamInfo();
			}

			if (!entry.callBacks.contains(callBack)) {
				entry.callBacks.add(callBack);
			}
			trans = entry.trans;
		}

		if (start) {
			trans.request();
		} else if (null != streamInfo) {
			// A view joining a running transport learns the stream it missed.
			callBack.onGetStreamInfo(streamInfo);
		}
	}

	/**
	 * The view leaves the source; the transport closes when no view is left.
	 */
	public void removeSource(SourceIdent ident, EyeSourceCallBack callBack) {
		SourceEntry entry;

		synchronized (this) {
			entry = findEntry(ident, callBack);
			if (null == entry) {
				entry = findEntry(callBack);
			}
		}

		if (null != entry) {
			leave(entry, callBack);
		}
	}

	private void leave(SourceEntry entry, EyeSourceCallBack callBack) {
		boolean close;

		synchronized (this) {
			entry.callBacks.remove(callBack);
			close = entry.callBacks.isEmpty();
			if (close) {
				mSources.remove(entry);
			}
		}

		if (close) {
			entry.trans.close();
		}
	}

	/**
	 * The transport this view uses for the source, or null.
	 */
	public synchronized EyeSourceTrans searchSource(SourceIdent ident, EyeSourceCallBack callBack) {
		SourceEntry entry = findEntry(ident, callBack);

		return (null == entry ? null : entry.trans);
	}

	/**
	 * Whether any view already has a transport for the source.
	 */
	public synchronized boolean searchSource(SourceIdent ident) {
		return (null != findEntry(ident));
	}

	/**
	 * A running transport used by this view alone can switch channel on its connection.
	 */
	public synchronized boolean canChanSwitch(SourceIdent ident, EyeSourceCallBack callBack) {
		SourceEntry entry = findEntry(ident, callBack);

		return (null != entry && entry.callBacks.size() == 1
				&& entry.trans instanceof EyeSourceTransNet
				&& EyeSourceTrans.TransState.TransStateRun == entry.trans.getState());
	}

	/**
	 * Switches the view's transport to another channel of the same device. The view's ident follows
	 * the switch before the transport reports it.
	 */
	public void requestChanSwitch(SourceIdent ident, EyeSourceCallBack callBack,
			byte dstChanIndex) {
		if (!canChanSwitch(ident, callBack) || !(ident instanceof SourceIdentNet)) {
			return;
		}

		EyeSourceTransNet trans;

		synchronized (this) {
			trans = (EyeSourceTransNet) findEntry(ident, callBack).trans;
		}

		((SourceIdentNet) ident).setChanIndex(dstChanIndex);
		trans.chanSwitch(dstChanIndex);
	}

	public int getVideoFPS(SourceIdent ident, EyeSourceCallBack callBack) {
		EyeSourceTrans trans = searchSource(ident, callBack);

		if (trans instanceof EyeSourceTransNet) {
			return ((EyeSourceTransNet) trans).getVideoFPS();
		}
		return 0;
	}

	public void remoteControl(SourceIdent ident, EyeSourceCallBack callBack,
			EyeRemoteCommand command) {
		EyeSourceTrans trans = searchSource(ident, callBack);

		if (trans instanceof EyeSourceTransNet && null != command) {
			((EyeSourceTransNet) trans).remoteControl(command);
		}
	}

	private synchronized List<EyeSourceCallBack> callBacksOf(EyeSourceTrans trans) {
		// A copy: views may leave or join while they are being told.
		for (SourceEntry entry : mSources) {
			if (entry.trans == trans) {
				return new ArrayList<EyeSourceCallBack>(entry.callBacks);
			}
		}
		return new ArrayList<EyeSourceCallBack>();
	}

	private SourceEntry findEntry(SourceIdent ident) {
		if (null == ident) {
			return null;
		}
		for (SourceEntry entry : mSources) {
			if (ident.equals(entry.trans.getIdent())) {
				return entry;
			}
		}
		return null;
	}

	private SourceEntry findEntry(EyeSourceCallBack callBack) {
		for (SourceEntry entry : mSources) {
			if (entry.callBacks.contains(callBack)) {
				return entry;
			}
		}
		return null;
	}

	private SourceEntry findEntry(SourceIdent ident, EyeSourceCallBack callBack) {
		if (null == ident) {
			return null;
		}
		for (SourceEntry entry : mSources) {
			if (ident.equals(entry.trans.getIdent()) && entry.callBacks.contains(callBack)) {
				return entry;
			}
		}
		return null;
	}
}
