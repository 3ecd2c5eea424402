/*
 * Exposes the articlecategory table, whose rows pair an article_id with a category_id, through a
 * collection URI and an entity URI ending in a row id. query assembles raw SQL from
 * buildProjection plus the caller's selection and sort order. insert writes only when both ids are
 * present and non-empty, while delete and update notify observers after writing. The UriMatcher
 * codes double as keys of the MIME-type map, so getType and the switch statements agree on which
 * URI is which.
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

public class ArticleCategoryProvider extends ContentProvider {

    public static final int ARTICLE_CATEGORY_COLLECTION_QUERY = 1;
    public static final int ARTICLE_CATEGORY_ENTITY_QUERY = 2;

    /**
     * UriMatcher(0) returns 0 for unmatched URIs. That key is absent from mimeTypes, so getType
     * returns null for them.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(0);
    private static final SparseArray<String> mimeTypes = new SparseArray<String>();

    static {
        uriMatcher.addURI(ArticleCategoryProviderContract.AUTHORITY, ArticleCategoryProviderContract.PATH, ARTICLE_CATEGORY_COLLECTION_QUERY);
        uriMatcher.addURI(ArticleCategoryProviderContract.AUTHORITY, ArticleCategoryProviderContract.PATH + "/#", ARTICLE_CATEGORY_ENTITY_QUERY);

        mimeTypes.put(ARTICLE_CATEGORY_COLLECTION_QUERY, ArticleCategoryProviderContract.MIME_TYPE_COLLECTION);
        mimeTypes.put(ARTICLE_CATEGORY_ENTITY_QUERY, ArticleCategoryProviderContract.MIME_TYPE_ENTITY);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());

        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        SQLiteDatabase db = helper.getReadableDatabase();
        StringBuilder sb = new StringBuilder();

        // An unmatched URI skips both cases, and the method returns null.
        switch (uriMatcher.match(uri)) {
            case ARTICLE_CATEGORY_COLLECTION_QUERY:
                buildProjection(sb, projection);

                if (selection != null) {
                    sb.append(" where " + selection + " ");
                }
                if (sortOrder != null) {
                    sb.append(" order by " + sortOrder);
                }
                cursor = db.rawQuery(sb.toString(), selectionArgs);
                break;
            case ARTICLE_CATEGORY_ENTITY_QUERY:
                buildProjection(sb, projection);

                // For articlecategory/4 the SQL becomes "... from articlecategory where _id = 4",
                // with any caller selection ANDed in parentheses.
                sb.append(" where _id = " + ContentUris.parseId(uri));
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

    /**
     * Every element reaches the select list as its own text, so {"category_id"} gives "select
     * category_id from articlecategory". A null or empty projection gives "select * from
     * articlecategory".
     */
    private void buildProjection(StringBuilder sb, String[] projection) {
        sb.append("select ");

        if (projection == null || projection.length == 0) {
            sb.append("* ");
        } else {
            for (int i = 0; i < projection.length; i++) {
                if (projection[i] == "_id") {
                    sb.append("_id");
                } else if (projection[i] == "article_id") {
                    sb.append("article_id");
                } else if (projection[i] == "category_id") {
                    sb.append("category_id");
                } else {
                    sb.append(projection[i]);
                }

                if (i != (projection.length - 1)) {
                    sb.append(", ");
                } else {
                    sb.append(" ");
                }
            }
        }

        sb.append("from " + ArticleCategoryProviderContract.PATH);
    }

    @Override
    public String getType(Uri uri) {
        return mimeTypes.get(uriMatcher.match(uri));
    }

    public Uri insert(Uri uri, ContentValues values) {
        long rowid = 0;

        String articleId = values.getAsString("article_id");
        String categoryId = values.getAsString("category_id");

        // If either id is null or empty, nothing is written. The method then returns the URI it
        // was given, unchanged, and sends no notification. For example, article_id "12" with
        // category_id "" inserts nothing.
        if (articleId != null && !articleId.equals("") && categoryId != null && !categoryId.equals("")) {
            SQLiteDatabase db = helper.getWritableDatabase();

            db.beginTransaction();

            ContentValues articleCategoryValue = new ContentValues();
            articleCategoryValue.put("article_id", articleId);
            articleCategoryValue.put("category_id", categoryId);

            rowid = db.insert(ArticleCategoryProviderContract.PATH, null, articleCategoryValue);

            db.setTransactionSuccessful();
            db.endTransaction();

            // After a write, the returned URI is the input URI with the new row id appended, and
            // observers of that URI are notified.
            uri = ContentUris.withAppendedId(uri, rowid);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return uri;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rowsDeleted = 0;

        switch (uriMatcher.match(uri)) {
            case ArticleCategoryProvider.ARTICLE_CATEGORY_COLLECTION_QUERY:
                // Collection deletes pass the caller's selection straight through. A null
                // selection makes SQLiteDatabase.delete remove every row.
                rowsDeleted = db.delete(ArticleCategoryProviderContract.PATH, selection, selectionArgs);
                break;

            case ArticleCategoryProvider.ARTICLE_CATEGORY_ENTITY_QUERY:
                long id = ContentUris.parseId(uri);
                rowsDeleted = db.delete(ArticleCategoryProviderContract.PATH,
                        "_id=" + String.valueOf(id)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                // Unmatched URIs throw here, while query returns null for them.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rowsUpdated = 0;

        switch (uriMatcher.match(uri)) {
            // Only entity URIs are updated, by the id from the URI alone. Any other URI leaves the
            // count at 0 but still triggers the notification below.
            case ArticleCategoryProvider.ARTICLE_CATEGORY_ENTITY_QUERY:
                long id = ContentUris.parseId(uri);
                rowsUpdated = db.update(ArticleCategoryProviderContract.PATH,
                        values,
                        "_id = " + String.valueOf(id),
                        null);
            default:
                break;
        }

        // Observers of the collection URI are notified after every update call, whatever URI was
        // given.
        getContext().getContentResolver().notifyChange(ArticleCategoryProviderContract.CONTENT_URI, null);

        return rowsUpdated;
    }
}
