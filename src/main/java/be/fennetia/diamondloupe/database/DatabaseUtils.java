package be.fennetia.diamondloupe.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.model.Attachment;
import be.fennetia.diamondloupe.provider.ArticleAttachmentProviderContract;
import be.fennetia.diamondloupe.provider.ArticleCategoryProviderContract;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;

import java.util.ArrayList;

public class DatabaseUtils {  
     
    /**
     * Get the list of all activated category ids.
     *
     * @param context the context information
     * @return the ArrayList holding the category ids
     */
	public static final ArrayList<String> getActiveCategoryIds(Context context) {
        ArrayList<String> activeCategoryIds = new ArrayList<String>();
        // Ids come back as strings. New categories default to category_active 1 and so appear
        // here.
        Cursor cursor = context.getContentResolver().query(CategoryProviderContract.CONTENT_URI,
                CategoryProviderContract.CATEGORY_PROJECTION,
                "category_active = ?",
                new String[]{String.valueOf(1)}, null);
        while (cursor.moveToNext()) {
            activeCategoryIds.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return activeCategoryIds;
    }

    /**
     * Get the list of all deactivated category ids.
     *
     * @param context the context information
     * @return the ArrayList holding the category ids
     */
	public static final ArrayList<String> getInactiveCategoryIds(Context context) {
        ArrayList<String> inactiveCategoryIds = new ArrayList<String>();
        // Only rows with exactly 0 match; any other value is in neither list.
        Cursor cursor = context.getContentResolver().query(CategoryProviderContract.CONTENT_URI,
                CategoryProviderContract.CATEGORY_PROJECTION,
                "category_active = ?",
                new String[]{String.valueOf(0)}, null);
        while (cursor.moveToNext()) {
            inactiveCategoryIds.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return inactiveCategoryIds;
    }
    
    /**
     * Insert all information of the given Article into a ContentValues object.
     *
     * @param article the article
     * @param wasFavorite boolean to know if article was favorite or not.
     * @return the new ContentValues object
     */
	public static final ContentValues articleToContentValues(Article article, boolean wasFavorite) {
		// Without an id, _id is left out and SQLite assigns the row id. A non-numeric id makes
		// Long.valueOf throw.
		ContentValues articleValues = new ContentValues();
		
		if (!TextUtils.isEmpty(article.getId())) {
			articleValues.put("_id", Long.valueOf(article.getId()));
		}
		
	    // When false, 0 is stored, not NULL, so the trims' "article_favorite = 0" selects the row.
	    if (wasFavorite) {
	    	articleValues.put("article_favorite", Long.valueOf("1"));
        } else {
	    	articleValues.put("article_favorite", Long.valueOf("0"));
        }
		
		articleValues.put("article_title", article.getTitle());
		articleValues.put("article_body", article.getBody());
		articleValues.put("article_tag_id", article.getTagId());
		articleValues.put("article_source_id", Long.valueOf(article.getSourceId()));
		// Dates are stored as the long returned by getTime(); a missing date leaves the column
		// unset.
		if (article.getCreated() != null) {
			articleValues.put("article_date_created", article.getCreated().getTime());
        }
        if (article.getChanged() != null) {
        	articleValues.put("article_date_modified", article.getChanged().getTime());
        }
        articleValues.put("sticky", article.getSticky());
        articleValues.put("original_image_url", article.getOriginalImageUrl());
        articleValues.put("large_detail_image_url", article.getArticleDetailLargeImageUrl());
        articleValues.put("small_detail_image_url", article.getArticleDetailSmallImageUrl());
        articleValues.put("archive_overview_image_url", article.getArchiveOverviewImageUrl());
        articleValues.put("published", article.getPublished());
        articleValues.put("type", article.getType());
        articleValues.put("alias", article.getAlias());
        articleValues.put("share_url", article.getShareUrl());
        articleValues.put("edit_url", article.getEditUrl());
        articleValues.put("link_title", article.getLinkTitle());
        articleValues.put("link_url", article.getLinkUrl());
		return articleValues;
	}
	
	/**
	 * Insert the article with its category links and attachments. Articles
	 * without category ids are skipped.
	 *
	 * @param context the context information
	 * @param article the article
	 * @param wasFavorite boolean to know if article was favorite or not.
	 */
	public static final void insertArticle(Context context, Article article, boolean wasFavorite) {
		// Without category ids nothing is written, not even the article row or its attachments.
		if (article.getCategoryId() != null) {
            // The article row goes in first so the link and attachment rows refer to an existing
            // article while foreign keys are on.
            context.getContentResolver().insert(ArticleProviderContract.CONTENT_URI, DatabaseUtils.articleToContentValues(article, wasFavorite));
            // "3,7" gives two link rows. Parts are not trimmed, so "3, 7" stores " 7". "3," gives
            // one row because split drops trailing empty parts, and "" gives one row with an empty
            // id.
            String[] categoryIds = article.getCategoryId().split(",");
            for (int i = 0; i < categoryIds.length; i++) {
                ContentValues values = new ContentValues();
                values.put("article_id", article.getId());
                values.put("category_id", categoryIds[i]);
                context.getContentResolver().insert(ArticleCategoryProviderContract.CONTENT_URI, values);
            }
            ArrayList<Attachment> attachments = article.getAttachments();
            if (attachments != null) {
                for (Attachment attachment : attachments) {
                    ContentValues values = new ContentValues();
                    values.put("article_id", article.getId());
                    values.put("attachment_id", Integer.valueOf(attachment.getId()));
                    values.put("attachment_filename", attachment.getFilename());
                    values.put("attachment_description", attachment.getDescription());
                    values.put("attachment_url", attachment.getUrl());
                    context.getContentResolver().insert(ArticleAttachmentProviderContract.CONTENT_URI, values);
                }
            }
        }
	}

    /**
     * Get the category names by comma separated category ids.
     *
     * @param context the context information
     * @param categoryIds the category ids
     * @return the category names
     */
    public static final String getCategoryNameByCategoryIds(Context context, String categoryIds) {
        // categoryIds must not be null. Unknown ids are skipped, so for "3,9" with no category 9
        // only the name of 3 is returned. Names are joined with ", ".
        String categoryNames = "";
        String[] ids = categoryIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            String categoryName = getCategoryName(context, ids[i]);
            if (categoryName != null) {
                if (!categoryNames.equals("")) {
                    categoryNames += ", ";
                }
                categoryNames += categoryName;
            }
        }
        return categoryNames;
    }

    /**
     * Get the comma separated category names by article id.
     *
     * @param context the context information
     * @param articleId the id of the article
     * @return the String containing the category names. If no categories are found, an empty String is returned.
     */
    public static final String getCategoryNames(Context context, String articleId) {
        // A null article id, or no links, returns "".
        String categoryNames = "";
        if (articleId != null) {
            Cursor cursor = context.getContentResolver().query(ArticleCategoryProviderContract.CONTENT_URI,
                    null,
                    "article_id = ?",
                    new String[]{articleId},
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The id is read as a long and turned back into a string for the lookup by
                    // _id.
                    long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
                    String categoryName = getCategoryName(context, String.valueOf(categoryId));
                    if (categoryName != null) {
                        if (!categoryNames.equals("")) {
                            categoryNames += ", ";
                        }
                        categoryNames += categoryName;
                    }
                }
                cursor.close();
            }
        }
        return categoryNames;
    }

    /**
     * Get the category title for the given category id.
     *
     * @param context the context information
     * @param categoryId the id of the category
     * @return the category title
     */
    private static String getCategoryName(Context context, String categoryId) {
        // Null when no category has this id; otherwise the title of the first matching row.
        String categoryTitle = null;
        // get the category information by the category id
        Cursor categoryCursor = context.getContentResolver().query(CategoryProviderContract.CONTENT_URI,
                CategoryProviderContract.CATEGORY_PROJECTION,
                "_id = ? ",
                new String[]{categoryId},
                null);
        if (categoryCursor != null && categoryCursor.getCount() > 0) {
            categoryCursor.moveToFirst();
            categoryTitle = categoryCursor.getString(categoryCursor.getColumnIndex("category_title"));
        }
        if (categoryCursor != null) {
            categoryCursor.close();
        }
        return categoryTitle;
    }
}
