/*
 * Starts the app from the launcher as a phone and as a tablet. It checks which menu the main
 * screen uses, then clicks each menu button and checks which screen it starts. startFromLauncher
 * runs the splash and builds MainActivity from the intent the splash starts.
 * assertMenuOpensScreens pairs each button with the activity it must open.
 */
package be.fennetia.diamondloupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import be.fennetia.diamondloupe.about.AboutActivity;
import be.fennetia.diamondloupe.archive.ArchiveActivity;
import be.fennetia.diamondloupe.favorite.FavoriteActivity;
import be.fennetia.diamondloupe.splash.SplashActivity;
import be.fennetia.diamondloupe.suggest.SuggestArticleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/** The start: splash, then the main screen, whose menu opens every screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void phoneStartsWithDrawerMenu() throws Exception {
		MainActivity main = startFromLauncher();
		assertNotNull(main.findViewById(R.id.drawer_layout));
		assertNull(main.findViewById(R.id.fixed_menu_frame));
		assertMenuOpensScreens(main);
	}

	/**
	 * The sw600dp-land qualifier loads the tablet resources, whose layout has the fixed menu frame
	 * and no drawer.
	 */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletStartsWithFixedMenu() throws Exception {
		MainActivity main = startFromLauncher();
		assertNull(main.findViewById(R.id.drawer_layout));
		assertNotNull(main.findViewById(R.id.fixed_menu_frame));
		assertMenuOpensScreens(main);
	}

	/** Splash from the launcher intent; after its 2 s timer it finishes and starts MainActivity. */
	private MainActivity startFromLauncher() throws Exception {
		// The package name is given as a string, so the intent names the app's component
		// explicitly.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("be.fennetia.diamondloupe", SplashActivity.class.getName());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		Intent next = null;
		// Polls up to about 5 s (100 × 50 ms) for the splash's 2 s timer.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("splash started nothing", next);
		assertTrue(splash.get().isFinishing());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs the work MainActivity posted to the main looper before the menu is used.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private void assertMenuOpensScreens(MainActivity main) {
		// buttons[i] must open screens[i]; both arrays hold five entries in matching order.
		int[] buttons = { R.id.btn_nav_favorites, R.id.btn_nav_archive, R.id.btn_nav_suggest_article, R.id.btn_nav_about, R.id.btn_nav_loupe };
		Class<?>[] screens = { FavoriteActivity.class, ArchiveActivity.class, SuggestArticleActivity.class, AboutActivity.class, MainActivity.class };
		// Clears the activities started earlier, including the one the splash started. Each
		// getNextStartedActivity below then returns the one its own click started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// A click that starts nothing gives null, and the next line then throws
			// NullPointerException.
			Intent started = shadowOf(main).getNextStartedActivity();
			// The last button, btn_nav_loupe, leads back to MainActivity itself.
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}
}
