package com.LansaZa.ufapp.utils.rec_view;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Touch listener that lets a RecyclerView row be dragged horizontally and dismissed or restored
 * through the callbacks.
 */
public class SwipeToDismissListener2 implements View.OnTouchListener, IListener {

	private RecyclerView mRecyclerView;
	private DismissCallbacks mCallbacks;
	private int mRecyclerWidth = 1;

	// Fixed properties
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;

	// Transient properties
	private float mPrevX;
	private float mPrevY;
	private int mDownPosition;
	private float prevTranslationX = 0;
	private View mDownView;
	private boolean mPaused;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

    private SwipeDirection swipeDirection = SwipeDirection.BOTH;

    public enum SwipeDirection {
		LEFT,
		RIGHT,
		BOTH
	}

	/**
	 * The callback interface used by {@link SwipeToDismissListener2} to inform its client
	 * about a dismissal or restore of a recycler item.
	 */
	public interface DismissCallbacks {
		/**
		 * Called to determine whether the given position can be dismissed.
		 */
		boolean canDismiss(int position);

		/**
		 * Called when an item is dismissed.
		 *
		 * @param view The item view that is dismissed
		 */
		void onDismiss(RecyclerView recyclerView, View view);

		void performRestore(RecyclerView recyclerView, View view);
	}

	/**
	 * Constructs a new swipe-to-dismiss touch listener for the given view.
	 *
	 * @param callbacks The callback to trigger when the user has indicated that she would like to dismiss one or more list items.
	 */
	public SwipeToDismissListener2(RecyclerView recyclerView, DismissCallbacks callbacks) {
        /* ViewConfiguration() is used to get some standard values. */
		ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
		mSlop = vc.getScaledTouchSlop();          // Distance in pixel to consider the swipe as a real move
		// Sixteen times the platform minimum, so only fast flings dismiss without covering a third
		// of the width.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;     // Minimal speed
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();     // Maximal speed

		mRecyclerView = recyclerView;
		mCallbacks = callbacks;
	}

    public void setSwipeDirection(SwipeDirection swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    /**
	 * Enables or disables (pauses or resumes) watching for swipe-to-dismiss gestures.
	 *
	 * @param enabled Whether or not to watch for gestures.
	 */
	public void setEnabled(boolean enabled) {
		mPaused = !enabled;
	}

	/**
	 * @see View.OnTouchListener
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Width is read lazily because it is zero before layout; the starting value 1 forces the
		// first read, and 1 also avoids a zero width in the threshold.
		if (mRecyclerWidth < 2) {
			mRecyclerWidth = mRecyclerView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (mPaused) {
					return false;
				}

				// Find the child view that was touched (perform a hit test)
				mDownView = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

				if (mDownView != null) {
					mPrevX = motionEvent.getRawX();
					mPrevY = motionEvent.getRawY();
					mDownPosition = mRecyclerView.getChildAdapterPosition(mDownView);
					if (mCallbacks.canDismiss(mDownPosition)) {
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(motionEvent);
						prevTranslationX = mDownView.getTranslationX();

					} else {
						// Non-dismissable rows leave no tracker, so the later MOVE and UP branches
						// ignore the whole gesture.
						mDownView = null;
					}
				}
				return false;
			}

			case MotionEvent.ACTION_UP: {
				if (mVelocityTracker != null) {
					// Net drag during this gesture, relative to the translation when the finger
					// went down.
					float deltaX = mDownView.getTranslationX() - prevTranslationX;

					mVelocityTracker.addMovement(motionEvent);
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocityX = mVelocityTracker.getXVelocity();
					float absVelocityX = Math.abs(velocityX);
					float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
					boolean dismiss = false;

					if (mSwiping) {
						// Dragging more than a third of the width dismisses regardless of speed;
						// at width 1080 the item must have moved over 360 px.
						if (Math.abs(deltaX) > (int)(mRecyclerWidth / 3f)) {
							dismiss = true;
						} else  if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX) {
							// A fling only counts when its direction matches the net drag
							// direction, so flinging back toward the start does not dismiss.
							if (velocityX<0 == deltaX<0) {
								dismiss = true;
							}
						}
					}

					if (mDownPosition != ListView.INVALID_POSITION) {
                        if (dismiss) {
                            boolean needDelete;
                            if (swipeDirection == SwipeDirection.BOTH) {
                                needDelete = true;
                            } else if (swipeDirection  == SwipeDirection.LEFT) {
                                needDelete = deltaX < 0;
                            } else {
                                needDelete = deltaX > 0;
                            }

                            if (needDelete) {
                                // dismiss
                                performDismiss(mDownView);
                            } else {
                                // revert
                                performRestore(mDownView);
                            }
                        } else {
                            // cancel
                            mDownView.animate().translationX(prevTranslationX).setDuration(250).start();
                        }
					}
					// The tracker is pooled, so it must be recycled and cleared here; a non-null
					// tracker marks an active gesture.
					mVelocityTracker.recycle();
					mVelocityTracker = null;
					mPrevX = 0;
					mPrevY = 0;
					mDownView = null;
					mDownPosition = ListView.INVALID_POSITION;
					mSwiping = false;
				}
			}
			break;

			case MotionEvent.ACTION_MOVE: {
				if (mVelocityTracker == null || mPaused) {
					break;
				}

				mVelocityTracker.addMovement(motionEvent);
				float deltaX = motionEvent.getRawX() - mPrevX;
				float deltaY = motionEvent.getRawY() - mPrevY;

				boolean needDoAnim = false;

                if (swipeDirection == SwipeDirection.BOTH) {
                    needDoAnim = true;
                } else if (swipeDirection  == SwipeDirection.LEFT) {
                    // Motion in the disallowed direction is still followed while the row sits on
                    // the allowed side, so it can be dragged back.
                    if (deltaX<0 || mDownView.getTranslationX()<0) {
                        needDoAnim = true;
                    }
                } else if (swipeDirection == SwipeDirection.RIGHT){
                    if (deltaX>0 || mDownView.getTranslationX()>0) {
                        needDoAnim = true;
                    }
                }

                if (needDoAnim) {
                    // Swiping starts only when horizontal movement exceeds the slop and vertical
                    // movement is under half of it. Until then the previous point stays at the
                    // down point, so the movement is measured over the whole drag.
                    if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                        mSwiping = true;
                        mRecyclerView.requestDisallowInterceptTouchEvent(true);

                        // Cancel RecyclerView's touch (un-highlighting the item)
                        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                        // Sends a cancel to the list so it drops its own handling of this gesture
                        // and any item highlight.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        mRecyclerView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    if (mSwiping) {
                        mPrevX = motionEvent.getRawX();
                        mPrevY = motionEvent.getRawY();
                        float translation = mDownView.getTranslationX() + deltaX;
                        // Steps that would carry the row beyond the full width are skipped rather
                        // than clamped.
                        if (Math.abs(translation) <= mRecyclerWidth) {
                            mDownView.setTranslationX(mDownView.getTranslationX() + deltaX);
                        }
                        // Consumes the event only while swiping, leaving other moves to the
                        // RecyclerView.
                        return true;
                    }
                }
			}
			break;

			case MotionEvent.ACTION_CANCEL: {
				if (mVelocityTracker != null) {
					// A cancelled swipe snaps the row to zero, not to its starting translation.
					if (mDownView != null && mSwiping) {
						// cancel
						mDownView.setTranslationX(0);
					}
					mVelocityTracker.recycle();
					mVelocityTracker = null;
					mPrevX = 0;
					mPrevY = 0;
					mDownView = null;
					mDownPosition = ListView.INVALID_POSITION;
					mSwiping = false;
				}
			}
			break;
		}

		return false;
	}

	@Override
	public void cancel() {

	}

	/**
	 * Perform dismiss action
	 * @param dismissView View
	 */
	private void performDismiss(final View dismissView) {
		mCallbacks.onDismiss(mRecyclerView, dismissView);
	}

	/**
	 * Perform restore action
	 * @param dismissView View
	 */
	private void performRestore(final View dismissView) {
		mCallbacks.performRestore(mRecyclerView, dismissView);
	}

}
