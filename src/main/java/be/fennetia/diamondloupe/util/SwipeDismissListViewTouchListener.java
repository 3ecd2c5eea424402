/*
 * Runs each touch gesture as a small state machine. ACTION_DOWN picks the row under the finger and
 * starts a VelocityTracker only if callbacks.canDismiss accepts that row. ACTION_MOVE decides once
 * whether the gesture is a swipe and then moves and fades the row. ACTION_UP or ACTION_CANCEL
 * chooses between sliding the row out and sliding it back, and resetGesture then clears the
 * gesture fields. A row that slid out goes through performDismiss, which collapses its height,
 * queues it in pendingDismisses and reports the queue once dismissAnimationRefCount is back to
 * zero.
 */
package be.fennetia.diamondloupe.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Set as the ListView's touch listener: a row dragged sideways past half the list's width, or
 * flung sideways, slides out, its height collapses and it is reported through
 * {@link DismissCallbacks#onDismiss}; a shorter drag slides it back. Rows dismissed while others
 * are still collapsing are reported together, highest position first. No swipe starts while the
 * list scrolls (see {@link #makeScrollListener()}); a tap is left to the list, so item clicks
 * still work.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Distance in pixels the finger must move sideways before a drag can turn into a swipe.
     */
    private final int slop;
    /**
     * Sixteen times the platform's minimum fling velocity, so a row not dragged past half the
     * width is dismissed only by a fast sideways flick.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Duration in milliseconds of the slide-out, slide-back and collapse animations.
     */
    private final long animationTime;

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Starts at 1 and is read again from the list on each touch while below 2, so it takes the
     * real width once the list is laid out; it is also the slide-out distance.
     */
    private int viewWidth = 1;

    /** Rows slid out whose collapse has not yet been reported, and how many are still animating. */
    private final List<PendingDismiss> pendingDismisses = new ArrayList<>();
    /**
     * Goes up when a row starts sliding out and down when its collapse ends; pending rows are
     * reported only when it returns to zero.
     */
    private int dismissAnimationRefCount = 0;

    // State of the current gesture
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Plus or minus slop, following the direction the swipe started in; it is subtracted from the
     * drag so the row starts moving from 0 rather than jumping by slop.
     */
    private int swipingSlop;
    /**
     * Non-null only during a gesture on a row that canDismiss accepted; MOVE, UP and CANCEL ignore
     * the gesture while it is null.
     */
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;
    /**
     * True while the list is being dragged to scroll; only the listener from makeScrollListener
     * changes it.
     */
    private boolean paused;

    /** Tells which rows may be swiped away and receives the dismissed positions. */
    public interface DismissCallbacks {
        /**
         * Asked on ACTION_DOWN with the touched row's position; false leaves that whole gesture to
         * the list.
         */
        boolean canDismiss(int position);

        /** Positions of the rows just dismissed, highest first. */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Reads the touch slop, fling limits and short animation time once; the list still needs this
     * object as its touch listener and the scroll listener attached separately.
     */
    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * A scroll listener for the same list: swiping is paused while the list is dragged to scroll.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Idle or flinging lifts the pause, so a swipe may start again on the next
                // ACTION_DOWN.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                // getX and getY are relative to the list, the same frame as the children's hit
                // rectangles.
                downView = findChildAt((int) motionEvent.getX(), (int) motionEvent.getY());
                if (downView != null) {
                    // Raw screen coordinates are kept because the row itself moves under the
                    // finger once the swipe begins.
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    // The row's adapter position, passed to canDismiss and later reported through
                    // onDismiss.
                    downPosition = listView.getPositionForView(downView);
                    if (callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        // Without a tracker, the MOVE, UP and CANCEL events of this gesture fall
                        // through to the list.
                        downView = null;
                    }
                }
                // The list still gets the down, so a tap becomes an item click.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // Also stops moving the row if scrolling began after the down.
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // With slop 16, a move of 30 across and 10 down starts a swipe, while 30 across
                // and 20 down does not, because 20 is not below half of 30.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Keeps the list's parents from taking over the gesture, for example as a
                    // scroll.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list forgets the press, so neither a click nor a scroll follows.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    // With slop 16 and a drag of 30 to the right, swipingSlop is 16 and the row
                    // moves 14 pixels.
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Opacity falls linearly and reaches 0 at half the list width: with a width of
                    // 1000, a drag of 250 gives alpha 0.5, and 500 or more gives 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Returning true consumes the move, so the list does not scroll with it.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // Makes the velocities below pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the width dismisses toward the drag at any speed; viewWidth / 2
                // is integer division, so a width of 1001 gives a limit of 500.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling counts only in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The row leaves in the fling's direction, which the check above has made the
                    // same as the drag's.
                    dismissRight = velocityX > 0;
                }
                // Saved because resetGesture clears swiping before the return.
                boolean wasSwiping = swiping;
                // INVALID_POSITION marks a row that getPositionForView could not place.
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // Copied into finals because resetGesture clears downView and downPosition
                    // long before the animation ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    // Counted before the slide-out starts, so a collapse that finishes in the
                    // meantime cannot report the queue without this row.
                    ++dismissAnimationRefCount;
                    dismissView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (swiping) {
                    slideBack();
                }
                resetGesture();
                // A swipe consumes the up, since the list already got a cancel; otherwise the list
                // handles the up as usual.
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Nothing to undo unless a dismissible row was touched.
                if (velocityTracker == null) {
                    break;
                }
                if (swiping) {
                    slideBack();
                }
                resetGesture();
                break;
            }
        }
        return false;
    }

    /**
     * Returns the first child whose hit rectangle contains the point, or null when no child does.
     */
    private View findChildAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private void slideBack() {
        // The listener must be cleared because the view's animator keeps it between animations,
        // and a reused row could otherwise run performDismiss again.
        downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    private void resetGesture() {
        // Callers reach this only after checking that velocityTracker is non-null.
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /** Collapses the slid-out row; once no collapse is running, reports every pending row. */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        // May be a layout constant such as WRAP_CONTENT rather than pixels; it is restored
        // unchanged after the callback.
        final int originalHeight = lp.height;

        // Shrinks from the current pixel height to 1, rewriting the layout params on each frame so
        // the rows below move up.
        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Matches the increment made when this row's slide-out began.
                --dismissAnimationRefCount;
                if (dismissAnimationRefCount > 0) {
                    return;
                }
                // Sorted highest position first through PendingDismiss.compareTo, so removing the
                // rows in that order leaves the positions still to be removed unchanged.
                Collections.sort(pendingDismisses);
                int[] positions = new int[pendingDismisses.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = pendingDismisses.get(i).position;
                }
                // Every row queued since the count was last zero is reported in this one call.
                callbacks.onDismiss(listView, positions);

                // Row views are reused by the list, so they get their look and height back.
                for (PendingDismiss pending : pendingDismisses) {
                    pending.view.setAlpha(1f);
                    pending.view.setTranslationX(0);
                    ViewGroup.LayoutParams pendingLp = pending.view.getLayoutParams();
                    pendingLp.height = pending.originalHeight;
                    pending.view.setLayoutParams(pendingLp);
                }
                pendingDismisses.clear();
            }
        });
        // Queued before the animator starts, so the row is already pending when any collapse
        // brings the count to zero.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, originalHeight));
        animator.start();
    }

    /** Sorts highest position first. */
    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View view;
        final int originalHeight;

        PendingDismiss(int position, View view, int originalHeight) {
            this.position = position;
            this.view = view;
            this.originalHeight = originalHeight;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // Sorts by position from high to low: for positions 3 and 7, comparing 3 with 7 gives
            // 4, so 7 sorts first.
            return other.position - position;
        }
    }
}
