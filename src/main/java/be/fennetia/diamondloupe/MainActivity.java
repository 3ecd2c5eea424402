/*
 * Main screen of the app, which hosts the article overview and swaps in an article pager, a web
 * view or a category filter on top of it. On create it ensures the sync account exists and wipes
 * all local data when the stored language differs from the current locale string. It then requests
 * a manual sync, initial or refresh, registers a daily periodic sync on first run, and starts push
 * registration through the application object. Sync results come back as a broadcast and are
 * routed by reload type to the overview fragment. The refreshing flag carries the spinner state to
 * whichever overview fragment instance is found later. An "articleId" intent extra opens that
 * article from the database, or downloads it first, with the result returned by local broadcast.
 */
package be.fennetia.diamondloupe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.Toast;

import be.fennetia.diamondloupe.archive.ArchiveActivity;
import be.fennetia.diamondloupe.article.ArticleDetailFragment;
import be.fennetia.diamondloupe.article.ArticlePagerFragment;
import be.fennetia.diamondloupe.article.ArticleWebviewFragment;
import be.fennetia.diamondloupe.article.view.AnimatedRefreshButton;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.overview.CategoryFilterFragment;
import be.fennetia.diamondloupe.overview.OverviewFragment;
import be.fennetia.diamondloupe.overview.service.SingleArticleDownloadService;
import be.fennetia.diamondloupe.provider.ArticleProvider;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;
import be.fennetia.diamondloupe.provider.SourceProviderContract;
import be.fennetia.diamondloupe.provider.TagProviderContract;
import be.fennetia.diamondloupe.sync.SyncAdapter;
import be.fennetia.diamondloupe.sync.SyncService;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;
import be.fennetia.diamondloupe.util.NetworkUtils;
import be.fennetia.diamondloupe.util.SharedPreferencesController;

import java.util.ArrayList;

public class MainActivity extends DiamondLoupeActivity implements NavigationDrawerFragment.NavigationDrawerListener, OverviewFragment.OverviewListener, ArticleDetailFragment.ArticleDetailListener, CategoryFilterFragment.CategoryFilterListener {

    /**
     * Spinner state, kept so that an overview fragment found later in onResume or setupContent can
     * be given the same state; changed only by the start and stop animation helpers.
     */
    private boolean refreshing;

    private static final String FRAGMENT_ARTICLE_PAGER = "fragment_article_pager";
    private static final String FRAGMENT_ARTICLE_OVERVIEW = "fragment_article_overview";
    private static final String FRAGMENT_ARTICLE_WEB = "fragment_article_web";
    public static final String FRAGMENT_CATEGORY_FILTER = "fragment_category_filter";

    private OverviewFragment overviewFragment;
    private AnimatedRefreshButton animatedRefreshButton;

    public static final String AUTHORITY = "be.fennetia.diamondloupe.provider.ArticleProvider";
    /**
     * Seconds, since addPeriodicSync takes seconds: 1 * 60 * 60 * 24 = 86400, one day.
     */
    public static final long SYNC_INTERVAL = 1 * 60 * 60 * 24;

    private Account account;

    private CategoryFilterFragment categoryFilterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);


        // Runs on every launch; addAccountExplicitly returns false when the account already
        // exists, and that result is ignored because only the Account object is needed.
        account = createSyncAccount(this);
        stopRefreshButtonAnimation();

        //clear the database when necessary
        if(!SharedPreferencesController.getLanguage(getApplicationContext()).equals(getString(R.string.general_locale))) {
            // A locale change empties sources, categories, tags and articles, zeroes every
            // last-sync timestamp and clears the initial-sync flag. The check just below then
            // takes the initial-sync branch on this same launch.
            SharedPreferencesController.setLanguage(getApplicationContext(), getString(R.string.general_locale));
            getContentResolver().delete(SourceProviderContract.CONTENT_URI, null, null);
            getContentResolver().delete(CategoryProviderContract.CONTENT_URI, null, null);
            getContentResolver().delete(TagProviderContract.CONTENT_URI, null, null);
            getContentResolver().delete(ArticleProviderContract.CONTENT_URI, null, null);

            SharedPreferencesController.setLastSyncArticles(getApplicationContext(),0);
            SharedPreferencesController.setLastSyncCategories(getApplicationContext(),0);
            SharedPreferencesController.setLastSyncSources(getApplicationContext(),0);
            SharedPreferencesController.setLastSyncTags(getApplicationContext(),0);
            SharedPreferencesController.setHasDoneInitialSync(getApplicationContext(), false);
        }

        //if the user has not done an initial sync, do it now
        if (!SharedPreferencesController.hasDoneInitialSync(this)) {
            // The initial-sync flag is set only when a successful INITIAL result reaches the
            // receiver while an overview fragment is known, so a failed or unseen first sync is
            // retried on the next launch.
            syncDataManual(SyncAdapter.RELOAD_TYPE_INITIAL);
            syncDataPeriodic();
        } else {
            syncDataManual(SyncAdapter.RELOAD_TYPE_REFRESH);
        }

        // Push registration needs an activity so that Google Play Services can show its error
        // dialog.
        initGcm();

        // The launch intent goes through the same path as later intents, so an "articleId" extra
        // works whether the activity is new or reused. A recreated activity has its pager back
        // already.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    /**
     * Username and password are passed as null.
     */
    private void initGcm() {
        ((DiamondLoupeApplication) getApplication()).initGcmIfRequired(this, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Example: extra "42" with a matching stored row opens the pager on id 42. A missing row
        // starts a download instead. A non-numeric id makes Long.valueOf throw
        // NumberFormatException.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("articleId")) {
                String strArticleId = extras.getString("articleId");
                Cursor article = ArticleProvider.getArticleById(this, strArticleId);
                if (article != null) {
                    // The cursor is used only as an existence check, so it is closed before the
                    // pager is shown.
                    article.close();
                    showArticleDetailFragment(ArticlePagerFragment.TYPE_PUSH, Long.valueOf(strArticleId));
                } else {
                    downloadArticleById(strArticleId);
                }

            }
        }
    }

    /**
     * The download service reports back through singleArticleDownloadReceiver, which is registered
     * only while the activity is resumed. Offline, only a toast is shown.
     */
    private void downloadArticleById(String strArticleId) {
        if (NetworkUtils.isConnected(this)) {
            Bundle bundle = new Bundle();
            bundle.putString(SingleArticleDownloadService.ARG_ARTICLE_ID,strArticleId);

            Intent intent = new Intent(this, SingleArticleDownloadService.class);
            intent.putExtras(bundle);
            startService(intent);

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_general_no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fragment instance may have been recreated while the activity was away, so it is
        // looked up by tag again and given the current spinner state.
        overviewFragment = (OverviewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ARTICLE_OVERVIEW);
        if(overviewFragment != null) {
            overviewFragment.setRefreshing(refreshing);
        }

        // Sync results are received only between onResume and onPause. A sync that finishes while
        // the activity is paused goes unseen, and onPause also turns the spinner off.
        registerReceiver(receiver, new IntentFilter(SyncService.MESSAGE));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(singleArticleDownloadReceiver, new IntentFilter(SingleArticleDownloadService.MESSAGE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        stopRefreshButtonAnimation();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(singleArticleDownloadReceiver);
    }

    /**
     * Only INITIAL starts the spinner here; refreshOverview starts it itself before calling.
     * MANUAL and EXPEDITED make the platform run the request at once instead of waiting for its
     * own scheduling. Offline, the sync is skipped and the spinner stopped.
     */
    public void syncDataManual(int reloadType) {
        if (NetworkUtils.isConnected(this)) {

            if(reloadType == SyncAdapter.RELOAD_TYPE_INITIAL) {
                startRefreshButtonAnimation();
            }

            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putInt(SyncAdapter.RELOAD_TYPE, reloadType);
            ContentResolver.requestSync(account, AUTHORITY, settingsBundle);
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_sync_failed_no_internet_connection), Toast.LENGTH_LONG).show();
            stopRefreshButtonAnimation();
        }
    }

    /**
     * Called only on the first-run branch. It enables automatic sync for the account and schedules
     * a REFRESH sync every SYNC_INTERVAL seconds.
     */
    public void syncDataPeriodic() {

        Bundle settingsBundle = new Bundle();
        settingsBundle.putInt(SyncAdapter.RELOAD_TYPE, SyncAdapter.RELOAD_TYPE_REFRESH);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, AUTHORITY, settingsBundle, SYNC_INTERVAL);

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs before the success check, so the spinner stops on failed syncs too.
            stopRefreshButtonAnimation();

            Bundle extra = intent.getExtras();
            boolean success = extra.getBoolean(SyncService.SUCCESS);

            if (success) {
                boolean newArticles = extra.getBoolean(SyncService.NEW_ARTICLES);
                int reloadType = extra.getInt(SyncService.RELOAD_TYPE);

                if(overviewFragment != null) {
                    // REFRESH with new articles shows the new-articles button rather than
                    // reloading. CATEGORY_CHANGE and INITIAL reload, and INITIAL also records that
                    // the first sync is done. Any other type is ignored, as is every result while
                    // no overview fragment is known.
                    switch(reloadType) {
                        case SyncAdapter.RELOAD_TYPE_REFRESH:
                            if (newArticles) {
                                overviewFragment.showNewArticlesBtn();
                            } else {
                                overviewFragment.reloadData();
                            }
                            break;

                        case SyncAdapter.RELOAD_TYPE_CATEGORY_CHANGE:
                            overviewFragment.reloadData();
                            break;

                        case SyncAdapter.RELOAD_TYPE_INITIAL:
                            SharedPreferencesController.setHasDoneInitialSync(MainActivity.this, true);
                            overviewFragment.reloadData();
                            break;

                    }

                }

            }
        }
    };

    private BroadcastReceiver singleArticleDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

           if(bundle != null && bundle.containsKey(SingleArticleDownloadService.ARTICLES_LIST)) {
               ArrayList<Article> articles = bundle.getParcelableArrayList(SingleArticleDownloadService.ARTICLES_LIST);
               if(articles != null && articles.size() > 0) {
                   // Each article is inserted and then opened, so a list of several pushes one
                   // pager per article onto the back stack.
                   for(Article article : articles) {
                         DatabaseUtils.insertArticle(context,article, false);
                         showArticleDetailFragment(ArticlePagerFragment.TYPE_PUSH, Long.valueOf(article.getId()));
                   }
               }
           }

        }
    };


    /**
     * Sets the flag even when no overview fragment exists yet, so setupContent or onResume can
     * apply it later.
     */
    private void startRefreshButtonAnimation() {
        refreshing = true;

        overviewFragment = (OverviewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ARTICLE_OVERVIEW);
        if(overviewFragment != null) {
            overviewFragment.setRefreshing(true);
        }
    }

    private void stopRefreshButtonAnimation() {
        refreshing = false;

        overviewFragment = (OverviewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ARTICLE_OVERVIEW);
        if(overviewFragment != null) {
            overviewFragment.setRefreshing(false);
        }
    }


    @Override
    protected void setupContent() {

        // Looked up by tag first, so a fragment restored after recreation is reused instead of
        // being added a second time.
        overviewFragment = (OverviewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ARTICLE_OVERVIEW);

        if(overviewFragment == null) {
            overviewFragment = OverviewFragment.getInstance(refreshing);
            overviewFragment.setRefreshing(refreshing);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, overviewFragment, FRAGMENT_ARTICLE_OVERVIEW);
            ft.commit();
        }
    }

    @Override
    protected int getActiveMenuItem() {
        // Tells the drawer to highlight the Loupe button.
        return NavigationDrawerFragment.MENU_LOUPE;
    }

    public static Account createSyncAccount(Context context) {
        Account account = new Account(Constants.ACCOUNT, Constants.ACCOUNT_TYPE);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        accountManager.addAccountExplicitly(account, "SYNC_ACCOUNT_PASSWORD", null);
        return account;
    }

    @Override
    public void refreshOverview() {

        // A refresh is tracked in analytics before the spinner starts. When offline,
        // syncDataManual stops the spinner again right away.
        GoogleAnalyticsUtils.trackRefreshes(getApplicationContext());

        startRefreshButtonAnimation();
        syncDataManual(SyncAdapter.RELOAD_TYPE_REFRESH);
    }



    @Override
    public void showArticleDetailFragment(int source, long articleId) {

        // Logged on every opening, including openings from push notifications and downloads.
        GoogleAnalyticsUtils.trackDetailReadMoreEvent(getApplicationContext(), String.valueOf(articleId));

        ArticlePagerFragment articlePagerFragment = ArticlePagerFragment.newInstance(source, articleId, null);

        // Replacing the content and adding to the back stack means Back returns to the overview.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, articlePagerFragment, FRAGMENT_ARTICLE_PAGER)
                .addToBackStack(null)
                .commit();

    }



    @Override
    public void openArchiveActivity() {
        startIntent(ArchiveActivity.class);
    }

    @Override
    public void showCategoryFilterFragment() {
        //show the selected category filter fragment

        categoryFilterFragment = CategoryFilterFragment.newInstance();
        categoryFilterFragment.setCategoryFilterListener(this);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Added by tag with no container view and put on the back stack, so Back removes it.
        fragmentTransaction.add(categoryFilterFragment, MainActivity.FRAGMENT_CATEGORY_FILTER)
                .addToBackStack(null).commit();


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void updateArticles() {
        // The result broadcast for this type leads to a plain reload of the overview.
        syncDataManual(SyncAdapter.RELOAD_TYPE_CATEGORY_CHANGE);
    }

    @Override
    public void refreshLocalData() {
        // Does nothing if no overview fragment has been found yet.
        if(overviewFragment != null) {
            overviewFragment.refreshLocalData();
        }
    }

    @Override
    public void openWebview(String title, String url) {
        //show the webview fragment
        ArticleWebviewFragment articleWebViewFragment = ArticleWebviewFragment.newInstance(title, url);

        // Same replace-and-back-stack pattern as the article pager, so Back returns to the
        // previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, articleWebViewFragment, FRAGMENT_ARTICLE_WEB)
                .addToBackStack(null)
                .commit();

    }
}
