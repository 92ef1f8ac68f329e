/*
 * Watches touches passing through a RecyclerView without taking them over, shows a pressed state
 * on the child under the finger and reports a single tap on that child to the supplied click
 * listener. The pressed state is cleared once the finger moves more than about 10dp from where it
 * went down, when the finger ends up over another child, or on any action other than down or move.
 * setEnabled and cancel let outside code, such as a scroll listener, stop this tracking.
 */
package com.LansaZa.ufapp.utils.rec_view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnItemClickListener implements RecyclerView.OnItemTouchListener, IListener {

	private View.OnClickListener listener;
	private boolean enabled = true;
	private View touchedView;

	private GestureDetector gestureDetector;
	/**
	 * Movement tolerance in pixels, so a density of 2 gives 20px.
	 */
	private final float TOUCH_SIZE;
	private float startX;
	private float startY;

	public OnItemClickListener(Context context, final View.OnClickListener listener) {
		this.listener = listener;

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// touchedView is updated before the detector is fed, so the tap goes to the child
				// under the final event.
				OnItemClickListener.this.listener.onClick(touchedView);
				return true;
			}
		});

		TOUCH_SIZE = 10 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		View view = rv.findChildViewUnder(e.getX(), e.getY());
		// Unpresses the previous child once the finger is over a different child or over no child
		// at all.
		if (touchedView != null && !touchedView.equals(view)) {
			touchedView.setPressed(false);
		}

		touchedView = view;

		if (this.enabled && touchedView != null) {
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = e.getRawX();
					startY = e.getRawY();
					touchedView.setPressed(true);
					break;
				case MotionEvent.ACTION_MOVE:
					// Straight-line distance from the down point in screen coordinates: moving
					// 12px across and 16px down gives 20, which at density 2 is not over the
					// limit, so the child stays pressed.
					float length = (float)Math.sqrt(Math.pow(e.getRawX() - startX, 2) + Math.pow(e.getRawY() - startY, 2));
					if (length > TOUCH_SIZE) {
						touchedView.setPressed(false);
					}
					break;
				default:
					touchedView.setPressed(false);
					break;
			}
			gestureDetector.onTouchEvent(e);
		}
		// Always false, so the RecyclerView keeps its own scrolling and these events are only
		// observed.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;

		if (!this.enabled  && touchedView != null) {
			touchedView.setPressed(false);
		}
	}

	public void cancel() {
		if (touchedView != null) {
			touchedView.setPressed(false);
		}
	}
}
