package be.fennetia.diamondloupe.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.fennetia.diamondloupe.MainActivity;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;
import be.fennetia.diamondloupe.sync.SyncAdapter;
import be.fennetia.diamondloupe.util.SharedPreferencesController;

import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The category filter: toggling categories, never the last active one, all on; closing resyncs. */
@RunWith(RobolectricTestRunner.class)
public class CategoryFilterTest {

	@Test
	public void filterTogglesCategoriesAndClosingResyncs() throws Exception {
		MainActivity main = OverviewTest.startSyncedApp();
		StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.gridview_articles);
		assertTrue(SharedPreferencesController.getLastSyncArticles(main) > 0);

		int observers = shadowOf(main.getContentResolver()).getContentObservers(CategoryProviderContract.CONTENT_URI).size();
		// the menu's filter action lists the categories, all on
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_filter));
		shadowOf(main).clickMenuItem(R.id.action_filter);
		shadowOf(Looper.getMainLooper()).idle();
		CategoryFilterFragment filter = (CategoryFilterFragment) main.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.FRAGMENT_CATEGORY_FILTER);
		final ListView list = (ListView) filter.getView().findViewById(R.id.lv_categories);
		ImageView allIcon = (ImageView) filter.getView().findViewById(R.id.img_icon);
		until(() -> list.getChildCount() == 4);
		assertEquals(Arrays.asList("Markets +", "Mining +", "Trade +", "Policy +"), rows(list));
		assertEquals(R.drawable.iconfilterchecked, shadowOf(allIcon.getDrawable()).getCreatedFromResId());

		// Mining off: its row and the "all" icon show it, and the grid drops its articles at once
		tap(list, 1);
		until(() -> rows(list).get(1).equals("Mining -"));
		assertEquals(R.drawable.iconfilterunchecked, shadowOf(allIcon.getDrawable()).getCreatedFromResId());
		awaitGrid(grid, 1004L, 1007L, 1010L, 1012L);

		// Markets and Trade off; Policy, the last one on, stays on
		tap(list, 0);
		until(() -> rows(list).get(0).equals("Markets -"));
		tap(list, 2);
		until(() -> rows(list).get(2).equals("Trade -"));
		tap(list, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Markets -", "Mining -", "Trade -", "Policy +"), rows(list));
		awaitGrid(grid, 1010L);

		// "all categories" turns every one on
		filter.getView().findViewById(R.id.ll_all_categories).performClick();
		until(() -> rows(list).equals(Arrays.asList("Markets +", "Mining +", "Trade +", "Policy +")));
		assertEquals(R.drawable.iconfilterchecked, shadowOf(allIcon.getDrawable()).getCreatedFromResId());
		awaitGrid(grid, 1002L, 1004L, 1006L, 1007L, 1010L, 1012L);

		// closing the dialog resets the article sync time and asks for a category-change sync
		filter.getDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, SharedPreferencesController.getLastSyncArticles(main));
		assertEquals(SyncAdapter.RELOAD_TYPE_CATEGORY_CHANGE, ShadowContentResolver.getStatus(OverviewTest.ACCOUNT, MainActivity.AUTHORITY)
				.syncExtras.getInt("reload_type"));
		// and leaves no observer of the categories behind
		assertEquals(observers, shadowOf(main.getContentResolver()).getContentObservers(CategoryProviderContract.CONTENT_URI).size());
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Each row as its title and "+" (checked icon, active colour) or "-" (unchecked ones). */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_category_title);
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.img_category_icon);
			boolean checked = shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.iconfilterchecked;
			boolean activeColour = title.getCurrentTextColor() == list.getResources().getColor(R.color.category_filter_active_text);
			rows.add(title.getText() + (checked && activeColour ? " +" : !checked && !activeColour ? " -" : " ?"));
		}
		return rows;
	}

	private static void awaitGrid(final StaggeredGridView grid, Long... ids) throws InterruptedException {
		final List<Long> expected = Arrays.asList(ids);
		for (int i = 0; i < 250 && !OverviewTest.gridIds(grid).equals(expected); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(expected, OverviewTest.gridIds(grid));
	}

	/** Runs the main looper (loaders work on other threads) until the condition holds. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
