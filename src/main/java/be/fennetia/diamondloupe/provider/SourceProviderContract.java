/*
 * Holds the URI, MIME types and columns for SourceProvider; its UriMatcher registers this
 * AUTHORITY and PATH.
 */
package be.fennetia.diamondloupe.provider;

import android.net.Uri;

public class SourceProviderContract {

	public static final String SCHEME = "content";
	public static final String AUTHORITY = "be.fennetia.diamondloupe.provider.SourceProvider";
	public static final String PATH = "source";

	public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY + "/" + PATH);

	public static final String MIME_TYPE_COLLECTION = "vnd.android.cursor.dir/vnd.be.duo.diamondloupe.source";
	public static final String MIME_TYPE_ENTITY = "vnd.android.cursor.item/vnd.be.duo.diamondloupe.source";

	/**
	 * These are exactly the four names SourceProvider's buildProjection keeps; it drops any other
	 * name from the select list.
	 */
	public static final String[] SOURCE_PROJECTION = new String[] {
		"_id",
		"source_title",
		"source_url",
		"source_picture_url"
	};
}
