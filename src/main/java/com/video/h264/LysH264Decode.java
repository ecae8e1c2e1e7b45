package com.video.h264;

import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * H.264 decoder: decodes one access unit (Annex B, SPS and PPS in band) at a time with JCodec's
 * decoder and converts the picture to RGB565.
 */
public class LysH264Decode {
	private H264Decoder mDecoder = null;
	private byte[][] mPlanes = null;
	private int mPlaneWidth = 0;
	private int mPlaneHeight = 0;
	private Picture mPicture = null;

	public LysH264Decode() {
	}

	public int init() {
		destroy();
		mDecoder = new H264Decoder();
		return 0;
	}

	public void destroy() {
		if (null != mDecoder) {
			shutdownWorkers(mDecoder);
		}
		mDecoder = null;
		mPlanes = null;
		mPlaneWidth = 0;
		mPlaneHeight = 0;
		mPicture = null;
	}

	/**
	 * Decodes data[0, len). Returns len when a picture is ready, 0 when none came out, -1 on an
	 * error.
	 */
	public int DecodeOneFrameEx(byte[] data, int len) {
		if (null == mDecoder || null == data || len <= 0 || len > data.length) {
			return -1;
		}

		try {
			ByteBuffer frame = ByteBuffer.wrap(data, 0, len);

			preparePlanes(frame.duplicate());
			if (null == mPlanes) {
				// No sequence parameters seen yet: nothing can be decoded.
				return 0;
			}

			Picture picture = mDecoder.decodeFrame(frame, mPlanes);
			if (null == picture) {
				return 0;
			}

			mPicture = picture;
			return len;
		} catch (Exception e) {
			Log.e("LysH264Decode", "decode failed: " + e);
			return -1;
		}
	}

	public int GetPictureWidth() {
		if (null == mPicture) {
			return 0;
		}
		return mPicture.getCroppedWidth();
	}

	public int GetPictureHeight() {
		if (null == mPicture) {
			return 0;
		}
		return mPicture.getCroppedHeight();
	}

	/**
	 * Writes the last picture as RGB565 (2 bytes a pixel, little-endian, rows of width pixels) at
	 * the start of rgbBuffer. Returns null when there is no picture or the buffer is too small.
	 */
	public VideoFrameInfor Yuv2Rgb(ByteBuffer rgbBuffer) {
		Picture picture = mPicture;

		if (null == picture || null == rgbBuffer) {
			return null;
		}

		int width = picture.getCroppedWidth();
		int height = picture.getCroppedHeight();
		int length = width * height * 2;

		if (width <= 0 || height <= 0 || rgbBuffer.capacity() < length) {
			return null;
		}

		int startX = picture.getStartX();
		int startY = picture.getStartY();
		byte[] yPlane = picture.getPlaneData(0);
		byte[] uPlane = picture.getPlaneData(1);
		byte[] vPlane = picture.getPlaneData(2);
		int yStride = picture.getPlaneWidth(0);
		int cStride = picture.getPlaneWidth(1);
		boolean fullRange = (ColorSpace.YUV420J == picture.getColor());
		int pos = 0;

		for (int row = 0; row < height; row++) {
			int y = startY + row;
			int yRow = y * yStride;
			int cRow = (y >> 1) * cStride;

			for (int col = 0; col < width; col++) {
				int x = startX + col;
				// JCodec keeps samples as value - 128.
				int lum = yPlane[yRow + x] + 128;
				int u = uPlane[cRow + (x >> 1)];
				int v = vPlane[cRow + (x >> 1)];
				int r, g, b;

				if (fullRange) {
					int c = lum << 8;
					r = (c + 359 * v + 128) >> 8;
					g = (c - 88 * u - 183 * v + 128) >> 8;
					b = (c + 454 * u + 128) >> 8;
				} else {
					int c = 298 * (lum - 16);
					r = (c + 409 * v + 128) >> 8;
					g = (c - 100 * u - 208 * v + 128) >> 8;
					b = (c + 516 * u + 128) >> 8;
				}

				int pixel = ((clamp(r) & 0xf8) << 8) | ((clamp(g) & 0xfc) << 3) | (clamp(b) >> 3);

				rgbBuffer.put(pos++, (byte) pixel);
				rgbBuffer.put(pos++, (byte) (pixel >> 8));
			}
		}

		VideoFrameInfor info = new VideoFrameInfor();
		info.VideoWidth = width;
		info.VideoHeight = height;
		info.DecodeLength = length;
		return info;
	}

	private static int clamp(int value) {
		return (value < 0 ? 0 : (value > 255 ? 255 : value));
	}

	/**
	 * Sizes the decoder's picture planes from the first sequence parameter set in the frame.
	 */
	private void preparePlanes(ByteBuffer frame) {
		List<ByteBuffer> spsList = H264Utils.getRawSPS(frame);

		if (spsList.isEmpty()) {
			return;
		}

		SeqParameterSet sps = H264Utils.readSPS(spsList.get(0));
		int width = (sps.picWidthInMbsMinus1 + 1) << 4;
		int height = SeqParameterSet.getPicHeightInMbs(sps) << 4;

		if (null == mPlanes || width != mPlaneWidth || height != mPlaneHeight) {
			mPlanes = Picture.create(width, height, ColorSpace.YUV444).getData();
			mPlaneWidth = width;
			mPlaneHeight = height;
		}
	}

	/**
	 * JCodec's decoder starts a worker pool of its own and offers no call to end it; its threads
	 * would stay for the life of the process, one pool per decoder.
	 */
	private static void shutdownWorkers(H264Decoder decoder) {
		try {
			Field field = H264Decoder.class.getDeclaredField("tp");
			field.setAccessible(true);
			Object pool = field.get(decoder);

			if (pool instanceof ExecutorService) {
				((ExecutorService) pool).shutdown();
			}
		} catch (Exception e) {
			// Another JCodec layout: the idle daemon workers stay.
		}
	}
}
