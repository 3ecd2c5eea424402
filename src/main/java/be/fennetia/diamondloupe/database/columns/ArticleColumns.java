/*
 * Gathers the table name and every column name for stored articles, used as keys when building
 * queries, projections and content values.
 */
package be.fennetia.diamondloupe.database.columns;

public class ArticleColumns {
    public static final String TABLE_NAME = "articles";

    public static final String ID = "_id";
    public static final String TITLE = "article_title";
    public static final String TYPE = "type";
    public static final String BODY = "article_body";
    /**
     * The favorites list sorts on this column descending and reads it as a long of milliseconds to
     * build a Date.
     */
    public static final String DATE_CREATED = "article_date_created";
    public static final String DATE_MODIFIED = "article_date_modified";
    public static final String EDIT_URL = "edit_url";
    public static final String SHARE_URL = "share_url";
    public static final String TAG_ID = "article_tag_id";
    public static final String SOURCE_ID = "article_source_id";
    public static final String ALIAS = "alias";
    public static final String SMALL_DETAIL_IMAGE_URL = "small_detail_image_url";
    public static final String LARGE_DETAIL_IMAGE_URL = "large_detail_image_url";
    public static final String ARCHIVE_OVERVIEW_IMAGE_URL = "archive_overview_image_url";
    public static final String ORIGINAL_IMAGE_URL = "original_image_url";
    public static final String PUBLISHED = "published";
    public static final String STICKY = "sticky";
    /**
     * The favorites screen selects rows where this column equals 1 and writes false here to remove
     * a favorite.
     */
    public static final String FAVORITE = "article_favorite";
    public static final String LINK_URL = "link_url";
    public static final String LINK_TITLE ="link_title";

}
