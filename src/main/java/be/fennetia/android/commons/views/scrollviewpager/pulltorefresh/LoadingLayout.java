package be.fennetia.android.commons.views.scrollviewpager.pulltorefresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import be.fennetia.android.commons.views.R;

/**
 * One pull indicator of a PullToRefreshBase: the start one or the end one. Its text shows the pull
 * label while the pull is short of the threshold, the release label past it and the refreshing
 * label once let go. The sub text shows the next/previous article (or last-updated) label and is
 * hidden while that is empty; the image is hidden until a loading drawable is set, and turns over
 * when the release label shows.
 */
@SuppressLint("ViewConstructor")
class LoadingLayout extends FrameLayout implements ILoadingLayout {

	static final int SHOW_PULL = 0;
	static final int SHOW_RELEASE = 1;
	static final int SHOW_REFRESHING = 2;

	private final TextView text;
	private final TextView subText;
	private final ImageView image;

	private CharSequence pullLabel;
	private CharSequence releaseLabel;
	private CharSequence refreshingLabel;
	private int shown = SHOW_PULL;

	LoadingLayout(Context context, boolean start, boolean horizontal) {
		super(context);
		LayoutInflater.from(context).inflate(horizontal ? R.layout.pull_to_refresh_header_horizontal
				: R.layout.pull_to_refresh_header_vertical, this);
		text = (TextView) findViewById(R.id.pull_to_refresh_text);
		subText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
		image = (ImageView) findViewById(R.id.pull_to_refresh_image);

		Resources res = getResources();
		pullLabel = res.getString(start ? R.string.pull_to_refresh_pull_label : R.string.pull_to_refresh_from_bottom_pull_label);
		releaseLabel = res.getString(start ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_from_bottom_release_label);
		refreshingLabel = res.getString(start ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_from_bottom_refreshing_label);
		show(SHOW_PULL);
	}

	/** Shows the label for SHOW_PULL, SHOW_RELEASE or SHOW_REFRESHING. */
	void show(int what) {
		shown = what;
		text.setText(what == SHOW_PULL ? pullLabel : what == SHOW_RELEASE ? releaseLabel : refreshingLabel);
		image.setRotation(what == SHOW_PULL ? 0 : 180);
	}

	private void setSubText(CharSequence label) {
		subText.setText(label);
		subText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		setSubText(label);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		image.setImageDrawable(drawable);
		image.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		this.pullLabel = pullLabel;
		show(shown);
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
		show(shown);
	}

	@Override
	public void setPreviousArticleLabel(CharSequence previousArticleLabel) {
		setSubText(previousArticleLabel);
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		this.releaseLabel = releaseLabel;
		show(shown);
	}

	@Override
	public void setNextArticleLabel(CharSequence nextArticleLabel) {
		setSubText(nextArticleLabel);
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		text.setTypeface(tf);
		subText.setTypeface(tf);
	}
}
