/*
 * Builds each framework-fragment page through getItemFragment and hands it the adapter's
 * horizontal flag and the ScrollViewPager as its listener, so pages report pulls to the pager
 * rather than to this adapter. The adapter itself steps the pager's current item by one, bounded
 * by getCount. setScrollViewPager and setHorizontal must be called before pages are created, since
 * getItem reads both.
 */
package be.fennetia.android.commons.views.scrollviewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;

import be.fennetia.android.commons.views.scrollviewpager.ScrollViewPager;
import be.fennetia.android.commons.views.scrollviewpager.ScrollViewPagerFragment;

public abstract class ScrollViewPagerAdapter extends FragmentPagerAdapter implements ScrollViewPagerFragment.ScrollViewPagerFragmentListener{
	private ScrollViewPager scrollViewPager;
	private boolean horizontal = false;

	public ScrollViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public abstract ScrollViewPagerFragment getItemFragment(int position);

	@Override
	public Fragment getItem(int position) {
		Log.d(ScrollViewPagerAdapter.class.getName(), "getItem (line 27): ");
		ScrollViewPagerFragment fragment = getItemFragment(position);
		fragment.setHorizontal(horizontal);
		// The listener is the pager, not this adapter.
		fragment.setListener(scrollViewPager);
		return fragment;
	}

	@Override
	public void gotoNextPage() {
		int currentPage = scrollViewPager.getCurrentItem();
		// Stays put on the last page: with 5 pages, index 3 moves to 4, but index 4 does nothing.
		if(currentPage < getCount() -1){
			scrollViewPager.setCurrentItem(currentPage+1);
		}
	}

	@Override
	public void gotoPreviousPage() {
		int currentPage = scrollViewPager.getCurrentItem();
		// Index 0 is the lower bound, so going back from the first page is ignored.
		if(currentPage > 0){
			scrollViewPager.setCurrentItem(currentPage-1);
		}
	}


	public void setScrollViewPager(ScrollViewPager scrollViewPager) {
		this.scrollViewPager = scrollViewPager;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	public boolean isHorizontal() {
		return horizontal;
	}
}
