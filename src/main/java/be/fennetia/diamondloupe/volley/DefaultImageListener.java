/*
 * Shows a bitmap that Volley's ImageLoader delivers in one ImageView. A bitmap that arrives after
 * a network load fades in over 400 ms with a decelerating curve, while an immediate (cached)
 * bitmap appears at once. On a failed load it logs the error and, unless built to keep the
 * placeholder, removes the view from layout with GONE. Each listener owns one AlphaAnimation that
 * is set up once and reused for every response it handles.
 */
package be.fennetia.diamondloupe.volley;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Default ImageListener, fades in loaded images. On error the imageview is
 * hidden unless the placeholder should be kept.
 *
 */
public class DefaultImageListener implements ImageLoader.ImageListener {
	private ImageView imageView;
	private boolean keepPlaceholder;

	/**
	 * Runs from fully transparent to fully opaque; the one-argument constructor configures it, and
	 * the two-argument constructor chains to it, so both get the same interpolator and duration.
	 */
	AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

	public DefaultImageListener(ImageView iv) {
		imageView = iv;
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(400);
	}

	public DefaultImageListener(ImageView ivThumbnail,
			boolean keepImagePlaceholderOnError) {
		this(ivThumbnail);
		// Stays false with the one-argument constructor, so a load error then hides the view.
		keepPlaceholder = keepImagePlaceholderOnError;
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		Log.e("DefaultImageListener", "onErrorResponse: " + e.getMessage());
		if (!keepPlaceholder) {
			imageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		// ImageLoader can call back with a null bitmap, such as the immediate call made before a
		// network load starts, so nothing changes until a real bitmap arrives.
		if (response.getBitmap() != null) {
			imageView.setImageBitmap(response.getBitmap());
			// isImmediate is true when the bitmap came from the memory cache during get(), so only
			// network results are animated.
			if (!isImmediate) {
				imageView.setAnimation(fadeIn);
				fadeIn.start();
			}
		}
		
	}
}
