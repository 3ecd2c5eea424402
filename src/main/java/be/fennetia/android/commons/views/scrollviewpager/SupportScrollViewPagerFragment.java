/*
 * Wraps a subclass's content layout in a pull-to-refresh scroll container, horizontal or vertical,
 * and turns a pull past either end into a page change. onCreateView picks the outer layout by the
 * horizontal flag and inflates getLayoutResource() into it. onViewCreated then finds the
 * PullToRefreshBase and wires both pull callbacks to the listener. setHorizontal has effect only
 * if called before the view is created, since only these two methods read it. Options given before
 * the view exists wait in pendingOptions until onViewCreated; the other label and mode setters do
 * nothing while scrollView is null.
 */
package be.fennetia.android.commons.views.scrollviewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import be.fennetia.android.commons.views.R;
import be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBase;

public abstract class SupportScrollViewPagerFragment extends Fragment {

	/**
	 * Null until onViewCreated, which is why every setter below checks it first.
	 */
	private PullToRefreshBase scrollView;
	/**
	 * The pull callbacks call this without a null check, so it has to be set before the user first
	 * pulls.
	 */
	private ScrollViewPagerFragmentListener listener;
	/**
	 * Holds only the most recent options passed before the view existed; an earlier pending set is
	 * overwritten.
	 */
	private PullToNextOptions pendingOptions;
	private boolean horizontal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view;
		if (horizontal) {
			view = inflater.inflate(R.layout.fragment_scroll_view_pager_horizontal, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_scroll_view_pager, container, false);
		}

		ViewGroup contentContainer = (ViewGroup) view.findViewById(R.id.content_container);
		// Attaching here makes the subclass content a child of content_container, while the outer
		// view is returned unattached for the fragment manager to add.
		inflater.inflate(getLayoutResource(), contentContainer, true);


		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		scrollView = (PullToRefreshBase) view.findViewById(R.id.scroll);
		// scrollView is now set, so this call applies the options instead of storing them again.
		if (pendingOptions != null) {
			setPullToNextOptions(pendingOptions);
		}

		if(horizontal){
			// Pulling at the start edge goes back a page and pulling at the end edge goes forward.
			// The refresh state is cleared first, and the scroll position is reset to the origin
			// so the page shows from its start if it is shown again.
			scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HorizontalScrollView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<HorizontalScrollView> refreshView) {
					refreshView.onRefreshComplete();
					listener.gotoPreviousPage();
					refreshView.getRefreshableView().scrollTo(0, 0);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<HorizontalScrollView> refreshView) {
					refreshView.onRefreshComplete();
					listener.gotoNextPage();
					refreshView.getRefreshableView().scrollTo(0, 0);
				}
			});
		}else{
			// Same wiring as the horizontal case, typed for a vertical ScrollView.
			scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					refreshView.onRefreshComplete();
					listener.gotoPreviousPage();
					refreshView.getRefreshableView().scrollTo(0, 0);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
					refreshView.onRefreshComplete();
					listener.gotoNextPage();
					refreshView.getRefreshableView().scrollTo(0, 0);
				}
			});
		}

	}

	protected abstract int getLayoutResource();

	/**
	 * Applies all seven option values at once, or defers the whole set when the view does not
	 * exist yet.
	 */
	protected void setPullToNextOptions(PullToNextOptions options) {
		if (scrollView != null) {
			setPullToRefreshTextStart(options.getPullToNextTextStart());
			setPullToRefreshTextEnd(options.getPullToNextTextEnd());
			setReleaseToRefreshTextStart(options.getReleaseToNextTextStart());
			setReleaseToRefreshTextEnd(options.getReleaseToNextTextEnd());
			setRefreshMode(options.getMode());
			setNextArticleText(options.getNextArticleText());
			setPreviousArticleText(options.getPreviousArticleText());
		} else {
			pendingOptions = options;
		}
	}

	protected void setPullToRefreshText(String text) {
		setPullToRefreshTextStart(text);
		setPullToRefreshTextEnd(text);
	}

	/**
	 * The (true, false) proxy is used for every start-side label here and in
	 * setPreviousArticleText; (false, true) is used for every end-side label.
	 */
	protected void setPullToRefreshTextStart(String text) {
		if (scrollView != null)
			scrollView.getLoadingLayoutProxy(true, false).setPullLabel(text);
	}

	protected void setPullToRefreshTextEnd(String text) {
		if (scrollView != null)
			scrollView.getLoadingLayoutProxy(false, true).setPullLabel(text);
	}

	protected void setRefreshMode(PullToRefreshBase.Mode mode) {
		if (scrollView != null)
			scrollView.setMode(mode);
	}

	protected void setReleaseToRefreshText(String text) {
		setReleaseToRefreshTextEnd(text);
		setReleaseToRefreshTextStart(text);
	}

	protected void setReleaseToRefreshTextStart(String text) {
		if (scrollView != null)
			scrollView.getLoadingLayoutProxy(true, false).setReleaseLabel(text);
	}

	protected void setReleaseToRefreshTextEnd(String text) {
		if (scrollView != null)
			scrollView.getLoadingLayoutProxy(false, true).setReleaseLabel(text);
	}

	protected void setNextArticleText(String text) {
		if (scrollView != null)
			scrollView.getLoadingLayoutProxy(false, true).setNextArticleLabel(text);
	}

	protected void setPreviousArticleText(String text) {
		if (scrollView != null)
			scrollView.getLoadingLayoutProxy(true, false).setPreviousArticleLabel(text);
	}

	public void setListener(ScrollViewPagerFragmentListener listener) {
		this.listener = listener;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}
	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * getCount is not called anywhere in this class.
	 */
	public interface ScrollViewPagerFragmentListener {
		public void gotoPreviousPage();

		public void gotoNextPage();

		public int getCount();
	}

}
