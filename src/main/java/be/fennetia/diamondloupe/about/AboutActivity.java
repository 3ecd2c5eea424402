/*
 * Shows the about screen inside the shared activity layout. setupContent puts an AboutFragment
 * into the content frame, and getActiveMenuItem tells the navigation drawer which entry to
 * highlight.
 */
package be.fennetia.diamondloupe.about;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.webkit.WebView;

import be.fennetia.diamondloupe.DiamondLoupeActivity;
import be.fennetia.diamondloupe.NavigationDrawerFragment;
import be.fennetia.diamondloupe.R;

public class AboutActivity extends DiamondLoupeActivity {
    public static final String FRAGMENT_ABOUT = "fragment_about";
    private WebView wvAbout;

    // Lifecycle
    // ------------------------------------------
    // Called when the activity is starting
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set up the content of this activity.
     */
    @Override
    protected void setupContent() {
        // Fragments are looked up by tag because the fragment manager restores them on its own
        // after recreation, such as a rotation.
        AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ABOUT);

        // Only a missing fragment is created, so a restored one is never stacked under a second
        // copy.
        if (aboutFragment == null) {
            aboutFragment = AboutFragment.newInstance();

            FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, aboutFragment, FRAGMENT_ABOUT);
            transaction.commit();
        }
    }

    @Override
    protected int getActiveMenuItem() {
        return NavigationDrawerFragment.MENU_ABOUT;
    }
}
