/*
 * Serves articles through a content provider that uses the shared DatabaseHelper database. Reads
 * join articles to their category links and categories, so callers write selections against the
 * aliases a, ac and c. Writes go to the articles table alone. The static UriMatcher sorts URIs
 * into the collection path and a numeric entity path, and each write notifies the content resolver
 * so observers can requery. onCreate must run before query, insert, delete or update, because each
 * of them opens the database through the helper it creates.
 */
package be.fennetia.diamondloupe.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import be.fennetia.diamondloupe.database.DatabaseHelper;

public class ArticleProvider extends ContentProvider {

	/**
	 * Match codes returned by uriMatcher; they also key the MIME types stored in mimeTypes.
	 */
	public static final int ARTICLE_COLLECTION_QUERY = 1;
	public static final int ARTICLE_ENTITY_QUERY = 2;
	
	/**
	 * Built once when the class loads. The "#" pattern accepts only a numeric last segment, so a
	 * path such as article/12 yields ARTICLE_ENTITY_QUERY.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(0);
	private static final SparseArray<String> mimeTypes = new SparseArray<String>();
	static {
		uriMatcher.addURI(ArticleProviderContract.AUTHORITY, ArticleProviderContract.PATH,
				ARTICLE_COLLECTION_QUERY);
		uriMatcher.addURI(ArticleProviderContract.AUTHORITY, ArticleProviderContract.PATH + "/#",
				ARTICLE_ENTITY_QUERY);
		mimeTypes.put(ARTICLE_COLLECTION_QUERY, ArticleProviderContract.MIME_TYPE_COLLECTION);
		mimeTypes.put(ARTICLE_ENTITY_QUERY, ArticleProviderContract.MIME_TYPE_ENTITY);
	}

	/**
	 * Set in onCreate and reused by every call, which opens the database through
	 * getReadableDatabase or getWritableDatabase.
	 */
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
		
		// The SQL is built in this order: the select list and join from buildProjection, then the
		// caller's selection joined with "and" because the join has already opened a WHERE, then
		// the sort order. With no projection and selection "sticky = ?" the text ends "AND
		// ac.category_id = c._id and sticky = ? ". A URI that matches neither case leaves cursor
		// null.
		switch (uriMatcher.match(uri)) {
			case ARTICLE_COLLECTION_QUERY:
				buildProjection(sb, projection);
				if (selection != null) {
					sb.append(" and " + selection + " ");
				}
				if (sortOrder != null) {
					sb.append(" order by " + sortOrder);
				}
				// selectionArgs fill the ? placeholders of the caller's selection in order; the
				// join text has none.
				cursor= db.rawQuery(sb.toString(), selectionArgs);
				break;
			case ARTICLE_ENTITY_QUERY:
				buildProjection(sb, projection);
				// The id comes from the URI's last segment, so article/12 adds " and a._id = 12"
				// ahead of any caller selection.
				sb.append(" and a._id = " + ContentUris.parseId(uri));
				if (selection != null) {
					sb.append(" and " + selection + " ");
				}
				if (sortOrder != null) {
					sb.append(" order by " + sortOrder);
				}
				cursor = db.rawQuery(sb.toString(), selectionArgs);
				break;
		}
		
		return cursor;
	}

	// Builds the select clause with table-qualified columns over the article/category join
	private void buildProjection(StringBuilder sb, String[] projection) {
		// DISTINCT collapses the copies the join makes when an article is linked to several
		// categories, as long as only a. columns are selected.
		sb.append("select DISTINCT ");
		// An empty or null projection selects every article column and nothing from ac or c.
		if (projection == null || projection.length == 0) {
			sb.append("a.* ");
		} else {
			for (int i = 0; i < projection.length; i++) {
				// Known names get the a. prefix and are aliased back to the bare name, so cursor
				// column names stay the same; a bare _id would be ambiguous against c._id in this
				// join.
				if (projection[i].equals("_id")) {
					sb.append("a._id _id");
				} else if (projection[i].equals("article_title")) {
					sb.append("a.article_title article_title");
				} else if (projection[i].equals("article_body")) {
					sb.append("a.article_body article_body");
				} else if (projection[i].equals("article_date_modified")) {
					sb.append("a.article_date_modified article_date_modified");
				} else if (projection[i].equals("article_date_created")) {
					sb.append("a.article_date_created article_date_created");
				} else if (projection[i].equals("sticky")) {
					sb.append("a.sticky sticky");
				} else if (projection[i].equals("original_image_url")) {
					sb.append("a.original_image_url original_image_url");
				} else if (projection[i].equals("large_detail_image_url")) {
					sb.append("a.large_detail_image_url large_detail_image_url");
				} else if (projection[i].equals("small_detail_image_url")) {
					sb.append("a.small_detail_image_url small_detail_image_url");
				} else if (projection[i].equals("archive_overview_image_url")) {
					sb.append("a.archive_overview_image_url archive_overview_image_url");
				} else if (projection[i].equals("type")) {
					sb.append("a.type type");
				} else if (projection[i].equals("published")) {
					sb.append("a.published published");
				} else if (projection[i].equals("alias")) {
					sb.append("a.alias alias");
				} else if (projection[i].equals("share_url")) {
					sb.append("a.share_url share_url");
				} else if (projection[i].equals("edit_url")) {
					sb.append("a.edit_url edit_url");
				} else if (projection[i].equals("link_title")) {
					sb.append("a.link_title link_title");
				} else if (projection[i].equals("link_url")) {
					sb.append("a.link_url link_url");
				} else if (projection[i].equals("article_favorite")) {
					sb.append("a.article_favorite article_favorite");
				} else {
					sb.append(projection[i]);
				}
				// A comma goes between entries and a space after the last one, so the FROM text
				// joins cleanly.
				if (i != projection.length - 1) {
					sb.append(", ");
				} else {
					sb.append(" ");
				}
			}
		}
		// Inner join: articles with no row in articlecategory never appear in results.
		sb.append("FROM articles a, articlecategory ac, categories c WHERE a._id = ac.article_id AND ac.category_id = c._id");
	}
	
	@Override
	public String getType(Uri uri) {
		// A code with no stored entry, including a URI that matches nothing, gives null.
		return mimeTypes.get(uriMatcher.match(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// The single insert runs in its own transaction, committed right after.
		db.beginTransaction();
		
		// Copy the known article columns with the expected value types
		ContentValues myValues = new ContentValues();
		// _id, the two dates and article_favorite are copied only when present, so an absent key
		// leaves that column out of the INSERT. The other listed keys are always put, as null when
		// absent. Keys not listed here are dropped.
		if (values.containsKey("_id")) {
			myValues.put("_id", values.getAsLong("_id"));
		}
		myValues.put("article_title", values.getAsString("article_title"));
		myValues.put("article_body", values.getAsString("article_body"));
		myValues.put("article_tag_id", values.getAsString("article_tag_id"));
		if (values.containsKey("article_date_created")) {
			myValues.put("article_date_created", values.getAsLong("article_date_created"));
		}
		if (values.containsKey("article_date_modified")) {
			myValues.put("article_date_modified", values.getAsLong("article_date_modified"));
		}
		myValues.put("sticky", values.getAsString("sticky"));
		myValues.put("original_image_url", values.getAsString("original_image_url"));
		myValues.put("large_detail_image_url", values.getAsString("large_detail_image_url"));
		myValues.put("small_detail_image_url", values.getAsString("small_detail_image_url"));
		myValues.put("archive_overview_image_url", values.getAsString("archive_overview_image_url"));
		myValues.put("type", values.getAsString("type"));
		myValues.put("published", values.getAsString("published"));
		myValues.put("article_source_id", values.getAsLong("article_source_id"));
		myValues.put("alias", values.getAsString("alias"));
		myValues.put("share_url", values.getAsString("share_url"));
		myValues.put("edit_url", values.getAsString("edit_url"));
		myValues.put("link_title", values.getAsString("link_title"));
		myValues.put("link_url", values.getAsString("link_url"));
		if (values.containsKey("article_favorite")) {
			myValues.put("article_favorite", values.getAsLong("article_favorite"));
		}
		
		// db.insert returns the new row id, or -1 when the row could not be inserted.
		long rowId = db.insert("articles", null, myValues);
		db.setTransactionSuccessful();
		db.endTransaction();	
		
		// The id is appended to the URI the caller passed, so an insert at article gives
		// article/<rowId>, and that URI is the one notified.
		Uri entityUri = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(entityUri, null);
		
		return entityUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int rowCount;
		long id;
		
		// An entity URI ANDs its id with the caller's selection: article/7 with "sticky = ?"
		// deletes where _id=7 AND (sticky = ?). The collection URI passes the selection straight
		// to SQLite, so a null selection deletes every article.
		switch (uriMatcher.match(uri)) {
			case ARTICLE_COLLECTION_QUERY:
				rowCount = db.delete("articles", selection, selectionArgs);
				break;
			case ARTICLE_ENTITY_QUERY:
				id = ContentUris.parseId(uri);
				rowCount = db.delete("articles", "_id" + "=" + String.valueOf(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Observers of the exact URI acted on are notified, even when rowCount is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int rowCount = 0;
		long id;
		
		// Only the entity URI writes; it matches the URI's id and ignores selection and
		// selectionArgs. The collection URI returns 0 without touching the table.
		switch (uriMatcher.match(uri)) {
			case ARTICLE_COLLECTION_QUERY:
				break;
			case ARTICLE_ENTITY_QUERY:
				id = ContentUris.parseId(uri);
				rowCount = db.update("articles", values, "_id" + " = " + String.valueOf(id), null);
				break;
		}
		
		// Notification always goes to the collection URI, whichever URI was updated.
		getContext().getContentResolver().notifyChange(ArticleProviderContract.CONTENT_URI, null);
		return rowCount; 
	}
	
	/**
	 * This method returns a Cursor to an Article Item by ID
	 * @param context
	 * @param selection (string of an ID)
	 * @return cursor, or null when no article matches
	 */
	public static Cursor getArticleById(Context context, String selection) {
		// The a. prefix is needed because articles and categories both have an _id column in the
		// provider's join. The id is bound as an argument, not spliced into the SQL.
		String selectionClause = "a._id = ?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = selection;
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(ArticleProviderContract.CONTENT_URI, ArticleProviderContract.OVERVIEW_PROJECTION, selectionClause, selectionArgs, null);
		// On a match the cursor is left on its first row and the caller must close it; with no
		// match it is closed here and null is returned.
		if (cursor.moveToFirst()) {
			return cursor;
		}
		cursor.close();
		return null;
	}
	
}
