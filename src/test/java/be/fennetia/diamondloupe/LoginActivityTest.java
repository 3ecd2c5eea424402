/*
 * A single test drives the login screen against PortalStandIn. An empty field is refused locally.
 * Wrong passwords for an existing name and for a new name are refused by the portal. A right
 * sign-in finishes the screen and starts MainActivity. signIn fills the fields and clicks the
 * button. signInRefused waits for the numbered toast, and idle advances the main looper between
 * polls.
 */
package be.fennetia.diamondloupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.portal.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen signs in against the portal; empty fields or wrong credentials keep the user on
 * the form and leave the accounts as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void refusedSignInsKeepAccountsThenRightOneOpensMain() throws Exception {
		PortalServer portal = PortalStandIn.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AccountManager accounts = AccountManager.get(login);
		// Creates the sync account before any sign-in; the later counts take it as the only
		// account of the type.
		Account sync = MainActivity.createSyncAccount(login);
		String syncPassword = accounts.getPassword(sync);

		// an empty field is refused at once: no portal call, the button stays usable
		int calls = portal.getRequests().size();
		// Shows the first toast, hence the later expected counts of 2 and 3.
		signIn(login, "", "editor-secret");
		assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		// The request count was taken before the click, so callsSince holds only calls made by
		// this sign-in.
		assertTrue(PortalStandIn.callsSince(portal, calls).isEmpty());

		// a wrong password leaves an existing account as it was and removes only one it added
		signInRefused(login, "api", "wrong", 2);
		// "api" is the sync account's name, so a refused sign-in under it must keep that account's
		// password.
		assertEquals(syncPassword, accounts.getPassword(sync));
		signInRefused(login, "editor", "wrong", 3);
		assertFalse(login.isFinishing());
		assertFalse(SharedPreferencesController.isLoggedIn(login));
		// One account left: the "editor" account added for the refused attempt is gone again.
		assertEquals(1, accounts.getAccountsByType(Constants.ACCOUNT_TYPE).length);

		signIn(login, "editor", "editor-secret");
		// Polls up to 500 times, about 10 s at 20 ms a round, and stops once the screen is
		// finishing.
		for (int i = 0; i < 500 && !login.isFinishing(); i++) {
			idle();
		}
		assertTrue(login.isFinishing());
		assertTrue(SharedPreferencesController.isLoggedIn(login));
		assertNotNull(SharedPreferencesController.getAuthToken(login));
		// Index 0 is the sync account and index 1 the newly added "editor" account.
		assertEquals(new Account("editor", Constants.ACCOUNT_TYPE), accounts.getAccountsByType(Constants.ACCOUNT_TYPE)[1]);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Waits until the count reaches toasts, then asserts it is exactly that many, so an extra
	 * toast fails the check.
	 */
	private static void signInRefused(LoginActivity login, String name, String password, int toasts) throws InterruptedException {
		signIn(login, name, password);
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() < toasts; i++) {
			idle();
		}
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
	}

	private static void signIn(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.edit_login_name)).setText(name);
		((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
		// performClick runs the button's click listener as a tap would.
		login.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * The sleep gives the sign-in running off the main thread time to post its result before the
	 * next idle.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}
}
