/*
 * Pages through fragments by code rather than by swipe: it ignores touch input, and pages change
 * when a page fragment's listener calls gotoNextPage or gotoPreviousPage. The orientation read in
 * the constructor is fixed for the view's life and is passed to the adapter in setAdapter. In
 * vertical mode a page transformer turns the horizontal slide into a vertical one.
 */
package be.fennetia.android.commons.views.scrollviewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import be.fennetia.android.commons.views.R;
import be.fennetia.android.commons.views.scrollviewpager.adapter.ScrollViewPagerAdapter;
import be.fennetia.android.commons.views.scrollviewpager.adapter.SupportScrollViewPagerAdapter;

public class ScrollViewPager extends ViewPager implements ScrollViewPagerFragment.ScrollViewPagerFragmentListener, SupportScrollViewPagerFragment.ScrollViewPagerFragmentListener {

	private final boolean horizontal;

	public ScrollViewPager(Context context) {
		this(context, null);
	}

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollViewPager, 0, 0);
		try {
			// Attribute value 1 means horizontal; 0, a missing attribute or any other value gives
			// vertical paging.
			int orientation = a.getInteger(R.styleable.ScrollViewPager_orientation, 0);

			if (orientation == 1) {
				horizontal = true;
			} else {
				horizontal = false;
			}
		} finally {
			a.recycle();
		}

		init();
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// Only the two scroll adapter types are accepted, and each is given this pager and the
		// orientation; null or any other adapter throws IllegalArgumentException.
		if (adapter instanceof ScrollViewPagerAdapter) {
			super.setAdapter(adapter);
			((ScrollViewPagerAdapter) adapter).setScrollViewPager(this);
			((ScrollViewPagerAdapter) adapter).setHorizontal(horizontal);
		} else if (adapter instanceof SupportScrollViewPagerAdapter) {
			super.setAdapter(adapter);
			((SupportScrollViewPagerAdapter) adapter).setScrollViewPager(this);
			((SupportScrollViewPagerAdapter) adapter).setHorizontal(horizontal);
		} else {
			throw new IllegalArgumentException("adapter should be instance of ScrollViewPagerAdapter");
		}
	}

	private void init() {
		if (!horizontal) {
			setPageTransformer(true, new VerticalPageTransformer());
		}

		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here and in onTouchEvent leaves all touches to the child pages, so
		// swiping never changes page.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public void gotoNextPage() {
		int pageIndex = getCurrentItem();
		// On the last page, or with no pages (count 0 gives a limit of -1), nothing happens.
		if (pageIndex < getCount() - 1) {
			setCurrentItem(pageIndex + 1);
		}
	}

	@Override
	public void gotoPreviousPage() {
		int currentItem = getCurrentItem();
		if (currentItem > 0) {
			setCurrentItem(currentItem - 1);
		}
	}

	@Override
	public int getCount() {
		return getAdapter() != null ? getAdapter().getCount() : 0;
	}

	private class VerticalPageTransformer implements ViewPager.PageTransformer {

		@Override
		public void transformPage(View view, float position) {

			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				view.setAlpha(1);

				// Cancel the default horizontal slide and move the page vertically instead
				view.setTranslationX(pageWidth * -position);
				// For position 0.5 on a 1080x1920 page, translationX is -540, undoing the 540 px
				// slide to the right, and translationY is 960, placing the page half a screen
				// below.
				float yPosition = position * pageHeight;
				view.setTranslationY(yPosition);


			} else { // (1,+Infinity]
				// This page is way off-screen.
				view.setAlpha(0);

			}
		}

	}
}
