package syririo.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Receive buffer shared by the socket thread (which appends at posWrite) and the parsing thread
 * (which consumes from posRead). The bytes waiting to be parsed are array()[posRead, posWrite).
 * Appending, compacting and clearing happen under the buffer's lock; the positions are volatile so
 * the parsing side sees the bytes appended before a new posWrite.
 */
public class EyeBuffer {
	private final byte[] mBuffer;
	private final ReentrantLock mLock = new ReentrantLock();
	private volatile int mPosRead = 0;
	private volatile int mPosWrite = 0;

	public EyeBuffer(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException("capacity " + capacity);
		}
		mBuffer = new byte[capacity];
	}

	public int capacity() {
		return mBuffer.length;
	}

	/**
	 * True when consumed bytes sit at the front and either nothing is left to parse or the free
	 * space behind posWrite has shrunk below half the buffer.
	 */
	public boolean needCompact() {
		int posRead = mPosRead;
		int posWrite = mPosWrite;

		if (posRead <= 0) {
			return false;
		}

		return (posRead >= posWrite || posWrite > (mBuffer.length >> 1));
	}

	public void lock() {
		mLock.lock();
	}

	public void unlock() {
		mLock.unlock();
	}

	/**
	 * Moves the unparsed bytes to the front of the array.
	 */
	public void compact() {
		mLock.lock();
		try {
			int posRead = mPosRead;
			int left = mPosWrite - posRead;

			if (left > 0 && posRead > 0) {
				System.arraycopy(mBuffer, posRead, mBuffer, 0, left);
			}
			if (left < 0) {
				left = 0;
			}
			mPosWrite = left;
			mPosRead = 0;
		} finally {
			mLock.unlock();
		}
	}

	public int posRead() {
		return mPosRead;
	}

	public int posWrite() {
		return mPosWrite;
	}

	/**
	 * The position is kept between 0 and posWrite.
	 */
	public void setPosRead(int pos) {
		int posWrite = mPosWrite;

		if (pos < 0) {
			pos = 0;
		} else if (pos > posWrite) {
			pos = posWrite;
		}
		mPosRead = pos;
	}

	public byte[] array() {
		return mBuffer;
	}

	/**
	 * Drops every byte held, parsed or not.
	 */
	public void clear() {
		mLock.lock();
		try {
			mPosRead = 0;
			mPosWrite = 0;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Appends as many of the given bytes as fit behind posWrite and returns that count (0 when the
	 * buffer is full).
	 */
	public int write(byte[] data, int offset, int len) {
		mLock.lock();
		try {
			int posWrite = mPosWrite;
			int count = Math.min(len, mBuffer.length - posWrite);

			if (count <= 0) {
				return 0;
			}
			System.arraycopy(data, offset, mBuffer, posWrite, count);
			mPosWrite = posWrite + count;
			return count;
		} finally {
			mLock.unlock();
		}
	}
}
