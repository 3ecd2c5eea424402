/*
 * Holds the table and column names for article attachments; each row links an article id to one
 * attachment's id, file name, URL and description.
 */
package be.fennetia.diamondloupe.database.columns;

public class ArticleAttachmentColumns {
    public static final String TABLE_NAME = "articleattachment";

    public static final String ID = "_id";
    public static final String ARTICLE_ID = "article_id";

    public static final String ATTACHMENT_ID = "attachment_id";
    public static final String FILENAME = "attachment_filename";
    public static final String URL = "attachment_url";
    public static final String DESCRIPTION = "attachment_description";

}
