package com.pelratra.studio.gifmaker.encoder;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Keeps frame pixels in files and reads them back transformed. A frame file holds its ARGB ints
 * raw, big-endian, so a frame comes back bit-exact.
 */
public class Engine {

	public static boolean write(String fileName, int len, int[] pixels) {
		ByteBuffer buffer = ByteBuffer.allocate(len * 4);
		buffer.asIntBuffer().put(pixels, 0, len);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			out.write(buffer.array());
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Reads the width x height frame at path, clears the pixels the mask erased (alpha below 0x80)
	 * when applyMask is set, mirrors it about its centre (scaleX or scaleY of -1), turns it
	 * clockwise by rotation quarter turns and copies [left,right) x [top,bottom) of the result into
	 * out with a stride of right - left. A null or unreadable path leaves out untouched.
	 */
	public static void cropFlipRotate(String path, int width, int height, int rotation, int scaleX, int scaleY,
			int left, int top, int right, int bottom, int[] out, int[] mask, boolean applyMask) {
		if (path == null) {
			return;
		}
		byte[] bytes = new byte[width * height * 4];
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(path));
			in.readFully(bytes);
		} catch (IOException e) {
			return;
		} finally {
			close(in);
		}
		int[] src = new int[width * height];
		ByteBuffer.wrap(bytes).asIntBuffer().get(src);
		if (applyMask) {
			for (int i = 0; i < src.length; i++) {
				if ((mask[i] >>> 24) < 0x80) {
					src[i] = 0;
				}
			}
		}
		int turns = rotation & 3;
		int stride = right - left;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				// (x, y) in the turned image back to the mirrored one, then to the source.
				int mx = x, my = y;
				if (turns == 1) {
					mx = y;
					my = height - 1 - x;
				} else if (turns == 2) {
					mx = width - 1 - x;
					my = height - 1 - y;
				} else if (turns == 3) {
					mx = width - 1 - y;
					my = x;
				}
				int sx = scaleX == -1 ? width - 1 - mx : mx;
				int sy = scaleY == -1 ? height - 1 - my : my;
				out[(y - top) * stride + x - left] = src[sy * width + sx];
			}
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
