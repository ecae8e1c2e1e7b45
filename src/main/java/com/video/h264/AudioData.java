/*
 * Holds one audio frame's bytes with its channel id; getSize reports 0 instead of failing when the
 * byte array is null.
 */
package com.video.h264;

public class AudioData 
{
	private byte[]	mFrameData	= null;
	private byte mChannelId = 0;

	public AudioData(byte[] frameData,byte channelId)
	{
		this.mFrameData	= frameData;
		this.mChannelId = channelId;
	}

	public byte[] getFrameData()
	{
		return mFrameData;
	}

	public byte getChannelId()
	{
		return mChannelId;
	}
	
	public int getSize()
	{
		return (null == mFrameData ? 0 : mFrameData.length);
	}
}
