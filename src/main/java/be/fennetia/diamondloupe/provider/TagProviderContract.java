/*
 * Holds the constants clients use to reach the tag content provider: its URI, the columns of a tag
 * row, and the MIME types for a tag list and a single tag.
 */
package be.fennetia.diamondloupe.provider;

import android.net.Uri;

public class TagProviderContract {

	public static final String AUTHORITY = "be.fennetia.diamondloupe.provider.TagProvider";
	public static final String PATH = "tag";
	public static final String SCHEME = "content";
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY + "/" + PATH);
	
	public static final String TAG_PROJECTION[] = {
		"_id",
		"tag_description",
		"tag_name"
	};
	
	public static final String MIME_TYPE_COLLECTION = "vnd.android.cursor.dir/vnd.be.duo.diamondloupe.tag";
	public static final String MIME_TYPE_ENTITY = "vnd.android.cursor.item/vnd.be.duo.diamondloupe.tag";

}
