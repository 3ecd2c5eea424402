/*
 * Names the table and columns that pair article ids with category ids, one pair per row.
 */
package be.fennetia.diamondloupe.database.columns;

public class ArticleCategoryColumns {
    public static final String TABLE_NAME = "articlecategory";

    public static final String ID = "_id";

    public static final String ARTICLE_ID = "article_id";
    public static final String CATEGORY_ID = "category_id";

}
