package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds the packets of the device protocol spoken between the player and the recorder.
 *
 * Every packet is a 16-byte header followed by its payload, all numbers big-endian:
 *
 * <pre>
 *   0  int    magic     0x45594550 ("EYEP")
 *   4  short  type      one of the Type* constants
 *   6  short  flags     0
 *   8  int    length    payload length in bytes
 *  12  int    sequence  the sender's packet counter; an answer repeats the request's
 * </pre>
 *
 * Strings are a 16-bit length followed by that many UTF-8 bytes. Payloads by type:
 *
 * <pre>
 * player to recorder
 *   TypeLoginRequest    byte channel (0-based), string deviceInfo, string user, string password
 *   TypeChannelSwitch   byte source channel, byte destination channel
 *   TypePtzRequest      int deviceId, byte channel, byte ptzType (1 direction, 2 aperture/focus/zoom,
 *                       0 other), byte command (EyeRemoteCommand ordinal)
 * recorder to player
 *   TypeLoginResponse   byte result (1 accepted, 0 wrong user or password)
 *   TypeVersionInfo     short versionMajor, short versionMinor
 *   TypeDeviceInfo      short channelNumber, 16 bytes company, 16 bytes equipment id,
 *                       32 bytes equipment name (each zero padded), string channel names joined by '|'
 *   TypeChannelResponse byte result (1 streaming, 0 refused), byte channel
 *   TypeStreamFormat    int framerate, int width, int height, int videobitrate, int samplesPerSecond,
 *                       int audiobitrate, short waveFormat, short channelNumber, short blockAlign,
 *                       short bitsPerSample, short frameInterval, short audioreserve
 *   TypeVideoIFrame     int timestamp (ms), H.264 access unit (Annex B) that begins with SPS and PPS
 *   TypeVideoPFrame     int timestamp (ms), H.264 access unit (Annex B)
 *   TypeAudioData       int timestamp (ms), audio bytes
 *   TypeTalkResponse    byte result
 *   TypePtzResponse     byte command, byte result
 * </pre>
 */
public class EyeProtocolPacker {
	public static final int Magic = 0x45594550;
	public static final int HeaderSize = 16;

	public static final int TypeLoginRequest = 0x0001;
	public static final int TypeLoginResponse = 0x0002;
	public static final int TypeVersionInfo = 0x0003;
	public static final int TypeDeviceInfo = 0x0004;
	public static final int TypeStreamFormat = 0x0005;
	public static final int TypeChannelResponse = 0x0006;
	public static final int TypeVideoIFrame = 0x0010;
	public static final int TypeVideoPFrame = 0x0011;
	public static final int TypeAudioData = 0x0012;
	public static final int TypeTalkResponse = 0x0013;
	public static final int TypeChannelSwitch = 0x0020;
	public static final int TypePtzRequest = 0x0021;
	public static final int TypePtzResponse = 0x0022;

	public static final int CompanySize = 16;
	public static final int EquipmentIdSize = 16;
	public static final int EquipmentNameSize = 32;
	public static final int StreamFormatSize = 36;

	public static byte[] createUserPassPacketOld(String deviceInfo, String user,
			String password, byte channel, int sequence) {
		PayloadWriter payload = new PayloadWriter();

		payload.writeByte(channel);
		payload.writeString(deviceInfo);
		payload.writeString(user);
		payload.writeString(password);

		return createPacket(TypeLoginRequest, sequence, payload.toByteArray());
	}

	public static byte[] createChanSwitchPack(byte srcChan, byte destChan, int sequence) {
		byte[] payload = new byte[] { srcChan, destChan };

		return createPacket(TypeChannelSwitch, sequence, payload);
	}

	public static byte[] createPtzPack(EyeRemoteCommand cmd, int deviceId, byte channel,
			int ptzType, int sequence) {
		PayloadWriter payload = new PayloadWriter();

		payload.writeInt(deviceId);
		payload.writeByte(channel);
		payload.writeByte(ptzType);
		payload.writeByte(null == cmd ? EyeRemoteCommand.Stop.ordinal() : cmd.ordinal());

		return createPacket(TypePtzRequest, sequence, payload.toByteArray());
	}

	/**
	 * Header plus payload; a null payload is an empty one.
	 */
	public static byte[] createPacket(int type, int sequence, byte[] payload) {
		int length = (null == payload ? 0 : payload.length);
		byte[] packet = new byte[HeaderSize + length];

		putInt(packet, 0, Magic);
		putShort(packet, 4, type);
		putShort(packet, 6, 0);
		putInt(packet, 8, length);
		putInt(packet, 12, sequence);

		if (length > 0) {
			System.arraycopy(payload, 0, packet, HeaderSize, length);
		}

		return packet;
	}

	static void putInt(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >>> 24);
		buf[offset + 1] = (byte) (value >>> 16);
		buf[offset + 2] = (byte) (value >>> 8);
		buf[offset + 3] = (byte) value;
	}

	static void putShort(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >>> 8);
		buf[offset + 1] = (byte) value;
	}

	/**
	 * Big-endian payload builder, also used by the recorder side to build its answers.
	 */
	public static class PayloadWriter {
		private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
		private final DataOutputStream mOut = new DataOutputStream(mBytes);

		public PayloadWriter writeByte(int value) {
			try {
				mOut.writeByte(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		public PayloadWriter writeShort(int value) {
			try {
				mOut.writeShort(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		public PayloadWriter writeInt(int value) {
			try {
				mOut.writeInt(value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		public PayloadWriter writeBytes(byte[] data, int offset, int len) {
			try {
				mOut.write(data, offset, len);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		/**
		 * 16-bit length and UTF-8 bytes; null is written as an empty string.
		 */
		public PayloadWriter writeString(String value) {
			byte[] bytes = (null == value ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
			int len = Math.min(bytes.length, 0xffff);

			writeShort(len);
			return writeBytes(bytes, 0, len);
		}

		/**
		 * The string's UTF-8 bytes cut or zero padded to exactly size bytes.
		 */
		public PayloadWriter writeFixedString(String value, int size) {
			byte[] field = new byte[size];

			if (null != value) {
				byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
				System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size));
			}
			return writeBytes(field, 0, size);
		}

		public byte[] toByteArray() {
			return mBytes.toByteArray();
		}
	}
}
