package syririo.mp4;

/**
 * Looks at H.264 NAL units (with or without their start code) and keeps the latest sequence and
 * picture parameter sets (SPS, PPS), which an MP4 file needs to describe the stream.
 */
public class H264HeaderParser {
	public static final int NalSlice = 1;
	public static final int NalIdrSlice = 5;
	public static final int NalSps = 7;
	public static final int NalPps = 8;

	private byte[] mSps = null;
	private byte[] mPps = null;

	public H264HeaderParser() {
	}

	public void Clear() {
		mSps = null;
		mPps = null;
	}

	/**
	 * Returns the type of the NAL unit in buf[offset, offset+len) (-1 when there is none) and keeps
	 * it when it is an SPS or PPS.
	 */
	public int Parse(byte[] buf, int offset, int len) {
		int start = skipStartCode(buf, offset, len);

		if (start < 0) {
			return -1;
		}

		int end = offset + len;
		// Trailing zero bytes belong to the next start code, not to this unit.
		while (end > start + 1 && 0 == buf[end - 1]) {
			end--;
		}

		int type = buf[start] & 0x1f;

		if (NalSps == type || NalPps == type) {
			byte[] unit = new byte[end - start];
			System.arraycopy(buf, start, unit, 0, unit.length);

			if (NalSps == type) {
				mSps = unit;
			} else {
				mPps = unit;
			}
		}

		return type;
	}

	public boolean HasHeader() {
		return (null != mSps && null != mPps);
	}

	/**
	 * The SPS without start code, or null.
	 */
	public byte[] GetSps() {
		return mSps;
	}

	/**
	 * The PPS without start code, or null.
	 */
	public byte[] GetPps() {
		return mPps;
	}

	/**
	 * Index of the NAL header byte after an optional 00 00 01 or 00 00 00 01, or -1.
	 */
	private static int skipStartCode(byte[] buf, int offset, int len) {
		if (null == buf || len <= 0 || offset < 0 || offset + len > buf.length) {
			return -1;
		}

		int pos = offset;
		int end = offset + len;
		int zeros = 0;

		while (pos < end && 0 == buf[pos]) {
			zeros++;
			pos++;
		}

		if (zeros > 0) {
			if (zeros < 2 || pos >= end || 1 != buf[pos]) {
				return -1;
			}
			pos++;
		}

		return (pos < end ? pos : -1);
	}
}
