/*
 * Hosts the archive screen and owns the article list that its fragments share. ArchiveFragment
 * searches and then stores results here through ArchiveListener's set, add, get and clear calls.
 * Tapping a result replaces the grid with an ArticlePagerFragment built from this list. The
 * pager's detail pages call openWebview, which lays a web view fragment over it. Each step goes on
 * the back stack, so Back returns one level at a time.
 */
package be.fennetia.diamondloupe.archive;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import be.fennetia.diamondloupe.DiamondLoupeActivity;
import be.fennetia.diamondloupe.NavigationDrawerFragment;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.article.ArticleDetailFragment;
import be.fennetia.diamondloupe.article.ArticlePagerFragment;
import be.fennetia.diamondloupe.article.ArticleWebviewFragment;
import be.fennetia.diamondloupe.model.Article;

import java.util.ArrayList;

/**
 * Shows a list of articles from the archive
 */
public class ArchiveActivity extends DiamondLoupeActivity implements ArchiveFragment.ArchiveListener,
        ArticleDetailFragment.ArticleDetailListener {
    private static final String FRAGMENT_ARCHIVE = "fragment_archive";
    private static final String FRAGMENT_ARTICLE_PAGER = "fragment_article_pager";
    private static final String FRAGMENT_ARTICLE_WEB = "fragment_article_web";

    private ArrayList<Article> articles;

    // Lifecycle
    // ------------------------------------------
    // Called when the activity is starting
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this call runs ahead
        // of super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // The list starts empty so that ArchiveFragment's first getArticles call gets a size of
        // zero rather than null.
        articles = new ArrayList<Article>();
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Set up the content of this activity.
     */
    @Override
    protected void setupContent() {
        ArchiveFragment archiveFragment = (ArchiveFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ARCHIVE);

        if (archiveFragment == null) {
            archiveFragment = ArchiveFragment.newInstance();

            FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, archiveFragment, FRAGMENT_ARCHIVE);
            transaction.commit();
        }
    }

    @Override
    protected int getActiveMenuItem() {
        return NavigationDrawerFragment.MENU_ARCHIVE;
    }

    // ArchiveFragment.ArchiveListener Implementation
    @Override
    public void showArticleDetailFragment(long articleId, ArrayList<Article> articles) {
        // The pager replaces the grid and goes on the back stack, so Back brings the archive grid
        // back.
        ArticlePagerFragment pagerFragment = ArticlePagerFragment.newInstance(ArticlePagerFragment.TYPE_ARCHIVE, articleId, articles);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, pagerFragment, FRAGMENT_ARTICLE_PAGER)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void setArticles(ArrayList<Article> newArticles) {
        // Clears and refills the existing list instead of assigning a new one, so any reference
        // taken earlier from getArticles sees the new results.
        if (articles == null) {
            articles = new ArrayList<Article>();
            articles.addAll(newArticles);
        } else {
            articles.clear();
            articles.addAll(newArticles);
        }
    }

    @Override
    public void addArticles(ArrayList<Article> newArticles) {
        // Appends a further page of results. For example, 20 held articles plus 20 new ones gives
        // 40.
        if (articles != null) {
            articles.addAll(newArticles);
        } else {
            articles = new ArrayList<Article>();
            articles.addAll(newArticles);
        }
    }

    @Override
    public ArrayList<Article> getArticles() {
        return articles;
    }

    @Override
    public void clearArticles() {
        articles.clear();
    }

    // ArticleDetailFragment.ArticleDetailListener Implementation
    @Override
    public void openWebview(String title, String url) {
        // Uses add rather than replace, so the pager stays underneath and Back removes only the
        // web view.
        ArticleWebviewFragment articleWebViewFragment = ArticleWebviewFragment.newInstance(title, url);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, articleWebViewFragment, FRAGMENT_ARTICLE_WEB)
                .addToBackStack(null)
                .commit();
    }
}
