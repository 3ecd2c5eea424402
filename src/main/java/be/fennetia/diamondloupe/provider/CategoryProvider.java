/*
 * Serves the categories table through a content provider that uses the shared DatabaseHelper.
 * Queries read the single table under the alias c, and this class adds the WHERE that wraps caller
 * selections in parentheses. Writes go straight to categories. An insert that throws falls back to
 * updating the row named by the values' _id, so insert acts as insert-or-update. onCreate must run
 * first because every operation opens the database through the helper it sets.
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
import android.util.Log;
import android.util.SparseArray;

import be.fennetia.diamondloupe.database.DatabaseHelper;

public class CategoryProvider extends ContentProvider {

	public static final int CATEGORY_COLLECTION_QUERY = 1;
	public static final int CATEGORY_ENTITY_QUERY = 2;
	
	private static final UriMatcher uriMatcher = new UriMatcher(0);
	private static final SparseArray<String> mimeTypes = new SparseArray<String>();
	static {
		uriMatcher.addURI(CategoryProviderContract.AUTHORITY, CategoryProviderContract.PATH,
				CATEGORY_COLLECTION_QUERY);
		uriMatcher.addURI(CategoryProviderContract.AUTHORITY, CategoryProviderContract.PATH + "/#",
				CATEGORY_ENTITY_QUERY);
		mimeTypes.put(CATEGORY_COLLECTION_QUERY, CategoryProviderContract.MIME_TYPE_COLLECTION);
		mimeTypes.put(CATEGORY_ENTITY_QUERY, CategoryProviderContract.MIME_TYPE_ENTITY);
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
		
		// Without a join there is no WHERE yet, so the collection case opens one only for a
		// selection. Selection "category_active = ?" with order "category_weight" gives "select *
		// from categories c where (category_active = ?) order by category_weight". A URI that
		// matches neither case returns null.
		switch (uriMatcher.match(uri)) {
			case CATEGORY_COLLECTION_QUERY:
				buildProjection(sb, projection);
				if (selection != null) {
					sb.append("where (" + selection + ") ");
				}
				if (sortOrder != null) {
					sb.append("order by " + sortOrder);
				}
				cursor = db.rawQuery(sb.toString(), selectionArgs);
				break;
			case CATEGORY_ENTITY_QUERY:
				buildProjection(sb, projection);
				// The entity case starts the WHERE with the URI id and ANDs any selection;
				// sortOrder is not applied on this path.
				sb.append("where c._id = " + ContentUris.parseId(uri));
				if (selection != null) {
					sb.append(" and (" + selection + ") ");
				}
				cursor = db.rawQuery(sb.toString(), selectionArgs);
				break;
		}
		
		return cursor;
	}

	// Builds the select clause with table-qualified category columns
	private void buildProjection(StringBuilder sb, String[] projection) {
		sb.append("select ");
		if (projection == null || projection.length == 0) {
			sb.append("* ");
		} else {
			for (int i = 0; i < projection.length; i++) {
				// Names caught here gain the c. prefix and keep their bare name as alias; any
				// entry not caught is appended unchanged.
				if (projection[i] == "_id") {
					sb.append("c._id _id");
				} else if (projection[i] == "category_title") {
					sb.append("c.category_title category_title");
				} else if (projection[i] == "category_description") {
					sb.append("c.category_description category_description");
				} else if (projection[i] == "category_active") {
					sb.append("c.category_active category_active");
				} else if (projection[i] == "category_weight") {
					sb.append("c.category_weight category_weight");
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
		// The trailing space lets query append where or order by directly.
		sb.append("from categories c ");
	}
	
	@Override
	public String getType(Uri uri) {
		return mimeTypes.get(uriMatcher.match(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long rowId = -1;
		
		// If insertOrThrow throws, endTransaction in the catch runs without
		// setTransactionSuccessful, so the attempt is rolled back before the update starts.
		db.beginTransaction();
		try {
			rowId = db.insertOrThrow("categories", null, values);
			Log.d("CategoryProvider", "insert (line 112): "+rowId);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			// Row could not be inserted: fall back to an update of the row with its id
			db.endTransaction();
			// The fallback reads _id from values. With _id 3 it updates category/3, and the
			// returned URI is category/3. Both update and this method post a change notification.
			rowId = values.getAsLong("_id");
			update(ContentUris.withAppendedId(CategoryProviderContract.CONTENT_URI, rowId), values, null, null);
		}	
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		// Built from CONTENT_URI rather than the incoming uri, so the result is category/<rowId>
		// in both branches.
		return ContentUris.withAppendedId(CategoryProviderContract.CONTENT_URI, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int rowCount;
		long id;
		
		// A null selection on the collection URI removes every category; an entity URI restricts
		// the delete to its id plus any selection.
		switch (uriMatcher.match(uri)) {
			case CATEGORY_COLLECTION_QUERY:
				rowCount = db.delete("categories", selection, selectionArgs);
				break;
			case CATEGORY_ENTITY_QUERY:
				id = ContentUris.parseId(uri);
				rowCount = db.delete("categories", "_id" + "=" + String.valueOf(id)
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
		
		// The collection case honours selection and selectionArgs; the entity case matches only by
		// id and ignores them.
		switch (uriMatcher.match(uri)) {
			case CATEGORY_COLLECTION_QUERY:
				rowCount = db.update("categories", values, selection, selectionArgs);
				Log.d("CategoryProvider", "update (line 148): "+rowCount);
				break;
			case CATEGORY_ENTITY_QUERY:
				id = ContentUris.parseId(uri);
				rowCount = db.update("categories", values, "_id" + " = " + String.valueOf(id), null);
				break;
		}
		
		// Always notifies the collection URI, whichever path was updated.
		getContext().getContentResolver().notifyChange(CategoryProviderContract.CONTENT_URI, null);
		return rowCount; 
	}
	
}
