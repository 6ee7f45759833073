/*
 * Lets the single child of this ScrollView be dragged past the top or bottom edge and slide back
 * when the finger lifts. onTouchEvent passes every event to handleTouch before normal scrolling. A
 * move made at an edge shifts the child by half the finger distance and, on the first such shift,
 * saves the child's bounds in originalRect. On up or cancel, resetPosition runs if bounds were
 * saved. The child is found in onFinishInflate; if there is none, touches are only scrolled.
 */
package com.ixvitia.android.wifiled.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {

	private View contentView;

	/**
	 * Empty means no offset is in effect; it is filled once per drag with the child's bounds
	 * before the first shift.
	 */
	private Rect originalRect = new Rect();

	private float lastTouchY;

	private boolean isMoving = false;

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void resetPosition() {

		// Animates from the current top back to the saved top over 200 ms, lays the child out at
		// the saved bounds, then clears the rect to mark that no offset remains.
		TranslateAnimation tAnimation = new TranslateAnimation(0, 0, contentView.getTop(), originalRect.top);
		tAnimation.setDuration(200);
		contentView.startAnimation(tAnimation);
		contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);

		originalRect.setEmpty();
	}

	public void handleTouch(MotionEvent event) {
		float currentY;
		int dis_y = 0;

		int action = event.getAction();
		switch (action) {

		case MotionEvent.ACTION_DOWN:

			break;
		case MotionEvent.ACTION_MOVE:

			currentY = event.getY();

			// Positive when the finger moves up. The first move of a gesture is forced to zero
			// because lastTouchY still holds the previous gesture's last position.
			dis_y = (int) (lastTouchY - currentY);
			if (!isMoving) {
				dis_y = 0;
			}

			lastTouchY = currentY;

			if (isAtEdge()) {
				if (originalRect.isEmpty()) {
					originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(),
							contentView.getBottom());
				}

				// Halving the distance gives the drag its resistance: a 40 px finger move shifts
				// the child 20 px.
				contentView.layout(contentView.getLeft(), contentView.getTop() - dis_y / 2, contentView.getRight(),
						contentView.getBottom() - dis_y / 2);
			}
			isMoving = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			if (hasOffset()) {

				resetPosition();
			}
			isMoving = false;
			break;

		default:
			break;
		}
	}

	public boolean hasOffset() {

		return !originalRect.isEmpty();
	}

	public boolean isAtEdge() {
		// offset is the scroll position at the bottom; for example, a 1000 px child in a 600 px
		// view gives 400, so both 0 and 400 count as edges.
		int offset = contentView.getMeasuredHeight() - getHeight();
		int scrollY = getScrollY();
		return scrollY == 0 || scrollY == offset;
	}

	@Override
	protected void onFinishInflate() {

		if (getChildCount() > 0) {
			contentView = getChildAt(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (contentView != null) {
			handleTouch(event);
		}
		return super.onTouchEvent(event);
	}
}
