/*
 * Runs an archive search off the main thread. onHandleIntent copies whichever search arguments are
 * present in the intent extras into fields, then asks ArticlesWebService for matching articles and
 * keeps only the published ones. The resulting list goes out through publishResults as a local
 * broadcast with action MESSAGE, with the list stored under ARTICLES_LIST. A receiver registered
 * through LocalBroadcastManager for that action gets it. All arguments are read with getString, so
 * callers must put them in as strings.
 */
package be.fennetia.diamondloupe.archive.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.ws.ArticlesWebService;
import be.fennetia.diamondloupe.ws.WebServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class ArchiveService extends IntentService {

    /**
     * Action string that receivers filter on to get the search result.
     */
    public static final String MESSAGE = "be.fennetia.diamondloupe.archive.service.ArchiveService";

    public static final String ARG_KEYWORD = "arg_keyword";
    public static final String ARG_CATEGORY_ID = "arg_category_id";
    public static final String ARG_TAG_ID = "arg_tag_id";
    public static final String ARG_FROM_DATE = "arg_from_date";
    public static final String ARG_UNTIL_DATE = "arg_until_date";
    public static final String ARG_OFFSET = "arg_offset";

    public static final String ARTICLES_LIST    = "articles_list";

    private String keyword;
    private String categoryId;
    private String tagId;
    private String fromDate;
    private String untilDate;
    private String offset;

    public ArchiveService() {
        super("ArchiveService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Bundle args = workIntent.getExtras();
        // Only keys present in the extras overwrite a field; an absent key leaves that field as it
        // was, which on a fresh service instance is null.
        if(args != null) {
            if(args.containsKey(ARG_KEYWORD))
                keyword = args.getString(ARG_KEYWORD);
            if(args.containsKey(ARG_CATEGORY_ID))
                categoryId = args.getString(ARG_CATEGORY_ID);
            if(args.containsKey(ARG_TAG_ID))
                tagId = args.getString(ARG_TAG_ID);
            if(args.containsKey(ARG_FROM_DATE))
                fromDate = args.getString(ARG_FROM_DATE);
            if(args.containsKey(ARG_UNTIL_DATE))
                untilDate = args.getString(ARG_UNTIL_DATE);
            if(args.containsKey(ARG_OFFSET))
                offset = args.getString(ARG_OFFSET);
        }

        ArticlesWebService webService = new ArticlesWebService(this);

        // Stays null if the web service call or the filtering loop throws, and that null is still
        // broadcast, so receivers must handle a missing list.
        ArrayList<Article> articleList = null;
        try {
            WebServiceResponse<List<Article>> response = webService.getArticlesArchive(keyword, categoryId, tagId, fromDate, untilDate, offset);

            articleList = new ArrayList<Article>();
            for (Article article : response.getData()) {
                // Only articles whose published flag is "1" are kept; one without a flag is left out.
                if("1".equals(article.getPublished()))
                    articleList.add(article);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        publishResults(articleList);
    }

    private void publishResults(ArrayList<Article> result) {
        Intent intent = new Intent(MESSAGE);
        intent.putParcelableArrayListExtra(ARTICLES_LIST, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
