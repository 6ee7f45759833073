/*
 * Supplies ImageViews to a list or spinner from one of two sources, a list of bitmaps or an array
 * of drawable resource ids. Each constructor sets only one source, and every method checks resIds
 * first, so a non-null id array always wins.
 */
package com.ixvitia.android.xlgwifiled.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Spinner entries shown as pictures: bitmaps, or drawable resources.
 */
public class ResourceAdapter extends BaseAdapter {
	private final Context context;
	private List<Bitmap> bitmaps;
	private int[] resIds;

	public ResourceAdapter(Context context, List<Bitmap> bitmaps) {
		this.context = context;
		this.bitmaps = bitmaps;
	}

	public ResourceAdapter(Context context, int[] resIds) {
		this.context = context;
		this.resIds = resIds;
	}

	@Override
	public int getCount() {
		// With neither source set, the count is 0 and the view shows no entries.
		return resIds != null ? resIds.length : bitmaps == null ? 0 : bitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return resIds != null ? resIds[position] : bitmaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; any other view is replaced by a
		// new one.
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		if (resIds != null) {
			view.setImageResource(resIds[position]);
		} else {
			view.setImageBitmap(bitmaps.get(position));
		}
		return view;
	}
}
