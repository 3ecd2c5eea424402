/*
 * Serves the articleattachment table of the app's SQLite database through a collection URI and an
 * entity URI that ends in a numeric row id. query builds a raw select string with buildProjection
 * and appends the caller's selection and sort order. insert, delete and update go through
 * SQLiteDatabase helpers and then notify observers. The static block fills the UriMatcher and the
 * MIME-type map with the same two match codes, so getType returns the type registered for
 * whichever code the URI matches.
 */
package be.fennetia.diamondloupe.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import be.fennetia.diamondloupe.database.DatabaseHelper;

public class ArticleAttachmentProvider extends ContentProvider {

    public static final int ARTICLE_ATTACHMENT_COLLECTION_QUERY = 1;
    public static final int ARTICLE_ATTACHMENT_ENTITY_QUERY = 2;

    /**
     * UriMatcher(0) returns 0 for URIs that match neither pattern. mimeTypes has no key 0, so
     * getType returns null for such URIs.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(0);
    private static final SparseArray<String> mimeTypes = new SparseArray<String>();

    static {
        uriMatcher.addURI(ArticleAttachmentProviderContract.AUTHORITY, ArticleAttachmentProviderContract.PATH, ARTICLE_ATTACHMENT_COLLECTION_QUERY);
        // "#" matches only digits, so articleattachment/12 is an entity URI while
        // articleattachment/abc matches nothing.
        uriMatcher.addURI(ArticleAttachmentProviderContract.AUTHORITY, ArticleAttachmentProviderContract.PATH + "/#", ARTICLE_ATTACHMENT_ENTITY_QUERY);

        mimeTypes.put(ARTICLE_ATTACHMENT_COLLECTION_QUERY, ArticleAttachmentProviderContract.MIME_TYPE_COLLECTION);
        mimeTypes.put(ARTICLE_ATTACHMENT_ENTITY_QUERY, ArticleAttachmentProviderContract.MIME_TYPE_ENTITY);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Only the helper is created here. The database itself opens on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());

        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        SQLiteDatabase db = helper.getReadableDatabase();
        StringBuilder sb = new StringBuilder();

        // A URI that matches neither case falls through the switch, and query returns null instead
        // of a cursor.
        switch (uriMatcher.match(uri)) {
            case ARTICLE_ATTACHMENT_COLLECTION_QUERY:
                buildProjection(sb, projection);

                if (selection != null) {
                    sb.append(" where " + selection + " ");
                }
                if (sortOrder != null) {
                    sb.append(" order by " + sortOrder);
                }
                // selectionArgs bind to "?" placeholders in the caller's selection. For example, a
                // null projection with selection "article_id = ?" gives "select * from
                // articleattachment where article_id = ? " before binding.
                cursor = db.rawQuery(sb.toString(), selectionArgs);
                break;
            case ARTICLE_ATTACHMENT_ENTITY_QUERY:
                buildProjection(sb, projection);

                // ARTICLE_ATTACHMENT_PROJECTION[0] is "_id", so articleattachment/12 yields "...
                // from articleattachment where _id = 12". A caller selection is ANDed in
                // parentheses, so its own OR terms stay inside the id filter.
                sb.append(" where " + ArticleAttachmentProviderContract.ARTICLE_ATTACHMENT_PROJECTION[0] + " = " + ContentUris.parseId(uri));
                if (selection != null) {
                    sb.append(" and (" + selection + ") ");
                }

                if (sortOrder != null) {
                    sb.append(" order by " + sortOrder);
                }
                cursor = db.rawQuery(sb.toString(), selectionArgs);
                break;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mimeTypes.get(uriMatcher.match(uri));
    }

    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long rowid = 0;

        // The insert runs in a transaction that is committed right after. Only the five keys
        // listed below are copied from values, so any other key the caller passes, _id included,
        // is not written.
        db.beginTransaction();

            /*Insert the attachment into the SQLite database*/
        ContentValues articleAttachmentValues = new ContentValues();
        articleAttachmentValues.put("article_id", values.getAsString("article_id"));
        articleAttachmentValues.put("attachment_id", values.getAsString("attachment_id"));
        articleAttachmentValues.put("attachment_filename", values.getAsString("attachment_filename"));
        articleAttachmentValues.put("attachment_description", values.getAsString("attachment_description"));
        articleAttachmentValues.put("attachment_url", values.getAsString("attachment_url"));

        rowid = db.insert(ArticleAttachmentProviderContract.PATH, null, articleAttachmentValues);

        db.setTransactionSuccessful();
        db.endTransaction();

        // The new row id becomes the last path segment. For example, row 5 inserted under the
        // collection URI returns .../articleattachment/5, and that URI is the one observers are
        // told about.
        Uri entityUri = ContentUris.withAppendedId(uri, rowid);
        getContext().getContentResolver().notifyChange(entityUri, null);

        return entityUri;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rowsDeleted = 0;

        switch (uriMatcher.match(uri)) {
            case ArticleAttachmentProvider.ARTICLE_ATTACHMENT_COLLECTION_QUERY:
                rowsDeleted = db.delete(ArticleAttachmentProviderContract.PATH, selection, selectionArgs);
                break;

            case ArticleAttachmentProvider.ARTICLE_ATTACHMENT_ENTITY_QUERY:
                long id = ContentUris.parseId(uri);
                // Deleting articleattachment/3 with selection "article_id = ?" removes row 3 only
                // if that row also matches the selection.
                rowsDeleted = db.delete(ArticleAttachmentProviderContract.PATH,
                        "_id = " + String.valueOf(id)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                // Here an unmatched URI throws, whereas query returns null for one.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the exact URI passed in are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rowsUpdated = 0;

        // Only entity URIs change anything, and the id from the URI alone picks the row. Any other
        // URI leaves rowsUpdated at 0.
        switch (uriMatcher.match(uri)) {
            case ArticleAttachmentProvider.ARTICLE_ATTACHMENT_ENTITY_QUERY:
                long id = ContentUris.parseId(uri);
                rowsUpdated = db.update(ArticleAttachmentProviderContract.PATH,
                        values,
                        "_id = " + String.valueOf(id),
                        null);
            default:
                break;
        }

        // Observers of the collection URI are notified after every update call, whatever URI was
        // given.
        getContext().getContentResolver().notifyChange(ArticleAttachmentProviderContract.CONTENT_URI, null);

        return rowsUpdated;
    }

    /**
     * Writes "select <columns> from articleattachment" into sb, and a null or empty projection
     * gives "select * from ...". Each matched branch appends the same text its element holds, so
     * every element reaches the select list as given. For example, {"_id","attachment_url"} gives
     * "select _id, attachment_url from articleattachment".
     */
    private void buildProjection(StringBuilder sb, String[] projection) {
        sb.append("select ");

        if (projection == null || projection.length == 0) {
            sb.append("* ");
        } else {
            for (int i = 0; i < projection.length; i++) {
                if (projection[i] == ArticleAttachmentProviderContract.ARTICLE_ATTACHMENT_PROJECTION[0]) {
                    sb.append("_id");
                } else if (projection[i] == ArticleAttachmentProviderContract.ARTICLE_ATTACHMENT_PROJECTION[1]) {
                    sb.append("article_id");
                } else if (projection[i] == ArticleAttachmentProviderContract.ARTICLE_ATTACHMENT_PROJECTION[2]) {
                    sb.append("attachment_id");
                } else if (projection[i] == ArticleAttachmentProviderContract.ARTICLE_ATTACHMENT_PROJECTION[3]) {
                    sb.append("attachment_filename");
                } else if (projection[i] == ArticleAttachmentProviderContract.ARTICLE_ATTACHMENT_PROJECTION[4]) {
                    sb.append("attachment_description");
                } else if (projection[i] == ArticleAttachmentProviderContract.ARTICLE_ATTACHMENT_PROJECTION[5]) {
                    sb.append("attachment_url");
                } else {
                    sb.append(projection[i]);
                }

                // Columns are joined with ", ", and the last one is followed by a space so that
                // "from" does not run into it.
                if (i != (projection.length - 1)) {
                    sb.append(", ");
                } else {
                    sb.append(" ");
                }
            }
        }

        sb.append("from " + ArticleAttachmentProviderContract.PATH);
    }
}
