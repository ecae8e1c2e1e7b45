package com.video.h264;

/**
 * Size of a converted picture and the number of RGB565 bytes written for it.
 */
public class VideoFrameInfor {
	public int VideoWidth = 0;
	public int VideoHeight = 0;
	public int DecodeLength = 0;
}
