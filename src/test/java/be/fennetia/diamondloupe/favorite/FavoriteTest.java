/*
 * Tests the favorites screen end to end and, separately, the swipe-to-dismiss listener on a plain
 * list. The first test writes articles straight to the database with DatabaseUtils.insertArticle,
 * then drives FavoriteActivity through its search view and synthetic touches. The second attaches
 * SwipeDismissListViewTouchListener to a four-row ArrayAdapter list with callbacks that record
 * what happened. Both tests build gestures with drag() and wait with waitFor(), because loading
 * and dismiss animations finish only as the main looper advances.
 */
package be.fennetia.diamondloupe.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;
import be.fennetia.diamondloupe.util.SwipeDismissListViewTouchListener;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The favorites screen: list newest first, title search, swipe to unfavorite, tap to read. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

	/**
	 * Shared by store() and favoriteFlag(), so rows written before an activity is built are the
	 * ones that activity loads.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void favoritesListSearchSwipeAwayAndOpen() throws Exception {
		ContentValues category = new ContentValues();
		// Each stored article names category_id '1', the row inserted here.
		category.put("_id", 1);
		category.put("category_title", "Markets");
		app.getContentResolver().insert(CategoryProviderContract.CONTENT_URI, category);
		// stored as the app stores articles: two favorites and one that is not
		store("1", "Rough prices steady", 3, true);
		store("2", "Antwerp sorting line", 1, true);
		store("3", "Trade fair", 2, false);

		FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_favorite_overview);
		// Waits for two laid-out child views, not just a count of two, because later steps use the
		// rows' positions on screen.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("Antwerp sorting line", "Rough prices steady"), titles(list));

		// typing in the search narrows by title; clearing it shows all again
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
				.findItem(R.id.favorite_menu_search).getActionView();
		// The lower-case query still finds "Rough prices steady", so the match ignores case;
		// submit is false, so only the text changes.
		search.setQuery("rough", false);
		waitFor(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Rough prices steady"), titles(list));
		search.setQuery("", false);
		waitFor(() -> list.getChildCount() == 2);

		// the first row dragged past half the width slides out and is unfavorited
		drag(list, list.getChildAt(0), list.getWidth() * 0.7f, 400);
		waitFor(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Rough prices steady"), titles(list));
		assertEquals(0, favoriteFlag("2"));
		// The swipe ended on the row but was not taken as a tap, so no pager opened.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_article_pager"));

		// it stays gone when the screen loads again
		FavoriteActivity again = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		ListView list2 = (ListView) again.findViewById(R.id.lv_favorite_overview);
		waitFor(() -> list2.getChildCount() == 1);
		assertEquals(Arrays.asList("Rough prices steady"), titles(list2));

		// a tap opens the pager over the favorites
		View row = list2.getChildAt(0);
		// A down and an up 50 ms apart at the same point, the row's middle at x 20, with no move
		// between them, form a tap.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list2.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
		list2.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 20, y, 0));
		waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("fragment_article_pager") != null);
	}

	@Test
	public void swipeRules() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				new String[]{"a", "b", "c", "d"}));
		final List<int[]> dismissed = new ArrayList<>();
		final List<Integer> clicked = new ArrayList<>();
		SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(list,
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(int position) {
						// Position 3, the last row, is refused.
						return position != 3;
					}

					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						dismissed.add(reverseSortedPositions);
					}
				});
		list.setOnTouchListener(listener);
		// The list reports its scroll state to this listener, which lets the test below report
		// SCROLL_STATE_TOUCH_SCROLL itself.
		AbsListView.OnScrollListener scrollListener = listener.makeScrollListener();
		list.setOnScrollListener(scrollListener);
		list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
		activity.setContentView(list);
		waitFor(() -> list.getChildCount() == 4);
		float width = list.getWidth();

		// a short slow drag slides back; the row is neither dismissed nor clicked
		drag(list, list.getChildAt(1), width * 0.3f, 600);
		// Advances the looper a full second so the return animation has ended before the checks.
		idle(1000);
		assertEquals(0f, list.getChildAt(1).getTranslationX(), 0f);
		assertEquals(0, dismissed.size());
		assertEquals(0, clicked.size());

		// the same short distance flung fast goes out
		drag(list, list.getChildAt(1), -width * 0.3f, 20);
		waitFor(() -> dismissed.size() == 1);
		assertEquals("[1]", Arrays.toString(dismissed.get(0)));

		// two rows swiped before the first is gone are reported together, highest first
		dismissed.clear();
		// Both drags end before the first row's dismiss animation does, so a single onDismiss call
		// receives positions 2 and 0. After it, the view at position 0 is fully opaque again.
		drag(list, list.getChildAt(0), width * 0.7f, 400);
		drag(list, list.getChildAt(2), width * 0.7f, 400);
		waitFor(() -> dismissed.size() == 1);
		assertEquals("[2, 0]", Arrays.toString(dismissed.get(0)));
		assertEquals(1f, list.getChildAt(0).getAlpha(), 0f);

		// a row that may not go, and any row while the list scrolls, stays
		dismissed.clear();
		drag(list, list.getChildAt(3), width * 0.7f, 400);
		scrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		drag(list, list.getChildAt(0), width * 0.7f, 400);
		idle(1000);
		assertEquals(0, dismissed.size());
		assertEquals(0f, list.getChildAt(0).getTranslationX(), 0f);

		// a tap still clicks the row
		scrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		clicked.clear();
		// dx 0 gives a down, five moves and an up at one point within 50 ms, which the list takes
		// as a click on row 2.
		drag(list, list.getChildAt(2), 0, 50);
		waitFor(() -> clicked.size() == 1);
		assertEquals(Integer.valueOf(2), clicked.get(0));
	}

	private void store(String id, String title, int daysAgo, boolean favorite) {
		// The title is placed inside a single-quoted JSON string, so it must not contain a single
		// quote.
		Article article = new Gson().fromJson("{nid:'" + id + "',title:'" + title + "',body:'<p>Text of "
				+ title + "</p>',tag_id:'',category_id:'1',source_id:'100',sticky:'0',published:'1'}", Article.class);
		// A day is 86400000 ms, so daysAgo 3 puts created 259200000 ms before now.
		article.setCreated(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		DatabaseUtils.insertArticle(app, article, favorite);
	}

	private int favoriteFlag(String id) {
		// The nid string is parsed as the provider row id, and that row must exist before its one
		// column is read.
		Cursor cursor = app.getContentResolver().query(ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI,
				Long.parseLong(id)), new String[]{"article_favorite"}, null, null, null);
		cursor.moveToFirst();
		int flag = cursor.getInt(0);
		cursor.close();
		return flag;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// Goes by getCount(), not child views, so every adapter item is listed, each cast to
		// Article.
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((Article) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	/** A finger put on the row, moved sideways by dx in steps over the given time, and lifted. */
	private static void drag(ListView list, View row, float dx, long millis) {
		// Starts a quarter of the way across. Moves come at millis*step/6 for steps 1 to 5 and the
		// up at the full millis: for millis 600 and dx 300, moves fall at 100 to 500 ms at x+60 to
		// x+300, and the up at 600 ms.
		float x = list.getWidth() / 4f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * step / 6,
					MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by this much, running delayed messages such as
		// animation frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 rounds of 50 ms looper time and 10 ms real sleep, about 15 s of looper time in
		// all.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			idle(50);
			Thread.sleep(10);
		}
		// assertNotNull gets null when the condition is still false, which fails with "condition
		// not reached".
		assertNotNull("condition not reached", condition.getAsBoolean() ? "" : null);
	}
}
