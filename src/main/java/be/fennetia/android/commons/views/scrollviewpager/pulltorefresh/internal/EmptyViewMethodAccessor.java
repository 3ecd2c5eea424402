package be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.internal;

import android.view.View;

/**
 * Simple Interface which allows the setting of an Empty View.
 * */
public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	public void setEmptyViewInternal(View emptyView);

}
