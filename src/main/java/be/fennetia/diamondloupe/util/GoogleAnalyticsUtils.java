/*
 * Sends screen views and events to the analytics tracker held by the application object. Every
 * convenience method funnels into the five-argument trackEvent, which builds the hit and sends it.
 * The context passed in must be the DiamondLoupeApplication instance itself, because it is cast
 * directly; an activity context would throw ClassCastException.
 */
package be.fennetia.diamondloupe.util;

import android.content.Context;
import android.util.Log;

import be.fennetia.diamondloupe.DiamondLoupeApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsUtils {
	public static void trackScreenView(Context context, String screenName) {
		// The screen name is set on the shared tracker before sending, so later hits from that
		// tracker carry the same screen name.
		Tracker tracker = ((DiamondLoupeApplication) context).getTracker();
		// Set screen name.
		tracker.setScreenName(screenName);
		
		// Send a screen view.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Method that executes the tracking of an event
	 * 
	 * @param category es. Video
	 * @param action es. Play
	 * @param label es. "holiday"
	 * @param value es. 5
	 */
	public static void trackEvent(Context context, String category, String action, String label, int value) {
		// Category and action are always set; label and value are added only when given.
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
		
		// category is mandatory
		eventBuilder.setCategory(category);
		
		// action is mandatory
		eventBuilder.setAction(action);
		
		// A null label is left off the hit; the overloads without a label pass null.
		if (label != null) {
			eventBuilder.setLabel(label);
		}
		
		// Zero stands for no value, so an explicit value of 0 is never sent; the shorter overloads
		// pass 0 for this reason.
		if (value != 0) {
			eventBuilder.setValue(value);
		}
		
		Tracker tracker = ((DiamondLoupeApplication) context).getTracker();
		tracker.send(eventBuilder.build());
	}

	public static void trackEvent(Context context, String category, String action, String label) {
		// Delegates with value 0, which the full method treats as no value.
		GoogleAnalyticsUtils.trackEvent(context, category, action, label, 0);
	}

	public static void trackEvent(Context context, String category, String action) {
		GoogleAnalyticsUtils.trackEvent(context, category, action, null, 0);
	}
	
	public static void trackOpenMenu(Context context) {
		GoogleAnalyticsUtils.trackEvent(context, "menu", "openMenu");
		Log.d("GoogleAnalyticsUtils", "trackOpenMenu (line 53): ");	
	}
	
	public static void trackCategorization(Context context) {
		GoogleAnalyticsUtils.trackEvent(context, "articleOverview", "categorization");
	}
	
	public static void trackRefreshes(Context context) {
		GoogleAnalyticsUtils.trackEvent(context, "articleOverview", "refresh");
	}
	
	public static void trackDetailReadMoreEvent(Context context, String articleid) {
		// The label is "article " plus the id, so id 42 gives "article 42".
		GoogleAnalyticsUtils.trackEvent(context, "articleDetail", "readMore", "article "+articleid);
	}
	
	public static void trackDetailShareEvent(Context context, String articleid) {
		GoogleAnalyticsUtils.trackEvent(context, "articleDetail", "share", "article "+articleid);
	}
	
	public static void trackDetailOriginalEvent(Context context, String articleid) {
		GoogleAnalyticsUtils.trackEvent(context, "articleDetail", "originalArticle", "article "+articleid);
	}

	public static void trackDetailFavoriteEvent(Context context, String articleid) {
		GoogleAnalyticsUtils.trackEvent(context, "articleDetail", "favorite", "article "+articleid);
	}
	
	/**
	 * The label is the attachment title shown in the view, as passed by ViewUtils.
	 */
	public static void trackDetailAttachmentEvent(Context context, String title) {
		GoogleAnalyticsUtils.trackEvent(context, "articleDetail", "attachment", title);
	}

	public static void trackSuggestSuccessfulEvent(Context context) {
		GoogleAnalyticsUtils.trackEvent(context, "suggest", "successSuggest");
	}
	
	public static void trackArchiveSearchSuccessfulEvent(Context context) {
		GoogleAnalyticsUtils.trackEvent(context, "archiveSearch", "successArchiveSearch");
	}
}
