/*
 * Serves the tags table of the database opened by DatabaseHelper to other components through
 * content URIs. A static UriMatcher turns the collection path and the path ending in a numeric id
 * into two codes. Those codes pick both the SQL each operation runs and the MIME type getType
 * returns. query assembles raw SQL text from buildProjection and the caller's selection and order,
 * while writes use the SQLiteDatabase insert, update and delete calls. Completed writes notify
 * content observers so cursors on the tag URIs can reload.
 */
package be.fennetia.diamondloupe.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import be.fennetia.diamondloupe.database.DatabaseHelper;

public class TagProvider extends ContentProvider {

	public static final int TAG_COLLECTION_QUERY = 1;
	public static final int TAG_ENTITY_QUERY = 2;
	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final SparseArray<String> mimeTypes = new SparseArray<String>();
	static {
		uriMatcher.addURI(TagProviderContract.AUTHORITY, TagProviderContract.PATH, TAG_COLLECTION_QUERY);
		uriMatcher.addURI(TagProviderContract.AUTHORITY, TagProviderContract.PATH + "/#", TAG_ENTITY_QUERY);
		
		mimeTypes.put(TAG_COLLECTION_QUERY, TagProviderContract.MIME_TYPE_COLLECTION);
		mimeTypes.put(TAG_ENTITY_QUERY, TagProviderContract.MIME_TYPE_ENTITY);
	}
	
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A URI matching neither code falls through the switch, so null is returned.
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sb = new StringBuilder();

		switch (uriMatcher.match(uri)) {
		case TAG_COLLECTION_QUERY:
			buildProjection(sb, projection);
			if (selection != null) {
				// Example: a null projection, selection "tag_name = ?" and sortOrder "tag_name"
				// give "select * from tags t where (tag_name = ?) order by tag_name", with
				// selectionArgs bound to the ? marks.
				sb.append("where (" + selection + ") ");
			}
			if (sortOrder != null) {
				sb.append("order by " + sortOrder);
			}
			cursor = db.rawQuery(sb.toString(), selectionArgs);
			break;
		case TAG_ENTITY_QUERY:
			// For .../tag/5 the SQL becomes "select * from tags t where t._id = 5"; any extra
			// selection is ANDed on, and sortOrder is ignored.
			long tagId = ContentUris.parseId(uri);
			buildProjection(sb, projection);
			sb.append("where t._id = " + tagId);
			if (selection != null) {
				sb.append(" and (" + selection + ") ");
			}
			cursor = db.rawQuery(sb.toString(), selectionArgs);
			break;
		}

		return cursor;
	}

	/**
	 * The trailing space after "from tags t" lets callers append a where clause directly.
	 */
	private void buildProjection(StringBuilder sb, String[] projection) {
		sb.append("select ");
		if (projection == null || projection.length == 0) {
			sb.append("* ");
		} else {
			for (int i = 0; i < projection.length; i++) {
				if (projection[i] == "_id") {
					sb.append("t._id _id");
				} else if (projection[i] == "tag_name") {
					sb.append("t.tag_name tag_name");
				} else if (projection[i] == "tag_description") {
					sb.append("t.tag_description tag_description");
				} else {
					sb.append(projection[i]);
				}
				if (i != projection.length - 1) {
					sb.append(", ");
				} else {
					sb.append(" ");
				}
			}
		}
		sb.append("from tags t ");
	}

	@Override
	public String getType(Uri uri) {
		return mimeTypes.get(uriMatcher.match(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = -1;
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.beginTransaction();
		try {
			// insertOrThrow raises SQLException on failure instead of returning -1, which is what
			// routes a failed insert into the catch.
			rowId = db.insertOrThrow("tags", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			db.endTransaction();
			// After a failed insert, such as an _id already present, the values are written over
			// the row with that _id, so insert works as insert-or-update.
			rowId = values.getAsLong("_id");
			update(ContentUris.withAppendedId(TagProviderContract.CONTENT_URI, rowId), values, null, null);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		
		return ContentUris.withAppendedId(TagProviderContract.CONTENT_URI, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = helper.getWritableDatabase();
		
		switch (uriMatcher.match(uri)) {
		case TAG_COLLECTION_QUERY:
			count = db.delete("tags", selection, selectionArgs);
			break;
		case TAG_ENTITY_QUERY:
			long tagId = ContentUris.parseId(uri);
			count = db.delete(
					"tags",
					"_id" + "=" + String.valueOf(tagId)
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
							selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = helper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case TAG_COLLECTION_QUERY:
			count = db.update("tags", values, selection, selectionArgs);
			break;
		case TAG_ENTITY_QUERY:
			long id = ContentUris.parseId(uri);
			// Only the id picks the row; selection and selectionArgs are not used here.
			count = db.update("tags", values, "_id" + " = " + String.valueOf(id), null);
			break;
		}
		// The collection URI is notified even when no row changed or the URI matched nothing.
		getContext().getContentResolver().notifyChange(TagProviderContract.CONTENT_URI, null);
		
		return count;
	}

}
