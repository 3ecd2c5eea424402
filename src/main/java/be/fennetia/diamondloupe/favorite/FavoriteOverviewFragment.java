/*
 * Shows the articles marked as favorite in a list, filtered by a title search and newest first. A
 * cursor loader queries the article provider, and onLoadFinished copies each row into Article
 * objects in favoArticles, which backs the adapter. Each search change restarts the loader to
 * rebuild that list. Swiping a row clears the article's favorite flag through the content resolver
 * and removes it from the list at once. Tapping a row hands its id to the host through
 * FavoriteOverviewListener. The search text survives recreation in the saved state bundle.
 */
package be.fennetia.diamondloupe.favorite;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.database.columns.ArticleColumns;
import be.fennetia.diamondloupe.favorite.adapter.FavoriteArticleAdapter;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;
import be.fennetia.diamondloupe.util.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Date;

public class FavoriteOverviewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This is the only loader id onCreateLoader handles; any other id yields a null loader.
     */
    public static final int FAVORITES_LOADER_ID = 1;
    private static final String STATE_QUERY = "query";
    private FavoriteArticleAdapter favoriteArticleAdapter;
    /**
     * The backing list shared with the adapter; it is cleared and refilled in place, so the
     * adapter keeps the same reference.
     */
    private ArrayList<Article> favoArticles;
    private ListView favoriteList;
    private TextView tvEmpty;
    private FavoriteOverviewListener listener;
    /**
     * The current title filter; empty by default, so the like pattern becomes %% and matches every
     * favorite title.
     */
    private String query = "";
    private SearchView searchView;

    public static FavoriteOverviewFragment newInstance() {
        return new FavoriteOverviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for the options menu callbacks to run, so the search view appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GoogleAnalyticsUtils.trackScreenView(getActivity().getApplicationContext(), getResources().getString(R.string.ga_sv_favorite));

        return inflater.inflate(R.layout.fragment_favorite_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvEmpty = (TextView) view.findViewById(R.id.tv_empty);

        favoriteList = (ListView) view.findViewById(R.id.lv_favorite_overview);
        favoriteList.setEmptyView(tvEmpty);

        // The query is restored before the loader restarts, so the first load already uses the
        // saved filter.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        // restartLoader discards any earlier load and calls onCreateLoader again, which reads the
        // current query.
        getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, this);


        // Swipe
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        favoriteList,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }
                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // The positions arrive in reverse sorted order, so removing a
                                // higher row first leaves the lower positions still to be handled
                                // unchanged.
                                for (int position : reverseSortedPositions) {
                                    if (
                                            favoArticles != null &&
                                                    favoArticles.size() > 0
                                            ) {
                                        unFavorite(position);
                                    }
                                }

                            }
                        });
        favoriteList.setOnTouchListener(touchListener);
        favoriteList.setOnScrollListener(touchListener.makeScrollListener());


        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Reads the article id from the row view's tag, which must be a numeric String;
                // anything else throws NumberFormatException.
                long articleId = Long.parseLong((String) view.getTag());
                listener.showArticleDetailFragment(articleId);
            }
        });

        favoArticles = new ArrayList<>();
        favoriteArticleAdapter = new FavoriteArticleAdapter(this.getActivity(), favoArticles);
        favoriteList.setAdapter(favoriteArticleAdapter);
    }

    /**
     * Removes the article at the given position from the favorites.
     *
     * @param position - the position of the article that should be removed from the favorites.
     */
    public void unFavorite (int position) {
        // The adapter's item at this position supplies the id, and its String id is parsed to
        // build the provider URI.
        long articleId = Long.parseLong(((Article)favoriteArticleAdapter.getItem(position)).getId());

        ContentValues values = new ContentValues();
        // Writing false clears the flag, so the row no longer matches the favorite = 1 filter on
        // the next load.
        values.put(ArticleColumns.FAVORITE, false);

        // Targets the single article row by appending its id to the content URI, so no selection
        // is passed.
        getActivity().getContentResolver().update(
                ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, articleId),
                values,
                null,
                null);
        // The row is removed locally right away, so the list shrinks without waiting for a reload.
        favoArticles.remove(position);
        favoriteArticleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the activity does not implement the listener, the cast fails quietly and listener
            // stays null.
            this.listener = (FavoriteOverviewListener) activity;
        } catch (ClassCastException e) {
            // activity does not implement listener
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.listener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        switch (id) {
            case FAVORITES_LOADER_ID:
                // Selects favorites whose title contains the query; with the query dia, the
                // arguments are 1 and %dia%, and results come newest first by creation date. The
                // a. prefix qualifies both columns with a table alias, which the provider's query
                // has to define.
                loader = new CursorLoader(getActivity(),
                        ArticleProviderContract.CONTENT_URI,
                        ArticleProviderContract.OVERVIEW_PROJECTION_OPINION,
                        "a."+ ArticleColumns.FAVORITE +" = ? AND a."+ ArticleColumns.TITLE +" like ? ",
                        new String[]{ "1", "%"+query+"%" },
                        ArticleColumns.DATE_CREATED + " DESC");
                break;
            default:
                loader = null;
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The list is cleared before refilling, so rows from an earlier query or a removed
        // favorite do not linger.
        favoArticles.clear();
        // A fresh cursor starts before its first row, so each row is read once; an empty cursor
        // leaves the list empty and the empty view shows.
        while (cursor.moveToNext()) {
            Article favoArticle = new Article();
            favoArticle.setId(cursor.getString(cursor.getColumnIndex(ArticleColumns.ID)));
            favoArticle.setTitle(cursor.getString(cursor.getColumnIndex(ArticleColumns.TITLE)));
            favoArticle.setArchiveOverviewImageUrl(cursor.getString(cursor.getColumnIndex(ArticleColumns.ARCHIVE_OVERVIEW_IMAGE_URL)));
            favoArticle.setBody(cursor.getString(cursor.getColumnIndex(ArticleColumns.BODY)));
            favoArticle.setCreated(new Date(cursor.getLong(cursor.getColumnIndex(ArticleColumns.DATE_CREATED))));
            favoArticles.add(favoArticle);
        }
        favoriteArticleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchViewMenuItem = menu.findItem(R.id.favorite_menu_search);
        // After this, the framework's search and close button ids are looked up by name at
        // runtime, and their images are replaced with the app's own icons.
        searchView = (SearchView) searchViewMenuItem.getActionView();

        // replace search menu icon
        int searchBtnId = getResources().getIdentifier("android:id/search_button", null, null);
        ((ImageView)searchView.findViewById(searchBtnId)).setImageResource(R.drawable.iconsearch);

        // replace search closing (cancel) menu icon
        int searchCloseBtnId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ((ImageView)searchView.findViewById(searchCloseBtnId)).setImageResource(R.drawable.iconclear);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.favorite_overview_fragment, menu);

        searchView = (SearchView) menu.findItem(R.id.favorite_menu_search).getActionView();

        // An empty query keeps the search collapsed to its icon; a restored query is put back and
        // the view expanded, so the active filter stays visible.
        if (query.equals("")) {
            searchView.setIconified(true);
        } else {
            searchView.setQuery(query, true);
            searchView.setIconified(false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Stores the submitted text and reloads, then drops focus from the field;
                // returning true marks the submit as handled.
                FavoriteOverviewFragment.this.query = query;
                getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, FavoriteOverviewFragment.this);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change of text reloads, so the list filters as the user types, and the text
                // is matched anywhere inside the title.
                FavoriteOverviewFragment.this.query = newText;
                getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, FavoriteOverviewFragment.this);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Closing resets the stored filter, and returning false leaves the search view to
                // its default close handling.
                FavoriteOverviewFragment.this.query = "";
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the filter so onViewCreated can restore it before the first load after recreation.
        outState.putString(STATE_QUERY, this.query);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This is called from onViewCreated rather than by the framework, since Fragment has no
        // callback of this name.
        query = savedInstanceState.getString(STATE_QUERY);
    }

    /**
     * The host activity implements this to open an article when its row is tapped.
     */
    public interface FavoriteOverviewListener {
        /** Called when a article is selected in the listview. */
        void showArticleDetailFragment(long articleId);
    }
}
