/*
 * Runs the app from launch to a filled main screen and prints what it shows, with no assertions.
 * It starts PortalStandIn, launches SplashActivity from a launcher intent and polls for the
 * activity the splash starts. It builds MainActivity from that intent and runs the sync
 * MainActivity requested through SyncDriver. After idling the main looper it prints the visible
 * texts and saves a screenshot.
 */
package be.fennetia.diamondloupe;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.fennetia.diamondloupe.splash.SplashActivity;
import be.fennetia.diamondloupe.testsupport.PortalStandIn;
import be.fennetia.diamondloupe.testsupport.SyncDriver;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as Android would, under Robolectric, against the portal
 * stand-in. Not a test: its name keeps it out of `mvn test`; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		PortalStandIn.start();
		System.out.println("portal stand-in at " + System.getProperty(PortalStandIn.PROPERTY));

		// The launcher starts the splash screen; its timer starts the next screen after 2 s.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		// setup() takes the splash through create, start and resume, so its timer is scheduled.
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		Intent next = null;
		// The loop polls 100 times, 50 ms apart, so it waits about 5 s for the 2 s timer. If
		// nothing is started, next stays null and the next println throws NullPointerException.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		System.out.println("splash started " + next.getComponent().getClassName());
		// MainActivity is built from the very intent the splash started, so that intent's extras
		// reach it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		// The sync manager's part: run the sync that MainActivity requested.
		Account account = new Account("api", Constants.ACCOUNT_TYPE);
		// Prints the result of running the sync requested for the "api" account and
		// MainActivity.AUTHORITY.
		System.out.println("sync result: " + SyncDriver.runRequestedSync(account, MainActivity.AUTHORITY));
		// Forty rounds of idle plus a 50 ms sleep, about 2 s in all. This lets work posted to the
		// main thread by the sync and by background threads run before the screen is read.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		View root = main.getWindow().getDecorView();
		System.out.println("screen " + main.getClass().getSimpleName() + ", title: " + main.getTitle());
		print(root, "  ");
		screenshot(root, new File("target/app-start.png"));
	}

	/**
	 * Walks the view tree depth first and prints every TextView with non-empty text. A view that
	 * is not VISIBLE returns at once, so its whole subtree is skipped. The same indent is passed
	 * down, so depth is not shown.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static void screenshot(View root, File file) {
		try {
			// A root that was never laid out has width or height 0; 480 × 800 is used in its
			// place.
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Creates target/ if it is missing, so that the FileOutputStream can open the file.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot saved to " + file.getAbsolutePath());
		} catch (Throwable e) {
			// Any Throwable, such as native graphics being unavailable, is printed and the run
			// goes on, so a screenshot failure does not end the start.
			System.out.println("no screenshot on this machine (" + e + "); going on");
		}
	}
}
