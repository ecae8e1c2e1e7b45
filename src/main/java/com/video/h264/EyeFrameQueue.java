package com.video.h264;

import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class EyeFrameQueue 
{
	private static final int	DefFrameRate			= 15;
	private static final int	DropDuration			= 2000;
	private static final int	MaxFrameCount			= 50;

	private LinkedList<EyeFrameData>	mQueue	= null;

	private EyeFrameData mFirstFrameI	= null;
	private EyeFrameData mLastFrameI	= null;

	private int		mFrameRate			= DefFrameRate;
	private long	mDecodeStamp		= 0;
	private int		mDecodedCount		= 0;
	
	public EyeFrameQueue()
	{
		this.mQueue = new LinkedList<EyeFrameData>();
	}

	/**
	 * Drops frames up to the next I frame while decoding lags behind real time
	 * by at least DropDuration ms or the queue holds more than MaxFrameCount frames.
	 */
	public void dropFrame()
	{
		if(0 == this.mDecodeStamp)
		{
			this.mDecodeStamp = SystemClock.elapsedRealtime();
			this.mDecodedCount = 0;
			return;
		}

		int frameCount = this.mQueue.size();
		if(frameCount <= 0)
		{
			return;
		}

		boolean doDropped = false;

		long nowStamp		= SystemClock.elapsedRealtime();
		long timeDuration	= (nowStamp - mDecodeStamp);
		// Example: 30 decoded frames at 15 fps should take 2000 ms; if 4500 ms have passed,
		// duration is 2500, which reaches DropDuration.
		long frameDuration	= ((mDecodedCount * 1000) / mFrameRate);
		long duration		= (timeDuration - frameDuration);
		
		while (duration >= DropDuration || frameCount > MaxFrameCount)
		{
			Log.v("EyeFrameQueue","dropFrame");
			doDropped = true;
			
			int droppedCount = this.dropToNextFrameI();
			if (droppedCount <= 0)
			{
				break;
			}

			// Credits the skipped frames as elapsed playback; dropping 15 frames at 15 fps removes
			// 1000 ms of lag.
			long df = (droppedCount * 1000)	/ this.mFrameRate;
			duration		-= df;
			this.mDecodeStamp += df;			
			frameCount = this.mQueue.size();
		}

		if (doDropped)
		{
			// Restarts the clock after any drop so that later lag is measured from this moment.
			this.mDecodeStamp = nowStamp;
			this.mDecodedCount = 0;
		}
		
	}

	public int size()
	{
		return	this.mQueue.size();
	}

	public void put(EyeFrameData.FrameType type, byte[] frameData)
	{
		if (null == frameData)
		{
			return;
		}

		EyeFrameData	frame	= new EyeFrameData(type, frameData);

		this.mQueue.add(frame);

		if (type == EyeFrameData.FrameType.FrameI)
		{
			if (null == this.mFirstFrameI)
			{
				this.mFirstFrameI	= frame;
			}

			this.mLastFrameI = frame;
		}	
	}

	public EyeFrameData get()
	{
		int count = this.mQueue.size();
		if (count <= 0)
		{
			return	null;
		}
		
		EyeFrameData frame = this.mQueue.removeFirst();
		if(null == frame)
		{
			return	null;
		}

		if (frame == this.mLastFrameI)
		{
			this.mLastFrameI = null;
			this.mFirstFrameI = null;
		}
		else if (frame == this.mFirstFrameI)
		{
			this.resetFirstFrameI();
		}	

		++this.mDecodedCount;

		return frame;
	}

	public void setFrameRate(int val)
	{
		this.mFrameRate = val;
		// A non-positive rate falls back to 15, which keeps the divisions by mFrameRate here and
		// in dropFrame off zero.
		if (this.mFrameRate <= 0)
		{
			this.mFrameRate = DefFrameRate;
		}
	}

	public int getFrameDelayMills()
	{
		assert (this.mFrameRate > 0);

		// Example: 15 fps gives 66 ms.
		return	(1000 / this.mFrameRate);
	}

	public void clear()
	{
		this.mLastFrameI	= null;
		this.mFirstFrameI	= null;

		this.mQueue.clear();

		this.mFrameRate		= DefFrameRate;
		this.mDecodedCount	= 0;
		this.mDecodeStamp	= 0;
	}

	public int dropToNextFrameI()
	{
		if (null == this.mFirstFrameI)
		{
			return 0;
		}

		int c = this.mQueue.indexOf(this.mFirstFrameI);
		if (0 == c)
		{
			if(this.mFirstFrameI == this.mLastFrameI)
			{
				return 0;
			}
			this.mQueue.removeFirst();
			c = this.resetFirstFrameI();
		}

		for (int i = 0; i < c; ++i)
		{
			this.mQueue.removeFirst();
		}	

		return	c;		
	}

	public int dropToLastFrameI()
	{
		if (null == this.mLastFrameI)
		{
			return	0;
		}

		int	c	= this.mQueue.indexOf(this.mLastFrameI);
		if (0 == c)
		{
			return	0;
		}

		c	= this.mQueue.indexOf(this.mLastFrameI);
		for (int i = 0; i < c; ++i)
		{
			this.mQueue.removeFirst();
		}

		this.mFirstFrameI	= this.mLastFrameI;

		return c;	
	}

	/**
	 * Looks up the first I frame in the queue and returns its index.
	 */
	private int	resetFirstFrameI()
	{
		int c = -1;

		this.mFirstFrameI = null;

		Iterator<EyeFrameData> iter = this.mQueue.iterator();
		while (iter.hasNext())
		{
			++c;
			EyeFrameData frame	= iter.next();

			if(frame.getType() == EyeFrameData.FrameType.FrameI)
			{
				this.mFirstFrameI	= frame;
					break;
			}
		}

		return	c;	
	}
}
