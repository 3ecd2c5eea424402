/*
 * Names the sources table and its columns, keyed by _id, for a title, creation and change dates, a
 * URL and a picture URL.
 */
package be.fennetia.diamondloupe.database.columns;

public class SourceColumns {
    public static final String TABLE_NAME = "sources";

    public static final String ID = "_id";
    public static final String TITLE = "source_title";
    public static final String DATE_CREATED = "source_date_created";
    public static final String DATE_MODIFIED = "source_date_changed";
    public static final String URL = "source_url";
    public static final String PICTURE_URL = "source_picture_url";

}
