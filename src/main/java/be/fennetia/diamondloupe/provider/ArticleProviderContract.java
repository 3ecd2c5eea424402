/*
 * Holds the URI, MIME types and column lists that clients pass to ArticleProvider; its UriMatcher
 * registers this AUTHORITY and PATH.
 */
package be.fennetia.diamondloupe.provider;

import android.net.Uri;

public class ArticleProviderContract {

	public static final String SCHEME = "content";
	public static final String AUTHORITY = "be.fennetia.diamondloupe.provider.ArticleProvider";
	public static final String PATH = "article";

	public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY + "/" + PATH);

	public static final String MIME_TYPE_COLLECTION = "vnd.android.cursor.dir/vnd.be.duo.diamondloupe.article";
	public static final String MIME_TYPE_ENTITY = "vnd.android.cursor.item/vnd.be.duo.diamondloupe.article";
	public static final String MIME_TYPE_COLLECTION_ORDER = "vnd.android.cursor.order/vnd.be.duo.diamondloupe.article";

	/**
	 * ArticleProvider's buildProjection does not name some of these columns, such as
	 * article_tag_id and article_source_id, so they go into the SQL as written, without the a.
	 * prefix.
	 */
	public static final String[] PROJECTION_DETAIL = new String[] {
		"_id",
		"article_date_created",
		"article_date_modified",
		"article_title",
		"article_tag_id",
		"article_favorite",
		"original_image_url",
		"large_detail_image_url",
		"small_detail_image_url",
		"archive_overview_image_url",
		"article_body",
		"alias",
		"article_source_id",
		"link_title",
		"link_url",
		"share_url"
	};
	/**
	 * buildProjection qualifies every name here; getArticleById queries with this list.
	 */
	public static final String[] OVERVIEW_PROJECTION = new String[] {
		"_id",
		"article_body",
		"article_title",
		"article_date_created"
	};
	public static final String[] OVERVIEW_PROJECTION_OPINION = new String[] {
		"_id",
		"article_body",
		"article_title",
		"article_date_created",
		"article_date_modified",
		"original_image_url",
		"large_detail_image_url",
		"small_detail_image_url",
		"archive_overview_image_url"
	};
}
