/*
 * Replaces a menu item's action view with a spinning refresh view while a refresh runs.
 * onRefreshBeginning installs the view and starts an endlessly repeating rotation.
 * onRefreshComplete only clears the flag, and the repeat listener removes the view at the end of
 * the current turn, so the spin always completes a full rotation. A second begin while one is in
 * progress is ignored.
 */
package be.fennetia.diamondloupe.article.view;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import be.fennetia.diamondloupe.R;

public class AnimatedRefreshButton {

	private boolean refreshInProgress;

	private MenuItem refreshItem;

	private Animation rotationAnimation;

	public AnimatedRefreshButton(Context context, MenuItem refreshItem) {
		this.refreshItem = refreshItem;

		rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.refresh_rotate);

		rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// stop at the end of a rotation once the refresh is done
				if (!refreshInProgress) {
					stopAnimation();
				}
			}
		});

		// With INFINITE repeats, the rotation ends only through onAnimationRepeat seeing the flag
		// cleared, or through stopAnimation.
		rotationAnimation.setRepeatCount(Animation.INFINITE);
	}

	public void onRefreshBeginning() {
		if (!refreshInProgress) {
			refreshInProgress = true;

			// this will remove the existing action view before a new one is set
			stopAnimation();

			MenuItemCompat.setActionView(refreshItem, R.layout.view_refresh);

			View actionView = MenuItemCompat.getActionView(refreshItem);

			if (actionView != null) {
				actionView.startAnimation(rotationAnimation);
			}

		}
	}

	public void onRefreshComplete() {
		refreshInProgress = false;
	}

	/**
	 * It does nothing when no action view is set; otherwise the animation is cleared before the
	 * view is detached.
	 */
	private void stopAnimation() {
		View actionView = MenuItemCompat.getActionView(refreshItem);
		if (actionView != null) {
			actionView.clearAnimation();
			MenuItemCompat.setActionView(refreshItem, null);
		}
	}
}
