/*
 * Defines the authority, table path, content URI and MIME types that clients use to reach the
 * article-category provider. PATH is also the SQLite table that the provider reads and writes.
 */
package be.fennetia.diamondloupe.provider;

import android.net.Uri;

public class ArticleCategoryProviderContract {
    public static final String AUTHORITY = "be.fennetia.diamondloupe.provider.ArticleCategoryProvider";

    public static final String PATH = "articlecategory";
    public static final String SCHEME = "content";

    public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY + "/" + PATH);

    public static final String MIME_TYPE_COLLECTION = "vnd.android.cursor.dir/vnd.be.duo.diamondloupe.articlecategory";
    public static final String MIME_TYPE_COLLECTION_ORDER = "vnd.android.cursor.order/vnd.be.duo.diamondloupe.articlecategory";
    public static final String MIME_TYPE_ENTITY = "vnd.android.cursor.item/vnd.be.duo.diamondloupe.articlecategory";
}
