/*
 * Base activity for the app's screens that gives each one the same navigation menu: a slide-out
 * drawer when the layout has a drawer_layout, and a fixed panel otherwise. onCreate sets the
 * layout, builds the menu, then lets the subclass fill in its content. Menu taps reach
 * onDrawerItemClicked, which closes the drawer and calls startIntent. startIntent brings an
 * existing activity to the front rather than stacking a new one, with transition animations turned
 * off. drawerToggle is null in fixed-panel mode, and each use of it checks for that.
 */
package be.fennetia.diamondloupe;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import be.fennetia.diamondloupe.about.AboutActivity;
import be.fennetia.diamondloupe.archive.ArchiveActivity;
import be.fennetia.diamondloupe.favorite.FavoriteActivity;
import be.fennetia.diamondloupe.suggest.SuggestArticleActivity;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;

public abstract class DiamondLoupeActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerListener {

    private static final String FRAGMENT_NAVIGATION_DRAWER = "fragment_navigation_drawer";
    private static final String FRAGMENT_NAVIGATION_FIXED = "fragment_navigation_fixed";

    /**
     * Stays null when the layout has no drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diamond_loupe);

        // The menu is built first, so getActiveMenuItem is called before setupContent and must not
        // depend on it.
        setupMenu();
        setupContent();
    }

    protected abstract void setupContent();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state is restored makes the toggle icon match whether the drawer is
        // open.
        if (null != drawerToggle) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != drawerToggle) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private void setupMenu() {
        // Null when the inflated layout has no drawer_layout, which selects the fixed-panel
        // branch.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.drawable.ic_navigation_drawer, R.string.app_name, R.string.app_name) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    GoogleAnalyticsUtils.trackOpenMenu(getApplicationContext());
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // Rebuilds the options menu after the drawer closes.
                    invalidateOptionsMenu();
                }
            };
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            drawerLayout.setDrawerListener(drawerToggle);
            // After the activity is recreated, the fragment manager restores the tagged fragment,
            // so a new one is added only if none is found.
            NavigationDrawerFragment leftDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_NAVIGATION_DRAWER);
            if (null == leftDrawerFragment) {
                leftDrawerFragment = NavigationDrawerFragment.newInstance(getActiveMenuItem());
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.drawer_frame, leftDrawerFragment, FRAGMENT_NAVIGATION_DRAWER);
                transaction.commit();
            }
            // Shows the home button, whose taps onOptionsItemSelected passes to the drawer toggle.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
        else {
            NavigationDrawerFragment fixedMenuFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_NAVIGATION_FIXED);
            if (null == fixedMenuFragment) {
                fixedMenuFragment = NavigationDrawerFragment.newInstance(getActiveMenuItem());
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fixed_menu_frame, fixedMenuFragment, FRAGMENT_NAVIGATION_FIXED);
                transaction.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer; other items fall
        // through.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerItemClicked(int itemId) {
        // Ids not listed here do nothing, and the drawer stays open.
        switch (itemId) {
            case R.id.btn_nav_loupe:
                closeDrawer();
                startIntent(MainActivity.class);
                break;
            case R.id.btn_nav_archive:
                closeDrawer();
                startIntent(ArchiveActivity.class);
                break;
            case R.id.btn_nav_about:
                closeDrawer();
                startIntent(AboutActivity.class);
                break;
            case R.id.btn_nav_suggest_article:
                closeDrawer();
                startIntent(SuggestArticleActivity.class);
                break;
			case R.id.btn_nav_favorites:
				closeDrawer();
				startIntent(FavoriteActivity.class);
				break;

        }
    }

    protected abstract int getActiveMenuItem();

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero resource ids turn off both the enter and exit animations.
        overridePendingTransition(0, 0);
    }

    public void startIntent(Class<?> cls) {
        // When the target is this same class, one fragment back-stack entry is popped before the
        // intent is sent; only one entry is popped even if more are stacked.
        if (this.getClass().equals(cls)) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
        }
        Intent intent = new Intent(this, cls);
        // An existing instance of the target is moved to the front and receives onNewIntent
        // instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The animation is turned off again here because a reordered activity arrives through this
		// callback.
		overridePendingTransition(0, 0);
	}

}
