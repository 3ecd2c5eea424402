/*
 * Integer identifiers for loaders, shared as public constants.
 */
package be.fennetia.diamondloupe;

public class LoaderIDs {

    public static final int LOADER_OPINION_OVERVIEW = 1;

    public static final int LOADER_CATEGORY = 1;

    public static final int LOADER_ARTICLE_OVERVIEW = 2;
}
