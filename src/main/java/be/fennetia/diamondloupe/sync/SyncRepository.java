/*
 * Writes one sync's data into the content providers. Sources and categories are upserted by trying
 * an update and inserting when no row matched. Tags are deleted and reinserted, and stored
 * categories missing from the response are removed. updateArticles replaces each article row while
 * keeping its favorite flag and counts articles that were not stored before. It then prunes
 * unpublished articles, sticky opinions beyond three, and, when new articles arrived, the oldest
 * plain articles beyond sixty, and reports through the listener. Context, listener and reload type
 * are fixed at construction and shared by all methods.
 */
package be.fennetia.diamondloupe.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.model.Category;
import be.fennetia.diamondloupe.model.Source;
import be.fennetia.diamondloupe.model.Tag;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;
import be.fennetia.diamondloupe.provider.SourceProviderContract;
import be.fennetia.diamondloupe.provider.TagProviderContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Database helper class used to manage, get and delete values from the database
 */
public class SyncRepository {
    /**
     * Target row count for the article cap; only rows that are neither favorite nor sticky are
     * removed, so the count can stay above this.
     */
    private static final int MAX_ARTICLES_IN_DB = 60;
    /**
     * Number of sticky ("1") rows kept; older ones by creation date are deleted.
     */
    private static final int MAX_OPINIONS_IN_DB = 3;
    private Context context;
    private SyncAdapter.SyncListener syncListener;
    /**
     * Only forwarded to onSyncFinished.
     */
    private int reloadType;

    public SyncRepository(Context context, SyncAdapter.SyncListener syncListener, int reloadType) {
        this.context = context;
        this.syncListener = syncListener;
        this.reloadType = reloadType;
    }

    public void updateArticles(List<Article> articles) {
        if (articles != null) {
            Log.e("articles", "" + articles.size());
            // Runs before the inserts, so articles in this response are stored even if their
            // category is inactive.
            deleteInactiveCategoryArticles();
            int newArticlesCount = 0;
            boolean newArticles = false;
            for (Article article : articles) {
                boolean wasFavorite = false;
                // Reads the stored favorite flag before the row is deleted, so a user's favorite
                // survives the delete-and-reinsert below.
                Cursor cursor = context.getContentResolver().query(ArticleProviderContract.CONTENT_URI, null, "a._id = ?", new String[] {article.getId()}, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long isFavorite = cursor.getLong(cursor.getColumnIndex("article_favorite"));
                    if (isFavorite != 0) {
                        wasFavorite = true;
                    }
                }
                cursor.close();

                // Every incoming article is deleted and reinserted; zero rows deleted means it was
                // not stored before.
                int rowsDeleted = context.getContentResolver().delete(ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, Long.valueOf(article.getId())), null, null);
                // For a new article getSticky() must be non-null; e.g. three unseen articles of
                // which one is sticky "1" give newArticlesCount 3 and newArticles true, while
                // three sticky ones give 3 and false.
                if (rowsDeleted == 0) {
                    wasFavorite = false;
                    if (!article.getSticky().equals("1")) {
                        newArticles = true;
                    }

                    newArticlesCount++;
                }

                // Add article to database
                DatabaseUtils.insertArticle(context, article, wasFavorite);
            }

            deleteUnpublishedArticles();

            deleteOldestOpinions();

            // The listener is notified after unpublished and opinion pruning but before the size
            // cap below is applied.
            syncListener.onSyncFinished(newArticles, reloadType);

            if (newArticlesCount > 0) {
                // Counts all rows the provider query returns, favorites and sticky ones included;
                // e.g. 75 rows give 15 to delete, and fewer go if fewer deletable rows exist.
                int oldestRowsToDelete = getCountArticlesInDatabase() - MAX_ARTICLES_IN_DB;
                if (oldestRowsToDelete > 0) {
                    deleteOldestArticles(oldestRowsToDelete);
                }
            }

        } else {
            Log.d("SyncRepository", "updateArticles (line 95): articles is null");
        }
    }

    public void updateCategories(List<Category> categories) {
        // Collects the ids of this response so stored categories absent from it can be deleted
        // after the loop.
        ArrayList<String> updatedCategoryIds = new ArrayList<>();
        // A null list changes nothing, but an empty non-null list leads to deleting every stored
        // category.
        if (categories != null) {
            for (Category category : categories) {
                Log.d("SyncRepository", "updateCategories (line 107): update id: "+ category.getId());
                updatedCategoryIds.add(category.getId());

                ContentValues values = new ContentValues();

                // Long.valueOf throws NumberFormatException for a non-numeric id, which stops the
                // whole update.
                values.put("_id", Long.valueOf(category.getId()));
                values.put("category_title", category.getName());
                values.put("category_description", category.getDescription());
                values.put("category_weight", category.getWeight());

                // check if the category was already saved
                int updatedCount = context.getContentResolver().update(CategoryProviderContract.CONTENT_URI, values, "_id = ?", new String[] {category.getId()});
                if (updatedCount == 0) {
                    // make ContentURI appended version with the category's id
                    Uri categoryUri = ContentUris.withAppendedId(CategoryProviderContract.CONTENT_URI, Long.valueOf(category.getId()));

                    context.getContentResolver().insert(categoryUri, values);
                }
            }

            // get all saved categories and delete the ones no longer returned
            Cursor cursor = context.getContentResolver().query(CategoryProviderContract.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                if (!updatedCategoryIds.contains(categoryId)) {
                    context.getContentResolver().delete(CategoryProviderContract.CONTENT_URI, "_id = ?", new String[] {categoryId});
                }
            }
            cursor.close();
        } else {
            Log.d("SyncRepository", "updateCategories (line 134): categories is null");
        }
    }

    /**
     * Each tag row is deleted and reinserted; tags absent from the response are kept.
     */
    public void updateTags(List<Tag> tags) {
        if (tags != null) {
            for (Tag tag : tags) {
                ContentValues values = new ContentValues();

                values.put("_id", tag.getId());
                values.put("tag_name", tag.getName());
                values.put("tag_description", tag.getDescription());

                // Clears any existing row so the following insert does not clash on _id.
                context.getContentResolver().delete(TagProviderContract.CONTENT_URI, "_id = ?", new String[] {tag.getId()});

                // make ContentURI appended version with the tag's id
                Uri tagUri = ContentUris.withAppendedId(TagProviderContract.CONTENT_URI, Long.valueOf(tag.getId()));
                context.getContentResolver().insert(tagUri, values);
            }
        }
    }

    /**
     * Optional fields are put only when present, so an update leaves the stored picture URL and
     * dates in place when the response omits them.
     */
    public void updateSources(List<Source> sources) {
        if (sources != null) {
            for (Source source : sources) {
                ContentValues values = new ContentValues();

                values.put("_id", source.getId());
                values.put("source_title", source.getTitle());
                values.put("source_url", source.getUrl());
                if (source.getPicture() != null) {
                    values.put("source_picture_url", source.getPicture().getUrl());
                }
                if (source.getCreated() != null) {
                    // Dates are stored as epoch milliseconds.
                    values.put("source_date_created", source.getCreated().getTime());
                }
                if (source.getChanged() != null) {
                    values.put("source_date_changed", source.getChanged().getTime());
                }

                // check if the source was already saved
                int updatedCount = context.getContentResolver().update(SourceProviderContract.CONTENT_URI, values, "_id = ?", new String[] {source.getId()});
                if (updatedCount == 0) {
                    // Inserted through the base URI, whereas categories and tags use a URI with
                    // the id appended.
                    context.getContentResolver().insert(SourceProviderContract.CONTENT_URI, values);
                }
            }
        }
    }

    /**
     * For each inactive category, queries its articles that are neither favorite nor sticky and
     * deletes them one by one by _id.
     */
    private int deleteInactiveCategoryArticles() {
        int deletedRows = 0;
        ArrayList<String> inactiveCategoryIds = DatabaseUtils.getInactiveCategoryIds(context);
        for (String inactiveCategoryId : inactiveCategoryIds) {
            Cursor c = context.getContentResolver().query(ArticleProviderContract.CONTENT_URI, null,
                    "ac.category_id = ? AND a.article_favorite = ? AND a.sticky = ?", new String[] {inactiveCategoryId, "0", "0"}, null);
            while (c.moveToNext()) {
                context.getContentResolver().delete(ArticleProviderContract.CONTENT_URI, "_id = ?", new String[] {String.valueOf(c.getInt(c.getColumnIndex("_id")))});
            }
            c.close();
        }

        return deletedRows;
    }

    private int deleteUnpublishedArticles() {
        // Removes every article row whose published column is "0".
        return context.getContentResolver().delete(ArticleProviderContract.CONTENT_URI, "published = ?", new String[] {"0"});
    }

    /**
     * Picks up to articlesToDeleteCount ids of non-favorite, non-sticky articles in order of
     * oldest article_date_modified, then deletes each by _id and returns the total rows removed.
     */
    private int deleteOldestArticles(int articlesToDeleteCount) {
        ArrayList<String> articleToDeleteIds = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(ArticleProviderContract.CONTENT_URI, null, "article_favorite = ? AND sticky = ?", new String[] {"0", "0"}, "article_date_modified ASC");
        while (cursor.moveToNext() && articleToDeleteIds.size() < articlesToDeleteCount) {
            articleToDeleteIds.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        cursor.close();

        int deletedRows = 0;
        for(String articleToDeleteId : articleToDeleteIds) {
           int rows = context.getContentResolver().delete(ArticleProviderContract.CONTENT_URI, "_id = ?", new String[] {articleToDeleteId});
            deletedRows += rows;
        }

        return deletedRows;
    }

    private int deleteOldestOpinions() {
        Log.e("Syncrepository", "deleteOldestOpinions");

        ArrayList<String> opinionsToDeleteIds = new ArrayList<>();

        // Sticky rows come oldest first by creation date; the contains check keeps each id once at
        // its first, oldest position.
        Cursor cursor = context.getContentResolver().query(ArticleProviderContract.CONTENT_URI, null, "sticky = ?", new String[] {"1"},  "article_date_created ASC");

        ArrayList<String> opinionIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            if (!opinionIds.contains(cursor.getString(cursor.getColumnIndex("_id")))) {
                opinionIds.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
        }
        cursor.close();

        Log.e("opinionIds.size()", ""+opinionIds.size());

        // E.g. five opinions give amountToDelete 2, so the two oldest go and the three newest
        // stay.
        if (opinionIds.size() > MAX_OPINIONS_IN_DB) {
            int amountToDelete = opinionIds.size() - MAX_OPINIONS_IN_DB;
            Iterator<String> iterator = opinionIds.iterator();
            while (iterator.hasNext() && opinionsToDeleteIds.size() < amountToDelete) {
                opinionsToDeleteIds.add(iterator.next());
            }
        }

        int deletedRows = 0;
        for(String opinionToDeleteId : opinionsToDeleteIds) {
            int rows = context.getContentResolver().delete(ArticleProviderContract.CONTENT_URI, "_id = ?", new String[] {opinionToDeleteId});
            deletedRows += rows;
        }

        Log.e("deletedRows", ""+deletedRows);

        return deletedRows;
    }

    private int getCountArticlesInDatabase() {
        // Counts every row the provider returns for the article URI, with no filter.
        Cursor cursor = context.getContentResolver().query(ArticleProviderContract.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
