/*
 * Names the categories table and its columns: a title, a description, a weight and an active flag,
 * keyed by _id.
 */
package be.fennetia.diamondloupe.database.columns;

public class CategoryColumns {
    public static final String TABLE_NAME = "categories";

    public static final String ID = "_id";
    public static final String TITLE = "category_title";
    public static final String DESCRIPTION = "category_description";
    public static final String WEIGHT = "category_weight";
    public static final String ACTIVE = "category_active";

}
