package be.fennetia.diamondloupe.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import be.fennetia.diamondloupe.MainActivity;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.adapter.CursorPagerAdapter;
import be.fennetia.diamondloupe.archive.ArchiveActivity;
import be.fennetia.diamondloupe.helper.FormDate;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.sync.SyncAdapter;
import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.testsupport.SyncDriver;
import be.fennetia.diamondloupe.util.SharedPreferencesController;

import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The overview: sticky articles in the header pager, the others in the grid; refresh; open. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

	static final Account ACCOUNT = new Account("api", "diamondloupe.fennetia.be");

	/**
	 * The app as after an earlier day's use: synced from the portal, the article of the last
	 * 19 hours (1001) not yet fetched. Then MainActivity starts.
	 */
	static MainActivity startSyncedApp() throws Exception {
		PortalStandIn.start();
		Bundle extras = new Bundle();
		extras.putInt(SyncAdapter.RELOAD_TYPE, SyncAdapter.RELOAD_TYPE_INITIAL);
		SyncDriver.runSync(MainActivity.createSyncAccount(RuntimeEnvironment.getApplication()), MainActivity.AUTHORITY, extras);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.delete(ArticleProviderContract.CONTENT_URI.buildUpon().appendPath("1001").build(), null, null);
		SharedPreferencesController.setHasDoneInitialSync(RuntimeEnvironment.getApplication(), true);
		SharedPreferencesController.setLastSyncArticles(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 19 * 3600 * 1000L);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.gridview_articles);
		waitFor(grid, 6);
		return main;
	}

	@Test
	public void overviewShowsRefreshesAndOpensArticles() throws Exception {
		MainActivity main = startSyncedApp();
		StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.gridview_articles);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_opinions);

		// sticky ones in the pager, the others in the grid, newest first
		assertEquals(Arrays.asList(1003L, 1005L, 1008L), ids(((CursorPagerAdapter) pager.getAdapter()).getCursor()));
		assertEquals("Opinion: transparency pays off", text(pager.getChildAt(0), R.id.tv_title));
		assertEquals(Arrays.asList(1002L, 1004L, 1006L, 1007L, 1010L, 1012L), gridIds(grid));

		// pull to refresh requests a refresh sync (the start's own request is cleared first)
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(ACCOUNT, MainActivity.AUTHORITY);
		status.syncRequests = 0;
		status.syncExtras = null;
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.sr_articles);
		drag(refresh, 20, 620);
		assertTrue(refresh.isRefreshing());
		// Robolectric runs the spinner's animation but not the end callback that Android's View.draw
		// makes; this test makes that one framework call, which reaches the app's onRefresh.
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		animationEnd.setAccessible(true);
		animationEnd.invoke(refresh.getChildAt(1));
		assertEquals(1, status.syncRequests);
		assertEquals(SyncAdapter.RELOAD_TYPE_REFRESH, status.syncExtras.getInt("reload_type"));

		// it brings 1001: the button shows, the grid waits until it is tapped
		SyncDriver.runRequestedSync(ACCOUNT, MainActivity.AUTHORITY);
		View button = main.findViewById(R.id.btn_new_articles);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(6, gridIds(grid).size());

		// scrolled to its end, the grid shows the archive button; the new-articles button moves away
		drag(refresh, 400, -800);
		assertTrue(button.getTranslationY() > 0);
		findTagged(grid, null).performClick();
		Intent archive = shadowOf(main).getNextStartedActivity();
		assertEquals(ArchiveActivity.class.getName(), archive.getComponent().getClassName());

		// tapping the button goes back to the top and loads 1001
		button.performClick();
		waitFor(grid, 7);
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(1001L, (long) gridIds(grid).get(0));
		View item = findTagged(grid, 1001L);
		assertEquals("Rough diamond prices steady ahead of the spring tenders", text(item, R.id.tv_title));
		assertEquals("Markets, Trade", text(item, R.id.tv_category));
		assertEquals(new FormDate(main, created(main, 1001)).getMediumDateFormat(), text(item, R.id.tv_date));
		assertTrue(text(item, R.id.tv_summary).startsWith("Rough diamond prices steady ahead of the spring tenders."));

		// an article opens the pager
		findTagged(grid, 1001L).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_article_pager"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletGridLaysCardsOutInTwoColumns() throws Exception {
		StaggeredGridView grid = (StaggeredGridView) startSyncedApp().findViewById(R.id.gridview_articles);
		Set<Integer> lefts = new HashSet<>();
		List<Rect> cards = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View card = grid.getChildAt(i);
			if (card.getTag() instanceof Long) {
				Rect bounds = new Rect(card.getLeft(), card.getTop(), card.getRight(), card.getBottom());
				for (Rect other : cards) {
					assertFalse(bounds + " overlaps " + other, Rect.intersects(bounds, other));
				}
				cards.add(bounds);
				lefts.add(card.getLeft());
			}
		}
		assertEquals(2, lefts.size());
	}

	/** Runs the main looper until the grid holds the given number of articles. */
	static void waitFor(StaggeredGridView grid, int articles) throws InterruptedException {
		for (int i = 0; i < 250 && gridIds(grid).size() != articles; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(articles, gridIds(grid).size());
	}

	static List<Long> gridIds(StaggeredGridView grid) {
		List<Long> ids = new ArrayList<>();
		ListAdapter adapter = (ListAdapter) grid.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) > 0) {
				ids.add(adapter.getItemId(i));
			}
		}
		return ids;
	}

	private static List<Long> ids(Cursor cursor) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; cursor.moveToPosition(i); i++) {
			ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
		}
		return ids;
	}

	/** The grid's laid-out child with this tag (an article id; null: the footer button). */
	private static View findTagged(StaggeredGridView grid, Long tag) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			if (tag == null ? child instanceof android.widget.Button : tag.equals(child.getTag())) {
				return child;
			}
		}
		throw new AssertionError("not laid out: " + tag);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static long created(MainActivity main, long id) {
		Cursor cursor = main.getContentResolver().query(ArticleProviderContract.CONTENT_URI,
				ArticleProviderContract.OVERVIEW_PROJECTION, "a._id = ?", new String[] { String.valueOf(id) }, null);
		cursor.moveToFirst();
		long created = cursor.getLong(cursor.getColumnIndex("article_date_created"));
		cursor.close();
		return created;
	}

	/** A finger drawn over the view from one height to another, as a user pulls or scrolls. */
	private static void drag(View view, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		int step = toY > fromY ? 20 : -20;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int y = fromY + step; y != toY; y += step) {
			t += 20;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
