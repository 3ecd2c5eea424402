/*
 * Persists the archive search form's values (keyword, date range, and a tag or category filter) in
 * one private preferences file so they outlast a screen. Each store call commits synchronously,
 * and tag and category are kept mutually exclusive.
 */
package be.fennetia.diamondloupe.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ArchiveSearchValuesController {

	/**
	 * Name of the preferences file; deleteSearchValues empties all of it.
	 */
	private static final String ARCHIVE_SEARCH_VALUES = "archive_search_values";

	private static final String KEYWORD = "keyword";
	private static final String FROM_DATE = "from_date";
	private static final String UNTIL_DATE = "until_date";
	private static final String TAG = "tag";
	private static final String CATEGORY = "category";

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(ARCHIVE_SEARCH_VALUES, Context.MODE_PRIVATE);
	}

	public static void storeKeyword(Context context, String keyword) {
		getSharedPreferences(context).edit().putString(KEYWORD, keyword).commit();
	}

	public static String getKeyword(Context context) {
		return getSharedPreferences(context).getString(KEYWORD, null);
	}

	public static void storeFromDate(Context context, long millis) {
		getSharedPreferences(context).edit().putLong(FROM_DATE, millis).commit();
	}

	public static long getFromDate(Context context) {
		// 0 means no from date has been stored; getUntilDate uses the same default.
		return getSharedPreferences(context).getLong(FROM_DATE, 0);
	}


	public static void storeUntilDate(Context context, long millis) {
		getSharedPreferences(context).edit().putLong(UNTIL_DATE, millis).commit();
	}

	public static long getUntilDate(Context context) {
		return getSharedPreferences(context).getLong(UNTIL_DATE, 0);
	}

	public static void storeTag(Context context, String tagId) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putString(TAG, tagId);
		// Storing a tag clears any category, so at most one of the two filters is set at a time.
		editor.putString(CATEGORY, null);
		editor.commit();
	}

	public static String getTag(Context context) {
		return getSharedPreferences(context).getString(TAG, null);
	}

	public static void storeCategory(Context context, String categoryId) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putString(CATEGORY, categoryId);
		// Mirror of storeTag: a category replaces any stored tag.
		editor.putString(TAG, null);
		editor.commit();
	}

	public static String getCategory(Context context) {
		return getSharedPreferences(context).getString(CATEGORY, null);
	}

	public static void deleteSearchValues(Context context) {
		// Removes every key in the file, so all getters fall back to null or 0.
		getSharedPreferences(context).edit().clear().commit();
	}

}
