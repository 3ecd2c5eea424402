/*
 * Setters for the text, drawable and typeface of a pull-to-refresh loading indicator. The scroll
 * pager fragment sets its pull, release, next-article and previous-article labels through the
 * proxy that getLoadingLayoutProxy returns.
 */
package be.fennetia.android.commons.views.scrollviewpager.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
	public void setLastUpdatedLabel(CharSequence label);
	public void setLoadingDrawable(Drawable drawable);
	public void setPullLabel(CharSequence pullLabel);
	public void setRefreshingLabel(CharSequence refreshingLabel);
	public void setPreviousArticleLabel(CharSequence previousArticleLabel);
	public void setReleaseLabel(CharSequence releaseLabel);
	public void setNextArticleLabel(CharSequence nextArticleLabel);
	public void setTextTypeface(Typeface tf);
}
