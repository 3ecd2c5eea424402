package be.fennetia.diamondloupe.archive;

import static be.fennetia.diamondloupe.testsupport.Wait.shows;
import static be.fennetia.diamondloupe.testsupport.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import be.fennetia.diamondloupe.MainActivity;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.archive.service.ArchiveService;
import be.fennetia.diamondloupe.authentication.AuthenticationWebService;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;
import be.fennetia.diamondloupe.provider.TagProviderContract;
import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.util.ArchiveSearchValuesController;
import be.fennetia.diamondloupe.util.SharedPreferencesController;

import com.etsy.android.grid.StaggeredGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The archive: search form, results from the portal, paging, reading and favoriting a result. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void signedInWithCategories() throws Exception {
		PortalStandIn.start();
		SharedPreferencesController.storeAuthToken(app,
				new AuthenticationWebService(app).getAuthToken(MainActivity.createSyncAccount(app)));
		// the categories as the sync stores them (articles are linked to them)
		String[] titles = {"Markets", "Mining", "Trade", "Policy"};
		for (int i = 0; i < titles.length; i++) {
			ContentValues category = new ContentValues();
			category.put("_id", i + 1);
			category.put("category_title", titles[i]);
			app.getContentResolver().insert(CategoryProviderContract.CONTENT_URI, category);
		}
	}

	@Test
	public void searchPageReadAndFavorite() throws Exception {
		ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		StaggeredGridView grid = (StaggeredGridView) activity.findViewById(R.id.gridview_articles);
		TextView empty = (TextView) activity.findViewById(R.id.tv_empty);

		// on a phone the form opens by itself; a keyword nobody wrote finds nothing
		search(activity, "zebra");
		assertNull(runArchiveService());
		assertEquals(app.getString(R.string.archive_no_articles_found), empty.getText().toString());
		assertTrue(empty.isShown());

		// the search item opens the form again, filled with the last search
		shadowOf(activity).clickMenuItem(R.id.search);
		waitFor(() -> form(activity) != null);
		assertEquals("zebra", ((EditText) form(activity).findViewById(R.id.edit_keyword)).getText().toString());
		search(activity, "Opinion");
		assertNull(runArchiveService());
		waitFor(() -> grid.getChildCount() > 0 && grid.getAdapter().getCount() == 4);
		assertEquals("Opinion: transparency pays off",
				((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

		// scrolled to the end: the next page is asked from offset 4, it is empty and the results stay
		dragUp(grid);
		assertEquals("4", runArchiveService());
		idle();
		assertEquals(4, grid.getAdapter().getCount());
		assertNull(shadowOf(app).getNextStartedService());

		// a tap opens the pager on that result (the last one); marking it favorite stores it
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_article_pager") != null
				&& grid.getWindowToken() == null
				&& shows(activity.getWindow().getDecorView(), "Opinion: an older look at market cycles"));
		assertNull(favoriteFlag(1011));
		shadowOf(activity).clickMenuItem(R.id.action_favorite);
		assertEquals(Integer.valueOf(1), favoriteFlag(1011));
	}

	@Test
	public void eachSearchAndItsPagesSendOnlyItsOwnCriteria() throws Exception {
		ContentValues tag = new ContentValues();
		tag.put("_id", 10);
		tag.put("tag_name", "prices");
		app.getContentResolver().insert(TagProviderContract.CONTENT_URI, tag);
		ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		StaggeredGridView grid = (StaggeredGridView) activity.findViewById(R.id.gridview_articles);

		search(activity, "Opinion");
		runArchiveService();

		// then a category alone: its next page asks for that category only, not the earlier keyword
		shadowOf(activity).clickMenuItem(R.id.search);
		pick(activity, "Tra");
		search(activity, "");
		assertEquals("3", shadowOf(app).peekNextStartedService().getStringExtra(ArchiveService.ARG_CATEGORY_ID));
		runArchiveService();
		waitFor(() -> grid.getChildCount() > 0 && grid.getAdapter().getCount() == 4);
		dragUp(grid);
		Intent nextPage = shadowOf(app).peekNextStartedService();
		assertEquals("4", runArchiveService());
		assertNull(nextPage.getStringExtra(ArchiveService.ARG_KEYWORD));
		assertEquals("3", nextPage.getStringExtra(ArchiveService.ARG_CATEGORY_ID));

		// then a tag picked in place of that category: the category is no longer sent
		shadowOf(activity).clickMenuItem(R.id.search);
		pick(activity, "pri");
		search(activity, "");
		Intent tagOnly = shadowOf(app).getNextStartedService();
		assertEquals("10", tagOnly.getStringExtra(ArchiveService.ARG_TAG_ID));
		assertNull(tagOnly.getStringExtra(ArchiveService.ARG_CATEGORY_ID));
	}

	@Test
	public void formRefusesEmptySearchAndWrongDateOrder() throws Exception {
		// a category an earlier search stored, deleted since: the form opens with the field empty
		ArchiveSearchValuesController.storeCategory(app, "99");
		ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		waitFor(() -> form(activity) != null);
		View form = form(activity);
		assertEquals("", ((EditText) form.findViewById(R.id.actv_category_tag)).getText().toString());

		// nothing filled in: a message, no search
		form.findViewById(R.id.btn_search).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.archive_search_form_error_filter),
				shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedService());

		// only an until-date, older than a week: searched up to that day
		pickDate((EditText) form.findViewById(R.id.edit_date_until), 20);
		form.findViewById(R.id.btn_search).performClick();
		Intent untilOnly = shadowOf(app).getNextStartedService();
		assertNotNull(untilOnly);
		assertNull(untilOnly.getStringExtra(ArchiveService.ARG_FROM_DATE));
		idle();
		shadowOf(activity).clickMenuItem(R.id.search);
		waitFor(() -> form(activity) != null);
		form = form(activity);

		// until-date before the from-date: the until field is marked, no search
		EditText from = (EditText) form.findViewById(R.id.edit_date_from);
		EditText until = (EditText) form.findViewById(R.id.edit_date_until);
		pickDate(from, 10);
		pickDate(until, 20);
		assertTrue(from.getText().length() > 0);
		form.findViewById(R.id.btn_search).performClick();
		assertNotNull(until.getError());
		assertNull(shadowOf(app).getNextStartedService());

		// in order: searched with the portal's date format
		pickDate(until, 3);
		form.findViewById(R.id.btn_search).performClick();
		Intent service = shadowOf(app).getNextStartedService();
		assertTrue(service.getStringExtra(ArchiveService.ARG_FROM_DATE).matches("\\d{4}-\\d\\d-\\d\\d 00:00:00"));
		assertTrue(service.getStringExtra(ArchiveService.ARG_UNTIL_DATE).matches("\\d{4}-\\d\\d-\\d\\d 23:59:59"));
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletEmbedsTheForm() throws Exception {
		ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		idle();
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.fl_search_form);
		assertNotNull(frame.findViewById(R.id.btn_search));
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** The form's view, whether a dialog or embedded. */
	private static View form(ArchiveActivity activity) {
		ArchiveFragment archive = (ArchiveFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_archive");
		ArchiveSearchDialogFragment dialog = (ArchiveSearchDialogFragment) archive.getChildFragmentManager()
				.findFragmentByTag("dialog_fragment_archive_search");
		return dialog == null || dialog.isRemoving() ? null : dialog.getView();
	}

	/** Types into the category/tag field and picks the first suggestion, as a tap on it does. */
	private static void pick(ArchiveActivity activity, String typed) throws Exception {
		waitFor(() -> form(activity) != null);
		AutoCompleteTextView field = (AutoCompleteTextView) form(activity).findViewById(R.id.actv_category_tag);
		field.requestFocus();
		field.setText(typed);
		waitFor(() -> field.getAdapter().getCount() > 0);
		// Robolectric shows no drop-down over a dialog's window: the tap's call to the listener
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	private static void search(ArchiveActivity activity, String keyword) throws Exception {
		waitFor(() -> form(activity) != null);
		((EditText) form(activity).findViewById(R.id.edit_keyword)).setText(keyword);
		form(activity).findViewById(R.id.btn_search).performClick();
		idle();
	}

	/**
	 * Android's part: runs the ArchiveService the screen started and lets its broadcast arrive.
	 *
	 * @return the offset it was asked for
	 */
	private String runArchiveService() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ArchiveService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(ArchiveService.class, intent).create().handleIntent();
		idle();
		return intent.getStringExtra(ArchiveService.ARG_OFFSET);
	}

	/** Drags the view's content up by four times its height, as a reader's finger does. */
	private static void dragUp(View view) throws InterruptedException {
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, view.getHeight() - 1, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_MOVE, x, view.getHeight() - 1 - i * view.getHeight() / 5f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 2100, MotionEvent.ACTION_UP, x, -3 * view.getHeight(), 0));
		idle();
	}

	/** Taps the date field and sets the picker to the given number of days ago. */
	private static void pickDate(EditText field, int daysAgo) throws InterruptedException {
		field.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -daysAgo);
		picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Integer favoriteFlag(long id) {
		Cursor cursor = app.getContentResolver().query(ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, id),
				new String[]{"article_favorite"}, null, null, null);
		Integer flag = cursor.moveToFirst() ? cursor.getInt(0) : null;
		cursor.close();
		return flag;
	}

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
