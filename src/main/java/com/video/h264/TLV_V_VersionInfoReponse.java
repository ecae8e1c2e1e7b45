/*
 * Reads the four-byte version body from data starting at offset as two big-endian shorts, major
 * then minor, through a DataInputStream over the remaining bytes.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Body of the version packet: major and minor version, two big-endian 16-bit values.
 */
public class TLV_V_VersionInfoReponse {
	public static final int SIZE = 4;

	public short versionMajor;
	public short versionMinor;

	public static TLV_V_VersionInfoReponse deserialize(byte[] data, int offset)
			throws IOException {
		if (null == data || offset < 0 || offset > data.length) {
			throw new IOException("no version data");
		}

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				data, offset, data.length - offset));
		TLV_V_VersionInfoReponse info = new TLV_V_VersionInfoReponse();

		// With fewer than four bytes left, including offset equal to data.length, readShort throws
		// EOFException, which is an IOException.
		info.versionMajor = in.readShort();
		info.versionMinor = in.readShort();

		return info;
	}
}
