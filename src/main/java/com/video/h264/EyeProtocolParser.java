package com.video.h264;

/**
 * Reads the recorder's packets (format in EyeProtocolPacker) out of the receive buffer and hands
 * each one to the callback. One call of parse consumes at most one whole packet.
 */
public class EyeProtocolParser {

	public enum ParserState {
		/** A whole packet was consumed; more may follow. */
		ParserStateSuc,
		/** The bytes left do not yet hold a whole packet. */
		ParserStateNeedData,
		/** The data was corrupt and has been dropped (ErronData was called). */
		ParserStateErr,
		/** stop() was called; nothing more is parsed until reset(). */
		ParserStateStop
	}

	public interface EyeProtocolParserCallBack {
		void ErronData();

		void OnLoginResponse(boolean loginResult);

		void OnDVSInforRequest(int channelNumber, byte[] companyIdentity,
				byte[] equipmentIdentity, byte[] equipmentName);

		void OnChannelDataResponse(boolean responseResult, byte channel);

		void OnVideoFrameInfo(int timeStamp);

		void OnVideoPFrameData(byte[] data_Buf, int iReadBeforeIndex, int iFrameLen);

		void OnVideoIFrameData(byte[] data_Buf, int iReadBeforeIndex, int iFrameLen);

		void OnStreamFormatInfo(StreamDataFormat stream_format);

		void OnAudioData(byte[] data_Buf, int iReadBeforeIndex, int iFrameLen);

		void TalkResponse(byte[] data_Buf, int iReadBeforeIndex);

		void OnVersionInfoResponse(byte[] data_Buf, int iReadBeforeIndex);
	}

	public static class StreamDataFormat {
		public int framerate;
		public int width;
		public int height;
		public int videobitrate;
		public int samplesPerSecond;
		public int audiobitrate;
		public short waveFormat;
		public short channelNumber;
		public short blockAlign;
		public short bitsPerSample;
		public short frameInterval;
		public short audioreserve;
	}

	private static final int DeviceInfoSize = 2 + EyeProtocolPacker.CompanySize
			+ EyeProtocolPacker.EquipmentIdSize + EyeProtocolPacker.EquipmentNameSize;

	private EyeProtocolParserCallBack mCallBack = null;
	private boolean mStopped = false;

	public EyeProtocolParser(EyeProtocolParserCallBack callBack) {
		if (null == callBack) {
			throw new IllegalArgumentException("no callback");
		}
		mCallBack = callBack;
	}

	/**
	 * Starts a new parse pass; a stop() of the previous pass no longer holds.
	 */
	public void reset() {
		mStopped = false;
	}

	/**
	 * Ends the current parse pass: parse returns ParserStateStop until reset().
	 */
	public void stop() {
		mStopped = true;
	}

	public ParserState parse(EyeParseParam param) {
		if (mStopped) {
			return ParserState.ParserStateStop;
		}

		byte[] buf = param.getBuffer();
		int posRead = param.getPosRead();
		int posWrite = param.getPosWrite();
		int available = posWrite - posRead;

		param.setNewPosRead(posRead);

		if (null == buf || available < EyeProtocolPacker.HeaderSize) {
			return ParserState.ParserStateNeedData;
		}

		int magic = getInt(buf, posRead);
		int type = getShort(buf, posRead + 4);
		int length = getInt(buf, posRead + 8);

		if (EyeProtocolPacker.Magic != magic || length < 0
				|| length > buf.length - EyeProtocolPacker.HeaderSize) {
			return corrupt(param);
		}

		if (available < EyeProtocolPacker.HeaderSize + length) {
			return ParserState.ParserStateNeedData;
		}

		int offset = posRead + EyeProtocolPacker.HeaderSize;

		// The packet counts as consumed before the callback runs: the callback may close the
		// source and drop the buffer.
		param.setNewPosRead(offset + length);

		if (!dispatch(type, buf, offset, length)) {
			return corrupt(param);
		}

		return ParserState.ParserStateSuc;
	}

	private ParserState corrupt(EyeParseParam param) {
		// ErronData drops the whole buffer, so reading starts again at its beginning.
		param.setNewPosRead(0);
		mCallBack.ErronData();
		return ParserState.ParserStateErr;
	}

	/**
	 * Returns false when the payload is too short for its type.
	 */
	private boolean dispatch(int type, byte[] buf, int offset, int length) {
		switch (type) {
		case EyeProtocolPacker.TypeLoginResponse:
			if (length < 1) {
				return false;
			}
			mCallBack.OnLoginResponse(0 != buf[offset]);
			break;

		case EyeProtocolPacker.TypeVersionInfo:
			if (length < TLV_V_VersionInfoReponse.SIZE) {
				return false;
			}
			mCallBack.OnVersionInfoResponse(buf, offset);
			break;

		case EyeProtocolPacker.TypeDeviceInfo: {
			if (length < DeviceInfoSize) {
				return false;
			}
			int channelNumber = getShort(buf, offset);
			int pos = offset + 2;
			byte[] company = copy(buf, pos, EyeProtocolPacker.CompanySize);
			pos += EyeProtocolPacker.CompanySize;
			byte[] equipmentId = copy(buf, pos, EyeProtocolPacker.EquipmentIdSize);
			pos += EyeProtocolPacker.EquipmentIdSize;
			byte[] equipmentName = copy(buf, pos, EyeProtocolPacker.EquipmentNameSize);
			// The channel names that may follow have no place in the callback.
			mCallBack.OnDVSInforRequest(channelNumber, company, equipmentId, equipmentName);
			break;
		}

		case EyeProtocolPacker.TypeChannelResponse:
			if (length < 2) {
				return false;
			}
			mCallBack.OnChannelDataResponse(0 != buf[offset], buf[offset + 1]);
			break;

		case EyeProtocolPacker.TypeStreamFormat: {
			if (length < EyeProtocolPacker.StreamFormatSize) {
				return false;
			}
			StreamDataFormat format = new StreamDataFormat();
			format.framerate = getInt(buf, offset);
			format.width = getInt(buf, offset + 4);
			format.height = getInt(buf, offset + 8);
			format.videobitrate = getInt(buf, offset + 12);
			format.samplesPerSecond = getInt(buf, offset + 16);
			format.audiobitrate = getInt(buf, offset + 20);
			format.waveFormat = (short) getShort(buf, offset + 24);
			format.channelNumber = (short) getShort(buf, offset + 26);
			format.blockAlign = (short) getShort(buf, offset + 28);
			format.bitsPerSample = (short) getShort(buf, offset + 30);
			format.frameInterval = (short) getShort(buf, offset + 32);
			format.audioreserve = (short) getShort(buf, offset + 34);
			mCallBack.OnStreamFormatInfo(format);
			break;
		}

		case EyeProtocolPacker.TypeVideoIFrame:
		case EyeProtocolPacker.TypeVideoPFrame:
			if (length <= 4) {
				return false;
			}
			mCallBack.OnVideoFrameInfo(getInt(buf, offset));
			if (EyeProtocolPacker.TypeVideoIFrame == type) {
				mCallBack.OnVideoIFrameData(buf, offset + 4, length - 4);
			} else {
				mCallBack.OnVideoPFrameData(buf, offset + 4, length - 4);
			}
			break;

		case EyeProtocolPacker.TypeAudioData:
			if (length < 4) {
				return false;
			}
			mCallBack.OnAudioData(buf, offset, length);
			break;

		case EyeProtocolPacker.TypeTalkResponse:
			mCallBack.TalkResponse(buf, offset);
			break;

		default:
			// PTZ acknowledgements and unknown packets carry nothing the player uses.
			break;
		}

		return true;
	}

	private static byte[] copy(byte[] buf, int offset, int len) {
		byte[] out = new byte[len];
		System.arraycopy(buf, offset, out, 0, len);
		return out;
	}

	private static int getInt(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
				| ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	private static int getShort(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
	}
}
