/*
 * Runs the archive search screen. Criteria reach onSearch, performSearch sends them in an intent
 * to ArchiveService, and the service's local broadcast comes back through the receiver to
 * onReceiveBroadcast. That method writes the results into the host activity's list and refreshes
 * the staggered grid. The article list lives in the activity behind ArchiveListener, so onAttach
 * must have run before the views are built. Scrolling to the end repeats the stored criteria with
 * the current item count as the offset. Flags block overlapping or pointless requests, and results
 * are received only while the fragment is resumed.
 */
package be.fennetia.diamondloupe.archive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.archive.adapter.ArchiveArticleAdapter;
import be.fennetia.diamondloupe.archive.service.ArchiveService;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;
import be.fennetia.diamondloupe.util.NetworkUtils;

import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

public class ArchiveFragment extends Fragment implements ArchiveSearchDialogFragment.ArchiveSearchListener, AbsListView.OnScrollListener {
    private static final String DIALOG_FRAGMENT_ARCHIVE_SEARCH = "dialog_fragment_archive_search";
    private static final String STATE_ARTICLES = "state_articles";
    private static final String STATE_KEYWORD = "state_keyword";
    private static final String STATE_CATEGORY_ID = "state_category_id";
    private static final String STATE_TAG_ID = "state_tag_id";
    private static final String STATE_FROM_DATE = "state_from_date";
    private static final String STATE_UNTIL_DATE = "state_until_date";
    private static final String STATE_OFFSET = "state_offset";

    /**
     * The host activity, set in onAttach and cleared in onDetach, and the only store for the
     * article list.
     */
    private ArchiveListener archiveListener;
    private StaggeredGridView gridviewArticles;
    private ArchiveArticleAdapter archiveArticleAdapter;
    /**
     * On phones this is a dialog, and on tablets it is a form placed in fl_search_form. Both
     * report back through onSearch.
     */
    private ArchiveSearchDialogFragment archiveSearchDialogFragment;
    private View.OnClickListener onGridItemClickListener;

    // Attributes to check for pagination
    private boolean isInitialStartup;
    /**
     * True while a page request is outstanding. onReceiveBroadcast uses it to choose between
     * appending and replacing results.
     */
    private boolean loadingMore = false;
    /**
     * Set once a response comes back empty, which stops page requests. Only onSearch clears it
     * again.
     */
    private boolean endOfData = false;
    /**
     * Also blocks page loads, so scrolling an empty grid never sends a request without criteria.
     */
    private boolean isGridViewEmpty;

    // Fields to store search information for paginated loading
    private String keyword;
    private String categoryId;
    private String tagId;
    private String fromDate;
    private String untilDate;
    /**
     * The last offset sent to the service. It is only saved and restored, never read for paging.
     */
    private String offset;

    // Using a TextView instead of a simple View to display messages about an empty view
    private TextView tvEmpty;

    // Pagination
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Check if the last visible item has been reached in onScroll
        // If the last item is visible, no new search was performed,
        // the startup search was performed
        // and the gridview is not empty,
        // load more articles

        int lastInScreen = firstVisibleItem + visibleItemCount;
        // Example: firstVisibleItem 12 and visibleItemCount 8 give lastInScreen 20. With
        // totalItemCount 20, the bottom is reached and a request goes out with offset "20". Each
        // flag must be clear, and setting loadingMore first stops later scroll callbacks from
        // sending duplicates.
        if ((lastInScreen == totalItemCount) && !(loadingMore) && !endOfData && !isInitialStartup && !isGridViewEmpty) {
            loadingMore = true;

            // Load more articles
            performSearch(keyword, categoryId, tagId, fromDate, untilDate, String.valueOf(totalItemCount));
        }
    }

    /**
     * Defines how the onReceive method should behave.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            onReceiveBroadcast(bundle);
        }
    };

    /**
     * Responsible for handling a broadcast intent sent by ArchiveService.
     *
     * @param bundle The extras of the broadcast intent
     */
    private void onReceiveBroadcast(Bundle bundle) {
        // Any broadcast ends the pending request, so the progress indicator is turned off before
        // the results are checked.
        getActivity().setProgressBarIndeterminateVisibility(false);

        if (isInitialStartup) {
            isInitialStartup = false;
        }

        // The service broadcast holds the result list under ARTICLES_LIST.
        ArrayList<Article> articlesList = bundle.getParcelableArrayList(ArchiveService.ARTICLES_LIST);

        if (articlesList != null && articlesList.size() > 0) {
            // A page response is appended to the held list. A fresh search instead replaces the
            // list, and only that case is tracked as a successful search.
            if (loadingMore) {
                loadingMore = false;
                archiveListener.addArticles(articlesList);
                updateAdapter();
            } else {
                GoogleAnalyticsUtils.trackArchiveSearchSuccessfulEvent(getActivity().getApplicationContext());
                archiveListener.setArticles(articlesList);
                updateAdapter();
            }
            isGridViewEmpty = false;
        } else {
            // An empty answer to a new search empties the grid and shows the no-results text. An
            // empty answer to a page request keeps the loaded items. Either way, endOfData and
            // isGridViewEmpty then block paging until onSearch resets them.
            if (!loadingMore) {
                archiveListener.clearArticles();
                updateAdapter();

                if (archiveListener.getArticles() == null || archiveListener.getArticles().size() == 0) {
                    tvEmpty.setText(getResources().getString(R.string.archive_no_articles_found));
                }
            }
            loadingMore = false;
            endOfData = true;
            isGridViewEmpty = true;
        }
    }

    /**
     * Required empty public constructor
     */
    public ArchiveFragment() {}

    /**
     * Factory method for this fragment
     */
    public static ArchiveFragment newInstance() {
        return new ArchiveFragment();
    }

    // Lifecycle
    // ------------------------------------------
    // Called when the fragment is starting
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The listener is created once per fragment and passed to every adapter this fragment
        // builds.
        onGridItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxing cast: the clicked view's tag must hold a Long article id, or this
                // throws.
                long articleId = (long) v.getTag();
                archiveListener.showArticleDetailFragment(articleId, archiveListener.getArticles());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        GoogleAnalyticsUtils.trackScreenView(getActivity().getApplicationContext(), getResources().getString(R.string.ga_sv_archive));

        // If the activity still holds articles, for example after coming back from the pager, the
        // grid is treated as filled and paging is enabled right away.
        if (archiveListener.getArticles() != null && archiveListener.getArticles().size() > 0) {
            isInitialStartup = false;
            isGridViewEmpty = false;
        } else {
            isInitialStartup = true;
            isGridViewEmpty = true;
        }

        // A search form restored by the child fragment manager is given this fragment as its
        // listener again, so its searches reach onSearch.
        archiveSearchDialogFragment = (ArchiveSearchDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_ARCHIVE_SEARCH);
        if (archiveSearchDialogFragment != null) {
            archiveSearchDialogFragment.setArchiveSearchListener(this);
        }
        return inflater.inflate(R.layout.fragment_archive, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View emptyView = view.findViewById(R.id.view_empty);
        tvEmpty = (TextView) emptyView.findViewById(R.id.tv_empty);

        gridviewArticles = (StaggeredGridView) view.findViewById(R.id.gridview_articles);
        gridviewArticles.setEmptyView(emptyView);
        gridviewArticles.setOnScrollListener(this);

        // Tablets show the search form inside the layout rather than as a dialog. It is created
        // once and reused when found under its tag.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            archiveSearchDialogFragment = (ArchiveSearchDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_ARCHIVE_SEARCH);
            if (archiveSearchDialogFragment == null) {
                archiveSearchDialogFragment = ArchiveSearchDialogFragment.newInstance();
                archiveSearchDialogFragment.setArchiveSearchListener(this);
                FragmentTransaction transaction =  getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_search_form, archiveSearchDialogFragment, DIALOG_FRAGMENT_ARCHIVE_SEARCH);
                transaction.commit();
            } else {
                archiveSearchDialogFragment.setArchiveSearchListener(this);
            }
        }

        // After recreation, saved articles and criteria are put back so that scroll paging repeats
        // the same search.
        if (savedInstanceState != null) {
            ArrayList<Article> articlesList = savedInstanceState.getParcelableArrayList(STATE_ARTICLES);
            archiveListener.setArticles(articlesList);

            keyword = savedInstanceState.getString(STATE_KEYWORD);
            categoryId = savedInstanceState.getString(STATE_CATEGORY_ID);
            tagId = savedInstanceState.getString(STATE_TAG_ID);
            fromDate = savedInstanceState.getString(STATE_FROM_DATE);
            untilDate = savedInstanceState.getString(STATE_UNTIL_DATE);
            offset = savedInstanceState.getString(STATE_OFFSET);

            updateAdapter();
        } else {
            // On startup, show the search dialog if a phone is detected (no need to check for tablet)
            int articlesCount = 0;
            if (archiveListener.getArticles() != null) {
                articlesCount = archiveListener.getArticles().size();
            }
            // Phones open the dialog only when there is nothing to show, so returning to a filled
            // archive does not prompt again.
            if (getResources().getBoolean(R.bool.is_phone) && articlesCount == 0) {
                showArchiveSearchDialog();
            }
        }
        // The adapter is built on the activity's list, so results written through ArchiveListener
        // become visible after notifyDataSetChanged.
        archiveArticleAdapter = new ArchiveArticleAdapter(getActivity(), archiveListener.getArticles(), onGridItemClickListener);
        gridviewArticles.setAdapter(archiveArticleAdapter);
        archiveArticleAdapter.notifyDataSetChanged();
    }

    /**
     * Check if the adapter has been created, and use it to add new data to the gridview.
     */
    private void updateAdapter() {
        // Creates the adapter and attaches it to the grid only when it is missing, then always
        // asks the grid to redraw.
        if (archiveArticleAdapter == null) {
            archiveArticleAdapter = new ArchiveArticleAdapter(getActivity(), archiveListener.getArticles(), onGridItemClickListener);
        }
        if (gridviewArticles.getAdapter() == null) {
            gridviewArticles.setAdapter(archiveArticleAdapter);
        }
        archiveArticleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ArchiveListener fails here with a clearer message,
            // instead of later with a null or cast error.
            archiveListener = (ArchiveFragment.ArchiveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArchiveListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        archiveListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause. A service broadcast sent while the
        // fragment is paused is not delivered here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(ArchiveService.MESSAGE));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onSearch(String keyword, String categoryId, String tagId, String fromDate, String untilDate, String offset) {
        // Only the phone form is a dialog to dismiss. The tablet form stays embedded.
        if (getResources().getBoolean(R.bool.is_phone)) {
            archiveSearchDialogFragment.dismiss();
        }
        // A new search resets paging so results can be loaded from the start again, and replaces
        // all stored criteria, so later pages repeat this search only.
        loadingMore = false;
        endOfData = false;
        this.keyword = keyword;
        this.categoryId = categoryId;
        this.tagId = tagId;
        this.fromDate = fromDate;
        this.untilDate = untilDate;
        performSearch(keyword, categoryId, tagId, fromDate, untilDate, offset);
    }

    /**
     * Start the ArchiveService to do a search.
     */
    private void performSearch(String keyword, String categoryId, String tagId, String fromDate, String untilDate, String offset) {
        Bundle bundle = new Bundle();

        // Null arguments are left out of the request and do not clear the stored value; onSearch
        // sets all of them, so a later page request repeats the last search.
        if (keyword != null) {
            this.keyword = keyword;
            bundle.putString(ArchiveService.ARG_KEYWORD, keyword);
        }

        if (categoryId != null) {
            this.categoryId = categoryId;
            bundle.putString(ArchiveService.ARG_CATEGORY_ID, categoryId);
        }

        if (tagId != null) {
            this.tagId = tagId;
            bundle.putString(ArchiveService.ARG_TAG_ID, tagId);
        }

        if (fromDate != null) {
            this.fromDate = fromDate;
            bundle.putString(ArchiveService.ARG_FROM_DATE, fromDate);
        }

        if (untilDate != null) {
            this.untilDate = untilDate;
            bundle.putString(ArchiveService.ARG_UNTIL_DATE, untilDate);
        }

        if (offset != null) {
            this.offset = offset;
            bundle.putString(ArchiveService.ARG_OFFSET, offset);
        }

        // Without a connection only a toast appears. The service is not started and the progress
        // indicator stays off.
        if (NetworkUtils.isConnected(getActivity())) {
            getActivity().setProgressBarIndeterminateVisibility(true);

            // ArchiveService receives the criteria as intent extras and answers with a broadcast
            // on MESSAGE.
            Intent archiveService = new Intent(getActivity(), ArchiveService.class);
            archiveService.putExtras(bundle);
            getActivity().startService(archiveService);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_general_no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items already in the menu, so tablets show no options here and phones show
        // only the archive menu.
        menu.clear();

        // Only show menu items when using a smartphone
        if (getResources().getBoolean(R.bool.is_phone)) {
            inflater.inflate(R.menu.archive, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                showArchiveSearchDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Show a dialog to let the user enter search information.
     */
    private void showArchiveSearchDialog() {
        // Reuses a form already registered under the tag and only reattaches the listener, so
        // repeated taps on search do not stack copies.
        archiveSearchDialogFragment = (ArchiveSearchDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_ARCHIVE_SEARCH);
        if (archiveSearchDialogFragment == null) {
            archiveSearchDialogFragment = ArchiveSearchDialogFragment.newInstance();
            archiveSearchDialogFragment.setArchiveSearchListener(this);
            FragmentTransaction transaction =  getChildFragmentManager().beginTransaction();
            // Added without a container view, unlike the tablet form.
            transaction.add(archiveSearchDialogFragment, DIALOG_FRAGMENT_ARCHIVE_SEARCH).commit();
        } else {
            archiveSearchDialogFragment.setArchiveSearchListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The article list is saved here because the activity holding it may be recreated too.
        // onViewCreated reads it back.
        outState.putParcelableArrayList(STATE_ARTICLES, archiveListener.getArticles());

        outState.putString(STATE_KEYWORD, keyword);
        outState.putString(STATE_CATEGORY_ID, categoryId);
        outState.putString(STATE_TAG_ID, tagId);
        outState.putString(STATE_FROM_DATE, fromDate);
        outState.putString(STATE_UNTIL_DATE, untilDate);
        outState.putString(STATE_OFFSET, offset);
    }

    /**
     * Implemented by the host activity, which owns the article list. The fragment reads and
     * changes results only through these calls.
     */
    public interface ArchiveListener {
        public void showArticleDetailFragment(long articleId, ArrayList<Article> articles);
        public void setArticles(ArrayList<Article> newArticles);
        public void addArticles(ArrayList<Article> newArticles);
        public ArrayList<Article> getArticles();
        public void clearArticles();
    }
}
