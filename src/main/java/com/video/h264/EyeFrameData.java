/*
 * Pairs a frame's raw bytes with an I-frame or P-frame tag, and reports its size without requiring
 * callers to handle a null array.
 */
package com.video.h264;

public class EyeFrameData 
{
	private FrameType	mType		= FrameType.FrameP;
	private byte[]		mFrameData	= null;

	public EyeFrameData(FrameType type, byte[] frameData)
	{
		this.mType		= type;
		this.mFrameData	= frameData;
	}
	public FrameType getType()
	{
		return mType;
	}

	public byte[] getFrameData()
	{
		return mFrameData;
	}

	public int getSize()
	{
		// A null array counts as size zero rather than throwing.
		return (null == mFrameData ? 0 : mFrameData.length);
	}

	public boolean isFrameI()
	{
		return	(mType == FrameType.FrameI);
	}

	public enum FrameType
	{
		FrameI, FrameP
	}
}
