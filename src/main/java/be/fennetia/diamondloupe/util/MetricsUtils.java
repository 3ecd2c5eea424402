package be.fennetia.diamondloupe.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import be.fennetia.diamondloupe.R;

/**
 * Screen sizes in pixels, for laying out the article columns on landscape tablets.
 */
public class MetricsUtils {

    public static int getScreenWidthInPx(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** The width of the fixed menu panel that the tablet layout puts beside the content. */
    public static int getMenuWidthInPx(Activity activity) {
        return activity.getResources().getDimensionPixelSize(R.dimen.fixed_menu_width);
    }
}
