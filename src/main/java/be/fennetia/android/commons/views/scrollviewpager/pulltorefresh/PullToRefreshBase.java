/*
 * Turns a drag past either edge of a wrapped scrolling view into a pull-to-refresh gesture.
 * onMeasure hides both indicators behind negative padding, and both touch callbacks share the
 * motion fields and call startDragIfPulling to choose a side. From there, pull scrolls the whole
 * layout and moves the state machine. release either hands the refresh to the listener or springs
 * back through smoothScrollTo. setState reads pullingFromStart to pick which indicator changes its
 * label, and a refresh stays open until the caller calls onRefreshComplete.
 */
package be.fennetia.android.commons.views.scrollviewpager.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import be.fennetia.android.commons.views.R;

/**
 * A line of three: the start indicator, the refreshable view T and the end indicator. The
 * indicators lie outside the bounds (a negative padding of their own size) until the reader drags
 * on past the start (end) of T, when the mode allows that side: the whole line then scrolls by half
 * the drag to pull the indicator in. Pulled further than the indicator's own size, it shows its
 * release label and letting go calls the listener; short of that it springs back. Children
 * declared in XML go into T.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Edges that may start a pull; the default is BOTH. startDragIfPulling only refuses a side
	 * when the mode names the other one.
	 */
	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	/**
	 * Called from the touch event that ends the pull. The layout stays in REFRESHING, ignoring new
	 * drags, until onRefreshComplete.
	 */
	public interface OnRefreshListener2<V extends View> {
		/** Let go past the threshold at the start (top or left). */
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		/** Let go past the threshold at the end (bottom or right). */
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Divides the finger's travel: a 100 px drag scrolls 50 px, and the scroll never goes past
	 * half the layout's length.
	 */
	private static final float FRICTION = 2.0f;
	/**
	 * Length of every animated scroll, both the spring back to 0 and the settle at the indicator's
	 * size.
	 */
	private static final int SPRING_BACK_MS = 200;

	/**
	 * Only setState changes these states, and each change updates the label of the indicator being
	 * pulled.
	 */
	private static final int RESET = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private final T refreshableView;
	private final LoadingLayout startLayout;
	private final LoadingLayout endLayout;
	/**
	 * A move must travel more than this many px along the axis before it counts as a drag.
	 */
	private final int touchSlop;

	private Mode mode = Mode.BOTH;
	private OnRefreshListener2<T> listener;
	private int state = RESET;
	/**
	 * True from the move that starts a pull until the up or cancel; while it is true,
	 * onInterceptTouchEvent takes the events away from T.
	 */
	private boolean beingDragged;
	/**
	 * Side of the current or last pull; release and setState still read it after the finger is
	 * lifted.
	 */
	private boolean pullingFromStart;
	/**
	 * initialMotion is the down position along the axis and the origin of the pull distance,
	 * lastMotion is the last position handled, and initialAcross is used to turn away gestures
	 * that are mostly sideways.
	 */
	private float initialMotion, lastMotion, initialAcross;
	/**
	 * The running scroll animation, if any; it is cancelled when a new drag starts so it does not
	 * fight the finger.
	 */
	private ValueAnimator scrollAnimator;

	protected PullToRefreshBase(Context context, AttributeSet attrs, boolean horizontal) {
		super(context, attrs);
		setOrientation(horizontal ? HORIZONTAL : VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		startLayout = new LoadingLayout(context, true, horizontal);
		endLayout = new LoadingLayout(context, false, horizontal);
		refreshableView = createRefreshableView(context);
		refreshableView.setId(R.id.scrollview);

		LayoutParams indicator = horizontal ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
				: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// super.addView is used because this class's addView sends children into T. T gets zero
		// length and weight 1, so it fills whatever space the indicators leave.
		super.addView(startLayout, -1, indicator);
		super.addView(refreshableView, -1, horizontal ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
				: new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		// A copy of the indicator params, so the two indicators do not share one LayoutParams
		// object.
		super.addView(endLayout, -1, new LayoutParams(indicator));
	}

	/**
	 * Called from the base constructor, before the subclass's own fields are set, so an
	 * implementation must not rely on them.
	 */
	protected abstract T createRefreshableView(Context context);

	/** Whether T shows its very start, so a further drag that way pulls the start indicator. */
	protected abstract boolean isReadyForPullStart();

	/**
	 * End counterpart: true when T shows its very end, so a further drag that way pulls the end
	 * indicator.
	 */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Without a listener, a release past the threshold only springs back.
	 */
	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** Ends the refreshing state: the indicator shows its pull label again and slides out. */
	public void onRefreshComplete() {
		// Calls made while no refresh is showing are ignored, so a second call does nothing.
		if (state == REFRESHING) {
			setState(RESET);
			smoothScrollTo(0);
		}
	}

	/** Labels and looks of the start indicator, the end one or both at once. */
	public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		// Each call builds a new proxy; passing false for both sides gives one that changes
		// nothing.
		return new LoadingLayoutProxy(includeStart ? startLayout : null, includeEnd ? endLayout : null);
	}

	/**
	 * Every ViewGroup.addView overload ends here, so children inflated from XML land in T. The
	 * cast requires T to be a ViewGroup.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Indicators are measured without a limit along the axis, so each gets its natural length,
		// which then becomes negative padding.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (getOrientation() == VERTICAL) {
			int width = getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT);
			startLayout.measure(width, unspecified);
			endLayout.measure(width, unspecified);
			// A 120 px start indicator gives a top padding of -120, so at scrollY 0 it sits just
			// above the visible area and at scrollY -120 it is fully shown.
			setPadding(0, -size(startLayout), 0, -size(endLayout));
		} else {
			int height = getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.MATCH_PARENT);
			startLayout.measure(unspecified, height);
			endLayout.measure(unspecified, height);
			setPadding(-size(startLayout), 0, -size(endLayout), 0);
		}
		// This runs after the padding is set, so the weights use it. With 120 px indicators on a
		// 1000 px layout, the space is 1240 px and T gets exactly 1000.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// This sees the events bound for T and returns true only once a pull has started; later
		// events of that gesture then go to onTouchEvent.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			beingDragged = false;
		} else if (action == MotionEvent.ACTION_DOWN) {
			beingDragged = false;
			initialMotion = lastMotion = along(event);
			initialAcross = across(event);
		} else if (action == MotionEvent.ACTION_MOVE && !beingDragged) {
			startDragIfPulling(event);
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only reached when no child took the down.
				initialMotion = lastMotion = along(event);
				initialAcross = across(event);
				// Returning true keeps the rest of the gesture coming here.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!beingDragged) {
					startDragIfPulling(event);
				}
				// Pulls on the same move that started the drag, so the indicator follows at once.
				if (beingDragged) {
					pull(along(event));
				}
				return beingDragged;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancel is handled like an up, so a pull past the threshold still refreshes
				// when it is cancelled.
				if (beingDragged) {
					beingDragged = false;
					release();
					return true;
				}
				break;
		}
		return false;
	}

	/** A drag along the axis, longer than the touch slop, starts a pull on a side the mode allows. */
	private void startDragIfPulling(MotionEvent event) {
		// Measured from lastMotion, which is still the down position until a drag starts.
		float diff = along(event) - lastMotion;
		// Example: with a touch slop of 16, a move of 20 down and 25 sideways passes the slop but
		// is mostly sideways, so no drag starts.
		if (state == REFRESHING || Math.abs(diff) <= touchSlop || Math.abs(diff) <= Math.abs(across(event) - initialAcross)) {
			return;
		}
		// A positive diff means the finger moved down or right, toward the start indicator.
		if (diff > 0 && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
			pullingFromStart = true;
		} else if (diff < 0 && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
			pullingFromStart = false;
		} else {
			return;
		}
		beingDragged = true;
		// Only lastMotion moves; initialMotion stays at the down point, so the pull distance
		// includes the slop travel.
		lastMotion = along(event);
		if (scrollAnimator != null) {
			scrollAnimator.cancel();
		}
	}

	private void pull(float position) {
		lastMotion = position;
		// Down at y=100 and now at 400: (100 - 400) / 2 = -150.
		float distance = (initialMotion - lastMotion) / FRICTION;
		int max = Math.round((getOrientation() == VERTICAL ? getHeight() : getWidth()) / FRICTION);
		// Clamped to the pulling side's sign. A pull from the start lies between -max and 0, so
		// moving back past the down point stops at 0 and does not show the end indicator.
		int scroll = Math.round(pullingFromStart ? Math.max(Math.min(distance, 0), -max) : Math.min(Math.max(distance, 0), max));
		scrollAlong(scroll);
		int threshold = size(pullingFromStart ? startLayout : endLayout);
		// With a 120 px indicator, a scroll of -150 shows the release label and -100 the pull
		// label.
		setState(Math.abs(scroll) > threshold ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
	}

	private void release() {
		if (state == RELEASE_TO_REFRESH && listener != null) {
			// The state is set before the listener runs, so a listener that calls
			// onRefreshComplete at once finds REFRESHING and resets.
			setState(REFRESHING);
			int size = size(pullingFromStart ? startLayout : endLayout);
			// Settles so that exactly the indicator is shown (-size from the start, +size from the
			// end), keeping it in view while refreshing.
			smoothScrollTo(pullingFromStart ? -size : size);
			if (pullingFromStart) {
				listener.onPullDownToRefresh(this);
			} else {
				listener.onPullUpToRefresh(this);
			}
		} else {
			setState(RESET);
			smoothScrollTo(0);
		}
	}

	private void setState(int newState) {
		// pull calls this on every move, so labels change only on transitions.
		if (state == newState) {
			return;
		}
		state = newState;
		LoadingLayout indicator = pullingFromStart ? startLayout : endLayout;
		switch (newState) {
			// RESET sets both indicators back, whichever side was pulled.
			case RESET:
				startLayout.show(LoadingLayout.SHOW_PULL);
				endLayout.show(LoadingLayout.SHOW_PULL);
				break;
			case PULL_TO_REFRESH:
				indicator.show(LoadingLayout.SHOW_PULL);
				break;
			case RELEASE_TO_REFRESH:
				indicator.show(LoadingLayout.SHOW_RELEASE);
				break;
			case REFRESHING:
				indicator.show(LoadingLayout.SHOW_REFRESHING);
				break;
		}
	}

	private void smoothScrollTo(int target) {
		// Only one animation drives the scroll at a time; the new one starts from the current
		// scroll on the axis.
		if (scrollAnimator != null) {
			scrollAnimator.cancel();
		}
		scrollAnimator = ValueAnimator.ofInt(getOrientation() == VERTICAL ? getScrollY() : getScrollX(), target);
		scrollAnimator.setDuration(SPRING_BACK_MS);
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollAlong((Integer) animation.getAnimatedValue());
			}
		});
		scrollAnimator.start();
	}

	private void scrollAlong(int value) {
		if (getOrientation() == VERTICAL) {
			// Scrolling the LinearLayout itself moves all three children together; negative values
			// show the start indicator.
			scrollTo(0, value);
		} else {
			scrollTo(value, 0);
		}
	}

	private int size(View indicator) {
		// Uses the measured size, so it is 0 until onMeasure has run.
		return getOrientation() == VERTICAL ? indicator.getMeasuredHeight() : indicator.getMeasuredWidth();
	}

	private float along(MotionEvent event) {
		return getOrientation() == VERTICAL ? event.getY() : event.getX();
	}

	private float across(MotionEvent event) {
		// Coordinate across the pull axis, used only to turn away sideways gestures.
		return getOrientation() == VERTICAL ? event.getX() : event.getY();
	}

	/** Passes each call on to the indicators it was made with (null: left out). */
	private static class LoadingLayoutProxy implements ILoadingLayout {

		/**
		 * Start first, then end; null slots are skipped by every call.
		 */
		private final LoadingLayout[] layouts;

		LoadingLayoutProxy(LoadingLayout start, LoadingLayout end) {
			layouts = new LoadingLayout[]{start, end};
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			for (LoadingLayout layout : layouts) if (layout != null) layout.setLastUpdatedLabel(label);
		}

		@Override
		public void setLoadingDrawable(Drawable drawable) {
			for (LoadingLayout layout : layouts) if (layout != null) layout.setLoadingDrawable(drawable);
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			for (LoadingLayout layout : layouts) if (layout != null) layout.setPullLabel(pullLabel);
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			for (LoadingLayout layout : layouts) if (layout != null) layout.setRefreshingLabel(refreshingLabel);
		}

		@Override
		public void setPreviousArticleLabel(CharSequence previousArticleLabel) {
			for (LoadingLayout layout : layouts) if (layout != null) layout.setPreviousArticleLabel(previousArticleLabel);
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			for (LoadingLayout layout : layouts) if (layout != null) layout.setReleaseLabel(releaseLabel);
		}

		@Override
		public void setNextArticleLabel(CharSequence nextArticleLabel) {
			for (LoadingLayout layout : layouts) if (layout != null) layout.setNextArticleLabel(nextArticleLabel);
		}

		@Override
		public void setTextTypeface(Typeface tf) {
			for (LoadingLayout layout : layouts) if (layout != null) layout.setTextTypeface(tf);
		}
	}
}
