package be.fennetia.diamondloupe;

import static be.fennetia.diamondloupe.testsupport.Wait.shows;
import static be.fennetia.diamondloupe.testsupport.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import be.fennetia.diamondloupe.overview.service.SingleArticleDownloadService;
import be.fennetia.diamondloupe.provider.ArticleProvider;
import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.testsupport.SyncDriver;
import be.fennetia.portal.PortalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Push: device registration at start, and a notification's articleId opening that article. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PortalServer portal;

	@Before
	public void startPortal() throws Exception {
		portal = PortalStandIn.start();
	}

	@Test
	public void startRegistersDeviceAndKeepsIdOnlyWhenPortalAccepts() throws Exception {
		SharedPreferences gcm = app.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE);
		// the sync account's password is wrong: no token, the portal refuses the device
		Account api = new Account("api", Constants.ACCOUNT_TYPE);
		AccountManager.get(app).addAccountExplicitly(api, "wrong", null);
		int before = portal.getRequests().size();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> PortalStandIn.callsSince(portal, before).size() >= 3);
		assertEquals(List.of("POST /push_notifications/ 403", "POST /api/user/login/ 401", "POST /push_notifications/ 403"),
				PortalStandIn.callsSince(portal, before));
		assertEquals("", gcm.getString("property_reg_id", ""));

		// the right password: the next start logs in, registers again and keeps the id the portal got
		AccountManager.get(app).setPassword(api, "SYNC_ACCOUNT_PASSWORD");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !gcm.getString("property_reg_id", "").isEmpty());
		List<String> devices = portal.getDevices();
		assertEquals(devices.get(devices.size() - 1), gcm.getString("property_reg_id", ""));
	}

	@Test
	public void articleIdExtraShowsArticleDownloadingItWhenNotStored() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		SyncDriver.runRequestedSync(new Account("api", Constants.ACCOUNT_TYPE), MainActivity.AUTHORITY);
		assertNull(ArticleProvider.getArticleById(app, "1011")); // the sync keeps only three sticky ones
		String title = "Opinion: an older look at market cycles";
		Intent tap = new Intent(app, MainActivity.class).putExtra("articleId", "1011");

		// not stored: the download service fetches it by nid, then it is stored and shown
		controller.newIntent(tap);
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(SingleArticleDownloadService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildIntentService(SingleArticleDownloadService.class, download).create().handleIntent();
		Cursor stored = ArticleProvider.getArticleById(app, "1011");
		assertNotNull(stored);
		stored.close();
		waitFor(() -> shows(main.getWindow().getDecorView(), title));
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

		// stored: a second tap shows it straight away
		controller.newIntent(tap);
		assertNull(shadowOf(app).getNextStartedService());
		waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 2);
		waitFor(() -> shows(main.getWindow().getDecorView(), title));

		// launched by the tap, then recreated as on a rotation: the restored pager is the only one
		ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, tap).setup();
		waitFor(() -> launched.get().getSupportFragmentManager().getBackStackEntryCount() == 1);
		launched.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, launched.get().getSupportFragmentManager().getBackStackEntryCount());
	}
}
