/*
 * Shows a dialog listing the categories from the category provider, where each row toggles that
 * category's active flag and the "all categories" row turns every category on. After any write it
 * restarts the category loader and asks the listener to refresh local data, and every load finish
 * notifies the article URI so article observers requery. A content observer keeps the "all
 * categories" row's colour and icon in step with whether any category is inactive. On dismiss it
 * sets the last article sync time to 0 and then asks the listener to update articles.
 */
package be.fennetia.diamondloupe.overview;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.fennetia.diamondloupe.LoaderIDs;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.overview.adapter.CategoryFilterCursorAdapter;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;
import be.fennetia.diamondloupe.util.SharedPreferencesController;

public class CategoryFilterFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Set through setCategoryFilterListener and may stay null, so each call on it is guarded.
	 */
	private CategoryFilterListener listener;

	private ListView lvCategories;
	private CategoryFilterCursorAdapter categoryFilterCursorAdapter;

	private View llAllCategories;
	private TextView tvTitle;
	private ImageView imgIcon;
	private ContentObserver categoryObserver;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_all_categories:

			final ContentValues values = new ContentValues();
			values.put("category_active", 1);

			// With no selection the update applies to the whole category table; the loader is only
			// restarted when the provider reports at least one changed row.
			final int count = getActivity().getContentResolver().update(CategoryProviderContract.CONTENT_URI, values, null, null);
			if (count > 0) {
				getLoaderManager().restartLoader(LoaderIDs.LOADER_CATEGORY, null, this);
			}
			// the grid follows as it does for a single category
			if (listener != null) {
				listener.refreshLocalData();
			}

			break;

		default:
			break;
		}

	}

	public static CategoryFilterFragment newInstance() {
		return new CategoryFilterFragment();
	}

	public CategoryFilterFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Window features must be requested before content is added to the dialog window, so this
		// runs before the layout is inflated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return inflater.inflate(R.layout.fragment_category_filter, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		lvCategories = (ListView) view.findViewById(R.id.lv_categories);
		// The adapter starts without a cursor and receives one in onLoadFinished.
		categoryFilterCursorAdapter = new CategoryFilterCursorAdapter(getActivity(), null);
		lvCategories.setAdapter(categoryFilterCursorAdapter);
		lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final Cursor cursor = categoryFilterCursorAdapter.getCursor();

				// Move to the selected position
				if (cursor.moveToPosition(position)) {
					final int categoryId = cursor.getInt(cursor.getColumnIndex("_id"));
					final int active = cursor.getInt(cursor.getColumnIndex("category_active"));

					final ContentValues values = new ContentValues();
					// Tapping an inactive row turns it on, and tapping an active row turns it off
					// only while more than one category is active. With active ids {3}, tapping
					// row 3 leaves values empty and skips the update.
					if (active == 0) {
						values.put("category_active", 1);
					}
					else if (DatabaseUtils.getActiveCategoryIds(getActivity()).size() > 1) {
						// keep at least one category active
						values.put("category_active", 0);
					}

					if (values.size() > 0) {
						// Appending the id targets a single row, for example CONTENT_URI/7 for
						// category 7.
						final int count = getActivity().getContentResolver().update(CategoryProviderContract.CONTENT_URI.buildUpon().appendPath(String.valueOf(categoryId)).build(), values, null, null);
						if (count > 0) {
							getLoaderManager().restartLoader(LoaderIDs.LOADER_CATEGORY, null, CategoryFilterFragment.this);
						}
					}

				}

				// The listener is told to refresh even when nothing was written.
				if (listener != null) {
					listener.refreshLocalData();
				}

			}
		});
		// initLoader reuses an existing loader with this id, so a recreated view gets the current
		// cursor without a new query.
		getLoaderManager().initLoader(LoaderIDs.LOADER_CATEGORY, null, this);

		llAllCategories = view.findViewById(R.id.ll_all_categories);
		llAllCategories.setOnClickListener(this);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		imgIcon = (ImageView) view.findViewById(R.id.img_icon);
		// Sets the initial style before the observer exists, since the observer only reacts to
		// later changes.
		checkAllCategoriesActive();

		// notifyForDescendants is true, so per-row updates on CONTENT_URI/<id> also refresh the
		// "all categories" row. It is unregistered with the view.
		categoryObserver = new ContentObserver(new Handler()) {

					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);

						checkAllCategoriesActive();
					}

				};
		getActivity().getContentResolver().registerContentObserver(CategoryProviderContract.CONTENT_URI, true, categoryObserver);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onViewCreated, so each created view registers exactly one
		// observer.
		getActivity().getContentResolver().unregisterContentObserver(categoryObserver);
	}

	/**
	 * Counts the categories whose flag is 0: a count of 0 shows the checked style, and any other
	 * count, such as 2, shows the unchecked style. The isAdded check skips the query once the
	 * fragment has no activity.
	 */
	private void checkAllCategoriesActive() {
		if (isAdded()) {
			Cursor cursor = getActivity().getContentResolver().query(
					CategoryProviderContract.CONTENT_URI,
					new String[] { "count(*) as count" },
					"category_active=0",
					null, null);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count == 0) {
					tvTitle.setTextColor(getResources().getColor(R.color.category_filter_active_text));
					imgIcon.setImageResource(R.drawable.iconfilterchecked);
				}
				else {
					tvTitle.setTextColor(getResources().getColor(R.color.category_filter_inactive_text));
					imgIcon.setImageResource(R.drawable.iconfilterunchecked);
				}
			}
			cursor.close();
		}
	}

	public void setCategoryFilterListener(CategoryFilterFragment.CategoryFilterListener listener) {
		this.listener = listener;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;

		switch (id) {
		case LoaderIDs.LOADER_CATEGORY:
			// Sorts by weight and breaks ties by title.
			loader = new CursorLoader(getActivity(),
					CategoryProviderContract.CONTENT_URI,
					CategoryProviderContract.CATEGORY_PROJECTION,
					null, null, "category_weight ASC, category_title ASC");

			break;

		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		final int id = cursorLoader.getId();

		switch (id) {
		case LoaderIDs.LOADER_CATEGORY:

			// refresh articles
			getActivity().getContentResolver().notifyChange(ArticleProviderContract.CONTENT_URI, null);

			// swapCursor does not close the previous cursor; the loader owns the cursors it
			// delivers.
			categoryFilterCursorAdapter.swapCursor(cursor);
			break;

		default:
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		categoryFilterCursorAdapter.changeCursor(null);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (getActivity() != null) {
			GoogleAnalyticsUtils.trackCategorization(getActivity().getApplicationContext());

			Log.e("CategoryFilterFragment", "onDismiss (line 205): reset last sync articles");
			// The reset happens before updateArticles is called below, so the listener sees a last
			// sync time of 0.
			SharedPreferencesController.setLastSyncArticles(getActivity(), 0L);
		}

		if (listener != null) {
			listener.updateArticles();
		}
	}

	/**
	 * refreshLocalData follows every tap in the dialog, and updateArticles runs once when the
	 * dialog is dismissed.
	 */
	public interface CategoryFilterListener {
		public void refreshLocalData();
		public void updateArticles();
	}

}
