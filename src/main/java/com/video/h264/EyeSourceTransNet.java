package com.video.h264;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;
import syririo.util.EyeBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EyeSourceTransNet extends EyeSourceTrans implements Handler.Callback,
		EyeProtocolParser.EyeProtocolParserCallBack {
	/**
	 * Capacity of the raw receive buffer in bytes (36 × 1024).
	 */
	private static final int RawBufferSize = 36864;

	/**
	 * Handler message code for the parse loop; postParseData keeps at most one of these pending,
	 * and closeImpl removes it.
	 */
	private class MsgInType {
		public static final int ParseData = 16;
	}

	/**
	 * Values passed to setErrCode; ErrNone (0) accompanies the unconnected and waiting states, the
	 * others accompany TransStateErr.
	 */
	public class TransErrCode {
		public static final int ErrNone = 0;
		public static final int ErrUnknown = 16;
		public static final int ErrConn = 17;
		public static final int ErrNetwork = 18;
		public static final int ErrUserPass = 19;
		public static final int ErrCheckModeFail = 20;
		public static final int ErrFrameInfo = 21;
		public static final int ErrChanSwitch = 22;
	}

	/**
	 * Bound to this object as its callback, so socket events from the network manager and the
	 * parse loop run through handleMessage on the handler's thread.
	 */
	private Handler mHandler = null;
	/**
	 * Shared with the network manager, which writes received bytes into it while the parse loop
	 * advances its read position; compaction is done under its lock.
	 */
	private EyeBuffer mRawBuffer = null;
	private EyeProtocolParser mParser = null;

	private EyeAudioDataQueue mAudioQuese = null;
	private ByteBuffer mRGBBuffer = null;
	/**
	 * Set when a frame is decoded; createBitmap compares it with mViewBitmapStamp to decide
	 * whether the bitmap must be rebuilt.
	 */
	private long mRGBBufferStamp = 0;
	private long mDecodeStamp = 0;
	private VideoFrameInfor mFrameInfo = null;
	private Bitmap mViewBitmap = null;
	private long mViewBitmapStamp = 0;

	private EyeFrameQueue mFrameQueue = null;

	private int PCMBufferSize = 1024;
	private ByteBuffer mPCMBuffer = null;

	private LysH264Decode lysH264Decode = null;
	private boolean mSwitching = false;
	private int streamMode = OWSP_StreamType.OWSP_STREAM_MAIN;
	private int dataType = OWSP_StreamDataType.OWSP_MIXED_DATA;
	/**
	 * Selects the verification path in OnDVSInforRequest: 0 or 1 do nothing, 2 runs the remote
	 * check and also makes OnStreamFormatInfo fail when no device information arrived first, any
	 * other value runs the usage report.
	 */
	private int checkMode = 9;
	private String companyName = "ExampleVendor";
	/**
	 * Set when the device sends its information request; read by OnStreamFormatInfo under check
	 * mode 2.
	 */
	private boolean isVeri = false;
	/**
	 * Sequence number stamped on each outgoing packet; reset to 1 by request() and closeImpl(),
	 * incremented after every packet built.
	 */
	private int m_sequence = 1;
	/**
	 * The usage-report branch runs only while this is true and clears it, so the report goes out
	 * at most once per setting.
	 */
	private boolean sendInfo = false;
	/**
	 * Video timestamps from OnVideoFrameInfo; timeLast latches the first nonzero value after a
	 * reset to 0.
	 */
	private int timeNow = 0;
	private int timeLast = 0;

	/**
	 * Only the handler, raw buffer and queues are created here; the RGB buffer is allocated by
	 * decodeFrame once the picture size is known.
	 */
	public EyeSourceTransNet(SourceIdentNet ident,
			EyeSourceTransCallBack listener, int streamMode, int dataType,
			int Version) {
		super(ident, listener);

		mHandler = new Handler(this);
		mRawBuffer = new EyeBuffer(RawBufferSize);
		mPCMBuffer = null;
		mRGBBuffer = null;
		mFrameQueue = new EyeFrameQueue();
		mAudioQuese = new EyeAudioDataQueue();
		this.streamMode = streamMode;
		this.dataType = dataType;
		isVeri = false;
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Allocates only when the buffer is null, which is why request() clears it first to get a new
	 * instance for every connection.
	 */
	private void createRawBuffer() {
		if (null == mRawBuffer) {
			mRawBuffer = new EyeBuffer(RawBufferSize);
		}
	}

	private void clearRawBuffer() {
		mRawBuffer = null;
	}

	/**
	 * Returns null while a channel switch is pending, and null or the previous bitmap when nothing
	 * new has been decoded.
	 */
	@Override
	public Bitmap getBitmap() {
		if (mSwitching) {
			return null;
		}

		createBitmap();
		return mViewBitmap;
	}

	/**
	 * Keeps an existing parser across reconnects; returns false only if constructing a new one
	 * throws.
	 */
	private boolean initParser() {
		boolean rc = true;

		if (null == mParser) {
			try {
				mParser = new EyeProtocolParser(this);
			} catch (Exception e) {
				rc = false;
			}
		}

		return rc;
	}

	/**
	 * Destroys any previous decoder first, so each new stream format gets a freshly initialised
	 * one; returns false if construction or init throws.
	 */
	private boolean initDecoder() {
		destroyDecoder();

		boolean rc = false;

		try {
			lysH264Decode = new LysH264Decode();
			lysH264Decode.init();
			rc = true;
		} catch (Exception e) {
			rc = false;
		}

		return rc;
	}

	private void destroyDecoder() {
		if (null != lysH264Decode) {
			lysH264Decode.destroy();
			lysH264Decode = null;
		}
	}

	/**
	 * Reloads the whole device store on every call before looking the device up by record name.
	 */
	private EyeDeviceInfo getSourceIdentInfo(SourceIdentNet ident) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();

		return deviceMgr.getDeviceInfo(ident.getRecordName());
	}

	/**
	 * Resets state, queues, raw buffer, sequence and timestamps, then posts the connection
	 * request; the outcome arrives later as MsgSocketConnected or MsgSocketError on mHandler.
	 * Nothing happens when no network manager instance exists.
	 */
	@Override
	public void request() {
		EyeNetMgr netMgr = EyeNetMgr.getInstance();

		// Post socket req.
		if (null != netMgr) {
			setState(TransState.TransStateUnconn);
			setErrCode(TransErrCode.ErrNone);
			notifyUpdateState();

			if (null != mAudioQuese) {
				mAudioQuese.clear();
			}
			mFrameQueue.clear();
			clearRawBuffer();
			createRawBuffer();

			m_sequence = 1;
			timeNow = 0;
			timeLast = 0;

			SourceIdentNet ident = (SourceIdentNet) getIdent();
			EyeDeviceInfo info = getSourceIdentInfo(ident);
			netMgr.postSocketReq(ident, info, mHandler, mRawBuffer, 1);
		}
	}

	/**
	 * The state is set to Wait before teardown, so handleMessage ignores any socket or parse
	 * message that still arrives.
	 */
	@Override
	public void close() {
		setState(TransState.TransStateWait);
		setErrCode(TransErrCode.ErrNone);
		closeImpl();
		notifyUpdateState();
	}

	/**
	 * Shared teardown for close(), setTransError() and reconnects; it never changes the state
	 * itself. Nulling the parser and removing pending messages only happens when a network manager
	 * instance exists.
	 */
	private void closeImpl() {
		if (null != mAudioQuese) {
			mAudioQuese.clear();
		}
		mFrameQueue.clear();
		clearRawBuffer();
		m_sequence = 1;
		timeNow = 0;
		timeLast = 0;
		mPCMBuffer = null;
		mRGBBuffer = null;

		// Post socket close.
		EyeNetMgr netMgr = EyeNetMgr.getInstance();

		if (null != netMgr) {
			SourceIdentNet ident = (SourceIdentNet) getIdent();

			netMgr.postSocketClose(ident);

			// With the parser gone, a parse pass already running returns at its next check without
			// decoding or reposting, which stops the loop.
			mParser = null;

			// Stop decode.
			destroyDecoder();

			if (null != mHandler) {
				mHandler.removeMessages(EyeNetMgr.MsgSocketConnected);
				mHandler.removeMessages(EyeNetMgr.MsgSocketError);
				mHandler.removeMessages(MsgInType.ParseData);
			}
		}
	}

	/**
	 * Works only in the running state: sends a switch packet from the current channel to destChan,
	 * then records destChan as the ident's channel.
	 */
	public void chanSwitch(byte destChan) {
		TransState state = getState();

		if (TransState.TransStateRun == state) {
			EyeNetMgr netMgr = EyeNetMgr.getInstance();

			// Post socket req.
			if (null != netMgr) {
				SourceIdentNet ident = (SourceIdentNet) getIdent();
				byte srcChan = ident.getChanIndex();
				byte[] packData = EyeProtocolPacker.createChanSwitchPack(
						srcChan, destChan, m_sequence);
				m_sequence++;

				// Upadte the ident chan index.
				netMgr.postSocketWrite(ident, packData, true);
				ident.setChanIndex(destChan);

				m_bGetIFrame = false;

				// Listeners are notified once with ChangeChanenlSucc; the state then returns to
				// Run without a second notification.
				setState(TransState.ChangeChanenlSucc);
				notifyUpdateState();
				setState(TransState.TransStateRun);
			}
		}
	}

	/**
	 * Sends a PTZ packet only in the running state; ptzType is 1 for the four directions, 2 for
	 * aperture, focus and zoom commands, and 0 for anything else.
	 */
	public void remoteControl(EyeRemoteCommand remoteCmd) {
		TransState state = getState();

		if (TransState.TransStateRun == state) {
			EyeNetMgr netMgr = EyeNetMgr.getInstance();

			// Post socket req.
			if (null != netMgr) {
				SourceIdentNet ident = (SourceIdentNet) getIdent();
				int deviceId = 1;
				byte channel = ident.getChanIndex();
				int ptzType = 0;

				switch (remoteCmd) {
				case DirectLeft:
				case DirectRight:
				case DirectUp:
				case DirectDown:
					ptzType = 1; // Direction.
					break;

				case ApertureInc:
				case ApertureDec:
				case FocusInc:
				case FocusDec:
				case ZoomIn:
				case ZoomOut:
					ptzType = 2; // Enlage.
					break;

				default:
					break;
				}
				
				byte[] packData = EyeProtocolPacker.createPtzPack(remoteCmd,
						deviceId, channel, ptzType, m_sequence);
				m_sequence++;
				netMgr.postSocketWrite(ident, packData, true);
			}
		}
	}

	/**
	 * Reads the stored user, password and device info for this record and sends the login packet;
	 * the result comes back through OnLoginResponse.
	 */
	private void sendUserPass() {
		EyeNetMgr netMgr = EyeNetMgr.getInstance();

		if (null != netMgr) {
			SourceIdentNet ident = (SourceIdentNet) getIdent();
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			deviceMgr.loadStoreAll();
			EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
			String strUserName = info.getUser();
			String strPassWord = info.getPassword();
			byte channel = ident.getChanIndex();
			String devoceInfo = info.getDeviceInfo();
			byte[] packData = EyeProtocolPacker.createUserPassPacketOld(devoceInfo,
					strUserName, strPassWord, channel, m_sequence);
			m_sequence++;
			netMgr.postSocketWrite(ident, packData, true);
		}
	}

	/**
	 * The state becomes Err before teardown so later handler messages are ignored. Because
	 * closeImpl nulls the parser whenever a network manager exists, mParser.stop() runs only when
	 * it does not.
	 */
	private void setTransError(int transErrCode) {
		setState(TransState.TransStateErr);
		setErrCode(transErrCode);
		closeImpl();
		if (null != mParser)
			mParser.stop();
		notifyUpdateState();
	}

	/**
	 * Marks the old-version state and notifies without tearing the connection down.
	 */
	private void setTransOldVersion() {
		setState(TransState.ErrOldVersion);
		notifyUpdateState();
	}

	/**
	 * Messages are processed only in the running or unconnected state; in those states every
	 * message, even an unknown one, is reported handled, otherwise false is returned and the
	 * message is ignored.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		TransState state = getState();

		if (TransState.TransStateRun == state
				|| TransState.TransStateUnconn == state) {
			switch (msg.what) {
			// Connected.
			case EyeNetMgr.MsgSocketConnected:
				onSocketConnected();
				break;

			// Connection failed.
			case EyeNetMgr.MsgSocketError: {
				int errCode = msg.arg1;
				onSocketError(errCode);
				break;
			}

			case MsgInType.ParseData:
				onParseData();
				break;

			default:
				break;
			}

			handled = true;
		}

		return handled;
	}

	/**
	 * Called once a stream format is accepted to tell the listener that viewing has started.
	 */
	private void onSocketViewSucc() {
		EyeNetMgr netMgr = EyeNetMgr.getInstance();

		if (null != netMgr) {
			notifyUpdateMsg();
		}
	}

	/**
	 * Order matters: the state becomes Run so ParseData messages are accepted, the parser exists
	 * before the login reply can arrive, and only then is the parse loop started.
	 */
	private void onSocketConnected() {
		EyeNetMgr netMgr = EyeNetMgr.getInstance();

		if (null != netMgr) {
			setState(TransState.TransStateRun);
			notifyUpdateState();
			initParser();
			sendUserPass();

			SourceIdentNet ident = (SourceIdentNet) getIdent();
			netMgr.postSocketUpdate(ident, 17, 0);
			postParseData(0);
		}
	}

	/**
	 * Connect errors map to ErrConn and read or write errors to ErrNetwork, both tearing the
	 * connection down; a reconnect request tears down and calls request() again, returning to the
	 * unconnected state; other codes are ignored.
	 */
	private void onSocketError(int errCode) {
		int transErrCode = TransErrCode.ErrNone;

		switch (errCode) {
		case EyeNetMgr.ErrConnect:
			transErrCode = TransErrCode.ErrConn;
			setTransError(transErrCode);
			break;

		case EyeNetMgr.ErrRead:
		case EyeNetMgr.ErrWrite:
			transErrCode = TransErrCode.ErrNetwork;
			setTransError(transErrCode);
			break;

		// Reconnect.
		case EyeNetMgr.ErrReconnect:
			closeImpl();
			request();
			break;

		default:
			break;
		}
	}

	/**
	 * One parse pass: compact the buffer under its lock, snapshot the write position so bytes
	 * arriving meanwhile wait for the next pass, and parse packets while the parser reports
	 * success, moving the read position to where each parse stopped. For example, with read 100
	 * and write 500, a successful parse ending at 400 makes the next iteration start at 400.
	 */
	private void onParseData() {
		if (null != mParser && null != mRawBuffer) {
			boolean needCompact = mRawBuffer.needCompact();

			if (needCompact) {
				mRawBuffer.lock();
				mRawBuffer.compact();
				mRawBuffer.unlock();
			}

			EyeProtocolParser.ParserState state = EyeProtocolParser.ParserState.ParserStateSuc;
			mParser.reset();

			int posWrite = mRawBuffer.posWrite();

			while (state == EyeProtocolParser.ParserState.ParserStateSuc && null != mRawBuffer) {
				int posRead = mRawBuffer.posRead();
				EyeParseParam param = new EyeParseParam(mRawBuffer.array(),
						posRead, posWrite);

				state = mParser.parse(param);

				int newPosRead = param.getNewPosRead();

				// A callback during parse may have torn the connection down and nulled the parser
				// or buffer; returning here also ends the self-reposting loop.
				if (null != mParser && null != mRawBuffer) {
					mRawBuffer.setPosRead(newPosRead);
				} else {
					return;
				}
			}

			// At most one frame is decoded per pass, after which the next pass is queued with no
			// delay.
			onDecodeFrame();

			postParseData(0);
		} else {
			Log.v("EyeSourceTransNet", "onSocketReaded - parser not init");
		}
	}

	/**
	 * Parser callback for data it cannot handle: discards every buffered byte, both read and
	 * unread.
	 */
	@Override
	public void ErronData() {
		mRawBuffer.clear();
	}

	/**
	 * Plain HTTP GET; returns a body array sized by the Content-Length header only on status 200,
	 * and null on any other status or on URL or I/O errors.
	 */
	private byte[] getString(String aUrl) {
		URL url;
		try {
			url = new URL(aUrl);
			HttpURLConnection http_get = (HttpURLConnection) url
					.openConnection();
			if (http_get.getResponseCode() == 200) {
				int length = http_get.getContentLength();

				byte[] bs = new byte[length];
				InputStream is = http_get.getInputStream();
				is.read(bs);

				return bs;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each field is run through RC4Test.RC4 with a request key and Base64-encoded before going
	 * into the query; the reply is Base64-decoded and run through RC4Test.RC4 with a response key.
	 * Returns true only when the reply's XML holds a Result element whose value attribute is 1.
	 */
	private boolean CheckLt(byte[] equipmentIdentity, byte[] companyIdentity) {
		SourceIdentNet ident = (SourceIdentNet) getIdent();
		String KEY = "AUTH_REQUEST_KEY";
		String mac = new String(Base64.encode(RC4Test.RC4(equipmentIdentity,
				KEY)));
		String imei = new String(Base64.encode(RC4Test.RC4(
				"123456".getBytes(), KEY)));
		EyeDeviceInfo deviceInfo = getSourceIdentInfo(ident);
		String host = deviceInfo.getHost();
		// Device host
		String ip = new String(Base64.encode(RC4Test.RC4(host.getBytes(), KEY)));

		int port = deviceInfo.getPort();
		// Device port
		String mport = new String(Base64.encode(RC4Test.RC4((port + "")
				.getBytes(), KEY)));
		// Company name
		String name = new String(Base64.encode(RC4Test.RC4(
				companyName.getBytes(), KEY)));
		String shibiema = new String(Base64.encode(RC4Test.RC4(
				companyIdentity, KEY)));
		String phoneSystem = new String(Base64.encode(RC4Test.RC4("2".getBytes(),
				KEY)));
		String date = new String(Base64.encode(RC4Test.RC4("20131201"
				.getBytes(), KEY)));
		String url = String
				.format("http://auth.example/p2p_auth.php?M=%s&I=%s&P=%s&D=%s&N=%s&L=%s&O=%s&V=%s",
						mac, imei, ip, mport, name, shibiema, phoneSystem, date);
		byte[] data = getString(url);
		String response;
		KEY = "AUTH_RESPONSE_KEY";
		response = new String(RC4Test.RC4(Base64.decode(data), KEY));
		Log.e("", "response:" + response);

		XmlPullParser parser;
		parser = Xml.newPullParser();
		int value = 0;

		try {
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events, but it is only compared on START_TAG.
				String tag = parser.getName();
				switch (eventType) {

				case XmlPullParser.START_TAG:
					if (tag.equals("Result")) {
						value = Integer.parseInt(parser.getAttributeValue(null,
								"value"));
					}
					break;
				}
				parser.next();
				eventType = parser.getEventType();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.e("", "value:" + value);
		// value stays 0 when no Result tag is found or the XML fails to parse, giving false.
		return (1 == value ? true : false);
	}

	/**
	 * Checking for a pending message first keeps repeated calls from queuing duplicate parse
	 * passes.
	 */
	private void postParseData(int delayMills) {
		boolean hasMsg = mHandler.hasMessages(MsgInType.ParseData);

		if (!hasMsg) {
			Message socketMsg = mHandler.obtainMessage(MsgInType.ParseData);

			mHandler.sendMessageDelayed(socketMsg, delayMills);
		}
	}

	/**
	 * After dropFrame trims the queue, frames are taken in order until one decodes; frames that
	 * fail are discarded. Returns true after handing the decoded frame to the listener, false once
	 * the queue is empty.
	 */
	private boolean onDecodeFrame() {
		mFrameQueue.dropFrame();

		while (true) {
			EyeFrameData frame = mFrameQueue.get();

			if (null == frame) {
				return false;
			}

			boolean decodeSucc = decodeFrame(frame);

			if (decodeSucc) {
				notifyUpdateData(frame);
				return true;
			}

		}
	}

	/**
	 * Decodes one frame and converts it into the RGB buffer, sized as (width + 10) × height × 2
	 * bytes; for 640×480 that is 650 × 480 = 312000, shifted left once to 624000. The buffer is
	 * reallocated whenever the picture size changes its required capacity.
	 */
	private boolean decodeFrame(EyeFrameData frame) {
		if (null != frame) {
			byte[] frameData = frame.getFrameData();

			if (null == frameData) {
				Log.v("EyeSourceTransNet", "decodeFrame - wrong frame");
			} else if (null == lysH264Decode) {
				Log.v("EyeSourceTransNet", "decodeFrame - decoder not init");
			} else {
				if (null != mRGBBuffer) {
					mRGBBuffer.position(0);
				}

				int len = lysH264Decode.DecodeOneFrameEx(frameData,
						frameData.length);

				if (len > 0) {
					int VideoWidth = lysH264Decode.GetPictureWidth();
					int VideoHeight = lysH264Decode.GetPictureHeight();

					if (null == mRGBBuffer) {
						try {
							int picWidth = lysH264Decode.GetPictureWidth();
							int picHeight = lysH264Decode.GetPictureHeight();
							mRGBBuffer = ByteBuffer.allocate((picWidth + 10) * picHeight << 1);
						} catch (IllegalArgumentException iae) {
							return false;
						}
					}

					if (mRGBBuffer.capacity() != (VideoWidth + 10) * VideoHeight << 1) {
						try {
							mRGBBuffer = ByteBuffer
									.allocate((VideoWidth + 10) * VideoHeight << 1);
						} catch (IllegalArgumentException iae) {
							return false;
						}
					}
					mFrameInfo = lysH264Decode.Yuv2Rgb(mRGBBuffer);
					// The stamp is updated even if the conversion below returns null.
					mRGBBufferStamp = SystemClock.elapsedRealtime();
					if (null == mFrameInfo) {
						Log.e("", "decode fail");
						return false;
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Rebuilds only when a frame has been decoded since the last build; it uses the converter's
	 * frame info for the size and sets the bitmap to null when that info is missing or not
	 * positive.
	 */
	private void createBitmap() {
		if (mViewBitmapStamp != mRGBBufferStamp && 0 != mRGBBufferStamp) {
			if (null != mFrameInfo && null != mRGBBuffer)
			{
				int frameW = mFrameInfo.VideoWidth;
				int frameH = mFrameInfo.VideoHeight;

				if (mFrameInfo.DecodeLength > 0 && mFrameInfo.VideoWidth > 0
						&& mFrameInfo.VideoHeight > 0) {
					// create new bitmap
					mViewBitmap = BMPImage.reuseBimtap565(mViewBitmap,
							mRGBBuffer, frameW, frameH);
					mViewBitmapStamp = mDecodeStamp;
				} else {
					mViewBitmap = null;
				}
			} else {
				mViewBitmap = null;
			}
		}
	}

	public boolean getAudio() {
		return isAudio;
	}

	public void setAudio(boolean audio) {
	}

	public boolean getTalk() {
		return isTalk;
	}

	public void setTalk(boolean talk) {
	}

	/**
	 * On failure the state becomes Err with ErrUserPass but nothing is torn down; handleMessage
	 * then ignores further parse messages, which halts the parse loop.
	 */
	@Override
	public void OnLoginResponse(boolean loginResult) {
		if (loginResult) {
			Log.e("", "Login success");
		} else {
			setState(TransState.TransStateErr);
			setErrCode(TransErrCode.ErrUserPass);
			notifyUpdateState();
			Log.e("", "Login Fail");
		}
	}

	/**
	 * Returns the stored verification flag: 1 after a successful check, -1 after a failed one.
	 */
	public int deviceVeri() {
		SourceIdentNet ident = (SourceIdentNet) getIdent();
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
		return info.getVeri();
	}

	/**
	 * Stores the verification flag on the device record and persists that record.
	 */
	public void OnUpdataVeri(int veri) {
		SourceIdentNet ident = (SourceIdentNet) getIdent();
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
		info.setVeri(veri);
		deviceMgr.saveStore(ident.getRecordName());
	}

	/**
	 * Only the first reported channel count is kept; a stored count above zero is never
	 * overwritten.
	 */
	public void OnUpdateDeviceInfo(byte chanTotal, String deviceInfo) {
		SourceIdentNet ident = (SourceIdentNet) getIdent();
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
		if (info.getChanTotal() <= 0) {
			info.setChanTotal(chanTotal);
		}

		deviceMgr.saveStore(ident.getRecordName());
	}

	/**
	 * Each byte field is decoded with the platform charset and cut at its first zero, so bytes
	 * "AB\0\0" become "AB". The channel count is stored, and unless the device is already verified
	 * a background thread runs the check that checkMode selects.
	 */
	@Override
	public void OnDVSInforRequest(final int channelNumber,
			final byte[] companyIdentity, final byte[] equipmentIdentity,
			final byte[] equipmentName) {
		isVeri = true;
		final String company = new String(companyIdentity);
		final String id = new String(equipmentIdentity);
		final String name = new String(equipmentName);

		// Cut each field at its terminating zero.
		int password = company.indexOf(0);
		String shibieCompany = company;
		if (password != -1) {
			shibieCompany = company.substring(0, password);
		}
		int tmp = id.indexOf(0);
		String shibieID = id;
		if (tmp != -1) {
			shibieID = id.substring(0, tmp);
		}
		int tmp2 = name.indexOf(0);
		String shibieName = name;
		if (tmp2 != -1) {
			shibieName = name.substring(0, tmp2);
		}
		// Equipment Information
		String deviceInfo = shibieCompany + "|" + shibieID + "|" + shibieName;

		OnUpdateDeviceInfo((byte) channelNumber, deviceInfo);

		Log.e("", "TotalChannel:" + channelNumber);
		Log.e("veri", "begin");

		int veri = deviceVeri();
		if (1 == veri) {
			// Already verified.
			Log.e("veri", "have succ");
		} else {
			// Runs off the handler thread, so the network calls do not block parsing; on a failed
			// check it sets the error state and stores -1, on success it stores 1.
			Thread thread = new Thread() {
				public void run() {
					if (0 == checkMode
							|| 1 == checkMode) {
					} else if (2 == checkMode) {

						if (!CheckLt(equipmentIdentity, companyIdentity)) {
							// verifying unsuccessfully
							setState(TransState.TransStateErr);
							setErrCode(TransErrCode.ErrCheckModeFail);
							notifyUpdateState();

							OnUpdataVeri(-1);
							Log.e("veri", "to fail");
						} else {
							// verified successfully, save the result.
							OnUpdataVeri(1);
							Log.e("veri", "to succ");
						}

					} else {
						if (sendInfo) {
							sendInfo = false;

							String KEY = "AUTH_RESPONSE_KEY";
							String mac = new String(Base64.encode(RC4Test.RC4(
									equipmentIdentity, KEY)));
							String imei = new String(Base64.encode(RC4Test.RC4(
									companyIdentity, KEY)));
							// Phone System
							String shouji = new String(Base64.encode(RC4Test
									.RC4("Android".getBytes(), KEY)));
							// Player
							String bofangqi = new String(Base64.encode(RC4Test
									.RC4("eyePlay".getBytes(), KEY)));
							// Player Version
							String bofangbanben = new String(Base64.encode(RC4Test
									.RC4("1.0.1".getBytes(), KEY)));
							String url = String
									.format("http://count.example/p2p_count.php?M=&L=&P=&PN=&PV=",
											mac, imei, shouji, bofangqi,
											bofangbanben);
							// Posts an empty form body; a response body, if any, is read and
							// discarded.
							final DefaultHttpClient mHttpClient = new DefaultHttpClient();

							HttpPost mPost = new HttpPost(url);
							List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
							try {
								mPost.setEntity(new UrlEncodedFormEntity(
										pairs, "UTF-8"));
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}

							try {
								if (mHttpClient.execute(mPost).getStatusLine()
										.getStatusCode() == 200) {

									HttpResponse response = mHttpClient
											.execute(mPost);
									HttpEntity entity = response.getEntity();
									if (entity != null) {
										EntityUtils.toString(entity);
									}
								}
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};

			thread.start();
		}
	}

	/**
	 * On success listeners are notified, and a pending switch destroys the decoder and stops the
	 * parser; on failure the switch flag is cleared so display resumes.
	 */
	@Override
	public void OnChannelDataResponse(boolean responseResult, byte channel) {
		if (responseResult) {
			// switchChannelSuc
			Log.e("", "channel request succ");
			notifyUpdateState();

			if (mSwitching) {
				destroyDecoder();
				if (null != mParser) {
					mParser.stop();
				}
			}
		} else {
			// switchChannelFail
			Log.e("", "channel request fail");
			mSwitching = false;
		}

		Log.e("Response channel:", channel + "");
	}

	private boolean m_bGetIFrame = false;
	private int m_iVideoFPS = 0;
	private int m_iWidth = 0;
	private int m_iHeight = 0;
	private int m_iVideoBitrate = 0;
	private int audioFormat = 0;
	private boolean isAudio = false;
	private boolean isTalk = false;

	/**
	 * A timestamp of 0 leaves timeLast unset, since 0 marks "no timestamp yet".
	 */
	@Override
	public void OnVideoFrameInfo(int timeStamp) {
		timeNow = timeStamp;

		if (0 == timeLast) {
			timeLast = timeNow;
		}
	}

	/**
	 * The frame bytes are copied out because the raw buffer will be compacted and overwritten; a
	 * copy with bad bounds is silently dropped.
	 */
	@Override
	public void OnVideoPFrameData(byte[] data_Buf, int iReadBeforeIndex,
			int iFrameLen) {
		if (m_bGetIFrame) {

			if (!mSwitching)
			{
				try {
					byte[] buffer = new byte[iFrameLen];
					System.arraycopy(data_Buf, iReadBeforeIndex, buffer, 0,
							iFrameLen);

					mFrameQueue.put(EyeFrameData.FrameType.FrameP, buffer);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void OnVideoIFrameData(byte[] data_Buf, int iReadBeforeIndex,
			int iFrameLen) {
		if (mSwitching) {
			mSwitching = false;
		}

		m_bGetIFrame = true;

		try {
			byte[] iframeBuffer = new byte[iFrameLen];

			System.arraycopy(data_Buf, iReadBeforeIndex, iframeBuffer, 0,
					iFrameLen);

			mFrameQueue.put(EyeFrameData.FrameType.FrameI, iframeBuffer);
		} catch (Exception e) {
		}
	}

	/**
	 * These video values come from the last accepted stream format and are 0 before one arrives.
	 */
	public int getVideoFPS() {

		return m_iVideoFPS;
	}

	public int getVideoWidth() {
		return m_iWidth;
	}

	public int getVideoHeight() {
		return m_iHeight;
	}

	public int getVideoBit() {
		return m_iVideoBitrate;
	}

	private int samplesPerSecond;
	private int audiobitrate;
	private short waveFormat;
	private short channelNumber;
	private short blockAlign;
	private short bitsPerSample;
	private short frameInterval;
	private short audioreserve;

	/**
	 * With check mode 2 and no device information received yet, the stream is refused without
	 * teardown. Otherwise the size is checked against the previous format: it fails only when both
	 * width and height change, so 640×480 then 640×360 is accepted, while 640×480 then 1280×720
	 * raises ErrFrameInfo. Audio fields are then stored and a new decoder is created.
	 */
	@Override
	public void OnStreamFormatInfo(EyeProtocolParser.StreamDataFormat stream_format) {
		if (!isVeri && 2 == checkMode) {
			setState(TransState.TransStateErr);
			setErrCode(TransErrCode.ErrCheckModeFail);
			notifyUpdateState();
			OnUpdataVeri(-1);
			Log.e("veri", "no veri info");
		} else {
			m_iVideoFPS = stream_format.framerate;
			int videoWidth = stream_format.width;
			int videoHeight = stream_format.height;
			m_iVideoBitrate = stream_format.videobitrate;

			mFrameQueue.setFrameRate(m_iVideoFPS);
			onSocketViewSucc();

			if (0 == m_iWidth) {
				m_iWidth = videoWidth;
				m_iHeight = videoHeight;
			} else {
				if (videoWidth != m_iWidth && videoHeight != m_iHeight) {
					m_iWidth = 0;
					m_iHeight = 0;
					setTransError(TransErrCode.ErrFrameInfo);
					return;
				}
			}
			m_iWidth = videoWidth;
			m_iHeight = videoHeight;

			samplesPerSecond = stream_format.samplesPerSecond;
			audiobitrate = stream_format.audiobitrate;

			waveFormat = stream_format.waveFormat;
			channelNumber = stream_format.channelNumber;
			blockAlign = stream_format.blockAlign;
			bitsPerSample = stream_format.bitsPerSample;

			frameInterval = stream_format.frameInterval;
			audioreserve = stream_format.audioreserve;
			createAudio();
			initDecoder();

			notifyGetStreamInfo(stream_format);
		}
	}

	public void createAudio() {
	}

	/**
	 * The first 4 bytes of each audio payload are skipped; data is queued only while audio is
	 * enabled.
	 */
	@Override
	public void OnAudioData(byte[] data_Buf, int iReadBeforeIndex, int iFrameLen) {
		if (isAudio) {
			byte[] i_media_data_buff = new byte[iFrameLen - 4];

			System.arraycopy(data_Buf, iReadBeforeIndex + 4, i_media_data_buff,
					0, iFrameLen - 4);
			mAudioQuese.put(i_media_data_buff, (byte) 0);
		}
	}

	@Override
	public void TalkResponse(byte[] data_Buf, int iReadBeforeIndex) {
	}

	/**
	 * Each message is tagged with the milliseconds since the previous log call; the first call
	 * shows time since boot because mLogTime starts at 0.
	 */
	public void log(String msg) {
		long now = SystemClock.elapsedRealtime();

		Log.v("EyeSourceTransNet " + String.valueOf(now - mLogTime), msg);
		mLogTime = now;
	}

	private long mLogTime = 0;

	/**
	 * Logs the device's protocol version; a deserialization failure is printed and the response is
	 * otherwise ignored.
	 */
	@Override
	public void OnVersionInfoResponse(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_VersionInfoReponse channel_res = null;
		try {
			channel_res = TLV_V_VersionInfoReponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Log.e("versionMajor:", channel_res.versionMajor + "");
		Log.e("versionMinor:", channel_res.versionMinor + "");
		short versionMajor = channel_res.versionMajor;
		short versionMinor = channel_res.versionMinor;
	}
}
