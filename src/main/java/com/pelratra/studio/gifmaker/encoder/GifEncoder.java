/*
 * Wraps a native GIF encoder, loaded from the "kayak" library when the class initializes, behind
 * the long handle that nativeInit returns. open must succeed before the other calls do anything.
 * The setters and both frame methods check the handle and skip the native call, or return false,
 * while it is 0. close releases the native side and resets the handle, and open first closes any
 * encoder it already holds.
 */
package com.pelratra.studio.gifmaker.encoder;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;

public class GifEncoder {
	
	static{
		System.loadLibrary("kayak");
	}

	public static native void init(final Object context);
	
	private native long nativeInit(final Object context, int width, int height, final String name);
	
	private native void nativeSetRepeat(long id, int repeat);
	
	private native void nativeClose(long id);
	
	private native boolean nativeAddFrame(long id, int[] pix, int duration);
	
	private native void nativeSetQuality(long id, int quality);
	
	private native void nativeSetTransparent(long id, int color);

	/**
	 * Zero means no open encoder; every public instance method except close and open tests it
	 * before calling native code.
	 */
	private long handle = 0;
	
	public void close() {
		nativeClose(handle);
		handle = 0;
	}
	
	public void setRepeat(int repeat) {
		if (0 != handle) {
			nativeSetRepeat(handle, repeat);
		}
	}

	public void open(final Object context, int width, int height, String name)  throws FileNotFoundException {
		if (0 != handle)
			close();
		
		// A zero handle from nativeInit is reported as FileNotFoundException and leaves the handle
		// at 0, so later calls do nothing.
		handle = nativeInit(context, width, height, name);
		if (0 == handle)
			throw new FileNotFoundException();
	}
	
	public boolean addFrame(Bitmap bitmap, int duration) {
		boolean result=false;
		if (0 != handle) {
			// getPixels fills the array row by row with a stride equal to the width, so a 100x50
			// bitmap gives 5000 ARGB ints.
			int[] pix = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pix, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			result = nativeAddFrame(handle, pix, duration);
		}
		return result;
	}
	
	public boolean addPixelFrame(int[] pix, int duration) {
		if (0 == handle) {
			return false;
		}
		return nativeAddFrame(handle, pix, duration);
	}
	
	public void setQuality(int quality) {
		if (0 != handle) {
			nativeSetQuality(handle, quality);
		}
	}
	
	public void setTransparent(int color) {
		if (0 != handle) {
			nativeSetTransparent(handle, color);
		}
	}
	
}
