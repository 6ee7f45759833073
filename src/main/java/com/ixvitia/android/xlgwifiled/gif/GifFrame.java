/*
 * A node in GifDecoder's frame chain: the decoder sets next, and the last frame's next stays null.
 */
package com.ixvitia.android.xlgwifiled.gif;

import android.graphics.Bitmap;

/**
 * One decoded frame: its picture, how long it shows (ms) and the frame after it.
 */
public class GifFrame {
	public Bitmap image;
	public int delay;
	public GifFrame next;

	GifFrame(Bitmap image, int delay) {
		this.image = image;
		this.delay = delay;
	}
}
