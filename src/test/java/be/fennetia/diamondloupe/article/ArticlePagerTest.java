/*
 * Drives the article pager inside MainActivity under Robolectric. Setup calls PortalStandIn.start,
 * runs one initial sync into the provider and only then builds the activity. Each test opens the
 * pager through showArticleDetailFragment with a list type and an article id. It reaches pages
 * through page(), which pumps the main looper until that position's child fragment exists and
 * shows its article. Gestures use the pull and settle helpers shared with the pull-to-refresh
 * tests, and stored flags are read back through the content resolver.
 */
package be.fennetia.diamondloupe.article;

import static be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBaseTest.pull;
import static be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBaseTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;

import be.fennetia.android.commons.views.scrollviewpager.ScrollViewPager;
import be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBase;
import be.fennetia.diamondloupe.MainActivity;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.article.view.ColumnLayout;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.sync.SyncAdapter;
import be.fennetia.diamondloupe.testsupport.OpenCursors;
import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.testsupport.SyncDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

/** The article pager over the synced articles: reading, pulling on and back, favorite, share, web. */
@RunWith(RobolectricTestRunner.class)
public class ArticlePagerTest {

	/**
	 * Rebuilt for every test by syncAndStart after the sync has filled the provider, so its grid
	 * and pager load the synced articles.
	 */
	private MainActivity main;

	/**
	 * The sync must finish before the activity is built, so the activity's first load already
	 * finds the articles; RELOAD_TYPE_INITIAL goes to the sync in its extras bundle.
	 */
	@Before
	public void syncAndStart() throws Exception {
		PortalStandIn.start();
		Bundle extras = new Bundle();
		extras.putInt(SyncAdapter.RELOAD_TYPE, SyncAdapter.RELOAD_TYPE_INITIAL);
		SyncDriver.runSync(MainActivity.createSyncAccount(RuntimeEnvironment.getApplication()), MainActivity.AUTHORITY, extras);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Opening at 1002 lands on position 1, because 1001 is the only newer article. Clearing
	 * link_url on 1004 first lets the same run check the hidden link row and sharing on page 2.
	 */
	@Test
	public void pagerShowsArticleAndPullsToNextAndBack() throws Exception {
		// The grid's articles, newest first: 1001, 1002, 1004, ... Here 1004 has no original link.
		ContentValues noLink = new ContentValues();
		noLink.putNull("link_url");
		// The row is changed before the pager opens, so the pager's load reads the updated values.
		main.getContentResolver().update(ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, 1004), noLink, null, null);
		main.showArticleDetailFragment(ArticlePagerFragment.TYPE_ARTICLES, 1002);
		View page = page(1);
		assertEquals(1, pager().getCurrentItem());
		assertEquals("New sorting line opens in Antwerp", text(page, R.id.tv_title));
		assertTrue(text(page, R.id.tv_summary).endsWith(" - Mining"));
		assertTrue(text(page, R.id.tv_content).startsWith("New sorting line opens in Antwerp."));
		assertEquals("Antwerp", text(page, R.id.tv_tags));
		assertEquals("Trade Desk", text(page, R.id.tv_source));
		assertEquals("Original article", text(page, R.id.tv_link));
		assertEquals("Floor plan of the sorting line", text(page, R.id.tv_filename));

		// Each side names its neighbour.
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) page;
		// Child 0 of the pull-to-refresh view carries the previous article's title and child 2 the
		// next one's.
		assertEquals("Rough diamond prices steady ahead of the spring tenders", indicator(ptr, 0));
		assertEquals("Export figures for the last quarter", indicator(ptr, 2));

		// Pulled up past the end: the next article; pulled down past the start: back.
		ptr.getRefreshableView().scrollTo(0, 100000);
		// A dy of -400 moves the finger up; the positive 400 used later pulls down.
		pull(ptr, 0, -400);
		assertEquals(2, pager().getCurrentItem());
		assertEquals("Export figures for the last quarter", text(page(2), R.id.tv_title));
		// Without an original link it still shares.
		assertEquals(View.GONE, page(2).findViewById(R.id.ll_link).getVisibility());
		page(2).findViewById(R.id.ll_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
		pull(page(2), 0, 400);
		assertEquals(1, pager().getCurrentItem());

		// The first article only pulls on.
		pull(page(1), 0, 400);
		// From position 0 a further downward pull has no earlier article, so the index stays 0.
		assertEquals(0, pager().getCurrentItem());
		pull(page(0), 0, 400);
		assertEquals(0, pager().getCurrentItem());
	}

	/**
	 * The steps depend on each other: the web fragment exists only after the link click, and the
	 * offline part pops it to get back to the pager.
	 */
	@Test
	public void favoriteShareAttachmentAndWebView() throws Exception {
		main.showArticleDetailFragment(ArticlePagerFragment.TYPE_ARTICLES, 1002);
		View page = page(1);

		// The favorite item flips the stored flag, and its icon follows.
		shadowOf(main).clickMenuItem(R.id.action_favorite);
		assertEquals(1, favorite(1002));
		// The favorite icon's drawable level mirrors the stored flag: 1 when set, 0 when cleared.
		assertEquals(1, shadowOf(main).getOptionsMenu().findItem(R.id.action_favorite).getIcon().getLevel());
		shadowOf(main).clickMenuItem(R.id.action_favorite);
		assertEquals(0, favorite(1002));
		assertEquals(0, shadowOf(main).getOptionsMenu().findItem(R.id.action_favorite).getIcon().getLevel());

		page.findViewById(R.id.ll_share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT. Its text is the title, a space
		// and the article's news URL, whose host is not fixed here, hence the regex.
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.matches("New sorting line opens in Antwerp http://.*/news/1002"));

		((ViewGroup) page.findViewById(R.id.ll_attachments)).getChildAt(0).performClick();
		Intent attachment = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, attachment.getAction());
		assertTrue(attachment.getDataString().endsWith("/files/sorting-line.pdf"));

		// The original link opens in the web view, shown once its page has loaded.
		page.findViewById(R.id.ll_link).performClick();
		// Lets the fragment transaction commit and the web view start its load.
		settle();
		View web = main.getSupportFragmentManager().findFragmentByTag("fragment_article_web").getView();
		WebView webView = (WebView) web.findViewById(R.id.wv_article);
		ShadowWebView shadowWeb = shadowOf(webView);
		String link = shadowWeb.getLastLoadedUrl();
		assertTrue(link.endsWith("/news/1002/original"));
		// Until a page-load callback runs, the web view stays GONE.
		assertEquals(View.GONE, webView.getVisibility());
		// Pushing the URL into history gives the shadow a current page before the success
		// callbacks run the client's load handling.
		shadowWeb.pushEntryToHistory(link);
		shadowWeb.performSuccessfulPageLoadClientCallbacks();
		// A link on that page loads in the view too.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, link + "/more"));
		// A second history entry makes back possible and forward not, which the two button
		// drawables below reflect.
		shadowWeb.pushEntryToHistory(link + "/more");
		settle();
		assertEquals(View.VISIBLE, webView.getVisibility());
		ImageButton back = (ImageButton) web.findViewById(R.id.img_btn_back);
		assertEquals(R.drawable.ic_navigation_previous_item, shadowOf(back.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_navigation_next_item_disabled,
				shadowOf(((ImageButton) web.findViewById(R.id.img_btn_forward)).getDrawable()).getCreatedFromResId());
		back.performClick();
		// The shadow counts goBack calls, so exactly one shows the back button reached the
		// WebView.
		assertEquals(1, shadowWeb.getGoBackInvocations());

		// Inside the web fragment the share item sends the title followed by the loaded link, not
		// the article's news URL.
		shadowOf(main).clickMenuItem(R.id.action_share);
		Intent webShare = shadowOf(main).getNextStartedActivity();
		assertEquals("New sorting line opens in Antwerp " + link,
				((Intent) webShare.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(main).clickMenuItem(R.id.action_web);
		assertEquals(webView.getUrl(), shadowOf(main).getNextStartedActivity().getDataString());

		// Offline the web view loads nothing, and the browser gets the original link.
		main.getSupportFragmentManager().popBackStackImmediate();
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		page(1).findViewById(R.id.ll_link).performClick();
		settle();
		shadowOf(main).clickMenuItem(R.id.action_web);
		assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
	}

	/**
	 * With 1002, 1004 and 1006 favorited, the favorites pager holds them in that order, so 1002 is
	 * position 0 and 1004 is position 1.
	 */
	@Test
	public void favoritesPagerTogglesTheShownArticleAndClosesItsCursors() throws Exception {
		for (long id : new long[] {1002, 1004, 1006}) {
			ContentValues favorite = new ContentValues();
			favorite.put("article_favorite", true);
			main.getContentResolver().update(ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, id), favorite, null, null);
		}
		main.showArticleDetailFragment(ArticlePagerFragment.TYPE_FAVORITES, 1002);
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) page(0);
		shadowOf(main).clickMenuItem(R.id.action_favorite);
		assertEquals(0, favorite(1002));

		// The pages stay those of the opening; the next one's item toggles that article.
		ptr.getRefreshableView().scrollTo(0, 100000);
		pull(ptr, 0, -400);
		assertEquals("Export figures for the last quarter", text(page(1), R.id.tv_title));
		// Only the shown article, 1004, is toggled; 1006 keeps its flag.
		shadowOf(main).clickMenuItem(R.id.action_favorite);
		assertEquals(0, favorite(1004));
		assertEquals(1, favorite(1006));

		// Closed, the pager leaves no cursor open.
		main.getSupportFragmentManager().popBackStackImmediate();
		// Runs after the pager fragment has been popped, so any cursor that fragment left open
		// makes the list non-empty.
		assertEquals(Collections.emptyList(), OpenCursors.openedBy(ArticlePagerFragment.class.getName()));
	}

	@Test
	// Robolectric keeps a phone-sized screen for a bare sw600dp-land: the size is given.
	@Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
	public void landscapeTabletFlowsTheBodyOverColumns() throws Exception {
		// Thirty paragraphs on a 1024x600 landscape screen are enough to fill the first area and
		// spill into the second.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			body.append("<p>Paragraph ").append(i).append(" of a long report on the diamond trade.</p>");
		}
		ContentValues values = new ContentValues();
		values.put("article_body", body.toString());
		main.getContentResolver().update(ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, 1002), values, null, null);

		main.showArticleDetailFragment(ArticlePagerFragment.TYPE_ARTICLES, 1002);
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) page(1);
		ViewGroup area1 = (ViewGroup) ptr.findViewById(R.id.ll_area_1);
		ViewGroup area2 = (ViewGroup) ptr.findViewById(R.id.ll_area_2);
		// Stops once the second area has a child, or after 100 settles.
		for (int i = 0; i < 100 && area2.getChildCount() == 0; i++) {
			settle();
		}
		assertEquals(2, area1.getChildCount());
		assertTrue(area2.getChildCount() >= 1);
		assertTrue(area1.getChildAt(0) instanceof ColumnLayout);

		// The articles lie side by side: pulled left past the last column, the next one.
		HorizontalScrollView columns = (HorizontalScrollView) ptr.getRefreshableView();
		// In this layout the refreshable view scrolls sideways, so the content goes to its right
		// end and the pull is x -400.
		columns.scrollTo(100000, 0);
		pull(ptr, -400, 0);
		assertEquals(2, pager().getCurrentItem());
	}

	private ScrollViewPager pager() {
		// Looked up on each call, so it finds the pager once the fragment holding it has been
		// added.
		return (ScrollViewPager) main.findViewById(R.id.viewpager_articles);
	}

	/** The pager's page at this position once its article has loaded. */
	private View page(int position) throws InterruptedException {
		ArticlePagerFragment pagerFragment = (ArticlePagerFragment) main.getSupportFragmentManager()
				.findFragmentByTag("fragment_article_pager");
		View page = null;
		// Up to 200 rounds 20 ms apart. Because && binds tighter than ||, a null page always
		// continues, and an existing page stops the loop once it has a title or, in the column
		// layout, an ll_area_1. After the last round the page can still be null.
		for (int i = 0; i < 200 && (page == null || text(page, R.id.tv_title).isEmpty() && page.findViewById(R.id.ll_area_1) == null); i++) {
			// Idling runs work posted to the main thread, while the sleep gives loader threads
			// time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			if (pagerFragment == null) {
				pagerFragment = (ArticlePagerFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_article_pager");
			} else if (pagerFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_articles + ":" + position) != null) {
				page = pagerFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_articles + ":" + position).getView();
			}
		}
		return page;
	}

	private int favorite(long id) {
		Cursor cursor = main.getContentResolver().query(ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, id), null, null, null, null);
		// The row must exist, since the cursor is read right after moveToFirst.
		cursor.moveToFirst();
		int favorite = cursor.getInt(cursor.getColumnIndex("article_favorite"));
		cursor.close();
		return favorite;
	}

	private static String indicator(PullToRefreshBase<?> ptr, int child) {
		// pull_to_refresh_text comes from the commons library's R, not the app's.
		return text(ptr.getChildAt(child), be.fennetia.android.commons.views.R.id.pull_to_refresh_text);
	}

	private static String text(View view, int id) {
		TextView textView = (TextView) view.findViewById(id);
		// Returns "" when the view has no such TextView, which page() relies on while a page is
		// still empty.
		return textView == null ? "" : textView.getText().toString();
	}
}
