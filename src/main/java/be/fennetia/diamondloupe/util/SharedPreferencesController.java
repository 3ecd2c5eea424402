package be.fennetia.diamondloupe.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings are kept in separate preference files: authentication, synchronize, general and
 * sneak_preview.
 */
public class SharedPreferencesController {

	private static final String SNEAK_PREVIEW_LOGGED_IN = "sneak_logged_in";

	private static final String AUTHENTICATION = "authentication";
	private static final String AUTH_TOKEN = "auth_token";

	private static final String SYNCHRONIZE = "synchronize";
	private static final String SYNC_CATEGORIES = "sync_categories";
	private static final String SYNC_SOURCES = "sync_sources";
	private static final String SYNC_TAGS = "sync_tags";
	private static final String SYNC_ARTICLES = "sync_articles";

	private static final String GENERAL = "general";
	private static final String LANGUAGE = "language";

	/**
	 * INITIAL lives in the synchronize file next to the sync time stamps.
	 */
	private static final String INITIAL = "initial";
	private static final String SNEAK_PREVIEW = "sneak_preview";

	public static void storeAuthToken(Context context, String authToken) {
		getSharedPreferences(context, AUTHENTICATION).edit().putString(AUTH_TOKEN, authToken).commit();
	}

	public static String getAuthToken(Context context) {
		return getSharedPreferences(context, AUTHENTICATION).getString(AUTH_TOKEN, null);
	}

	/**
	 * GETTER AND SETTERS FOR LAST SYNC TIMES FOR
	 * - SOURCES
	 * - CATEGORIES
	 * - TAGS
	 * - ARTICLES
	 */

	/**
	 * Gets last synchronization time stamp for sources.
	 *
	 * @param context
	 * @return Time stamp without milliseconds.
	 */
	public static long getLastSyncSources(Context context) {
		// Stored in seconds, with 0 meaning never synchronized. Multiply by 1000 before comparing
		// with System.currentTimeMillis().
		return getSharedPreferences(context, SYNCHRONIZE).getLong(SYNC_SOURCES, 0);
	}

	/**
	 * Sets last synchronization time stamp for sources.
	 *
	 * @param context
	 * @param timestampMillis Time stamp in milliseconds and will be converted to seconds.
	 */
	public static void setLastSyncSources(Context context, long timestampMillis) {
		// Integer division drops the milliseconds, e.g. 1400000123456 ms is stored as 1400000123.
		getSharedPreferences(context, SYNCHRONIZE).edit().putLong(SYNC_SOURCES, timestampMillis / 1000).commit();
	}

	/**
	 * Gets last synchronization time stamp for categories.
	 *
	 * @param context
	 * @return Time stamp without milliseconds.
	 */
	public static long getLastSyncCategories(Context context) {
		return getSharedPreferences(context, SYNCHRONIZE).getLong(SYNC_CATEGORIES, 0);
	}

	/**
	 * Sets last synchronization time stamp for categories.
	 *
	 * @param context
	 * @param timestampMillis Time stamp in milliseconds and will be converted to seconds.
	 */
	public static void setLastSyncCategories(Context context, long timestampMillis) {
		getSharedPreferences(context, SYNCHRONIZE).edit().putLong(SYNC_CATEGORIES, timestampMillis / 1000).commit();
	}

	/**
	 * Gets last synchronization time stamp for articles.
	 *
	 * @param context
	 * @return Time stamp without milliseconds.
	 */
	public static long getLastSyncArticles(Context context) {
		return getSharedPreferences(context, SYNCHRONIZE).getLong(SYNC_ARTICLES, 0);
	}

	/**
	 * Sets last synchronization time stamp for articles.
	 *
	 * @param context
	 * @param timestampMillis Time stamp in milliseconds and will be converted to seconds.
	 */
	public static void setLastSyncArticles(Context context, long timestampMillis) {
		getSharedPreferences(context, SYNCHRONIZE).edit().putLong(SYNC_ARTICLES, timestampMillis / 1000).commit();
	}

	private static SharedPreferences getSharedPreferences(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * Sets last synchronization time stamp for tags.
	 *
	 * @param context
	 * @param timestampMillis Time stamp in milliseconds and will be converted to seconds.
	 */
	public static void setLastSyncTags(Context context, long timestampMillis) {
		getSharedPreferences(context, SYNCHRONIZE).edit().putLong(SYNC_TAGS, timestampMillis / 1000).commit();
	}

	/**
	 * Gets last synchronization time stamp for tags.
	 *
	 * @param context
	 * @return Time stamp without milliseconds.
	 */
	public static long getLastSyncTags(Context context) {
		return getSharedPreferences(context, SYNCHRONIZE).getLong(SYNC_TAGS, 0);
	}

	/**
	 * Does the user need to login.
	 *
	 * @param context
	 * @return Whether the user is logged in to Sneak Preview.
	 */
	public static boolean isLoggedIn(Context context) {
		SharedPreferences sp = getSharedPreferences(context, SNEAK_PREVIEW);
		// False until setLoggedIn(true) has been called.
		return sp.getBoolean(SNEAK_PREVIEW_LOGGED_IN, false);
	}

	public static void setLoggedIn(Context context, boolean loggedIn) {
		SharedPreferences sp = getSharedPreferences(context, SNEAK_PREVIEW);
		sp.edit().putBoolean(SNEAK_PREVIEW_LOGGED_IN, loggedIn).commit();
	}


	/**
	 * Stores whether the initial synchronization took place.
	 * @param context
	 * @param done
	 */
	public static void setHasDoneInitialSync(Context context, boolean done) {
		getSharedPreferences(context, SYNCHRONIZE).edit().putBoolean(INITIAL, done).commit();
	}

	/**
	 * Check if an initial synchronization took place.
	 * @param context
	 */
	public static boolean hasDoneInitialSync(Context context) {
		// False on a fresh install, until setHasDoneInitialSync(true).
		return getSharedPreferences(context, SYNCHRONIZE).getBoolean(INITIAL, false);
	}


	public static String getLanguage(Context context) {
		// Defaults to "en". That is not "en-US", so UriUtils still adds an "en/" prefix when no
		// language is set.
		return getSharedPreferences(context, GENERAL).getString(LANGUAGE, "en");
	}

	public static void setLanguage(Context context, String language) {
		getSharedPreferences(context, GENERAL).edit().putString(LANGUAGE, language).commit();
	}
}
