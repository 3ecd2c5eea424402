/*
 * Hosts the favorites screen by showing the favorites list on setup, swapping in an article pager
 * when a list row is picked, and layering a web page view when an article asks to open a link. The
 * list and detail fragments reach it through their listener interfaces. Both later screens go on
 * the back stack, so Back returns to the screen before.
 */
package be.fennetia.diamondloupe.favorite;

import android.os.Bundle;

import be.fennetia.diamondloupe.DiamondLoupeActivity;
import be.fennetia.diamondloupe.NavigationDrawerFragment;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.article.ArticleDetailFragment;
import be.fennetia.diamondloupe.article.ArticlePagerFragment;
import be.fennetia.diamondloupe.article.ArticleWebviewFragment;

public class FavoriteActivity extends DiamondLoupeActivity implements FavoriteOverviewFragment.FavoriteOverviewListener,
        ArticleDetailFragment.ArticleDetailListener {

    /**
     * These tags let setupContent find an existing list fragment instead of adding a second one
     * after recreation.
     */
    private static final String FRAGMENT_FAVORITE_OVERVIEW = "fragment_favorite_overview";
    private static final String FRAGMENT_ARTICLE_PAGER = "fragment_article_pager";
    private static final String FRAGMENT_ARTICLE_WEB = "fragment_article_web";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupContent() {
        FavoriteOverviewFragment overviewFragment = (FavoriteOverviewFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_FAVORITE_OVERVIEW);
        // The list is added only when the fragment manager holds none under its tag, since a
        // restored activity already has it.
        if (overviewFragment == null) {
            overviewFragment = FavoriteOverviewFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, overviewFragment, FRAGMENT_FAVORITE_OVERVIEW)
                    .commit();
        }

    }

    @Override
    protected int getActiveMenuItem() {
        return NavigationDrawerFragment.MENU_FAVORITE;
    }

    @Override
    public void showArticleDetailFragment(long articleId) {
        // Passes the favorites type and the chosen id to the pager; replace takes the list out of
        // the frame until Back pops this transaction.
        ArticlePagerFragment pagerFragment = ArticlePagerFragment.newInstance(ArticlePagerFragment.TYPE_FAVORITES, articleId, null);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, pagerFragment, FRAGMENT_ARTICLE_PAGER)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openWebview(String title, String url) {
        ArticleWebviewFragment articleWebViewFragment = ArticleWebviewFragment.newInstance(title, url);
        // Uses add rather than replace, so the pager stays underneath and reappears when Back pops
        // the web view.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, articleWebViewFragment, FRAGMENT_ARTICLE_WEB)
                .addToBackStack(null)
                .commit();
    }
}
