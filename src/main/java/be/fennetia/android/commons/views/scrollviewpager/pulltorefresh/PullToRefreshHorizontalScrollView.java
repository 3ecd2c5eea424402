package be.fennetia.android.commons.views.scrollviewpager.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * The pulling view around a HorizontalScrollView (layout fragment_scroll_view_pager_horizontal):
 * pulls at the left and at the right end of the content.
 */
public class PullToRefreshHorizontalScrollView extends PullToRefreshBase<HorizontalScrollView> {

	public PullToRefreshHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	@Override
	protected HorizontalScrollView createRefreshableView(Context context) {
		return new HorizontalScrollView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollX() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		HorizontalScrollView scrollView = getRefreshableView();
		View content = scrollView.getChildAt(0);
		return content == null || scrollView.getScrollX() >= content.getWidth() - scrollView.getWidth();
	}
}
