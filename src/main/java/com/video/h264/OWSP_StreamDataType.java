package com.video.h264;

/**
 * Kinds of data a stream carries. Mixed data is video and audio together.
 */
public class OWSP_StreamDataType {
	public static final int OWSP_MIXED_DATA = 0;
}
