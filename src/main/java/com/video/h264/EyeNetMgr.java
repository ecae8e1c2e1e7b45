package com.video.h264;

import android.os.Handler;
import android.util.Log;

import syririo.device.EyeDeviceInfo;
import syririo.util.EyeBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds one socket per source ident. Each socket connects, reads and writes on its own threads;
 * received bytes are appended to the source's EyeBuffer and events go to the source's Handler:
 *
 * <pre>
 *   what 257            connected
 *   what 256, arg1 257  connection failed
 *   what 256, arg1 258  reading failed or the device closed the connection
 *   what 256, arg1 259  writing failed
 *   what 256, arg1 260  the device sent nothing for ReadTimeout ms: reconnect
 * </pre>
 *
 * Sockets are keyed by the ident object the transport owns, since a channel switch changes that
 * ident in place.
 */
public class EyeNetMgr {
	public static final int MsgSocketError = 256;
	public static final int MsgSocketConnected = 257;

	public static final int ErrConnect = 257;
	public static final int ErrRead = 258;
	public static final int ErrWrite = 259;
	public static final int ErrReconnect = 260;

	private static final int ConnectTimeout = 5000;
	private static final int ReadTimeout = 15000;
	private static final int ReadSize = 8192;

	private static EyeNetMgr mInstance = null;

	private final Map<SourceIdentNet, SocketConn> mConns = new IdentityHashMap<SourceIdentNet, SocketConn>();

	private EyeNetMgr() {
	}

	public static synchronized EyeNetMgr getInstance() {
		if (null == mInstance) {
			mInstance = new EyeNetMgr();
		}
		return mInstance;
	}

	/**
	 * Connects the ident's socket to the device's host and port, replacing any socket the ident
	 * had. connTimes is the number of connection attempts (at least one).
	 */
	public void postSocketReq(SourceIdentNet ident, EyeDeviceInfo info, Handler handler,
			EyeBuffer rawBuffer, int connTimes) {
		if (null == ident || null == handler || null == rawBuffer) {
			return;
		}

		SocketConn conn = new SocketConn(ident, info, handler, rawBuffer, Math.max(1, connTimes));
		SocketConn old;

		synchronized (mConns) {
			old = mConns.put(ident, conn);
		}

		if (null != old) {
			old.close();
		}
		conn.start();
	}

	public void postSocketClose(SourceIdentNet ident) {
		SocketConn conn;

		synchronized (mConns) {
			conn = mConns.remove(ident);
		}

		if (null != conn) {
			conn.close();
		}
	}

	/**
	 * Queues the packet for the ident's socket; packets go out in the order posted.
	 */
	public void postSocketWrite(SourceIdentNet ident, byte[] data, boolean flag) {
		SocketConn conn = getConn(ident);

		if (null != conn && null != data) {
			conn.write(data);
		}
	}

	/**
	 * Stores an update code and value for the ident's socket. The transport posts (17, 0) once it
	 * is connected; the values are kept with the socket and change nothing in how it works.
	 */
	public void postSocketUpdate(SourceIdentNet ident, int a, int b) {
		SocketConn conn = getConn(ident);

		if (null != conn) {
			conn.mUpdateCode = a;
			conn.mUpdateValue = b;
		}
	}

	private SocketConn getConn(SourceIdentNet ident) {
		synchronized (mConns) {
			return mConns.get(ident);
		}
	}

	private static class SocketConn {
		private final SourceIdentNet mIdent;
		private final String mHost;
		private final int mPort;
		private final Handler mHandler;
		private final EyeBuffer mBuffer;
		private final int mConnTimes;
		private final LinkedBlockingQueue<byte[]> mWriteQueue = new LinkedBlockingQueue<byte[]>();

		private volatile boolean mClosed = false;
		private volatile Socket mSocket = null;
		private Thread mReadThread = null;
		private Thread mWriteThread = null;

		volatile int mUpdateCode = 0;
		volatile int mUpdateValue = 0;

		SocketConn(SourceIdentNet ident, EyeDeviceInfo info, Handler handler, EyeBuffer buffer,
				int connTimes) {
			mIdent = ident;
			mHost = (null == info ? null : info.getHost());
			mPort = (null == info ? 0 : info.getPort());
			mHandler = handler;
			mBuffer = buffer;
			mConnTimes = connTimes;
		}

		void start() {
			mReadThread = new Thread(new Runnable() {
				public void run() {
					runSocket();
				}
			}, "EyeNetMgr-" + mIdent);
			mReadThread.setDaemon(true);
			mReadThread.start();
		}

		void write(byte[] data) {
			if (!mClosed) {
				mWriteQueue.offer(data);
			}
		}

		void close() {
			mClosed = true;

			Socket socket = mSocket;
			if (null != socket) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}

			Thread writeThread = mWriteThread;
			if (null != writeThread) {
				writeThread.interrupt();
			}
			if (null != mReadThread) {
				mReadThread.interrupt();
			}
		}

		private void post(int what, int arg1) {
			if (!mClosed) {
				mHandler.sendMessage(mHandler.obtainMessage(what, arg1, 0));
			}
		}

		private void runSocket() {
			Socket socket = connect();

			if (null == socket) {
				post(MsgSocketError, ErrConnect);
				return;
			}

			mSocket = socket;
			if (mClosed) {
				closeQuietly(socket);
				return;
			}

			mWriteThread = new Thread(new Runnable() {
				public void run() {
					runWrite();
				}
			}, "EyeNetMgr-write-" + mIdent);
			mWriteThread.setDaemon(true);
			mWriteThread.start();

			post(MsgSocketConnected, 0);
			runRead(socket);
		}

		private Socket connect() {
			if (null == mHost || mHost.length() == 0 || mPort <= 0 || mPort > 0xffff) {
				Log.e("EyeNetMgr", "no device address for " + mIdent);
				return null;
			}

			for (int i = 0; i < mConnTimes && !mClosed; i++) {
				Socket socket = new Socket();

				try {
					socket.connect(new InetSocketAddress(mHost, mPort), ConnectTimeout);
					socket.setTcpNoDelay(true);
					socket.setSoTimeout(ReadTimeout);
					return socket;
				} catch (IOException e) {
					Log.e("EyeNetMgr", "connect " + mHost + ":" + mPort + " failed: " + e);
					closeQuietly(socket);
				}
			}

			return null;
		}

		private void runRead(Socket socket) {
			byte[] chunk = new byte[ReadSize];

			try {
				InputStream in = socket.getInputStream();

				while (!mClosed) {
					int n = in.read(chunk);

					if (n < 0) {
						post(MsgSocketError, ErrRead);
						break;
					}

					int offset = 0;

					while (offset < n && !mClosed) {
						int count = mBuffer.write(chunk, offset, n - offset);

						offset += count;
						if (0 == count) {
							// Full: wait for the parser to consume.
							Thread.sleep(2);
						}
					}
				}
			} catch (SocketTimeoutException e) {
				post(MsgSocketError, ErrReconnect);
			} catch (IOException e) {
				post(MsgSocketError, ErrRead);
			} catch (InterruptedException e) {
			} finally {
				closeQuietly(socket);
				Thread writeThread = mWriteThread;
				if (null != writeThread) {
					writeThread.interrupt();
				}
			}
		}

		private void runWrite() {
			try {
				OutputStream out = mSocket.getOutputStream();

				while (!mClosed) {
					byte[] data = mWriteQueue.poll(500, TimeUnit.MILLISECONDS);

					if (null != data) {
						out.write(data);
						out.flush();
					}
				}
			} catch (IOException e) {
				post(MsgSocketError, ErrWrite);
			} catch (InterruptedException e) {
			}
		}

		private static void closeQuietly(Socket socket) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
