/*
 * Derives a keystream from the key and XORs it over the data into a new array, leaving the input
 * untouched; the state is rebuilt on every call, so calls share nothing.
 */
package com.video.h264;

import java.nio.charset.StandardCharsets;

/**
 * RC4 stream cipher. The same call encrypts and decrypts.
 */
public class RC4Test {
	public static byte[] RC4(byte[] data, String key) {
		if (null == data) {
			return null;
		}

		byte[] keyBytes = (null == key ? new byte[0] : key.getBytes(StandardCharsets.UTF_8));
		int[] state = new int[256];

		for (int i = 0; i < 256; i++) {
			state[i] = i;
		}

		// A null or empty key skips key scheduling, which would otherwise divide by zero in i %
		// keyBytes.length, and keeps the identity permutation.
		if (keyBytes.length > 0) {
			int j = 0;

			for (int i = 0; i < 256; i++) {
				j = (j + state[i] + (keyBytes[i % keyBytes.length] & 0xff)) & 0xff;
				int tmp = state[i];
				state[i] = state[j];
				state[j] = tmp;
			}
		}

		byte[] out = new byte[data.length];
		int i = 0;
		int j = 0;

		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + state[i]) & 0xff;
			int tmp = state[i];
			state[i] = state[j];
			state[j] = tmp;
			out[n] = (byte) (data[n] ^ state[(state[i] + state[j]) & 0xff]);
		}

		return out;
	}
}
