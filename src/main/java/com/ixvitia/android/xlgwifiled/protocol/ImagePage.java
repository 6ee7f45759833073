/*
 * Feeds a given list of bitmaps to TextPage's packing in place of rendered text, by overriding
 * buildPages to return that list.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A page of pictures: the frames are given, and are encoded and packed as TextPage does its
 * rendered text.
 */
public class ImagePage extends TextPage {
	/**
	 * The caller's list itself, not a copy.
	 */
	private ArrayList<Bitmap> bitmaps;

	/** limit and remove are the window's settings of the same names; the page does not use them. */
	public ImagePage(ArrayList<Bitmap> bitmaps, int limit, int remove) {
		// No text source or size is passed, because buildPages below supplies the frames.
		super(null, null, 0, false);
		this.bitmaps = bitmaps;
	}

	@Override
	public ArrayList<Bitmap> buildPages() {
		// Later changes the caller makes to the list show up here, and a null list comes back as
		// null.
		return bitmaps;
	}
}
