/*
 * Fetches one article by id on the IntentService worker thread and broadcasts the result inside
 * the app through LocalBroadcastManager. Receivers listen for the MESSAGE action and read the list
 * from the ARTICLES_LIST extra. That list is null when getArticleById throws, and otherwise holds
 * what the response data contained.
 */
package be.fennetia.diamondloupe.overview.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.ws.ArticlesWebService;
import be.fennetia.diamondloupe.ws.WebServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class SingleArticleDownloadService extends IntentService {

    public static final String ARG_ARTICLE_ID = "arg_article_id";

    public static final String ARTICLES_LIST = "articles_list";
    public static final String MESSAGE = "be.fennetia.diamondloupe.overview.service.SingleArticleDownloadService";

    /**
     * This field is kept between intents. An intent without ARG_ARTICLE_ID reuses the id from an
     * earlier intent handled by this instance, or null if there was none.
     */
    private String articleId;

    public SingleArticleDownloadService() {
        super("SingleArticleDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey(ARG_ARTICLE_ID)) {
                articleId = bundle.getString(ARG_ARTICLE_ID);
            }
        }

        ArticlesWebService articlesWebService = new ArticlesWebService(this);
        ArrayList<Article> articles = null;
        try {
            WebServiceResponse<List<Article>> articlesResponse = articlesWebService.getArticleById(articleId);
            // The list is created only after getArticleById returns, so an exception from that
            // call leaves articles null in the broadcast.
            articles = new ArrayList<>();
            articles.addAll(articlesResponse.getData());
        } catch (Exception e) {
            //TODO do something with this error
            e.printStackTrace();
        }

        // This call sits outside the try, so every handled intent produces exactly one broadcast,
        // whether or not the download failed.
        publishResults(articles);
    }

    private void publishResults(ArrayList<Article> articles) {
        Intent intent = new Intent(MESSAGE);
        intent.putParcelableArrayListExtra(ARTICLES_LIST, articles);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
