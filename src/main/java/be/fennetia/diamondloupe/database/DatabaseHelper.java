/*
 * Opens the app's SQLite database at schema version 2 and creates its tables: articles,
 * categories, tags, sources, and the link tables articlecategory and articleattachment, whose rows
 * cascade-delete with their article or category. Foreign keys are switched on whenever a writable
 * connection opens, because SQLite keeps them off by default and the cascades depend on them.
 * Upgrading from version 1 adds the attachment table.
 */
package be.fennetia.diamondloupe.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
    public static final String DATABASE_NAME = "diamondloupe.db";

    /**
     * Raising this makes existing databases go through onUpgrade, which needs a matching step
     * there, while onCreate must still build the complete latest schema for fresh installs.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Create the helper for the article DB
     * 
     * @param context the context information
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
	public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
    	if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

    @Override
    public void onCreate(SQLiteDatabase db) {

    	// onCreate runs before onOpen on a new database, so foreign keys are enabled here as well.
    	db.execSQL("PRAGMA foreign_keys=ON;");

        // Create tables
        db.execSQL("CREATE TABLE articles(" +
                "_id INTEGER PRIMARY KEY NOT NULL, " +
                "article_title TEXT, " +
                "article_body TEXT, " +
                "article_tag_id TEXT, " +
                "article_date_created INTEGER, " +
                "article_date_modified INTEGER, " +
                "sticky TEXT, " +
                "original_image_url TEXT, " +
                "large_detail_image_url TEXT, " +
                "small_detail_image_url TEXT, " +
                "archive_overview_image_url TEXT, " +
                "type TEXT, " +
                "published TEXT, " +
                "article_source_id INTEGER, " +
                "alias TEXT, " +
                "share_url TEXT, " +
                "edit_url TEXT, " +
                "article_favorite INTEGER, " +
                "link_title TEXT, " +
                "link_url TEXT" +
                ");");
        // category_active defaults to 1, so inserted categories count as active unless 0 is
        // stored.
        db.execSQL("CREATE TABLE categories(" +
                "_id INTEGER PRIMARY KEY NOT NULL, " +
                "category_title TEXT, " +
                "category_description TEXT, " +
                "category_weight INTEGER, " +
                "category_active INTEGER DEFAULT 1" + ");");
        db.execSQL("CREATE TABLE articlecategory(" +
                "_id INTEGER PRIMARY KEY NOT  NULL, " +
                "article_id INTEGER, " +
                "category_id INTEGER, " +
                "FOREIGN KEY (article_id) REFERENCES " +
                    "articles(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (category_id) REFERENCES " +
                    "categories(_id) ON DELETE CASCADE" + ");");
        db.execSQL("CREATE TABLE tags(" +
                "_id INTEGER PRIMARY KEY NOT NULL, " +
                "tag_name TEXT, " +
                "tag_description TEXT);");
        db.execSQL("CREATE TABLE sources(" +
                "_id INTEGER PRIMARY KEY NOT NULL, " +
                "source_title TEXT, " +
                "source_url TEXT, " +
                "source_picture_url TEXT," +
                "source_date_created INTEGER, " +
                "source_date_changed INTEGER);");

        createArticleAttachmentTable(db);
    }

    /**
     * Both onCreate and onUpgrade call this, so fresh and upgraded databases get the same
     * attachment table.
     */
    private void createArticleAttachmentTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE articleattachment(" +
                "_id INTEGER PRIMARY KEY NOT NULL, " +
                "article_id INTEGER, " +
                "attachment_id INTEGER, " +
                "attachment_description TEXT, " +
                "attachment_filename TEXT, " +
                "attachment_url TEXT, " +
                "FOREIGN KEY (article_id) REFERENCES " +
                "articles(_id) ON DELETE CASCADE" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break, so steps added below for later versions run in order for older
        // databases. A database already at version 2 matches no case and is left unchanged.
        switch (oldVersion) {
            case 1:
                createArticleAttachmentTable(db);
        }
    }
}
