/*
 * Runs one sync per onPerformSync call. It reads the reload type, installs a fresh process-wide
 * cookie store and fetches an auth token. It then requests sources, categories, tags and articles,
 * in that order. Each request goes through a helper that refreshes the token and retries once on
 * ForbiddenException, and returns null on any other failure. Only when all four responses are
 * non-null and valid does a new SyncRepository write them and the last-sync times get stamped;
 * otherwise the listener's onSyncFailed is called. The helpers use the articlesWebService field,
 * which onPerformSync assigns just before calling them.
 */
package be.fennetia.diamondloupe.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import be.fennetia.diamondloupe.authentication.AuthenticationWebService;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.model.Category;
import be.fennetia.diamondloupe.model.Source;
import be.fennetia.diamondloupe.model.Tag;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.diamondloupe.ws.ArticlesWebService;
import be.fennetia.diamondloupe.ws.WebServiceResponse;
import be.fennetia.diamondloupe.ws.exception.ForbiddenException;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extension of AbstractThreadedSyncAdapter that overrides its default functionality to fit it's
 * purpose. Fetches the articles from the web service
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Extras key whose int value (1 refresh, 2 category change, 3 initial) is passed to the
     * articles request and on to SyncRepository and the listener.
     */
    public static final String RELOAD_TYPE = "reload_type";
    public static final int RELOAD_TYPE_REFRESH = 1;
    public static final int RELOAD_TYPE_CATEGORY_CHANGE = 2;
    public static final int RELOAD_TYPE_INITIAL = 3;
    public static final String SYNC_DATA_TYPE = "sync_data_type";
    public static final int SYNC_DATA_TYPE_ARTICLES = 1;
    public static final int SYNC_DATA_TYPE_CATEGORIES = 2;
    public static final int SYNC_DATA_TYPE_TAGS = 3;
    public static final int SYNC_DATA_TYPE_SOURCE = 4;
    ContentResolver contentResolver;
    /**
     * Replaced with a new instance on every sync; the four fetch helpers dereference it, so they
     * must run after it is assigned.
     */
    private ArticlesWebService articlesWebService;
    /**
     * Receives onSyncFailed directly from this class, and onSyncFinished indirectly through
     * SyncRepository.updateArticles.
     */
    private SyncListener syncListener;

    public SyncAdapter(Context context, boolean autoInitialize, SyncListener syncListener) {
        super(context, autoInitialize);

        contentResolver = context.getContentResolver();
        this.syncListener = syncListener;
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs, SyncListener syncListener) {
        super(context, autoInitialize, allowParallelSyncs);

        contentResolver = context.getContentResolver();
        this.syncListener = syncListener;
    }

    // Called automatically by the Android system when it's time to run the SyncAdapter.
    // Runs on a background thread so there is no need to spawn a background thread.
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // With no RELOAD_TYPE in the extras the sync is treated as a refresh, e.g. empty extras
        // give 1.
        int reloadType = RELOAD_TYPE_REFRESH;
        if (extras.containsKey(RELOAD_TYPE)) {
            reloadType = extras.getInt(RELOAD_TYPE);
        }

        CookieManager cookieManager = new CookieManager(); // Setup cookie storage
        // setDefault swaps the JVM-wide handler, so every URL connection in the process uses this
        // new, empty cookie store, and cookies from an earlier sync are dropped.
        CookieHandler.setDefault(cookieManager); // Make the default CookieManager for URL connections

        getAuthToken(account);

        // If no token is stored after the first fetch, one more fetch is tried; the sync goes on
        // either way.
        if (SharedPreferencesController.getAuthToken(getContext()) == null) {
            getAuthToken(account);
        }

        articlesWebService = new ArticlesWebService(getContext());

        // Each call returns null when its request failed, which makes the check below take the
        // failure branch.
        WebServiceResponse<List<Source>> sourcesResponse = getSources(account);
        WebServiceResponse<List<Category>> categoriesResponse = getCategories(account);
        WebServiceResponse<List<Tag>> tagResponse = getTags(account);
        WebServiceResponse<List<Article>> articlesResponse = getArticles(account, reloadType);

        // One timestamp is shared by all four last-sync values, so they record the same moment.
        long now = new Date().getTime();

        // All or nothing: a single null or invalid response drops the whole sync, and no data or
        // timestamps are written.
        if (articlesResponse != null && categoriesResponse != null && sourcesResponse != null && tagResponse != null
                && articlesResponse.isValid() && categoriesResponse.isValid() && sourcesResponse.isValid() && tagResponse.isValid()) {
            Log.d("SyncAdapter", "onPerformSync (line 93): valid data to sync");
            // The repository is given the listener and reload type, so it is the repository that
            // reports a successful sync.
            SyncRepository syncRepository = new SyncRepository(getContext(), syncListener, reloadType);

            // Articles are written last; updateArticles reads category state through DatabaseUtils
            // and calls onSyncFinished when done.
            syncRepository.updateSources(sourcesResponse.getData());
            SharedPreferencesController.setLastSyncSources(getContext(), now);

            syncRepository.updateCategories(categoriesResponse.getData());
            SharedPreferencesController.setLastSyncCategories(getContext(), now);

            syncRepository.updateTags(tagResponse.getData());
            SharedPreferencesController.setLastSyncTags(getContext(), now);

            syncRepository.updateArticles(articlesResponse.getData());

            // An empty article list leaves the last article sync time unchanged, while the other
            // three times are still updated.
            if (articlesResponse.getData().size() > 0) {
                SharedPreferencesController.setLastSyncArticles(getContext(), now);
            } else {
                Log.d("SyncAdapter", "onPerformSync (line 117): no articles, not changing last sync date");
            }
        } else {
            Log.d("SyncAdapter", "onPerformSync (line 108): failed");
            // Only the failure notice comes from here; success is reported by
            // SyncRepository.updateArticles.
            syncListener.onSyncFailed();
        }
    }

    /**
     * Shared pattern of the four fetch helpers: try once; on ForbiddenException refresh the token
     * and try once more; any exception on the retry, or any non-Forbidden exception on the first
     * try, is printed and gives null.
     */
    private WebServiceResponse<List<Source>> getSources(Account account) {
        try {
            return articlesWebService.getSources();
        } catch (ForbiddenException e) {
            getAuthToken(account);
            try {
                return articlesWebService.getSources();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private WebServiceResponse<List<Category>> getCategories(Account account) {
        try {
            return articlesWebService.getCategories();
        } catch (ForbiddenException e) {
            getAuthToken(account);
            try {
                return articlesWebService.getCategories();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private WebServiceResponse<List<Tag>> getTags(Account account) {
        try {
            return articlesWebService.getTags();
        } catch (ForbiddenException e) {
            getAuthToken(account);
            try {
                return articlesWebService.getTags();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private WebServiceResponse<List<Article>> getArticles(Account account, int reloadType) {
        // Read once before both attempts, so the retry asks for the same categories as the first
        // try.
        ArrayList<String> activeCategoryIds = DatabaseUtils.getActiveCategoryIds(getContext());

        try {
            return articlesWebService.getArticlesSync(activeCategoryIds, reloadType);
        } catch (ForbiddenException e) {
            getAuthToken(account);
            try {
                return articlesWebService.getArticlesSync(activeCategoryIds, reloadType);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fetches a token for the account and passes it to SharedPreferencesController only when
     * non-null; every caller in this class ignores the return value.
     */
    private String getAuthToken(Account account) {
        String token;
        AuthenticationWebService authenticationWebService = new AuthenticationWebService(getContext());
        token = authenticationWebService.getAuthToken(account);

        if (token != null) {
            SharedPreferencesController.storeAuthToken(getContext(), token);
        } else {
            token = null;
        }

        return token;
    }

    /**
     * Callback for sync outcomes; SyncService implements it and broadcasts the result.
     */
    public interface SyncListener {
        void onSyncFinished(boolean newArticles, int reloadType);

        void onSyncFailed();
    }
}
