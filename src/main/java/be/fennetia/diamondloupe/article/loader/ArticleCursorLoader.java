package be.fennetia.diamondloupe.article.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Loads the rows of one article (its content URI with the id appended) off the main thread for
 * ArticleDetailFragment, and loads again when the cursor's notification URI reports a change.
 */
public class ArticleCursorLoader extends CursorLoader {

    public ArticleCursorLoader(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
