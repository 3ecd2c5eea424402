/*
 * Shows the overview screen: a staggered grid of non-sticky articles from active categories,
 * topped by a ViewPager header of sticky opinion articles and ended by an archive footer button.
 * Two loaders on the article provider feed the pager and the grid; reloadData restarts both, while
 * refreshLocalData restarts only the grid's loader. Navigation, refresh and filter requests go to
 * the host activity through OverviewListener, which onAttach requires the activity to implement.
 * The refreshing flag is kept in a field and applied to the SwipeRefreshLayout whenever a view
 * exists. A floating button appears through showNewArticlesBtn and, when tapped, scrolls to the
 * top and reloads.
 */
package be.fennetia.diamondloupe.overview;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import be.fennetia.diamondloupe.LoaderIDs;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.article.ArticlePagerFragment;
import be.fennetia.diamondloupe.overview.adapter.ArticleCursorAdapter;
import be.fennetia.diamondloupe.overview.adapter.OpinionPiecePagerAdapter;
import be.fennetia.diamondloupe.overview.view.FloatingActionButton;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;

import com.etsy.android.grid.StaggeredGridView;

public class OverviewFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Bundle key under which getInstance stores the initial refreshing flag.
	 */
	private static final String ARG_REFRESHING = "arg_refreshing";

	/**
	 * Assigned in onAttach and cleared in onDetach; the click and refresh handlers call it without
	 * a null check, so they rely on the fragment being attached.
	 */
	private OverviewListener listener;

	private StaggeredGridView gridViewArticles;
	private ViewPager viewPager;
	private OpinionPiecePagerAdapter pagerAdapter;
	private ArticleCursorAdapter articleAdapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	private FloatingActionButton btnNewArticles;

	/**
	 * Last value passed to setRefreshing; onViewCreated applies it to each newly created
	 * SwipeRefreshLayout.
	 */
	private boolean refreshing;
	private View.OnClickListener onPageClickListener;
	private View.OnClickListener onGridItemClickListener;

	private ImageView imgEmpty;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setHasOptionsMenu(true);

		// The click listeners are built once here and handed to adapters in onViewCreated, so
		// every recreated view reuses them.
		onPageClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag must be a Long set by the adapter. Any other type throws
				// ClassCastException, and null throws on unboxing.
				long id = (Long) v.getTag();
				// TYPE_OPINIONS tells the detail screen that the id comes from the sticky pager,
				// while the grid listener below passes TYPE_ARTICLES.
				listener.showArticleDetailFragment(ArticlePagerFragment.TYPE_OPINIONS, id);
			}
		};

		onGridItemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long id = (Long) v.getTag();
				listener.showArticleDetailFragment(ArticlePagerFragment.TYPE_ARTICLES, id);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// The screen view is tracked each time the view is created, not once per fragment.
		GoogleAnalyticsUtils.trackScreenView(getActivity().getApplicationContext(), getResources().getString(R.string.ga_sv_overview));
		return inflater.inflate(R.layout.fragment_overview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sr_articles);
		swipeRefreshLayout.setColorSchemeResources(R.color.darker_green);
		swipeRefreshLayout.setRefreshing(refreshing);

		gridViewArticles = (StaggeredGridView) view.findViewById(R.id.gridview_articles);
		gridViewArticles.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// only allow pull to refresh when the grid is scrolled to the top
				int topRowVerticalPosition = (gridViewArticles == null || gridViewArticles.getChildCount() == 0) ? 0 : gridViewArticles.getChildAt(0).getTop();
				// For example, if the first item is visible but its top is at -20 px, the refresh
				// gesture is disabled; at 0 px or with no children it is enabled.
				swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listener.refreshOverview();
			}
		});

		btnNewArticles = (FloatingActionButton) view.findViewById(R.id.btn_new_articles);
		btnNewArticles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FloatingActionButton) v).hide();
				gridViewArticles.setSelection(0);
				articleAdapter.notifyDataSetChanged();
				reloadData();
			}
		});

		// The button stays hidden until showNewArticlesBtn is called.
		btnNewArticles.setVisibility(View.GONE);

		imgEmpty = (ImageView) view.findViewById(R.id.img_empty);

		// setup the article adapter and the opinion view pager with its adapter
		articleAdapter = new ArticleCursorAdapter(getActivity(), null, false, onGridItemClickListener);
		// The grid is passed only to supply layout parameters; with attachToRoot false, the layout
		// is added as the grid's header below.
		LinearLayout llViewPager = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.viewpager_opinion_overview, gridViewArticles, false);
		viewPager = (ViewPager) llViewPager.findViewById(R.id.vp_opinions);
		pagerAdapter = new OpinionPiecePagerAdapter(getActivity(), null, false, onPageClickListener);
		viewPager.setAdapter(pagerAdapter);

		// setup the gridview and adapter
		gridViewArticles.setEmptyView(imgEmpty);
		// The pager header sits above the articles and the archive button below them, so both
		// scroll with the grid.
		gridViewArticles.addHeaderView(llViewPager);
		gridViewArticles.setAdapter(articleAdapter);

		// add archive footer button
		Button btnFooter = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.view_gridview_footer, gridViewArticles, false);
		btnFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.openArchiveActivity();
			}

		});
		gridViewArticles.addFooterView(btnFooter);

		btnNewArticles.attachToListView(gridViewArticles);

		// The opinion loader feeds the sticky pager and the article loader feeds the grid.
		getLoaderManager().initLoader(LoaderIDs.LOADER_OPINION_OVERVIEW, null, this);
		getLoaderManager().initLoader(LoaderIDs.LOADER_ARTICLE_OVERVIEW, null, this);

		// Arguments are only set through getInstance. Without them the refreshing state stays
		// false. Their state is applied to the first view only; later views take the one that
		// setRefreshing keeps.
		if (getArguments() != null && getArguments().containsKey(ARG_REFRESHING)) {
			setRefreshing(getArguments().getBoolean(ARG_REFRESHING, false));
			// Removing the key keeps a recreated view from applying the initial value again over
			// the one kept in the field.
			getArguments().remove(ARG_REFRESHING);
		}

	}

	/**
	 * Only works once onViewCreated has assigned btnNewArticles.
	 */
	public void showNewArticlesBtn() {
		btnNewArticles.setVisibility(View.VISIBLE);
		btnNewArticles.show();
	}

	public void reloadData() {
		if (btnNewArticles != null) {
			btnNewArticles.setVisibility(View.GONE);
		}
		// restartLoader discards the previous query for this id and runs a new one, unlike
		// initLoader.
		getLoaderManager().restartLoader(LoaderIDs.LOADER_OPINION_OVERVIEW, null, this);
		getLoaderManager().restartLoader(LoaderIDs.LOADER_ARTICLE_OVERVIEW, null, this);
	}

	public void refreshLocalData() {
		// The category filter only affects the article loader's query, so the sticky pager is left
		// alone.
		getLoaderManager().restartLoader(LoaderIDs.LOADER_ARTICLE_OVERVIEW, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (OverviewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OverviewListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		switch (id) {
		case LoaderIDs.LOADER_OPINION_OVERVIEW:
			// sticky opinion articles
			loader = new CursorLoader(getActivity(), ArticleProviderContract.CONTENT_URI,
					ArticleProviderContract.OVERVIEW_PROJECTION_OPINION,
					"a.sticky = ?",
					new String[] { "1" }, "article_date_created DESC");
			break;

		case LoaderIDs.LOADER_ARTICLE_OVERVIEW:
			// non-sticky articles of active categories
			loader = new CursorLoader(getActivity(), ArticleProviderContract.CONTENT_URI,
					ArticleProviderContract.OVERVIEW_PROJECTION_OPINION,
					"c.category_active = ? AND a.sticky != ?",
					new String[] {"1", "1"}, "article_date_created DESC");
			break;

		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		final int id = cursorLoader.getId();
		// Cleared on every load result, whichever loader delivered it.
		btnNewArticles.setArticleContentChanged(false);

		switch (id) {
		case LoaderIDs.LOADER_OPINION_OVERVIEW:

			// When the opinion cursor is empty, the pager is only hidden; its adapter keeps
			// whatever cursor it had before.
			if (cursor.getCount() > 0) {
				viewPager.setVisibility(View.VISIBLE);

				// load the cursor into the adapter
				pagerAdapter.swapCursor(cursor);

				// load the adapter into the pager
				viewPager.setAdapter(pagerAdapter);
			}
			else {
				viewPager.setVisibility(View.GONE);
			}
			break;
		case LoaderIDs.LOADER_ARTICLE_OVERVIEW:

			// load the cursor into the adapter
			articleAdapter.swapCursor(cursor);
			articleAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		final int id = cursorLoader.getId();

		switch (id) {
		case LoaderIDs.LOADER_OPINION_OVERVIEW:
			// Each reset clears only the adapter fed by the loader being reset.
			pagerAdapter.changeCursor(null);
			break;
		case LoaderIDs.LOADER_ARTICLE_OVERVIEW:
			articleAdapter.changeCursor(null);
			break;

		default:
			break;
		}
	}

	/**
	 * The field changes at once so that a later onViewCreated can apply it, while the layout
	 * update is posted to run on the layout's UI queue; before a view exists, only the field is
	 * set.
	 */
	public void setRefreshing(final boolean refreshing) {
		Log.d("OverviewFragment", "setRefreshing (line 266): " + String.valueOf(refreshing));
		this.refreshing = refreshing;
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.post(new Runnable() {

				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(refreshing);
				}
			});
		}
	}

	/**
	 * Stores the refreshing flag in arguments so it is applied when the first view is created.
	 */
	public static OverviewFragment getInstance(boolean refreshing) {
		OverviewFragment fragment = new OverviewFragment();

		Bundle args = new Bundle();
		args.putBoolean(ARG_REFRESHING, refreshing);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu before inflating the main menu, so at that point it
		// holds only this fragment's entries.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_filter:
			listener.showCategoryFilterFragment();
			break;
		case R.id.action_search:
			listener.openArchiveActivity();
			break;

		default:
			break;
		}

		// The result of the super call is returned even for handled items, and Fragment's default
		// implementation returns false.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Implemented by the host activity, which handles every navigation and refresh request made
	 * from this fragment.
	 */
	public interface OverviewListener {
		public void showCategoryFilterFragment();

		public void showArticleDetailFragment(int type, long articleId);

		public void refreshOverview();

		public void openArchiveActivity();

	}

}
