/*
 * Holds the URI, MIME types and column list for CategoryProvider; its UriMatcher registers this
 * AUTHORITY and PATH.
 */
package be.fennetia.diamondloupe.provider;

import android.net.Uri;

public class CategoryProviderContract {

	public static final String SCHEME = "content";
	public static final String AUTHORITY = "be.fennetia.diamondloupe.provider.CategoryProvider";
	public static final String PATH = "category";

	public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY + "/" + PATH);

	public static final String MIME_TYPE_COLLECTION = "vnd.android.cursor.dir/vnd.be.duo.diamondloupe.category";
	public static final String MIME_TYPE_ENTITY = "vnd.android.cursor.item/vnd.be.duo.diamondloupe.category";

	/**
	 * CategoryProvider's buildProjection compares projection entries against each of these names.
	 */
	public static final String[] CATEGORY_PROJECTION = new String[] {
		"_id",
		"category_description",
		"category_title",
		"category_weight",
		"category_active"
	};
}
