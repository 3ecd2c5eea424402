/*
 * Serves the sources table through a content provider that uses the shared DatabaseHelper. Queries
 * read the table under the alias s, this class adds the WHERE around any caller selection, and
 * only known column names reach the select list. An insert that throws falls back to updating the
 * row with the values' _id, so inserting the same source again updates it. onCreate must run
 * first, since every operation gets the database from its helper.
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

public class SourceProvider extends ContentProvider {

	public static final int SOURCE_COLLECTION_QUERY = 1;
	public static final int SOURCE_ENTITY_QUERY = 2;
	
	private static final UriMatcher uriMatcher = new UriMatcher(0);
	private static final SparseArray<String> mimeTypes = new SparseArray<String>();
	static {
		uriMatcher.addURI(SourceProviderContract.AUTHORITY, SourceProviderContract.PATH,
				SOURCE_COLLECTION_QUERY);
		uriMatcher.addURI(SourceProviderContract.AUTHORITY, SourceProviderContract.PATH + "/#",
				SOURCE_ENTITY_QUERY);
		mimeTypes.put(SOURCE_COLLECTION_QUERY, SourceProviderContract.MIME_TYPE_COLLECTION);
		mimeTypes.put(SOURCE_ENTITY_QUERY, SourceProviderContract.MIME_TYPE_ENTITY);
	}

	private SQLiteOpenHelper helper;
	
	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { 
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		
		// The collection case opens a WHERE only for a non-null selection, then appends any sort
		// order; a URI that matches neither case returns null.
		switch (uriMatcher.match(uri)) {
			case SOURCE_COLLECTION_QUERY:
				buildProjection(sb, projection);
				if (selection != null) {
					sb.append("where (" + selection + ") ");
				}
				if (sortOrder != null) {
					sb.append("order by " + sortOrder);
				}
				cursor = db.rawQuery(sb.toString(), selectionArgs);
				break;
			case SOURCE_ENTITY_QUERY:
				buildProjection(sb, projection);
				// Entity queries filter by the URI id first; sortOrder is not used on this path.
				sb.append("where s._id = " + ContentUris.parseId(uri));
				if (selection != null) {
					// The parentheses keep an OR in the caller's selection from widening the id
					// filter: s._id = 5 and (x = 1 or y = 2).
					sb.append(" and (" + selection + ") ");
				}
				cursor = db.rawQuery(sb.toString(), selectionArgs);
				break;
		}
		
		return cursor;
	}

	// Builds the select clause with table-qualified source columns; unknown columns are skipped
	private void buildProjection(StringBuilder sb, String[] projection) {
		sb.append("select ");
		if (projection == null || projection.length == 0) {
			sb.append("* ");
		} else {
			// Names outside this list are dropped: projection {"_id","foo","source_url"} yields
			// "select s._id _id, s.source_url source_url from sources s ".
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals("_id")) {
					sb.append("s._id _id");
				} else if (projection[i].equals("source_title")) {
					sb.append("s.source_title source_title");
				} else if (projection[i].equals("source_url")) {
					sb.append("s.source_url source_url");
				} else if (projection[i].equals("source_picture_url")) {
					sb.append("s.source_picture_url source_picture_url");
				} else {
					continue;
				}
				sb.append(", ");
			}
			// the separator after the last column taken ends the list
			if (sb.toString().endsWith(", ")) {
				sb.replace(sb.length() - 2, sb.length(), " ");
			}
		}
		sb.append("from sources s ");
	}
	
	@Override
	public String getType(Uri uri) {
		return mimeTypes.get(uriMatcher.match(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long rowId = -1;
		
		// A failed insertOrThrow leaves the transaction unmarked, so endTransaction in the catch
		// rolls it back before the update runs.
		db.beginTransaction();
		try {
			rowId = db.insertOrThrow("sources", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			// Row could not be inserted: fall back to an update of the row with its id
			db.endTransaction();
			// Updates source/<_id> with the same values, which posts its own notification on the
			// collection URI; the returned URI carries that _id.
			rowId = values.getAsLong("_id");
			update(ContentUris.withAppendedId(SourceProviderContract.CONTENT_URI, rowId), values, null, null);
		}	
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		return ContentUris.withAppendedId(SourceProviderContract.CONTENT_URI, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int rowCount;
		long id;
		
		// The collection URI passes the selection straight through, so null deletes every source;
		// an entity URI ANDs its id with any selection.
		switch (uriMatcher.match(uri)) {
			case SOURCE_COLLECTION_QUERY:
				rowCount = db.delete("sources", selection, selectionArgs);
				break;
			case SOURCE_ENTITY_QUERY:
				id = ContentUris.parseId(uri);
				rowCount = db.delete("sources", "_id" + "=" + String.valueOf(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return rowCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int rowCount = 0;
		long id;
		
		// Collection updates use the caller's selection; entity updates match only the URI id and
		// ignore selection and selectionArgs.
		switch (uriMatcher.match(uri)) {
			case SOURCE_COLLECTION_QUERY:
				rowCount = db.update("sources", values, selection, selectionArgs);
				break;
			case SOURCE_ENTITY_QUERY:
				id = ContentUris.parseId(uri);
				rowCount = db.update("sources", values, "_id" + " = " + String.valueOf(id), null);
				break;
		}
		
		// Always notifies the collection URI, whichever path was updated.
		getContext().getContentResolver().notifyChange(SourceProviderContract.CONTENT_URI, null);
		return rowCount; 
	}
	
}
