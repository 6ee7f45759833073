/*
 * Custom view that fills itself with gray and draws the bitmap passed to setBitmap. The bitmap is
 * centred along an axis only where it fits inside the view, using the view size cached in
 * onLayout.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>
 * Title:LedPreview
 * <p>
 * Description:LED真实效果预览图
 * <p>
 */

public class LedPreview extends View {

	private Paint paint;
	/**
	 * Cached in onLayout for use by drawPreview.
	 */
	private int viewWidth, viewHeight;

	private Bitmap bitmap;

	public LedPreview(Context context) {
		super(context);
		initPaint();
	}

	public LedPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public LedPreview(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Wide or square bitmaps are centred vertically, and tall ones are pinned to the top. In both
	 * cases the bitmap is centred horizontally if it is narrower than the view, otherwise it
	 * starts at x 0. In a 300x200 view, a 100x50 bitmap lands at (100, 75).
	 */
	private void drawPreview(Canvas canvas) {
		// 画View背景
		canvas.drawColor(Color.GRAY);

		if (bitmap == null) {
			return;
		}

		// 画位图
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			if (bitmap.getWidth() < viewWidth) {
				canvas.drawBitmap(bitmap, viewWidth / 2 - bitmap.getWidth() / 2,
						viewHeight / 2 - bitmap.getHeight() / 2, null);
			} else {
				canvas.drawBitmap(bitmap, 0, viewHeight / 2
						- bitmap.getHeight() / 2, null);
			}
		} else {
			if (bitmap.getWidth() < viewWidth) {
				canvas.drawBitmap(bitmap, viewWidth / 2 - bitmap.getWidth() / 2,
						0, paint);
			} else {
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawPreview(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	/**
	 * invalidate schedules onDraw, so the new bitmap appears on the next frame.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}
}
