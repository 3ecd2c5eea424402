/*
 * Shows a swipeable pager of articles picked by a list type, and lets the user flip the visible
 * article's favorite flag from the options menu. onCreate loads the rows once for this retained
 * fragment: a content-provider cursor for opinions, articles, favorites or one pushed article, or
 * the parcelable list passed in for the archive type. onViewCreated builds the adapter from
 * whichever source exists, trying the cursor first, and jumps to the requested article. Page
 * selection and menu creation both call updateFavorite, which reads the shown row's flag again to
 * set the star icon. The favorite action writes the flipped flag through the provider, and inserts
 * archive articles that are not stored yet.
 */
package be.fennetia.diamondloupe.article;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import be.fennetia.android.commons.views.scrollviewpager.ScrollViewPager;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.article.adapter.ArticlePagerAdapter;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;

import java.util.ArrayList;

public class ArticlePagerFragment extends Fragment {

    private static final String ARG_ARTICLES = "articles";
    private static final String ARG_ARTICLE_ID = "param2";
    private static final String ARG_TYPE = "type";

    /**
     * Values for the type argument; refreshData picks its data source by them, and any other value
     * leaves both cursor and articles null, so no adapter is set.
     */
    public static final int TYPE_OPINIONS = 1;
    public static final int TYPE_ARTICLES = 2;
    public static final int TYPE_FAVORITES = 3;
    public static final int TYPE_ARCHIVE = 4;
    public static final int TYPE_PUSH = 5;

    /**
     * Article to open first; it is the query key only for TYPE_PUSH, and otherwise it only picks
     * the starting page.
     */
    private long articleId;
    private int type;
    /**
     * refreshData sets at most one of cursor or articles, and every method below tests cursor
     * before articles.
     */
    private Cursor cursor;
    private ArrayList<Article> articles;

    private ScrollViewPager articlePager;
    private ArticlePagerAdapter articlePagerAdapter;

    /**
     * Kept from onCreateOptionsMenu so that icon updates can find the favorite item; icon updates
     * are skipped while it is null.
     */
    private Menu optionsMenu;


    /**
     * The list is stored only when it is non-null, and refreshData reads it back only for
     * TYPE_ARCHIVE, so other types ignore it.
     */
    public static ArticlePagerFragment newInstance(int type, long articleId, ArrayList<Article> articles) {
        ArticlePagerFragment fragment = new ArticlePagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putLong(ARG_ARTICLE_ID, articleId);
        if(articles != null){
            args.putParcelableArrayList(ARG_ARTICLES, articles);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public ArticlePagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps cursor and articles across configuration changes, so the
        // queries in onCreate run once while onViewCreated rebuilds the adapter from the kept
        // data.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            articleId = getArguments().getLong(ARG_ARTICLE_ID);
            type = getArguments().getInt(ARG_TYPE);

            refreshData(type);
        }
    }

    /**
     * Every list query sorts newest first by creation date. Opinions and articles split the table
     * on the sticky flag, sticky = 1 against everything else. TYPE_PUSH selects only the row whose
     * _id equals articleId, so its pager has at most one page.
     */
    private void refreshData(int type) {
        switch (type){
            case TYPE_OPINIONS:
                cursor = getActivity().getContentResolver().query(ArticleProviderContract.CONTENT_URI,
                    ArticleProviderContract.PROJECTION_DETAIL, "a.sticky = ?", new String[]{"1"},
                    "article_date_created DESC");
                break;
            case TYPE_ARTICLES:
                cursor = getActivity().getContentResolver().query(ArticleProviderContract.CONTENT_URI,
                    ArticleProviderContract.PROJECTION_DETAIL, "a.sticky != ?", new String[]{"1"},
                    "article_date_created DESC");
                break;
            case TYPE_FAVORITES:
                cursor = getActivity().getContentResolver().query(ArticleProviderContract.CONTENT_URI,
                    ArticleProviderContract.PROJECTION_DETAIL, "a.article_favorite = ?", new String[]{"1"},
                    "article_date_created DESC");
                break;
            case TYPE_PUSH:
                cursor = getActivity().getContentResolver().query(ArticleProviderContract.CONTENT_URI,
                    ArticleProviderContract.PROJECTION_DETAIL, "a._id = ?", new String[]{String.valueOf(articleId)},
                    null);
                break;
            case TYPE_ARCHIVE:
                // Without the key, articles stays null and the pager gets no adapter.
                if(getArguments().containsKey(ARG_ARTICLES)){
                    articles = getArguments().getParcelableArrayList(ARG_ARTICLES);
                }
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        articlePager = (ScrollViewPager) view.findViewById(R.id.viewpager_articles);

        // Cleared on each new view, so an adapter from an earlier view is never reused.
        articlePagerAdapter = null;
        if(cursor != null) {
            articlePagerAdapter = new ArticlePagerAdapter(getActivity(), getChildFragmentManager(), cursor);
        }
        else if(articles != null){
            articlePagerAdapter = new ArticlePagerAdapter(getActivity(), getChildFragmentManager(), articles);
        }

        if(articlePagerAdapter != null) {
            articlePager.setAdapter(articlePagerAdapter);
            // getPositionById gives -1 when the id is not among the pages, and the pager then
            // stays on its first page.
            int position = articlePagerAdapter.getPositionById(articleId);
            if(position != -1){
                articlePager.setCurrentItem(position, false);
            }
        }

        // Only page selection is handled: each newly shown page reads its favorite state so that
        // the menu icon matches it.
        articlePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateFavorite(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The retained fragment's paging cursor lives until the fragment itself goes.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Finds the id of the page at position from the cursor or the list, then queries the provider
     * for that row instead of reading the flag from the paging cursor. An archive article that is
     * not stored yet gives an empty result, so the icon shows it as not a favorite.
     */
    private void updateFavorite(int position) {
        String selectedArticleId = null;
        if(cursor != null){
            if(cursor.moveToPosition(position)){
                selectedArticleId = cursor.getString(cursor.getColumnIndex("_id"));
            }
        } else if(articles != null){
            if(articles.get(position) != null){
                selectedArticleId = articles.get(position).getId();
            }
        }
        if(selectedArticleId != null){
            Cursor currentArticleCursor = getActivity().getContentResolver().query(ArticleProviderContract
                .CONTENT_URI, ArticleProviderContract.PROJECTION_DETAIL, "a._id = ?",
                new String[]{selectedArticleId}, null);

            if(currentArticleCursor.moveToFirst()){
                updateFavoriteMenuItem(currentArticleCursor.getInt(currentArticleCursor.getColumnIndex
                    ("article_favorite")));
            } else {
                updateFavoriteMenuItem(0);
            }
            currentArticleCursor.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items that were added to the menu before this callback, so only
        // the article_detail items remain.
        menu.clear();
        inflater.inflate(R.menu.article_detail, menu);
        optionsMenu = menu;

        // Before the view exists there is no page to read, so the icon keeps its inflated state
        // until a page is selected.
        if(articlePager != null) {
            updateFavorite(articlePager.getCurrentItem());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_favorite:
                if(articlePager != null) {
                    if (cursor != null) {
                        // The cursor must sit on the visible page to give its _id. It keeps the
                        // pages' rows and the flags they were read with, so favorite reads that
                        // row again.
                        if (cursor.moveToPosition(articlePager.getCurrentItem())) {
                            Cursor current = getActivity().getContentResolver().query(ContentUris.withAppendedId
                                (ArticleProviderContract.CONTENT_URI, cursor.getLong(cursor.getColumnIndex("_id"))), null, null, null, null);
                            if (current.moveToFirst()) {
                                favorite(current);
                            }
                            current.close();
                        }
                    } else if(articles != null){
                        if(articles.get(articlePager.getCurrentItem()) != null){
                            favorite(articles.get(articlePager.getCurrentItem()));
                        }
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expects a cursor already on the article's row. A stored flag of 1 reads as a favorite and
     * any other value as not one, and the opposite is written back as a boolean. For example,
     * article_favorite 0 gives isFavorite false, writes true, and sets the icon level to 1.
     */
    private void favorite(Cursor cursor) {
        if(cursor != null) {
            GoogleAnalyticsUtils.trackDetailFavoriteEvent(getActivity().getApplicationContext(), String
                .valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));

            boolean isFavorite;
            if (cursor.getInt(cursor.getColumnIndex("article_favorite")) == 1) {
                isFavorite = true;
            } else {
                isFavorite = false;
            }

            ContentValues values = new ContentValues();
            values.put("article_favorite", !isFavorite);

            int updatedRows = getActivity().getContentResolver().update(ContentUris.withAppendedId
                (ArticleProviderContract.CONTENT_URI, cursor.getLong(cursor.getColumnIndex("_id"))), values, null,
                null);

            // The icon changes only when exactly one row was updated, so an update that fails
            // leaves the old icon showing.
            if (updatedRows == 1) {
                updateFavoriteMenuItem(!isFavorite ? 1 : 0);
            }
        }
    }


    /**
     * Looks the article up by its id parsed as a long. A stored row is flipped in the same way as
     * favorite(Cursor), and an article missing from the provider is inserted already marked as a
     * favorite.
     */
    private void favorite(Article article) {
        Log.e("favorite", ""+article.getTitle());
        if(article != null) {
            GoogleAnalyticsUtils.trackDetailFavoriteEvent(getActivity().getApplicationContext(), article.getId());
            // check if existing:
            Cursor articleCursor = getActivity().getContentResolver().query(ContentUris.withAppendedId
                (ArticleProviderContract.CONTENT_URI, Long.valueOf(article.getId())), null, null, null, null);
            if (articleCursor.moveToFirst()) {
                boolean isFavorite;
                if (articleCursor.getInt(articleCursor.getColumnIndex("article_favorite")) == 1) {
                    isFavorite = true;
                } else {
                    isFavorite = false;
                }

                ContentValues values = new ContentValues();
                values.put("article_favorite", !isFavorite);

                int updatedRows = getActivity().getContentResolver().update(ContentUris.withAppendedId
                    (ArticleProviderContract.CONTENT_URI, Long.valueOf(article.getId())), values, null, null);

                if (updatedRows == 1) {
                    updateFavoriteMenuItem(!isFavorite ? 1 : 0);
                }
            } else {
                // mark it as a favorite
                DatabaseUtils.insertArticle(getActivity(), article, true);
                updateFavoriteMenuItem(1);
            }
            articleCursor.close();
        }
    }

    /**
     * activeFavorite is 1 for a favorite and 0 otherwise. A LevelListDrawable icon switches by
     * level with a 200 ms cross-fade; when the icon is of another type or the level did not take,
     * the item gets the active or inactive drawable instead, and any value other than 0 or 1
     * changes nothing in that fallback.
     */
    private void updateFavoriteMenuItem(int activeFavorite) {
        // The paging cursor is not queried again here: the pager's pages stay on its rows.
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_favorite);
            if (item != null && item.getIcon() != null) {
                boolean changed = false;
                if (item.getIcon() instanceof LevelListDrawable) {
                    ((LevelListDrawable) item.getIcon()).setExitFadeDuration(200);
                    ((LevelListDrawable) item.getIcon()).setEnterFadeDuration(200);
                    item.getIcon().setLevel(activeFavorite);
                    // The level is read back to confirm the drawable accepted it before the
                    // fallback is skipped.
                    if (item.getIcon().getLevel() == activeFavorite) {
                        changed = true;
                    }
                }

                if (!changed) {
                    switch (activeFavorite) {
                        case 0:
                            item.setIcon(getResources().getDrawable(R.drawable.iconfavinactive));
                            break;
                        case 1:
                            item.setIcon(getResources().getDrawable(R.drawable.iconfavactive));
                            break;
                    }
                }
            }
        }
    }

}
