package com.video.h264;

/**
 * Kinds of stream a source can be asked for: the live main stream or a recorded (video on demand)
 * stream.
 */
public class OWSP_StreamType {
	public static final int OWSP_STREAM_MAIN = 0;
	public static final int OWSP_STREAM_VOD = 1;
}
