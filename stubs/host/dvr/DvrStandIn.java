/*
 * DvrStandIn: a plain stand-in for the camera recorder (a DVR, a device on the network) that the
 * live video connects to. It is not the real recorder and holds nothing of it: it speaks the
 * app's own packet format (com.video.h264.EyeProtocolPacker), checks the user and password it is
 * given, reports its channels, and streams the asked channel as H.264 I and P frames that it
 * encodes with JCodec from a simple moving picture of its own. It listens on 127.0.0.1 only.
 *
 * The picture of channel n: the upper two thirds show a bar in channelColor(n) moving to the
 * right over a dark grey ground; the lower third is filled with channelColor(n).
 */
package dvr;

import com.video.h264.EyeProtocolPacker;
import com.video.h264.EyeRemoteCommand;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DvrStandIn implements Closeable {
	public static final int DefaultWidth = 320;
	public static final int DefaultHeight = 240;
	public static final int DefaultFrameRate = 10;

	/** The player's receive buffer holds 36864 bytes; a packet must fit in it. */
	public static final int MaxPacketSize = 36864;

	public static final String Company = "StandIn";
	public static final String EquipmentId = "DVR-STANDIN-0001";
	public static final String EquipmentName = "DvrStandIn";
	public static final int VersionMajor = 1;
	public static final int VersionMinor = 0;

	private static final int[] Palette = { 0xE02020, 0x20C020, 0x2040E0, 0xE0E020, 0xE020E0,
			0x20E0E0, 0xF08020, 0x8040C0 };
	private static final int Ground = 0x303030;

	private final String mUser;
	private final String mPassword;
	private final String[] mChannelNames;
	private int mWidth = DefaultWidth;
	private int mHeight = DefaultHeight;
	private int mFrameRate = DefaultFrameRate;
	private volatile int mFormatWidth = DefaultWidth;
	private volatile int mFormatHeight = DefaultHeight;

	private ServerSocket mServer = null;
	private Thread mAcceptThread = null;
	private volatile boolean mClosed = false;

	private final List<Connection> mConnections = new CopyOnWriteArrayList<Connection>();
	private final List<EyeRemoteCommand> mPtzCommands = new CopyOnWriteArrayList<EyeRemoteCommand>();
	private final List<Integer> mChannelSwitches = new CopyOnWriteArrayList<Integer>();
	private final List<Integer> mStreamedChannels = new CopyOnWriteArrayList<Integer>();
	private final AtomicInteger mConnectionCount = new AtomicInteger();
	private final AtomicInteger mFailedLoginCount = new AtomicInteger();
	private final AtomicLong mFramesSent = new AtomicLong();

	/**
	 * A recorder with one channel per name (at least one), accepting this user and password.
	 */
	public DvrStandIn(String user, String password, String... channelNames) {
		if (null == channelNames || channelNames.length == 0) {
			throw new IllegalArgumentException("a recorder has at least one channel");
		}
		mUser = user;
		mPassword = password;
		mChannelNames = channelNames.clone();
	}

	/**
	 * Listens on 127.0.0.1:port; port 0 takes a free port (see getPort).
	 */
	public synchronized DvrStandIn start(int port) throws IOException {
		if (null != mServer) {
			throw new IllegalStateException("already started");
		}
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		mAcceptThread = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "DvrStandIn-accept");
		mAcceptThread.setDaemon(true);
		mAcceptThread.start();
		return this;
	}

	public int getPort() {
		ServerSocket server = mServer;
		return (null == server ? -1 : server.getLocalPort());
	}

	public String getHost() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public String getUser() {
		return mUser;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * The names as a device record keeps them: each followed by '|'.
	 */
	public String getChannelNameList() {
		StringBuilder sb = new StringBuilder();
		for (String name : mChannelNames) {
			sb.append(name).append('|');
		}
		return sb.toString();
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/** The picture size the stream format announces from now on; the pictures keep their own. */
	public void setFormatSize(int width, int height) {
		mFormatWidth = width;
		mFormatHeight = height;
	}

	/** PTZ commands received, in order. */
	public List<EyeRemoteCommand> getPtzCommands() {
		return new ArrayList<EyeRemoteCommand>(mPtzCommands);
	}

	/** Destination channels (0-based) of the channel switches received, in order. */
	public List<Integer> getChannelSwitches() {
		return new ArrayList<Integer>(mChannelSwitches);
	}

	/** Channels (0-based) whose stream was started, at login or by a switch, in order. */
	public List<Integer> getStreamedChannels() {
		return new ArrayList<Integer>(mStreamedChannels);
	}

	public int getConnectionCount() {
		return mConnectionCount.get();
	}

	public int getOpenConnectionCount() {
		return mConnections.size();
	}

	public int getFailedLoginCount() {
		return mFailedLoginCount.get();
	}

	public long getFramesSent() {
		return mFramesSent.get();
	}

	/** The RGB colour (0xRRGGBB) that marks a channel's picture. */
	public static int channelColor(int channel) {
		return Palette[Math.abs(channel) % Palette.length];
	}

	/** Top row of the band filled with the channel colour. */
	public int getColorBandTop() {
		return (mHeight * 2 / 3) & ~15;
	}

	@Override
	public void close() {
		mClosed = true;
		ServerSocket server = mServer;
		if (null != server) {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
		for (Connection conn : mConnections) {
			conn.close();
		}
		Thread accept = mAcceptThread;
		if (null != accept) {
			try {
				accept.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void acceptLoop() {
		while (!mClosed) {
			try {
				Socket socket = mServer.accept();
				if (mClosed) {
					socket.close();
					break;
				}
				mConnectionCount.incrementAndGet();
				Connection conn = new Connection(socket);
				mConnections.add(conn);
				conn.start();
			} catch (IOException e) {
				if (!mClosed) {
					System.err.println("DvrStandIn: accept failed: " + e);
				}
				break;
			}
		}
	}

	/**
	 * One player connection: its own thread reads requests, a second one streams after login.
	 */
	private class Connection {
		private final Socket mSocket;
		private final OutputStream mOut;
		private final DataInputStream mIn;
		private volatile boolean mConnClosed = false;
		private volatile int mChannel = -1;
		private final AtomicInteger mPendingSwitch = new AtomicInteger(-1);
		private volatile int mPendingSwitchSeq = 0;
		private Thread mStreamer = null;
		private int mSequence = 1;

		Connection(Socket socket) throws IOException {
			mSocket = socket;
			mSocket.setTcpNoDelay(true);
			mOut = socket.getOutputStream();
			mIn = new DataInputStream(socket.getInputStream());
		}

		void start() {
			Thread reader = new Thread(new Runnable() {
				public void run() {
					try {
						readLoop();
					} catch (EOFException e) {
						// The player left.
					} catch (IOException e) {
						if (!mConnClosed && !mClosed) {
							System.err.println("DvrStandIn: connection ended: " + e);
						}
					} finally {
						close();
					}
				}
			}, "DvrStandIn-conn-" + mSocket.getPort());
			reader.setDaemon(true);
			reader.start();
		}

		void close() {
			mConnClosed = true;
			mConnections.remove(this);
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			Thread streamer = mStreamer;
			if (null != streamer) {
				streamer.interrupt();
			}
		}

		private void readLoop() throws IOException {
			byte[] header = new byte[EyeProtocolPacker.HeaderSize];

			while (!mConnClosed) {
				mIn.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header);
				int magic = h.getInt();
				int type = h.getShort() & 0xffff;
				h.getShort();
				int length = h.getInt();
				int sequence = h.getInt();

				if (EyeProtocolPacker.Magic != magic || length < 0 || length > MaxPacketSize) {
					throw new IOException("bad packet header");
				}

				byte[] payload = new byte[length];
				mIn.readFully(payload);
				handle(type, sequence, ByteBuffer.wrap(payload));
			}
		}

		private void handle(int type, int sequence, ByteBuffer payload) throws IOException {
			switch (type) {
			case EyeProtocolPacker.TypeLoginRequest:
				onLogin(sequence, payload);
				break;

			case EyeProtocolPacker.TypeChannelSwitch: {
				payload.get(); // source channel
				int dst = payload.get() & 0xff;
				mChannelSwitches.add(dst);
				mPendingSwitchSeq = sequence;
				mPendingSwitch.set(dst);
				break;
			}

			case EyeProtocolPacker.TypePtzRequest: {
				payload.getInt(); // device id
				payload.get(); // channel
				payload.get(); // ptz type
				int cmd = payload.get() & 0xff;
				EyeRemoteCommand[] commands = EyeRemoteCommand.values();
				boolean known = cmd < commands.length;
				if (known) {
					mPtzCommands.add(commands[cmd]);
				}
				send(EyeProtocolPacker.TypePtzResponse, sequence,
						new byte[] { (byte) cmd, (byte) (known ? 1 : 0) });
				break;
			}

			default:
				// Anything else is not for a recorder: ignored.
				break;
			}
		}

		private void onLogin(int sequence, ByteBuffer payload) throws IOException {
			int channel = payload.get() & 0xff;
			readString(payload); // device info
			String user = readString(payload);
			String password = readString(payload);

			boolean ok = eq(mUser, user) && eq(mPassword, password);
			send(EyeProtocolPacker.TypeLoginResponse, sequence, new byte[] { (byte) (ok ? 1 : 0) });

			if (!ok) {
				// The connection stays open until the player closes it.
				mFailedLoginCount.incrementAndGet();
				return;
			}

			send(EyeProtocolPacker.TypeVersionInfo, sequence, new EyeProtocolPacker.PayloadWriter()
					.writeShort(VersionMajor).writeShort(VersionMinor).toByteArray());
			send(EyeProtocolPacker.TypeDeviceInfo, sequence, new EyeProtocolPacker.PayloadWriter()
					.writeShort(mChannelNames.length)
					.writeFixedString(Company, EyeProtocolPacker.CompanySize)
					.writeFixedString(EquipmentId, EyeProtocolPacker.EquipmentIdSize)
					.writeFixedString(EquipmentName, EyeProtocolPacker.EquipmentNameSize)
					.writeString(getChannelNameList()).toByteArray());

			if (channel >= mChannelNames.length) {
				send(EyeProtocolPacker.TypeChannelResponse, sequence, new byte[] { 0, (byte) channel });
				return;
			}

			if (null == mStreamer) {
				mPendingSwitchSeq = sequence;
				mPendingSwitch.set(channel);
				mStreamer = new Thread(new Runnable() {
					public void run() {
						try {
							streamLoop();
						} catch (IOException e) {
							// The player left.
						} catch (InterruptedException e) {
						} finally {
							close();
						}
					}
				}, "DvrStandIn-stream-" + mSocket.getPort());
				mStreamer.setDaemon(true);
				mStreamer.start();
			}
		}

		private void streamLoop() throws IOException, InterruptedException {
			H264Encoder encoder = null;
			long frameNo = 0;
			ByteBuffer out = null;
			long interval = 1000L / mFrameRate;

			while (!mConnClosed && !mClosed) {
				int dst = mPendingSwitch.getAndSet(-1);

				if (dst >= 0) {
					int sequence = mPendingSwitchSeq;

					if (dst < mChannelNames.length) {
						mChannel = dst;
						mStreamedChannels.add(dst);
						send(EyeProtocolPacker.TypeChannelResponse, sequence,
								new byte[] { 1, (byte) dst });
						send(EyeProtocolPacker.TypeStreamFormat, sequence, streamFormat());
						// A fresh encoder: the new channel starts with an I frame carrying SPS and PPS.
						encoder = H264Encoder.createH264Encoder();
						encoder.setKeyInterval(mFrameRate * 2);
						frameNo = 0;
					} else {
						send(EyeProtocolPacker.TypeChannelResponse, sequence,
								new byte[] { 0, (byte) dst });
					}
				}

				if (null == encoder) {
					Thread.sleep(interval);
					continue;
				}

				Picture picture = drawPicture(mChannel, frameNo);
				if (null == out) {
					out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
				}
				out.clear();
				VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, out);
				ByteBuffer data = frame.getData();
				int timestamp = (int) (frameNo * 1000 / mFrameRate);
				byte[] payload = new byte[4 + data.remaining()];

				ByteBuffer.wrap(payload).putInt(timestamp).put(data);
				if (payload.length + EyeProtocolPacker.HeaderSize > MaxPacketSize) {
					System.err.println("DvrStandIn: frame of " + payload.length
							+ " bytes is too large for the player");
				}
				send(frame.isKeyFrame() ? EyeProtocolPacker.TypeVideoIFrame
						: EyeProtocolPacker.TypeVideoPFrame, nextSequence(), payload);
				mFramesSent.incrementAndGet();
				frameNo++;
				Thread.sleep(interval);
			}
		}

		private byte[] streamFormat() {
			return new EyeProtocolPacker.PayloadWriter().writeInt(mFrameRate).writeInt(mFormatWidth)
					.writeInt(mFormatHeight).writeInt(0) // video bitrate: not fixed
					.writeInt(0).writeInt(0) // no audio
					.writeShort(0).writeShort(0).writeShort(0).writeShort(0)
					.writeShort(mFrameRate * 2).writeShort(0).toByteArray();
		}

		private synchronized int nextSequence() {
			return mSequence++;
		}

		private void send(int type, int sequence, byte[] payload) throws IOException {
			byte[] packet = EyeProtocolPacker.createPacket(type, sequence, payload);
			synchronized (mOut) {
				mOut.write(packet);
				mOut.flush();
			}
		}
	}

	/**
	 * Frame frameNo of a channel: the bar moves 16 pixels to the right each frame.
	 */
	private Picture drawPicture(int channel, long frameNo) {
		Picture picture = Picture.create(mWidth, mHeight, ColorSpace.YUV420J);
		byte[] yPlane = picture.getPlaneData(0);
		byte[] uPlane = picture.getPlaneData(1);
		byte[] vPlane = picture.getPlaneData(2);
		int color = channelColor(channel);
		int bandTop = getColorBandTop();
		int barWidth = 32;
		int barX = (int) ((frameNo * 16) % mWidth);
		int[] ground = yuv(Ground);
		int[] mark = yuv(color);

		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				boolean inBar = (y < bandTop && ((x - barX + mWidth) % mWidth) < barWidth);
				int[] c = (y >= bandTop || inBar) ? mark : ground;

				yPlane[y * mWidth + x] = (byte) (c[0] - 128);
				if (0 == (x & 1) && 0 == (y & 1)) {
					int ci = (y >> 1) * (mWidth >> 1) + (x >> 1);
					uPlane[ci] = (byte) (c[1] - 128);
					vPlane[ci] = (byte) (c[2] - 128);
				}
			}
		}
		return picture;
	}

	/**
	 * BT.601 studio-range Y, Cb, Cr of an RGB colour, as the player converts back.
	 */
	private static int[] yuv(int rgb) {
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		int y = 16 + (int) Math.round((65.481 * r + 128.553 * g + 24.966 * b) / 255.0);
		int u = 128 + (int) Math.round((-37.797 * r - 74.203 * g + 112.0 * b) / 255.0);
		int v = 128 + (int) Math.round((112.0 * r - 93.786 * g - 18.214 * b) / 255.0);
		return new int[] { y, u, v };
	}

	private static String readString(ByteBuffer payload) {
		int len = payload.getShort() & 0xffff;
		byte[] bytes = new byte[len];
		payload.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static boolean eq(String a, String b) {
		return (null == a ? null == b || b.isEmpty() : a.equals(b));
	}
}
