/*
 * Buffers audio frames in first-in first-out order; put silently ignores null data, and get
 * withholds frames until the backlog exceeds 30.
 */
package com.video.h264;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class EyeAudioDataQueue 
{
	private LinkedList<AudioData> mQueue = null;
	private int QueueId = 0;

	public EyeAudioDataQueue()
	{
		this.mQueue = new LinkedList<AudioData>();
	}

	/**
	 * Returns the same value as getQueueId.
	 */
	public int QueueId(){
		return QueueId;
	}
	
	public void setQueueId(int mQueueId){
		this.QueueId = mQueueId;
	}
	
	public int getQueueId(){
		return QueueId;
	}

	public void put(byte[] frameData,byte channelId)
	{
		if (null == frameData)
		{
			return;
		}

		AudioData	frame	= new AudioData(frameData,channelId);

		this.mQueue.add(frame);	
	}
	
	/**
	 * Example: with 31 frames queued, one is removed and returned, leaving 30, so the next call
	 * returns null until another put arrives.
	 */
	public AudioData get()
	{
		// Hand out frames only once more than 30 are buffered
		if(this.mQueue.size()<=30){
			return null;
		}
		AudioData frame = null;
		try
		{
			frame = this.mQueue.removeFirst();
		}
		catch (NoSuchElementException exp)
		{
			return null;
		}

		return frame;
	}
	
	public void clear()
	{
		this.mQueue.clear();
	}
	
	public int size()
	{
		return this.mQueue.size();	
	}
}
