package be.fennetia.diamondloupe.overview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;

/**
 * The "new articles" button floating over the grid. show() and hide() slide it in and out. Once
 * attached to a list, it hides while the user scrolls down and comes back on scrolling up, as long
 * as new content waits (setArticleContentChanged). It watches the list's drawing, so the list's
 * OnScrollListener stays free for its owner.
 */
public class FloatingActionButton extends Button {

	private static final int ANIMATION_DURATION = 200;

	private boolean shown = true;
	private boolean articleContentChanged;

	private int lastPosition;
	private int lastTop;

	public FloatingActionButton(Context context) {
		super(context);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Slides the button in; new content is waiting from now on. */
	public void show() {
		articleContentChanged = true;
		slide(true);
	}

	/** Slides the button out below its parent's edge. */
	public void hide() {
		slide(false);
	}

	public void setArticleContentChanged(boolean articleContentChanged) {
		this.articleContentChanged = articleContentChanged;
	}

	public void attachToListView(final AbsListView list) {
		list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				int position = list.getFirstVisiblePosition();
				int top = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
				if (articleContentChanged) {
					if (position > lastPosition || (position == lastPosition && top < lastTop)) {
						slide(false);
					} else if (position < lastPosition || (position == lastPosition && top > lastTop)) {
						slide(true);
					}
				}
				lastPosition = position;
				lastTop = top;
				return true;
			}
		});
	}

	private void slide(boolean in) {
		if (in == shown) {
			return;
		}
		shown = in;
		int offset = getHeight();
		if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			offset += ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
		}
		animate().translationY(in ? 0 : offset).setDuration(ANIMATION_DURATION);
	}
}
