/*
 * Base fragment for one pager page. It wraps the subclass's layout in a pull-to-refresh scroll
 * frame, turns a pull-down into a move to the previous page, and turns a pull-up into a move to
 * the next page. setHorizontal must be called before onCreateView to pick the matching frame, and
 * setListener must be called before the user pulls, since the callbacks use the listener. Label
 * and mode setters act on the scroll view once it exists, while setPullToNextOptions stores its
 * options until onViewCreated applies them.
 */
package be.fennetia.android.commons.views.scrollviewpager;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import be.fennetia.android.commons.views.R;
import be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBase;

public abstract class ScrollViewPagerFragment extends Fragment {

	/**
	 * Read in onCreateView and onViewCreated, so changing it later has no effect on a view that
	 * already exists.
	 */
	private boolean horizontal;
	private ScrollViewPagerFragmentListener listener;
	private PullToRefreshBase scrollView;
	private PullToNextOptions pendingOptions;

	public interface ScrollViewPagerFragmentListener {
		void gotoNextPage();

		void gotoPreviousPage();

		int getCount();
	}

	protected abstract int getLayoutResource();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view;

		if (horizontal) {
			view = inflater.inflate(R.layout.fragment_scroll_view_pager_horizontal, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_scroll_view_pager, container, false);
		}

		// The subclass layout is inflated into this container and attached, so the returned view
		// is the whole frame with the content inside.
		ViewGroup contentContainer = (ViewGroup) view.findViewById(R.id.content_container);

		inflater.inflate(getLayoutResource(), contentContainer, true);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The frame's view with id scroll must be a PullToRefreshBase; once this field is set, the
		// label and mode setters stop being no-ops.
		scrollView = (PullToRefreshBase) view.findViewById(R.id.scroll);

		if (pendingOptions != null) {
			setPullToNextOptions(pendingOptions);
		}

		if (horizontal) {
			scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HorizontalScrollView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<HorizontalScrollView> refreshView) {
					// Each callback ends the refresh state at once, moves the pager, then scrolls
					// this page back to its origin so it starts at the top or left if shown again.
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
		} else {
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

	/**
	 * Before onViewCreated the options are only stored, and the last call wins; afterwards each
	 * value is pushed to the scroll view, with start texts going to the start-side proxy and end
	 * texts to the end-side proxy.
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
			this.pendingOptions = options;
		}
	}

	/**
	 * Sets the same pull label on both ends.
	 */
	protected void setPullToRefreshText(String pullToRefreshText) {
		setPullToRefreshTextStart(pullToRefreshText);
		setPullToRefreshTextEnd(pullToRefreshText);
	}

	/**
	 * The (true, false) proxy is the start-side loading layout and (false, true) is the end-side
	 * one; this setter and the ones below do nothing while the view does not exist, so early calls
	 * are lost.
	 */
	protected void setPullToRefreshTextStart(String pullToRefreshText) {
		if (scrollView != null) {
			scrollView.getLoadingLayoutProxy(true, false).setPullLabel(pullToRefreshText);
		}
	}

	protected void setPullToRefreshTextEnd(String pullToRefreshText) {
		if (scrollView != null) {
			scrollView.getLoadingLayoutProxy(false, true).setPullLabel(pullToRefreshText);
		}
	}

	protected void setRefreshMode(PullToRefreshBase.Mode mode) {
		if (scrollView != null) {
			scrollView.setMode(mode);
		}
	}


	protected void setReleaseToRefreshText(String releaseToRefreshText) {
		setReleaseToRefreshTextEnd(releaseToRefreshText);
		setReleaseToRefreshTextStart(releaseToRefreshText);
	}

	protected void setReleaseToRefreshTextStart(String releaseToRefreshText) {
		if (scrollView != null) {
			scrollView.getLoadingLayoutProxy(true, false).setReleaseLabel(releaseToRefreshText);
		}
	}

	protected void setReleaseToRefreshTextEnd(String releaseToRefreshText) {
		if (scrollView != null) {
			scrollView.getLoadingLayoutProxy(false, true).setReleaseLabel(releaseToRefreshText);
		}
	}

	/**
	 * The next-article label goes on the end-side proxy, while the previous-article label goes
	 * on the start-side proxy.
	 */
	protected void setNextArticleText(String text) {
		if (scrollView != null) {
			scrollView.getLoadingLayoutProxy(false, true).setNextArticleLabel(text);
		}
	}

	protected void setPreviousArticleText(String text) {
		if (scrollView != null) {
			scrollView.getLoadingLayoutProxy(true, false).setPreviousArticleLabel(text);
		}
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
}
