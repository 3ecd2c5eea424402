/*
 * Drives SuggestArticleActivity's form through three sends and checks what reaches the portal. An
 * empty form and then a malformed one only set field errors. A valid form, sent with a stored
 * token the portal rejects, gets a 403, one login with the device account and one retry, then the
 * success dialog and cleared fields. With the account removed the same rejection ends in the error
 * toast and the typed fields stay. The field, fill and send helpers read the activity field, so
 * they work only after the test assigns it.
 */
package be.fennetia.diamondloupe.suggest;

import static be.fennetia.diamondloupe.testsupport.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.portal.PortalServer;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Suggesting an article: the form's rules, sending to the portal, the success dialog and the failure toast. */
@RunWith(RobolectricTestRunner.class)
public class SuggestArticleFormFragmentTest {

	/**
	 * Assigned once at the start of the test; every helper below reads it.
	 */
	private SuggestArticleActivity activity;

	@Test
	public void formIsCheckedThenSentWithOneLoginRetry() throws Exception {
		// start() first waits for AsyncTasks that earlier tests left queued and resets the token
		// lifetime, so the request log from here on belongs to this test.
		PortalServer portal = PortalStandIn.start();
		Account editor = new Account("editor", "diamondloupe.fennetia.be");
		activity = Robolectric.buildActivity(SuggestArticleActivity.class).setup().get();
		// Gives the app a user and password to log in with when the portal refuses the stored
		// token; removing it later leaves no way to log in again.
		AccountManager.get(activity).addAccountExplicitly(editor, "editor-secret", null);
		// The portal did not issue this token, so the first submission is answered 403.
		SharedPreferencesController.storeAuthToken(activity, "token-the-portal-never-issued");

		// empty form: errors on name, e-mail and link
		send();
		assertEquals(activity.getString(R.string.suggest_form_error_name_empty), field(R.id.edit_name).getError());
		assertEquals(activity.getString(R.string.suggest_form_error_email_empty), field(R.id.edit_email).getError());
		assertEquals(activity.getString(R.string.suggest_form_error_article_link_empty), field(R.id.edit_article_link).getError());

		// malformed e-mail and link; typing clears the name error
		fill("Ann", "ann@", "not a link");
		// The name field now holds "Ann", so this send clears its earlier error while the e-mail
		// and link still fail.
		send();
		assertNull(field(R.id.edit_name).getError());
		assertEquals(activity.getString(R.string.suggest_form_error_email_invalid), field(R.id.edit_email).getError());
		assertEquals(activity.getString(R.string.suggest_form_error_article_link_invalid), field(R.id.edit_article_link).getError());
		// A form with field errors is never submitted.
		assertTrue(portal.getSubmissions().isEmpty());

		// a good form: 403 on the unknown token, a new login, one retry, then the dialog
		int before = portal.getRequests().size();
		fill("Ann", "ann@example.com", "https://rough.example/news/42");
		field(R.id.edit_message).setText("Worth a read");
		send();
		// The test waits on a condition here because the refused call, the login and the retry may
		// not finish within send's single idle of the main looper.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.suggest_succes_message), shadowOf(dialog).getMessage().toString());
		List<String> calls = PortalStandIn.callsSince(portal, before);
		// The list shows exactly one login and one retry, and no other portal call between them.
		assertEquals(List.of("POST /api/suggest-an-article/ 403", "POST /api/user/login/ 200",
				"POST /api/suggest-an-article/ 200"), calls);
		// Reads the newest recorded submission, which is the accepted retry.
		JsonObject sent = portal.getSubmissions().get(portal.getSubmissions().size() - 1);
		assertEquals("Ann", sent.get("name").getAsString());
		assertEquals("ann@example.com", sent.get("email").getAsString());
		assertEquals("https://rough.example/news/42", sent.get("link").getAsString());
		assertEquals("Worth a read", sent.get("message").getAsString());
		// The form has no platform field, so the app adds this value itself.
		assertEquals("android", sent.get("platform").getAsString());
		// The login stored a new token in place of the rejected one.
		assertNotEquals("token-the-portal-never-issued", SharedPreferencesController.getAuthToken(activity));
		// Success empties all four fields, the optional message included.
		for (int id : new int[] {R.id.edit_name, R.id.edit_email, R.id.edit_article_link, R.id.edit_message}) {
			assertEquals("", field(id).getText().toString());
		}

		// refused with no account to log in again: the error toast, the fields stay
		dialog.dismiss();
		// Without the account and with the rejected token back in place, the next send gets a 403
		// and cannot log in again.
		AccountManager.get(activity).removeAccountExplicitly(editor);
		SharedPreferencesController.storeAuthToken(activity, "token-the-portal-never-issued");
		fill("Ann", "ann@example.com", "https://rough.example/news/43");
		send();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.error_general_title), ShadowToast.getTextOfLatestToast());
		// On failure the form keeps what was typed.
		assertEquals("Ann", field(R.id.edit_name).getText().toString());
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void fill(String name, String email, String link) {
		field(R.id.edit_name).setText(name);
		field(R.id.edit_email).setText(email);
		field(R.id.edit_article_link).setText(link);
	}

	/**
	 * Idles the main looper once, so work the click posts to it runs before the next assert.
	 */
	private void send() {
		activity.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
