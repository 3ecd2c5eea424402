/*
 * Holds the authority, table path, content URI, MIME types and column names that the attachment
 * provider and its clients share. PATH also serves as the SQLite table name inside the provider's
 * queries and writes.
 */
package be.fennetia.diamondloupe.provider;

import android.net.Uri;

public class ArticleAttachmentProviderContract {

    public static final String AUTHORITY = "be.fennetia.diamondloupe.provider.ArticleAttachmentProvider";

    public static final String PATH = "articleattachment";
    public static final String SCHEME = "content";

    public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY + "/" + PATH);

    public static final String MIME_TYPE_COLLECTION = "vnd.android.cursor.dir/vnd.be.duo.diamondloupe.articleattachment";
    public static final String MIME_TYPE_COLLECTION_ORDER = "vnd.android.cursor.order/vnd.be.duo.diamondloupe.articleattachment";
    public static final String MIME_TYPE_ENTITY = "vnd.android.cursor.item/vnd.be.duo.diamondloupe.articleattachment";

    /**
     * Order matters here, because the provider reads index 0 as the row id column when filtering
     * entity queries.
     */
    public static final String[] ARTICLE_ATTACHMENT_PROJECTION = {
            "_id", "article_id", "attachment_id", "attachment_filename", "attachment_description", "attachment_url"
    };
}
