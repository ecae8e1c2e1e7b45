package com.video.h264;

/**
 * One parse step over buffer[posRead, posWrite). The parser moves newPosRead past what it
 * consumed.
 */
public class EyeParseParam {
	private byte[] mBuffer;
	private int mPosRead;
	private int mPosWrite;
	private int mNewPosRead;

	public EyeParseParam(byte[] buffer, int posRead, int posWrite) {
		mBuffer = buffer;
		mPosRead = posRead;
		mPosWrite = posWrite;
		mNewPosRead = posRead;
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	public int getPosRead() {
		return mPosRead;
	}

	public int getPosWrite() {
		return mPosWrite;
	}

	public int getNewPosRead() {
		return mNewPosRead;
	}

	public void setNewPosRead(int newPosRead) {
		mNewPosRead = newPosRead;
	}
}
