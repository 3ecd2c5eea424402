package be.fennetia.diamondloupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.util.SharedPreferencesController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login screen signs in against the portal; wrong credentials keep the user on the form. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void wrongCredentialsStayThenRightOnesOpenMain() throws Exception {
		PortalStandIn.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		signIn(login, "editor", "wrong");
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			idle();
		}
		assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(SharedPreferencesController.isLoggedIn(login));
		assertEquals(0, AccountManager.get(login).getAccountsByType(Constants.ACCOUNT_TYPE).length);

		signIn(login, "editor", "editor-secret");
		for (int i = 0; i < 500 && !login.isFinishing(); i++) {
			idle();
		}
		assertTrue(login.isFinishing());
		assertTrue(SharedPreferencesController.isLoggedIn(login));
		assertNotNull(SharedPreferencesController.getAuthToken(login));
		assertEquals("editor", AccountManager.get(login).getAccountsByType(Constants.ACCOUNT_TYPE)[0].name);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	private static void signIn(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.edit_login_name)).setText(name);
		((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}
}
