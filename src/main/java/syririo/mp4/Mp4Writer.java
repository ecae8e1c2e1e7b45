package syririo.mp4;

import android.util.Log;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes an H.264 stream into an MP4 file through JCodec's MP4 muxer. Samples arrive one NAL unit
 * at a time, each with its start code; the unit flagged endOfFrame closes the frame. Frames before
 * the first I frame are left out, since nothing could decode them. Frames are timed by the frame
 * duration given to AddVideoTrack.
 */
public class Mp4Writer {
	private FileChannelWrapper mChannel = null;
	private MP4Muxer mMuxer = null;
	private MuxerTrack mTrack = null;
	private H264HeaderParser mHeader = new H264HeaderParser();
	private ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
	private boolean mFrameHasSps = false;
	private boolean mFrameHasPps = false;

	private int mTimeScale = 1000;
	private int mFrameDuration = 66;
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mTrackAdded = false;
	private boolean mWriting = false;
	private boolean mGotIFrame = false;
	private long mFrameCount = 0;

	public Mp4Writer() {
	}

	public boolean IsOpen() {
		return (null != mMuxer);
	}

	/**
	 * Creates the file at path. Returns 0 on success, -1 otherwise.
	 */
	public int Create(String path) {
		Close();

		if (null == path) {
			return -1;
		}

		try {
			mChannel = NIOUtils.writableChannel(new File(path));
			mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
		} catch (IOException e) {
			Log.e("Mp4Writer", "create " + path + " failed: " + e);
			Close();
			return -1;
		}

		mHeader.Clear();
		mFrame.reset();
		mFrameHasSps = false;
		mFrameHasPps = false;
		mTrack = null;
		mTrackAdded = false;
		mWriting = false;
		mGotIFrame = false;
		mFrameCount = 0;
		return 0;
	}

	/**
	 * The video track: timeScale units a second, frameDuration units a frame, picture size (a size
	 * of 0 is taken from the stream's SPS). The last argument is not used.
	 */
	public void AddVideoTrack(int timeScale, int frameDuration, short width, short height, byte b) {
		mTimeScale = (timeScale > 0 ? timeScale : 1000);
		mFrameDuration = (frameDuration > 0 ? frameDuration : mTimeScale / 15);
		mWidth = width;
		mHeight = height;
		mTrackAdded = true;
	}

	public void BeginWrite() {
		mWriting = (null != mMuxer && mTrackAdded);
	}

	/**
	 * Adds one NAL unit buf[offset, offset+len), start code included, to the current frame. The
	 * time stamp and duration are not used: frames follow each other at the track's frame
	 * duration.
	 */
	public void WriteVideoSample(byte[] buf, int offset, int len, long timeStamp, boolean isIFrame,
			boolean endOfFrame, int duration) {
		if (!mWriting || null == buf || len <= 0 || offset < 0 || offset + len > buf.length) {
			return;
		}

		int type = mHeader.Parse(buf, offset, len);

		if (H264HeaderParser.NalSps == type) {
			mFrameHasSps = true;
		} else if (H264HeaderParser.NalPps == type) {
			mFrameHasPps = true;
		}

		if (type >= 0) {
			if (!startsWithStartCode(buf, offset, len)) {
				mFrame.write(StartCode, 0, StartCode.length);
			}
			mFrame.write(buf, offset, len);
		}

		if (endOfFrame) {
			try {
				writeFrame(isIFrame);
			} catch (IOException e) {
				Log.e("Mp4Writer", "write failed: " + e);
			}
			mFrame.reset();
			mFrameHasSps = false;
			mFrameHasPps = false;
		}
	}

	public void FinishWrite() {
		if (null != mMuxer && null != mTrack) {
			try {
				mMuxer.finish();
			} catch (IOException e) {
				Log.e("Mp4Writer", "finish failed: " + e);
			}
		}
		mWriting = false;
	}

	public void Close() {
		mWriting = false;
		mMuxer = null;
		mTrack = null;
		if (null != mChannel) {
			NIOUtils.closeQuietly(mChannel);
			mChannel = null;
		}
	}

	private static final byte[] StartCode = { 0, 0, 0, 1 };

	private void writeFrame(boolean isIFrame) throws IOException {
		if (mFrame.size() == 0) {
			return;
		}

		if (!mGotIFrame) {
			if (!isIFrame || !mHeader.HasHeader()) {
				return;
			}
			mGotIFrame = true;
		}

		ByteArrayOutputStream frame = mFrame;

		if (isIFrame && (!mFrameHasSps || !mFrameHasPps) && mHeader.HasHeader()) {
			// The muxer gathers the parameter sets from the I frames; give it the ones kept.
			frame = new ByteArrayOutputStream();
			frame.write(StartCode, 0, StartCode.length);
			frame.write(mHeader.GetSps(), 0, mHeader.GetSps().length);
			frame.write(StartCode, 0, StartCode.length);
			frame.write(mHeader.GetPps(), 0, mHeader.GetPps().length);
			mFrame.writeTo(frame);
		}

		if (null == mTrack) {
			mTrack = mMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
					trackSize(), ColorSpace.YUV420J));
		}

		ByteBuffer data = ByteBuffer.wrap(frame.toByteArray());
		Packet packet = Packet.createPacket(data, mFrameCount * mFrameDuration, mTimeScale,
				mFrameDuration, mFrameCount, isIFrame ? Packet.FrameType.KEY
						: Packet.FrameType.INTER, null);

		mTrack.addFrame(packet);
		mFrameCount++;
	}

	private Size trackSize() {
		if (mWidth > 0 && mHeight > 0) {
			return new Size(mWidth, mHeight);
		}

		byte[] sps = mHeader.GetSps();

		try {
			return org.jcodec.codecs.h264.H264Utils.getPicSize(org.jcodec.codecs.h264.H264Utils
					.readSPS(ByteBuffer.wrap(sps, 1, sps.length - 1)));
		} catch (Exception e) {
			return new Size(mWidth, mHeight);
		}
	}

	private static boolean startsWithStartCode(byte[] buf, int offset, int len) {
		return (len >= 3 && 0 == buf[offset] && 0 == buf[offset + 1]
				&& (1 == buf[offset + 2] || (len >= 4 && 0 == buf[offset + 2] && 1 == buf[offset + 3])));
	}
}
