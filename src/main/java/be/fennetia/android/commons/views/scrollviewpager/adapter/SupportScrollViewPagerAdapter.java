/*
 * Support-library counterpart of the framework adapter: it builds each page through
 * getItemFragment, copies the horizontal flag into it and sets the ScrollViewPager as its
 * listener. gotoNextPage and gotoPreviousPage move the pager's current item by one and stay within
 * 0 and getCount() - 1. Both the pager and the flag have to be set before the first page is built.
 * instantiateItem adds only a debug log before delegating.
 */
package be.fennetia.android.commons.views.scrollviewpager.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import be.fennetia.android.commons.views.scrollviewpager.ScrollViewPager;
import be.fennetia.android.commons.views.scrollviewpager.SupportScrollViewPagerFragment;

public abstract class SupportScrollViewPagerAdapter extends FragmentPagerAdapter implements SupportScrollViewPagerFragment.ScrollViewPagerFragmentListener {
	private ScrollViewPager scrollViewPager;
	private boolean horizontal = false;

	public SupportScrollViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	public abstract SupportScrollViewPagerFragment getItemFragment(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d(SupportScrollViewPagerAdapter.class.getName(), "instantiateItem (line 28): ");

		return super.instantiateItem(container, position);
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when it has no existing fragment for the position,
		// so the flag and listener are copied once per created page.
		SupportScrollViewPagerFragment fragment = getItemFragment(position);
		fragment.setHorizontal(horizontal);
		fragment.setListener(scrollViewPager);
		return fragment;
	}

	@Override
	public void gotoNextPage() {
		int currentPage = scrollViewPager.getCurrentItem();
		// With 3 pages, index 1 moves to 2, and index 2 stays, since 2 is not below 3 - 1.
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
