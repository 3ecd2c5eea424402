/*
 * Robolectric tests build a ScrollViewPager of three Page fragments the way a layout would, then
 * drag its pages with the pull and settle helpers from PullToRefreshBaseTest and check which page
 * is current. showPager builds and settles the pager. page finds a page's fragment by its switcher
 * tag and returns its root view as a PullToRefreshBase. subText reads the sub text of an indicator
 * view. One test drags a vertical pager, the other a horizontal one.
 */
package be.fennetia.android.commons.views.scrollviewpager;

import static be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBaseTest.pull;
import static be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBaseTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import be.fennetia.android.commons.views.R;
import be.fennetia.android.commons.views.scrollviewpager.adapter.ScrollViewPagerAdapter;
import be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The commons pager over android.app.Fragment pages: pulls page on, vertically and horizontally. */
@RunWith(RobolectricTestRunner.class)
public class ScrollViewPagerTest {

	/**
	 * Each page sets its labels in onCreate; the "previous" and "next" texts are what the
	 * indicators' sub texts show in verticalPagerPullsToNextAndBack.
	 */
	public static class Page extends ScrollViewPagerFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setPullToNextOptions(new PullToNextOptions.Builder().setNextArticleText("next")
					.setPreviousArticleText("previous").setReleaseToNextText("release").create());
		}

		@Override
		protected int getLayoutResource() {
			// The page content comes from a framework layout, so the tests need no layout of their
			// own.
			return android.R.layout.simple_list_item_1;
		}
	}

	@Test
	public void verticalPagerPullsToNextAndBack() {
		ScrollViewPager pager = showPager(false);
		PullToRefreshBase<?> first = page(pager, 0);
		assertTrue(first.getRefreshableView() instanceof ScrollView);
		// The start side tells of the previous page, the end side of the next.
		assertEquals("previous", subText(first.getChildAt(0)));
		// Children 0 and 2 are the start and end indicators.
		assertEquals("next", subText(first.getChildAt(2)));

		// A dy of -400 moves the finger up, which pulls from the end side and moves on to the next
		// page.
		pull(first, 0, -400);
		assertEquals(1, pager.getCurrentItem());
		pull(page(pager, 1), 0, -400);
		// Page 2 is the last of the three, so a further pull leaves the pager at 2.
		pull(page(pager, 2), 0, -400);
		assertEquals(2, pager.getCurrentItem());
		// A downward pull from the start side goes back a page.
		pull(page(pager, 2), 0, 400);
		assertEquals(1, pager.getCurrentItem());
		// Page 2's own scroll is back to 0, so its pulled-out indicator has sprung back after the
		// page change.
		assertEquals(0, page(pager, 2).getScrollY());
	}

	@Test
	public void horizontalPagerPullsSideways() {
		ScrollViewPager pager = showPager(true);
		PullToRefreshBase<?> first = page(pager, 0);
		assertTrue(first.getRefreshableView() instanceof HorizontalScrollView);

		// In a horizontal pager a vertical drag does not change the page.
		pull(first, 0, -400);
		assertEquals(0, pager.getCurrentItem());
		// A dx of -300 drags left, pulling from the end side to the next page.
		pull(first, -300, 0);
		assertEquals(1, pager.getCurrentItem());
		pull(page(pager, 1), 300, 0);
		assertEquals(0, pager.getCurrentItem());
	}

	/** Three pages in a pager built as a layout would build it (orientation 1: horizontal). */
	private static ScrollViewPager showPager(boolean horizontal) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScrollViewPager pager = new ScrollViewPager(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.orientation, horizontal ? "1" : "0").build());
		// page() looks fragments up by a tag built from this id, so the id must be set.
		pager.setId(View.generateViewId());
		pager.setAdapter(new ScrollViewPagerAdapter(activity.getFragmentManager()) {
			@Override
			public ScrollViewPagerFragment getItemFragment(int position) {
				return new Page();
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		// settle() then runs the main looper for 800 ms, so the pages are attached before the test
		// reads them.
		activity.setContentView(pager);
		settle();
		return pager;
	}

	private static PullToRefreshBase<?> page(ScrollViewPager pager, int position) {
		android.app.Fragment fragment = ((Activity) pager.getContext()).getFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
		return (PullToRefreshBase<?>) fragment.getView();
	}

	private static String subText(View indicator) {
		return ((TextView) indicator.findViewById(R.id.pull_to_refresh_sub_text)).getText().toString();
	}
}
