package com.video.h264;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Bitmaps from RGB565 pixel buffers.
 */
public class BMPImage {

	/**
	 * Fills an RGB_565 bitmap of width x height from rgb565 (2 bytes a pixel, little-endian, rows
	 * of width pixels, from index 0). The given bitmap is reused when it is mutable and has that
	 * size and config; otherwise a new one is made. Returns null for a short buffer or no size.
	 */
	public static Bitmap reuseBimtap565(Bitmap reuse, ByteBuffer rgb565, int width, int height) {
		if (null == rgb565 || width <= 0 || height <= 0
				|| rgb565.capacity() < width * height * 2) {
			return null;
		}

		Bitmap bitmap = reuse;

		if (null == bitmap || bitmap.isRecycled() || !bitmap.isMutable()
				|| bitmap.getWidth() != width || bitmap.getHeight() != height
				|| bitmap.getConfig() != Bitmap.Config.RGB_565) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}

		int[] pixels = new int[width * height];
		int pos = 0;

		for (int i = 0; i < pixels.length; i++) {
			int pixel = (rgb565.get(pos) & 0xff) | ((rgb565.get(pos + 1) & 0xff) << 8);
			int r = (pixel >> 11) & 0x1f;
			int g = (pixel >> 5) & 0x3f;
			int b = pixel & 0x1f;

			pos += 2;
			pixels[i] = 0xff000000 | (((r << 3) | (r >> 2)) << 16)
					| (((g << 2) | (g >> 4)) << 8) | ((b << 3) | (b >> 2));
		}

		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
