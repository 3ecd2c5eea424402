/*
 * Builds AboutActivity under Robolectric and checks that its WebView wv_about was last filled
 * through loadDataWithBaseURL with the about_text string.
 */
package be.fennetia.diamondloupe.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import be.fennetia.diamondloupe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about screen shows the app's about text. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsAboutText() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView about = (WebView) activity.findViewById(R.id.wv_about);
		// Only the loaded data is compared; the base URL and the MIME type are not checked.
		assertEquals(activity.getString(R.string.about_text),
				shadowOf(about).getLastLoadDataWithBaseURL().data);
	}
}
