/*
 * Names the tags table and its id, name and description columns.
 */
package be.fennetia.diamondloupe.database.columns;

public class TagColumns {
    public static final String TABLE_NAME = "tags";

    public static final String ID = "_id";
    public static final String NAME = "tag_name";
    public static final String DESCRIPTION = "tag_description";

}
