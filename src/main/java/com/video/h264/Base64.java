package com.video.h264;

/**
 * Base64 with the standard alphabet and '=' padding.
 */
public class Base64 {
	private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.getBytes();
	private static final int[] VALUES = new int[256];

	static {
		for (int i = 0; i < VALUES.length; i++) {
			VALUES[i] = -1;
		}
		for (int i = 0; i < ALPHABET.length; i++) {
			VALUES[ALPHABET[i]] = i;
		}
	}

	public static byte[] encode(byte[] data) {
		if (null == data) {
			return null;
		}

		byte[] out = new byte[(data.length + 2) / 3 * 4];
		int o = 0;

		for (int i = 0; i < data.length; i += 3) {
			int b0 = data[i] & 0xff;
			int b1 = (i + 1 < data.length) ? (data[i + 1] & 0xff) : 0;
			int b2 = (i + 2 < data.length) ? (data[i + 2] & 0xff) : 0;
			int triple = (b0 << 16) | (b1 << 8) | b2;

			out[o++] = ALPHABET[(triple >> 18) & 0x3f];
			out[o++] = ALPHABET[(triple >> 12) & 0x3f];
			out[o++] = (i + 1 < data.length) ? ALPHABET[(triple >> 6) & 0x3f] : (byte) '=';
			out[o++] = (i + 2 < data.length) ? ALPHABET[triple & 0x3f] : (byte) '=';
		}

		return out;
	}

	/**
	 * Characters outside the alphabet (line breaks, spaces) are skipped; decoding ends at the first
	 * '='.
	 */
	public static byte[] decode(byte[] data) {
		if (null == data) {
			return null;
		}

		byte[] out = new byte[data.length * 3 / 4 + 3];
		int o = 0;
		int bits = 0;
		int count = 0;

		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;

			if ('=' == c) {
				break;
			}

			int v = VALUES[c];

			if (v < 0) {
				continue;
			}

			bits = (bits << 6) | v;
			count++;

			if (4 == count) {
				out[o++] = (byte) (bits >> 16);
				out[o++] = (byte) (bits >> 8);
				out[o++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}

		if (3 == count) {
			out[o++] = (byte) (bits >> 10);
			out[o++] = (byte) (bits >> 2);
		} else if (2 == count) {
			out[o++] = (byte) (bits >> 4);
		}

		byte[] result = new byte[o];
		System.arraycopy(out, 0, result, 0, o);
		return result;
	}
}
